// Stand-in for JEI's mezz.jei.gui.recipes.IRecipeLayoutWithButtons (not JEI itself): a recipe layout shown on the recipe screen together with its buttons.
package mezz.jei.gui.recipes;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

public interface IRecipeLayoutWithButtons<R> {
    IRecipeLayoutDrawable<R> getRecipeLayout();
}
