// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable (not JEI itself): a picture JEI draws, such as a category icon.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    void draw(GuiGraphics guiGraphics, int xOffset, int yOffset);
}
