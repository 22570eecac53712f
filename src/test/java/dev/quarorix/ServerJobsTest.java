/*
 * Drives a whole server through Start.run with scripted console or player lines and checks its
 * text output and the files it leaves in a temp folder. Import files are written in the export
 * text shape, previewed with /rs import, and applied with the command Start.applyCommand pulls
 * from the preview, while RecipeStore reads the state saved in config/quarorix/recipes.json. The
 * cases cover op level gating, exports that never overwrite, preview counts, revision and file
 * checks on apply, rollback when an import does not load, the overlay pack after a restart, and
 * both smoke modes.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server admin's jobs and self-tests, each run through the start with its input. */
class ServerJobsTest {
    /**
     * Hint naming the /rs export and /rs import commands, expected by vanilla players.
     */
    private static final String HINT = "Без него доступны /rs export <файл> и /rs import <файл>.";
    /**
     * Shaped recipe turning an iron ingot into diamonds; %d is the result count.
     */
    private static final String RECIPE = "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"I\"],\"key\":{\"I\":{\"item\":\"minecraft:iron_ingot\"}},\"result\":{\"id\":\"minecraft:diamond\",\"count\":%d}}";

    /**
     * Writes config/quarorix/imports/<name>.js in the same text shape encode produces; entries are
     * sorted so the output is stable.
     */
    private static void importFile(Path dir, String name, Map<String, String> recipes, List<String> disabled) throws IOException {
        var json = new StringBuilder("const quaroRixExport = {\"format\":\"recipe-studio/1\",\"minecraft\":\"1.21.1\",\"recipes\":{");
        json.append(String.join(",", recipes.entrySet().stream().map(e -> "\"" + e.getKey() + "\":" + e.getValue()).sorted().toList()));
        json.append("},\"disabled\":[").append(String.join(",", disabled.stream().map(id -> "\"" + id + "\"").toList())).append("]};\n");
        Files.createDirectories(dir.resolve("config/quarorix/imports"));
        Files.writeString(dir.resolve("config/quarorix/imports/" + name + ".js"), json);
    }

    private static RecipeStore store(Path dir) { return new RecipeStore(dir.resolve("config/quarorix/recipes.json")); }

    @Test void quarorixHintsVanillaAdminsAndRefusesBelowLevel3(@TempDir Path dir) throws Exception {
        // At op level 3 a vanilla admin types /quarorix and /rs, and the next line expects the
        // hint once for each.
        String admin = Start.run(dir, List.of(), List.of("--op", "3"), "join-vanilla Admin", "/quarorix", "/rs", "quit");
        // Splitting on the quoted hint with limit -1 yields occurrences plus one pieces, so 2
        // means two hints.
        assertEquals(2, admin.split(java.util.regex.Pattern.quote(HINT), -1).length - 1, admin);
        // At op level 2 both commands are unknown, and the export never writes its file.
        String low = Start.run(dir, List.of(), List.of("--op", "2"), "join-vanilla Low", "/quarorix", "/rs export x", "quit");
        assertTrue(low.contains("Unknown command: quarorix") && low.contains("Unknown command: rs"), low);
        assertFalse(Files.exists(dir.resolve("config/quarorix/exports/x.js")));
    }

    @Test void exportWritesJsAndNeverOverwrites(@TempDir Path dir) throws Exception {
        // The same export twice, where the second must be refused, and then '../up', which the
        // command parser rejects as an invalid word.
        String out = Start.run(dir, "console /rs export one", "console /rs export one", "console /rs export ../up", "quit");
        Path file = dir.resolve("config/quarorix/exports/one.js");
        assertTrue(out.contains("Сохранено на сервере: config/quarorix/exports/one.js"), out);
        assertTrue(out.contains("Такой экспорт уже существует"), out);
        assertTrue(out.contains("[console] [error] Invalid word: ../up"), out);
        // The export holds the empty store at revision 0.
        var bundle = RecipeTransfer.decode(Files.readString(file));
        assertEquals(new RecipeStore.State(0, Map.of(), Set.of()), bundle.state());
    }

