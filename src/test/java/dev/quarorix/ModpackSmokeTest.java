/*
 * Runs the modpack self-tests through Start.run, with only system properties steering the run,
 * then reads compat-edit-result.txt and the PASS markers in the printed log. The second test adds
 * network and runic flags and a player name, and also checks the native returns and brewing
 * markers and the network smoke result file.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modpack self-tests (self-test 27) through the start: each run is given no input and must end by itself. */
class ModpackSmokeTest {
    /**
     * Properties shared by both tests: the UI smoke run and the compatibility edit check.
     */
    private static final List<String> COMPAT = List.of("quarorix.uiSmoke=true", "quarorix.compatFixSmoke=true");

    private static String result(Path dir, String out) throws Exception {
        Path file = dir.resolve("compat-edit-result.txt");
        // Fails with the whole log as message when the run wrote no result file, before readString
        // would throw NoSuchFileException.
        assertTrue(Files.exists(file), out);
        return Files.readString(file);
    }

    @Test void defaultCaseListEditsSavesAndRestoresEveryModRecipe(@TempDir Path dir) throws Exception {
        String out = Start.run(dir, COMPAT, List.of("--join"));
        String result = result(dir, out);
        assertTrue(result.startsWith("PASS") && out.contains("RECIPE_STUDIO_COMPAT_EDIT_PASS"), result + "\n" + out);
        for (String id : List.of("botania:pure_daisy/blue_ice", "immersiveengineering:metalpress/blaze_rod", "botania:magenta_shiny_flower"))
            assertTrue(out.contains("COMPAT_EDIT_PASS " + id), id + "\n" + out);
    }

    @Test void runicCaseListChecksTheServersOwnRecipesAfterEachEdit(@TempDir Path dir) throws Exception {
        // Copied into an ArrayList because List.of is immutable and two more flags are added.
        List<String> properties = new java.util.ArrayList<>(COMPAT);
        properties.addAll(List.of("quarorix.networkSmoke=true", "quarorix.runicSmoke=true"));
        String out = Start.run(dir, properties, List.of("--join", "--name", "RecipeTester"));
        String result = result(dir, out);
        assertTrue(result.startsWith("PASS") && out.contains("RECIPE_STUDIO_COMPAT_EDIT_PASS"), result + "\n" + out);
        assertTrue(out.contains("FEATURE_NATIVE_RETURNS_PASS: wheat returns, water rune consumed"), out);
        assertTrue(out.contains("FEATURE_NATIVE_BREWING_PASS"), out);
        assertTrue(Files.readString(dir.resolve("network-smoke-result.txt")).startsWith("PASS"), out);
    }
}
