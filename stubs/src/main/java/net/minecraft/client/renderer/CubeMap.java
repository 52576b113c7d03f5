// Stand-in for Minecraft's net.minecraft.client.renderer.CubeMap (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** The title panorama: six faces under one texture location, drawn at a pitch and yaw in degrees; the draw does nothing. */
public class CubeMap {
	private final Identifier location;

	public CubeMap(Identifier location) {
		this.location = location;
	}

	public void render(Minecraft minecraft, float xRot, float yRot) {
	}
}
