// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache (not served): only the members this mod uses.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The loaded chunks of a client level, by chunk x/z; a host puts the ones it has. */
public class ClientChunkCache {
	private final ClientLevel level;
	private final Map<Long, LevelChunk> chunks = new HashMap<>();

	public ClientChunkCache(ClientLevel level) {
		this.level = level;
	}

	private static long key(int chunkX, int chunkZ) {
		return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
	}

	/** The loaded chunk, or null (the client never loads or generates on demand). */
	public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
		return chunks.get(key(chunkX, chunkZ));
	}

	public void putChunk(int chunkX, int chunkZ, LevelChunk chunk) {
		chunks.put(key(chunkX, chunkZ), chunk);
	}

	public void dropChunk(int chunkX, int chunkZ) {
		chunks.remove(key(chunkX, chunkZ));
	}

	public ClientLevel level() {
		return level;
	}
}
