/*
 * Offers a menu of JSON value kinds to add. Booleans and empty containers go straight to accept
 * and back to the parent, while text, numbers and pasted JSON open a ValueScreen seeded with a
 * starting value. Follow-up screens receive parent, not this menu, as the screen to return to.
 */
package dev.quarorix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class NewValueScreen extends StudioScreen {
    private final Screen parent; private final Consumer<JsonElement> accept;
    public NewValueScreen(Screen parent, Consumer<JsonElement> accept) { super("Добавить значение / Выберите вид"); this.parent = parent; this.accept = accept; }
    @Override protected void init() {
        super.init();
        button("Текст или ID", left, 43, span / 2 - 3, () -> edit(new JsonPrimitive("")));
        button("Число", left + span / 2 + 3, 43, span / 2 - 3, () -> edit(new JsonPrimitive(1)));
        button("Да / true", left, 69, span / 2 - 3, () -> finish(new JsonPrimitive(true)));
        button("Нет / false", left + span / 2 + 3, 69, span / 2 - 3, () -> finish(new JsonPrimitive(false)));
        button("Объект: набор полей", left, 95, span / 2 - 3, () -> finish(new JsonObject()));
        button("Список элементов", left + span / 2 + 3, 95, span / 2 - 3, () -> finish(new JsonArray()));
        // Opens the item picker with tags allowed and wraps the picked id with
        // EditorScreen.ingredient before passing it to accept. The picker then returns to the
        // parent itself.
        button("Ингредиент: предмет / тег", left, 121, span, () -> minecraft.setScreen(new ItemPickerScreen(parent, true, id -> accept.accept(EditorScreen.ingredient(id)))));
        // Pasted JSON starts from an empty object.
        button("Вставить JSON", left, 147, span, () -> edit(new JsonObject()));
        button("Отмена", right - 70, height - 25, 70, this::onClose);
    }
    private void edit(JsonElement value) { minecraft.setScreen(new ValueScreen(parent, "Новое значение", value, accept)); }
    private void finish(JsonElement value) { accept.accept(value); minecraft.setScreen(parent); }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
