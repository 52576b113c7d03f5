// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import java.util.HashMap;
import java.util.Map;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** A block of 8 x 4 x 8 sections; {@code getChunkX/Y/Z} give the section coordinates of its origin. */
public class RenderRegion {
	private final int chunkX;
	private final int chunkY;
	private final int chunkZ;
	private final Map<TerrainRenderPass, SectionRenderDataStorage> storage = new HashMap<>();

	public RenderRegion(int chunkX, int chunkY, int chunkZ) {
		this.chunkX = chunkX;
		this.chunkY = chunkY;
		this.chunkZ = chunkZ;
	}

	public int getChunkX() {
		return chunkX;
	}

	public int getChunkY() {
		return chunkY;
	}

	public int getChunkZ() {
		return chunkZ;
	}

	/** The draw data of {@code pass}, or null when the region has none. */
	public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
		return storage.get(pass);
	}

	public void clearCachedBatchFor(TerrainRenderPass pass) {
	}
}
