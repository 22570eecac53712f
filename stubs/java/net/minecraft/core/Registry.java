// Stand-in for Minecraft's net.minecraft.core.Registry (not the game): IDs to values, with tags, filled from stubs/data.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Registry<T> implements Iterable<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceKey<Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    /**
     * A repeated ID silently replaces the earlier value, where the game's registry throws on a
     * duplicate key; nothing here freezes the registry either.
     */
    public <V extends T> V register(ResourceLocation id, V value) { byId.put(id, value); byValue.put(value, id); return value; }

    public void bindTag(ResourceLocation tag, List<T> values) {
        tags.put(TagKey.create(key, tag), values.stream().map(Holder::new).toList());
    }

    /** Unknown IDs give the default value (air) where the registry has one, else null. */
    public T get(ResourceLocation id) { T value = byId.get(id); return value != null || defaultId == null ? value : byId.get(defaultId); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public ResourceLocation getKey(T value) { return value == null ? defaultId : byValue.getOrDefault(value, defaultId); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag)).map(values -> new HolderSet.Named<>(tag, values));
    }
    public Stream<TagKey<T>> getTagNames() { return new ArrayList<>(tags.keySet()).stream(); }
    public ResourceKey<Registry<T>> key() { return key; }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
