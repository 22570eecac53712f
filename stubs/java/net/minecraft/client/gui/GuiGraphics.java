// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (not the game): draws a frame into an image of the
// window with Java2D (gui scale and pose stack applied), and keeps every text drawn with its gui position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** A text drawn in this frame, at its gui position. */
    public record Text(String text, int x, int y) {}

    private static final java.awt.Font FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private final PoseStack pose = new PoseStack();
    private final BufferedImage image;
    private final Graphics2D g;
    private final double scale;
    private final List<Text> texts = new ArrayList<>();
    private final Deque<Shape> scissors = new ArrayDeque<>();

    public GuiGraphics(BufferedImage image, double scale) {
        this.image = image;
        this.scale = scale;
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(FONT);
        g.scale(scale, scale);
    }

    public PoseStack pose() { return pose; }
    public BufferedImage image() { return image; }
    public List<Text> texts() { return texts; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        float[] p = pose.plane();
        g.setColor(new Color(color, true));
        g.fill(new java.awt.geom.Rectangle2D.Float(p[0] + p[2] * Math.min(x1, x2), p[1] + p[3] * Math.min(y1, y2),
                p[2] * Math.abs(x2 - x1), p[3] * Math.abs(y2 - y1)));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Text with no alpha is drawn opaque, as the game does; the font advances 6 gui pixels a character. */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Unlike the game's drawString, which returns an int, this one returns nothing.
        float[] p = pose.plane();
        float px = p[0] + p[2] * x, py = p[1] + p[3] * y;
        texts.add(new Text(text, Math.round(px), Math.round(py)));
        Graphics2D t = (Graphics2D) g.create();
        t.translate(px, py);
        t.scale(p[2], p[3]);
        if (shadow) {
            t.setColor(new Color(0xFF3F3F3F, true));
            t.drawString(text, 1, 9);
        }
        t.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        t.drawString(text, 0, 8);
        t.dispose();
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) { drawString(font, text.getString(), x, y, color, shadow); }
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { drawString(font, text.text(), x, y, color, shadow); }

    /**
     * The game shows a Component tooltip as one unwrapped line; this stub first wraps it at 400
     * gui pixels.
     */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { renderTooltip(font, font.split(text, 400), mouseX, mouseY); }

    /** A dark box right of the pointer with one line a row. */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        int width = lines.stream().mapToInt(line -> font.width(line.text())).max().orElse(0);
        // The box always sits 12 right of and 12 above the pointer. The game moves it to stay on
        // screen, and this stub never does.
        int x = mouseX + 12, y = mouseY - 12;
        fill(x - 3, y - 3, x + width + 3, y + lines.size() * 10 + 1, 0xF0100010);
        renderOutline(x - 3, y - 3, width + 6, lines.size() * 10 + 4, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
    }

    /** An item is a placeholder square labelled with the start of its name; the texts keep its ID. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        renderOutline(x, y, 16, 16, 0xFF373737);
        int texts = this.texts.size();
        pose.pushPose();
        pose.translate(x + 1, y + 4, 0);
        pose.scale(0.5f, 0.5f, 1);
        drawString(null, id.substring(id.indexOf(':') + 1, Math.min(id.length(), id.indexOf(':') + 6)), 0, 0, 0xFF000000, false);
        pose.popPose();
        this.texts.set(texts, new Text("[" + id + "]", this.texts.get(texts).x(), this.texts.get(texts).y()));
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        // Only the count or the given text is drawn. The game also draws the durability bar and
        // the cooldown overlay, which this stub leaves out.
        if (text != null) drawString(font, text, x + 17 - font.width(text), y + 9, 0xFFFFFFFF, true);
        else if (stack.getCount() > 1) drawString(font, Integer.toString(stack.getCount()), x + 17 - font.width(Integer.toString(stack.getCount())), y + 9, 0xFFFFFFFF, true);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(g.getClip() == null ? new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight()) : g.getClip());
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * With no scissor enabled, this clears the clip, where the game throws on the empty stack.
     */
    public void disableScissor() { g.setClip(scissors.isEmpty() ? null : scissors.pop()); }
}
