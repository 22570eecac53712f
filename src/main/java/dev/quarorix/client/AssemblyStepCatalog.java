/*
 * Builds the list of sequence-assembly step types that can be added to a given assembly chain,
 * keyed and sorted by recipe type id. Candidates come from three places, in order: steps already
 * in the chain, loaded recipes (including steps nested in other sequenced_assembly recipes), and
 * synthetic samples for registered serializers whose codec has ingredients and results. Each
 * candidate goes through offer, which turns it into a step with AssemblySteps.fromSample and
 * proves it by parsing the chain with the step appended. The processing and assembly recipe types
 * are reached by reflection, so discover throws IllegalStateException when they can't be found.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.quarorix.AssemblySteps;
import dev.quarorix.RecipeDraft;
import dev.quarorix.QuaroRix;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;

/** Runtime discovery of sequence-assembly steps exposed by loaded addons. */
public final class AssemblyStepCatalog {
    private final Class<?> processing;
    private final Class<?> assembly;
    private final Method supports;
    private final Method description;
    private final JsonObject root;

    /**
     * error is empty for a usable step. Otherwise it holds the reason shown to the user, and step
     * may hold the raw sample.
     */
    public record Entry(String type, String description, String source, JsonObject step, String error) {
        public boolean available() { return error.isEmpty(); }
    }

    /**
     * The TreeMap keeps entries ordered by type id, which is the order discover returns.
     */
    private final Map<String, Entry> entries = new TreeMap<>();

    /**
     * Looks up both classes and both no-argument methods by name; any that is missing throws
     * ReflectiveOperationException.
     */
    private AssemblyStepCatalog(JsonObject root) throws ReflectiveOperationException {
        this.root = root;
        processing = Class.forName("com.simibubi.create.content.processing.recipe.ProcessingRecipe");
        assembly = Class.forName("com.simibubi.create.content.processing.sequenced.IAssemblyRecipe");
        supports = assembly.getMethod("supportsAssembly");
        description = assembly.getMethod("getDescriptionForAssembly");
    }

    public static List<Entry> discover(JsonObject root) {
        try { return new AssemblyStepCatalog(root).scan(); }
        catch (ReflectiveOperationException exception) { throw new IllegalStateException("Не найден совместимый API этапов Create", exception); }
    }

    /**
     * A recipe qualifies only if it is both a processing recipe and an assembly recipe and
     * supportsAssembly returns true.
     */
    private boolean accepts(Recipe<?> recipe) throws ReflectiveOperationException {
        return processing.isInstance(recipe) && assembly.isInstance(recipe) && Boolean.TRUE.equals(supports.invoke(recipe));
    }

