// Stand-in for Minecraft's net.minecraft.world.item.Item (not the game): an item's stack size and name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;
    private final String name;

    public Item(int maxStackSize, String name) { this.maxStackSize = maxStackSize; this.name = name; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public Component getDescription() { return Component.literal(name); }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
