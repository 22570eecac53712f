/*
 * RecipeStore.State holds a revision, saved recipes by ID and disabled IDs; change applies save,
 * disable or restore and returns a new state, raising the revision by one for save and disable.
 * RecipeStore reads and writes a state at its recipes.json path, and validateId checks IDs against
 * resource location rules.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeStoreTest {
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    @Test void changeSavesDisablesAndRestores() {
        JsonObject recipe = json("{'type':'a'}");
        // The state starts from immutable Map.of and Set.of, yet save removes x:y from the
        // disabled set, so change builds new collections rather than editing these.
        var saved = new RecipeStore.State(4, Map.of(), Set.of("x:y")).change("save", "x:y", recipe);
        // Changing the source JSON after save must not reach the stored recipe.
        recipe.addProperty("type", "changed");
        assertEquals(5, saved.revision());
        assertEquals(json("{'type':'a'}"), saved.recipes().get("x:y"), "save keeps its own copy");
        assertFalse(saved.disabled().contains("x:y"), "save enables the ID");
        var disabled = saved.change("disable", "x:y", null);
        assertEquals(6, disabled.revision());
        assertTrue(disabled.disabled().contains("x:y"));
        assertTrue(disabled.recipes().containsKey("x:y"), "disable keeps the saved JSON");
        var restored = disabled.change("restore", "x:y", null);
        // restore drops both the saved JSON and the disabled mark.
        assertTrue(restored.recipes().isEmpty() && restored.disabled().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> restored.change("delete", "x:y", null));
    }

    @Test void validateIdFollowsResourceLocationRules() {
        for (String id : List.of("minecraft:oak_planks", "overlay_test:nested/recipe", "a.b-c_1:x/y.z-0"))
            assertDoesNotThrow(() -> RecipeStore.validateId(id), id);
        // Refused: no namespace, capitals, a space, a slash in the namespace, an empty namespace
        // or path, two colons.
        for (String id : List.of("oak_planks", "Minecraft:oak", "a:b c", "a/b:c", ":x", "x:", "a:b:c", "a:B"))
            assertThrows(IllegalArgumentException.class, () -> RecipeStore.validateId(id), id);
    }

    @Test void readWithoutFileGivesEmptyState(@TempDir Path dir) throws IOException {
        // Neither the file nor its parent folder exists; read gives revision 0 with nothing saved
        // or disabled.
        var state = new RecipeStore(dir.resolve("missing/recipes.json")).read();
        assertEquals(new RecipeStore.State(0, Map.of(), Set.of()), state);
    }

    @Test void writeThenReadRoundTrips(@TempDir Path dir) throws IOException {
        var store = new RecipeStore(dir.resolve("quarorix/recipes.json"));
        var first = new RecipeStore.State(7, Map.of("a:b", json("{'type':'t','n':[1,2.5]}")), Set.of("c:d"));
        store.write(first);
        assertEquals(first, store.read());
        var second = first.change("restore", "a:b", null);
        store.write(second);
        assertEquals(second, store.read(), "a second write replaces the file");
        try (var files = Files.list(store.path().getParent())) {
            // Listing the folder finds only recipes.json after two writes.
            assertEquals(List.of(store.path()), files.toList(), "no temp file left behind");
        }
    }

    @Test void failedWriteLeavesNoTempFile(@TempDir Path dir) throws IOException {
        // A non-empty directory in the file's place makes the final move fail.
        Path target = Files.createDirectories(dir.resolve("recipes.json"));
        Files.writeString(target.resolve("keep"), "");
        assertThrows(IOException.class, () -> new RecipeStore(target).write(new RecipeStore.State(1, Map.of(), Set.of())));
        try (var files = Files.list(dir)) {
            // After the failed move only the blocking directory remains.
            assertEquals(List.of(target), files.toList());
        }
    }
}
