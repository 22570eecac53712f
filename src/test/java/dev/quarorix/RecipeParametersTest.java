/*
 * RecipeParameters.list walks a recipe's JSON and returns a Parameter for each number outside
 * ingredient, result, key, fluid and similar slot members, giving its path of keys and array
 * indexes, the nearest object key and a label made from that key. A Parameter's set parses user
 * text into the same kind of number at its path, and value reads it back as text.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecipeParametersTest {
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    private static RecipeParameters.Parameter find(JsonObject recipe, String key) {
        return RecipeParameters.list(recipe).stream().filter(p -> p.key().equals(key)).findFirst().orElseThrow();
    }

    @Test void listsNumbersOutsideSlots() {
        var recipe = json("""
                {'type':'x:y','mana':500,'ingredients':[{'item':'a','count':2}],'ingredient':{'count':1},
                 'input1':{'count':3},'result':{'id':'b','count':4},'results':[{'chance':0.5}],'key':{'A':{'count':1}},
                 'pattern':['A'],'catalysts':[{'count':1}],'secondaries':[{'chance':1}],'fluid':{'amount':250},
                 'sequence':[{'processing_time':50}],'transitional_item':{'id':'c','count':1},
                 'heat':{'min':3,'label':'hot'},'weights':[1,2],'flag':true,'experience':0.5}""");
        var listed = RecipeParameters.list(recipe);
        // Only mana, heat.min, both weights and experience are listed, in document order; numbers
        // inside ingredients, ingredient, input1, result, results, key, catalysts, secondaries,
        // fluid, sequence and transitional_item are skipped, as are the boolean and the string.
        assertEquals(List.of(List.of("mana"), List.of("heat", "min"), List.of("weights", "0"), List.of("weights", "1"),
                List.of("experience")), listed.stream().map(RecipeParameters.Parameter::path).toList());
        // Array elements take the array's name as key, and heat.min takes min.
        assertEquals(List.of("mana", "min", "weights", "weights", "experience"),
                listed.stream().map(RecipeParameters.Parameter::key).toList());
    }

    @Test void labelsComeFromTheKey() {
        var recipe = json("{'processing_time':1,'processingTime':2,'fixture_energy':3,'weights':[1,2]}");
        var labels = RecipeParameters.list(recipe).stream().map(RecipeParameters.Parameter::label).toList();
        assertEquals(labels.get(0), labels.get(1), "spelling variants share a label");
        assertNotEquals("processing_time", labels.get(0));
        assertEquals("fixture energy", labels.get(2));
        assertEquals(List.of("weights #1", "weights #2"), labels.subList(3, 5));
    }

    @Test void setWritesNumbersOfTheSameKind() {
        var recipe = json("{'energy':200,'experience':0.1,'offset':-2,'stats':{'big':5000000000}}");
        // Spaces are trimmed, a comma reads as the decimal point, the already negative offset
        // takes -7, and big, holding a value past int range, takes 6000000000.
        find(recipe, "energy").set(recipe, " 12345 ");
        find(recipe, "experience").set(recipe, "0,75");
        find(recipe, "offset").set(recipe, "-7");
        find(recipe, "big").set(recipe, "6000000000");
        assertEquals(json("{'energy':12345,'experience':0.75,'offset':-7,'stats':{'big':6000000000}}"), recipe);
        assertEquals("12345", find(recipe, "energy").value(recipe));
        assertEquals("0.75", find(recipe, "experience").value(recipe));
        find(recipe, "energy").set(recipe, "1e3");
        assertEquals("1000", find(recipe, "energy").value(recipe), "an integral value in other notation stays integer");
        find(recipe, "experience").set(recipe, "1");
        assertEquals("1.0", find(recipe, "experience").value(recipe), "a whole number in a decimal field stays decimal");
        find(recipe, "experience").set(recipe, "0,5");
        assertEquals("0.5", find(recipe, "experience").value(recipe));
    }

    @Test void setRefusesUnfittingText() {
        var recipe = json("{'energy':200,'experience':0.0}");
        var before = recipe.deepCopy();
        // energy refuses empty text, a word, a fraction, -1, 3000000000 (above int's 2147483647)
        // and hex.
        for (String text : List.of("", "abc", "2.5", "-1", "3000000000", "0x10"))
            assertThrows(IllegalArgumentException.class, () -> find(recipe, "energy").set(recipe, text), text);
        // experience refuses a negative value, 1e39 (above float's largest value) and a word.
        for (String text : List.of("-0.5", "1e39", "one"))
            assertThrows(IllegalArgumentException.class, () -> find(recipe, "experience").set(recipe, text), text);
        assertEquals(before, recipe);
    }
}
