// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public float depthFar;
	public Frustum cullFrustum;
}
