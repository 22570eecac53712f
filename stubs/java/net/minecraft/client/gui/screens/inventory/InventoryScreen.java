// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen (not the game): the player's inventory screen, empty here.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    public InventoryScreen(Player player) { super(Component.literal("Inventory")); }
}
