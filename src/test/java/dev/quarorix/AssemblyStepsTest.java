package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class AssemblyStepsTest {
    private static final String ROOT = "{'type':'create:sequenced_assembly','transitional_item':{'id':'x:t','count':1},'sequence':[{'n':0},{'n':1},{'n':2}]}";

    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    @Test void supportsSequencedAssemblyWithSteps() {
        assertTrue(AssemblySteps.supports(json(ROOT)));
        assertFalse(AssemblySteps.supports(json("{'type':'create:sequenced_assembly'}")));
        assertFalse(AssemblySteps.supports(json("{'type':'create:mixing','sequence':[]}")));
    }

    @Test void fromSampleFeedsTheTransitionalItemThrough() {
        var sample = json("{'type':'create:filling','ingredients':[{'fluid':'w','amount':250},{'item':'a'},{'item':'b'}],'results':[{'id':'c'},{'id':'d'}]}");
        var original = sample.deepCopy();
        var step = AssemblySteps.fromSample(json(ROOT), sample);
        assertEquals(json("{'type':'create:filling','ingredients':[{'fluid':'w','amount':250},{'item':'x:t'},{'item':'b'}],'results':[{'id':'x:t','count':1}]}"), step);
        assertEquals(original, sample, "the sample is left alone");
    }

    @Test void fromSampleNeedsAPlainIngredientList() {
        for (String sample : new String[] {"{'ingredient':{'item':'a'}}", "{'ingredients':{'item':'a'}}",
                "{'ingredients':[]}", "{'ingredients':[{'fluid':'w','amount':1}]}"})
            assertThrows(IllegalArgumentException.class, () -> AssemblySteps.fromSample(json(ROOT), json(sample)), sample);
    }

    @Test void moveSwapsNeighboursWithinRange() {
        var root = json(ROOT);
        AssemblySteps.move(root, 0, 2);
        AssemblySteps.move(root, 2, 1);
        AssemblySteps.move(root, -1, 1);
        assertEquals(JsonParser.parseString("[{'n':2},{'n':1},{'n':0}]"), root.get("sequence"));
    }

    @Test void removeKeepsAtLeastOneStep() {
        var root = json(ROOT);
        AssemblySteps.remove(root, 1);
        AssemblySteps.remove(root, 0);
        assertEquals(JsonParser.parseString("[{'n':2}]"), root.get("sequence"));
        assertThrows(IllegalArgumentException.class, () -> AssemblySteps.remove(root, 0));
    }
}
