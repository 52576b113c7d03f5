// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes (not served): only the members this mod uses.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;

public final class RenderTypes {
	private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", RenderPipelines.DEBUG_QUADS, Map.of());

	private RenderTypes() {
	}

	public static RenderType debugQuads() {
		return DEBUG_QUADS;
	}
}
