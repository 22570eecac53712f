// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler (not the game): holds the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }
}
