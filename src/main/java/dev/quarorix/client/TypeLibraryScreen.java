/*
 * Lists the recipe types the server reports, with a search box and paging that assumes seven rows
 * per page, and starts a new draft by copying a sample recipe of the chosen type. Each page comes
 * from a types request whose reply replaces the rows, total and page before rebuilding the
 * widgets. Clicking a row fetches its sample with a get request and opens EditorScreen on that
 * JSON. Error replies only show their message.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quarorix.RecipeDraft;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

public final class TypeLibraryScreen extends StudioScreen {
    private final LibraryScreen parent;
    private String query = "";
    private int page;
    /**
     * Type count over all pages from the last reply. With 15 types, > moves from page 1 to page 2
     * because 2 * 7 = 14 < 15.
     */
    private int total;
    private JsonArray rows = new JsonArray();
    /**
     * Guards the first load. init runs on every rebuild and load's reply triggers a rebuild, so
     * loading unconditionally would repeat forever.
     */
    private boolean loaded;

    public TypeLibraryScreen(LibraryScreen parent) {
        super("Все типы рецептов / По данным сервера");
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        EditBox search = field(query, "Поиск типа или мода", left, 40, span - 64);
        search.setResponder(s -> query = s);
        search.setMaxLength(128);
        button("Поиск", right - 60, 40, 60, () -> {
            page = 0;
            load();
        });
        // Splits the space below the search row into seven rows of 14 to 28 pixels each. For
        // height 240 this gives 120 / 7 = 17.
        int rowHeight = Math.min(28, Math.max(14, (height - 120) / 7));
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            String type = row.get("type").getAsString();
            Button b = button(fit(type + "  (" + row.get("count").getAsInt() + ")", span - 12), left, 69 + i * rowHeight, span, () -> {
                JsonObject request = StudioClient.action("get");
                request.addProperty("id", row.get("sample").getAsString());
                StudioClient.request(request, reply -> {
                    if (reply.get("kind").getAsString().equals("error")) {
                        message(reply.get("message").getAsString(), true);
                        return;
                    }
                    // The editor's parent is the library screen, so leaving the editor skips this
                    // list. The draft ID is built from the type, so minecraft:smelting becomes
                    // server:new_minecraft_smelting.
                    minecraft.setScreen(new EditorScreen(parent, new RecipeDraft(
                            "server:new_" + type.replace(':', '_'),
                            reply.getAsJsonObject("json"),
                            true,
                            reply.get("revision").getAsLong()), false));
                });
            });
            b.setHeight(rowHeight - 1);
        }
        button("<", left, height - 25, 30, () -> {
            if (page > 0) {
                page--;
                load();
            }
        });
        button(">", left + 34, height - 25, 30, () -> {
            if ((page + 1) * 7 < total) {
                page++;
                load();
            }
        });
        button("Назад", right - 70, height - 25, 70, this::onClose);
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    private void load() {
        JsonObject request = StudioClient.action("types");
        request.addProperty("query", query);
        request.addProperty("page", page);
        StudioClient.request(request, reply -> {
            if (reply.get("kind").getAsString().equals("error")) {
                message(reply.get("message").getAsString(), true);
                return;
            }
            rows = reply.getAsJsonArray("rows");
            total = reply.get("total").getAsInt();
            // Takes the page back from the reply, so a page number the server adjusted replaces
            // the one that was sent.
            page = reply.get("page").getAsInt();
            message("Типов: " + total + ". Создаётся копия образца: проверьте ингредиенты, условия и результат.", false);
            rebuildWidgets();
        });
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
