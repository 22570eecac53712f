// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView (not JEI itself): read access to one slot of a laid-out recipe.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Stream<ITypedIngredient<?>> getAllIngredients();
}
