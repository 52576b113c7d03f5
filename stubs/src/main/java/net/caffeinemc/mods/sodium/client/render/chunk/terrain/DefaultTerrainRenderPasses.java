// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

/** Sodium's built-in terrain passes. */
public final class DefaultTerrainRenderPasses {
	public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid", false);
	public static final TerrainRenderPass CUTOUT = new TerrainRenderPass("cutout", false);
	public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass("translucent", true);

	private DefaultTerrainRenderPasses() {
	}
}
