// Stand-in for Minecraft's net.minecraft.client.MouseHandler (not the game): the pointer's position in window pixels;
// presses, releases, drags and scrolls go to the open screen in gui coordinates, after its ScreenEvent Pre event.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private double xpos, ypos;
    private int activeButton = -1;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    private static double gui(double pixels) { return pixels / Minecraft.getInstance().getWindow().getGuiScale(); }

    /** Called by reflection (JeiSmoke) with window-pixel coordinates; a held button drags. */
    private void onMove(long window, double x, double y) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && activeButton >= 0)
            screen.mouseDragged(gui(x), gui(y), activeButton, gui(x - xpos), gui(y - ypos));
        xpos = x;
        ypos = y;
    }

    /** Called by reflection (JeiSmoke): a button press or release at the current position. */
    private void onPress(long window, int button, int action, int modifiers) {
        Screen screen = Minecraft.getInstance().screen;
        activeButton = action == GLFW.GLFW_PRESS ? button : -1;
        if (screen == null) return;
        if (action == GLFW.GLFW_RELEASE) screen.mouseReleased(gui(xpos), gui(ypos), button);
        else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, gui(xpos), gui(ypos), button)).isCanceled())
            screen.mouseClicked(gui(xpos), gui(ypos), button);
    }

    private void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, gui(xpos), gui(ypos), yOffset)).isCanceled())
            screen.mouseScrolled(gui(xpos), gui(ypos), xOffset, yOffset);
    }
}
