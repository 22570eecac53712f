// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths (not the loader): the game's folders, under the working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.function.Supplier;

public enum FMLPaths implements Supplier<Path> {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    @Override public Path get() { return Path.of(relative).toAbsolutePath(); }
}
