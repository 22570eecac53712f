// Stand-in for JEI's mezz.jei.api.recipe.IFocus (not JEI itself): a focus on one ingredient in a role, such as the
// item clicked in the ingredient list (its recipes are those that make it, its uses those that take it).
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedIngredient();

    RecipeIngredientRole getRole();
}