    @Test void importPreviewShowsCountsFirstRowsAndApplyCommand(@TempDir Path dir) throws Exception {
        // Eight new ids plus oak_planks, which the vanilla recipes already hold, so the preview
        // counts 8 adds, 1 replace and 1 disable for birch_planks.
        Map<String, String> recipes = new java.util.TreeMap<>();
        for (int i = 0; i < 8; i++) recipes.put("quarorix:new_" + i, RECIPE.formatted(1));
        recipes.put("minecraft:oak_planks", RECIPE.formatted(2));
        importFile(dir, "many", recipes, List.of("minecraft:birch_planks"));
        String out = Start.run(dir, "console /rs import many", "quit");
        assertTrue(out.contains("Добавить: 8 · Заменить: 1 · Отключить: 1"), out);
        // Only seven per-id rows are printed out of the ten changes.
        assertEquals(7, out.lines().filter(l -> l.matches("\\[console] (Добавить|Заменить|Отключить): [a-z_]+:.*")).count(), out);
        assertTrue(out.contains("[console] Отключить: minecraft:birch_planks") && out.contains("[console] Заменить: minecraft:oak_planks"), out);
        assertTrue(out.contains("Показаны первые 7 ID"), out);
        // The apply command carries the file name and revision 0, followed by further arguments.
        assertTrue(Start.applyCommand(out, "many").startsWith("rs import many 0 "), out);
        assertFalse(Files.exists(dir.resolve("config/quarorix/recipes.json")), "a preview changes nothing");
    }

    @Test void importApplyMergesAndRefusesStaleRevisionOrChangedFile(@TempDir Path dir) throws Exception {
        // The store starts at revision 0 with one recipe, which must survive the merge.
        store(dir).write(new RecipeStore.State(0, Map.of("quarorix:kept", JsonParser.parseString(RECIPE.formatted(3)).getAsJsonObject()), Set.of()));
        importFile(dir, "f", Map.of("quarorix:imported", RECIPE.formatted(2)), List.of("minecraft:birch_planks"));
        String apply = Start.applyCommand(Start.run(dir, "console /rs import f", "quit"), "f");
        // One apply command run twice in one session: the first applies, the second is refused
        // because the revision has moved on.
        String out = Start.run(dir, "console /" + apply, "console /" + apply, "quit");
        assertTrue(out.contains("Импорт применён"), out);
        assertTrue(out.contains("Рецепты сервера изменились"), "the same preview applies once: " + out);
        var state = store(dir).read();
        assertEquals(Set.of("quarorix:imported", "quarorix:kept"), state.recipes().keySet());
        assertEquals(Set.of("minecraft:birch_planks"), state.disabled());

        // A fresh preview, then a newline appended to the file before applying; the changed bytes
        // must make apply refuse and leave the store as it was.
        apply = Start.applyCommand(Start.run(dir, "console /rs import f", "quit"), "f");
        Files.writeString(dir.resolve("config/quarorix/imports/f.js"), "\n", java.nio.file.StandardOpenOption.APPEND);
        out = Start.run(dir, "console /" + apply, "quit");
        assertTrue(out.contains("Файл изменился"), out);
        assertEquals(state, store(dir).read());
    }

    @Test void importThatDoesNotLoadIsRolledBack(@TempDir Path dir) throws Exception {
        // bad wraps its recipe in a neoforge:false condition so the server does not load it;
        // unknown names a result item that does not exist.
        importFile(dir, "bad", Map.of("quarorix:gated", RECIPE.formatted(1).replace("{\"type\"", "{\"neoforge:conditions\":[{\"type\":\"neoforge:false\"}],\"type\"")), List.of());
        importFile(dir, "unknown", Map.of("quarorix:odd", RECIPE.formatted(1).replace("minecraft:diamond", "missing:item")), List.of());
        String apply = Start.applyCommand(Start.run(dir, "console /rs import bad", "quit"), "bad");
        // Applying bad is rolled back with the unloaded id named, and previewing unknown reports
        // the missing item.
        String out = Start.run(dir, "console /" + apply, "console /rs import unknown", "quit");
        assertTrue(out.contains("Изменение отменено: Сервер не загрузил quarorix:gated"), out);
        assertTrue(out.contains("quarorix:odd: Unknown item: missing:item"), out);
        var state = store(dir).read();
        assertTrue(state.recipes().isEmpty() && state.disabled().isEmpty());
        // From 0, the failed apply and then its rollback each take a revision, ending at 2.
        assertEquals(2, state.revision(), "the rollback moves the revision past the failed one");
    }

