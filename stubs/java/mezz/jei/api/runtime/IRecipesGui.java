// Stand-in for JEI's mezz.jei.api.runtime.IRecipesGui (not JEI itself): opens JEI's recipe screen on given recipe types or recipes.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipesGui {
    void showTypes(List<RecipeType<?>> recipeTypes);

    /**
     * Shows the given recipes of one category. The recipe list is List<?> so that callers can pass
     * a layout's category and recipe, whose wildcard types the compiler can't prove equal.
     */
    void showRecipes(IRecipeCategory<?> recipeCategory, List<?> recipes, List<IFocus<?>> focuses);
}
