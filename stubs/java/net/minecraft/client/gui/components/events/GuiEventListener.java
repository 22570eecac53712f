// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener (not the game): an element of a screen that takes mouse and key input and focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char codePoint, int modifiers) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}
