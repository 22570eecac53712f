/*
 * Edits the step list and repeat count of a sequenced-assembly recipe JSON in place. The steps are
 * split into pages of rows sized to the screen height, and the loop count sits in a text field.
 * Every action first calls commit, which writes a valid loop count into the JSON or blocks the
 * action with an error. Changes to the list then call rebuildWidgets, so the rows are rebuilt from
 * the changed array. Editing or adding a step opens TreeScreen or AssemblyStepPickerScreen with
 * this screen as their parent.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quarorix.AssemblySteps;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class AssemblyStepsScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    private EditBox loops;
    private int page;

    public AssemblyStepsScreen(Screen parent, JsonObject json) {
        super("Create · этапы сборки");
        this.parent = parent;
        this.json = json;
    }

    @Override
    protected void init() {
        super.init();
        // Each row is 27 pixels tall and 190 pixels are kept for the header and footer; for
        // example, a height of 460 gives (460-190)/27 = 10 rows, and there is never less than one.
        int rows = Math.max(1, (height - 190) / 27);
        JsonArray steps = json.getAsJsonArray("sequence");
        // Clamps the page after removals or a resize; with 11 steps and 10 rows the last page is
        // 1, and an empty sequence gives page 0.
        page = Math.min(page, Math.max(0, (steps.size() - 1) / rows));
        loops = field(json.has("loops") ? json.get("loops").getAsString() : "1", "Число повторов", right - 70, 39, 70);
        for (int i = page * rows; i < Math.min(steps.size(), (page + 1) * rows); i++) {
            // i % rows places the first step of each page on the top row, and index is a separate
            // effectively-final copy of i for the lambdas.
            int index = i; int y = 73 + i % rows * 27; JsonObject step = steps.get(i).getAsJsonObject();
            button(fit((i + 1) + ". " + step.get("type").getAsString(), span - 220), left, y, span - 210, () -> {
                if (commit()) minecraft.setScreen(new TreeScreen(this, "этап " + (index + 1), step));
            });
            button("↑", right - 204, y, 24, () -> { if (commit()) { AssemblySteps.move(json, index, -1); rebuildWidgets(); } });
            button("↓", right - 177, y, 24, () -> { if (commit()) { AssemblySteps.move(json, index, 1); rebuildWidgets(); } });
            // The copy is appended at the end of the sequence, not placed next to the original
            // step.
            button("Копия", right - 150, y, 65, () -> { if (commit()) { steps.add(step.deepCopy()); rebuildWidgets(); }});
            // Errors from AssemblySteps.remove are shown as a message, and the widgets are not
            // rebuilt.
            button("Удалить", right - 80, y, 80, () -> { if (commit()) { try { AssemblySteps.remove(json, index); rebuildWidgets(); } catch (Exception e) { message(e.getMessage(), true); } }});
        }
        // The picker callback appends the new step and jumps to the last page, using the rows
        // value from this init call.
        button("+ Добавить этап", left, height - 94, 160, () -> { if (commit()) minecraft.setScreen(new AssemblyStepPickerScreen(this, json, newStep -> { steps.add(newStep); page = (steps.size() - 1) / rows; })); });
        button("<", left, height - 68, 25, () -> { if (commit()) { page = Math.max(0, page - 1); rebuildWidgets(); }});
        // Moving forward only happens when at least one step lies beyond the current page.
        button(">", left + 29, height - 68, 25, () -> { if (commit() && (page + 1) * rows < steps.size()) { page++; rebuildWidgets(); }});
        button("Готово", right - 80, height - 25, 80, this::onClose);
        message("Ингредиенты новых этапов меняются в JEI после возврата к схеме. Сохраните рецепт.", false);
    }

    /**
     * Rejects text that is not an integer and values of 0 or less, such as "abc" or "0"; "3" is
     * stored as the number 3 under loops.
     */
    private boolean commit() {
        try {
            int n = Integer.parseInt(loops.getValue());
            if (n <= 0) throw new NumberFormatException();
            json.addProperty("loops", n); return true;
        } catch (NumberFormatException e) { message("Повторов должно быть целое число больше 0", true); return false; }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        g.drawString(font, "Повторы всей цепочки", right - 220, 45, 0xFFE9E9E9, false);
    }

    @Override
    public void onClose() {
        // An invalid loop count keeps this screen open.
        if (commit()) minecraft.setScreen(parent);
    }
}
