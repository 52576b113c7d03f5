/*
 * Owns the near and far 1024x1024 sky-light occlusion render targets and runs an optional Sodium
 * backend that draws into them and publishes light matrices. renderIfNeeded creates the targets,
 * finds the backend's static render method by reflection once, and calls it; any failure leaves an
 * invalid snapshot. The backend is expected to bracket its drawing with beginCapture and
 * endCapture, which go through the shared TerrainCaptureState, and to call publishSnapshot.
 * Readers receive copies of the latest snapshot. Backend warnings are logged once until a render
 * succeeds or shutdown runs.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.ShineRenderBackend;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class SkyLightOcclusionRenderer {
	public static final Identifier SHADOW_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_light_occlusion");
	public static final Identifier FAR_SHADOW_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_light_occlusion_far");
	public static final int SHADOW_MAP_SIZE = 1024;
	public static final int FAR_SHADOW_MAP_SIZE = 1024;

	/**
	 * Loaded by name, so this class has no compile-time link to the Sodium-specific backend.
	 */
	private static final String SODIUM_BACKEND =
			"com.quavolin.client.experimental.render.sodium.SodiumSkyLightOcclusionRenderer";
	private static final Snapshot INVALID_SNAPSHOT = Snapshot.invalid();

	private static TextureTarget shadowTarget;
	private static TextureTarget farShadowTarget;
	private static Method sodiumRenderMethod;
	/**
	 * Set once the lookup has been tried, success or not, so a missing backend is not looked up
	 * again every frame; shutdown clears it.
	 */
	private static boolean backendResolved;
	/**
	 * One flag covers both lookup and invoke failures, so only the first warning of a failing run
	 * is logged.
	 */
	private static boolean warnedBackendFailure;
	private static Snapshot snapshot = INVALID_SNAPSHOT;

	private SkyLightOcclusionRenderer() {
	}

	public static boolean isSupported() {
		return !ShineRenderBackend.isVulkan();
	}

	public static boolean isNeeded() {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return isSupported()
				&& config != null
				&& config.enabled
				&& config.skyVolumetricRaysEnabled;
	}

	public static void renderIfNeeded() {
		if (!isNeeded()) {
			return;
		}
		// The targets are created before the Sodium check, so getTarget and getFarTarget return
		// allocated targets even when no backend runs.
		ensureTarget();
		if (!FabricLoader.getInstance().isModLoaded("sodium")) {
			snapshot = INVALID_SNAPSHOT;
			return;
		}

		Method method = resolveBackend();
		if (method == null) {
			snapshot = INVALID_SNAPSHOT;
			return;
		}
		try {
			method.invoke(null);
			// A successful call clears the flag, so a later failure logs again.
			warnedBackendFailure = false;
		} catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
			// Ending the SKY_LIGHT capture here keeps a throwing backend from leaving it active,
			// since TerrainCaptureState.begin throws while any capture is still open.
			TerrainCaptureState.end(TerrainCaptureState.Mode.SKY_LIGHT);
			snapshot = INVALID_SNAPSHOT;
			if (!warnedBackendFailure) {
				// Reflection wraps the backend's own exception, so its cause is logged when
				// present.
				Throwable cause = exception instanceof InvocationTargetException invocation
						&& invocation.getCause() != null
						? invocation.getCause()
						: exception;
				BloomMod.LOGGER.warn("Shine could not update the sky-light visibility map.", cause);
				warnedBackendFailure = true;
			}
		}
	}

	public static RenderTarget getTarget() {
		ensureTarget();
		return shadowTarget;
	}

	/**
	 * During a SKY_LIGHT capture this returns the target that capture was begun with; otherwise it
	 * returns the near target.
	 */
	public static RenderTarget getCaptureTarget() {
		RenderTarget captureTarget = TerrainCaptureState.target();
		return TerrainCaptureState.isCapturing(TerrainCaptureState.Mode.SKY_LIGHT) && captureTarget != null
				? captureTarget
				: getTarget();
	}

	public static RenderTarget getFarTarget() {
		ensureTarget();
		return farShadowTarget;
	}

	public static boolean isCapturing() {
		return TerrainCaptureState.isCapturing(TerrainCaptureState.Mode.SKY_LIGHT);
	}

	public static void beginCapture(RenderTarget target) {
		TerrainCaptureState.beginSkyLight(target);
	}

	public static void endCapture() {
		TerrainCaptureState.end(TerrainCaptureState.Mode.SKY_LIGHT);
	}

	/**
	 * Both matrices are required; if either is null the snapshot becomes invalid. The matrices are
	 * copied and both halves are marked valid, with the fixed map sizes as resolutions.
	 */
	public static void publishSnapshot(Matrix4f lightViewProjection,
			double lightEyeX,
			double lightEyeY,
			double lightEyeZ,
			float lightDirectionX,
			float lightDirectionY,
			float lightDirectionZ,
			float extent,
			float depthBias,
			Matrix4f farLightViewProjection,
			double farLightEyeX,
			double farLightEyeY,
			double farLightEyeZ,
			float farExtent,
			float farDepthBias) {
		if (lightViewProjection == null || farLightViewProjection == null) {
			snapshot = INVALID_SNAPSHOT;
			return;
		}
		snapshot = new Snapshot(
				true,
				new Matrix4f(lightViewProjection),
				lightEyeX,
				lightEyeY,
				lightEyeZ,
				lightDirectionX,
				lightDirectionY,
				lightDirectionZ,
				extent,
				depthBias,
				SHADOW_MAP_SIZE,
				true,
				new Matrix4f(farLightViewProjection),
				farLightEyeX,
				farLightEyeY,
				farLightEyeZ,
				farExtent,
				farDepthBias,
				FAR_SHADOW_MAP_SIZE);
	}

	public static Snapshot snapshot() {
		// The field is read once, so every value in the copy comes from the same snapshot; the
		// matrices are copied too, so callers cannot change the stored ones.
		Snapshot current = snapshot;
		return new Snapshot(current.valid, new Matrix4f(current.lightViewProjection),
				current.lightEyeX, current.lightEyeY, current.lightEyeZ,
				current.lightDirectionX, current.lightDirectionY, current.lightDirectionZ,
				current.extent, current.depthBias, current.resolution,
				current.farValid, new Matrix4f(current.farLightViewProjection), current.farLightEyeX, current.farLightEyeY, current.farLightEyeZ,
				current.farExtent, current.farDepthBias, current.farResolution);
	}

	public static void invalidate() {
		snapshot = INVALID_SNAPSHOT;
	}

	/**
	 * Frees both targets' GPU buffers and clears the backend lookup, so the next render builds new
	 * targets and looks for the backend again.
	 */
	public static void shutdown() {
		TerrainCaptureState.end(TerrainCaptureState.Mode.SKY_LIGHT);
		snapshot = INVALID_SNAPSHOT;
		if (shadowTarget != null) {
			shadowTarget.destroyBuffers();
			shadowTarget = null;
		}
		if (farShadowTarget != null) {
			farShadowTarget.destroyBuffers();
			farShadowTarget = null;
		}
		backendResolved = false;
		sodiumRenderMethod = null;
		warnedBackendFailure = false;
	}

	private static void ensureTarget() {
		if (shadowTarget == null) {
			shadowTarget = new TextureTarget("Shine sky-light occlusion",
					SHADOW_MAP_SIZE,
					SHADOW_MAP_SIZE,
					true,
					GpuFormat.RGBA8_UNORM);
		}
		if (farShadowTarget == null) {
			farShadowTarget = new TextureTarget("Shine far sky-light occlusion",
					FAR_SHADOW_MAP_SIZE,
					FAR_SHADOW_MAP_SIZE,
					true,
					GpuFormat.RGBA8_UNORM);
		}
	}

	private static Method resolveBackend() {
		if (backendResolved) {
			return sodiumRenderMethod;
		}
		// Marked before the attempt, so an exception counts as resolved and leaves the method
		// null.
		backendResolved = true;
		try {
			Class<?> backend = Class.forName(SODIUM_BACKEND);
			sodiumRenderMethod = backend.getMethod("render");
		} catch (ClassNotFoundException | NoSuchMethodException exception) {
			if (!warnedBackendFailure) {
				BloomMod.LOGGER.warn("Shine's Sodium sky-light visibility backend is unavailable.", exception);
				warnedBackendFailure = true;
			}
		}
		return sodiumRenderMethod;
	}

	public record Snapshot(boolean valid, Matrix4f lightViewProjection,
			double lightEyeX, double lightEyeY, double lightEyeZ,
			float lightDirectionX, float lightDirectionY, float lightDirectionZ,
			float extent, float depthBias, int resolution,
			boolean farValid, Matrix4f farLightViewProjection,
			double farLightEyeX, double farLightEyeY, double farLightEyeZ,
			float farExtent, float farDepthBias, int farResolution) {
		/**
		 * The fallback uses identity matrices, a straight-up light direction (0, 1, 0), extent 1
		 * and a 0.0015 depth bias, so readers get usable numbers even when the valid flags are
		 * false.
		 */
		private static Snapshot invalid() {
			return new Snapshot(false, new Matrix4f(), 0.0, 0.0, 0.0,
					0.0F, 1.0F, 0.0F, 1.0F, 0.0015F, SHADOW_MAP_SIZE,
					false, new Matrix4f(), 0.0, 0.0, 0.0, 1.0F, 0.0015F, FAR_SHADOW_MAP_SIZE);
		}
	}
}
