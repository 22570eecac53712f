/*
 * Base for the mod's screens: on each init it computes a centred content column, it offers helpers
 * for 20-pixel-high buttons and text fields, and it draws a dark backdrop, a title bar and a
 * one-line status message. Subclasses call super.init() before using left, right or span, and call
 * super.render first so their own text is drawn over the backdrop.
 */
package dev.quarorix.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class StudioScreen extends Screen {
    /**
     * Content column bounds; span is capped at 850 pixels and leaves a 12-pixel margin on each
     * side of narrower windows.
     */
    protected int left, right, span;
    protected String status = "";
    protected boolean failure;

    protected StudioScreen(String title) { super(Component.literal(title)); }

    @Override
    protected void init() {
        // Width 500 gives span 476, left 12, right 488; width 1000 gives span 850, left 75.
        span = Math.min(width - 24, 850);
        left = (width - span) / 2;
        right = left + span;
    }

    protected Button button(String label, int x, int y, int width, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(label), button -> action.run()).bounds(x, y, width, 20).build());
    }

    protected EditBox field(String value, String hint, int x, int y, int width) {
        EditBox field = new EditBox(font, x, y, width, 20, Component.literal(hint));
        // The limit is set before setValue so long values are not cut; callers may lower it
        // afterwards, as TransferScreen does.
        field.setMaxLength(24000);
        field.setValue(value);
        addRenderableWidget(field);
        return field;
    }

    protected String fit(String value, int width) {
        // Negative widths are clamped to zero, which returns an empty string.
        return font.plainSubstrByWidth(value, Math.max(0, width));
    }

    /**
     * The status stays until replaced; error selects red text instead of green.
     */
    protected void message(String text, boolean error) { status = text; failure = error; }

    /**
     * Empty so the default background is not drawn; render paints its own full-screen fill
     * instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF5111720);
        graphics.fill(left - 6, 8, right + 6, 31, 0xFF263844);
        graphics.fill(left - 6, 8, left - 3, 31, 0xFFD5A46B);
        graphics.drawString(font, title, left + 3, 16, 0xFFF4E2C8, false);
        // Called after the fills so the widgets appear on top of the title bar and backdrop.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!status.isEmpty()) {
            graphics.drawString(font, fit(status, span), left, height - 38, failure ? 0xFFFF8C88 : 0xFF8CD8B5, false);
            // Full status text as a tooltip over the possibly truncated line.
            if (mouseY >= height - 40 && mouseY < height - 25)
                graphics.renderTooltip(font, font.split(Component.literal(status), Math.min(span, 450)), mouseX, mouseY);
        }
    }
}
