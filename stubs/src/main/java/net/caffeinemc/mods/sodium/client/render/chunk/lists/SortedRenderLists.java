// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.List;
import net.caffeinemc.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

/** This frame's render lists, one per visible region, sorted front to back. */
public class SortedRenderLists implements ChunkRenderListIterable {
	private final ChunkRenderList[] lists;

	public SortedRenderLists(List<ChunkRenderList> lists) {
		this.lists = lists.toArray(new ChunkRenderList[0]);
	}

	@Override
	public ReversibleObjectArrayIterator<ChunkRenderList> iterator(boolean reverse) {
		return new ReversibleObjectArrayIterator<>(lists, 0, lists.length, reverse);
	}
}
