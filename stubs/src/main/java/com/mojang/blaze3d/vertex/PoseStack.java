// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of pose (position + normal) matrices. */
public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void pushPose() {
		Pose top = this.last();
		this.poses.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
	}

	public void popPose() {
		if (this.poses.size() <= 1) {
			throw new IllegalStateException("Pose stack underflow");
		}
		this.poses.pop();
	}

	public Pose last() {
		return this.poses.peek();
	}

	public boolean isEmpty() {
		return this.poses.size() == 1;
	}

	public void translate(double x, double y, double z) {
		this.translate((float) x, (float) y, (float) z);
	}

	public void translate(float x, float y, float z) {
		this.last().pose().translate(x, y, z);
	}

	public void scale(float x, float y, float z) {
		Pose pose = this.last();
		pose.pose().scale(x, y, z);
		// The normal matrix takes reciprocals even for a uniform scale; Minecraft's PoseStack
		// changes only its sign in that case.
		if (x != 0.0F && y != 0.0F && z != 0.0F) {
			pose.normal().scale(1.0F / x, 1.0F / y, 1.0F / z);
		}
	}

	public void mulPose(Quaternionfc rotation) {
		Pose pose = this.last();
		pose.pose().rotate(rotation);
		pose.normal().rotate(rotation);
	}

	public void mulPose(Matrix4f matrix) {
		// Only the position matrix is multiplied; Minecraft's PoseStack also updates the normal
		// matrix unless the matrix is a pure translation.
		this.last().pose().mul(matrix);
	}

	public static final class Pose {
		private final Matrix4f pose;
		private final Matrix3f normal;

		public Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f pose() {
			return this.pose;
		}

		public Matrix3f normal() {
			return this.normal;
		}
	}
}
