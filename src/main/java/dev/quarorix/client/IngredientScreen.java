/*
 * Edits a private deep copy of an ingredient JSON and passes it to the accept callback only when
 * Done is pressed; Cancel and Escape return without calling it. Picking an id rewrites the copy
 * based on its current shape. Two other buttons open TreeScreen or ValueScreen on the copy. render
 * shows an icon and a shortened text preview of the copy each frame.
 */
package dev.quarorix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Композитный экран: выбор предмета/тега или JSON ингредиента. */
public final class IngredientScreen extends StudioScreen {
    private final Screen parent;
    private final Consumer<JsonElement> accept;
    private JsonElement value;

    public IngredientScreen(Screen parent, JsonElement value, Consumer<JsonElement> accept) {
        super("Настройка ингредиента");
        // The caller's JSON is left unchanged until accept is called with the edited copy.
        this.parent = parent; this.value = value.deepCopy(); this.accept = accept;
    }

    @Override protected void init() {
        super.init();
        // Fluid mode is inferred from the object having a "fluid" or an "amount" key.
        boolean fluid = value.isJsonObject() && (value.getAsJsonObject().has("fluid") || value.getAsJsonObject().has("amount"));
        // For items, a bare string stays a bare string, an object with an ingredient key has only
        // that key replaced, and any other shape is rebuilt by EditorScreen.ingredient while
        // keeping its count.
        button(fluid ? "Выбрать жидкость или тег" : "Выбрать предмет или тег", left, 43, span, () -> minecraft.setScreen(new ItemPickerScreen(this, true, fluid, id -> {
            if (fluid) {
                // The new fluid object keeps only amount; an id starting with "#" becomes a tag
                // with the hash removed, for example "#c:water" gives tag "c:water", and any other
                // id becomes a single fluid.
                JsonObject original = value.getAsJsonObject(); JsonObject replacement = new JsonObject();
                if (original.has("amount")) replacement.add("amount", original.get("amount"));
                if (id.startsWith("#")) { replacement.addProperty("type", "neoforge:tag"); replacement.addProperty("tag", id.substring(1)); }
                else { replacement.addProperty("type", "neoforge:single"); replacement.addProperty("fluid", id); }
                value = replacement;
            } else if (value.isJsonPrimitive()) value = new JsonPrimitive(id);
            else if (value.isJsonObject() && value.getAsJsonObject().has("ingredient")) value.getAsJsonObject().add("ingredient", EditorScreen.ingredient(id));
            else { JsonObject replacement = EditorScreen.ingredient(id); if (value.isJsonObject() && value.getAsJsonObject().has("count")) replacement.add("count", value.getAsJsonObject().get("count")); value = replacement; }
        })));
        button("Все параметры ингредиента", left, 105, span, () -> {
            // Objects and arrays go to the tree editor; a primitive goes to the value editor,
            // whose callback replaces the copy.
            if (value.isJsonObject() || value.isJsonArray()) minecraft.setScreen(new TreeScreen(this, "ингредиент", value));
            else minecraft.setScreen(new ValueScreen(this, "ингредиент", value, v -> value = v));
        });
        button("JSON / особый ингредиент", left, 130, span, () -> minecraft.setScreen(new ValueScreen(this, "ингредиент", value, v -> value = v)));
        message("Выбор предмета заменяет условие ингредиента. Особые условия редактируются в параметрах.", false);
        button("Готово", right - 146, height - 25, 72, () -> { accept.accept(value); minecraft.setScreen(parent); });
        button("Отмена", right - 70, height - 25, 70, this::onClose);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        graphics.renderItem(EditorScreen.icon(value), left + 3, 77);
        // fit shortens the serialized JSON to the width left beside the icon.
        graphics.drawString(font, fit(value.toString(), span - 30), left + 27, 81, 0xFFCCD8DF, false);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
