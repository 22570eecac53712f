package dev.quarorix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The numeric settings of a recipe (energy, mana, times, experience...), outside its item and fluid slots. */
public final class RecipeParameters {
    private RecipeParameters() {}

    /** SlotDocument's input and output keys, plus the shaped grid, assembly steps and transitional item. */
    private static final Set<String> SKIPPED = Set.of("ingredient", "ingredients", "input", "inputs",
            "base", "addition", "template", "fluid", "fluid_ingredient", "fluid_ingredients", "catalyst",
            "catalysts", "additives", "mold", "tool", "seed", "soil", "reagent", "fluidInput", "fluidInputs",
            "result", "results", "output", "outputs", "fluid_result", "fluid_results", "additional_results",
            "secondaries", "fluidOutput", "fluidOutputs", "key", "pattern", "sequence", "transitional_item");

    /** Keyed without case and underscores, so processing_time and processingTime share a label. */
    private static final Map<String, String> LABELS = Map.of("mana", "Мана", "energy", "Энергия",
            "time", "Время", "processingtime", "Время обработки, тики", "cookingtime", "Время готовки, тики",
            "burntime", "Время горения, тики", "experience", "Опыт", "loops", "Циклы сборки",
            "duration", "Длительность");

    /**
     * key is the nearest object key on the path; for a number inside an array the path ends with
     * its index.
     */
    public record Parameter(String key, List<String> path) {
        public Parameter { path = List.copyOf(path); }

        public String label() {
            String label = LABELS.getOrDefault(key.toLowerCase(Locale.ROOT).replace("_", ""), key.replace('_', ' '));
            return key.equals(path.getLast()) ? label : label + " #" + (Integer.parseInt(path.getLast()) + 1);
        }

        public String value(JsonObject json) {
            return slot().get(json).getAsString();
        }

        /**
         * An integer stays an integer (in int range unless it already was past it), a decimal stays
         * a decimal, and a non-negative number stays non-negative. A decimal comma is accepted.
         */
        public void set(JsonObject json, String text) {
            JsonPrimitive old = slot().get(json).getAsJsonPrimitive();
            String original = old.getAsString().toLowerCase(Locale.ROOT);
            BigDecimal before = old.getAsBigDecimal(), value;
            try { value = new BigDecimal(text.trim().replace(',', '.')); }
            catch (NumberFormatException e) { throw new IllegalArgumentException(label() + ": введите число."); }
            if (value.signum() < 0 && before.signum() >= 0)
                throw new IllegalArgumentException(label() + ": число не может быть отрицательным.");
            if (!Float.isFinite(value.floatValue())) throw new IllegalArgumentException(label() + ": слишком большое число.");
            Number number = value.scale() > 0 ? value : value.setScale(1);
            if (!original.contains(".") && !original.contains("e")) try {
                boolean wide = before.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
                        || before.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0;
                if (wide) number = value.longValueExact(); else number = value.intValueExact();
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(label() + ": нужно целое число в допустимых пределах.");
            }
            slot().set(json, new JsonPrimitive(number));
        }

        private SlotDocument.Slot slot() {
            return new SlotDocument.Slot(path, false, false);
        }
    }

    /** In document order. */
    public static List<Parameter> list(JsonObject json) {
        var result = new ArrayList<Parameter>();
        scan(json, "", List.of(), result);
        return result;
    }

    private static void scan(JsonElement value, String key, List<String> path, List<Parameter> result) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) result.add(new Parameter(key, path));
        else if (value.isJsonObject()) {
            for (var entry : value.getAsJsonObject().entrySet()) {
                if (SKIPPED.contains(entry.getKey()) || entry.getKey().matches("input[0-9]+")) continue;
                var child = new ArrayList<>(path); child.add(entry.getKey());
                scan(entry.getValue(), entry.getKey(), child, result);
            }
        } else if (value.isJsonArray()) {
            for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                var child = new ArrayList<>(path); child.add(Integer.toString(i));
                scan(value.getAsJsonArray().get(i), key, child, result);
            }
        }
    }
}
