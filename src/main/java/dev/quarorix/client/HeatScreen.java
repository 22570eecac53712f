/*
 * Sets the heat settings of a recipe JSON in one of two modes chosen by fuel(). Fuel recipes get a
 * boolean superheated flag and, if one is already present, a burn time. Other recipes get a
 * heat_requirement of none, heated or superheated. The buttons write to the JSON as soon as they
 * are pressed. render reads the JSON every frame to show the current choice, and onClose checks
 * the burn time before returning to the parent.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class HeatScreen extends StudioScreen {
    private final Screen parent;
    private final JsonObject json;
    private EditBox time;

    public HeatScreen(Screen parent, JsonObject json) {
        super("Нагрев");
        this.parent = parent;
        this.json = json;
    }

    /**
     * True when either heat key is already present or the type is one of the three listed; a
     * missing type counts as an empty string and matches none of them.
     */
    public static boolean supports(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        return json.has("heat_requirement") || json.has("superheated")
                || List.of("create:mixing", "create:compacting", "createaddition:liquid_burning").contains(type);
    }

    /**
     * The superheated key on its own selects fuel mode whatever the type is; without it, only the
     * liquid burning type does.
     */
    private boolean fuel() {
        return json.has("superheated") || json.has("type") && json.get("type").getAsString().equals("createaddition:liquid_burning");
    }

    @Override
    protected void init() {
        super.init();
        if (fuel()) {
            button("Нагрев", left, 70, 130, () -> json.addProperty("superheated", false));
            button("Перегрев", left + 136, 70, 130, () -> json.addProperty("superheated", true));
            // The burn-time field exists only when burn_time is already in the JSON; otherwise
            // time stays null and onClose skips the check.
            if (json.has("burn_time")) {
                time = field(json.get("burn_time").getAsString(), "Время горения в тиках", left, 130, 130);
            }
        } else {
            List<String> values = List.of("none", "heated", "superheated");
            List<String> names = List.of("Без нагрева", "Нагрев", "Перегрев");
            for (int i = 0; i < values.size(); i++) {
                String value = values.get(i);
                // value is captured per iteration, so each button writes its own level.
                button(names.get(i), left, 70 + i * 26, 160, () -> json.addProperty("heat_requirement", value));
            }
        }
        button("Готово", right - 80, height - 25, 80, this::onClose);
        message("Изменения применяются после сохранения рецепта.", false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // In fuel mode a missing superheated key reads as "Нагрев"; an unknown or missing
        // heat_requirement falls back to "Без нагрева".
        String mode = fuel()
                ? json.has("superheated") && json.get("superheated").getAsBoolean() ? "Перегрев" : "Нагрев"
                : switch (json.has("heat_requirement") ? json.get("heat_requirement").getAsString() : "none") {
            case "heated" -> "Нагрев";
            case "superheated" -> "Перегрев";
            default -> "Без нагрева";
        };
        graphics.drawString(font, (fuel() ? "Топливо даёт: " : "Рецепт требует: ") + mode, left, 44, 0xFFE9E9E9, false);
        if (time != null) graphics.drawString(font, "Время горения, тики (20 тиков = 1 секунда)", left, 114, 0xFF98ACB7, false);
    }

    @Override
    public void onClose() {
        // A burn time such as "0" or "1.5" shows an error and keeps the screen open, while "200"
        // is stored as a number.
        if (time != null) {
            try {
                int value = Integer.parseInt(time.getValue());
                if (value <= 0) throw new NumberFormatException();
                json.addProperty("burn_time", value);
            } catch (NumberFormatException e) {
                message("Время горения должно быть целым числом больше 0", true);
                return;
            }
        }
        minecraft.setScreen(parent);
    }
}
