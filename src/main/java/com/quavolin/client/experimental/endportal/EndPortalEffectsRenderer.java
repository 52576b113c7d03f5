/*
 * Draws the four end portal effect passes each frame, ordered by each pass's squared distance from
 * the camera. The farthest pass draws first, so nearer translucent effects layer on top. Without a
 * game renderer it falls back to index order.
 */
package com.quavolin.client.experimental.endportal;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class EndPortalEffectsRenderer {
	private static final int EYE_PLACEMENT = 0;
	private static final int GLOW_DUST = 1;
	private static final int LIGHT_RAYS = 2;
	private static final int RISING_BURST = 3;
	private static final int PASS_COUNT = 4;

	/**
	 * These static scratch arrays are reused every frame, so render must not run concurrently with
	 * itself.
	 */
	private static final double[] PASS_DISTANCES = new double[PASS_COUNT];
	private static final int[] PASS_ORDER = new int[PASS_COUNT];

	private EndPortalEffectsRenderer() {
	}

	public static void render(LevelRenderContext context) {
		Minecraft minecraft = Minecraft.getInstance();

		if (minecraft == null || minecraft.gameRenderer == null) {
			renderPassesInDefaultOrder(context);
			return;
		}

		Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
		// One nanoTime sample is shared by the three time-based passes, so they all judge distance
		// at the same instant.
		long now = System.nanoTime();
		PASS_DISTANCES[EYE_PLACEMENT] = EndPortalEyePlacementRenderer.renderOrderDistanceSquared(cameraPos);
		PASS_DISTANCES[GLOW_DUST] = EndPortalGlowDustRenderer.renderOrderDistanceSquared(cameraPos, now);
		PASS_DISTANCES[LIGHT_RAYS] = EndPortalLightRayRenderer.renderOrderDistanceSquared(cameraPos, now);
		PASS_DISTANCES[RISING_BURST] = EndPortalRisingBurstRenderer.renderOrderDistanceSquared(cameraPos, now);

		for (int pass = 0; pass < PASS_COUNT; pass++) {
			PASS_ORDER[pass] = pass;
		}

		// Insertion sort, farthest pass first.
		for (int index = 1; index < PASS_COUNT; index++) {
			int pass = PASS_ORDER[index];
			int insertion = index - 1;

			// The strict comparison keeps passes with equal distances in index order; distances 4,
			// 100, 25, 100 for passes 0–3 give the order 1, 3, 2, 0.
			while (insertion >= 0 && PASS_DISTANCES[PASS_ORDER[insertion]] < PASS_DISTANCES[pass]) {
				PASS_ORDER[insertion + 1] = PASS_ORDER[insertion];
				insertion--;
			}

			PASS_ORDER[insertion + 1] = pass;
		}

		for (int pass : PASS_ORDER) {
			renderPass(context, pass);
		}
	}

	private static void renderPassesInDefaultOrder(LevelRenderContext context) {
		for (int pass = 0; pass < PASS_COUNT; pass++) {
			renderPass(context, pass);
		}
	}

	private static void renderPass(LevelRenderContext context, int pass) {
		switch (pass) {
			case EYE_PLACEMENT -> EndPortalEyePlacementRenderer.render(context);
			case GLOW_DUST -> EndPortalGlowDustRenderer.render(context);
			case LIGHT_RAYS -> EndPortalLightRayRenderer.render(context);
			case RISING_BURST -> EndPortalRisingBurstRenderer.render(context);
			// Unknown pass indices draw nothing.
			default -> {
			}
		}
	}
}
