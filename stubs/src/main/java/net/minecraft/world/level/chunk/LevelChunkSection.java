// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (not served): only the members this mod uses.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A 16x16x16 view into a level's block map. */
public class LevelChunkSection {
	private final Level level;
	private final int minX;
	private final int minY;
	private final int minZ;

	public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
		this.level = level;
		this.minX = sectionX << 4;
		this.minY = sectionY << 4;
		this.minZ = sectionZ << 4;
	}

	public BlockState getBlockState(int x, int y, int z) {
		return this.level.getBlockState(new BlockPos(this.minX + (x & 15), this.minY + (y & 15), this.minZ + (z & 15)));
	}

	public FluidState getFluidState(int x, int y, int z) {
		return getBlockState(x, y, z).getFluidState();
	}

	public boolean hasOnlyAir() {
		return !maybeHas(state -> !state.isAir());
	}

	/** True if any block state in the section matches. */
	public boolean maybeHas(Predicate<BlockState> predicate) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					if (predicate.test(this.level.getBlockState(cursor.set(this.minX + x, this.minY + y, this.minZ + z)))) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
