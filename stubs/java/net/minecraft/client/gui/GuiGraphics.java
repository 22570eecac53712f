// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (not the game): the drawing calls of a frame; they draw nothing until real rendering (issue client).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
}
