// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

/** Reads section draw data at a data pointer (see {@link SectionRenderDataStorage}). */
public final class SectionRenderDataUnsafe {
	private SectionRenderDataUnsafe() {
	}

	public static int getSliceMask(long pointer) {
		return (int) pointer;
	}
}
