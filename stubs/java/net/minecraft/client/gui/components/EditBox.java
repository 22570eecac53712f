// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (not the game): holds text and cursor for the mod's screens.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    /** The selection runs between the cursor and the highlight position; equal means none. */
    private int cursorPos, highlightPos;
    private boolean editable = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setCursorPosition(int pos) { cursorPos = Math.clamp(pos, 0, value.length()); }
    public void setHighlightPos(int pos) { highlightPos = Math.clamp(pos, 0, value.length()); }

    /** Replaces the text, cut to the maximum length, puts the cursor at its end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    /** Puts text in place of the selection, as much as the maximum length leaves room for. */
    private void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - (value.length() - (to - from));
        String added = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, from) + added + value.substring(to);
        cursorPos = highlightPos = from + added.length();
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /**
     * Only these keys are handled, and the arrow keys always drop the selection. The game's edit
     * box also has Shift selection, word jumps and the select-all, copy, cut and paste shortcuts.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (cursorPos == highlightPos)
                    highlightPos = Math.clamp(cursorPos + (keyCode == GLFW.GLFW_KEY_DELETE ? 1 : -1), 0, value.length());
                insertText("");
            }
            case GLFW.GLFW_KEY_LEFT -> cursorPos = highlightPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = highlightPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = highlightPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = highlightPos = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        cursorPos = highlightPos = font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length();
    }

    /**
     * The text is never scrolled: it is cut at the box width, the cursor does not blink and a
     * selection is not highlighted. The game's box scrolls so that the cursor stays in view.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), textY = y + (height - 8) / 2;
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && hint != null && !isFocused())
            graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, textY, 0xFF707070, true);
        else graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), x + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070, true);
        if (isFocused() && editable) {
            int cursorX = x + 4 + font.width(value.substring(0, cursorPos));
            if (cursorX < x + width - 2) graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
