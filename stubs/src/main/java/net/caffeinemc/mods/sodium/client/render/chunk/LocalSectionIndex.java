// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk;

/**
 * The index of a section inside a render region of 8 x 4 x 8 sections (256 indices).
 * Stand-in layout: bits 0-2 x, bits 3-5 z, bits 6-7 y.
 */
public final class LocalSectionIndex {
	private LocalSectionIndex() {
	}

	public static int pack(int x, int y, int z) {
		return (x & 7) | ((z & 7) << 3) | ((y & 3) << 6);
	}

	public static int unpackX(int index) {
		return index & 7;
	}

	public static int unpackY(int index) {
		return (index >>> 6) & 3;
	}

	public static int unpackZ(int index) {
		return (index >>> 3) & 7;
	}
}
