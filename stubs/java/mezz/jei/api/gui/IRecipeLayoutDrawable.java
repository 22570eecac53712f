// Stand-in for JEI's mezz.jei.api.gui.IRecipeLayoutDrawable (not JEI itself): one recipe laid out by its category, drawable on a screen.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    R getRecipe();

    IRecipeCategory<R> getRecipeCategory();

    /** The recipe's area on the screen. */
    Rect2i getRect();

    /** The recipe's area including the border drawn around it. */
    Rect2i getRectWithBorder();

    void setPosition(int x, int y);

    void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY);

    IRecipeSlotsView getRecipeSlotsView();
}
