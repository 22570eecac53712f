/*
 * Manages chance and weight values on recipe results and the lists holding them. targets finds
 * lists that can take another result, each with a template, and add fills the next index from that
 * template with chance 1 and a base amount; remove deletes an entry but keeps at least one except
 * in secondaries. set parses user text into a stored chance, display turns it back into text, and
 * edit applies several changes plus a mutation to a copy, validates it, and only then writes the
 * copy into the caller's object.
 */
package dev.quarorix;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ResultChances {
  public record Target(List<String> path, boolean fluid, JsonObject template) {
    public Target {
      // Copies so later changes to the caller's list or template object do not reach the target.
      path = List.copyOf(path);
      template = template.deepCopy();
    }

    public SlotDocument.Slot next(JsonObject root) {
      // A list with two entries gives a slot ending in "2", one past the end.
      var list = new SlotDocument.Slot(path, true, fluid).get(root).getAsJsonArray();
      var indexed = new ArrayList<>(path);
      indexed.add(Integer.toString(list.size()));
      return new SlotDocument.Slot(indexed, true, fluid);
    }
  }

  public static List<Target> targets(JsonObject recipe) {
    Map<List<String>, Target> targets = new LinkedHashMap<>();
    // Any chance output whose parent is an array makes that array a target, with the existing
    // entry as template.
    for (var slot : outputs(recipe)) {
      var path = slot.path().subList(0, slot.path().size() - 1);
      if (!path.isEmpty()
          && new SlotDocument.Slot(path, true, slot.fluid())
              .get(recipe)
              .isJsonArray()) {
        // putIfAbsent keeps the first template found per list, and LinkedHashMap keeps discovery
        // order.
        targets.putIfAbsent(
            path, new Target(path, slot.fluid(), slot.get(recipe).getAsJsonObject()));
      }
    }
    // Also offers lists that may be empty: secondaries always, results only for create: types,
    // with a stone stack from appendItem as template.
    for (var slot : SlotDocument.appendSlots(recipe, true)) {
      var group = slot.path().getFirst();
      if (group.equals("secondaries")
          || group.equals("results")
              && recipe.has("type")
              && recipe.get("type").getAsString().startsWith("create:")) {
        var path = List.of(group);
        var template =
            SlotDocument.appendItem(
                    recipe, slot, "minecraft:stone", RecipeDraft.stack("minecraft:stone"))
                .getAsJsonObject();
        targets.putIfAbsent(path, new Target(path, false, template));
      }
    }
    return List.copyOf(targets.values());
  }

  public static boolean supports(JsonObject recipe) {
    return !outputs(recipe).isEmpty() || !targets(recipe).isEmpty();
  }

  public static SlotDocument.Slot add(
      JsonObject recipe, Target target, String registryId) {
    var slot = target.next(recipe);
    var value =
        target.fluid()
            ? SlotDocument.replaceFluid(target.template(), registryId, true)
                .getAsJsonObject()
            : SlotDocument.replaceItem(
                    target.template(), registryId, RecipeDraft.stack(registryId), true)
                .getAsJsonObject();
    // Chance is stored as a fraction, so 1 means 100%.
    value.addProperty("chance", 1);
    slot.set(recipe, value);
    // Fluids start at 1000, items at 1.
    ResultAmounts.set(recipe, slot, target.fluid() ? 1000 : 1);
    return slot;
  }

  public static void remove(JsonObject recipe, SlotDocument.Slot slot) {
    var list = slot.path().subList(0, slot.path().size() - 1);
    if (list.isEmpty()
        || !new SlotDocument.Slot(list, true, slot.fluid()).get(recipe).isJsonArray()) {
      throw new IllegalArgumentException("Этот результат не входит в список выходов");
    }
    var array = new SlotDocument.Slot(list, true, slot.fluid()).get(recipe).getAsJsonArray();
    // A last remaining entry is refused unless the list is secondaries, which may be emptied.
    if (array.size() <= 1 && !list.getLast().equals("secondaries")) {
      throw new IllegalArgumentException(
          "Должен остаться хотя бы один результат. Сначала добавьте новый.");
    }
    slot.remove(recipe);
  }

  public static void edit(
      JsonObject recipe,
      Map<SlotDocument.Slot, String> chances,
      Consumer<JsonObject> mutation,
      boolean validate) {
    // All changes go to a copy, so an exception from set, mutation or validate leaves recipe
    // unchanged.
    var updated = recipe.deepCopy();
    chances.forEach((slot, text) -> set(updated, slot, text));
    mutation.accept(updated);
    if (validate) validate(updated);
    // Contents are copied back into the same object, so every holder of the recipe reference sees
    // the update.
    recipe.entrySet().clear();
    updated.entrySet().forEach(entry -> recipe.add(entry.getKey(), entry.getValue()));
  }

  // Sequenced assembly results carry a relative weight instead of a percentage chance.
  public static boolean weighted(JsonObject recipe, SlotDocument.Slot slot) {
    // Only direct entries of results count, such as results/0, never deeper nested values.
    return recipe.has("type")
        && recipe.get("type").getAsString().equals("create:sequenced_assembly")
        && slot.path().size() == 2
        && slot.path().getFirst().equals("results");
  }

  public static List<SlotDocument.Slot> outputs(JsonObject recipe) {
    return ResultAmounts.outputs(recipe).stream()
        .filter(
            slot -> {
              var value = slot.get(recipe);
              // Item results in create: recipes count even without a chance key, since get then
              // reports 1.
              return value.isJsonObject()
                  && (value.getAsJsonObject().has("chance")
                      || !slot.fluid()
                          && slot.path().size() == 2
                          && slot.path().getFirst().equals("results")
                          && recipe.has("type")
                          && recipe
                              .get("type")
                              .getAsString()
                              .startsWith("create:"));
            })
        .toList();
  }

  public static BigDecimal get(JsonObject recipe, SlotDocument.Slot slot) {
    var value = slot.get(recipe).getAsJsonObject();
    // A missing chance means 1, that is always.
    return value.has("chance")
        ? value.get("chance").getAsBigDecimal()
        : BigDecimal.ONE;
  }

  public static String display(JsonObject recipe, SlotDocument.Slot slot) {
    // A chance of 0.125 shows as "12.5", while a weight of 3 shows as "3".
    return get(recipe, slot)
        .multiply(weighted(recipe, slot) ? BigDecimal.ONE : BigDecimal.valueOf(100))
        .stripTrailingZeros()
        .toPlainString();
  }

  public static void set(JsonObject recipe, SlotDocument.Slot slot, String text) {
    BigDecimal value;
    try {
      // Commas are accepted as decimal marks: "12,5" parses as 12.5.
      value = new BigDecimal(text.trim().replace(',', '.'));
    } catch (NumberFormatException bad) {
      throw new IllegalArgumentException(
          "Введите число: шанс 0–100% или неотрицательный вес");
    }
    var sequence = weighted(recipe, slot);
    // The float check rejects values too large for a finite float, such as 1E40; only chances are
    // capped at 100.
    if (value.signum() < 0
        || !Float.isFinite(value.floatValue())
        || !sequence && value.compareTo(BigDecimal.valueOf(100)) > 0) {
      throw new IllegalArgumentException(
          sequence
              ? "Вес должен быть конечным числом от 0"
              : "Шанс должен быть от 0 до 100%");
    }
    // Percentages are stored as fractions: 12.5 becomes 0.125.
    if (!sequence) value = value.movePointLeft(2);
    // Writes only on change, so entering 100 for a result with no chance key adds nothing.
    if (value.compareTo(get(recipe, slot)) != 0) {
      slot.get(recipe).getAsJsonObject().addProperty("chance", value);
    }
  }

  public static void validate(JsonObject recipe) {
    var weighted = outputs(recipe).stream().filter(slot -> weighted(recipe, slot)).toList();
    var sequenced =
        recipe.has("type")
            && recipe.get("type").getAsString().equals("create:sequenced_assembly");
    // The weights must sum above zero: 0 and 0 fail, 0 and 2 pass, and a result without a chance
    // key adds 1.
    if (sequenced
        && weighted.stream()
            .map(slot -> get(recipe, slot))
            .reduce(BigDecimal.ZERO, BigDecimal::add)
            .signum()
            <= 0) {
      throw new IllegalArgumentException(
          "Хотя бы один результат сборки должен иметь вес больше 0");
    }
  }
}
