// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (not served): only the members this mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra per-position state of a block. */
public abstract class BlockEntity {
	protected final BlockPos worldPosition;
	protected Level level;
	private BlockState blockState;

	protected BlockEntity(BlockPos pos, BlockState state) {
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	public BlockPos getBlockPos() {
		return this.worldPosition;
	}

	public BlockState getBlockState() {
		return this.blockState;
	}
}
