// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionInfo (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

/** What a section build produced; bit 0 of {@link #flags}: the section has drawable geometry. */
public class BuiltSectionInfo {
	public final int flags;

	public BuiltSectionInfo(int flags) {
		this.flags = flags;
	}
}
