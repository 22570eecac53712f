// Stand-in for Minecraft's net.minecraft.server.packs.resources.IoSupplier (not the game): opens a file on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
