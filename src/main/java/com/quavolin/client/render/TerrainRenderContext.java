package com.quavolin.client.render;

import com.mojang.blaze3d.systems.RenderPass;
import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.experimental.grassblades.GrassBladeInteractionController;
import com.quavolin.client.experimental.render.TerrainCaptureState;
import com.quavolin.client.experimental.render.sodium.WaterReflectionShaderBridge;

import net.fabricmc.loader.api.FabricLoader;

public final class TerrainRenderContext {

	/**
	 * Per-thread nesting count; the terrain pass stays active until the outermost exit.
	 */
	private static final ThreadLocal<Integer> TERRAIN_PASS_DEPTH = ThreadLocal.withInitial(() -> 0);
	private static boolean translucentPass;

	private TerrainRenderContext() {
	}

	public static void enterTerrainPass() {
		TERRAIN_PASS_DEPTH.set(TERRAIN_PASS_DEPTH.get() + 1);
	}

	public static void exitTerrainPass() {
		int depth = TERRAIN_PASS_DEPTH.get();
		// An unmatched exit resets the count to zero instead of going negative.
		if (depth <= 0) {
			TERRAIN_PASS_DEPTH.set(0);
			return;
		}
		TERRAIN_PASS_DEPTH.set(depth - 1);
		// The grass sampler bound for Sodium's terrain program goes back once the pass ends.
		if (FabricLoader.getInstance().isModLoaded("sodium")) {
			GrassBladeInteractionController.restoreSodiumTerrainSampler();
		}
	}

	public static boolean isTerrainPassActive() {
		return TERRAIN_PASS_DEPTH.get() > 0;
	}

	/** Enters the frame's opaque (false) or translucent (true) terrain pass. */
	public static void enterTerrainPass(boolean translucent) {
		translucentPass = translucent;
		enterTerrainPass();
	}

	/**
	 * A program was bound for a draw (GlStateManager._glUseProgram). While the terrain pass or a
	 * terrain capture (water reflection, sky light) is active, the terrain features upload into it;
	 * each uploads only what the program declares.
	 */
	public static void onProgramBound(int programId) {
		if (!isTerrainPassActive() && TerrainCaptureState.mode() == TerrainCaptureState.Mode.NONE) {
			return;
		}
		if (FabricLoader.getInstance().isModLoaded("sodium")) {
			ColoredLightRenderer.uploadSodiumUniforms(programId);
			GrassBladeInteractionController.uploadSodiumTerrainUniforms(programId);
			WaterReflectionShaderBridge.uploadAndBind(programId, translucentPass, TerrainCaptureState.mode());
		} else {
			ColoredLightRenderer.uploadVanillaTerrainUniforms(programId);
			GrassBladeInteractionController.uploadVanillaTerrainUniforms(programId);
		}
	}

	/** A pipeline was set on a render pass: during the terrain pass or a capture the grass field sampler goes with it. */
	public static void onPipelineSet(RenderPass renderPass) {
		if (!isTerrainPassActive() && TerrainCaptureState.mode() == TerrainCaptureState.Mode.NONE) {
			return;
		}
		if (FabricLoader.getInstance().isModLoaded("sodium")) {
			GrassBladeInteractionController.prepareSodiumTerrainField();
			GrassBladeInteractionController.bindSodiumTerrainSampler(renderPass);
		} else {
			GrassBladeInteractionController.bindVanillaTerrainSampler(renderPass);
		}
	}
}
