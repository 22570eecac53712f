/*
 * Shows the numeric settings of a recipe as a paged form, one edit box per parameter from
 * RecipeParameters.list, with buttons to the related editors the recipe supports. Every navigation
 * button and closing first runs commit, which writes the box values into the shared recipe
 * JsonObject. If commit fails, the error is shown and the screen stays open. Child screens get the
 * same json object, so their edits land in the recipe this screen edits.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;

import dev.quarorix.AssemblySteps;
import dev.quarorix.RecipeParameters;
import dev.quarorix.ResultChances;
import dev.quarorix.RunicIngredients;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/** Editor for the numeric settings of a recipe, with links to the related editors. */
public final class RecipeParametersScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    private List<RecipeParameters.Parameter> parameters = List.of();
    private final Map<RecipeParameters.Parameter, EditBox> fields = new LinkedHashMap<>();
    private int page, rows;

    public RecipeParametersScreen(Screen parent, JsonObject recipe) {
        super("Энергия, мана и параметры рецепта");
        this.parent = parent;
        this.json = recipe;
    }

    @Override protected void init() {
        // Rows per page come from the free height, for example height 366 gives (366 - 150) / 36 =
        // 6, and never drop below 1 so the page arithmetic below never divides by zero.
        super.init(); fields.clear(); parameters = RecipeParameters.list(json); rows = Math.max(1, (height - 150) / 36);
        if (RunicIngredients.supports(json))
            button("Возврат ингредиентов", left, height - 96, Math.min(200, span), () -> { if (commit()) minecraft.setScreen(new RunicIngredientsScreen(this, json)); });
        if (HeatScreen.supports(json)) button("Нагрев", left, height - 96, 100, () -> { if (commit()) minecraft.setScreen(new HeatScreen(this, json)); });
        if (AssemblySteps.supports(json)) button("Этапы сборки", left, height - 96, 130, () -> { if (commit()) minecraft.setScreen(new AssemblyStepsScreen(this, json)); });
        if (ResultChances.supports(json)) button("Шанс / вес", left + 210, height - 96, 100, () -> { if (commit()) minecraft.setScreen(new ResultChancesScreen(this, json)); });
        // Clamps the remembered page after a resize or a shorter list, for example 13 parameters
        // at 6 rows allow pages 0 to 2.
        page = Math.min(page, Math.max(0, (parameters.size() - 1) / rows));
        for (int i = page * rows; i < Math.min(parameters.size(), (page + 1) * rows); i++) {
            var p = parameters.get(i);
            // The row offset i % rows restarts at the top of each page and must match the 43 + row
            // * 36 layout in render.
            fields.put(p, field(p.value(json), p.label(), right - Math.min(150, span / 3), 43 + (i % rows) * 36, Math.min(150, span / 3)));
        }
        button("<", left, height - 68, 25, () -> { if (commit()) { page = Math.max(0, page - 1); rebuildWidgets(); } });
        // Advances only when the next page would hold at least one parameter, and only after the
        // current page is stored.
        button(">", left + 29, height - 68, 25, () -> { if (commit() && (page + 1) * rows < parameters.size()) { page++; rebuildWidgets(); } });
        button("Все поля", left + 62, height - 68, 94, () -> { if (commit()) minecraft.setScreen(new TreeScreen(this, "рецепт", json)); });
        button("Количество результата", left + 162, height - 68, Math.min(165, span - 162), () -> { if (commit()) minecraft.setScreen(new ResultAmountsScreen(this, json)); });
        button("Готово", right - 80, height - 25, 80, this::onClose);
        message(parameters.isEmpty() ? "У этого рецепта нет числовых настроек. Остальные условия доступны в «Все поля»." : "Изменения применятся на сервере после сохранения рецепта.", false);
    }

    /**
     * Applies every value to a deep copy first, so a value that makes set throw is reported before
     * the real recipe is touched. Only then are the same values written into json.
     */
    private boolean commit() {
        JsonObject out = json.deepCopy();
        try {
            for (var e : fields.entrySet()) e.getKey().set(out, e.getValue().getValue());
            for (var e : fields.entrySet()) e.getKey().set(json, e.getValue().getValue());
            return true;
        } catch (Exception e) { message(e.getMessage(), true); return false; }
    }

    @Override public void render(GuiGraphics g, int x, int y, float t) {
        // The row counter relies on fields keeping the insertion order from init, so each label
        // lines up with its box.
        super.render(g, x, y, t); int row = 0;
        for (var p : fields.keySet()) {
            int yy = 43 + row++ * 36;
            g.drawString(font, fit(p.label(), span * 2 / 3 - 10), left, yy, 0xFFE9E9E9, false);
            g.drawString(font, fit(String.join(" / ", p.path()), span * 2 / 3 - 10), left, yy + 12, 0xFF98ACB7, false);
        }
    }

    /**
     * Closing is refused while any box holds a value that commit rejects.
     */
    @Override public void onClose() { if (commit()) minecraft.setScreen(parent); }
}
