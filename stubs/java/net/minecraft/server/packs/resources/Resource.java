// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource (not the game): a file and the pack it came from.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.server.packs.PackResources;

public record Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
    public InputStream open() throws IOException { return streamSupplier.get(); }
    public String sourcePackId() { return source.packId(); }
}
