// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (not the game): the files of the packs
// opened at the last reload, the top pack winning per file.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public final class ResourceManager implements AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    /** The packs, lowest first, opened once: a snapshot. */
    public ResourceManager(PackType type, List<PackResources> packs) { this.type = type; this.packs = List.copyOf(packs); }

    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> file = packs.get(i).getResource(type, location);
            if (file != null) return Optional.of(new Resource(packs.get(i), file));
        }
        return Optional.empty();
    }

    /** The top file under each name found under path in every namespace. */
    public Map<ResourceLocation, Resource> listResources(String path) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (PackResources pack : packs)
            for (String namespace : pack.getNamespaces(type))
                pack.listResources(type, namespace, path, (location, file) -> found.put(location, new Resource(pack, file)));
        return found;
    }

    public Stream<PackResources> listPacks() { return new ArrayList<>(packs).stream(); }

    @Override public void close() { packs.forEach(PackResources::close); }
}
