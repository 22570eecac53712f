// Stand-in for Minecraft's net.minecraft.client.Options (not the game): the client's options and key mappings.
package net.minecraft.client;

public final class Options {
    /** 0 picks the largest scale the window allows; the stand-in starts at 2. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public KeyMapping[] keyMappings = {keyInventory};

    public OptionInstance<Integer> guiScale() { return guiScale; }
}
