// Part of the stand-in for Minecraft's recipe system (not the game): parses a recipe by its type's kind, checks every
// item, fluid and block ID it names, and keeps the JSON so that encoding gives it back.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.sequenced.AssemblyProcessingRecipe;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class StandInRecipes {
    static final Codec<Recipe<?>> CODEC = new Codec<>() {
        @Override public DataResult<Recipe<?>> read(JsonElement json) { return DataResult.success(StandInRecipes.parse(json.getAsJsonObject())); }
        @Override public DataResult<JsonElement> write(Recipe<?> recipe) { return DataResult.success(((StandInRecipe) recipe).json().deepCopy()); }
    };
    /**
     * Sends the recipe's kept JSON as one string and parses it again on receipt, unlike Minecraft,
     * which uses each serializer's own stream codec.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, Recipe<?>> STREAM_CODEC = StreamCodec.of(
            (buffer, recipe) -> buffer.writeUtf(((StandInRecipe) recipe).json().toString(), Integer.MAX_VALUE / 4),
            buffer -> parse(JsonParser.parseString(buffer.readUtf(Integer.MAX_VALUE / 4)).getAsJsonObject()));

    private StandInRecipes() {}

    static StandInRecipe parse(JsonObject json) {
        if (!json.has("type")) throw new IllegalArgumentException("No key type in MapLike" + json);
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) throw new IllegalArgumentException("Unknown registry key in ResourceKey[minecraft:root / minecraft:recipe_serializer]: " + type);
        JsonObject body = json.deepCopy();
        body.remove("neoforge:conditions");
        checkIds(body);
        String kind = serializer.kind();
        List<Ingredient> ingredients = new ArrayList<>();
        int width = 0, height = 0;
        ItemStack result = ItemStack.EMPTY;
        List<Ingredient> returned = new ArrayList<>();
        switch (kind.replace("+assembly", "")) {
            case "shaped" -> {
                JsonArray pattern = body.getAsJsonArray("pattern");
                JsonObject key = body.getAsJsonObject("key");
                // Accepts any pattern size and key symbols that the pattern never uses, unlike
                // Minecraft, which rejects more than three rows or columns and unused key symbols.
                if (pattern == null || key == null || pattern.isEmpty()) throw new IllegalArgumentException("Shaped recipe needs pattern and key");
                height = pattern.size();
                width = pattern.get(0).getAsString().length();
                for (JsonElement row : pattern) {
                    String line = row.getAsString();
                    if (line.length() != width) throw new IllegalArgumentException("Invalid pattern: each row must be the same width");
                    for (char c : line.toCharArray()) {
                        if (c == ' ') { ingredients.add(Ingredient.EMPTY); continue; }
                        if (!key.has(String.valueOf(c))) throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                        ingredients.add(ingredient(key.get(String.valueOf(c))));
                    }
                }
                result = stack(body.get("result"));
            }
            case "shapeless" -> {
                for (JsonElement e : array(body, "ingredients")) ingredients.add(ingredient(e));
                if (ingredients.isEmpty()) throw new IllegalArgumentException("No ingredients for shapeless recipe");
                result = stack(body.get("result"));
            }
            case "cooking" -> { ingredients.add(ingredient(body.get("ingredient"))); result = stack(body.get("result")); }
            case "processing" -> {
                for (JsonElement e : array(body, "ingredients")) if (!fluid(e)) ingredients.add(ingredient(e));
                for (JsonElement e : array(body, "results"))
                    if (result.isEmpty() && !fluid(e)) result = stack(e);
            }
            case "sequenced" -> {
                ingredients.add(ingredient(body.get("ingredient")));
                stack(body.get("transitional_item"));
                for (JsonElement step : array(body, "sequence"))
                    if (!(parse(step.getAsJsonObject()) instanceof AssemblyProcessingRecipe))
                        throw new IllegalArgumentException("Not a supported sequenced assembly step: " + step.getAsJsonObject().get("type"));
                result = stack(array(body, "results").get(0));
            }
            case "runic" -> {
                for (JsonElement e : array(body, "ingredients")) ingredients.add(ingredient(e));
                for (JsonElement e : array(body, "catalysts")) returned.add(ingredient(e));
                result = stack(body.get("output"));
            }
            default -> {
                // The other mods' inputs: single ones under these keys, lists under "ingredients"; fluids are no item input.
                for (String name : List.of("ingredient", "input", "input0", "input1", "input2", "ingredients"))
                    if (body.get(name) instanceof JsonElement e)
                        for (JsonElement one : name.equals("ingredients") && e.isJsonArray() ? e.getAsJsonArray().asList() : List.of(e))
                            if (itemPart(one) instanceof JsonElement item) ingredients.add(ingredient(item));
                for (String name : List.of("result", "output"))
                    if (result.isEmpty() && body.get(name) instanceof JsonElement e) result = result(e);
            }
        }
        RecipeSerializer<?> s = serializer;
        if (kind.equals("processing+assembly")) return new AssemblyProcessingRecipe(s, json.deepCopy(), ingredients, result);
        if (kind.equals("processing")) return new ProcessingRecipe(s, json.deepCopy(), ingredients, result);
        if (type.getNamespace().equals("spectrum")) return new SpectrumRecipe(s, json.deepCopy(), kind, width, height, ingredients, result);
        return new StandInRecipe(s, json.deepCopy(), kind, width, height, ingredients, returned, result);
    }

    /** The item part of another mod's ingredient: IE's {"basePredicate", "count"} unwrapped, a block as its item, null for a fluid. */
    private static JsonElement itemPart(JsonElement json) {
        if (!json.isJsonObject()) return json.isJsonArray() ? json : null;
        JsonObject o = json.getAsJsonObject();
        if (o.has("basePredicate")) return itemPart(o.get("basePredicate"));
        if (o.has("item") || o.has("tag")) return o;
        if (!o.has("block")) return null;
        JsonObject item = new JsonObject();
        item.add("item", o.get("block"));
        return item;
    }

    /** A result as the other mods write it: a stack {"id"}, IE's {"item"|"tag"|"basePredicate", "count"}, Botania's block. */
    public static ItemStack result(JsonElement json) {
        if (!json.isJsonObject()) return ItemStack.EMPTY;
        JsonObject o = json.getAsJsonObject();
        if (o.has("id") && !o.has("amount")) return stack(o);
        JsonElement part = itemPart(o);
        if (part == null || part.isJsonArray()) return ItemStack.EMPTY;
        ItemStack[] items = ingredient(part).getItems();
        if (items.length == 0) return ItemStack.EMPTY;
        items[0].setCount(o.has("count") ? o.get("count").getAsInt() : 1);
        return items[0];
    }

    private static JsonArray array(JsonObject body, String name) {
        if (!body.has(name) || !body.get(name).isJsonArray()) throw new IllegalArgumentException("No key " + name + " in MapLike" + body);
        return body.getAsJsonArray(name);
    }

    private static Ingredient ingredient(JsonElement json) {
        if (json == null) throw new IllegalArgumentException("Missing ingredient");
        return Ingredient.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
    }

    private static ItemStack stack(JsonElement json) {
        if (json == null) throw new IllegalArgumentException("Missing result");
        return ItemStack.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
    }

    /** A fluid ingredient ({"fluid"} / {"fluid_tag"}) or a fluid result ({"id", "amount"}). */
    private static boolean fluid(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        return o.has("fluid") || o.has("fluid_tag") || o.has("amount") && o.has("id");
    }

    /** Every "item", "fluid", "block" and stack "id" must be registered; an "id" beside "amount" is a fluid. */
    private static void checkIds(JsonElement json) {
        if (json.isJsonArray()) json.getAsJsonArray().forEach(StandInRecipes::checkIds);
        if (!json.isJsonObject()) return;
        JsonObject o = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            boolean primitive = e.getValue().isJsonPrimitive();
            switch (e.getKey()) {
                case "item" -> { if (primitive) known("item", e.getValue(), Items.known(id(e.getValue())).isPresent()); }
                case "fluid" -> { if (primitive) known("fluid", e.getValue(), BuiltInRegistries.FLUID.containsKey(id(e.getValue()))); }
                case "block" -> { if (primitive) known("block", e.getValue(), BuiltInRegistries.BLOCK.containsKey(id(e.getValue()))); }
                case "id" -> { if (primitive) known(o.has("amount") ? "fluid" : "item", e.getValue(), o.has("amount")
                        ? BuiltInRegistries.FLUID.containsKey(id(e.getValue())) : Items.known(id(e.getValue())).isPresent()); }
                default -> checkIds(e.getValue());
            }
        }
    }

    private static ResourceLocation id(JsonElement value) { return ResourceLocation.parse(value.getAsString()); }

    private static void known(String what, JsonElement value, boolean known) {
        if (!known) throw new IllegalArgumentException("Unknown " + what + ": " + value.getAsString());
    }
}
