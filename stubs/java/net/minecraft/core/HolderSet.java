// Stand-in for Minecraft's net.minecraft.core.HolderSet (not the game): the values of a tag.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public final class HolderSet {
    private HolderSet() {}

    public record Named<T>(TagKey<T> key, List<Holder<T>> values) {
        public Stream<Holder<T>> stream() { return values.stream(); }
    }
}
