/*
 * Adds a server recipe editor to the JEI recipes screen, with one editing session kept in static
 * state shared by event listeners and the render and click hooks. Each frame, render records the
 * current screen and its visible layouts, then draws either the active session or a "+" button
 * with a status strip. click passes input to the session, or toggles choosing mode and picks a
 * layout. open fetches the recipe JSON by id, decodes it, finds a matching JEI layout and starts a
 * JeiEditSession; cancel and saved end it.
 */
package dev.quarorix.client.jei;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.quarorix.RecipeDraft;
import dev.quarorix.QuaroRix;
import dev.quarorix.client.StudioClient;

import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.gui.recipes.IRecipeLayoutWithButtons;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Стартует редактирование на открытом JEI-экране и сам управляет его маленьким жизненным циклом. */
public final class JeiEditor {
    /**
     * Guards register so the bus listeners are added only once.
     */
    private static boolean registered;
    /**
     * True while the user is expected to click one of several visible layouts to pick the recipe
     * to edit.
     */
    private static boolean choosing;
    /**
     * True from sending the "get" request until its response arrives; clicks on the button are
     * ignored meanwhile.
     */
    private static boolean loading;
    /**
     * Last RecipesGui seen by render; a different instance turns choosing mode off.
     */
    private static RecipesGui screen;
    /**
     * Snapshot of the layouts from the last render, read by click between frames.
     */
    private static List<IRecipeLayoutWithButtons<?>> visible = List.of();
    /**
     * At most one session at a time; active() exposes it only for the screen it was opened on.
     */
    private static JeiEditSession session;
    /**
     * An empty string means no status strip is drawn.
     */
    private static String status = "";

