/*
 * RecipeDraft holds a recipe's JSON; grid reads a shaped pattern through its key into an array
 * indexed by row and then column, with null for blank cells, and setCell(column, row, ingredient)
 * writes back into pattern and key, growing the pattern, sharing and merging symbols, dropping
 * unused key entries and trimming trailing empty rows and columns. Test recipes use single quotes,
 * which JsonParser.parseString accepts.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecipeDraftTest {
    private static final JsonObject IRON = RecipeDraft.item("minecraft:iron_ingot"), GOLD = RecipeDraft.item("minecraft:gold_ingot");

    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
    private static RecipeDraft draft(String s) { return new RecipeDraft("a:b", json(s), true, 0); }

    @Test void gridReadsPatternThroughKey() {
        // Row 'A B' gives grid[0][1] null for its space, and rows of three characters give three
        // columns.
        var draft = draft("{'pattern':['A B',' BA'],'key':{'A':{'item':'x:a'},'B':{'tag':'x:b'}}}");
        assertTrue(draft.shaped());
        JsonElement[][] grid = draft.grid();
        assertEquals(2, grid.length);
        assertEquals(3, grid[0].length);
        assertEquals(json("{'item':'x:a'}"), grid[0][0]);
        assertNull(grid[0][1]);
        assertEquals(json("{'tag':'x:b'}"), grid[1][1]);
        assertFalse(draft("{'ingredients':[],'key':{}}").shaped());
    }

    @Test void unreadablePatternOrKeyThrows() {
        // Each recipe breaks one reading rule: uneven row lengths, a symbol missing from the key,
        // no rows, an empty row, a pattern that is not an array, a row that is not a string, a key
        // that is not an object.
        for (String recipe : List.of("{'pattern':['AB','A'],'key':{'A':{},'B':{}}}", "{'pattern':['AC'],'key':{'A':{}}}",
                "{'pattern':[],'key':{}}", "{'pattern':[''],'key':{}}", "{'pattern':'A','key':{'A':{}}}",
                "{'pattern':[['A']],'key':{'A':{}}}", "{'pattern':['A'],'key':[]}")) {
            var draft = draft(recipe);
            assertThrows(IllegalArgumentException.class, draft::grid, recipe);
            assertThrows(IllegalArgumentException.class, () -> draft.setCell(0, 0, IRON), recipe);
        }
    }

    @Test void setCellGrowsPatternAndSharesSymbols() {
        var draft = new RecipeDraft("a:b", RecipeDraft.shapedTemplate("create:mechanical_crafting"), true, 0);
        assertEquals(IRON, draft.grid()[0][0]);
        draft.setCell(7, 0, IRON);
        draft.setCell(0, 4, GOLD);
        assertEquals(JsonParser.parseString("['I      I','        ','        ','        ','A       ']"), draft.json.get("pattern"));
        assertEquals(json("{'I':{'item':'minecraft:iron_ingot'},'A':{'item':'minecraft:gold_ingot'}}"), draft.json.get("key"));
        draft.setCell(3, 2, GOLD.deepCopy());
        assertEquals("   A    ", draft.json.getAsJsonArray("pattern").get(2).getAsString(), "an equal ingredient reuses its symbol");
    }

    @Test void duplicateSymbolsMergeAndUnusedOnesGo() {
        var draft = draft("{'pattern':['AB'],'key':{'A':{'item':'x'},'B':{'item':'x'},'C':{'item':'y'}}}");
        // A and B hold the same item and merge into A, unused C is dropped, and the new cell at
        // column 2 takes D, a symbol none of the old key entries used.
        draft.setCell(2, 0, json("{'item':'z'}"));
        assertEquals(JsonParser.parseString("['AAD']"), draft.json.get("pattern"), "the new symbol avoids the old key's");
        assertEquals(json("{'A':{'item':'x'},'D':{'item':'z'}}"), draft.json.get("key"));
    }

    @Test void clearingTrimsTrailingRowsAndColumnsOnly() {
        var draft = draft("{'pattern':['A  ',' A ','  B'],'key':{'A':{'item':'x'},'B':{'item':'y'}}}");
        // Clearing B at 2,2 empties the last row, which is dropped, and then the last column,
        // leaving ['A ',' A'].
        draft.setCell(2, 2, null);
        assertEquals(JsonParser.parseString("['A ',' A']"), draft.json.get("pattern"));
        assertEquals(json("{'A':{'item':'x'}}"), draft.json.get("key"));
        draft.setCell(0, 0, null);
        assertEquals(JsonParser.parseString("['  ',' A']"), draft.json.get("pattern"), "leading empty cells stay");
        draft.setCell(1, 1, null);
        assertEquals(JsonParser.parseString("[' ']"), draft.json.get("pattern"), "one empty cell remains");
        assertEquals(new JsonObject(), draft.json.get("key"));
        assertNull(draft.grid()[0][0]);
    }
}
