// Stand-in for Minecraft's net.minecraft.world.level.lighting.BlockLightEngine (not served): only the members this mod uses.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block light: a value stored for a position wins; otherwise the emission of the block there,
 * less one per block of Manhattan distance from emitting blocks within 15 (no occlusion).
 */
public class BlockLightEngine implements LayerLightEventListener {
	/** Explicit block light per BlockPos.asLong(). */
	public final Map<Long, Integer> values = new ConcurrentHashMap<>();
	private final BlockGetter level;

	public BlockLightEngine(BlockGetter level) {
		this.level = level;
	}

	/** The light a block state emits at a packed position. */
	protected int getEmission(long packedPos, BlockState state) {
		return state.getLightEmission();
	}

	@Override
	public int getLightValue(BlockPos pos) {
		Integer stored = this.values.get(pos.asLong());
		if (stored != null) {
			return stored;
		}
		int best = 0;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -14; dx <= 14; dx++) {
			int restX = 14 - Math.abs(dx);
			for (int dy = -restX; dy <= restX; dy++) {
				int restY = restX - Math.abs(dy);
				for (int dz = -restY; dz <= restY; dz++) {
					cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
					BlockState state = this.level.getBlockState(cursor);
					if (state.isAir()) {
						continue;
					}
					int light = getEmission(cursor.asLong(), state) - (Math.abs(dx) + Math.abs(dy) + Math.abs(dz));
					if (light > best) {
						best = light;
					}
				}
			}
		}
		return Math.min(best, 15);
	}
}
