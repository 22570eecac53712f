// Stand-in for Minecraft's net.minecraft.client.Minecraft (not the game): the client singleton holding the screen, player,
// level, font, window and options; it ticks (key mappings, ClientTickEvent.Post) and draws the screen into a frame,
// then posts ScreenEvent.Render.Post.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The run directory: screenshots and result files land here. */
    public final File gameDirectory = new File(".");
    private final Window window = new Window(1L, 1920, 1080);
    private final RenderTarget mainRenderTarget = new RenderTarget();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private Overlay overlay;
    private boolean running = true;

    private Minecraft() { resizeDisplay(); }

    public static Minecraft getInstance() { return INSTANCE; }

    /** Shows a screen (null: none in a world, the title screen outside one) and builds its widgets. */
    public void setScreen(Screen screen) {
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Applies the gui scale option to the window and lays the current screen out again. */
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get()));
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public Overlay getOverlay() { return overlay; }
    public IntegratedServer getSingleplayerServer() { return null; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }

    /** One client tick: the inventory key opens the inventory, then ClientTickEvent.Post, then a frame. */
    public void tick() {
        while (options.keyInventory.consumeClick()) if (player != null) setScreen(new InventoryScreen(player));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        render();
    }

    /** Draws the screen at the pointer into a new frame; the render target keeps its image. */
    public GuiGraphics render() {
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        GuiGraphics frame = new GuiGraphics(image, window.getGuiScale());
        if (screen != null) {
            double scale = window.getGuiScale();
            int x = (int) (mouseHandler.xpos() / scale), y = (int) (mouseHandler.ypos() / scale);
            screen.render(frame, x, y, 0);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, frame, x, y));
        }
        mainRenderTarget.image = image;
        return frame;
    }
}
