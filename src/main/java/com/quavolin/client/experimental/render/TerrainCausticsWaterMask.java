/*
 * Decides whether a block face borders water: true when the block itself or its neighbour across
 * that face holds a fluid tagged as water. Any null argument gives false.
 */
package com.quavolin.client.experimental.render;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public final class TerrainCausticsWaterMask {

	private TerrainCausticsWaterMask() {
	}

	public static boolean isFaceTouchingWater(BlockAndTintGetter level, BlockPos blockPos, Direction face) {
		if (level == null || blockPos == null || face == null) {
			return false;
		}
		return isWaterAt(level, blockPos) || isWaterAt(level, blockPos.relative(face));
	}

	public static boolean isWaterAt(BlockAndTintGetter level, BlockPos blockPos) {
		return level != null && blockPos != null && isWater(level.getFluidState(blockPos));
	}

	private static boolean isWater(FluidState fluidState) {
		// Tag membership is checked, so any fluid in the water tag counts, not only one fluid
		// type.
		return fluidState != null && fluidState.is(FluidTags.WATER);
	}
}
