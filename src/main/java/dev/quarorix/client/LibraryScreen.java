/*
 * Browses the server's recipes seven per page through StudioClient request/reply actions, and
 * opens the template, transfer and editor screens. load() sends the query, page and changed-only
 * flag. Its reply replaces rows, page, total and revision, then rebuilds widgets, so init()
 * recreates one button per row from the last reply. Clicking a row sends a "get" action for that
 * id and opens EditorScreen on a draft built from the reply.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;

import dev.quarorix.RecipeDraft;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class LibraryScreen extends StudioScreen {
    private String query = "";
    /**
     * When set, the list request asks only for changed recipes.
     */
    private boolean changed;
    private int page, total;
    /**
     * Revision from the last list reply, passed on to TemplatesScreen for new recipes.
     */
    private long revision;
    private JsonArray rows = new JsonArray();
    private EditBox search;
    /**
     * Guards the first load, since every successful reply calls rebuildWidgets, which reruns init.
     */
    private boolean loaded;
    public LibraryScreen() { super("RECIPE STUDIO / Рецепты сервера"); }
    @Override protected void init() {
        super.init();
        search = field(query, "Поиск по ID, моду, типу или результату", left, 39, span - 64);
        // The query is sent only on the search button or Enter, not on each keystroke.
        search.setResponder(s -> query = s);
        search.setMaxLength(128);
        button("Поиск", right - 60, 39, 60, () -> { page = 0; load(); });
        button("+ Новый", left, 64, 92, () -> minecraft.setScreen(new TemplatesScreen(this, revision)));
        button(changed ? "Изменённые" : "Все рецепты", left + 96, 64, 108, () -> { changed = !changed; page = 0; load(); });
        button("Перенос", left + 208, 64, 78, () -> minecraft.setScreen(new TransferScreen(this)));
        // Row height is (height - 137) / 7, clamped to 14..32; a height of 300 gives 23. Seven
        // matches the page size used by the next-page check.
        int rowHeight = Math.min(32, Math.max(14, (height - 137) / 7));
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i).getAsJsonObject(); String id = row.get("id").getAsString();
            // The disabled marker takes precedence over the custom one, and the status line
            // explains both.
            var marker = row.get("disabled").getAsBoolean() ? "× " : row.get("custom").getAsBoolean() ? "* " : "  ";
            var b = button(fit(marker + id, span - 12), left, 91 + i * rowHeight, span, () -> get(id)); b.setHeight(rowHeight - 1);
            b.setTooltip(Tooltip.create(Component.literal(id + "\nТип: " + row.get("type").getAsString() + "\nРезультат: " + row.get("result").getAsString())));
        }
        button("<", left, height - 25, 28, () -> { if (page > 0) { page--; load(); } });
        // With total 15, page 1 covers rows 7..13, and (1 + 1) * 7 = 14 < 15 allows page 2.
        button(">", left + 32, height - 25, 28, () -> { if ((page + 1) * 7 < total) { page++; load(); } });
        button("Обновить", right - 158, height - 25, 90, this::load);
        button("Закрыть", right - 64, height - 25, 64, this::onClose);
        if (!loaded) { loaded = true; load(); }
    }
    public void load() {
        var request = StudioClient.action("list");
        request.addProperty("query", query); request.addProperty("page", page); request.addProperty("changed", changed);
        message("Загрузка…", false);
        StudioClient.request(request, reply -> {
            // An error reply only shows its message and keeps the previous rows.
            if (reply.get("kind").getAsString().equals("error")) { message(reply.get("message").getAsString(), true); return; }
            // The page comes from the reply, so the server's value replaces the one requested.
            rows = reply.getAsJsonArray("rows"); page = reply.get("page").getAsInt(); total = reply.get("total").getAsInt(); revision = reply.get("revision").getAsLong();
            message("Найдено: " + total + " · Страница " + (page + 1) + " · * изменён · × отключён", false); rebuildWidgets();
        });
    }
    private void get(String id) {
        var request = StudioClient.action("get"); request.addProperty("id", id);
        StudioClient.request(request, reply -> {
            if (reply.get("kind").getAsString().equals("error")) { message(reply.get("message").getAsString(), true); return; }
            // The recipe's JSON and revision from the reply seed the draft, and this screen
            // becomes the editor's parent.
            minecraft.setScreen(new EditorScreen(this, new RecipeDraft(id, reply.getAsJsonObject("json"), false, reply.get("revision").getAsLong()), reply.get("disabled").getAsBoolean()));
        });
    }
    /**
     * Enter in the search field runs a fresh search from the first page. Other keys go to the
     * default handling.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if (key == GLFW.GLFW_KEY_ENTER && search.isFocused()) { page = 0; load(); return true; } return super.keyPressed(key, scan, modifiers); }
}
