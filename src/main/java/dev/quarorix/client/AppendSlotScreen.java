/*
 * Paged picker that lists slots as buttons and hands the clicked slot to the callback. It stays
 * open after a choice, which leaves navigation to the callback, and Back returns to the parent
 * screen.
 */
package dev.quarorix.client;

import dev.quarorix.SlotDocument;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class AppendSlotScreen extends StudioScreen {
    private final Screen parent;
    private final List<SlotDocument.Slot> slots;
    private final Consumer<SlotDocument.Slot> select;
    private int page;
    public AppendSlotScreen(Screen parent, List<SlotDocument.Slot> slots, Consumer<SlotDocument.Slot> select) {
        // Uses the default title, which asks where to add the ingredient.
        this(parent, "Куда добавить ингредиент", slots, select);
    }
    public AppendSlotScreen(Screen parent, String title, List<SlotDocument.Slot> slots, Consumer<SlotDocument.Slot> select) {
        super(title); this.parent = parent; this.slots = slots; this.select = select;
    }
    @Override protected void init() {
        super.init();
        // Rows fill the height left after the header and footer, with at least one. A height of
        // 240 gives (240-110)/26 = 5 rows, so page 1 shows slots 5 to 9.
        int rows = Math.max(1, (height - 110) / 26);
        for (int i = page * rows; i < Math.min(slots.size(), (page + 1) * rows); i++) {
            SlotDocument.Slot slot = slots.get(i);
            button((slot.fluid() ? "Жидкость: " : "Предмет: ") + slot.label(), left, 43 + i % rows * 26, span, () -> select.accept(slot));
        }
        button("<", left, height - 25, 25, () -> { page = Math.max(0, page - 1); rebuildWidgets(); });
        // Moves forward only while the next page would start inside the list.
        button(">", left + 29, height - 25, 25, () -> { if ((page + 1) * rows < slots.size()) { page++; rebuildWidgets(); } });
        button("Назад", right - 80, height - 25, 80, this::onClose);
    }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
