/*
 * Shows one level of a JSON object or array as a paged list of rows and edits it in place, so
 * every change lands in the root element shared with the screen that opened it. Clicking a row
 * toggles a boolean, opens another TreeScreen for a nested object or array, or opens ValueScreen
 * for any other value. The side buttons open the full value editor or ask before deleting. New
 * entries go through NewValueScreen: objects add them by name and arrays append them.
 */
package dev.quarorix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TreeScreen extends StudioScreen {
    private final Screen parent;
    private final JsonElement root;
    /**
     * Zero-based page index. init clamps it whenever the key list shrinks.
     */
    private int page;
    /**
     * Name for the next object field. It is kept outside the widgets so it survives rebuilds.
     */
    private String newKey = "new_field";

    public TreeScreen(Screen parent, String label, JsonElement root) {
        super("Параметры / " + label);
        this.parent = parent;
        this.root = root;
    }

    /**
     * Array elements are listed by their indices as strings, and the accessors below parse them
     * back. An array of three elements gives the keys 0, 1 and 2.
     */
    private List<String> keys() {
        if (root.isJsonObject()) return new ArrayList<>(root.getAsJsonObject().keySet());
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < root.getAsJsonArray().size(); i++) keys.add(Integer.toString(i));
        return keys;
    }

    private JsonElement get(String key) {
        return root.isJsonObject()
                ? root.getAsJsonObject().get(key)
                : root.getAsJsonArray().get(Integer.parseInt(key));
    }

    private void set(String key, JsonElement value) {
        if (root.isJsonObject()) {
            root.getAsJsonObject().add(key, value);
        } else {
            root.getAsJsonArray().set(Integer.parseInt(key), value);
        }
    }

    private void remove(String key) {
        if (root.isJsonObject()) {
            root.getAsJsonObject().remove(key);
        } else {
            // Removing an array element shifts later indices down. The rows are rebuilt from
            // keys() when the confirm dialog returns to this screen.
            root.getAsJsonArray().remove(Integer.parseInt(key));
        }
    }

    @Override
    protected void init() {
        super.init();
        List<String> keys = keys();
        int rowHeight = 25;
        // Number of rows that fit between the header and the bottom controls, at least one. For
        // height 260 this is (260 - 135) / 25 = 5.
        int rows = Math.max(1, (height - 135) / rowHeight);
        // Keeps page on the last non-empty page. With 12 keys and 5 rows the last page is 11 / 5 =
        // 2. With no keys, (-1) / 5 truncates to 0.
        page = Math.min(page, Math.max(0, (keys.size() - 1) / rows));
        for (int i = page * rows; i < Math.min(keys.size(), (page + 1) * rows); i++) {
            String k = keys.get(i);
            JsonElement v = get(k);
            // i % rows gives the row's position within the current page.
            int y = 41 + i % rows * rowHeight;
            String summary = v.isJsonObject()
                    ? "{ " + v.getAsJsonObject().size() + " полей }"
                    : v.isJsonArray()
                            ? "[ " + v.getAsJsonArray().size() + " элементов ]"
                            : v.toString();
            button(fit(label(k) + " = " + summary, span - 77), left, y, span - 68, () -> {
                // v is captured when the row is built, so the widgets are rebuilt after a toggle.
                // Without the rebuild, a second click would negate the stale value and write the
                // same boolean again.
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                    set(k, new JsonPrimitive(!v.getAsBoolean()));
                    rebuildWidgets();
                } else if (v.isJsonObject() || v.isJsonArray()) {
                    minecraft.setScreen(new TreeScreen(this, k, v));
                } else {
                    minecraft.setScreen(new ValueScreen(this, k, v, value -> set(k, value)));
                }
            });
            button("…", right - 64, y, 29, () -> minecraft.setScreen(new ValueScreen(this, k, v, value -> set(k, value))));
            // The confirm callback returns to this screen in both cases, and showing the screen
            // again rebuilds the rows.
            button("×", right - 31, y, 31, () -> minecraft.setScreen(new ConfirmScreen(ok -> {
                if (ok) remove(k);
                minecraft.setScreen(this);
            }, Component.literal("Удалить параметр?"), Component.literal(k))));
        }
        if (root.isJsonObject()) {
            EditBox name = field(newKey, "Имя нового поля", left, height - 84, span - 116);
            name.setResponder(s -> newKey = s);
        }
        // Without a name box, arrays put this button at the left edge instead.
        button("+ Добавить", root.isJsonObject() ? right - 110 : left, height - 84, 110, () -> {
            // Objects need a non-blank, unused name. Arrays ignore newKey and append.
            if (root.isJsonObject() && (newKey.isBlank() || root.getAsJsonObject().has(newKey))) {
                message("Введите новое уникальное имя поля.", true);
                return;
            }
            // Fixes the field name at click time for the callback that runs after the value is
            // entered.
            String captured = newKey;
            minecraft.setScreen(new NewValueScreen(this, value -> {
                if (root.isJsonObject()) {
                    root.getAsJsonObject().add(captured, value);
                } else {
                    root.getAsJsonArray().add(value);
                }
            }));
        });
        button("<", left, height - 59, 30, () -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        });
        button(">", left + 34, height - 59, 30, () -> {
            if ((page + 1) * rows < keys.size()) {
                page++;
                rebuildWidgets();
            }
        });
        message("Нажмите поле для изменения. … открывает значение целиком. Изменения пока в черновике.", false);
        button("Готово", right - 80, height - 25, 80, this::onClose);
    }

    /**
     * Maps known recipe keys to display labels, most of which keep the raw key in parentheses. Any
     * other key is shown unchanged.
     */
    private static String label(String key) {
        return switch (key) {
            case "type" -> "Тип (type)";
            case "ingredients", "ingredient" -> "Ингредиенты (" + key + ")";
            case "result", "results" -> "Результат (" + key + ")";
            case "count" -> "Количество (count)";
            case "amount" -> "Объём (amount)";
            case "chance" -> "Шанс / вес (chance)";
            case "time", "processing_time", "cookingtime" -> "Время, тики (" + key + ")";
            case "heat_requirement" -> "Нагрев (heat_requirement)";
            case "experience" -> "Опыт (experience)";
            case "sequence" -> "Этапы (sequence)";
            case "loops" -> "Повторы (loops)";
            case "transitional_item" -> "Промежуточный предмет";
            case "colors" -> "Пигменты (colors)";
            case "tier" -> "Уровень (tier)";
            case "accept_mirrored" -> "Зеркальная схема";
            case "required_advancement" -> "Нужное достижение";
            case "disable_yield_upgrades" -> "Отключить усиление выхода";
            default -> key;
        };
    }

    /**
     * Goes back to the opening screen instead of leaving the UI. Edits are already written into
     * root.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
