// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;

/** The sections of one region to draw this frame (local section indices, in the order added). */
public class ChunkRenderList {
	private final RenderRegion region;
	private final byte[] sectionsWithGeometry = new byte[256];
	private int sectionsWithGeometryCount;
	private int lastVisibleFrame;

	public ChunkRenderList(RenderRegion region) {
		this.region = region;
	}

	public void reset(int frame) {
		sectionsWithGeometryCount = 0;
		lastVisibleFrame = frame;
	}

	public void add(int localSectionIndex) {
		sectionsWithGeometry[sectionsWithGeometryCount++] = (byte) localSectionIndex;
	}

	public int size() {
		return sectionsWithGeometryCount;
	}

	public RenderRegion getRegion() {
		return region;
	}

	public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
		int count = sectionsWithGeometryCount;
		return new ByteIterator() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < count;
			}

			@Override
			public int nextByteAsInt() {
				int index = reverse ? count - 1 - next : next;
				next++;
				return sectionsWithGeometry[index] & 0xFF;
			}
		};
	}
}
