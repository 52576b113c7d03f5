// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (not served): only the members this mod uses.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sky and block light for a stand-in level. Sky light: a stored value wins; otherwise 15 at or
 * above the column's motion-blocking height in dimensions with sky light, 15 less one per leaf
 * block above (and at) the position when only leaves cover it, else 0.
 */
public class LevelLightEngine {
	/** Explicit sky light per BlockPos.asLong(). */
	public final Map<Long, Integer> skyValues = new ConcurrentHashMap<>();
	private final Level level;
	private final BlockLightEngine blockEngine;
	private final LayerLightEventListener skyEngine;

	public LevelLightEngine(Level level) {
		this.level = level;
		this.blockEngine = new BlockLightEngine(level);
		this.skyEngine = this::skyLight;
	}

	private int skyLight(BlockPos pos) {
		Integer stored = this.skyValues.get(pos.asLong());
		if (stored != null) {
			return stored;
		}
		if (!this.level.dimensionType().hasSkyLight()) {
			return 0;
		}
		int top = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
		if (pos.getY() >= top) {
			return 15;
		}
		// Leaves let sky light through, dimmed by one per leaf block it passes (the block itself included).
		if (pos.getY() < this.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ())) {
			return 0;
		}
		int leaves = 0;
		for (int y = pos.getY(); y < top; y++) {
			if (this.level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).is(net.minecraft.tags.BlockTags.LEAVES)) {
				leaves++;
			}
		}
		return Math.max(0, 15 - leaves);
	}

	/** Positions whose light was asked to be rechecked and not yet run. */
	public final java.util.Set<Long> pendingChecks = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Queues a light recheck at the position (light here is computed on demand, so this only records it). */
	public void checkBlock(BlockPos pos) {
		this.pendingChecks.add(pos.asLong());
	}

	/** Runs the queued rechecks; returns how many there were. */
	public int runLightUpdates() {
		int count = this.pendingChecks.size();
		this.pendingChecks.clear();
		return count;
	}

	public LayerLightEventListener getLayerListener(LightLayer layer) {
		return layer == LightLayer.BLOCK ? this.blockEngine : this.skyEngine;
	}

	public int getRawBrightness(BlockPos pos, int skyDarken) {
		int sky = this.skyEngine.getLightValue(pos) - skyDarken;
		int block = this.blockEngine.getLightValue(pos);
		return Math.max(block, sky);
	}
}
