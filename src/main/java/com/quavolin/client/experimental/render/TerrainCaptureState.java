/*
 * Holds the one terrain capture that can be active at a time: its mode, its target and, for water
 * reflection, the plane height, camera position and view-projection matrix. Captures open through
 * beginSkyLight or beginWaterReflection and close through end or clear. Opening a second capture
 * before closing the first throws. Readers test isCapturing for a mode before using target or the
 * other values.
 */
package com.quavolin.client.experimental.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.joml.Matrix4f;

public final class TerrainCaptureState {
	public enum Mode {
		NONE,
		SKY_LIGHT,
		WATER_REFLECTION
	}

	private static Mode mode = Mode.NONE;
	private static RenderTarget target;
	private static double planeY;
	private static double cameraX;
	private static double cameraY;
	private static double cameraZ;
	private static final Matrix4f viewProjection = new Matrix4f();

	private TerrainCaptureState() {
	}

	public static Mode mode() {
		return mode;
	}

	public static boolean isCapturing() {
		// A mode without a target does not count as capturing.
		return mode != Mode.NONE && target != null;
	}

	public static boolean isCapturing(Mode expected) {
		return mode == expected && target != null;
	}

	public static RenderTarget target() {
		return target;
	}

	public static double planeY() {
		return planeY;
	}

	public static double cameraX() {
		return cameraX;
	}

	public static double cameraY() {
		return cameraY;
	}

	public static double cameraZ() {
		return cameraZ;
	}

	/**
	 * Returns a copy, so callers cannot change the stored matrix.
	 */
	public static Matrix4f viewProjection() {
		return new Matrix4f(viewProjection);
	}

	public static void beginSkyLight(RenderTarget captureTarget) {
		// Sky-light captures use no plane or camera, so those values are zero and the matrix is
		// identity.
		begin(Mode.SKY_LIGHT, captureTarget, 0.0, 0.0, 0.0, 0.0, new Matrix4f());
	}

	public static void beginWaterReflection(RenderTarget captureTarget,
			double focusedPlaneY,
			double captureCameraX,
			double captureCameraY,
			double captureCameraZ,
			Matrix4f captureViewProjection) {
		begin(Mode.WATER_REFLECTION,
				captureTarget,
				focusedPlaneY,
				captureCameraX,
				captureCameraY,
				captureCameraZ,
				captureViewProjection);
	}

	private static void begin(Mode captureMode,
			RenderTarget captureTarget,
			double focusedPlaneY,
			double captureCameraX,
			double captureCameraY,
			double captureCameraZ,
			Matrix4f captureViewProjection) {
		if (captureMode == null || captureMode == Mode.NONE || captureTarget == null) {
			throw new IllegalArgumentException("A terrain capture requires a mode and target");
		}
		// Only one capture at a time; the previous one must be ended first.
		if (mode != Mode.NONE) {
			throw new IllegalStateException("Terrain capture " + mode + " is already active");
		}
		mode = captureMode;
		target = captureTarget;
		planeY = focusedPlaneY;
		cameraX = captureCameraX;
		cameraY = captureCameraY;
		cameraZ = captureCameraZ;
		// A null matrix is stored as identity.
		viewProjection.set(captureViewProjection == null ? new Matrix4f() : captureViewProjection);
	}

	public static void end(Mode expected) {
		// A request to end another mode does nothing, so the owner of one capture cannot clear
		// another's; a null mode clears whatever is active.
		if (expected != null && mode != expected) {
			return;
		}
		clear();
	}

	public static void clear() {
		mode = Mode.NONE;
		target = null;
		planeY = 0.0;
		cameraX = 0.0;
		cameraY = 0.0;
		cameraZ = 0.0;
		viewProjection.identity();
	}
}
