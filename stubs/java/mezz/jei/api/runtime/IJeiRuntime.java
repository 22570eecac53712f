// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime (not JEI itself): JEI's live parts, handed to plugins once JEI runs.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IIngredientFilter getIngredientFilter();

    IIngredientListOverlay getIngredientListOverlay();

    IIngredientManager getIngredientManager();

    IJeiHelpers getJeiHelpers();
}
