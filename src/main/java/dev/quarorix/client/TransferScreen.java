/*
 * Screen for exporting edits to, and importing recipes from, a .js file on the server. Each
 * request built by send carries the file name and page, plus the preview's revision and digest
 * when applying. While waiting is set, further requests are refused and every widget is disabled
 * until the reply arrives. Import runs as check then apply: check stores the server's preview,
 * which enables the apply button, while editing the name, any error reply or a successful apply
 * clears it again.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class TransferScreen extends StudioScreen {
    private final LibraryScreen parent;
    /**
     * Defaults to the local time of screen creation, down to the second.
     */
    private String filename = "recipes-" + LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    /**
     * Last preview reply; its "message", "rows", "total", "revision" and "digest" fields are read.
     */
    private JsonObject preview;
    private int page;
    private boolean waiting;
    private EditBox name;
    private Button apply;

    public TransferScreen(LibraryScreen parent) {
        super("RECIPE STUDIO / Импорт и экспорт .js");
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        name = field(filename, "Имя файла на сервере", left, 56, span);
        // Lowers the 24000 limit that field set.
        name.setMaxLength(83);
        // Editing the file name invalidates any checked preview.
        name.setResponder(value -> { filename = value; preview = null; page = 0; if (apply != null) apply.active = false; });
        int split = (span - 4) / 2;
        button("Экспорт изменений", left, 82, split, () -> send("export", response -> message(response.get("message").getAsString(), false)));
        button("Проверить импорт", left + split + 4, 82, span - split - 4, () -> { page = 0; check(); });
        button("Назад", left, height - 25, 64, this::onClose);
        button("<", left + 68, height - 25, 24, () -> { if (preview != null && page > 0) { page--; check(); } });
        // Pages hold seven rows: with total 15, page 2 is last because (2 + 1) * 7 = 21 is not
        // below 15.
        button(">", left + 96, height - 25, 24, () -> { if (preview != null && (page + 1) * 7 < preview.get("total").getAsInt()) { page++; check(); } });
        apply = button("Применить импорт", right - 146, height - 25, 146, () -> send("import-apply", response -> {
            preview = null;
            rebuildWidgets();
            message(response.get("message").getAsString(), false);
        }));
        // Each rebuild recomputes this, so apply is enabled only with a preview and no request in
        // flight.
        apply.active = preview != null && !waiting;
        // Covers every widget, including the name field and Back, while a request is in flight.
        if (waiting) children().forEach(child -> { if (child instanceof AbstractWidget widget) widget.active = false; });
    }

    private void check() {
        send("import-preview", response -> {
            preview = response;
            // The page is taken from the reply rather than kept, so the shown page matches what
            // the server returned.
            page = response.get("page").getAsInt();
            rebuildWidgets();
            message("Проверено. Страница " + (page + 1) + ". Для переноса нажмите «Применить импорт».", false);
        });
    }

    private void send(String action, Consumer<JsonObject> success) {
        // Refuses to send while a request is in flight, and refuses an apply with no preview.
        if (waiting || (action.equals("import-apply") && preview == null)) return;
        JsonObject json = StudioClient.action(action);
        json.addProperty("file", filename);
        json.addProperty("page", page);
        if (action.equals("import-apply")) {
            // Both values are copied from the preview reply.
            json.add("revision", preview.get("revision"));
            json.add("digest", preview.get("digest"));
        }
        // Set before the rebuild so init disables every widget.
        waiting = true;
        rebuildWidgets();
        message("Сервер обрабатывает файл…", false);
        StudioClient.request(json, response -> {
            waiting = false;
            if (response.get("kind").getAsString().equals("error")) {
                // Drop the preview so applying stays disabled until a new check.
                preview = null;
                rebuildWidgets();
                message(response.get("message").getAsString(), true);
            } else {
                rebuildWidgets();
                success.accept(response);
            }
        });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, "Имя файла (.js), на сервере", left, 42, 0xFFE1E7ED, false);
        graphics.drawString(font, fit(preview == null ? "Папки: config/quarorix/exports/ и imports/" : preview.get("message").getAsString(), span), left, 110, 0xFFD5A46B, false);
        String hint = "Совпавшие ID будут заменены. Остальные рецепты сохранятся.";
        graphics.drawString(font, fit(hint, span), left, 124, 0xFFAABCCC, false);
        if (preview != null) {
            JsonArray rows = preview.getAsJsonArray("rows");
            // Row spacing is kept between 9 and 22 pixels so seven rows fit in height - 185;
            // height 400 gives 215 / 7 = 30, capped to 22.
            int spacing = Math.min(22, Math.max(9, (height - 185) / 7));
            for (int index = 0; index < rows.size(); index++) {
                String row = rows.get(index).getAsString();
                int y = 143 + index * spacing;
                graphics.drawString(font, fit(row, span), left, y, 0xFFE1E7ED, false);
                if (mouseX >= left && mouseX <= right && mouseY >= y && mouseY < y + 9)
                    graphics.renderTooltip(font, Component.literal(row), mouseX, mouseY);
            }
        }
    }

    /**
     * Closing is ignored while a request is in flight; the parent is reloaded after it is shown
     * again.
     */
    @Override public void onClose() { if (!waiting) { minecraft.setScreen(parent); parent.load(); } }
}
