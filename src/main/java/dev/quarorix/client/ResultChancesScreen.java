/*
 * Lists each output of a recipe with a box for its chance or weight and a delete button, paged
 * like the other editors. Every change goes through ResultChances.edit, which receives the box
 * values, an extra change to apply and a validate flag. Adding a result first stores the boxes,
 * then picks a target slot, directly when there is only one or through AppendSlotScreen otherwise.
 * The item picker's callback then appends the result and jumps to the last page.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;

import dev.quarorix.ResultChances;
import dev.quarorix.SlotDocument;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Editor for the chance or weight of each recipe output. */
public final class ResultChancesScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    private final Map<SlotDocument.Slot, EditBox> fields = new LinkedHashMap<>();
    private int page;

    public ResultChancesScreen(Screen parent, JsonObject json) {
        super("Вероятность результата");
        this.parent = parent;
        this.json = json;
    }

    @Override protected void init() {
        super.init(); fields.clear();
        var slots = ResultChances.outputs(json);
        // Rows is local here. pick repeats the same (height - 160) / 40 formula to locate the last
        // page.
        int rows = Math.max(1, (height - 160) / 40);
        page = Math.min(page, Math.max(0, (slots.size() - 1) / rows));
        for (int i = page * rows; i < Math.min(slots.size(), (page + 1) * rows); i++) {
            var slot = slots.get(i); int y = 76 + (i % rows) * 40;
            EditBox chance = field(ResultChances.display(json, slot), "Шанс или вес", right - 146, y, 78);
            chance.setMaxLength(32); fields.put(slot, chance);
            button("Удалить", right - 64, y, 64, () -> {
                // Deleting stores every other box and passes removal of this slot as the extra
                // change. The widgets are rebuilt only on success.
                if (commit(slot, out -> ResultChances.remove(out, slot), true)) rebuildWidgets();
            }).setTooltip(Tooltip.create(Component.literal("Удалить этот результат из рецепта")));
        }
        button("<", left, height - 68, 25, () -> { if (commit()) { page = Math.max(0, page - 1); rebuildWidgets(); } });
        button(">", left + 29, height - 68, 25, () -> { if (commit() && (page + 1) * rows < slots.size()) { page++; rebuildWidgets(); } });
        button("+ Добавить результат", left + 64, height - 68, Math.min(160, span - 64), this::add)
                .active = !ResultChances.targets(json).isEmpty();
        button("Готово", right - 80, height - 25, 80, this::onClose);
        message(slots.isEmpty() ? "Список пуст. Добавьте результат и задайте его шанс."
                : "Изменения применятся после сохранения рецепта.", false);
    }

    /**
     * A plain commit removes nothing, adds no extra change and validates.
     */
    private boolean commit() { return commit(null, out -> {}, true); }

    private boolean commit(SlotDocument.Slot removed, Consumer<JsonObject> extra, boolean validate) {
        try {
            Map<SlotDocument.Slot, String> values = new LinkedHashMap<>();
            // The removed box's text is left out, so it is not written back for a slot that is
            // being deleted. With removed null, every box is kept.
            fields.forEach((slot, box) -> { if (!slot.equals(removed)) values.put(slot, box.getValue()); });
            ResultChances.edit(json, values, extra, validate);
            return true;
        } catch (Exception exception) { message(exception.getMessage(), true); return false; }
    }

    private void add() {
        // Stores the current boxes with validate false before leaving for the picker screens. If
        // even that fails, adding is abandoned.
        if (!commit(null, out -> {}, false)) return;
        var targets = ResultChances.targets(json);
        // The chooser offers each target's next slot, and the chosen slot is mapped back to its
        // target by recomputing next(json) and comparing.
        if (targets.size() == 1) pick(targets.getFirst());
        else minecraft.setScreen(new AppendSlotScreen(this, "Куда добавить результат",
                targets.stream().map(target -> target.next(json)).toList(),
                slot -> pick(targets.stream().filter(target -> target.next(json).equals(slot)).findFirst().orElseThrow())));
    }

    private void pick(ResultChances.Target target) {
        minecraft.setScreen(new ItemPickerScreen(this, false, target.fluid(), id -> {
            ResultChances.edit(json, Map.of(), out -> ResultChances.add(out, target, id), true);
            // Jumps to the page holding the new last output, for example 7 outputs at 3 rows give
            // page (7 - 1) / 3 = 2.
            page = (ResultChances.outputs(json).size() - 1) / Math.max(1, (height - 160) / 40);
        }));
    }

    @Override public void render(GuiGraphics g, int x, int y, float t) {
        super.render(g, x, y, t);
        // Two header lines at heights 40 and 54 explain chance versus weight, which is why rows
        // start at 76.
        g.drawString(font, fit("Шанс: 0–100%. Каждый выход проверяется отдельно.", span), left, 40,
                0xFFE9E9E9, false);
        g.drawString(font, fit("В сборке Create задаются веса: вероятность = вес / сумма весов.", span), left, 54,
                0xFF98ACB7, false);
        int i = 0;
        for (var slot : fields.keySet()) {
            int yy = 76 + (i++) * 40;
            var stack = EditorScreen.icon(slot.get(json));
            g.renderItem(stack, left, yy);
            // Uses the slot label when the output has no resolvable item.
            g.drawString(font, fit(stack.isEmpty() ? slot.label() : stack.getHoverName().getString(), span - 176),
                    left + 23, yy, 0xFFE9E9E9, false);
            // Whether the box reads as a weight or a percentage is decided per slot by
            // ResultChances.weighted.
            g.drawString(font,
                    ResultChances.weighted(json, slot) ? "Вес результата" : "Шанс, %",
                    left + 23, yy + 13, 0xFF98ACB7, false);
        }
    }

    @Override public void onClose() { if (commit()) minecraft.setScreen(parent); }
}
