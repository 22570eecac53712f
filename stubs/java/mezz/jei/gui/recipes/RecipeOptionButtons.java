// Stand-in for JEI's mezz.jei.gui.recipes.RecipeOptionButtons (not JEI itself): the option buttons of the recipe screen,
// here the arrows to the previous and next category and page at its top.
// The mod's mixin redirects the call of drawTooltips in RecipesGui.render: keep its name and descriptor.
package mezz.jei.gui.recipes;

import java.util.List;

import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public class RecipeOptionButtons {
    private static final List<String> TIPS = List.of("Previous category", "Next category", "Previous page", "Next page");
    private List<Rect2i> buttons = List.of();

    void place(ImmutableRect2i area) {
        int right = area.getX() + area.getWidth() - 17;
        buttons = List.of(new Rect2i(area.getX() + 5, area.getY() + 3, 12, 12), new Rect2i(right, area.getY() + 3, 12, 12),
                new Rect2i(area.getX() + 5, area.getY() + 16, 12, 12), new Rect2i(right, area.getY() + 16, 12, 12));
    }

    /** The index of the button at the point (previous/next category, previous/next page), or -1. */
    int at(double mouseX, double mouseY) {
        for (int i = 0; i < buttons.size(); i++) if (buttons.get(i).contains((int) mouseX, (int) mouseY)) return i;
        return -1;
    }

    void draw(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (int i = 0; i < buttons.size(); i++) {
            Rect2i b = buttons.get(i);
            guiGraphics.fill(b.getX(), b.getY(), b.getX() + 12, b.getY() + 12, b.contains(mouseX, mouseY) ? 0xFF5C6E7A : 0xFF45515A);
            guiGraphics.drawString(Minecraft.getInstance().font, i % 2 == 0 ? "<" : ">", b.getX() + 3, b.getY() + 2, 0xFFFFFFFF, false);
        }
    }

    /** Draws the tooltip of the option button under the mouse. */
    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int i = at(mouseX, mouseY);
        if (i >= 0) guiGraphics.renderTooltip(Minecraft.getInstance().font, Component.literal(TIPS.get(i)), mouseX, mouseY);
    }
}
