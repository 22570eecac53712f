// Stand-in for Minecraft's net.minecraft.server.packs.PackResources (not the game): the files of one opened pack.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** Null when the pack has no such file. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);
    /** Every file under namespace/path, where path is a whole folder, not a prefix of a name. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);
    Set<String> getNamespaces(PackType type);
    String packId();
    default Optional<KnownPack> knownPackInfo() { return Optional.empty(); }
    @Override void close();

    @FunctionalInterface
    interface ResourceOutput {
        void accept(ResourceLocation location, IoSupplier<InputStream> resource);
    }
}
