/*
 * Edits the step list of a Create sequenced-assembly recipe JSON. supports checks the recipe type
 * and that a "sequence" is present. fromSample builds a new step from a sample step by routing the
 * transitional item through it. move and remove swap or delete entries of the root's "sequence"
 * array in place. fromSample only reads the root and returns a deep copy, so the sample itself is
 * never changed.
 */
package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class AssemblySteps {
    public static boolean supports(JsonObject root) {
        return root.has("type") && root.get("type").getAsString().equals("create:sequenced_assembly")
                && root.has("sequence");
    }

    /**
     * Both the step's first item input and its single result become the transitional item, so the
     * step consumes and yields the item that passes through the sequence. It throws
     * IllegalArgumentException when the sample has no ingredients array, or when no non-fluid slot
     * sits directly inside it (a path of two elements starting with "ingredients").
     */
    public static JsonObject fromSample(JsonObject root, JsonObject sample) {
        JsonObject transitional = root.getAsJsonObject("transitional_item");
        String id = transitional.get("id").getAsString();
        var step = sample.deepCopy();
        if (step.has("ingredients") && step.get("ingredients").isJsonArray()) {
            boolean done = false;
            // The first plain item input of the step receives the transitional item.
            for (SlotDocument.Slot slot : SlotDocument.slots(step)) {
                if (slot.path().size() == 2 && slot.path().getFirst().equals("ingredients") && !slot.fluid()) {
                    slot.set(step, RecipeDraft.item(id));
                    done = true;
                    break;
                }
            }
            if (!done) throw new IllegalArgumentException("\u042d\u0442\u0430\u043f\u0443 \u043d\u0443\u0436\u0435\u043d \u0432\u0445\u043e\u0434 \u0434\u043b\u044f \u043f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0433\u043e \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u0430");
            var results = new JsonArray();
            // The transitional object is copied so that later edits to the returned step cannot
            // change the root's transitional_item.
            results.add(transitional.deepCopy());
            step.add("results", results);
            return step;
        }
        throw new IllegalArgumentException("\u041d\u0435\u0442 \u0441\u043f\u0438\u0441\u043a\u0430 ingredients \u0432 \u043e\u0431\u0440\u0430\u0437\u0446\u0435 \u044d\u0442\u0430\u043f\u0430");
    }

    /**
     * Swaps the step at index with the one offset places away. If either position is out of range
     * the sequence is left unchanged, so moving the first step with offset -1 does nothing.
     */
    public static void move(JsonObject root, int index, int offset) {
        JsonArray sequence = root.getAsJsonArray("sequence");
        int target = index + offset;
        if (index < 0 || index >= sequence.size() || target < 0 || target >= sequence.size()) return;
        var current = sequence.get(index);
        sequence.set(index, sequence.get(target));
        sequence.set(target, current);
    }

    public static void remove(JsonObject root, int index) {
        JsonArray sequence = root.getAsJsonArray("sequence");
        // With one step or fewer it throws before removing anything, so this method never empties
        // the sequence. The index itself is not range-checked here.
        if (sequence.size() <= 1) throw new IllegalArgumentException("\u041e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u044d\u0442\u0430\u043f");
        sequence.remove(index);
    }
}
