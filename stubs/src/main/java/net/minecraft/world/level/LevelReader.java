// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (not served): only the members this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/** Level read access: blocks, light, biomes, heights. */
public interface LevelReader extends BlockGetter {
	Holder<Biome> getBiome(BlockPos pos);

	int getHeight(Heightmap.Types type, int x, int z);

	int getSeaLevel();

	boolean hasChunkAt(BlockPos pos);

	RegistryAccess registryAccess();

	DimensionType dimensionType();

	net.minecraft.world.level.lighting.LevelLightEngine getLightEngine();

	default int getBrightness(LightLayer layer, BlockPos pos) {
		return getLightEngine().getLayerListener(layer).getLightValue(pos);
	}

	default int getRawBrightness(BlockPos pos, int skyDarken) {
		return getLightEngine().getRawBrightness(pos, skyDarken);
	}

	default boolean canSeeSky(BlockPos pos) {
		return getBrightness(LightLayer.SKY, pos) >= 15;
	}

	default boolean hasChunkAt(int x, int z) {
		return hasChunkAt(new BlockPos(x, 0, z));
	}

	default boolean isEmptyBlock(BlockPos pos) {
		return getBlockState(pos).isAir();
	}

	/**
	 * Passes a sky darkening of 0 in this stub, so night never lowers the result. Minecraft passes
	 * the level's current sky darkening here.
	 */
	default int getMaxLocalRawBrightness(BlockPos pos) {
		return getRawBrightness(pos, 0);
	}

	default boolean isWaterAt(BlockPos pos) {
		return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
	}
}
