/*
 * Tests RunicIngredients on botania:runic_altar recipes, whose inputs are split into an
 * ingredients list and a catalysts list. It checks which recipes qualify, lists the entries of
 * both lists as input slots with labels, marks catalysts as returned, and toggles entries from one
 * list to the other, moving every equal copy together.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class RunicIngredientsTest {
    /**
     * Item a appears twice in ingredients so a toggle can show both copies moving; the reagent
     * sits outside both lists.
     */
    private static final String ALTAR = "{'type':'botania:runic_altar','ingredients':[{'item':'a'},{'item':'b'},{'item':'a'}],'catalysts':[{'item':'r'}],'reagent':{'item':'g'}}";

    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
    private static SlotDocument.Slot slot(String... path) { return new SlotDocument.Slot(List.of(path), false, false); }

    @Test void supportsOnlyTheAltarWithBothLists() {
        assertTrue(RunicIngredients.supports(json(ALTAR)));
        // Refused in turn: no catalysts, catalysts not an array, another type, a type that is not
        // a string, and no type.
        for (String recipe : List.of("{'type':'botania:runic_altar','ingredients':[]}", "{'type':'botania:runic_altar','ingredients':[],'catalysts':{}}",
                "{'type':'x:altar','ingredients':[],'catalysts':[]}", "{'type':['botania:runic_altar'],'ingredients':[],'catalysts':[]}", "{'ingredients':[],'catalysts':[]}"))
            assertFalse(RunicIngredients.supports(json(recipe)), recipe);
    }

    @Test void slotsAreTheListEntriesWithLabels() {
        var slots = RunicIngredients.slots(json(ALTAR));
        // The reagent is not listed as a slot.
        assertEquals(List.of(slot("ingredients", "0"), slot("ingredients", "1"), slot("ingredients", "2"), slot("catalysts", "0")), slots);
        assertTrue(RunicIngredients.returned(slot("catalysts", "0")));
        assertFalse(RunicIngredients.returned(slot("ingredients", "0")));
        assertNotEquals(RunicIngredients.label(slot("ingredients", "0")), RunicIngredients.label(slot("catalysts", "0")));
        // reagent gets a label other than its raw key, while mana comes back as is.
        assertNotEquals("reagent", RunicIngredients.label(slot("reagent")));
        assertEquals("mana", RunicIngredients.label(slot("mana")));
    }

    @Test void toggleMovesEveryEqualEntryBetweenLists() {
        var recipe = json(ALTAR);
        // Toggling ingredients[2], item a, moves both a entries to the end of catalysts after r,
        // leaving only b in ingredients.
        RunicIngredients.toggle(recipe, slot("ingredients", "2"));
        assertEquals(json("{'type':'botania:runic_altar','ingredients':[{'item':'b'}],'catalysts':[{'item':'r'},{'item':'a'},{'item':'a'}],'reagent':{'item':'g'}}"), recipe);
        // Toggling r back appends it to ingredients after b.
        RunicIngredients.toggle(recipe, slot("catalysts", "0"));
        assertEquals(JsonParser.parseString("[{'item':'b'},{'item':'r'}]"), recipe.get("ingredients"));
    }

    @Test void toggleRefusesOtherSlotsAndRecipes() {
        var recipe = json(ALTAR);
        assertThrows(IllegalArgumentException.class, () -> RunicIngredients.toggle(recipe, slot("reagent")));
        // Index 3 lies past the three ingredients.
        assertThrows(IllegalArgumentException.class, () -> RunicIngredients.toggle(recipe, slot("ingredients", "3")));
        // Neither refused toggle changed the recipe.
        assertEquals(json(ALTAR), recipe);
        var other = json(ALTAR.replace("botania:runic_altar", "x:y"));
        assertThrows(IllegalArgumentException.class, () -> RunicIngredients.toggle(other, slot("ingredients", "0")));
    }
}
