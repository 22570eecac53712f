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
                for (String name : List.of("result", "output"))
                    if (body.has(name) && body.get(name).isJsonObject() && body.getAsJsonObject(name).has("id")) result = stack(body.get(name));
            }
        }
        RecipeSerializer<?> s = serializer;
        if (kind.equals("processing+assembly")) return new AssemblyProcessingRecipe(s, json.deepCopy(), ingredients, result);
        if (kind.equals("processing")) return new ProcessingRecipe(s, json.deepCopy(), ingredients, result);
        return new StandInRecipe(s, json.deepCopy(), kind, width, height, ingredients, returned, result);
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
