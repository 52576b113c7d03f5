// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Vector4f;

/** Works out the fog colour of a frame. */
public class FogRenderer {
	private final Vector4f baseColor = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);

	/** Writes the fog colour (the base colour, darkened by darkenWorldAmount) into outputColor. */
	public void computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistanceChunks,
			float darkenWorldAmount, Vector4f outputColor) {
		float keep = 1.0F - darkenWorldAmount;
		outputColor.set(this.baseColor.x * keep, this.baseColor.y * keep, this.baseColor.z * keep, 1.0F);
	}
}
