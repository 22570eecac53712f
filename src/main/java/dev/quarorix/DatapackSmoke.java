/*
 * Runs a server-side check of the recipe overlay pack. register adds a lower pack holding two
 * recipes that share a path in different namespaces. run checks the overlay pack's flags, then
 * saves, disables and restores one recipe through ServerEditor. It also verifies that an open pack
 * snapshot keeps its content across a reload, that a pack added later stays below the overlay, and
 * that a fresh repository reads the persisted store. The store state read first is written back
 * and reloaded in finally.
 */
package dev.quarorix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

final class DatapackSmoke {
    /**
     * Both IDs have the path nested/recipe in different namespaces, so disabling one must leave
     * the other loaded.
     */
    private static final String ID = "overlay_test:nested/recipe";
    private static final String OTHER = "overlay_other:nested/recipe";

    /**
     * Each call builds a fresh shaped recipe with an extra "unknown_metadata" field. Checks can
     * then compare by equality and confirm that unknown fields survive.
     */
    private static JsonObject base() {
        JsonObject recipe = RecipeDraft.shapedTemplate("minecraft:crafting_shaped");
        recipe.add("unknown_metadata", JsonParser.parseString("{\"preserve\":true,\"nested\":[1,2,3]}"));
        return recipe;
    }

    /**
     * The lower pack gets both IDs with version 0 and an empty set; its contents come from this
     * supplier, not from the overlay store.
     */
    static void register(AddPackFindersEvent event) {
        event.addRepositorySource(consumer -> consumer.accept(RecipeOverlay.pack("quarorix:smoke_base", false,
                () -> new RecipeStore.State(0L, Map.of(ID, base(), OTHER, base()), Set.of()))));
    }

    static void run(MinecraftServer server) throws Exception {
        RecipeStore.State original = RecipeOverlay.STORE.read();
        ResourceLocation id = ResourceLocation.parse(ID), other = ResourceLocation.parse(OTHER);
        ResourceLocation file = RecipeOverlay.file(id);
        PackRepository repository = server.getPackRepository();
        Pack overlay = repository.getPack("quarorix:server_overlay");
        // The overlay must be required, hidden and fixed in position, yet absent from the selected
        // IDs, so it is never saved as a user choice.
        check(overlay != null && overlay.isRequired() && overlay.isHidden() && overlay.isFixedPosition(), "pack registration flags");
        check(!repository.getSelectedIds().contains("quarorix:server_overlay"), "internal pack not persisted as user selection");
        check(server.getResourceManager().listPacks().filter(value -> value.packId().equals("quarorix:server_overlay"))
                .findFirst().orElseThrow().knownPackInfo().isEmpty(), "server snapshot must not be a client known pack");
        // RecipeOverlay.original returns the JSON from the packs below the overlay, which here
        // must equal the untouched base recipe.
        check(RecipeOverlay.original(server.getResourceManager(), id).orElseThrow().equals(base()), "unknown source JSON retained");
        try {
            JsonObject replacement = base();
            replacement.getAsJsonObject("result").addProperty("count", 5);
            // Saving a result count of 5 must reach the live recipe manager, which shows that the
            // overlay outranks the base pack.
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save", ID, replacement);
            check(server.getRecipeManager().byKey(id).orElseThrow().value().getResultItem(server.registryAccess()).getCount() == 5,
                    "overlay wins over ordinary top pack");
            // This snapshot stays open across the disable below, so reading it afterwards must
            // still give the saved replacement rather than the disabled form.
            try (PackResources snapshot = overlay.open()) {
                check(snapshot.getResource(PackType.CLIENT_RESOURCES, file) == null, "no client resources");
                check(snapshot.getNamespaces(PackType.CLIENT_RESOURCES).isEmpty(), "no client namespaces");
                List<ResourceLocation> listed = new ArrayList<>();
                // Listing "recipe/nested" must include the file, while the prefix "recipe/nest"
                // must list nothing, so listing matches only whole directory names.
                snapshot.listResources(PackType.SERVER_DATA, id.getNamespace(), "recipe/nested", (candidate, supplier) -> listed.add(candidate));
                check(listed.contains(file), "nested recipe listing");
                listed.clear();
                snapshot.listResources(PackType.SERVER_DATA, id.getNamespace(), "recipe/nest", (candidate, supplier) -> listed.add(candidate));
                check(listed.isEmpty(), "directory boundary");
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "disable", ID, null);
                try (var stream = snapshot.getResource(PackType.SERVER_DATA, file).get()) {
                    check(JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).equals(replacement),
                            "opened snapshot stays unchanged during next reload");
                }
            }
            check(server.getRecipeManager().byKey(id).isEmpty(), "condition disables selected ID");
            check(server.getRecipeManager().byKey(other).isPresent(), "same path in other namespace unaffected");
            check(RecipeOverlay.original(server.getResourceManager(), id).orElseThrow().equals(base()), "disabled recipe original remains readable");
            try (var stream = server.getResourceManager().getResource(file).orElseThrow().open()) {
                JsonObject disabled = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // A disabled entry is JSON with no "type" but with "neoforge:conditions", which
                // hides the recipe while the lower original stays readable.
                check(!disabled.has("type") && disabled.has("neoforge:conditions"),
                        "disabled JSON uses official condition only");
            }

