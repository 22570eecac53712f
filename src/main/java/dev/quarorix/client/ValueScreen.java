/*
 * Edits one JSON value as text and passes the result to the accept callback only after the user
 * confirms and the text is accepted. String values are edited without quotes and always come back
 * as strings, whatever is typed. Any other value is shown as JSON and parsed back through
 * JsonSafety. Cancel or close returns to the parent without calling accept.
 */
package dev.quarorix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.quarorix.JsonSafety;
import dev.quarorix.RecipeStore;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ValueScreen extends StudioScreen {
    private final Screen parent;
    private final Consumer<JsonElement> accept;
    private final boolean textMode;
    /**
     * Current editor text, kept across init calls so that a resize or a return from the item
     * picker keeps it. The picker's choice reaches the box through setValue on the next init.
     */
    private String text;
    private MultiLineEditBox edit;

    public ValueScreen(Screen parent, String name, JsonElement value, Consumer<JsonElement> accept) {
        super("Параметр / " + name);
        this.parent = parent;
        this.accept = accept;
        textMode = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
        text = textMode ? value.getAsString() : RecipeStore.GSON.toJson(value);
    }

    @Override
    protected void init() {
        super.init();
        edit = new MultiLineEditBox(font, left, 44, span, Math.max(30, height - 124),
                Component.literal("Значение"), Component.literal("Значение"));
        edit.setValue(text);
        edit.setValueListener(s -> text = s);
        addRenderableWidget(edit);
        if (textMode) {
            button("Выбрать предмет / тег", left, height - 67, Math.min(190, span - 90),
                    () -> minecraft.setScreen(new ItemPickerScreen(this, true, value -> text = value)));
        }
        message(textMode
                ? "Введите текст без кавычек. Можно вставить ID жидкости, тега, типа или предмета."
                : "Число, true/false, список [...] или объект {...}. Сложные значения доступны в JSON.", false);
        button("Готово", right - 146, height - 25, 72, () -> {
            try {
                // A parse failure shows its message and keeps this screen open with the text
                // unchanged.
                accept.accept(textMode ? new JsonPrimitive(text) : JsonSafety.parse(text, 24_000));
                minecraft.setScreen(parent);
            } catch (Exception e) {
                message(e.getMessage(), true);
            }
        });
        button("Отмена", right - 70, height - 25, 70, this::onClose);
        setInitialFocus(edit);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
