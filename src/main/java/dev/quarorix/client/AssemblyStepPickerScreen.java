/*
 * Searchable, paged screen over the steps that AssemblyStepCatalog finds for the chain in json.
 * Discovery runs on the first init and the result is reused on every rebuild until Refresh clears
 * it. Typing in the search box resets to the first page and rebuilds the widgets. Choosing a
 * usable entry passes a copy of its step to the callback and returns to the parent screen;
 * choosing an unusable one shows its error instead.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AssemblyStepPickerScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    private final Consumer<JsonObject> accept;
    private List<AssemblyStepCatalog.Entry> entries;
    private List<AssemblyStepCatalog.Entry> visible = List.of();
    private String query = "";
    private int page;
    private int rows;

    public AssemblyStepPickerScreen(Screen parent, JsonObject json, Consumer<JsonObject> accept) {
        super("Добавить этап · механизмы сборки");
        this.parent = parent; this.json = json; this.accept = accept;
    }

    @Override protected void init() {
        super.init();
        if (entries == null) {
            // If discovery fails, the list is left empty and the exception message is shown as an
            // error.
            try { entries = AssemblyStepCatalog.discover(json); } catch (Exception exception) { entries = List.of(); message(exception.getMessage(), true); }
        }
        EditBox search = field(query, "Поиск по механизму или моду", left, 39, span);
        search.setHint(Component.literal("Поиск: механизм или ID мода"));
        search.setResponder(value -> { query = value; page = 0; rebuildWidgets(); });
        // Each keystroke rebuilds the widgets, so focus and cursor position are set again on the
        // new box to keep typing uninterrupted.
        setInitialFocus(search); search.setCursorPosition(query.length());
        // Each entry takes 42 pixels, so a height of 300 gives (300-164)/42 = 3 rows.
        rows = Math.max(1, (height - 164) / 42);
        // Matches a case-insensitive substring against the type, description and source joined
        // together.
        List<AssemblyStepCatalog.Entry> filtered = entries.stream().filter(entry -> (entry.type() + " " + entry.description() + " " + entry.source()).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        // Clamps the page after filtering shrinks the list. With 7 matches and 3 rows, pages 0 to
        // 2 are allowed; with no matches, (-1)/3 is 0 in integer division, so page 0.
        page = Math.min(page, Math.max(0, (filtered.size() - 1) / rows));
        visible = filtered.stream().skip((long) page * rows).limit(rows).toList();
        for (int i = 0; i < visible.size(); i++) {
            AssemblyStepCatalog.Entry entry = visible.get(i); int y = 72 + i * 42;
            button(entry.available() ? "Добавить" : "Причина", right - 86, y, 86, () -> {
                if (!entry.available()) { message(entry.error(), true); return; }
                // A deep copy keeps the caller from changing the catalog's stored step.
                accept.accept(entry.step().deepCopy()); minecraft.setScreen(parent);
            });
        }
        button("<", left, height - 68, 25, () -> { page = Math.max(0, page - 1); rebuildWidgets(); });
        button(">", left + 29, height - 68, 25, () -> { if ((page + 1) * rows < filtered.size()) { page++; rebuildWidgets(); } });
        // Clearing entries makes the next init run discovery again.
        button("Обновить", left + 64, height - 68, 88, () -> { entries = null; rebuildWidgets(); });
        button("Назад", right - 80, height - 25, 80, this::onClose);
        // Skips the count when a failure message is already showing, so the discovery error stays
        // visible.
        if (!failure) message("Найдено типов: " + entries.size() + ". Для особых обязательных полей аддона нужен рецепт-образец.", false);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float dt) {
        super.render(g, mx, my, dt);
        for (int i = 0; i < visible.size(); i++) {
            AssemblyStepCatalog.Entry e = visible.get(i); int y = 72 + i * 42;
            // The text column stops 94 pixels short to leave room for the button; entries that
            // can't be added are drawn in red.
            g.drawString(font, fit(e.description(), span - 94), left, y, e.available() ? 0xFFE9E9E9 : 0xFFFF8C88, false);
            g.drawString(font, fit(e.type(), span - 94), left, y + 12, 0xFF98ACB7, false);
            g.drawString(font, fit(e.source(), span - 94), left, y + 24, 0xFF98ACB7, false);
            // The tooltip shows the full, untruncated lines while the pointer is over an entry's
            // text block.
            if (mx >= left && mx < right - 90 && my >= y && my < y + 36) g.renderTooltip(font, font.split(Component.literal(e.description() + "\n" + e.type() + "\n" + e.source()), Math.min(span, 380)), mx, my);
        }
    }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
