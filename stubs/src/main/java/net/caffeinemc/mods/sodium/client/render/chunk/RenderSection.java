// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.RenderSection (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionInfo;

/** One 16x16x16 terrain section known to Sodium (section coordinates). */
public class RenderSection {
	private final int chunkX;
	private final int chunkY;
	private final int chunkZ;
	private BuiltSectionInfo info;

	public RenderSection(int chunkX, int chunkY, int chunkZ) {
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

	/** @return whether the info changed */
	public boolean setInfo(BuiltSectionInfo info) {
		boolean changed = this.info != info;
		this.info = info;
		return changed;
	}

	public void delete() {
		info = null;
	}
}
