/*
 * Recognises runic altar recipes that carry both an ingredients and a catalysts array, gives one
 * slot per element of those arrays, labels each slot as used up or given back, and moves entries
 * between the two arrays. Slots and their equality come from SlotDocument's Slot record.
 */
package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

public final class RunicIngredients {
    private RunicIngredients() {}

    public static boolean supports(JsonObject json) {
        return json.has("type") && json.get("type").isJsonPrimitive()
                && json.get("type").getAsString().equals("botania:runic_altar")
                && json.has("ingredients") && json.get("ingredients").isJsonArray()
                && json.has("catalysts") && json.get("catalysts").isJsonArray();
    }

    public static boolean returned(SlotDocument.Slot slot) {
        return slot.path().getFirst().equals("catalysts");
    }

    public static List<SlotDocument.Slot> slots(JsonObject json) {
        // Keeping only two-token paths leaves one slot per array element, such as ingredients/0 or
        // catalysts/3.
        return SlotDocument.slots(json).stream()
                .filter(slot -> slot.path().size() == 2
                        && Set.of("ingredients", "catalysts").contains(slot.path().getFirst()))
                .toList();
    }

    public static String label(SlotDocument.Slot slot) {
        if (returned(slot)) return "Возвращается после крафта";
        if (slot.path().getFirst().equals("ingredients")) return "Расходуется при крафте";
        if (slot.path().equals(List.of("reagent"))) return "Завершающий реагент: расходуется";
        return slot.label();
    }

    public static void toggle(JsonObject json, SlotDocument.Slot slot) {
        // The slot must equal, by its record fields, one that slots(json) produces for the current
        // document.
        if (!supports(json) || !slots(json).contains(slot)) {
            throw new IllegalArgumentException("Выберите ингредиент алтаря");
        }
        JsonElement value = slot.get(json).deepCopy();
        JsonArray from = json.getAsJsonArray(slot.path().getFirst());
        JsonArray to = json.getAsJsonArray(returned(slot) ? "ingredients" : "catalysts");
        // Moves every equal entry to the other list
        for (int index = 0; index < from.size();) {
            // The index only advances when nothing was removed, because removal shifts the next
            // entry into the same index; with ingredients [a, b, a] and slot ingredients/0, both
            // copies of a move to catalysts and ingredients ends as [b].
            if (from.get(index).equals(value)) to.add(from.remove(index)); else index++;
        }
    }
}
