// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

/**
 * Per-section draw data of one region and pass. In the stand-in the "data pointer" of a section is
 * its slice mask itself (no off-heap memory), read back by {@link SectionRenderDataUnsafe#getSliceMask}.
 */
public class SectionRenderDataStorage {
	private final int[] sliceMasks = new int[256];

	public long getDataPointer(int sectionIndex) {
		return sliceMasks[sectionIndex] & 0xFFFFFFFFL;
	}
}
