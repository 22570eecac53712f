/*
 * Tests SlotDocument, which finds the item and fluid slots of a recipe JSON and edits them by
 * path. A Slot is a list of keys and indices plus output and fluid flags, and its get, set and
 * remove walk that path. Static helpers rebuild a slot's value when its item or fluid changes,
 * recognise block predicates, and offer append positions past each list. The cases pin which keys
 * count as slots and the exact JSON each rewrite produces.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

import org.junit.jupiter.api.Test;

class SlotDocumentTest {
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
    /**
     * Builds a non-fluid slot with the given output flag and path.
     */
    private static SlotDocument.Slot slot(boolean output, String... path) { return new SlotDocument.Slot(List.of(path), output, false); }

    @Test void slotsFollowKnownKeysAndSequenceSteps() {
        // Fixture: each ingredients entry is an input, the fluid one flagged; the ingredient array
        // gives a single slot for the key itself; input2 and the fluidInput string count; time and
        // extra are skipped even though extra holds a result; results entries and result are
        // outputs; the sequence step's results become nested paths, and the 'skip' string step
        // gives none.
        var recipe = json("""
                {'ingredients':[{'item':'a'},{'fluid':'w','amount':1}],'ingredient':[{'item':'a'},{'item':'b'}],
                 'input2':{'item':'c'},'fluidInput':'w','time':5,'extra':{'result':{'id':'x'}},
                 'results':[{'id':'d'}],'result':{'id':'e'},'sequence':[{'results':[{'id':'f'}]},'skip']}""");
        assertEquals(List.of(new SlotDocument.Slot(List.of("ingredients", "0"), false, false),
                new SlotDocument.Slot(List.of("ingredients", "1"), false, true),
                new SlotDocument.Slot(List.of("ingredient"), false, false),
                new SlotDocument.Slot(List.of("input2"), false, false),
                new SlotDocument.Slot(List.of("fluidInput"), false, true),
                new SlotDocument.Slot(List.of("results", "0"), true, false),
                new SlotDocument.Slot(List.of("result"), true, false),
                new SlotDocument.Slot(List.of("sequence", "0", "results", "0"), true, false)), SlotDocument.slots(recipe));
    }

    @Test void slotGetSetAndRemoveWalkThePath() {
        var recipe = json("{'results':[{'id':'a'},{'id':'b'}]}");
        // The index equal to the list size reads as null, as does a missing key, while any index
        // past that throws.
        assertEquals(JsonNull.INSTANCE, slot(true, "results", "2").get(recipe), "the append position reads as null");
        assertEquals(JsonNull.INSTANCE, slot(true, "result").get(recipe));
        assertThrows(IndexOutOfBoundsException.class, () -> slot(true, "results", "3").get(recipe));
        // Setting index 2 appends c, index 0 is replaced by z, removing index 1 shifts c down, and
        // setting a missing key adds it.
        slot(true, "results", "2").set(recipe, new JsonPrimitive("c"));
        slot(true, "results", "0").set(recipe, new JsonPrimitive("z"));
        slot(true, "results", "1").remove(recipe);
        slot(true, "extra").set(recipe, new JsonPrimitive(1));
        assertEquals(json("{'results':['z','c'],'extra':1}"), recipe);
        slot(true, "extra").remove(recipe);
        assertEquals(json("{'results':['z','c']}"), recipe);
    }

    @Test void replaceItemForInputs() {
        // A bare string input stays a bare string.
        assertEquals(new JsonPrimitive("x:n"), SlotDocument.replaceItem(new JsonPrimitive("x:o"), "x:n", new JsonObject(), false));
        // A tag object becomes an item object with its count kept and other fields such as nbt
        // dropped.
        assertEquals(json("{'item':'x:n','count':3}"),
                SlotDocument.replaceItem(json("{'tag':'x:t','count':3,'nbt':1}"), "x:n", new JsonObject(), false));
        // An ingredient wrapper keeps its count and is replaced inside.
        assertEquals(json("{'ingredient':{'item':'x:n'},'count':2}"),
                SlotDocument.replaceItem(json("{'ingredient':{'tag':'x:t'},'count':2}"), "x:n", new JsonObject(), false));
        // A botania:block keeps its type and loses the extra field.
        assertEquals(json("{'type':'botania:block','block':'x:n'}"),
                SlotDocument.replaceItem(json("{'type':'botania:block','block':'x:o','extra':1}"), "x:n", new JsonObject(), false));
        // A state predicate becomes a botania:state holding only Name, with Properties dropped.
        assertEquals(json("{'type':'botania:state','state':{'Name':'x:n'}}"),
                SlotDocument.replaceItem(json("{'state':{'Name':'x:o','Properties':{}}}"), "x:n", new JsonObject(), true));
    }

    @Test void replaceItemForOutputs() {
        var stack = json("{'id':'x:n','components':{'c':1}}");
        // The new stack's components replace the old ones, the old tag is dropped, and the item
        // key and count stay.
        assertEquals(json("{'item':'x:n','count':4,'components':{'c':1}}"),
                SlotDocument.replaceItem(json("{'item':'x:o','count':4,'tag':{},'components':{'d':2}}"), "x:n", stack, true));
        // A null value becomes a new id with count 1.
        assertEquals(json("{'id':'x:n','count':1}"), SlotDocument.replaceItem(JsonNull.INSTANCE, "x:n", new JsonObject(), true));
        // The chance wrapper stays and its inner output gets the new id and count 1.
        assertEquals(json("{'chance':0.5,'output':{'id':'x:n','count':1}}"),
                SlotDocument.replaceItem(json("{'chance':0.5,'output':{'id':'x:o'}}"), "x:n", new JsonObject(), false));
        // A basePredicate keeps its outer count and swaps the tag for an item inside.
        assertEquals(json("{'basePredicate':{'item':'x:n'},'count':5}"),
                SlotDocument.replaceItem(json("{'basePredicate':{'tag':'x:t'},'count':5}"), "x:n", new JsonObject(), true));
    }

    @Test void isBlockRecognisesBlockPredicates() {
        // Blocks are a block key, a state key, or the botania:block_tag type.
        for (String value : List.of("{'block':'x'}", "{'state':{}}", "{'type':'botania:block_tag','tag':'x'}"))
            assertTrue(SlotDocument.isBlock(json(value)), value);
        // Not blocks: an item, a botania:block type without a block key, and another tag type.
        for (String value : List.of("{'item':'x'}", "{'type':'botania:block','id':'x'}", "{'type':'c:tag'}"))
            assertFalse(SlotDocument.isBlock(json(value)), value);
        // null and a plain string are not blocks either.
        assertFalse(SlotDocument.isBlock(null));
        assertFalse(SlotDocument.isBlock(new JsonPrimitive("block")));
    }

    @Test void appendSlotsPointPastEachList() {
        // Append slots point one past each list's end: ingredients of size 2 gives index 2, the
        // fluid list is flagged fluid, the outputs are results and secondaries, and the result
        // object gives none.
        var recipe = json("{'type':'x:y','ingredients':[1,2],'fluid_ingredients':[],'results':[1],'secondaries':[],'result':{}}");
        assertEquals(List.of(new SlotDocument.Slot(List.of("ingredients", "2"), false, false),
                new SlotDocument.Slot(List.of("fluid_ingredients", "0"), false, true)), SlotDocument.appendSlots(recipe, false));
        assertEquals(List.of(new SlotDocument.Slot(List.of("results", "1"), true, false),
                new SlotDocument.Slot(List.of("secondaries", "0"), true, false)), SlotDocument.appendSlots(recipe, true));
        // appendItem shapes the value by list: secondaries get a chance 1.0 wrapper with an output
        // item, results get an id with count 1, and ingredients a plain item object.
        assertEquals(json("{'chance':1.0,'output':{'item':'x:n'}}"),
                SlotDocument.appendItem(recipe, slot(true, "secondaries", "0"), "x:n", new JsonObject()));
        assertEquals(json("{'id':'x:n','count':1}"), SlotDocument.appendItem(recipe, slot(true, "results", "1"), "x:n", new JsonObject()));
        assertEquals(json("{'item':'x:n'}"), SlotDocument.appendItem(recipe, slot(false, "ingredients", "2"), "x:n", new JsonObject()));
    }

    @Test void fluidAppendAndReplaceFluid() {
        var item = slot(false, "ingredients", "0");
        // An item slot of create:mixing can take a fluid; create:mechanical_crafting,
        // create:sequenced_assembly and a recipe with no type cannot, while a slot already flagged
        // fluid can regardless.
        assertTrue(SlotDocument.fluidAppend(json("{'type':'create:mixing'}"), item));
        assertFalse(SlotDocument.fluidAppend(json("{'type':'create:mechanical_crafting'}"), item));
        assertFalse(SlotDocument.fluidAppend(json("{'type':'create:sequenced_assembly'}"), item));
        assertFalse(SlotDocument.fluidAppend(new JsonObject(), item));
        assertTrue(SlotDocument.fluidAppend(new JsonObject(), new SlotDocument.Slot(List.of("f"), false, true)));
        // With false, replaceFluid builds the neoforge:single form, keeping the amount and
        // dropping id and tag; with true it builds the id form, dropping type and components and
        // giving amount 1000 when none was present.
        assertEquals(json("{'amount':250,'type':'neoforge:single','fluid':'x:n'}"),
                SlotDocument.replaceFluid(json("{'id':'x:o','tag':'t','amount':250}"), "x:n", false));
        assertEquals(json("{'id':'x:n','amount':1000}"),
                SlotDocument.replaceFluid(json("{'type':'neoforge:single','fluid':'x:o','components':{}}"), "x:n", true));
    }
}
