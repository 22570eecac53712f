// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler (not the game): key and character input for the open
// screen (after its ScreenEvent Pre event) or the key mappings, and the clipboard.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private String clipboard = "";
    /** Whether a shift key is held; the input device holds it for one input. */
    public boolean shiftDown;

    public void setClipboard(String text) { clipboard = text; }
    public String getClipboard() { return clipboard; }

    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (action != GLFW.GLFW_PRESS) return;
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) KeyMapping.click(key);
        else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)).isCanceled())
            screen.keyPressed(key, scanCode, modifiers);
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, (char) codePoint, modifiers)).isCanceled())
            screen.charTyped((char) codePoint, modifiers);
    }
}
