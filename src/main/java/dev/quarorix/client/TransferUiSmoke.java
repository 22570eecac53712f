/*
 * Runs an automated client-side smoke test of the recipe studio's transfer flow as a stage machine
 * that advances on repeated tick calls. It opens the library, exports changes under a random name,
 * previews and applies an import, checks the client's recipe manager, then restores two recipes on
 * the server. The static fields carry progress from one call to the next. Server round trips set
 * waiting so that no stage moves on until the reply arrives. A failure or the timeout logs a fail
 * marker and stops the client, and success logs a pass marker and stops it.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;

import dev.quarorix.QuaroRix;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class TransferUiSmoke {
    /**
     * Current step of the switch below. It advances only after that step's action has been issued,
     * so a stage that returns early is retried on the next throttled pass.
     */
    private static int stage;
    /**
     * Counts throttled passes, including passes spent waiting. Past 250 passes, about 75 seconds
     * at 300 ms each, the run fails.
     */
    private static int ticks;
    private static long next;
    /**
     * Server revision from the latest reply. Each restore request sends it, and each reply
     * replaces it.
     */
    private static long revision;
    /**
     * True while a request is in flight. It is set before sending and cleared only in the reply
     * callback.
     */
    private static boolean waiting;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing runs without a player, while a loading overlay is shown, or before the deadline.
        if (mc.player == null
                || mc.getOverlay() != null
                || System.nanoTime() < next) {
            return;
        }
        // The next check is scheduled before any stage work, so the early returns below still wait
        // 300 ms before the next poll.
        next = System.nanoTime() + 300_000_000L;
        try {
            ticks++;
            if (ticks > 250) {
                throw new AssertionError("Transfer UI timeout at " + stage);
            }
            if (waiting) {
                return;
            }
            switch (stage) {
                case 0 -> {
                    mc.setScreen(new LibraryScreen());
                    stage++;
                }
                case 1 -> {
                    // Stages 1, 3, 4 and 6 poll the status text of the open StudioScreen until it
                    // starts with the expected prefix. If another kind of screen is open, the cast
                    // throws into the catch and the run stops.
                    if (!((StudioScreen) mc.screen).status.startsWith("Найдено")) {
                        return;
                    }
                    click("Перенос");
                    stage++;
                }
                case 2 -> {
                    // The random suffix keeps each export name distinct between runs.
                    name("ui-export-" + UUID.randomUUID());
                    click("Экспорт изменений");
                    stage++;
                }
                case 3 -> {
                    if (!((StudioScreen) mc.screen).status.startsWith("Сохранено на сервере")) {
                        return;
                    }
                    name("ui-transfer-fixture");
                    click("Проверить импорт");
                    stage++;
                }
                case 4 -> {
                    if (!((StudioScreen) mc.screen).status.startsWith("Проверено")) {
                        return;
                    }
                    capture("recipe-studio-transfer-preview.png");
                    stage++;
                }
                case 5 -> {
                    click("Применить импорт");
                    stage++;
                }
                case 6 -> {
                    if (!((StudioScreen) mc.screen).status.startsWith("Импорт применён")) {
                        return;
                    }
                    // The applied import must have changed oak_planks to yield 3 diamonds and
                    // removed birch_planks. Both are read from the client's recipe manager, so
                    // these checks prove the server's change reached the client.
                    ItemStack result = mc.level
                            .getRecipeManager()
                            .byKey(ResourceLocation.parse("minecraft:oak_planks"))
                            .orElseThrow()
                            .value()
                            .getResultItem(mc.level.registryAccess());
                    if (!result.is(Items.DIAMOND) || result.getCount() != 3) {
                        throw new AssertionError("Imported result not synchronized");
                    }
                    if (mc.level
                            .getRecipeManager()
                            .byKey(ResourceLocation.parse("minecraft:birch_planks"))
                            .isPresent()) {
                        throw new AssertionError("Disabled recipe still present");
                    }
                    capture("recipe-studio-transfer-applied.png");
                    // The list reply only supplies the current revision that the first restore
                    // needs.
                    waiting = true;
                    JsonObject request = StudioClient.action("list");
                    StudioClient.request(request, reply -> {
                        revision = reply.get("revision").getAsLong();
                        waiting = false;
                        stage++;
                    });
                }
                // Stage 7 restores oak_planks and stage 8 restores birch_planks. Each request uses
                // the revision returned by the previous reply.
                case 7, 8 -> {
                    waiting = true;
                    JsonObject request = StudioClient.action("restore");
                    request.addProperty("revision", revision);
                    request.addProperty(
                            "id", stage == 7 ? "minecraft:oak_planks" : "minecraft:birch_planks");
                    StudioClient.request(request, reply -> {
                        // An error reply stops the client but leaves waiting true, so no later
                        // stage runs.
                        if (reply.get("kind").getAsString().equals("error")) {
                            QuaroRix.LOG.error("TRANSFER_UI_SMOKE_FAIL: {}", reply);
                            mc.stop();
                            return;
                        }
                        revision = reply.get("revision").getAsLong();
                        waiting = false;
                        stage++;
                    });
                }
                case 9 -> {
                    QuaroRix.LOG.info(
                            "RECIPE_STUDIO_TRANSFER_UI_SMOKE_PASS: export, preview, apply, "
                                    + "recipe sync, restore");
                    mc.stop();
                    // Moving to stage 10 lands on the empty default, so later calls only count
                    // passes.
                    stage++;
                }
                default -> {}
            }
        } catch (Throwable e) {
            QuaroRix.LOG.error("TRANSFER_UI_SMOKE_FAIL stage=" + stage, e);
            mc.stop();
        }
    }

    /**
     * Writes into the first EditBox among the screen's children, so this depends on the name field
     * being the first text field the screen adds.
     */
    private static void name(String value) {
        Minecraft.getInstance().screen
                        .children()
                        .stream()
                        .filter(EditBox.class::isInstance)
                        .map(EditBox.class::cast)
                        .findFirst()
                        .orElseThrow()
                .setValue(value);
    }

    /**
     * Clicks the first button whose text exactly equals label, at its centre with the left mouse
     * button, through the screen's own click dispatch. For a button at x 10 with width 100, the
     * click lands at x 60.0. A missing button throws, and a disabled button fails the test instead
     * of being clicked silently.
     */
    private static void click(String label) {
        Screen screen = Minecraft.getInstance().screen;
        Button button = screen.children()
                .stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label))
                .findFirst()
                .orElseThrow();
        if (!button.active) {
            throw new AssertionError("Button disabled: " + label);
        }
        screen.mouseClicked(button.getX() + button.getWidth() / 2D, button.getY() + button.getHeight() / 2D, 0);
    }

    /**
     * Saves the main render target under the game directory with the given file name and ignores
     * the chat message callback.
     */
    private static void capture(String filename) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, filename, mc.getMainRenderTarget(), c -> {});
    }
}
