// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int red, int green, int blue, int alpha);

	VertexConsumer setColor(int argb);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setUv1(int u, int v);

	VertexConsumer setUv2(int u, int v);

	VertexConsumer setNormal(float x, float y, float z);

	default VertexConsumer setColor(float red, float green, float blue, float alpha) {
		return this.setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
	}

	default VertexConsumer setLight(int packedLight) {
		return this.setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
	}

	default VertexConsumer setOverlay(int packedOverlay) {
		return this.setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
	}

	default VertexConsumer addVertex(Vector3fc position) {
		return this.addVertex(position.x(), position.y(), position.z());
	}

	default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
		Vector3f transformed = pose.transformPosition(x, y, z, new Vector3f());
		return this.addVertex(transformed.x(), transformed.y(), transformed.z());
	}

	default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
		return this.addVertex(pose.pose(), x, y, z);
	}

	default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
		return this.addVertex(pose, position.x(), position.y(), position.z());
	}
}
