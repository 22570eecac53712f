/*
 * Runs a scripted end-to-end check of the recipe editor inside a running client. tick() is called
 * repeatedly, paces itself to one step per 50 ms, and performs fixed actions at chosen step
 * numbers. It opens recipes in the JEI recipes screen, clicks the editor button, and sends
 * synthetic hovers, drags and drops through the mouse handler. It then edits and saves the draft,
 * restores the recipe through server requests, and repeats output and input drops plus server
 * validation in two more categories. Static fields carry the screen, session, coordinates and
 * asynchronous reply results between steps, and any thrown error ends in fail(), which writes a
 * result file and stops the client.
 */
package dev.quarorix.client.jei;

import com.google.gson.JsonObject;

import dev.quarorix.RecipeDraft;
import dev.quarorix.QuaroRix;
import dev.quarorix.client.StudioClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.input.IRecipeFocusSource;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.lwjgl.glfw.GLFW;

public final class JeiSmoke {
    /**
     * Step counter; each action below is keyed to one exact value, so a new action needs an unused
     * number between its neighbours.
     */
    private static int tick;
    /**
     * Layout drawable built at step 1 for the first recipe.
     */
    private static IRecipeLayoutDrawable<?> layout;
    private static RecipesGui gui;
    /**
     * Editor session opened by the button; it is replaced at steps 350 and 480, so the following
     * steps act on the newest category.
     */
    private static JeiEditSession session;
    /**
     * Centre of the drop target in GUI-scaled coordinates, computed at step 100 and used by the
     * move at step 110.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Point 5 pixels inside the multi-ingredient slot, reused at step 85 to hover the same slot
     * again in editor mode.
     */
    private static int tagX;
    private static int tagY;
    private static String recipeId;
    /**
     * Set on success or failure; once true, every later tick() returns at once.
     */
    private static boolean finished;
    private static boolean restored;
    /**
     * Count of "validated" replies; step 540 waits for two, one per generic category.
     */
    private static int validated;
    /**
     * Passes spent in holds, shared by all three holds and never reset.
     */
    private static int held;
    /**
     * System.nanoTime value before which passes are skipped.
     */
    private static long nextTick;
    /**
     * Restore request built from the get reply; null until that reply arrives.
     */
    private static JsonObject cleanup;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Steps only count while a player exists, the JEI runtime is ready and no loading overlay
        // covers the screen; otherwise the counter does not advance.
        if (finished || mc.player == null || StudioJeiPlugin.runtime == null || mc.getOverlay() != null) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextTick) {
            return;
        }
        // A 50 ms spacing gives about 20 steps per second, so 600 held passes is roughly 30
        // seconds of waiting.
        nextTick = now + 50_000_000L;
        try {
            tick++;
            // Hold here until the get reply has built the restore (tick 270), the restore request
            // has confirmed the test recipe is back (tick 280) and both validations have answered
            // (tick 540); a hold of more than 600 passes is a timeout too.
            if (tick == 270 && cleanup == null || tick == 280 && !restored || tick == 540 && validated < 2) {
                // Stepping back keeps the counter one below, so the next pass tries the same tick
                // again instead of skipping past the hold.
                if (++held > 600) throw new AssertionError("UI smoke timeout");
                tick--;
                return;
            }
            if (tick == 1) {
                // GUI scale 2 is set first so the coordinates taken from JEI rectangles map to a
                // known pixel factor in move(); showRecipes then replaces the inventory screen,
                // and mc.screen is cast to the recipes screen.
                mc.options.guiScale().set(2);
                mc.resizeDisplay();
                mc.setScreen(new InventoryScreen(mc.player));
                IJeiRuntime runtime = StudioJeiPlugin.runtime;
                IRecipeCategory<?> category = runtime.getRecipeManager().createRecipeCategoryLookup().get()
                        .filter(current -> current.getRecipeType().getUid().toString().equals("create:mechanical_crafting"))
                        .findFirst().orElseThrow();
                // The recipe is picked by its id among the category's recipes; orElseThrow fails
                // the run if the category or recipe is absent.
                Object recipe = runtime.getRecipeManager().createRecipeLookup(category.getRecipeType()).get()
                        .filter(r -> r instanceof RecipeHolder<?> holder
                                && holder.id().toString().equals("create:mechanical_crafting/crushing_wheel"))
                        .findFirst().orElseThrow();
                check(recipe instanceof RecipeHolder, "Create category holds server recipe");
                recipeId = ((RecipeHolder<?>) recipe).id().toString();
                runtime.getRecipesGui().showRecipes((IRecipeCategory) category, List.of(recipe), List.of());
                gui = (RecipesGui) mc.screen;
                layout = (IRecipeLayoutDrawable<?>) runtime.getRecipeManager().createRecipeLayoutDrawable(
                        (IRecipeCategory) category, recipe,
                        runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup()).orElseThrow();
                QuaroRix.LOG.info("JEI_SMOKE_START {} client permission3={}", recipeId,
                        mc.player.hasPermissions(3));
            }
            if (tick == 40) {
                IRecipeLayoutDrawable<?> visible = JeiEditor.visibleLayouts().getFirst().getRecipeLayout();
                // A slot with more than one ingredient cycles through alternatives, which the tag
                // hover screenshots need. Its absolute position is the layout origin plus the slot
                // offset, nudged 5 pixels in so the pointer lands inside the slot.
                IRecipeSlotView slot = visible.getRecipeSlotsView().getSlotViews().stream()
                        .filter(s -> s.getAllIngredients().count() > 1).findFirst().orElseThrow();
                Rect2i area = ((IRecipeSlotDrawable) slot).getRect();
                tagX = visible.getRect().getX() + area.getX() + 5;
                tagY = visible.getRect().getY() + area.getY() + 5;
                move(tagX, tagY);
            }
            if (tick == 45) capture("jei-tag-hover-original.png");
            if (tick == 50) {
                // Adding 8 on both axes aims inside the button rectangle rather than at its
                // corner.
                Rect2i b = JeiEditor.button(gui);
                click(b.getX() + 8, b.getY() + 8);
            }
            if (tick == 80) {
                session = JeiEditor.active(gui);
                check(session != null, "button opened editor");
                check(StudioJeiPlugin.runtime.getIngredientListOverlay().isListDisplayed(), "JEI ingredient panel visible");
                capture("jei-editor.png");
                // Filtering by the diamond's display name narrows the ingredient panel, so the
                // scan at step 100 can find a diamond entry.
                StudioJeiPlugin.runtime.getIngredientFilter()
                        .setFilterText(new ItemStack(Items.DIAMOND).getHoverName().getString());
            }
            if (tick == 85) move(tagX, tagY);
            if (tick == 90) capture("jei-tag-hover-editor.png");
            if (tick == 100) {
                // The first target without a slot is the drop point; step 140 expects the drag to
                // land in grid cell 0,0.
                JeiEditSession.Target target = session.targets().stream()
                        .filter(t -> t.slot() == null).findFirst().orElseThrow();
                targetX = target.area().getX() + target.area().getWidth() / 2;
                targetY = target.area().getY() + target.area().getHeight() / 2;
                IRecipeFocusSource source = (IRecipeFocusSource) StudioJeiPlugin.runtime.getIngredientListOverlay();
                int[] pos = null;
                // Scans the area to the right of the recipes screen on a 2-pixel grid, from row 20
                // to 30 short of the bottom, stopping at the first point whose draggable
                // ingredient is a diamond. The +2 moves the pointer off the entry's edge.
                for (int y = 20; y < mc.getWindow().getGuiScaledHeight() - 30 && pos == null; y += 2) {
                    for (int x = gui.getArea().getX() + gui.getArea().getWidth() + 3;
                         x < mc.getWindow().getGuiScaledWidth(); x += 2) {
                        if (source.getDraggableIngredientUnderMouse(x, y).anyMatch(
                                i -> i.getTypedIngredient().getIngredient() instanceof ItemStack stack
                                        && stack.is(Items.DIAMOND))) {
                            pos = new int[]{x + 2, y + 2};
                            break;
                        }
                    }
                }
                check(pos != null, "diamond found in actual JEI panel");
                move(pos[0], pos[1]);
                // The press here, the move at 110 and the release at 125 give JEI a real drag,
                // with frames rendered in between.
                press(GLFW.GLFW_PRESS);
                QuaroRix.LOG.info("JEI_SMOKE_DRAG_START {},{} -> {},{}", pos[0], pos[1], targetX, targetY);
            }
            if (tick == 110) move(targetX, targetY);
            if (tick == 120) capture("jei-drag.png");
            if (tick == 125) press(GLFW.GLFW_RELEASE);
            if (tick == 140) {
                check(session.draft.grid()[0][0].getAsJsonObject().get("item").getAsString()
                        .equals("minecraft:diamond"), "JEI mouse drag replaced grid ingredient");
                // Iron across columns 0 to 7 in rows 0 and 2, plus a diamond in row 4, gives a
                // shape 8 wide and 5 tall, which the screenshot at step 165 records; clearing the
                // filter restores the full panel.
                for (int col = 0; col < 8; col++) {
                    session.draft.setCell(col, 0, RecipeDraft.item("minecraft:iron_ingot"));
                    session.draft.setCell(col, 2, RecipeDraft.item("minecraft:iron_ingot"));
                }
                session.draft.setCell(0, 4, RecipeDraft.item("minecraft:diamond"));
                session.draft.json.add("result", RecipeDraft.stack("create:precision_mechanism"));
                StudioJeiPlugin.runtime.getIngredientFilter().setFilterText("");
            }
            if (tick == 165) capture("jei-mechanical-8x5.png");
            if (tick == 175) session.save();
            if (tick == 250) {
                // After saving, the editor must be closed and no longer busy. The client's own
                // recipe manager then shows whether the server's change was synced back, by
                // comparing the result item with the registry entry.
                check(!session.busy && JeiEditor.active(gui) == null, "JEI save completed");
                RecipeHolder<?> updated = mc.level.getRecipeManager()
                        .byKey(ResourceLocation.parse(recipeId)).orElseThrow();
                check(updated.value().getResultItem(mc.level.registryAccess()).getItem()
                        == BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:precision_mechanism")),
                        "edited output synchronized");
                capture("jei-saved.png");
                // The get reply supplies the current revision, which the restore request carries;
                // the hold at 270 waits for it.
                JsonObject request = StudioClient.action("get");
                request.addProperty("id", recipeId);
                StudioClient.request(request, reply -> {
                    JsonObject restore = StudioClient.action("restore");
                    restore.addProperty("id", recipeId);
                    restore.add("revision", reply.get("revision"));
                    cleanup = restore;
                });
            }
            // The hold above keeps this tick until the get reply has arrived.
            if (tick == 270 && cleanup != null) {
                StudioClient.request(cleanup, reply -> {
                    try {
                        // A reply of kind "error" fails the run; any other kind counts as restored
                        // and releases the hold at 280.
                        check(!reply.get("kind").getAsString().equals("error"), "restore test recipe");
                        restored = true;
                        QuaroRix.LOG.info("JEI_MECHANICAL_PASS");
                    } catch (Throwable e) {
                        fail(e);
                    }
                });
            }
            // Second phase: the button click, output drop and validation run at 320/350/365 for
            // this category and at 450/480/495 for the shrine category.
            if (tick == 300) openCategory("create:mixing");
            if (tick == 320 || tick == 450) {
                Rect2i b = JeiEditor.button(gui);
                click(b.getX() + 8, b.getY() + 8);
            }
            if (tick == 350 || tick == 480) {
                session = JeiEditor.active(gui);
                check(session != null, "other category opened");
                // Picks the first output target that already holds a value and builds a
                // replacement for it: 1000 units of water for a fluid slot, otherwise an emerald.
                JeiEditSession.Target output = session.targets().stream().filter(t -> t.slot() != null
                        && t.slot().output() && !t.slot().get(session.draft.json).isJsonNull()).findFirst().orElseThrow();
                Object value = output.fluid() ? new FluidStack(Fluids.WATER, 1000) : new ItemStack(Items.EMERALD);
                ITypedIngredient<Object> typed = StudioJeiPlugin.runtime.getIngredientManager()
                        .createTypedIngredient(value, false).orElseThrow();
                // The drop goes through StudioGhostHandler's targets instead of the mouse. The
                // target whose area equals the editor target accepts the ingredient, and the draft
                // JSON must then contain the new id.
                List<IGhostIngredientHandler.Target<Object>> targets =
                        new StudioGhostHandler().getTargetsTyped(gui, typed, true);
                IGhostIngredientHandler.Target<Object> matching = targets.stream()
                        .filter(t -> t.getArea().equals(output.area())).findFirst().orElseThrow();
                matching.accept(typed.getIngredient());
                check(output.slot().get(session.draft.json).toString().contains(output.fluid()
                        ? "minecraft:water" : "minecraft:emerald"), "generic JEI output drop");
            }
            if (tick == 360) {
                // Needs an empty item input slot in the mixing recipe; orElseThrow fails the run
                // if every input is filled.
                JeiEditSession.Target target = session.targets().stream().filter(t -> t.slot() != null
                        && !t.slot().output() && !t.fluid() && t.slot().get(session.draft.json).isJsonNull())
                        .findFirst().orElseThrow();
                ITypedIngredient<ItemStack> typed = StudioJeiPlugin.runtime.getIngredientManager()
                        .createTypedIngredient(new ItemStack(Items.DIAMOND), false).orElseThrow();
                new StudioGhostHandler().getTargetsTyped(gui, typed, true).stream()
                        .filter(t -> t.getArea().equals(target.area())).findFirst().orElseThrow()
                        .accept(typed.getIngredient());
                check(target.slot().get(session.draft.json).toString().contains("minecraft:diamond"),
                        "append ingredient by drag");
            }
            if (tick == 365 || tick == 495) {
                capture(tick == 365 ? "jei-mixing.png" : "jei-spectrum.png");
                // The whole draft JSON is sent for server validation; each "validated" reply
                // raises the counter that step 540 waits on.
                JsonObject request = StudioClient.action("validate");
                request.add("json", session.draft.json);
                StudioClient.request(request, reply -> {
                    try {
                        check(reply.get("kind").getAsString().equals("validated"),
                                "generic category server validation: " + reply);
                        QuaroRix.LOG.info("JEI_GENERIC_PASS {}", recipeId);
                        validated++;
                    } catch (Throwable e) {
                        fail(e);
                    }
                });
            }
            if (tick == 430) {
                // Clears editor state before the next category is shown.
                JeiEditor.reset();
                openCategory("quarorix:spectrum_fusion_shrine");
            }
            if (tick == 540) {
                // Reached only after the holds have seen a cleanup request, a restore confirmation
                // and two validations.
                Files.writeString(Path.of("jei-smoke-result.txt"),
                        "PASS: JEI button, ingredient panel, real mouse drag, irregular 8x5, server save, "
                                + "client recipe sync, restore, mixing and Spectrum fusion output drops "
                                + "and server validation\n");
                QuaroRix.LOG.info("RECIPE_STUDIO_JEI_SMOKE_PASS");
                finished = true;
                mc.setScreen(null);
                mc.stop();
            }
            if (tick > 600) throw new AssertionError("UI smoke timeout");
        } catch (Throwable e) {
            fail(e);
        }
    }

    /**
     * Finds the category by uid and its first recipe, both including hidden entries. For ids
     * starting with "quarorix:spectrum", only a RecipeHolder with a non-empty result qualifies, so
     * the output drop has something to replace. recipeId comes from the holder id, or from the
     * category's registry name for other recipe objects. Only that recipe is shown, and the new
     * screen is stored.
     */
    private static void openCategory(String id) {
        IJeiRuntime runtime = StudioJeiPlugin.runtime;
        IRecipeCategory<?> category = runtime.getRecipeManager().createRecipeCategoryLookup().includeHidden().get()
                .filter(current -> current.getRecipeType().getUid().toString().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("Category not found: " + id));
        Object recipe = runtime.getRecipeManager().createRecipeLookup(category.getRecipeType()).includeHidden().get()
                .filter(r -> !id.startsWith("quarorix:spectrum") || r instanceof RecipeHolder<?> holder
                        && !holder.value().getResultItem(Minecraft.getInstance().level.registryAccess()).isEmpty())
                .findFirst().orElseThrow();
        recipeId = recipe instanceof RecipeHolder<?> holder ? holder.id().toString()
                : String.valueOf(((IRecipeCategory) category).getRegistryName(recipe));
        runtime.getRecipesGui().showRecipes((IRecipeCategory) category, List.of(recipe), List.of());
        gui = (RecipesGui) Minecraft.getInstance().screen;
        QuaroRix.LOG.info("JEI_GENERIC_START {} {}", id, recipeId);
    }

    /**
     * Feeds a cursor move into MouseHandler's private onMove by reflection, as GLFW would.
     * GUI-scaled input is multiplied by the window's GUI scale, so at scale 2 the point (100, 50)
     * becomes (200.0, 100.0).
     */
    private static void move(int x, int y) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        java.lang.reflect.Method method = MouseHandler.class.getDeclaredMethod("onMove",
                long.class, double.class, double.class);
        method.setAccessible(true);
        method.invoke(mc.mouseHandler, mc.getWindow().getWindow(),
                x * mc.getWindow().getGuiScale(), y * mc.getWindow().getGuiScale());
    }

    /**
     * Sends a left-button event with the given GLFW action and no modifiers through the private
     * onPress.
     */
    private static void press(int action) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        java.lang.reflect.Method method = MouseHandler.class.getDeclaredMethod("onPress",
                long.class, int.class, int.class, int.class);
        method.setAccessible(true);
        method.invoke(mc.mouseHandler, mc.getWindow().getWindow(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
    }

    /**
     * Press and release happen in the same pass, at the position just moved to.
     */
    private static void click(int x, int y) throws Exception {
        move(x, y);
        press(GLFW.GLFW_PRESS);
        press(GLFW.GLFW_RELEASE);
    }

    /**
     * The AssertionError is caught by tick() and passed to fail().
     */
    private static void check(boolean value, String text) {
        if (!value) throw new AssertionError(text);
    }

    /**
     * Grabs the main render target under the given file name and logs the message Screenshot.grab
     * reports back.
     */
    private static void capture(String name) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(),
                c -> QuaroRix.LOG.info("Screenshot {}", c.getString()));
    }

    /**
     * finished is set first so no later tick() runs a step. A failure to write the result file is
     * ignored, so the client is still closed.
     */
    private static void fail(Throwable e) {
        finished = true;
        QuaroRix.LOG.error("RECIPE_STUDIO_JEI_SMOKE_FAIL", e);
        try {
            Files.writeString(Path.of("jei-smoke-result.txt"), "FAIL: " + e);
        } catch (Exception ignored) {
        }
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().stop();
    }
}
