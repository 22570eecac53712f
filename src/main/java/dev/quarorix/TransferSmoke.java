/*
 * Runs an end-to-end check of recipe export and import against a live server, and fails with an
 * AssertionError on the first unmet expectation. It writes a known overlay state and exports it
 * through the command dispatcher. It then copies the export into the imports folder, changes the
 * store, and previews and applies the import both by command and through ServerEditor.transfer.
 * Later stages rewrite the import file to cause stale-revision, changed-file, invalid-recipe and
 * conditional-batch rejections, and check that the store and the recipe manager stay intact after
 * each. A finally block puts back the original store, reloads resources and deletes both files.
 */
package dev.quarorix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

final class TransferSmoke {
    static void run(MinecraftServer server) throws Exception {
        RecipeStore.State before = RecipeOverlay.STORE.read();
        // A random suffix keeps the import and export file names from colliding with existing
        // files or with earlier runs.
        String name = "smoke-" + UUID.randomUUID();
        Path root = RecipeOverlay.STORE.path().getParent();
        Path input = RecipeTransfer.file(root, "imports", name);
        Path output = RecipeTransfer.file(root, "exports", name);
        try {
            JsonObject recipe = RecipeDraft.shapedTemplate("minecraft:crafting_shaped");
            // The revision is one above the stored one. transfer_off is both defined and disabled,
            // and a vanilla recipe is disabled too, so the export carries two recipes and two
            // disabled ids, which the preview counts check later.
            RecipeStore.State state = new RecipeStore.State(
                    before.revision() + 1,
                    Map.of("quarorix:transfer_on", recipe, "quarorix:transfer_off", recipe),
                    Set.of("quarorix:transfer_off", "minecraft:oak_planks"));
            RecipeOverlay.STORE.write(state);
            CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
            CommandSourceStack console = server.createCommandSourceStack();
            // A source lowered to permission level 2 must be refused before any export file is
            // written.
            boolean denied = false;
            try {
                dispatcher.execute("rs export " + name, console.withPermission(2));
            } catch (CommandSyntaxException ignored) {
                denied = true;
            }
            check(denied && !Files.exists(output), "console commands require OP3");
            check(dispatcher.execute("rs export " + name, console) == 1, "console export");
            // Reusing the exported file as the import source makes the round trip exact.
            Files.copy(output, input);
            // Saving an extra recipe after the export makes the store differ from the file, so a
            // successful import has to merge rather than replace.
            RecipeOverlay.STORE.write(before.change("save", "quarorix:transfer_keep", recipe));
            JsonObject preview = call(server, "import-preview", name, null);
            check(preview.get("recipes").getAsInt() == 2 && preview.get("disabled").getAsInt() == 2, "preview counts");
            // Without revision and digest arguments the import command is expected to only
            // preview. The next call passes the preview's revision and digest to apply it.
            check(dispatcher.execute("rs import " + name, console) == 1, "console preview");
            check(dispatcher.execute("rs import " + name + " " + preview.get("revision").getAsLong() + " "
                    + preview.get("digest").getAsString(), console) == 1, "console import");
            check(server.getRecipeManager().byKey(ResourceLocation.parse("quarorix:transfer_on")).isPresent(), "import active recipe");
            check(server.getRecipeManager().byKey(ResourceLocation.parse("minecraft:oak_planks")).isEmpty(), "import disabled recipe");
            // The import must keep the recipe saved after the export, and must keep transfer_off
            // as a stored recipe even though its id is also disabled.
            check(RecipeOverlay.STORE.read().recipes().containsKey("quarorix:transfer_keep"), "preserve unrelated change");
            check(RecipeOverlay.STORE.read().recipes().containsKey("quarorix:transfer_off"), "preserve stored disabled override");
            // The apply above changed the store, so the old preview's revision no longer matches
            // and the apply must fail.
            expectRejected(server, name, preview, "stale revision");
            preview = call(server, "import-preview", name, null);
            // A trailing newline changes the file contents but not its recipes, so only the digest
            // comparison can reject this apply.
            Files.writeString(input, Files.readString(input) + "\n");
            expectRejected(server, name, preview, "changed file");
            RecipeStore.State saved = RecipeOverlay.STORE.read();
            JsonObject invalid = recipe.deepCopy();
            invalid.getAsJsonObject("result").addProperty("id", "missing:unknown");
            // A result id that isn't registered makes the recipe unparseable, so the preview
            // itself must throw and leave the store equal to the snapshot.
            Files.writeString(input, RecipeTransfer.encode(new RecipeStore.State(0, Map.of("quarorix:bad", invalid), Set.of())));
            boolean rejected = false;
            try {
                call(server, "import-preview", name, null);
            } catch (Exception ignored) {
                rejected = true;
            }
            check(rejected && RecipeOverlay.STORE.read().equals(saved), "invalid import leaves state intact");
            JsonObject gated = recipe.deepCopy();
            // The neoforge:false condition makes this recipe fail to load while batch_ok is valid,
            // so the batch must fail as a whole. The store returns to the snapshot, batch_ok is
            // absent from the recipe manager, and birch_planks, listed as disabled in the file,
            // stays loaded.
            gated.add("neoforge:conditions", JsonParser.parseString("[{\"type\":\"neoforge:false\"}]"));
            Files.writeString(input, RecipeTransfer.encode(new RecipeStore.State(0,
                    Map.of("quarorix:gated", gated, "quarorix:batch_ok", recipe),
                    Set.of("minecraft:birch_planks"))));
            preview = call(server, "import-preview", name, null);
            expectRejected(server, name, preview, "batch rollback");
            RecipeStore.State rolledBack = RecipeOverlay.STORE.read();
            check(rolledBack.recipes().equals(saved.recipes()) && rolledBack.disabled().equals(saved.disabled()), "rollback preserves full state");
            check(server.getRecipeManager().byKey(ResourceLocation.parse("quarorix:batch_ok")).isEmpty(), "rollback removes partially loaded recipe");
            check(server.getRecipeManager().byKey(ResourceLocation.parse("minecraft:birch_planks")).isPresent(), "rollback restores disabled recipe");
            QuaroRix.LOG.info("RECIPE_STUDIO_TRANSFER_SMOKE_PASS: console commands, permissions, roundtrip, merge, disabled overrides, stale revision, file change, invalid import, batch rollback");
        } finally {
            RecipeOverlay.STORE.write(before);
            // Reloading with the same selected packs makes the server rebuild its recipes after
            // the store is put back; join waits for the reload to finish.
            server.reloadResources(List.copyOf(server.getPackRepository().getSelectedIds())).join();
            Files.deleteIfExists(input);
            Files.deleteIfExists(output);
        }
    }

    /**
     * Sends one transfer request to ServerEditor.transfer. When a preview is given, its revision
     * and digest are copied in, so an apply is tied to exactly what was previewed.
     */
    private static JsonObject call(MinecraftServer server, String action, String name, JsonObject preview) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        request.addProperty("file", name);
        if (preview != null) {
            request.add("revision", preview.get("revision"));
            request.add("digest", preview.get("digest"));
        }
        return ServerEditor.transfer(server, request);
    }

    /**
     * Passes only if import-apply throws. Any exception counts, so the description names the case
     * being exercised.
     */
    private static void expectRejected(MinecraftServer server, String name, JsonObject preview, String description) throws Exception {
        boolean rejected = false;
        try {
            call(server, "import-apply", name, preview);
        } catch (Exception ignored) {
            rejected = true;
        }
        check(rejected, description);
    }

    /**
     * Stops the whole run, with the description as the error message.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
    }
}
