package dev.quarorix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * The datapack `quarorix:server_overlay` serves the stored recipes and disables the stored IDs. It
 * is required, hidden and fixed on top, so it wins over every other pack.
 */
public final class RecipeOverlay {
    public static final String ID = "quarorix:server_overlay";
    public static final RecipeStore STORE = new RecipeStore(FMLPaths.CONFIGDIR.get().resolve("quarorix").resolve("recipes.json"));
    private static final String DISABLED = "{\"neoforge:conditions\":[{\"type\":\"neoforge:false\"}]}";

    private RecipeOverlay() {}

    /** Server data only; a trusted (client) repository gets no overlay. */
    public static void registerPack(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA || event.isTrusted()) return;
        event.addRepositorySource(consumer -> consumer.accept(pack(ID, true, () -> {
            try {
                return STORE.read();
            } catch (IOException e) {
                throw new IllegalStateException("Не удалось прочитать настройки рецептов", e);
            }
        })));
    }

    /** The internal overlay is required, hidden and fixed on top; any other is an ordinary pack. */
    public static Pack pack(String id, boolean overlay, Supplier<RecipeStore.State> state) {
        return new Pack(id, () -> open(id, state.get()), overlay, overlay, overlay);
    }

    public static ResourceLocation file(ResourceLocation id) {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "recipe/" + id.getPath() + ".json");
    }

    /** The JSON of the highest pack below the overlay that has the recipe. */
    public static Optional<JsonObject> original(ResourceManager resources, ResourceLocation id) {
        List<PackResources> packs = new ArrayList<>(resources.listPacks().toList());
        for (int i = packs.size() - 1; i >= 0; i--) {
            if (packs.get(i).packId().equals(ID)) continue;
            IoSupplier<InputStream> resource = packs.get(i).getResource(PackType.SERVER_DATA, file(id));
            if (resource == null) continue;
            try (var reader = new InputStreamReader(resource.get(), StandardCharsets.UTF_8)) {
                var json = JsonParser.parseReader(reader);
                return json.isJsonObject() ? Optional.of(json.getAsJsonObject()) : Optional.empty();
            } catch (IOException | RuntimeException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    // The files are fixed when the pack is opened, so a later change does not reach an open snapshot.
    private static PackResources open(String id, RecipeStore.State state) {
        Map<ResourceLocation, byte[]> files = new TreeMap<>();
        state.recipes().forEach((recipe, json) -> files.put(file(ResourceLocation.parse(recipe)),
                RecipeStore.GSON.toJson(json).getBytes(StandardCharsets.UTF_8)));
        state.disabled().forEach(recipe -> files.put(file(ResourceLocation.parse(recipe)), DISABLED.getBytes(StandardCharsets.UTF_8)));
        return new PackResources() {
            @Override public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
                byte[] bytes = type == PackType.SERVER_DATA ? files.get(location) : null;
                return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
            }

            @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
                if (type != PackType.SERVER_DATA) return;
                files.forEach((location, bytes) -> {
                    if (location.getNamespace().equals(namespace) && location.getPath().startsWith(path + "/"))
                        output.accept(location, () -> new ByteArrayInputStream(bytes));
                });
            }

            @Override public Set<String> getNamespaces(PackType type) {
                Set<String> namespaces = new TreeSet<>();
                if (type == PackType.SERVER_DATA) files.keySet().forEach(location -> namespaces.add(location.getNamespace()));
                return namespaces;
            }

            @Override public String packId() { return id; }

            @Override public void close() {}
        };
    }
}
