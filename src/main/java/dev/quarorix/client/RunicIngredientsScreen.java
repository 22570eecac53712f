/*
 * Paged editor screen that lists the ingredient slots of a recipe JSON and lets the user switch
 * each one between returned and consumed. init reads the slots through RunicIngredients, clamps
 * the current page and builds one toggle button per visible slot; each toggle passes the JSON and
 * slot to RunicIngredients.toggle and then rebuilds the widgets so the labels show the new state.
 * render draws the matching rows (colour swatch, item icon, name) with the same index range and y
 * formula as init, so both loops must stay in step.
 */
package dev.quarorix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.quarorix.RunicIngredients;
import dev.quarorix.SlotDocument;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class RunicIngredientsScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    /**
     * Starts empty and is re-read from the JSON on every init, which also runs on each
     * rebuildWidgets.
     */
    private List<SlotDocument.Slot> slots = List.of();
    /**
     * page is the zero-based page index; rows is how many slots fit on one page, recomputed from
     * the window height on each init.
     */
    private int page, rows;

    public RunicIngredientsScreen(Screen parent, JsonObject json) {
        super("Рунический алтарь · возврат ингредиентов");
        this.parent = parent;
        this.json = json;
    }

    @Override
    protected void init() {
        super.init();
        slots = RunicIngredients.slots(json);
        // Rows are 28 pixels tall and 150 pixels go to header and footer; height 430 gives (430 -
        // 150) / 28 = 10 rows, and the max keeps one row on tiny windows.
        rows = Math.max(1, (height - 150) / 28);
        // Clamps page to the last non-empty page after a resize: 25 slots with 10 rows gives (25 -
        // 1) / 10 = 2; with no slots it yields 0.
        page = Math.min(page, Math.max(0, (slots.size() - 1) / rows));
        for (int index = page * rows; index < Math.min(slots.size(), (page + 1) * rows); index++) {
            var slot = slots.get(index);
            // The label reads the current returned state, so the rebuild after toggling refreshes
            // it.
            button(RunicIngredients.returned(slot) ? "Возвращается" : "Расходуется", right - 115, 74 + (index % rows) * 28, 115, () -> {
                RunicIngredients.toggle(json, slot);
                rebuildWidgets();
            });
        }
        button("<", left, height - 68, 25, () -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        });
        button(">", left + 29, height - 68, 25, () -> {
            // Advances only when the next page would hold at least one slot.
            if ((page + 1) * rows < slots.size()) page++;
            rebuildWidgets();
        });
        button("Готово", right - 80, height - 25, 80, this::onClose);
        message("Изменения применятся после сохранения рецепта. Завершающий реагент расходуется.", false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, fit("Нажмите на режим справа, чтобы изменить возврат.", this.span), left, 40, 0xFFE9E9E9, false);
        graphics.drawString(font, fit("Одинаковые ингредиенты переключаются вместе.", this.span), left, 54, 0xFF98ACB7, false);
        for (int index = page * rows; index < Math.min(slots.size(), (page + 1) * rows); index++) {
            var slot = slots.get(index);
            int y = 74 + (index % rows) * 28;
            JsonElement value = slot.get(json);
            ItemStack stack = EditorScreen.icon(value);
            // Blue swatch for returned slots, grey for consumed ones.
            graphics.fill(left, y, left + 20, y + 20, RunicIngredients.returned(slot) ? 0xFF447AA0 : 0xFF646464);
            graphics.renderItem(stack, left + 2, y + 2);
            // Tag ingredients show as "#" plus the tag id; otherwise the stack's display name, or
            // the raw JSON text when the icon is an empty stack.
            String name = value.isJsonObject() && value.getAsJsonObject().has("tag")
                    ? "#" + value.getAsJsonObject().get("tag").getAsString()
                    : stack.isEmpty() ? value.toString() : stack.getHoverName().getString();
            graphics.drawString(font, fit(name, this.span - 145), left + 25, y + 6, 0xFFE9E9E9, false);
            // The hover area ends 120 pixels before the right edge, so it stays clear of the
            // 115-wide toggle buttons at right - 115.
            if (mouseX >= left && mouseX < right - 120 && mouseY >= y && mouseY < y + 20)
                graphics.renderTooltip(font, font.split(Component.literal(name + " · " + RunicIngredients.label(slot)), 300), mouseX, mouseY);
        }
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
