/*
 * Tests ResultAmounts, which lists a recipe's output slots and reads, checks and writes each one's
 * amount by following the shape of the slot's value: a count on an item object, an amount on a
 * fluid, a count inside a nested chance and output stack, or a count beside a bare id string. A
 * missing count reads as one, blocks and entries with no item carry none, and refused writes leave
 * the recipe unchanged.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResultAmountsTest {
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
    /**
     * Builds an output slot at the given path; the flag sets whether the slot holds a fluid.
     */
    private static SlotDocument.Slot slot(boolean fluid, String... path) { return new SlotDocument.Slot(List.of(path), true, fluid); }

    @Test void outputsAreTheOutputSlots() {
        var recipe = json("{'ingredients':[{'item':'a'}],'results':[{'id':'b'},{'id':'c'}]}");
        // Only the two results entries are outputs; the ingredients list is skipped.
        assertEquals(List.of(slot(false, "results", "0"), slot(false, "results", "1")), ResultAmounts.outputs(recipe));
    }

    @Test void editableAndGetReadTheInnermostAmount() {
        var recipe = json("""
                {'result':{'id':'a'},'results':[{'item':'b','count':3},{'fluid':'w','amount':250},
                 {'chance':0.5,'output':{'stack':{'id':'c','count':6}}},{'type':'botania:block','block':'d'},{'chance':1}],
                 'output':'e','count':2}""");
        assertTrue(ResultAmounts.editable(recipe, slot(false, "result")));
        assertEquals(1, ResultAmounts.get(recipe, slot(false, "result")), "no count means one");
        assertEquals(3, ResultAmounts.get(recipe, slot(false, "results", "0")));
        assertEquals(250, ResultAmounts.get(recipe, slot(true, "results", "1")));
        // The third result nests output.stack under a chance wrapper, and get reads the innermost
        // count, 6.
        assertEquals(6, ResultAmounts.get(recipe, slot(false, "results", "2")));
        assertFalse(ResultAmounts.editable(recipe, slot(false, "results", "3")), "blocks carry no amount");
        // An entry holding only a chance, with no id or item, is not editable.
        assertFalse(ResultAmounts.editable(recipe, slot(false, "results", "4")));
        assertTrue(ResultAmounts.editable(recipe, slot(false, "output")), "a bare id with a count beside it");
        assertEquals(2, ResultAmounts.get(recipe, slot(false, "output")));
        // The same bare string with no count beside it is not editable.
        assertFalse(ResultAmounts.editable(json("{'output':'e'}"), slot(false, "output")));
    }

    @Test void setWritesTheAmountWhereItLives() {
        var recipe = json("{'result':{'id':'a'},'results':[{'fluid':'w','amount':250},{'chance':0.5,'output':{'id':'c'}}],'output':'e','count':2}");
        // Each write lands where that shape keeps its amount: a count added on result, the fluid's
        // amount replaced, a count added inside the nested output, and the top-level count beside
        // the bare output string set to 7.
        ResultAmounts.set(recipe, slot(false, "result"), 4);
        ResultAmounts.set(recipe, slot(true, "results", "0"), 500);
        ResultAmounts.set(recipe, slot(false, "results", "1"), 3);
        ResultAmounts.set(recipe, slot(false, "output"), 7);
        assertEquals(json("{'result':{'id':'a','count':4},'results':[{'fluid':'w','amount':500},{'chance':0.5,'output':{'id':'c','count':3}}],'output':'e','count':7}"), recipe);
    }

    @Test void setWrapsImmersiveItemsInBasePredicate() {
        var recipe = json("{'type':'immersiveengineering:crusher','result':{'item':'x','count':2},'secondaries':[{'basePredicate':{'tag':'t'},'count':1}]}");
        // For this immersiveengineering type a plain item result is rewritten into a basePredicate
        // holding the item, with the count outside it; an entry already in that shape only has its
        // outer count changed.
        ResultAmounts.set(recipe, slot(false, "result"), 5);
        ResultAmounts.set(recipe, slot(false, "secondaries", "0"), 2);
        assertEquals(json("{'type':'immersiveengineering:crusher','result':{'basePredicate':{'item':'x'},'count':5},'secondaries':[{'basePredicate':{'tag':'t'},'count':2}]}"), recipe);
    }

    @Test void setRefusesBadAmountsAndFixedResults() {
        var recipe = json("{'result':{'id':'a'},'results':[{'block':'b'}]}");
        // Zero is refused as an amount.
        assertThrows(IllegalArgumentException.class, () -> ResultAmounts.set(recipe, slot(false, "result"), 0));
        // A block result takes no amount, so a write to it fails.
        assertThrows(IllegalArgumentException.class, () -> ResultAmounts.set(recipe, slot(false, "results", "0"), 2));
        // Neither refused write left anything behind.
        assertEquals(json("{'result':{'id':'a'},'results':[{'block':'b'}]}"), recipe);
    }
}