    /** Позволяет перетаскивать ингредиенты JEI в редактор на экране рецептов. */
    public static void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(RecipesGui.class, new StudioGhostHandler());
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // On logout everything is cleared, including a busy session that reset would keep.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            session = null;
            screen = null;
            visible = List.of();
            choosing = false;
            loading = false;
            status = "";
        });

        // HIGHEST priority plus cancelling stops JEI from paging while editing; scrolls outside
        // the recipe area still reach JEI.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ScreenEvent.MouseScrolled.Pre.class, e -> {
            var active = active(e.getScreen());
            if (active == null) return;
            if (e.getScreen() instanceof RecipesGui gui && gui.getArea().contains(e.getMouseX(), e.getMouseY())) {
                active.scroll(e.getScrollDeltaY());
                e.setCanceled(true);
            }
        });

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ScreenEvent.MouseButtonPressed.Pre.class, e -> {
            // A true result from click cancels the event so JEI does not also act on the same
            // press.
            if (e.getScreen() instanceof RecipesGui gui && click(gui, e.getMouseX(), e.getMouseY(), e.getButton()))
                e.setCanceled(true);
        });

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ScreenEvent.KeyPressed.Pre.class, e -> {
            var active = active(e.getScreen());
            if (active == null) return;
            // Escape is routed to cancel instead of closing the screen; it is consumed even when
            // cancel does nothing because the session is busy.
            if (e.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) {
                cancel();
                e.setCanceled(true);
            } else if (active.idField != null && active.idField.isFocused()) {
                // A focused id field receives keys before any other handling.
                active.idField.keyPressed(e.getKeyCode(), e.getScanCode(), e.getModifiers());
                e.setCanceled(true);
            } else if (StudioJeiPlugin.runtime != null && !StudioJeiPlugin.runtime.getIngredientListOverlay().hasKeyboardFocus()) {
                // While editing, keys only reach the recipe screen when the JEI search field has focus.
                e.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ScreenEvent.CharacterTyped.Pre.class, e -> {
            var active = active(e.getScreen());
            if (active != null && active.idField != null && active.idField.isFocused()) {
                // Typed characters are taken only by a focused id field; otherwise they reach JEI,
                // e.g. its search field.
                active.idField.charTyped(e.getCodePoint(), e.getModifiers());
                e.setCanceled(true);
            }
        });
    }

    /** Сбрасывает выбор рецепта; занятый сеанс при этом сохраняется. */
    public static void reset() {
        // A busy session keeps its screen and layouts; only the choosing and loading flags are
        // always cleared.
        if (session == null || !session.busy) {
            session = null;
            screen = null;
            visible = List.of();
        }
        choosing = false;
        loading = false;
    }

    public static JeiEditSession active(Object gui) {
        // Compares by identity, so a session is inactive on any other RecipesGui instance.
        return session != null && session.screen == gui ? session : null;
    }

    static List<IRecipeLayoutWithButtons<?>> visibleLayouts() { return visible; }

    static Rect2i button(RecipesGui gui) {
        var area = gui.getArea();
        // Anchored at the bottom-left of the recipe area: with x=100, y=50, height=200 this gives
        // a 20×16 rect at (105, 230).
        return new Rect2i(area.getX() + 5, area.getY() + area.getHeight() - 20, 20, 16);
    }

    public static void render(RecipesGui gui, List<IRecipeLayoutWithButtons<?>> layouts, GuiGraphics g, int mx, int my, float pt) {
        if (screen != gui) {
            screen = gui;
            choosing = false;
        }
        // Copied so click works on a fixed list even if JEI changes its own list.
        visible = List.copyOf(layouts);
        var mc = Minecraft.getInstance();
        var active = active(gui);
        // While a session is open it draws itself and the "+" button is hidden.
        if (active != null) {
            active.render(g, mx, my, pt);
            return;
        }
        // Both a player and the JEI runtime are needed before offering the editor.
        if (mc.player == null || StudioJeiPlugin.runtime == null) return;
        var b = button(gui);
        drawButton(g, b, loading ? "…" : "+", mx, my);
        if (b.contains(mx, my)) g.renderTooltip(mc.font, Component.literal("Редактор рецептов сервера"), mx, my);
        if (choosing || !status.isEmpty()) {
            var area = gui.getArea();
            // The strip runs from 28 px right of the area's left edge to 4 px before its right
            // edge, level with the button; text is clipped to width − 36.
            g.fill(area.getX() + 28, b.getY(), area.getX() + area.getWidth() - 4, b.getY() + 16, 0xFFE6E6E6);
            g.drawString(mc.font, mc.font.plainSubstrByWidth(choosing ? "Выберите рецепт" : status, area.getWidth() - 36),
                area.getX() + 31, b.getY() + 4, 0xFF333333, false);
            // The strip may cut the text, so hovering it shows the full status wrapped at 280 px.
            if (!status.isEmpty() && mx >= area.getX() + 28
                    && my >= b.getY() && my < b.getY() + 16)
                g.renderTooltip(mc.font, mc.font.split(Component.literal(status), 280), mx, my);
        }
        if (choosing) {
            for (var layout : layouts) {
                var r = layout.getRecipeLayout().getRectWithBorder();
                if (r.contains(mx, my)) g.renderOutline(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 0xFF358A72);
            }
        }
    }

    static void drawButton(GuiGraphics g, Rect2i r, String text, int mx, int my) {
        g.fill(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight(),
            r.contains(mx, my) ? 0xFFD8EFE5 : 0xFFDDDDDD);
        g.renderOutline(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 0xFF555555);
        Font font = Minecraft.getInstance().font;
        g.drawString(font, text, r.getX() + (r.getWidth() - font.width(text)) / 2,
            r.getY() + (r.getHeight() - 8) / 2, 0xFF202020, false);
    }

    public static boolean click(RecipesGui gui, double x, double y, int mouseButton) {
        var active = active(gui);
        // With a session open, all clicks go to it and its result decides cancellation.
        if (active != null) return active.click(x, y, mouseButton);
        var mc = Minecraft.getInstance();
        if (loading || mc.player == null) return false;
        if (mouseButton == 0 && button(gui).contains((int) x, (int) y)) {
            if (Boolean.getBoolean("quarorix.uiSmoke")) QuaroRix.LOG.info("JEI_EDITOR_BUTTON layouts={}", visible.size());
            status = "";
            // With exactly one layout visible it opens at once; otherwise the button toggles
            // choosing mode on or off.
            if (visible.size() == 1) open(gui, visible.getFirst().getRecipeLayout());
            else choosing = !choosing;
            return true;
        }
        // In choosing mode, a click outside every layout passes through and leaves choosing mode
        // on.
        if (choosing && mouseButton == 0) {
            for (var layout : visible) {
                if (layout.getRecipeLayout().getRectWithBorder().contains((int) x, (int) y)) {
                    open(gui, layout.getRecipeLayout());
                    return true;
                }
            }
        }
        return false;
    }

    public static void open(RecipesGui gui, IRecipeLayoutDrawable<?> selected) {
        IRecipeCategory<?> category = selected.getRecipeCategory();
        var recipe = selected.getRecipe();
        ResourceLocation id = JeiRecipeBridge.id(category, recipe);
        // Choosing ends before the id check, so a failure shows only its status message.
        choosing = false;
        if (id == null) {
            status = "Нет серверного ID рецепта";
            return;
        }
        loading = true;
        status = "Загрузка…";
        JsonObject body = StudioClient.action("get");
        body.addProperty("id", id.toString());
        StudioClient.request(body, response -> {
            if (Boolean.getBoolean("quarorix.uiSmoke")) QuaroRix.LOG.info("JEI_EDITOR_LOAD {} {} sameScreen={}",
                id, response.get("kind"), Minecraft.getInstance().screen == gui);
            loading = false;
            if (response.get("kind").getAsString().equals("error")) {
                status = response.get("message").getAsString();
                return;
            }
            // If the user has left this screen, the result is dropped; loading is already cleared.
            if (Minecraft.getInstance().screen != gui) return;
            try {
                var client = Minecraft.getInstance();
                JsonObject json = response.getAsJsonObject("json");
                // Decoding uses the client level's registry access, so a level must exist when the
                // response arrives.
                var parsed = Recipe.CODEC.parse(client.level.registryAccess()
                    .createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
                IRecipeLayoutDrawable<?> layout = JeiRecipeBridge.nativeLayout(selected, id, parsed);
                // Showing a different layout can replace the open screen, hence the screen lookup
                // on the next line.
                if (layout != selected) StudioJeiPlugin.runtime.getRecipesGui()
                    .showRecipes(layout.getRecipeCategory(), List.of(layout.getRecipe()), List.of());
                RecipesGui current = client.screen instanceof RecipesGui currentGui ? currentGui : gui;
                session = new JeiEditSession(current, layout,
                    new RecipeDraft(id.toString(), json, false, response.get("revision").getAsLong()));
                status = "";
            } catch (Exception e) {
                status = "Не удалось открыть: " + e.getMessage();
            }
        });
    }

    static void cancel() {
        var active = session;
        // A busy session cannot be cancelled; an unchanged one is dropped without asking.
        if (active == null || active.busy) return;
        if (!active.changed()) {
            session = null;
            return;
        }
        // The confirm dialog returns to the recipes screen either way, dropping the session only
        // on yes; the captured active keeps that screen reachable.
        Minecraft.getInstance().setScreen(new ConfirmScreen(yes -> {
            if (yes) session = null;
            Minecraft.getInstance().setScreen(active.screen);
        }, Component.literal("Закрыть черновик?"), Component.literal("Несохранённые изменения будут потеряны.")));
    }

    static void saved(JeiEditSession active) {
        saved(active, "Сохранено на сервере");
    }

    static void saved(JeiEditSession active, String message) {
        // Ends the session and shows the message in the status strip, then reopens JEI on the
        // edited category's recipe type.
        session = null;
        status = message;
        if (StudioJeiPlugin.runtime != null) StudioJeiPlugin.runtime.getRecipesGui()
            .showTypes(List.of(active.category.getRecipeType()));
    }
}
