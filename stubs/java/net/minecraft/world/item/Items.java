// Stand-in for Minecraft's net.minecraft.world.item.Items (not the game): the vanilla items the mod names.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item DIAMOND = get("diamond");
    public static final Item DIAMOND_BLOCK = get("diamond_block");
    public static final Item DIAMOND_SWORD = get("diamond_sword");
    public static final Item EMERALD = get("emerald");
    public static final Item BUCKET = get("bucket");
    public static final Item AMETHYST_SHARD = get("amethyst_shard");
    public static final Item WHEAT = get("wheat");
    public static final Item PAPER = get("paper");
    public static final Item OAK_PLANKS = get("oak_planks");
    public static final Item IRON_INGOT = get("iron_ingot");
    public static final Item GOLD_BLOCK = get("gold_block");
    public static final Item DIRT = get("dirt");

    private Items() {}

    /** A registered item other than air: what a recipe or stack may name. */
    public static Optional<Item> known(ResourceLocation id) {
        return BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != AIR);
    }

    /**
     * Only looks up an item the registry already holds and throws when it is absent, unlike
     * Minecraft, where this class registers each item itself.
     */
    private static Item get(String path) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.withDefaultNamespace(path)).orElse(null);
        if (item == null) throw new IllegalStateException("stubs/data lacks minecraft:" + path);
        return item;
    }
}
