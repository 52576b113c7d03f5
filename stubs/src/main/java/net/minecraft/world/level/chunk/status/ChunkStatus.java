// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus (not served): only the members this mod uses.
package net.minecraft.world.level.chunk.status;

/** Chunk generation stages; the stand-in only ever has FULL chunks. */
public final class ChunkStatus {
	public static final ChunkStatus EMPTY = new ChunkStatus("empty");
	public static final ChunkStatus FULL = new ChunkStatus("full");

	private final String name;

	private ChunkStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
