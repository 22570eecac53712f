// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not the game): registries read from stubs/data standin/registries.json.
package net.minecraft.core.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("block")), ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty"));
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("recipe_serializer")), null);

    static {
        // Entries are read from the standin/registries.json resource when the class loads, and a
        // missing resource stops class initialisation; the game registers its entries in code
        // during bootstrap.
        JsonObject data;
        try (var in = BuiltInRegistries.class.getResourceAsStream("/standin/registries.json")) {
            if (in == null) throw new IllegalStateException("stubs/data/standin/registries.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // "items": id -> {"stack": max stack size (64), "block": true for a block item, "name": shown name}
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("items").entrySet()) {
            ResourceLocation id = ResourceLocation.parse(e.getKey());
            JsonObject o = e.getValue().getAsJsonObject();
            int stack = o.has("stack") ? o.get("stack").getAsInt() : 64;
            String name = o.has("name") ? o.get("name").getAsString() : name(id);
            if (o.has("block") && o.get("block").getAsBoolean()) {
                Block block = BLOCK.register(id, new Block());
                block.setItem(ITEM.register(id, new BlockItem(block, stack, name)));
            } else {
                ITEM.register(id, new Item(stack, name));
            }
        }
        // "fluids": id -> {"bucket": bucket item ID}
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("fluids").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            FLUID.register(ResourceLocation.parse(e.getKey()), new Fluid(o.has("bucket") ? ResourceLocation.parse(o.get("bucket").getAsString()) : null));
        }
        // Tags are fixed here once, at class load; the game binds tags from data packs on each
        // reload.
        tags(ITEM, data.getAsJsonObject("item_tags"));
        tags(FLUID, data.getAsJsonObject("fluid_tags"));
        // "recipe_serializers": id -> kind (shaped, shapeless, cooking, processing, processing+assembly, sequenced, runic, generic)
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("recipe_serializers").entrySet())
            RECIPE_SERIALIZER.register(ResourceLocation.parse(e.getKey()), new RecipeSerializer<>(e.getValue().getAsString()));
    }

    private BuiltInRegistries() {}

    private static <T> void tags(Registry<T> registry, JsonObject tags) {
        for (Map.Entry<String, JsonElement> e : tags.entrySet()) {
            List<T> values = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(id -> values.add(registry.getOptional(ResourceLocation.parse(id.getAsString()))
                    .orElseThrow(() -> new IllegalStateException("tag " + e.getKey() + " names unknown " + id))));
            registry.bindTag(ResourceLocation.parse(e.getKey()), values);
        }
    }

    /**
     * Names come from the ID's last path segment, so minecraft:diamond_sword gives Diamond Sword;
     * the game uses translation keys instead.
     */
    private static String name(ResourceLocation id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().substring(id.getPath().lastIndexOf('/') + 1).split("_"))
            if (!word.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return name.toString();
    }
}
