// Stand-in for Minecraft's net.minecraft.client.renderer.Projection (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** An orthographic (or perspective) projection and the settings that made it. */
public class Projection {
	private final Matrix4f matrix = new Matrix4f();
	private float zNear;
	private float zFar;
	private float width;
	private float height;
	private boolean invertY;
	private boolean perspective;
	private float fov;

	public void setupOrtho(float zNear, float zFar, float width, float height, boolean invertY) {
		this.perspective = false;
		this.zNear = zNear;
		this.zFar = zFar;
		this.width = width;
		this.height = height;
		this.invertY = invertY;
		this.matrix.setOrtho(0.0F, width, invertY ? 0.0F : height, invertY ? height : 0.0F, zNear, zFar);
	}

	public Matrix4f getMatrix(Matrix4f dest) {
		return dest.set(this.matrix);
	}

	public float zNear() {
		return this.zNear;
	}

	public float zFar() {
		return this.zFar;
	}

	public float width() {
		return this.width;
	}

	public float height() {
		return this.height;
	}

	public boolean invertY() {
		return this.invertY;
	}

	public float fov() {
		return this.fov;
	}
}
