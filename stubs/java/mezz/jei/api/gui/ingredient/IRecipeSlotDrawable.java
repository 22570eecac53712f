// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotDrawable (not JEI itself): a recipe slot with its place inside the layout.
package mezz.jei.api.gui.ingredient;

import net.minecraft.client.renderer.Rect2i;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    /** The slot's area, relative to the layout's top left corner. */
    Rect2i getRect();
}
