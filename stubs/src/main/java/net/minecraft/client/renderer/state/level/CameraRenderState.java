// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public float depthFar;
	public Frustum cullFrustum;
	public final Matrix4f viewRotationMatrix = new Matrix4f();
	public final Matrix4f projectionMatrix = new Matrix4f();
}
