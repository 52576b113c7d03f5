// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.storage.SectionStorage;

/** Owns Sodium's sections, regions, render lists and chunk builder. */
public class RenderSectionManager {
	public final RenderRegionManager regions = new RenderRegionManager();
	private SectionStorage renderSections;
	private ChunkRenderer chunkRenderer;
	private ChunkBuilder builder;
	private SortedRenderLists renderLists;

	public SortedRenderLists getRenderLists() {
		return renderLists;
	}

	public ChunkRenderer getChunkRenderer() {
		return chunkRenderer;
	}

	public ChunkBuilder getBuilder() {
		return builder;
	}

	public void uploadChunks() {
	}
}
