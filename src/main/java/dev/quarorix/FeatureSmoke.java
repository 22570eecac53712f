/*
 * Checks, after a datapack sync, that overlay edits reach two native recipe consumers. If the
 * stored overlay holds the Botania spring rune recipe, it builds an input from each ingredient and
 * catalyst and requires a match, wheat among the leftovers and no water rune among them. For each
 * Create brewing original whose ID is in the overlay, it calls Create's potion-mixing generators
 * by reflection and requires them to use the live recipe object. Exceptions are wrapped in
 * IllegalStateException, while AssertionErrors pass through unwrapped.
 */
package dev.quarorix;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.quarorix.compat.CreateBrewingSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.Level;

final class FeatureSmoke {
    static void verify(MinecraftServer server) {
        try {
            RecipeStore.State state = RecipeOverlay.STORE.read();
            String runicId = "botania:runic_altar/spring";
            if (state.recipes().containsKey(runicId)) {
                JsonObject root = state.recipes().get(runicId);
                ArrayList<ItemStack> stacks = new ArrayList<>();
                for (String key : List.of("ingredients", "catalysts")) {
                    for (var value : root.getAsJsonArray(key)) {
                        // Each ingredient JSON is decoded with the server's registry context and
                        // its first listed stack is copied. For example, two ingredients and one
                        // catalyst give three stacks.
                        stacks.add(Ingredient.CODEC.parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), value)
                                .getOrThrow().getItems()[0].copy());
                    }
                }
                // The stacks form a crafting input one row high and as wide as the stack count,
                // e.g. 3 by 1 for three stacks.
                var input = CraftingInput.of(stacks.size(), 1, stacks);
                @SuppressWarnings("unchecked") Recipe<RecipeInput> runicRecipe = (Recipe<RecipeInput>) server.getRecipeManager()
                        .byKey(ResourceLocation.parse(runicId)).orElseThrow().value();
                if (!runicRecipe.matches(input, server.overworld())) throw new AssertionError("Runic inputs must match");
                var remains = runicRecipe.getRemainingItems(input);
                if (remains.stream().noneMatch(value -> value.is(Items.WHEAT))) throw new AssertionError("Wheat must return");
                if (remains.stream().anyMatch(value -> BuiltInRegistries.ITEM.getKey(value.getItem()).toString().equals("botania:rune_water")))
                    throw new AssertionError("Water rune must be consumed");
                QuaroRix.LOG.info("FEATURE_NATIVE_RETURNS_PASS: wheat returns, water rune consumed");
            }

            for (var original : CreateBrewingSource.originals(server.overworld())) {
                if (!state.recipes().containsKey(original.id().toString())) continue;
                var current = server.getRecipeManager().byKey(original.id()).orElseThrow();
                Class<?> mixer = Class.forName("com.simibubi.create.content.fluids.potion.PotionMixingRecipes");
                @SuppressWarnings("unchecked") List<RecipeHolder<?>> mixed =
                        (List<RecipeHolder<?>>) mixer.getMethod("createRecipes", Level.class)
                                .invoke(null, server.overworld());
                // The generated list must hold exactly one holder with the original's ID and must
                // contain the current recipe object by identity, so a duplicate or a stale copy
                // fails.
                if (mixed.stream().filter(holder -> holder.id().equals(original.id())).count() != 1
                        || mixed.stream().noneMatch(holder -> holder.value() == current.value()))
                    throw new AssertionError("Generated recipe must use the overlay");
                @SuppressWarnings("unchecked") Map<?, List<Recipe<?>>> sorted =
                        (Map<?, List<Recipe<?>>>) mixer.getMethod("sortRecipesByItem", Level.class)
                                .invoke(null, server.overworld());
                // Both tests compare by identity: the item-sorted map must not contain the
                // original object anywhere and must contain the current one.
                if (sorted.values().stream().flatMap(List::stream).anyMatch(value -> value == original.value())
                        || sorted.values().stream().flatMap(List::stream).noneMatch(value -> value == current.value()))
                    throw new AssertionError("Mixer must use changed recipe");
                QuaroRix.LOG.info("FEATURE_NATIVE_BREWING_PASS {}", original.id());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Feature server smoke failed", e);
        }
    }
}
