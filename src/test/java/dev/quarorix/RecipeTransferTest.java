/*
 * Checks RecipeTransfer end to end. encode wraps a RecipeStore.State in a JavaScript constant
 * assignment that carries a format tag and a game version, and decode parses it back into a bundle
 * holding the state and a digest. merge folds an imported state into a destination, while file,
 * export and read map a name under a root folder to a checked path. The cases pin the exact text
 * shape decode accepts, the id rules, which side wins a merge, and that exports never overwrite
 * while imports are read only from the imports folder.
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

class RecipeTransferTest {
    /**
     * Exact text that opens every encoded export; the decode cases build their rejected variants
     * around it.
     */
    private static final String PREFIX = "const quaroRixExport = ";

    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    /**
     * Fixture with revision 9, one recipe whose text needs escaping and holds a non-ASCII letter,
     * and one disabled id; the round trip expects revision 0 back, so the revision does not
     * survive encode and decode.
     */
    private static RecipeStore.State state() {
        return new RecipeStore.State(9, Map.of("a:b", json("{'type':'t','text':'<é>'}")), Set.of("c:d"));
    }

    @Test void encodeDecodeRoundTrip() {
        String js = RecipeTransfer.encode(state());
        assertTrue(js.startsWith(PREFIX) && js.endsWith(";\n"));
        // Cuts off the prefix and the two trailing characters ';' and '\n' to leave the bare JSON
        // object.
        var root = json(js.substring(PREFIX.length(), js.length() - 2));
        assertEquals("recipe-studio/1", root.get("format").getAsString());
        assertEquals("1.21.1", root.get("minecraft").getAsString());
        var bundle = RecipeTransfer.decode(js);
        assertEquals(new RecipeStore.State(0, state().recipes(), state().disabled()), bundle.state());
        assertTrue(bundle.digest().matches("[0-9a-f]{64}"));
        // Two leading spaces must still decode to an equal state, so decode tolerates whitespace
        // before the prefix.
        var spaced = RecipeTransfer.decode("  " + js);
        assertEquals(bundle.state(), spaced.state());
        assertNotEquals(bundle.digest(), spaced.digest(), "the digest covers the bytes as given");
    }

    @Test void decodeAcceptsOnlyTheExportShape() {
        // body is the text after the prefix with the trailing newline stripped, so it ends in ';';
        // json then drops that semicolon as well.
        String body = RecipeTransfer.encode(state()).substring(PREFIX.length()).strip();
        String json = body.substring(0, body.length() - 1);
        // Every variant must be refused: bare JSON, another variable name, no semicolon, a
        // statement after the semicolon, a wrong format tag, a wrong game version, an uppercase
        // recipe id, a disabled id with a space, and extra text between the object and the
        // semicolon.
        for (String js : List.of(json, "let x = " + body, PREFIX + json, PREFIX + json + "; alert(1);",
                PREFIX + json.replace("recipe-studio/1", "recipe-studio/2") + ";", PREFIX + json.replace("\"1.21.1\"", "\"1.20.1\"") + ";",
                PREFIX + json.replace("a:b", "A:B") + ";", PREFIX + json.replace("c:d", "c d") + ";", PREFIX + json + " {};"))
            assertThrows(IllegalArgumentException.class, () -> RecipeTransfer.decode(js), js);
    }

    @Test void encodeRefusesInvalidIds() {
        // A recipe key with no colon and a disabled id with an uppercase letter are both refused,
        // so encode checks recipe keys and disabled ids alike.
        assertThrows(IllegalArgumentException.class, () -> RecipeTransfer.encode(new RecipeStore.State(0, Map.of("bad", new JsonObject()), Set.of())));
        assertThrows(IllegalArgumentException.class, () -> RecipeTransfer.encode(new RecipeStore.State(0, Map.of(), Set.of("Bad:id"))));
    }

    @Test void mergeLetsTheImportWin() {
        var destination = new RecipeStore.State(4, Map.of("a:a", json("{'v':1}"), "b:b", json("{'v':1}")), Set.of("b:b", "c:c", "e:e"));
        var imported = new RecipeStore.State(0, Map.of("a:a", json("{'v':2}"), "c:c", json("{'v':2}"), "e:e", json("{'v':2}")), Set.of("d:d", "e:e"));
        // Trace: recipes are the destination's with the import's laid on top; disabled drops each
        // id the import brings a recipe for ({b,c,e} minus {a,c,e} leaves {b}) and then adds the
        // import's own list ({d,e}), giving {b,d,e}.
        var merged = RecipeTransfer.merge(destination, imported);
        // The revision is the destination's plus one, 4 to 5; from Long.MAX_VALUE that sum
        // overflows, and merge must throw instead of wrapping.
        assertEquals(5, merged.revision());
        assertEquals(Map.of("a:a", json("{'v':2}"), "b:b", json("{'v':1}"), "c:c", json("{'v':2}"), "e:e", json("{'v':2}")), merged.recipes());
        // c is re-enabled by its imported recipe; e stays disabled because the import lists it.
        assertEquals(Set.of("b:b", "d:d", "e:e"), merged.disabled());
        assertThrows(ArithmeticException.class, () -> RecipeTransfer.merge(new RecipeStore.State(Long.MAX_VALUE, Map.of(), Set.of()), imported));
    }

    @Test void fileChecksFolderAndName(@TempDir Path dir) throws IOException {
        Path root = dir.resolve("quarorix");
        // A name without an extension gets '.js' added, and the root is created on demand, since
        // root.toRealPath() only works on an existing folder.
        Path export = RecipeTransfer.file(root, "exports", "my-file_1");
        // The returned path is built on the root's real path.
        assertEquals(root.toRealPath().resolve("exports/my-file_1.js"), export);
        assertEquals(root.toRealPath().resolve("imports/x.js"), RecipeTransfer.file(root, "imports", "x.js"));
        // A folder other than exports or imports, here config, is refused.
        assertThrows(IllegalArgumentException.class, () -> RecipeTransfer.file(root, "config", "x"));
        // Refused names: empty, a parent step, a separator, a space, another extension, a doubled
        // extension, and 81 characters.
        for (String name : List.of("", "../x", "a/b", "a b", "x.txt", "x.js.js", "a".repeat(81)))
            assertThrows(IllegalArgumentException.class, () -> RecipeTransfer.file(root, "exports", name), name);
        // Swaps the imports folder, which the earlier call created, for a symbolic link to the
        // temp folder; file must then fail with IOException.
        Files.createSymbolicLink(root.resolve("imports-link"), dir);
        Files.delete(root.resolve("imports"));
        Files.move(root.resolve("imports-link"), root.resolve("imports"));
        assertThrows(IOException.class, () -> RecipeTransfer.file(root, "imports", "x"), "a linked folder is refused");
    }

    @Test void exportNeverOverwritesAndImportReadsBack(@TempDir Path dir) throws IOException {
        // dir is used as the root; the name gets '.js', so the second export below targets the
        // same file.
        Path file = RecipeTransfer.export(dir, "backup", state());
        String first = Files.readString(file);
        // A second export to an existing name fails, and the byte comparison after it proves the
        // first file was left as it was.
        assertThrows(IOException.class, () -> RecipeTransfer.export(dir, "backup.js", new RecipeStore.State(0, Map.of(), Set.of())));
        assertEquals(first, Files.readString(file));
        // The export sits in the exports folder, so read finds nothing under that name.
        assertThrows(IOException.class, () -> RecipeTransfer.read(dir, "backup"), "imports only come from the imports folder");
        Files.copy(file, dir.resolve("imports/backup.js"));
        // read returns the same bundle decode gives for the same bytes, digest included.
        assertEquals(RecipeTransfer.decode(first), RecipeTransfer.read(dir, "backup"));
    }
}
