// Stand-in for Minecraft's net.minecraft.client.renderer.fog.environment.LavaFogEnvironment (not served): only the members this mod uses.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

/** Fog while the camera is in lava. */
public class LavaFogEnvironment {
	private static final int COLOR = 0xFF991A00;

	public int getBaseColor(ClientLevel level, Camera camera, int renderDistanceChunks, float partialTick) {
		return COLOR;
	}
}
