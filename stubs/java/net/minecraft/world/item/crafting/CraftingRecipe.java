// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe (not the game): a recipe of the crafting grid.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
}
