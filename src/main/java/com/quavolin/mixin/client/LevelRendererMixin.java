/*
 * Marks a terrain pass around each terrain layer draw. It widens the main target's draw buffers so
 * solid and cutout layers also write bloom, and every terrain layer, including translucent and
 * tripwire, writes the rim mask, according to which captures are on this frame. Nested sub-level
 * or terrain renders get attachment 0 only. On return the buffers go back to attachment 0 and the
 * pass ends.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.compat.DhCompat;
import com.quavolin.client.compat.SableCompat;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.render.TerrainRenderContext;
import com.quavolin.client.rimlight.render.RimLightRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

	private static final int[] SHINE_BLOOM_DRAW_BUFFERS = {
		GL30.GL_COLOR_ATTACHMENT0,
		GL30.GL_COLOR_ATTACHMENT1
	};

	private static final int[] SHINE_RIM_DRAW_BUFFERS = {
		GL30.GL_COLOR_ATTACHMENT0,
		GL30.GL_COLOR_ATTACHMENT1,
		GL30.GL_COLOR_ATTACHMENT2
	};

	private static final int[] SHINE_BLOOM_AND_RIM_DRAW_BUFFERS = {
		GL30.GL_COLOR_ATTACHMENT0,
		GL30.GL_COLOR_ATTACHMENT1,
		GL30.GL_COLOR_ATTACHMENT2
	};

	@Inject(method = "renderSectionLayer", at = @At("HEAD"))
	private void shine$enableBloomTarget(RenderType renderType, double cameraX, double cameraY, double cameraZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
		// The terrain pass is entered before the compat check so the matching exit at RETURN,
		// which has no such check, balances it.
		if (shine$isBloomTerrainType(renderType) || shine$isRimMaskTerrainType(renderType)) {
			TerrainRenderContext.enterTerrainPass();
		}

		// Inside a nested sub-level or terrain render, no extra attachments are enabled, only
		// colour attachment 0.
		if (SableCompat.isSubLevelRenderActive() || DhCompat.isTerrainRenderActive()) {
			DhCompat.forceMainColorDrawBuffer();
			return;
		}

		if (shine$isBloomTerrainType(renderType) || shine$isRimMaskTerrainType(renderType)) {
			shine$enableShineDrawBuffers(renderType);
		}
	}

	@Inject(method = "renderSectionLayer", at = @At("RETURN"))
	private void shine$disableBloomTarget(RenderType renderType, double cameraX, double cameraY, double cameraZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
		if (shine$isBloomTerrainType(renderType) || shine$isRimMaskTerrainType(renderType)) {
			// Set for these layers even when nothing was widened, so the next layer starts from
			// attachment 0.
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
			TerrainRenderContext.exitTerrainPass();
		}
	}

	private static boolean shine$isBloomTerrainType(RenderType renderType) {
		return renderType == RenderType.solid() || renderType == RenderType.cutoutMipped() || renderType == RenderType.cutout();
	}

	private static boolean shine$isRimMaskTerrainType(RenderType renderType) {
		return shine$isBloomTerrainType(renderType)
			|| renderType == RenderType.translucent()
			|| renderType == RenderType.tripwire();
	}

	private static void shine$enableShineDrawBuffers(RenderType renderType) {
		// Example: translucent with both captures on gives bloom false and rim true, so the rim
		// array is used; solid with only bloom on uses attachments 0 and 1.
		boolean bloom = BloomPostProcessor.isCaptureEnabledThisFrame() && shine$isBloomTerrainType(renderType);
		boolean rim = RimLightRenderer.isMaskCaptureEnabledThisFrame() && shine$isRimMaskTerrainType(renderType);
		if (bloom && rim) {
			GL20.glDrawBuffers(SHINE_BLOOM_AND_RIM_DRAW_BUFFERS);
		} else if (bloom) {
			GL20.glDrawBuffers(SHINE_BLOOM_DRAW_BUFFERS);
		} else if (rim) {
			GL20.glDrawBuffers(SHINE_RIM_DRAW_BUFFERS);
		}
	}
}
