/*
 * Edits the output amounts of a recipe, either every slot from ResultAmounts.outputs or only the
 * one slot given to the constructor. Each slot gets a number box with − and + buttons, all
 * disabled when ResultAmounts.editable says the amount is fixed. commit validates every editable
 * box and writes changed amounts into a deep copy. Only after all checks pass does it copy the
 * changed top-level members back into the shared json. Paging, the other editors and closing all
 * require a successful commit.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;

import dev.quarorix.ResultAmounts;
import dev.quarorix.ResultChances;
import dev.quarorix.SlotDocument.Slot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/** Editor for item counts and fluid amounts (mB) of recipe outputs. */
public final class ResultAmountsScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    private final Slot selected;
    private final Map<Slot, EditBox> fields = new LinkedHashMap<>();
    private List<Slot> slots;
    private int page, rows;

    /**
     * Without a selected slot, the screen lists every output of the recipe.
     */
    public ResultAmountsScreen(Screen parent, JsonObject json) { this(parent, json, null); }
    public ResultAmountsScreen(Screen parent, JsonObject json, Slot selectedSlot) {
        super("Количество результата");
        this.parent = parent;
        this.json = json;
        this.selected = selectedSlot;
    }

    @Override protected void init() {
        super.init(); fields.clear(); slots = selected == null ? ResultAmounts.outputs(json) : List.of(selected);
        // For example, height 305 gives (305 - 125) / 45 = 4 rows. The page is clamped the same
        // way as after a resize or a shrinking list.
        rows = Math.max(1, (height - 125) / 45); page = Math.min(page, Math.max(0, (slots.size() - 1) / rows));
        for (int i = page * rows; i < Math.min(slots.size(), (page + 1) * rows); i++) {
            Slot s = slots.get(i); int y = 44 + (i % rows) * 45;
            var field = field(Integer.toString(ResultAmounts.get(json, s)),
                    s.fluid() ? "Объём в мБ" : "Количество предметов", right - 102, y, 72);
            // Ten characters are enough for 2147483647, the largest amount commit accepts.
            field.setMaxLength(10);
            boolean editable = ResultAmounts.editable(json, s);
            field.setEditable(editable);
            fields.put(s, field);
            // Both lambdas capture this row's box, and the buttons stay inactive for fixed
            // amounts.
            button("−", right - 130, y, 24, () -> adjust(field, -1)).active = editable;
            button("+", right - 26, y, 24, () -> adjust(field, 1)).active = editable;
        }
        button("<", left, height - 68, 25, () -> { if (commit()) { page = Math.max(0, page - 1); rebuildWidgets(); } });
        button(">", left + 29, height - 68, 25, () -> {
            if (commit() && (page + 1) * rows < slots.size()) { page++; rebuildWidgets(); }
        });
        button("Все параметры", left + 64, height - 68, 120, () -> {
            if (commit()) minecraft.setScreen(new TreeScreen(this, "рецепт", json));
        });
        if (ResultChances.supports(json)) button("Шанс / вес", left + 190, height - 68, 100, () -> {
            if (commit()) minecraft.setScreen(new ResultChancesScreen(this, json));
        });
        button("Готово", right - 80, height - 25, 80, this::onClose);
        message(slots.isEmpty() ? "У этого рецепта не найдены выходы. Откройте «Все параметры»."
                : "Задайте количество, нажмите «Готово», затем сохраните рецепт.", false);
    }

    /**
     * Parses as long so that + on 2147483647 does not overflow before clamping, and results stay
     * within 1 to Integer.MAX_VALUE. For example, − on "1" gives 0, which clamps back to 1. Text
     * that is not a plain integer, including empty text, only shows the hint.
     */
    private void adjust(EditBox field, int delta) {
        try {
            field.setValue(Long.toString(Math.clamp(Long.parseLong(field.getValue()) + delta, 1, Integer.MAX_VALUE)));
        } catch (NumberFormatException ex) {
            message("Введите целое количество от 1", true);
        }
    }

    private boolean commit() {
        JsonObject out = json.deepCopy();
        try {
            for (var e : fields.entrySet()) {
                // Fixed slots are skipped entirely, so their stored amount is never rewritten.
                if (ResultAmounts.editable(json, e.getKey())) {
                    int amount;
                    // Surrounding spaces are trimmed. Values beyond the int range fail parsing and
                    // get the range message.
                    try { amount = Integer.parseInt(e.getValue().getValue().trim()); }
                    catch (NumberFormatException ex) { throw new IllegalArgumentException("Количество должно быть целым числом от 1 до 2147483647"); }
                    Slot s = e.getKey();
                    if (amount < 1) throw new IllegalArgumentException("Количество должно быть не меньше 1");
                    var icon = EditorScreen.icon(s.get(json));
                    var leaf = ResultAmounts.leaf(s.get(json));
                    // The stack cap applies only to item outputs whose leaf is an object with an
                    // "id" and whose icon resolves to a real stack. For example, 20 of an item
                    // that stacks to 16 is rejected.
                    if (!s.fluid() && leaf.isJsonObject() && leaf.getAsJsonObject().has("id") && !icon.isEmpty()
                            && amount > icon.getMaxStackSize())
                        throw new IllegalArgumentException(icon.getHoverName().getString() + ": максимум "
                                + icon.getMaxStackSize() + " в одном выходном стеке");
                    // Unchanged amounts are not written, so the copy keeps its original form for
                    // them.
                    if (amount != ResultAmounts.get(json, s)) ResultAmounts.set(out, s, amount);
                }
            }
            // Copies back only top-level members that differ. Because every check already ran on
            // the copy, a thrown error leaves json unchanged.
            for (var entry : out.entrySet())
                if (!Objects.equals(json.get(entry.getKey()), entry.getValue()))
                    json.add(entry.getKey(), entry.getValue().deepCopy());
            return true;
        } catch (Exception ex) { message(ex.getMessage(), true); return false; }
    }

    @Override public void render(GuiGraphics g, int x, int y, float t) {
        super.render(g, x, y, t);
        int i = 0;
        for (Slot s : fields.keySet()) {
            // Rows are laid out in the same order in which init filled fields.
            int yy = 44 + (i++) * 45;
            var icon = EditorScreen.icon(s.get(json));
            g.renderItem(icon, left, yy);
            String title = s.fluid() ? "Объём жидкости, мБ"
                    : icon.isEmpty() ? "Количество предметов" : icon.getHoverName().getString();
            g.drawString(font, fit(title, span - 157), left + 22, yy, 0xFFE9E9E9, false);
            g.drawString(font, fit(s.label(), span - 157), left + 22, yy + 12, 0xFF98ACB7, false);
            // The third line either marks the amount as fixed or shows the stack limit that commit
            // enforces for items.
            if (!ResultAmounts.editable(json, s))
                g.drawString(font, "Количество фиксировано механизмом", left + 22, yy + 25, 0xFFD5A46B, false);
            else if (!s.fluid() && !icon.isEmpty())
                g.drawString(font, "Предметов за крафт · стек до " + icon.getMaxStackSize(), left + 22, yy + 25,
                        0xFF98ACB7, false);
        }
    }

    @Override public void onClose() { if (commit()) minecraft.setScreen(parent); }
}
