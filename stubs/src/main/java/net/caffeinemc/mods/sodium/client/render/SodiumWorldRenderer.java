// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;

/** Sodium's level renderer; there is none without Sodium, so {@link #instanceNullable()} is null. */
public class SodiumWorldRenderer {
	private static SodiumWorldRenderer instance;

	private RenderSectionManager renderSectionManager;
	private UniformBufferManager uniformBufferManager;

	public static SodiumWorldRenderer instanceNullable() {
		return instance;
	}
}
