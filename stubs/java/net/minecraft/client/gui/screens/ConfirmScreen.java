// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen (not the game): a question with Yes and No buttons that answer the callback; Escape answers No.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        int y = height / 2 + 20;
        addRenderableWidget(Button.builder(Component.literal("Yes"), button -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), button -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, (width - font.width(title.getString())) / 2, height / 2 - 30, 0xFFFFFFFF, true);
        // The message is drawn as one centred line, not wrapped over several lines as in the game.
        graphics.drawString(font, message, (width - font.width(message.getString())) / 2, height / 2 - 10, 0xFFFFFFFF, true);
    }

    @Override public void onClose() { callback.accept(false); }
}
