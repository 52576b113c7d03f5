// Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;

public final class BiomeColors {
	public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
	public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
	public static final ColorResolver DRY_FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getDryFoliageColor();
	public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();

	private BiomeColors() {
	}

	private static int getAverageColor(BlockAndTintGetter level, BlockPos pos, ColorResolver resolver) {
		return level.getBlockTint(pos, resolver);
	}

	public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) {
		return getAverageColor(level, pos, GRASS_COLOR_RESOLVER);
	}

	public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) {
		return getAverageColor(level, pos, FOLIAGE_COLOR_RESOLVER);
	}

	public static int getAverageDryFoliageColor(BlockAndTintGetter level, BlockPos pos) {
		return getAverageColor(level, pos, DRY_FOLIAGE_COLOR_RESOLVER);
	}

	public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
		return getAverageColor(level, pos, WATER_COLOR_RESOLVER);
	}
}
