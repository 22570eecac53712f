// Stand-in for JEI's mezz.jei.api.recipe.RecipeIngredientRole (not JEI itself): what a recipe slot's ingredients are for.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST
}
