// Stand-in for Minecraft's net.minecraft.client.KeyMapping (not the game): a named key binding that counts its presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int defaultKey;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.add(this);
    }

    /** A key pressed with no screen open counts a press on each mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) if (mapping.defaultKey == key) mapping.clickCount++;
    }

    /** Takes one counted press; false once none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
