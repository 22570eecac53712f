/*
 * Provides the recipe editor screen, which edits a RecipeDraft's JSON either as a scrollable grid
 * of cells, when the draft is shaped and its grid can be read, or as a row of ingredient slots
 * with a single result. Child screens for parameters, raw JSON, amounts, item picking and per-cell
 * ingredients all write straight into draft.json and return here, and init rebuilds the widgets
 * and grid from that JSON. submit sends validate, save, disable or restore requests through
 * StudioClient, and the saving flag blocks clicks and repeat submits until the reply arrives. The
 * nested ActionsScreen holds less common actions and always returns to the same editor.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.quarorix.RecipeDraft;
import dev.quarorix.RecipeStore;
import dev.quarorix.ResultAmounts;
import dev.quarorix.SlotDocument;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public final class EditorScreen extends StudioScreen {
    private final LibraryScreen parent;
    final RecipeDraft draft;
    private final boolean disabled;
    /**
     * Deep copy of the JSON as first opened; onClose compares against it to decide whether to ask
     * before discarding changes.
     */
    private final JsonObject initial;
    private final String initialId;
    private boolean saving;
    private String brush = "minecraft:iron_ingot";
    /**
     * Grid size starts at 9×9 and only grows to fit an existing grid; the offsets are the top-left
     * cell currently scrolled into view.
     */
    private int gridW = 9, gridH = 9, offsetX, offsetY;
    private int visibleCols, visibleRows;
    private boolean canGrid;
    private JsonElement[][] grid;

    public EditorScreen(LibraryScreen parent, RecipeDraft draft, boolean disabled) {
        super(draft.create ? "Новый рецепт / Черновик" : "Редактор рецепта");
        this.parent = parent;
        this.draft = draft;
        this.disabled = disabled;
        this.initial = draft.json.deepCopy();
        this.initialId = draft.id;
        // A grid that fails to parse leaves the 9×9 default here; init reports the error and falls
        // back to list mode.
        if (draft.shaped()) try {
            JsonElement[][] g = draft.grid();
            gridW = Math.max(9, g[0].length);
            gridH = Math.max(9, g.length);
        } catch (Exception ignored) {}
        // The crafting_shaped type gets a starting size of 3×3, set after the sizing above.
        if (draft.json.has("type") && draft.json.get("type").getAsString().equals("minecraft:crafting_shaped")) {
            gridW = 3;
            gridH = 3;
        }
    }

    @Override
    protected void init() {
        super.init();
        EditBox id = field(draft.id, "ID рецепта", left, 39, span);
        id.setMaxLength(256);
        // The ID can only be typed for a new recipe; for an existing one it stays as loaded.
        id.setEditable(draft.create);
        id.setResponder(s -> draft.id = s);

        button("Параметры", left, 64, 92, () -> minecraft.setScreen(new RecipeParametersScreen(this, draft.json)));
        button("JSON", left + 96, 64, 52, () -> minecraft.setScreen(new ValueScreen(this, "JSON рецепта", draft.json, v -> {
            if (!v.isJsonObject()) throw new IllegalArgumentException("Рецепт должен быть объектом {...}");
            draft.json = v.getAsJsonObject();
        })));
        button("Кол-во", left + 152, 64, 64, () -> minecraft.setScreen(new ResultAmountsScreen(this, draft.json)));
        button("Действия", right - 100, 64, 100, () -> minecraft.setScreen(new ActionsScreen(this)));

        // Reset on every init so a grid that stopped parsing after an edit switches the screen to
        // list mode.
        canGrid = false;
        if (draft.shaped()) try {
            grid = draft.grid();
            canGrid = true;
        } catch (Exception e) {
            message(e.getMessage(), true);
        }

        if (canGrid) {
            EditBox w = field(Integer.toString(gridW), "Ширина поля", left, 91, 35);
            EditBox h = field(Integer.toString(gridH), "Высота поля", left + 39, 91, 35);
            button("Размер", left + 78, 91, 59, () -> {
                try {
                    int nw = Integer.parseInt(w.getValue()), nh = Integer.parseInt(h.getValue());
                    // Shrinking below the occupied grid is refused before the range check, so a
                    // 5-wide grid with nw = 4 reports the clearing message even though 4 is in
                    // range.
                    if (nw < grid[0].length || nh < grid.length) throw new IllegalArgumentException("Сначала очистите ячейки за пределами нового размера.");
                    if (nw < 1 || nw > 128 || nh < 1 || nh > 128) throw new IllegalArgumentException("Размер поля: от 1 до 128. Лимит рецепта задаёт механизм.");
                    gridW = nw;
                    gridH = nh;
                    offsetY = offsetX = 0;
                    // Rebuilding widgets re-runs init, which recomputes the visible window for the
                    // new size.
                    rebuildWidgets();
                } catch (Exception e) {
                    message(e.getMessage(), true);
                }
            });
            // Fits whole 18-pixel cells into the space left of the side buttons; for example span
            // 300 gives (300 - 108) / 18 = 10 columns, capped to a gridW of 9.
            visibleCols = Math.max(1, Math.min(gridW, (span - 108) / 18));
            visibleRows = Math.max(1, Math.min(gridH, (height - 174) / 18));
            // Clamps the scroll after a resize or window change so the view never starts past the
            // last full page.
            offsetX = Math.min(offsetX, Math.max(0, gridW - visibleCols));
            offsetY = Math.min(offsetY, Math.max(0, gridH - visibleRows));
            // Each arrow scrolls by a whole page of visible cells and is clamped at both ends.
            button("←", right - 102, 91, 24, () -> offsetX = Math.max(0, offsetX - visibleCols));
            button("→", right - 76, 91, 24, () -> offsetX = Math.min(Math.max(0, gridW - visibleCols), offsetX + visibleCols));
            button("↑", right - 50, 91, 24, () -> offsetY = Math.max(0, offsetY - visibleRows));
            button("↓", right - 24, 91, 24, () -> offsetY = Math.min(Math.max(0, gridH - visibleRows), offsetY + visibleRows));
            button("Ингредиент", right - 98, 119, 98, () -> minecraft.setScreen(new ItemPickerScreen(this, true, value -> brush = value)));
            button("Результат", right - 98, 169, 98, this::chooseResult);
        } else {
            // Prefers the plural "ingredients" key over "ingredient"; structured values open in
            // the tree editor, plain values in the value editor, which writes the result back
            // under the same key.
            button("Ингредиенты", left, 94, Math.min(140, span / 2 - 3), () -> {
                String key = draft.json.has("ingredients") ? "ingredients" : "ingredient";
                if (!draft.json.has(key)) {
                    message("Этот тип использует свои поля. Откройте «Параметры».", true);
                    return;
                }
                JsonElement value = draft.json.get(key);
                minecraft.setScreen(value.isJsonObject() || value.isJsonArray() ? new TreeScreen(this, key, value) : new ValueScreen(this, key, value, v -> draft.json.add(key, v)));
            });
            button("Результат", right - Math.min(140, span / 2 - 3), 94, Math.min(140, span / 2 - 3), this::chooseResult);
            if (draft.json.has("ingredients") && draft.json.get("ingredients").isJsonArray()) button("+ Ингредиент", left, 163, 120, () -> minecraft.setScreen(new ItemPickerScreen(this, true, value -> {
                JsonArray array = draft.json.getAsJsonArray("ingredients");
                JsonObject ingredient = ingredient(value);
                // New entries copy the style of the first one: if it is a sized {ingredient,
                // count} object, the picked item is wrapped the same way with count 1; otherwise
                // the bare ingredient object is appended.
                if (!array.isEmpty() && array.get(0).isJsonObject() && array.get(0).getAsJsonObject().has("ingredient")) {
                    JsonObject sized = new JsonObject();
                    sized.add("ingredient", ingredient);
                    sized.addProperty("count", 1);
                    array.add(sized);
                } else array.add(ingredient);
            })));
        }

        button("Проверить", left, height - 25, 88, () -> submit("validate"));
        button("Сохранить", right - 160, height - 25, 90, () -> submit("save"));
        button("Назад", right - 66, height - 25, 66, this::onClose);
        // Shows the usage hint only if no earlier message, such as a grid parse error, is already
        // on screen.
        if (status.isEmpty()) message(canGrid
                ? "ЛКМ: поставить · ПКМ: убрать · Shift+ЛКМ: параметры ячейки"
                : "Нажмите ингредиент. Полные настройки механизма — в «Параметры».", false);
    }

    /**
     * A leading "#" marks a tag: "#minecraft:logs" becomes {"tag":"minecraft:logs"}, while
     * "minecraft:stick" becomes {"item":"minecraft:stick"}.
     */
    static JsonObject ingredient(String id) {
        JsonObject o = new JsonObject();
        o.addProperty(id.startsWith("#") ? "tag" : "item", id.startsWith("#") ? id.substring(1) : id);
        return o;
    }
    /**
     * Reads the first output slot that ResultAmounts finds, or JSON null when the recipe has none.
     */
    private JsonElement result() {
        List<SlotDocument.Slot> outputs = ResultAmounts.outputs(draft.json);
        return outputs.isEmpty() ? JsonNull.INSTANCE : outputs.getFirst().get(draft.json);
    }

    /**
     * Writes the first output slot if one exists; otherwise it replaces or fills index 0 of a
     * "results" array, and failing that it adds a top-level "result".
     */
    private void setResult(JsonElement value) {
        List<SlotDocument.Slot> outputs = ResultAmounts.outputs(draft.json);
        if (!outputs.isEmpty()) outputs.getFirst().set(draft.json, value);
        else if (draft.json.has("results") && draft.json.get("results").isJsonArray()) {
            JsonArray a = draft.json.getAsJsonArray("results");
            if (a.isEmpty()) a.add(value);
            else a.set(0, value);
        } else draft.json.add("result", value);
    }

    private void chooseResult() {
        List<SlotDocument.Slot> outputs = ResultAmounts.outputs(draft.json);
        // Whether the picker offers fluids is fixed from the first output slot when the picker
        // opens.
        boolean fluid = !outputs.isEmpty() && outputs.getFirst().fluid();
        minecraft.setScreen(new ItemPickerScreen(this, false, fluid, id -> {
        JsonElement old = result();
        if (fluid) {
            setResult(SlotDocument.replaceFluid(old, id, true));
            return;
        }
        ItemStack item = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
        // A result that is currently a block can only be replaced by an item that places a block.
        if (SlotDocument.isBlock(old) && !(item.getItem() instanceof BlockItem))
            throw new IllegalArgumentException("Для этого результата нужен блок");
        // Encodes the picked item with the level's registries so SlotDocument.replaceItem can
        // merge a full stack object into the old result's shape.
        JsonObject stack = ItemStack.CODEC.encodeStart(minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE), item).getOrThrow().getAsJsonObject();
        setResult(SlotDocument.replaceItem(old, id, stack, true));
        SlotDocument.Slot slot = ResultAmounts.outputs(draft.json).getFirst();
        // Caps an editable amount at the new item's stack size; for example a result of 64 becomes
        // 16 when the new item stacks to 16.
        if (ResultAmounts.editable(draft.json, slot) && ResultAmounts.get(draft.json, slot) > item.getMaxStackSize()) {
            ResultAmounts.set(draft.json, slot, item.getMaxStackSize());
            message("Количество снижено до размера стека нового предмета. Изменить: «Кол-во».", false);
        }
        }));
    }

    /**
     * Resolves a preview stack by recursion: the first element of an array, then a string ID, then
     * wrapper keys in a fixed order (basePredicate, output, block, state.Name, ingredient, tag,
     * id, item). A tag shows its first member, and any parse failure or unknown shape yields an
     * empty stack.
     */
    public static ItemStack icon(JsonElement json) {
        try {
            if (json == null || json.isJsonNull()) return ItemStack.EMPTY;
            if (json.isJsonArray()) return json.getAsJsonArray().isEmpty() ? ItemStack.EMPTY : icon(json.getAsJsonArray().get(0));
            if (json.isJsonPrimitive()) return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(json.getAsString())));
            JsonObject o = json.getAsJsonObject();
            if (o.has("basePredicate")) return icon(o.get("basePredicate"));
            if (o.has("output")) return icon(o.get("output"));
            if (o.has("block")) return new ItemStack(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(o.get("block").getAsString())).asItem());
            if (o.has("state") && o.get("state").isJsonObject() && o.getAsJsonObject("state").has("Name")) return new ItemStack(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(o.getAsJsonObject("state").get("Name").getAsString())).asItem());
            if (o.has("ingredient")) return icon(o.get("ingredient"));
            if (o.has("tag")) return BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString()))).flatMap(t -> t.stream().findFirst()).map(h -> new ItemStack(h.value())).orElse(ItemStack.EMPTY);
            if (o.has("id")) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level != null) {
                    // With a level loaded, the stack is parsed with registries so components in
                    // the object are kept.
                    var ops = mc.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
                    var parsed = ItemStack.CODEC.parse(ops, o).result();
                    if (parsed.isPresent()) return parsed.get();
                    // Retry with a single item so an invalid count still yields an icon
                    JsonObject iconOnly = o.deepCopy();
                    iconOnly.addProperty("count", 1);
                    return ItemStack.CODEC.parse(ops, iconOnly).result().orElse(ItemStack.EMPTY);
                }
                // Without a level only the item ID is used and any other fields are ignored.
                return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.get("id").getAsString())));
            }
            if (o.has("item")) return icon(o.get("item"));
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        super.render(g, mx, my, delta);
        if (canGrid) {
            JsonElement hover = null;
            for (int y = 0; y < visibleRows; y++) for (int x = 0; x < visibleCols; x++) {
                int px = left + x * 18, py = 119 + y * 18;
                // Cells scrolled past the parsed grid's bounds are drawn empty, as null.
                JsonElement cell = y + offsetY < grid.length && x + offsetX < grid[0].length ? grid[y + offsetY][x + offsetX] : null;
                boolean hit = mx >= px && mx < px + 18 && my >= py && my < py + 18;
                g.fill(px, py, px + 17, py + 17, hit ? 0xFF567A74 : 0xFF354552);
                ItemStack stack = icon(cell);
                g.renderItem(stack, px, py);
                // A "?" marks a cell that holds JSON but resolves to no icon, such as an unknown
                // ID or an empty tag.
                if (cell != null && stack.isEmpty()) g.drawString(font, "?", px + 5, py + 4, 0xFFFFBC75, false);
                if (hit) hover = cell;
            }
            // The footer shows the 1-based column:row of the top-left visible cell followed by the
            // full grid size.
            g.drawString(font, (offsetX + 1) + ":" + (offsetY + 1) + "   " + gridW + "×" + gridH, left, 121 + visibleRows * 18, 0xFFA6BBC4, false);
            // Side panel previews the current brush and the recipe result.
            g.renderItem(icon(ingredient(brush)), right - 96, 145);
            g.drawString(font, "→", right - 66, 149, 0xFFD5A46B, false);
            g.renderItem(icon(result()), right - 37, 145);
            if (hover != null) g.renderTooltip(font, font.split(Component.literal(hover.toString()), 270), mx, my);
        } else {
            JsonElement input = draft.json.has("ingredients") ? draft.json.get("ingredients") : draft.json.get("ingredient");
            List<JsonElement> entries = input == null ? List.of() : input.isJsonArray() ? input.getAsJsonArray().asList() : List.of(input);
            // Only as many 23-pixel slots as fit the width are drawn, at least one; the same
            // 23-pixel pitch is used in mouseClicked to map clicks to entries.
            int shown = Math.min(entries.size(), Math.max(1, (span - 60) / 23));
            for (int i = 0; i < shown; i++) {
                int x = left + i * 23;
                g.fill(x, 130, x + 21, 151, 0xFF354552);
                g.renderItem(icon(entries.get(i)), x + 2, 132);
                if (mx >= x && mx < x + 21 && my >= 130 && my < 151) g.renderTooltip(font, font.split(Component.literal(entries.get(i).toString()), 270), mx, my);
            }
            g.drawString(font, "→", right - 45, 135, 0xFFD5A46B, false);
            g.renderItem(icon(result()), right - 20, 132);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int b) {
        // While a request is pending every click is swallowed, so nothing can change the JSON
        // being sent.
        if (saving) return true;
        if (canGrid && x >= left && x < left + visibleCols * 18 && y >= 119 && y < 119 + visibleRows * 18 && (b == 0 || b == 1)) {
            // Converts the click to an absolute grid cell by adding the scroll offset, so col and
            // row can lie past the parsed grid's bounds.
            int col = ((int) x - left) / 18 + offsetX, row = ((int) y - 119) / 18 + offsetY;
            if (hasShiftDown() && b == 0) {
                JsonElement cell = row < grid.length && col < grid[0].length ? grid[row][col] : null;
                // Shift+left click edits the cell in detail, starting from the brush when the cell
                // is empty; a JSON null returned from that screen clears the cell.
                minecraft.setScreen(new IngredientScreen(this, cell == null ? ingredient(brush) : cell, v -> draft.setCell(col, row, v.isJsonNull() ? null : v)));
            } else {
                // Left click paints the brush and right click clears, then the grid is re-read
                // from the draft so rendering matches the JSON.
                draft.setCell(col, row, b == 1 ? null : ingredient(brush));
                grid = draft.grid();
            }
            return true;
        }
        if (!canGrid && y >= 130 && y < 151 && x >= left && x < right - 60 && b == 0) {
            int i = ((int) x - left) / 23;
            JsonElement input = draft.json.has("ingredients") ? draft.json.get("ingredients") : draft.json.get("ingredient");
            // For an array the index must exist; for a single ingredient only the first slot
            // responds.
            if (input != null && (input.isJsonArray() ? i < input.getAsJsonArray().size() : i == 0)) {
                JsonElement value = input.isJsonArray() ? input.getAsJsonArray().get(i) : input;
                minecraft.setScreen(new IngredientScreen(this, value, replacement -> {
                    if (input.isJsonArray()) input.getAsJsonArray().set(i, replacement);
                    else draft.json.add("ingredient", replacement);
                }));
                return true;
            }
        }
        return super.mouseClicked(x, y, b);
    }

    void submit(String action) {
        if (saving) return;
        // A bad ID is reported locally and nothing is sent.
        try { RecipeStore.validateId(draft.id); } catch (Exception e) { message(e.getMessage(), true); return; }
        JsonObject request = StudioClient.action(action);
        request.addProperty("id", draft.id);
        request.addProperty("revision", draft.revision);
        request.addProperty("create", draft.create);
        request.add("json", draft.json);
        // Set before the request and cleared only in the reply callback, which blocks a second
        // submit and all clicks in between.
        saving = true;
        message(action.equals("validate") ? "Проверка…" : "Применение и синхронизации…", false);
        StudioClient.request(request, reply -> {
            saving = false;
            String kind = reply.get("kind").getAsString();
            // Only a "saved" reply leaves the editor, reloading the library first; any other reply
            // is shown as a message, red when its kind is "error".
            if (kind.equals("saved")) {
                parent.load();
                minecraft.setScreen(parent);
            } else message(reply.get("message").getAsString(), kind.equals("error"));
        });
    }

    @Override
    public void onClose() {
        // Closing without changes to the JSON or the ID goes straight back; otherwise a
        // confirmation either leaves or returns to this editor.
        if (initial.equals(draft.json) && initialId.equals(draft.id)) minecraft.setScreen(parent);
        else minecraft.setScreen(new ConfirmScreen(ok -> minecraft.setScreen(ok ? parent : this), Component.literal("Закрыть черновик?"), Component.literal("Несохранённые изменения будут потеряны.")));
    }

    private static final class ActionsScreen extends StudioScreen {
        private final EditorScreen editor;

        ActionsScreen(EditorScreen editor) {
            super("Действия с рецептом");
            this.editor = editor;
        }

        @Override
        protected void init() {
            super.init();
            // Opens a new editor for a draft in create mode whose ID keeps the part after the
            // first colon under the server namespace, so "minecraft:stick" becomes
            // "server:stick_copy".
            button("Скопировать под новым ID", left, 42, span, () -> minecraft.setScreen(new EditorScreen(editor.parent,
                    new RecipeDraft("server:" + editor.draft.id.substring(editor.draft.id.indexOf(':') + 1) + "_copy", editor.draft.json, true, editor.draft.revision), false)));
            button("Результат из предмета в руке (включая компоненты)", left, 67, span, () -> {
                if (minecraft.player == null || minecraft.player.getMainHandItem().isEmpty()) {
                    message("Возьмите предмет в основную руку.", true);
                    return;
                }
                try {
                    // Encodes the main-hand stack with registry context so its count and
                    // components become the result JSON.
                    var json = ItemStack.CODEC.encodeStart(minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE), minecraft.player.getMainHandItem()).getOrThrow();
                    editor.setResult(json);
                    minecraft.setScreen(editor);
                } catch (Exception e) {
                    message(e.getMessage(), true);
                }
            });
            // Disable and restore apply only to recipes that already exist on the server.
            if (!editor.draft.create) {
                button("Отключить рецепт на сервере", left, 92, span, () -> confirm("disable", "Отключить " + editor.draft.id + "?"));
                button("Убрать изменения / вернуть исходный рецепт", left, 117, span, () -> confirm("restore", "Вернуть исходный рецепт? Добавленный рецепт будет удалён."));
            }
            button("Скопировать JSON в буфер", left, 145, span, () -> {
                minecraft.keyboardHandler.setClipboard(RecipeStore.GSON.toJson(editor.draft.json));
                message("JSON скопирован.", false);
            });
            button("Назад", right - 70, height - 25, 70, this::onClose);
        }

        private void confirm(String action, String prompt) {
            minecraft.setScreen(new ConfirmScreen(ok -> {
                // Returns to the editor before submitting, so status messages and the reply appear
                // there.
                minecraft.setScreen(editor);
                if (ok) editor.submit(action);
            }, Component.literal("Изменение рецепта сервера"), Component.literal(prompt)));
        }

        @Override
        public void onClose() {
            minecraft.setScreen(editor);
        }
    }
}
