// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration (not JEI itself): where plugins add recipes to their categories.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);
}
