/*
 * Paged list of recipe templates. Picking one opens the editor with a new draft built from the
 * template's JSON under the id "server:custom_recipe", with the revision passed in. Paging
 * rebuilds only the buttons.
 */
package dev.quarorix.client;

import dev.quarorix.RecipeDraft;
import dev.quarorix.RecipeTemplates;

import java.util.List;

public final class TemplatesScreen extends StudioScreen {
    private final LibraryScreen parent;
    private final long revision;
    private int page;
    /**
     * Read once per screen instance, so paging and resizing reuse the same list.
     */
    private final List<RecipeTemplates.Template> templates = RecipeTemplates.available();

    public TemplatesScreen(LibraryScreen parent, long revision) {
        super("Новый рецепт / Выберите механизм");
        this.parent = parent;
        this.revision = revision;
    }

    @Override
    protected void init() {
        super.init();
        // 24-pixel rows with 117 pixels reserved; height 357 gives (357 - 117) / 24 = 10 rows per
        // page.
        int rows = Math.max(1, (height - 117) / 24);
        for (int index = page * rows; index < Math.min(templates.size(), (page + 1) * rows); index++) {
            var template = templates.get(index);
            button(template.name(), left, 42 + (index % rows) * 24, span, () -> minecraft.setScreen(
                    new EditorScreen(parent, new RecipeDraft("server:custom_recipe", template.json(), true, revision), false)));
        }
        button("<", left, height - 64, 30, () -> { page = Math.max(0, page - 1); rebuildWidgets(); });
        // Unlike the back button, this rebuilds only when the page actually changed.
        button(">", left + 34, height - 64, 30, () -> { if ((page + 1) * rows < templates.size()) { page++; rebuildWidgets(); } });
        button("Все типы из модов сервера", left + 70, height - 64, span - 70, () -> minecraft.setScreen(new TypeLibraryScreen(parent)));
        message("Показаны механизмы установленных модов. Любой рецепт из списка можно копировать.", false);
        button("Назад", right - 70, height - 25, 70, this::onClose);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
