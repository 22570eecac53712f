// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources (not the game): a pack read from a folder.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) { this.id = id; this.root = root; }

    @Override public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = base.resolve(path);
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            // A file name outside the ID characters throws here, where the game logs and skips
            // that file.
            files.filter(Files::isRegularFile).sorted().forEach(file -> output.accept(
                    ResourceLocation.fromNamespaceAndPath(namespace, base.relativize(file).toString().replace('\\', '/')),
                    () -> Files.newInputStream(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        try (Stream<Path> folders = Files.list(root.resolve(type.getDirectory()))) {
            // Any folder name is returned, while the game leaves out names that are not valid
            // namespaces.
            folders.filter(Files::isDirectory).forEach(folder -> namespaces.add(folder.getFileName().toString()));
        } catch (IOException e) {
            return namespaces;
        }
        return namespaces;
    }

    @Override public String packId() { return id; }
    @Override public void close() {}
}
