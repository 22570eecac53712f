// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not the game): the client's copy of the level, holding the recipes the server sent.
package net.minecraft.client.multiplayer;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(RecipeManager recipes) { super(recipes); }
}
