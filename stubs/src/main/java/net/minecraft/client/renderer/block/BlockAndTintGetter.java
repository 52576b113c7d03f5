// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter (not served): only the members this mod uses.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;

/** Block access plus light and biome tint, as the renderer reads a level. */
public interface BlockAndTintGetter extends BlockGetter {
	float getShade(Direction direction, boolean shade);

	int getBlockTint(BlockPos pos, ColorResolver resolver);

	/** Light level 0..15 of the given layer at the position. */
	int getBrightness(LightLayer layer, BlockPos pos);

	default int getRawBrightness(BlockPos pos, int skyDarken) {
		int sky = this.getBrightness(LightLayer.SKY, pos) - skyDarken;
		return Math.max(this.getBrightness(LightLayer.BLOCK, pos), sky);
	}

	default boolean canSeeSky(BlockPos pos) {
		return this.getBrightness(LightLayer.SKY, pos) >= 15;
	}
}
