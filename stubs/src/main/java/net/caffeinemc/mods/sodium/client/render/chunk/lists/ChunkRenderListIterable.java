// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.Iterator;

/** Per-region render lists, front to back or reversed. */
@FunctionalInterface
public interface ChunkRenderListIterable {
	Iterator<ChunkRenderList> iterator(boolean reverse);
}
