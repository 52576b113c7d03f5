// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

/** A terrain draw pass (solid, cutout, translucent). */
public class TerrainRenderPass {
	private final String name;
	private final boolean translucent;

	public TerrainRenderPass(String name, boolean translucent) {
		this.name = name;
		this.translucent = translucent;
	}

	public boolean isTranslucent() {
		return translucent;
	}

	@Override
	public String toString() {
		return name;
	}
}
