// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (not served): only the members this mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places a block. */
public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block) {
		this.block = block;
		block.setItem(this);
	}

	public Block getBlock() {
		return this.block;
	}
}
