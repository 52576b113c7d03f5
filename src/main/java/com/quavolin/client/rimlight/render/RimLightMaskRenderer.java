package com.quavolin.client.rimlight.render;

import com.quavolin.BloomMod;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * The rim mask the rim light pass reads as "RimMask": white where rim light may apply. It is kept
 * at the main target's size and starts all white, which lets the rim shader's depth test decide
 * alone; per-block exclusion travels with the terrain (the rim flag of the encoded light).
 * Render thread only.
 */
public final class RimLightMaskRenderer {
	public static final Identifier MASK_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "rim_mask");
	private static final Vector4f MASK_INCLUDED = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);

	private static RenderTarget maskTarget;
	/**
	 * True once the current mask target was cleared. Its content depends only on its size, so it
	 * stays prepared until a resize or {@link #reset()}.
	 */
	private static boolean prepared;
	private static boolean warnedPrepareFailure;

	private RimLightMaskRenderer() {
	}

	/**
	 * The prepared mask, or null when none is ready.
	 */
	public static RenderTarget getMaskTarget() {
		return prepared ? maskTarget : null;
	}

	/**
	 * True when the mask is prepared and still matches the main target's size.
	 */
	public static boolean hasPreparedMaskThisFrame() {
		if (!prepared || maskTarget == null) {
			return false;
		}
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		return main != null && main.width == maskTarget.width && main.height == maskTarget.height;
	}

	/**
	 * Creates or resizes the mask to the main target and clears it, while rim light is on.
	 */
	public static void prepareIfEnabled() {
		if (RimLightConfigManager.fastMode() <= 0) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
		if (main == null || main.width <= 0 || main.height <= 0) {
			return;
		}
		try {
			if (maskTarget == null || maskTarget.width != main.width || maskTarget.height != main.height) {
				if (maskTarget != null) {
					maskTarget.destroyBuffers();
				}
				prepared = false;
				maskTarget = new TextureTarget("Shine rim light mask", main.width, main.height, true, GpuFormat.RGBA8_UNORM);
			}
			RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
					maskTarget.getColorTexture(),
					MASK_INCLUDED,
					maskTarget.getDepthTexture(),
					1.0D
			);
			prepared = true;
			warnedPrepareFailure = false;
		} catch (RuntimeException exception) {
			prepared = false;
			if (!warnedPrepareFailure) {
				BloomMod.LOGGER.warn("Shine could not prepare the rim light mask.", exception);
				warnedPrepareFailure = true;
			}
		}
	}

	/**
	 * Drops the mask; the next preparation creates it again.
	 */
	public static void reset() {
		prepared = false;
		if (maskTarget != null) {
			maskTarget.destroyBuffers();
			maskTarget = null;
		}
	}
}
