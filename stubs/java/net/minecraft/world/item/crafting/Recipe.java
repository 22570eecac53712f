// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe (not the game): a recipe parsed by its type from JSON.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /**
     * Parses via StandInRecipes, not by dispatching to each serializer's codec as Minecraft does.
     */
    Codec<Recipe<?>> CODEC = StandInRecipes.CODEC;
    StreamCodec<RegistryFriendlyByteBuf, Recipe<?>> STREAM_CODEC = StandInRecipes.STREAM_CODEC;

    boolean matches(T input, Level level);
    boolean canCraftInDimensions(int width, int height);
    ItemStack getResultItem(HolderLookup.Provider registries);
    RecipeSerializer<?> getSerializer();
    NonNullList<Ingredient> getIngredients();
    NonNullList<ItemStack> getRemainingItems(T input);
}
