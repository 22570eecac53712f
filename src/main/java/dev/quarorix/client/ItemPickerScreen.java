/*
 * Builds a searchable, paged grid of registry entries (items or fluids, plus their tags when
 * allowed) and hands the chosen id to a callback. The constructor fills two sorted lists once, and
 * filter() derives the visible list from the current query and mode, then resets to the first
 * page. init() sizes the grid from the screen size. render() and mouseClicked() both map between
 * grid cells and list indices using the same 22-pixel cell and 68-pixel top offset, so the two
 * must change together. A pick returns to the parent unless the callback throws
 * IllegalArgumentException, whose message is shown instead.
 */
package dev.quarorix.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

public final class ItemPickerScreen extends StudioScreen {
    /**
     * The callback receives id, and name is searched and shown in the tooltip. Tag entries carry a
     * leading "#" on the id.
     */
    private record Entry(String id, ItemStack icon, String name) {}
    private final Screen parent;
    private final Consumer<String> accept;
    private final boolean allowTags;
    /**
     * When set, the tag list is shown instead of the plain list. It can only be toggled when
     * allowTags is set.
     */
    private boolean tags;
    private String query = "";
    private String error = "";
    /**
     * cols and pageSize are computed in init, so they stay zero until the screen is first
     * initialised.
     */
    private int page, cols, pageSize;
    private final List<Entry> items = new ArrayList<>(), tagItems = new ArrayList<>();
    private List<Entry> filtered = List.of();

    public ItemPickerScreen(Screen parent, boolean allowTags, Consumer<String> accept) { this(parent, allowTags, false, accept); }
    public ItemPickerScreen(Screen parent, boolean allowTags, boolean fluids, Consumer<String> accept) {
        super(fluids ? "Выбор жидкости / Поиск по ID"
                : "Выбор предмета / Поиск по названию или mod:id");
        this.parent = parent; this.allowTags = allowTags; this.accept = accept;
        if (fluids) {
            BuiltInRegistries.FLUID.forEach(fluid -> {
                var id = BuiltInRegistries.FLUID.getKey(fluid).toString();
                // The empty fluid is skipped, and a fluid whose bucket is air falls back to a
                // plain bucket icon.
                if (!id.equals("minecraft:empty"))
                    items.add(new Entry(id, new ItemStack(fluid.getBucket() == Items.AIR ? Items.BUCKET : fluid.getBucket()), id));
            });
            BuiltInRegistries.FLUID.getTagNames().forEach(tag -> tagItems.add(new Entry(
                    "#" + tag.location(), new ItemStack(Items.BUCKET), tag.location().toString())));
        } else {
            BuiltInRegistries.ITEM.forEach(item -> { if (item != Items.AIR) items.add(new Entry(
                    BuiltInRegistries.ITEM.getKey(item).toString(), new ItemStack(item), item.getDescription().getString())); });
            BuiltInRegistries.ITEM.getTagNames().forEach(tag -> {
                // A tag's icon is its first bound item. An empty or unbound tag gets an empty
                // stack.
                var icon = BuiltInRegistries.ITEM.getTag(tag).flatMap(values -> values.stream().findFirst())
                .map(Holder::value).map(ItemStack::new).orElse(ItemStack.EMPTY);
                tagItems.add(new Entry("#" + tag.location(), icon, tag.location().toString()));
            });
        }
        // Sorting by id keeps the grid order stable and groups entries by namespace.
        items.sort(Comparator.comparing(Entry::id)); tagItems.sort(Comparator.comparing(Entry::id));
        filter();
    }
    private void filter() {
        var q = query.toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive substring test on "id name", so a query can hit either
        // part. An empty query keeps every entry.
        filtered = (tags ? tagItems : items).stream().filter(e -> (e.id + " " + e.name).toLowerCase(Locale.ROOT).contains(q)).toList();
        // Resetting the page stops a shorter result from leaving the view past its end.
        page = 0;
    }
    @Override protected void init() {
        super.init();
        // The field is 90 pixels narrower when the tag toggle needs room beside it.
        var search = field(query, "Поиск", left, 40, span - (allowTags ? 90 : 0));
        search.setResponder(s -> { query = s; filter(); });
        // The toggle flips mode, refilters, and rebuilds widgets so the label matches the new
        // mode. The query survives because the field is recreated from it.
        if (allowTags) button(tags ? "Теги" : "Предметы", right - 86, 40, 86, () -> { tags = !tags; filter(); rebuildWidgets(); });
        // Example: span 220 and height 336 give cols 10 and pageSize 10 * 10 = 100. The max(1, …)
        // calls keep at least one cell on tiny windows.
        cols = Math.max(1, span / 22); pageSize = cols * Math.max(1, (height - 116) / 22);
        button("<", left, height - 25, 30, () -> page = Math.max(0, page - 1));
        // The page advances only while the current page ends before the list does. With pageSize
        // 100 and 150 matches, only page 1 is reachable.
        button(">", left + 34, height - 25, 30, () -> { if ((page + 1) * pageSize < filtered.size()) page++; });
        button("Назад", right - 70, height - 25, 70, this::onClose);
        setInitialFocus(search);
    }
    @Override public void render(GuiGraphics g, int mx, int my, float delta) {
        message(error.isEmpty() ? "Найдено: " + filtered.size() + " · Страница " + (page + 1) + (tags ? " · Тег принимает любой предмет группы" : "") : error, !error.isEmpty());
        super.render(g, mx, my, delta); Entry hovered = null;
        for (int i = page * pageSize; i < Math.min(filtered.size(), (page + 1) * pageSize); i++) {
            // n is the slot within the page. Cells sit on a 22-pixel grid and are drawn 21 pixels
            // wide, leaving a 1-pixel gap.
            int n = i % pageSize, x = left + n % cols * 22, y = 68 + n / cols * 22;
            boolean hover = mx >= x && mx < x + 21 && my >= y && my < y + 21;
            g.fill(x, y, x + 21, y + 21, hover ? 0xFF55726E : 0xFF293540);
            g.renderItem(filtered.get(i).icon, x + 2, y + 2);
            if (hover) hovered = filtered.get(i);
        }
        if (hovered != null) g.renderTooltip(font, List.of(Component.literal(hovered.name).getVisualOrderText(), Component.literal(hovered.id).getVisualOrderText()), mx, my);
    }
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && x >= left && x < left + cols * 22 && y >= 68) {
            // Inverse of render's layout. With 10 columns, a click at y 90 and x left+47 gives row
            // 1, column 2, so n = 12. Clicks in the 1-pixel gaps count for the cell before them.
            int n = ((int) y - 68) / 22 * cols + ((int) x - left) / 22, index = page * pageSize + n;
            // n < pageSize rejects clicks below the last row, and the index check rejects empty
            // cells on the final page.
            if (n >= 0 && n < pageSize && index < filtered.size()) {
                // The screen returns to the parent only after the callback accepts. A rejection
                // keeps the picker open and shows the message in the status line.
                try { accept.accept(filtered.get(index).id); minecraft.setScreen(parent); }
                catch (IllegalArgumentException e) { error = e.getMessage() == null ? "Выберите подходящий предмет" : e.getMessage(); }
                // The click is consumed even when the pick was rejected.
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
