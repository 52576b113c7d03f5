// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer (not served): only the members this mod uses.
package net.minecraft.client.renderer.chunk;

/** The terrain layers a section is compiled into. */
public enum ChunkSectionLayer {
	SOLID(786432, false),
	CUTOUT(786432, false),
	TRANSLUCENT(786432, true),
	TRIPWIRE(1536, true);

	private final int bufferSize;
	private final boolean translucent;

	ChunkSectionLayer(int bufferSize, boolean translucent) {
		this.bufferSize = bufferSize;
		this.translucent = translucent;
	}

	public int bufferSize() {
		return this.bufferSize;
	}

	public boolean translucent() {
		return this.translucent;
	}

	public String label() {
		return this.name().toLowerCase(java.util.Locale.ROOT);
	}
}
