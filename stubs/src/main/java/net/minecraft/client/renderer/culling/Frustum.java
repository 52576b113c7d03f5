// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum (not served): only the members this mod uses.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** A view frustum (projection * model-view) positioned at a camera point. */
public class Frustum {
	private final FrustumIntersection intersection = new FrustumIntersection();
	private final Matrix4f matrix = new Matrix4f();
	private double camX;
	private double camY;
	private double camZ;

	public Frustum(Matrix4fc modelView, Matrix4fc projection) {
		projection.mul(modelView, this.matrix);
		this.intersection.set(this.matrix);
	}

	public void prepare(double camX, double camY, double camZ) {
		this.camX = camX;
		this.camY = camY;
		this.camZ = camZ;
	}

	public boolean isVisible(AABB box) {
		return this.intersection.testAab(
				(float) (box.minX - this.camX), (float) (box.minY - this.camY), (float) (box.minZ - this.camZ),
				(float) (box.maxX - this.camX), (float) (box.maxY - this.camY), (float) (box.maxZ - this.camZ));
	}
}
