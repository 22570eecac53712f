// Stand-in for Minecraft's net.minecraft.world.level.Level (not the game): a world reduced to its recipes and registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public class Level {
    private RecipeManager recipes;

    public Level(RecipeManager recipes) { this.recipes = recipes; }

    public RecipeManager getRecipeManager() { return recipes; }
    public void setRecipeManager(RecipeManager recipes) { this.recipes = recipes; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
}
