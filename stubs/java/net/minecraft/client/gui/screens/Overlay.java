// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay (not the game): a loading overlay over the screen; the stand-in shows none.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
