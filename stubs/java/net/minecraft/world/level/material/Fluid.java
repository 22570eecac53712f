// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (not the game): a fluid and its bucket.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluid {
    private final ResourceLocation bucket;

    public Fluid(ResourceLocation bucket) { this.bucket = bucket; }

    public Item getBucket() { return bucket == null ? Items.AIR : BuiltInRegistries.ITEM.get(bucket); }
}
