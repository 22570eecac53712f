// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (not the game): the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = get("empty");
    public static final Fluid WATER = get("water");

    private Fluids() {}

    private static Fluid get(String path) { return BuiltInRegistries.FLUID.get(ResourceLocation.withDefaultNamespace(path)); }
}
