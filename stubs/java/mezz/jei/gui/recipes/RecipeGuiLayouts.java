// Stand-in for JEI's mezz.jei.gui.recipes.RecipeGuiLayouts (not JEI itself): the recipe layouts on the recipe screen's current page.
// The mod's accessor mixin reads the private field recipeLayoutsWithButtons by name, and the recipe screen
// mixin redirects the calls of draw and drawTooltips in RecipesGui.render: keep these names and descriptors.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

import net.minecraft.client.gui.GuiGraphics;

public class RecipeGuiLayouts {
    private final List<IRecipeLayoutWithButtons<?>> recipeLayoutsWithButtons = new ArrayList<>();

    /** Draws the layouts and returns the one under the mouse, if any. */
    public Optional<IRecipeLayoutDrawable<?>> draw(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }

    /** Draws the tooltip of what is under the mouse in the layouts. */
    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }
}
