// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient (not the game): items from {"item"}, {"tag"} or an array of those.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), new JsonArray());
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override public DataResult<Ingredient> read(JsonElement json) {
            List<ItemStack> items = new ArrayList<>();
            for (JsonElement value : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
                JsonObject o = value.getAsJsonObject();
                if (o.has("item")) {
                    ResourceLocation id = ResourceLocation.parse(o.get("item").getAsString());
                    Item item = Items.known(id).orElse(null);
                    if (item == null) return DataResult.error("Unknown item: " + id);
                    items.add(new ItemStack(item));
                } else if (o.has("tag")) {
                    // Resolves the tag once, when the ingredient is parsed, unlike Minecraft,
                    // which works out an ingredient's items lazily on first use.
                    BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString())))
                            .ifPresent(tag -> tag.stream().map(Holder::value).forEach(item -> items.add(new ItemStack(item))));
                } else {
                    return DataResult.error("Ingredient needs item or tag: " + o);
                }
            }
            return DataResult.success(new Ingredient(items, json.deepCopy()));
        }

        @Override public DataResult<JsonElement> write(Ingredient value) { return DataResult.success(value.json.deepCopy()); }
    };

    private final List<ItemStack> items;
    private final JsonElement json;

    private Ingredient(List<ItemStack> items, JsonElement json) { this.items = items; this.json = json; }

    public ItemStack[] getItems() { return items.stream().map(ItemStack::copy).toArray(ItemStack[]::new); }
    public boolean isEmpty() { return items.isEmpty(); }
    /**
     * An empty ingredient matches nothing here, not even an empty stack, unlike Minecraft, where
     * it matches exactly the empty stack.
     */
    @Override public boolean test(ItemStack stack) { return stack != null && items.stream().anyMatch(item -> !stack.isEmpty() && stack.is(item.getItem())); }
}
