// Stand-in for Minecraft's net.minecraft.resources.RegistryOps (not the game): a format that may look up registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

public record RegistryOps<T>(DynamicOps<T> delegate) implements DynamicOps<T> {
}
