// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (not served): only the members this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column position. */
public record ChunkPos(int x, int z) {
	public ChunkPos(BlockPos pos) {
		this(pos.getX() >> 4, pos.getZ() >> 4);
	}

	public static long pack(int x, int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	public static int getX(long packed) {
		return (int) (packed & 0xFFFFFFFFL);
	}

	public static int getZ(long packed) {
		return (int) (packed >>> 32 & 0xFFFFFFFFL);
	}

	public long pack() {
		return pack(this.x, this.z);
	}

	public int getMinBlockX() {
		return this.x << 4;
	}

	public int getMinBlockZ() {
		return this.z << 4;
	}
}
