/*
 * Reads and changes the amount on recipe output slots: count for items, amount for fluids. The
 * amount can sit in an object, possibly under output or stack wrappers that leaf unwraps, or
 * beside a plain string value in a sibling count key found by sibling. editable decides whether
 * set may write, get falls back to 1 when nothing is stored, and set writes an edited copy built
 * by changed.
 */
package dev.quarorix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public final class ResultAmounts {
  private ResultAmounts() {}

  public static List<SlotDocument.Slot> outputs(JsonObject recipe) {
    return SlotDocument.slots(recipe).stream().filter(SlotDocument.Slot::output).toList();
  }

  /**
   * Block results never take a count; other objects qualify if they carry any listed key, and a
   * plain value qualifies only with a primitive count sibling.
   */
  public static boolean editable(JsonObject recipe, SlotDocument.Slot slot) {
    var value = leaf(slot.get(recipe));
    if (value.isJsonObject()) {
      var result = value.getAsJsonObject();
      return !SlotDocument.isBlock(result)
          && (result.has("id")
              || result.has("item")
              || result.has("fluid")
              || result.has("tag")
              || result.has("basePredicate")
              || result.has("count")
              || result.has("amount"));
    }
    return value.isJsonPrimitive() && sibling(recipe, slot, "count") != null;
  }

  public static int get(JsonObject recipe, SlotDocument.Slot slot) {
    var value = leaf(slot.get(recipe));
    if (value.isJsonObject()) {
      var result = value.getAsJsonObject();
      var key = slot.fluid() ? "amount" : "count";
      // For example {"fluid": "x", "amount": 250} in a fluid slot gives 250, while {"id": "x"}
      // with no count falls through to 1.
      if (result.has(key)) return result.get(key).getAsInt();
    } else if (value.isJsonPrimitive()) {
      var count = sibling(recipe, slot, "count");
      // For example a result value "minecraft:stone" with a neighbouring count of 3 returns 3.
      if (count != null) return count.get(recipe).getAsInt();
    }
    return 1;
  }

  public static void set(JsonObject recipe, SlotDocument.Slot slot, int amount) {
    if (amount < 1) throw new IllegalArgumentException("Количество должно быть целым числом от 1");
    if (!editable(recipe, slot)) {
      throw new IllegalArgumentException(
          "Этот выход не задаёт количество: например, превращение одного блока в другой.");
    }
    var value = slot.get(recipe);
    // Plain values get their amount written beside them, never into the value itself.
    if (value.isJsonPrimitive()) {
      var count = sibling(recipe, slot, "count");
      count.set(recipe, new JsonPrimitive(amount));
      return;
    }
    var immersive =
        recipe.has("type")
            && recipe.get("type").getAsString().startsWith("immersiveengineering:");
    // The whole slot value is replaced by an edited copy, so wrappers around the leaf are kept.
    slot.set(recipe, changed(value, amount, slot.fluid(), immersive));
  }

  private static JsonElement changed(
      JsonElement value, int amount, boolean fluid, boolean immersive) {
    var result = value.getAsJsonObject().deepCopy();
    if (result.has("output")) {
      result.add("output", changed(result.get("output"), amount, fluid, immersive));
      return result;
    }
    if (result.has("stack")) {
      result.add("stack", changed(result.get("stack"), amount, fluid, immersive));
      return result;
    }
    // Immersive Engineering expects counted item ingredients wrapped in a basePredicate.
    if (immersive
        && !fluid
        && !result.has("basePredicate")
        && !result.has("id")
        && (result.has("item") || result.has("tag"))) {
      // For example {"item": "x", "count": 2} set to 5 becomes {"basePredicate": {"item": "x"},
      // "count": 5}; the inner count is dropped.
      result.remove("count");
      var wrapped = new JsonObject();
      wrapped.add("basePredicate", result);
      result = wrapped;
    }
    result.addProperty(fluid ? "amount" : "count", amount);
    return result;
  }

  public static JsonElement leaf(JsonElement value) {
    if (value.isJsonObject()) {
      // output is tried before stack, and unwrapping repeats until neither key is present.
      for (var wrapper : List.of("output", "stack")) {
        if (value.getAsJsonObject().has(wrapper)) {
          return leaf(value.getAsJsonObject().get(wrapper));
        }
      }
    }
    return value;
  }

  private static SlotDocument.Slot sibling(
      JsonObject recipe, SlotDocument.Slot slot, String key) {
    // Swaps the last path element for key, so ["results", "0"] becomes ["results", "count"]; a
    // path that does not resolve, or a non-primitive value there, yields null.
    var path = new ArrayList<>(slot.path());
    path.set(path.size() - 1, key);
    try {
      var sibling = new SlotDocument.Slot(path, true, false);
      return sibling.get(recipe).isJsonPrimitive() ? sibling : null;
    } catch (RuntimeException ignored) {
      return null;
    }
  }
}
