// Stand-in for Minecraft's net.minecraft.world.level.block.Block (not the game): a block and its item.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;

public class Block {
    private Item item;

    public void setItem(Item item) { this.item = item; }
    public Item asItem() { return item; }
}
