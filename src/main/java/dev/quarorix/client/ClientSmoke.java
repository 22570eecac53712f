/*
 * Runs an automated interface check through a per-tick hook. Once the start condition is met, it
 * builds a sample mechanical-crafting draft and opens it in the editor. At fixed tick counts it
 * then switches screens and takes screenshots, and finally it logs a pass marker and stops the
 * client. All state is static, so tick must be called once per client tick for the timeline to
 * advance.
 */
package dev.quarorix.client;

import dev.quarorix.RecipeDraft;
import dev.quarorix.QuaroRix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;

final class ClientSmoke {
    /**
     * -1 means not started yet; after that it counts ticks since the editor was opened.
     */
    private static int ticks = -1;
    private static EditorScreen editor;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (ticks < 0) {
            // With the quarorix.networkSmoke property it waits for a player; otherwise it
            // waits for the title screen. In both cases it waits while an overlay is shown.
            if ((Boolean.getBoolean("quarorix.networkSmoke") ? mc.player == null : !(mc.screen instanceof TitleScreen)) || mc.getOverlay() != null) return;
            ticks = 0;
            // Fills rows 0 and 2 with iron ingots across x 0 to 7 and row 1 with two cogwheels
            // followed by sticks; rows 3 and 4 hold only three items each.
            RecipeDraft draft = new RecipeDraft("server:custom_mechanism", RecipeDraft.shapedTemplate("create:mechanical_crafting"), true, 0);
            for (int x = 0; x < 8; x++) {
                draft.setCell(x, 0, RecipeDraft.item("minecraft:iron_ingot"));
                draft.setCell(x, 2, RecipeDraft.item("minecraft:iron_ingot"));
                draft.setCell(x, 1, RecipeDraft.item(x < 2 ? "create:cogwheel" : "minecraft:stick"));
            }
            draft.setCell(0, 3, RecipeDraft.item("minecraft:iron_ingot"));
            draft.setCell(1, 3, RecipeDraft.item("minecraft:amethyst_shard"));
            draft.setCell(2, 3, RecipeDraft.item("minecraft:iron_pickaxe"));
            for (int x = 0; x < 3; x++) draft.setCell(x, 4, RecipeDraft.item("minecraft:iron_ingot"));
            draft.json.add("result", RecipeDraft.stack("create:precision_mechanism"));
            editor = new EditorScreen(new LibraryScreen(), draft, false);
            mc.setScreen(editor);
        }
        // Timeline: screenshots at 60, 120 and 180; the tree screen opens at 80 and the item
        // picker at 140; stop at 220.
        ticks++;
        if (ticks == 60) capture("recipe-studio-grid.png");
        // The tree screen shows the draft's JSON and has the editor as its parent.
        if (ticks == 80) { mc.setScreen(new TreeScreen(editor, "рецепт", editor.draft.json)); }
        if (ticks == 120) capture("recipe-studio-fields.png");
        // The picker callback ignores the chosen id, because the screen is opened only for its
        // screenshot.
        if (ticks == 140) { mc.setScreen(new ItemPickerScreen(editor, true, id -> {})); }
        if (ticks == 180) capture("recipe-studio-items.png");
        if (ticks == 220) { QuaroRix.LOG.info("RECIPE_STUDIO_UI_SMOKE_PASS"); mc.stop(); }
    }

    private static void capture(String filename) {
        Minecraft mc = Minecraft.getInstance();
        // The file is written under the game directory, and the callback logs the message returned
        // by the grab.
        Screenshot.grab(mc.gameDirectory, filename, mc.getMainRenderTarget(), c -> QuaroRix.LOG.info("Screenshot: {}", c.getString()));
    }
}
