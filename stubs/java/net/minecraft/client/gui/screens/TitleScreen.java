// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen (not the game): the screen shown while no world is joined.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title screen")); }
}