    private DynamicOps<JsonElement> ops() {
        // Uses a serialization context built from the client level's registries, so ids resolve.
        // It fails with a NullPointerException when no level is loaded.
        return Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    private List<Entry> scan() {
        // Steps already in the chain are offered first, so a working existing step claims its type
        // before any other sample.
        nested(root, "Текущая цепочка");
        List<RecipeHolder<?>> recipes = Minecraft.getInstance().level.getRecipeManager().getRecipes().stream()
                .sorted(Comparator.comparing(holder -> holder.id().toString())).toList();
        for (RecipeHolder<?> holder : recipes) {
            Recipe<?> recipe = holder.value();
            // Recipes that fail to encode, parse or reflect are skipped without an entry.
            try {
                String type = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer()).toString();
                // Whole sequenced_assembly recipes are encoded to JSON so that their steps can be
                // offered one by one.
                if (type.equals("create:sequenced_assembly")) {
                    JsonObject json = Recipe.CODEC.encodeStart(ops(), recipe).getOrThrow().getAsJsonObject();
                    nested(json, holder.id().toString());
                } else if (accepts(recipe) && !ready(type)) {
                    offer(Recipe.CODEC.encodeStart(ops(), recipe).getOrThrow().getAsJsonObject(), recipe, holder.id().toString());
                }
            } catch (RuntimeException | ReflectiveOperationException ignored) {
            }
        }
        for (RecipeSerializer<?> serializer : BuiltInRegistries.RECIPE_SERIALIZER) {
            String type = BuiltInRegistries.RECIPE_SERIALIZER.getKey(serializer).toString();
            if (ready(type)) continue;
            try {
                Set<String> keys = serializer.codec().keys(JsonOps.INSTANCE).filter(JsonElement::isJsonPrimitive)
                        .map(JsonElement::getAsString).collect(Collectors.toSet());
                // Only serializers whose codec exposes both an ingredients key and a results key
                // can be driven by the generic sample below.
                if (!keys.contains("ingredients") || !keys.contains("results")) continue;
                // Up to three samples are tried, stopping once the type works. Variant 0 uses only
                // the transitional item as ingredient, variant 1 adds an iron nugget, and variant
                // 2 adds 250 of water as a fluid ingredient. Every result is a copy of
                // transitional_item.
                for (int variant = 0; variant < 3 && !ready(type); variant++) {
                    JsonObject sample = new JsonObject();
                    sample.addProperty("type", type);
                    JsonArray inputs = new JsonArray();
                    // Root must hold transitional_item with an id; otherwise this throws and the
                    // serializer is skipped.
                    inputs.add(RecipeDraft.item(root.getAsJsonObject("transitional_item").get("id").getAsString()));
                    if (variant == 1) inputs.add(RecipeDraft.item("minecraft:iron_nugget"));
                    if (variant == 2) inputs.add(JsonParser.parseString("{\"type\":\"neoforge:single\",\"fluid\":\"minecraft:water\",\"amount\":250}"));
                    sample.add("ingredients", inputs);
                    JsonArray outputs = new JsonArray();
                    outputs.add(root.get("transitional_item").deepCopy());
                    sample.add("results", outputs);
                    try {
                        Recipe<?> generated = Recipe.CODEC.parse(ops(), sample).getOrThrow();
                        offer(sample, generated, "Serializer: " + type);
                    } catch (RuntimeException ignored) {
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        return List.copyOf(entries.values());
    }

    /**
     * A type counts as done only when its entry is usable, so an error entry can still be replaced
     * by a later working sample.
     */
    private boolean ready(String type) {
        return entries.containsKey(type) && entries.get(type).available();
    }

    private void nested(JsonObject json, String source) {
        if (!json.has("sequence") || !json.get("sequence").isJsonArray()) return;
        // Positions in source labels are 1-based and also count non-object elements that are
        // skipped.
        int index = 0;
        for (JsonElement step : json.getAsJsonArray("sequence")) {
            index++;
            try {
                if (step.isJsonObject()) offer(step.getAsJsonObject(), Recipe.CODEC.parse(ops(), step).getOrThrow(), source + " · " + index);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A step built from the sample must still qualify after reparsing, and the whole chain with it
     * appended must parse. Success overwrites any earlier error for the type; a failure is stored
     * only when the type has no entry yet, so the first error message is kept.
     */
    private void offer(JsonObject sample, Recipe<?> recipe, String source) {
        try {
            if (!accepts(recipe)) return;
            String type = sample.get("type").getAsString();
            if (ready(type)) return;
            String name = ((Component) description.invoke(recipe)).getString();
            try {
                JsonObject step = AssemblySteps.fromSample(root, sample);
                Recipe<?> proof = Recipe.CODEC.parse(ops(), step).getOrThrow();
                if (!accepts(proof)) throw new IllegalArgumentException("Этот вариант не поддерживает сборку");
                JsonObject trial = root.deepCopy();
                trial.getAsJsonArray("sequence").add(step.deepCopy());
                Recipe.CODEC.parse(ops(), trial).getOrThrow();
                entries.put(type, new Entry(type, name, source, step, ""));
            } catch (RuntimeException exception) {
                // Falls back to a generic message when the exception carries none.
                entries.putIfAbsent(type, new Entry(type, name, source, sample.deepCopy(),
                        exception.getMessage() == null ? "Образец нельзя вставить в эту цепочку" : exception.getMessage()));
            }
        } catch (ReflectiveOperationException exception) {
            // Reflection failures are only logged at debug level and leave no entry.
            QuaroRix.LOG.debug("Assembly contract failed for {}", recipe.getClass().getName(), exception);
        }
    }
}
