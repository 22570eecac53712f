// Stand-in for Create's com.simibubi.create.content.fluids.potion.PotionMixingRecipes (not the mod): the brewing
// recipes Create generates, one live list and item index per level, built from stubs/data standin/create_brewing.json.
package com.simibubi.create.content.fluids.potion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class PotionMixingRecipes {
    private static final Map<Level, List<RecipeHolder<?>>> RECIPES = new WeakHashMap<>();
    private static final Map<Level, Map<Item, List<Recipe<?>>>> BY_ITEM = new WeakHashMap<>();

    private PotionMixingRecipes() {}

    public static synchronized List<RecipeHolder<?>> createRecipes(Level level) {
        return RECIPES.computeIfAbsent(level, l -> generate());
    }

    public static synchronized Map<Item, List<Recipe<?>>> sortRecipesByItem(Level level) {
        return BY_ITEM.computeIfAbsent(level, l -> {
            Map<Item, List<Recipe<?>>> index = new HashMap<>();
            for (RecipeHolder<?> holder : createRecipes(l))
                for (Ingredient ingredient : holder.value().getIngredients())
                    for (ItemStack stack : ingredient.getItems())
                        index.computeIfAbsent(stack.getItem(), k -> new ArrayList<>()).add(holder.value());
            return index;
        });
    }

    private static List<RecipeHolder<?>> generate() {
        List<RecipeHolder<?>> generated = new ArrayList<>();
        try (var in = PotionMixingRecipes.class.getResourceAsStream("/standin/create_brewing.json")) {
            // A missing resource gives an empty list here, where Create builds these recipes from
            // the level's potion brewing mixes.
            if (in == null) return generated;
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : data.entrySet())
                generated.add(new RecipeHolder<>(ResourceLocation.parse(e.getKey()),
                        Recipe.CODEC.parse(JsonOps.INSTANCE, e.getValue()).getOrThrow(IllegalStateException::new)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return generated;
    }
}
