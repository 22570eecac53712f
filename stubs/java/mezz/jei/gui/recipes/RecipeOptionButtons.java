// Stand-in for JEI's mezz.jei.gui.recipes.RecipeOptionButtons (not JEI itself): the option buttons of the recipe screen.
// The mod's mixin redirects the call of drawTooltips in RecipesGui.render: keep its name and descriptor.
package mezz.jei.gui.recipes;

import net.minecraft.client.gui.GuiGraphics;

public class RecipeOptionButtons {
    /** Draws the tooltip of the option button under the mouse. */
    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }
}
