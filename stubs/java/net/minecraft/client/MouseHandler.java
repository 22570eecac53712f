// Stand-in for Minecraft's net.minecraft.client.MouseHandler (not the game): the pointer's position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos, ypos;

    /** Called by reflection (JeiSmoke) with window-pixel coordinates. */
    private void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Called by reflection (JeiSmoke): a button press or release at the current position. */
    private void onPress(long window, int button, int action, int modifiers) {
        throw new UnsupportedOperationException("stand-in: see issue client");
    }
}
