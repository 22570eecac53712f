// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen (not the game): the player's
// inventory screen, an empty panel here, with JEI's ingredient list at its right while JEI runs.
package net.minecraft.client.gui.screens.inventory;

import mezz.jei.library.StandInJei;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    public InventoryScreen(Player player) { super(Component.literal("Inventory")); }

    @Override
    protected void init() {
        if (StandInJei.runtime() != null) StandInJei.runtime().getIngredientListOverlay().widgets(this, (width + 176) / 2).forEach(this::addRenderableWidget);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill((width - 176) / 2, (height - 166) / 2, (width + 176) / 2, (height + 166) / 2, 0xFFC6C6C6);
        graphics.drawString(font, title.getString(), (width - 176) / 2 + 8, (height - 166) / 2 + 6, 0xFF404040, false);
        if (StandInJei.runtime() != null) StandInJei.runtime().getIngredientListOverlay().render(this, graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return StandInJei.runtime() != null && StandInJei.runtime().getIngredientListOverlay().mouseClicked(this, mouseX, mouseY, button)
                || super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Releases go only to JEI's overlay, since this panel has no slots; the game's inventory
     * screen also handles slot clicks and drags on release.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return StandInJei.runtime() != null && StandInJei.runtime().getIngredientListOverlay().mouseReleased(this, mouseX, mouseY, button);
    }
}
