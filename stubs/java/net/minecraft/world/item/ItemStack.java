// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (not the game): an item, a count and its components kept as JSON.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /** {"id": item, "count": 1–99 (1 if left out), "components": {...} kept as given}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public DataResult<ItemStack> read(JsonElement json) {
            JsonObject o = json.getAsJsonObject();
            if (!o.has("id")) return DataResult.error("No key id in " + json);
            ResourceLocation id = ResourceLocation.parse(o.get("id").getAsString());
            Item item = Items.known(id).orElse(null);
            if (item == null) return DataResult.error("Unknown item: " + id);
            int count = o.has("count") ? o.get("count").getAsInt() : 1;
            if (count < 1 || count > 99) return DataResult.error("Value " + count + " outside of range [1:99]");
            ItemStack stack = new ItemStack(item, count);
            // Components are kept as the given JSON with no check of their keys or values, unlike
            // Minecraft, which decodes each component and rejects unknown ones.
            if (o.has("components")) stack.components = o.getAsJsonObject("components").deepCopy();
            return DataResult.success(stack);
        }

        @Override public DataResult<JsonElement> write(ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("Item must not be minecraft:air");
            JsonObject o = new JsonObject();
            o.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            o.addProperty("count", stack.count);
            if (stack.components != null) o.add("components", stack.components.deepCopy());
            return DataResult.success(o);
        }
    };

    private final Item item;
    private int count;
    private JsonObject components;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public boolean is(Item other) { return getItem() == other; }
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
    /**
     * Always gives the item's own name and ignores any custom_name component, unlike Minecraft,
     * where a custom name takes precedence.
     */
    public Component getHoverName() { return getItem().getDescription(); }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components = components == null ? null : components.deepCopy();
        return copy;
    }
    public ItemStack copyWithCount(int count) { ItemStack copy = copy(); if (!copy.isEmpty()) copy.count = count; return copy; }
    @Override public String toString() { return getCount() + " " + getItem(); }
}
