// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (not the game): the loaded recipes, read from
// data/<namespace>/recipe/**.json of the resource manager.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

public class RecipeManager {
    private static final Logger LOG = LogUtils.getLogger();
    private final Map<ResourceLocation, RecipeHolder<?>> recipes;

    public RecipeManager() { this(Map.of()); }
    public RecipeManager(Map<ResourceLocation, RecipeHolder<?>> recipes) { this.recipes = new LinkedHashMap<>(recipes); }

    /** A file whose neoforge:conditions hold neoforge:false is skipped; one that fails to parse is logged and skipped. */
    public static RecipeManager load(ResourceManager resources) {
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> file : resources.listResources("recipe").entrySet()) {
            String path = file.getKey().getPath();
            if (!path.endsWith(".json")) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring("recipe/".length(), path.length() - 5));
            try (var reader = new InputStreamReader(file.getValue().open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("neoforge:conditions") && !conditionsMet(json.getAsJsonArray("neoforge:conditions").asList())) continue;
                loaded.put(id, new RecipeHolder<>(id, StandInRecipes.parse(json)));
            } catch (Exception e) {
                LOG.error("Parsing error loading recipe {}", id, e);
            }
        }
        LOG.info("Loaded {} recipes", loaded.size());
        return new RecipeManager(loaded);
    }

    /**
     * Only a neoforge:false entry fails; any other condition type counts as met, whereas NeoForge
     * evaluates each condition, such as mod_loaded, not or and.
     */
    private static boolean conditionsMet(List<JsonElement> conditions) {
        return conditions.stream().noneMatch(c -> c.getAsJsonObject().get("type").getAsString().equals("neoforge:false"));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes.get(id)); }
    public Stream<ResourceLocation> getRecipeIds() { return List.copyOf(recipes.keySet()).stream(); }
    public Collection<RecipeHolder<?>> getRecipes() { return List.copyOf(recipes.values()); }
}
