// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox (not the game): a text area holding lines
// of text; typing appends at the end, Enter starts a line, Backspace removes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private Consumer<String> valueListener = text -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setValueListener(Consumer<String> listener) { valueListener = listener; }

    public void setValue(String text) {
        value = text;
        valueListener.accept(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || Character.isISOControl(codePoint)) return false;
        setValue(value + codePoint);
        return true;
    }

    /**
     * No cursor keys, Delete, selection or clipboard keys are handled, and there is no character
     * limit, all of which the game's text area supports.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER) setValue(value + "\n");
        else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        else return false;
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty()) {
            graphics.drawString(font, font.plainSubstrByWidth(placeholder.getString(), width - 8), x + 4, y + 4, 0xFF707070, true);
            return;
        }
        // Lines are cut at the width rather than wrapped as in the game, and lines below the box
        // are dropped rather than scrolled to.
        String[] lines = value.split("\n", -1);
        for (int i = 0; i < lines.length && 4 + (i + 1) * font.lineHeight <= height; i++)
            graphics.drawString(font, font.plainSubstrByWidth(lines[i], width - 8), x + 4, y + 4 + i * font.lineHeight, 0xFFE0E0E0, true);
    }
}
