// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (not served): only the members this mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A Chest block entity with its lid openness (0 closed .. 1 open), eased by 0.1 per tick. */
public class ChestBlockEntity extends BlockEntity {
	/** Whether a viewer holds the lid open. */
	public boolean open;
	private float openness;
	private float oOpenness;

	public ChestBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}

	public float getOpenNess(float partialTick) {
		return Mth.lerp(partialTick, this.oOpenness, this.openness);
	}

	/** The client tick: moves the lid toward open or closed. */
	public static void lidAnimateTick(Level level, BlockPos pos, BlockState state, ChestBlockEntity blockEntity) {
		blockEntity.oOpenness = blockEntity.openness;
		float target = blockEntity.open ? 1.0F : 0.0F;
		if (blockEntity.openness < target) {
			blockEntity.openness = Math.min(target, blockEntity.openness + 0.1F);
		} else if (blockEntity.openness > target) {
			blockEntity.openness = Math.max(target, blockEntity.openness - 0.1F);
		}
	}
}
