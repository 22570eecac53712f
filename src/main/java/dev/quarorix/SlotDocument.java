/*
 * Finds the item and fluid slots of a recipe JSON by key name and addresses each as a list of path
 * tokens, where a token inside an array is a decimal index. The Slot record reads, writes and
 * removes the element at such a path; an index equal to the array's size marks the position just
 * past the end, which appendSlots produces and set turns into an append. The static helpers build
 * replacement JSON for a slot, item or fluid, input or output, keeping fields such as count or
 * amount where they apply.
 */
package dev.quarorix;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SlotDocument {
    public record Slot(List<String> path, boolean output, boolean fluid) {
        public Slot { path = List.copyOf(path); }
        public String label() { return String.join(" / ", path); }

        public JsonElement get(JsonObject root) {
            JsonElement current = root;
            for (String token : path) {
                if (current.isJsonArray()) {
                    // An index equal to the array size yields JsonNull, as does a missing object
                    // key; for ingredients/2 on a two-element array the result is JsonNull.
                    int index = Integer.parseInt(token);
                    current = index == current.getAsJsonArray().size()
                            ? JsonNull.INSTANCE : current.getAsJsonArray().get(index);
                } else {
                    current = current.getAsJsonObject().has(token)
                            ? current.getAsJsonObject().get(token) : JsonNull.INSTANCE;
                }
            }
            return current;
        }

        public void set(JsonObject root, JsonElement value) {
            JsonElement parent = root;
            // Every token but the last must name an existing element, since the walk creates no
            // containers.
            for (int i = 0; i < path.size() - 1; i++) {
                parent = parent.isJsonArray()
                        ? parent.getAsJsonArray().get(Integer.parseInt(path.get(i)))
                        : parent.getAsJsonObject().get(path.get(i));
            }
            String last = path.getLast();
            if (parent.isJsonArray()) {
                int index = Integer.parseInt(last);
                if (index == parent.getAsJsonArray().size()) parent.getAsJsonArray().add(value);
                else parent.getAsJsonArray().set(index, value);
            } else parent.getAsJsonObject().add(last, value);
        }

        public void remove(JsonObject root) {
            JsonElement parent = root;
            for (int i = 0; i < path.size() - 1; i++) {
                parent = parent.isJsonArray()
                        ? parent.getAsJsonArray().get(Integer.parseInt(path.get(i)))
                        : parent.getAsJsonObject().get(path.get(i));
            }
            // Removing from an array shifts later elements down, so slots taken earlier for higher
            // indices of that array then point one element further on.
            if (parent.isJsonArray()) parent.getAsJsonArray().remove(Integer.parseInt(path.getLast()));
            else parent.getAsJsonObject().remove(path.getLast());
        }
    }

    private static final Set<String> INPUTS = Set.of("ingredient", "ingredients", "input",
            "inputs", "base", "addition", "template", "fluid", "fluid_ingredient",
            "fluid_ingredients", "catalyst", "catalysts", "additives", "mold", "tool", "seed",
            "soil", "reagent", "fluidInput", "fluidInputs");
    private static final Set<String> OUTPUTS = Set.of("result", "results", "output", "outputs",
            "fluid_result", "fluid_results", "additional_results", "secondaries", "fluidOutput",
            "fluidOutputs");

    public static List<Slot> slots(JsonObject json) {
        var result = new ArrayList<Slot>();
        scan(json, List.of(), result);
        return result;
    }

    private static void scan(JsonObject object, List<String> path, List<Slot> slots) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            var child = new ArrayList<>(path); child.add(key);
            // Only listed keys, keys such as input1 or input12, and object elements of a sequence
            // array are examined; values under other keys are not descended into.
            if (INPUTS.contains(key) || key.matches("input[0-9]+") || OUTPUTS.contains(key)) {
                boolean output = OUTPUTS.contains(key);
                // Array values split into one slot per element for output keys and for keys ending
                // in s; ingredients [a, b] gives ingredients/0 and ingredients/1, while ingredient
                // [a, b] stays one slot for the whole array.
                boolean list = (output || key.endsWith("s")) && value.isJsonArray();
                if (list) {
                    for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                        var indexed = new ArrayList<>(child); indexed.add(Integer.toString(i));
                        JsonElement v = value.getAsJsonArray().get(i);
                        slots.add(new Slot(indexed, output, isFluid(key, v)));
                    }
                } else slots.add(new Slot(child, output, isFluid(key, value)));
            } else if (key.equals("sequence") && value.isJsonArray()) {
                for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                    if (value.getAsJsonArray().get(i).isJsonObject()) {
                        var nested = new ArrayList<>(child); nested.add(Integer.toString(i));
                        scan(value.getAsJsonArray().get(i).getAsJsonObject(), nested, slots);
                    }
                }
            }
        }
    }

    private static boolean isFluid(String key, JsonElement json) {
        // The && binds tighter than ||, so a key beginning with fluid is enough, or else the value
        // must be an object with a fluid or amount field.
        return key.startsWith("fluid") || json.isJsonObject()
                && (json.getAsJsonObject().has("fluid") || json.getAsJsonObject().has("amount"));
    }

    public static JsonElement replaceItem(JsonElement old, String id, JsonObject stack, boolean output) {
        if (old.isJsonObject()) {
            JsonObject o = old.getAsJsonObject();
            // Block values are rebuilt from scratch: one with a state field becomes a
            // botania:state naming the id, any other becomes botania:block.
            if (isBlock(old)) {
                JsonObject next = new JsonObject();
                if (o.has("state")) {
                    next.addProperty("type", "botania:state");
                    JsonObject state = new JsonObject();
                    state.addProperty("Name", id);
                    next.add("state", state);
                } else {
                    next.addProperty("type", "botania:block");
                    next.addProperty("block", id);
                }
                return next;
            }
            // The first wrapper present, checked in this order, is replaced recursively and the
            // rest of the object kept; under output the inner value is treated as a result.
            for (String wrapper : List.of("basePredicate", "ingredient", "output")) {
                if (o.has(wrapper)) {
                    JsonObject next = o.deepCopy();
                    next.add(wrapper, replaceItem(o.get(wrapper), id, stack, wrapper.equals("output")));
                    return next;
                }
            }
        }
        if (output) {
            // Outputs keep their fields, use item as the id key when it is already there and id
            // otherwise, take components only from the given stack, and get count 1 when none is
            // set.
            if (old.isJsonPrimitive()) return new JsonPrimitive(id);
            JsonObject next = old.isJsonObject() ? old.getAsJsonObject().deepCopy() : new JsonObject();
            String idKey = next.has("item") ? "item" : "id";
            next.addProperty(idKey, id);
            next.remove("components"); next.remove("tag");
            if (stack.has("components")) next.add("components", stack.get("components").deepCopy());
            if (!next.has("count")) next.addProperty("count", 1);
            return next;
        }
        // Inputs other than a bare id become a fresh item object that keeps the old count;
        // JsonNull, as passed by appendItem, yields just that fresh object.
        if (old.isJsonPrimitive()) return new JsonPrimitive(id);
        JsonObject next = RecipeDraft.item(id);
        if (old.isJsonObject()) {
            JsonObject o = old.getAsJsonObject();
            if (o.has("ingredient")) { next = o.deepCopy(); next.add("ingredient", RecipeDraft.item(id)); }
            else if (o.has("count")) next.add("count", o.get("count").deepCopy());
        }
        return next;
    }

    public static boolean isBlock(JsonElement value) {
        // By precedence the type clause needs a type that both starts with botania: and contains
        // tag; a block or state field alone is also enough.
        return value != null && value.isJsonObject() && (value.getAsJsonObject().has("block")
                || value.getAsJsonObject().has("state") || value.getAsJsonObject().has("type")
                && value.getAsJsonObject().get("type").getAsString().startsWith("botania:")
                && value.getAsJsonObject().get("type").getAsString().contains("tag"));
    }

    public static List<Slot> appendSlots(JsonObject json, boolean output) {
        var result = new ArrayList<Slot>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // As in scan, an input array under a singular key holds alternatives, not inputs.
            if (entry.getValue().isJsonArray() && (output ? OUTPUTS : INPUTS).contains(entry.getKey())
                    && (output || entry.getKey().endsWith("s"))) {
                // The new slot's index is the array's current size, one past the last element, so
                // set appends there; ingredients with three elements gives ingredients/3. Fluid is
                // judged here by the key alone, ignoring case.
                result.add(new Slot(List.of(entry.getKey(), Integer.toString(entry.getValue().getAsJsonArray().size())),
                        output, entry.getKey().toLowerCase(Locale.ROOT).contains("fluid")));
            }
        }
        return result;
    }

    public static boolean fluidAppend(JsonObject root, Slot slot) {
        // A missing type counts as empty; a fluid slot, or any Create type except mechanical
        // crafting and sequenced assembly, takes a fluid when appended.
        String type = root.has("type") ? root.get("type").getAsString() : "";
        return slot.fluid() || type.startsWith("create:")
                && !type.equals("create:mechanical_crafting") && !type.equals("create:sequenced_assembly");
    }

    public static JsonElement appendItem(JsonObject root, Slot slot, String id, JsonObject stack) {
        // A secondaries entry wraps an output item with chance 1.0; every other slot gets a fresh
        // value from replaceItem.
        if (slot.path().getFirst().equals("secondaries")) {
            JsonObject value = new JsonObject(); value.addProperty("chance", 1.0);
            value.add("output", RecipeDraft.item(id)); return value;
        }
        return replaceItem(JsonNull.INSTANCE, id, stack, slot.output());
    }

    public static JsonElement replaceFluid(JsonElement old, String id, boolean output) {
        JsonObject next = old.isJsonObject() ? old.getAsJsonObject().deepCopy() : new JsonObject();
        // Outputs name the fluid under id, inputs as a neoforge:single with a fluid field; an
        // existing amount is kept and 1000 is used otherwise.
        next.remove("tag"); next.remove("components"); next.remove("fluids");
        if (output) {
            next.remove("fluid"); next.remove("type"); next.addProperty("id", id);
        } else {
            next.remove("id"); next.addProperty("type", "neoforge:single"); next.addProperty("fluid", id);
        }
        if (!next.has("amount")) next.addProperty("amount", 1000);
        return next;
    }
}
