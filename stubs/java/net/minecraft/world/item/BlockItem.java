// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (not the game): an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, int maxStackSize, String name) { super(maxStackSize, name); this.block = block; }

    public Block getBlock() { return block; }
}
