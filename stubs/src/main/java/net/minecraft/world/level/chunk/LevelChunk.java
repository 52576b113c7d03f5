// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (not served): only the members this mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A 16-wide column view into a level's block map, with one section per 16 blocks of height. */
public class LevelChunk implements LevelHeightAccessor {
	private final Level level;
	private final ChunkPos pos;
	private final LevelChunkSection[] sections;

	public LevelChunk(Level level, ChunkPos pos) {
		this.level = level;
		this.pos = pos;
		this.sections = new LevelChunkSection[level.getSectionsCount()];
		for (int i = 0; i < this.sections.length; i++) {
			this.sections[i] = new LevelChunkSection(level, pos.x(), level.getSectionYFromSectionIndex(i), pos.z());
		}
	}

	public ChunkPos getPos() {
		return this.pos;
	}

	public LevelChunkSection[] getSections() {
		return this.sections;
	}

	public BlockState getBlockState(BlockPos pos) {
		return this.level.getBlockState(pos);
	}

	public FluidState getFluidState(BlockPos pos) {
		return this.level.getFluidState(pos);
	}

	@Override
	public int getMinY() {
		return this.level.getMinY();
	}

	@Override
	public int getHeight() {
		return this.level.getHeight();
	}
}
