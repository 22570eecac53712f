// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (not the game): the server's world, holding the
// server's recipes.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { super(new RecipeManager()); this.server = server; }

    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
}