    @Test void overlayWinsSurvivesRestartAndKeepsOriginal(@TempDir Path dir) throws Exception {
        importFile(dir, "o", Map.of("minecraft:oak_planks", RECIPE.formatted(5)), List.of("minecraft:birch_planks"));
        String apply = Start.applyCommand(Start.run(dir, "console /rs import o", "quit"), "o");
        Start.run(dir, "console /" + apply, "quit");
        // A restart opens the overlay from the store again, above the vanilla pack.
        var overlay = RecipeOverlay.pack(RecipeOverlay.ID, true, () -> {
            try { return store(dir).read(); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // The vanilla pack comes first and the overlay second in the list.
        var resources = new ResourceManager(PackType.SERVER_DATA, List.of(
                new PathPackResources("vanilla", StandInLoader.data().resolve("packs/vanilla")), overlay.open()));
        var recipes = RecipeManager.load(resources);
        // oak_planks now gives five diamonds from the imported recipe; getResultItem is passed
        // null for its argument.
        var oak = recipes.byKey(ResourceLocation.parse("minecraft:oak_planks")).orElseThrow().value().getResultItem(null);
        assertTrue(oak.is(Items.DIAMOND) && oak.getCount() == 5);
        // The disabled birch_planks recipe is gone.
        assertTrue(recipes.byKey(ResourceLocation.parse("minecraft:birch_planks")).isEmpty());
        // original reads the recipe from below the overlay, so it returns the vanilla oak_planks
        // result id.
        assertEquals("minecraft:oak_planks", RecipeOverlay.original(resources, ResourceLocation.parse("minecraft:oak_planks"))
                .orElseThrow().getAsJsonObject("result").get("id").getAsString());
        assertTrue(overlay.isRequired() && overlay.isHidden() && overlay.isFixedPosition());
    }

    @Test void smokeSelfTestPassesAndEnds(@TempDir Path dir) throws Exception {
        // Smoke mode runs with no input lines, writes smoke-result.txt beginning with PASS, and
        // prints both pass markers.
        String out = Start.run(dir, List.of("quarorix.smoke=true"), List.of());
        assertTrue(Files.readString(dir.resolve("smoke-result.txt")).startsWith("PASS"), out);
        assertTrue(out.contains("RECIPE_STUDIO_DATAPACK_SMOKE_PASS") && out.contains("RECIPE_STUDIO_TRANSFER_SMOKE_PASS"), out);
        // Only the recipe maps are compared, not the revision or the disabled set.
        assertEquals(new RecipeStore.State(0, Map.of(), Set.of()).recipes(), store(dir).read().recipes(), "the smoke leaves no edits");
    }

    @Test void serverOnlySmokeLetsVanillaObserverJoin(@TempDir Path dir) throws Exception {
        // A vanilla client joins, waits, and leaves; it must see the hint in chat, no FAIL may
        // appear, and the output must show the server stopped.
        String out = Start.run(dir, List.of("quarorix.serverOnlySmoke=true"), List.of(),
                "join-vanilla RecipeObserver", "wait 400", "leave RecipeObserver");
        assertTrue(out.contains("SERVER_OPTIONAL_CLIENT_JOINED"), out);
        assertTrue(out.contains("[chat RecipeObserver] ") && out.contains(HINT), out);
        assertFalse(out.contains("FAIL"), out);
        assertTrue(out.contains("[stand-in] stopped"), out);
    }
}
