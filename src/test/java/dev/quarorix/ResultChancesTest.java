/*
 * Tests ResultChances, which shows a recipe's output chances as percent text. It decides which
 * result slots take a chance, reads and writes them, treats the top-level results of
 * create:sequenced_assembly as weights rather than percentages, adds and removes result entries
 * through targets, and applies several edits at once so that any failure leaves the recipe as it
 * was.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResultChancesTest {
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
    /**
     * Builds a non-fluid output slot at the given path.
     */
    private static SlotDocument.Slot slot(String... path) { return new SlotDocument.Slot(List.of(path), true, false); }

    @Test void outputsAreChanceObjectsAndCreateResults() {
        // For create:milling every results entry is an output, with or without a chance, while the
        // single result object is not; for another type only entries that already carry a chance
        // are listed.
        assertEquals(List.of(slot("results", "0"), slot("results", "1")),
                ResultChances.outputs(json("{'type':'create:milling','results':[{'id':'a'},{'id':'b','chance':0.5}],'result':{'id':'c'}}")));
        assertEquals(List.of(slot("results", "1")),
                ResultChances.outputs(json("{'type':'x:y','results':[{'id':'a'},{'id':'b','chance':0.5}]}")));
        // A recipe with no chance entries is not supported.
        assertFalse(ResultChances.supports(json("{'type':'x:y','result':{'id':'a'}}")));
        var sequenced = json("{'type':'create:sequenced_assembly','results':[{'id':'a'}],'sequence':[{'results':[{'id':'b','chance':1}]}]}");
        // Only the top-level results of sequenced assembly are weights; results inside a sequence
        // step, and a recipe with no results list, are not.
        assertTrue(ResultChances.weighted(sequenced, slot("results", "0")));
        assertFalse(ResultChances.weighted(sequenced, slot("sequence", "0", "results", "0")));
        assertFalse(ResultChances.weighted(json("{'type':'create:milling'}"), slot("results", "0")));
    }

    @Test void chancesReadAndWriteAsPercent() {
        var recipe = json("{'type':'create:milling','results':[{'id':'a'},{'id':'b','chance':0.25}]}");
        assertEquals(BigDecimal.ONE, ResultChances.get(recipe, slot("results", "0")), "no chance means certain");
        assertEquals("25", ResultChances.display(recipe, slot("results", "1")));
        // 100 percent equals the default of one, so the field stays absent.
        ResultChances.set(recipe, slot("results", "0"), "100");
        assertFalse(recipe.getAsJsonArray("results").get(0).getAsJsonObject().has("chance"), "an unchanged chance is not written");
        // The text is trimmed and a comma is read as a decimal point: ' 12,5 ' is 12.5 percent,
        // stored as 0.125 and shown back as '12.5'.
        ResultChances.set(recipe, slot("results", "1"), " 12,5 ");
        assertEquals(new BigDecimal("0.125"), ResultChances.get(recipe, slot("results", "1")));
        assertEquals("12.5", ResultChances.display(recipe, slot("results", "1")));
        // Text that is not a number, a negative, more than 100 and empty text are each refused.
        for (String text : List.of("abc", "-1", "100.5", ""))
            assertThrows(IllegalArgumentException.class, () -> ResultChances.set(recipe, slot("results", "1"), text), text);
    }

    @Test void sequencedResultsHoldWeights() {
        var recipe = json("{'type':'create:sequenced_assembly','results':[{'id':'a','chance':2},{'id':'b','chance':1}]}");
        // Weights are not capped at 100: '250' is accepted and shown back as '250', while a
        // negative and a very large value such as 1e39 are refused.
        ResultChances.set(recipe, slot("results", "0"), "250");
        assertEquals("250", ResultChances.display(recipe, slot("results", "0")));
        assertThrows(IllegalArgumentException.class, () -> ResultChances.set(recipe, slot("results", "0"), "-1"));
        assertThrows(IllegalArgumentException.class, () -> ResultChances.set(recipe, slot("results", "0"), "1e39"));
        assertDoesNotThrow(() -> ResultChances.validate(recipe));
        // Each zero weight is accepted by set on its own, but with both at zero validate fails.
        ResultChances.set(recipe, slot("results", "0"), "0");
        ResultChances.set(recipe, slot("results", "1"), "0");
        assertThrows(IllegalArgumentException.class, () -> ResultChances.validate(recipe));
    }

    @Test void targetsAddAndRemoveListEntries() {
        var recipe = json("{'type':'create:crushing','results':[{'id':'a','count':2}],'secondaries':[]}");
        // For create:crushing the targets are the results list and then the secondaries list.
        var targets = ResultChances.targets(recipe);
        assertEquals(List.of(List.of("results"), List.of("secondaries")), targets.stream().map(ResultChances.Target::path).toList());
        // add appends to the target's list and returns the new slot: a results entry gets the id,
        // count 1 and chance 1, while a secondaries entry gets a chance and output wrapper holding
        // item and count.
        assertEquals(slot("results", "1"), ResultChances.add(recipe, targets.get(0), "x:n"));
        assertEquals(slot("secondaries", "0"), ResultChances.add(recipe, targets.get(1), "x:s"));
        assertEquals(json("{'type':'create:crushing','results':[{'id':'a','count':2},{'id':'x:n','count':1,'chance':1}],"
                + "'secondaries':[{'chance':1,'output':{'item':'x:s','count':1}}]}"), recipe);
        ResultChances.remove(recipe, slot("secondaries", "0"));
        // After secondaries[0] goes, removing results[0] leaves x:n as the only result.
        ResultChances.remove(recipe, slot("results", "0"));
        assertThrows(IllegalArgumentException.class, () -> ResultChances.remove(recipe, slot("results", "0")), "one result must stay");
        // A single result object is not a list entry and cannot be removed.
        assertThrows(IllegalArgumentException.class, () -> ResultChances.remove(json("{'result':{'id':'a'}}"), slot("result")));
        assertEquals(json("{'type':'create:crushing','results':[{'id':'x:n','count':1,'chance':1}],'secondaries':[]}"), recipe);
        // For another type the only target is its existing results list.
        assertEquals(List.of(List.of("results")), ResultChances.targets(json("{'type':'x:y','results':[{'id':'a','chance':0.5}]}"))
                .stream().map(ResultChances.Target::path).toList());
    }

    @Test void editChangesAllOrNothing() {
        var recipe = json("{'type':'create:sequenced_assembly','results':[{'id':'a','chance':1}]}");
        var before = recipe.deepCopy();
        // With the last flag true an all-zero weight is refused; the call with false below accepts
        // the same value.
        assertThrows(IllegalArgumentException.class, () -> ResultChances.edit(recipe, Map.of(slot("results", "0"), "0"), r -> {}, true));
        // A callback that throws also aborts the edit, even with a valid value.
        assertThrows(IllegalArgumentException.class, () -> ResultChances.edit(recipe, Map.of(slot("results", "0"), "5"),
                r -> { throw new IllegalArgumentException(); }, false));
        // Comparing with the deep copy proves neither failed edit left a partial change.
        assertEquals(before, recipe);
        // Both the new chance and the callback's loops field end up in the recipe.
        ResultChances.edit(recipe, Map.of(slot("results", "0"), "0"), r -> r.addProperty("loops", 2), false);
        assertEquals(json("{'type':'create:sequenced_assembly','results':[{'id':'a','chance':0}],'loops':2}"), recipe);
    }
}
