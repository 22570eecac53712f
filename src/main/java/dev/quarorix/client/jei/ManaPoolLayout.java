/*
 * Lays out the editor panel for recipes whose "type" is the mana infusion type, which supports()
 * detects. Three slot descriptors bind the "input", "output" and "catalyst" keys. draw() paints a
 * fixed 118-pixel-tall panel and hands each slot's 18×18 rectangle to the caller's callback, which
 * renders or hit-tests it.
 */
package dev.quarorix.client.jei;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.quarorix.SlotDocument;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

final class ManaPoolLayout {
    static final int HEIGHT = 118;
    static final SlotDocument.Slot INPUT = new SlotDocument.Slot(List.of("input"), false, false);
    static final SlotDocument.Slot OUTPUT = new SlotDocument.Slot(List.of("output"), true, false);
    static final SlotDocument.Slot CATALYST = new SlotDocument.Slot(List.of("catalyst"), false, false);

    static boolean supports(JsonObject json) {
        return json.has("type") && json.get("type").getAsString().equals("botania:mana_infusion");
    }

    /**
     * An empty catalyst is written as a block entry naming air.
     */
    static JsonElement emptyCatalyst() {
        JsonObject value = new JsonObject();
        value.addProperty("type", "botania:block");
        value.addProperty("block", "minecraft:air");
        return value;
    }

    /**
     * The three known slots get fixed labels; any other slot falls back to its own label().
     */
    static String label(SlotDocument.Slot slot) {
        if (slot.equals(INPUT)) return "Предмет: расходуется при крафте";
        if (slot.equals(OUTPUT)) return "Результат";
        if (slot.equals(CATALYST)) return "Катализатор: блок под бассейном, не расходуется; ПКМ — убрать";
        return slot.label();
    }

    static void draw(GuiGraphics g, int x, int y, int width, JsonObject json,
                     BiConsumer<Rect2i, SlotDocument.Slot> slot) {
        Font font = Minecraft.getInstance().font;
        g.renderOutline(x, y, width, HEIGHT, 0xFF858585);
        g.drawString(font, "Бассейн маны", x + (width - font.width("Бассейн маны")) / 2,
                y + 5, 0xFF244C42, false);
        // Input and output centre on the quarter and three-quarter points. With width 160, the
        // input slot spans x+31 to x+49 and the output spans x+111 to x+129.
        int in = x + width / 4;
        int out = x + width * 3 / 4;
        g.drawString(font, "Предмет", in - 20, y + 21, 0xFF333333, false);
        g.drawString(font, "Результат", out - 24, y + 21, 0xFF333333, false);
        slot.accept(new Rect2i(in - 9, y + 33, 18, 18), INPUT);
        slot.accept(new Rect2i(out - 9, y + 33, 18, 18), OUTPUT);
        g.drawString(font, "→", x + width / 2 - 3, y + 38, 0xFF244C42, false);
        g.drawString(font, "Катализатор под бассейном", x + 7, y + 58, 0xFF333333, false);
        Rect2i catalyst = new Rect2i(x + 8, y + 71, 18, 18);
        slot.accept(catalyst, CATALYST);
        // The outline sits one pixel outside the 18-pixel slot, hence 20×20.
        g.renderOutline(catalyst.getX() - 1, catalyst.getY() - 1, 20, 20, 0xFF447AA0);
        // A null catalyst shows a "+" in the slot and a hint that one can be added.
        boolean empty = CATALYST.get(json).isJsonNull();
        if (empty) g.drawString(font, "+", x + 13, y + 76, 0xFFFFFFFF, false);
        g.drawString(font, empty ? "Не нужен · можно добавить" : "Не расходуется",
                x + 32, y + 77, 0xFF333333, false);
        // Mana shows "?" unless "mana" is a primitive. The line is cut to the width minus 16 so it
        // keeps 8 pixels inside the outline on each side.
        String mana = json.has("mana") && json.get("mana").isJsonPrimitive()
                ? json.get("mana").getAsString() : "?";
        g.drawString(font, font.plainSubstrByWidth("Мана: " + mana, width - 16), x + 8, y + 102,
                0xFF244C42, false);
    }
}