            JsonObject secondBase = base();
            secondBase.getAsJsonObject("result").addProperty("count", 2);
            // Adds a pack after startup whose recipe has count 2. After both reloads the recipe
            // must still be disabled, and original must now return this pack's JSON, which shows
            // that lower-pack priority is recomputed.
            repository.addPackFinder(value -> value.accept(RecipeOverlay.pack("quarorix:smoke_new_pack", false,
                    () -> new RecipeStore.State(0L, Map.of(ID, secondBase), Set.of()))));
            repository.reload();
            server.reloadResources(List.copyOf(repository.getSelectedIds())).join();
            check(server.getRecipeManager().byKey(id).isEmpty(), "overlay stays above newly discovered pack");
            check(RecipeOverlay.original(server.getResourceManager(), id).orElseThrow().equals(secondBase),
                    "original follows current lower pack priority");

            // Restoring drops the overlay entry, so the live recipe comes from the newest lower
            // pack and has count 2.
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "restore", ID, null);
            check(server.getRecipeManager().byKey(id).orElseThrow().value().getResultItem(server.registryAccess()).getCount() == 2,
                    "restore exposes newest lower pack");
            check(RecipeOverlay.original(server.getResourceManager(), id).orElseThrow().has("unknown_metadata"),
                    "restore preserves unknown fields");

            // Writes a state derived from the one read at the start. It then registers the overlay
            // into a brand-new PackRepository to confirm that a restart would read the written
            // store.
            RecipeStore.State prepared = original.change("save", "overlay_test:restart", replacement);
            RecipeOverlay.STORE.write(prepared);
            PackRepository restarted = new PackRepository();
            RecipeOverlay.registerPack(new AddPackFindersEvent(PackType.SERVER_DATA, restarted::addPackFinder, false));
            restarted.reload();
            try (PackResources persisted = restarted.getPack("quarorix:server_overlay").open()) {
                check(persisted.getResource(PackType.SERVER_DATA, RecipeOverlay.file(ResourceLocation.parse("overlay_test:restart"))) != null,
                        "fresh repository reads persisted changes");
            }
            List<RepositorySource> skipped = new ArrayList<>();
            // With the final flag true, registration must add no source, so that repository is
            // skipped.
            RecipeOverlay.registerPack(new AddPackFindersEvent(PackType.SERVER_DATA, skipped::add, true));
            check(skipped.isEmpty(), "skip client trusted pack repository");
            QuaroRix.LOG.info("RECIPE_STUDIO_DATAPACK_SMOKE_PASS: pack priority, snapshots, original JSON, disabled namespaces, new packs, restore, fresh repository, no client known pack");
        } finally {
            // Writes back the state taken at the start and reloads, undoing every change whether
            // the checks passed or threw.
            RecipeOverlay.STORE.write(original);
            server.reloadResources(List.copyOf(repository.getSelectedIds())).join();
        }
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
