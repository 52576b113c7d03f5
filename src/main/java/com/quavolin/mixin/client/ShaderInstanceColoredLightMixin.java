/*
 * After each shader program is applied, sets the entity bloom strength uniform. For the five
 * terrain shader names it then either uploads colored-light terrain uniforms and binds the mask
 * atlas, or turns those uniforms off. Upload happens only while TerrainRenderContext reports a
 * terrain pass and neither compat hook reports its own rendering; otherwise
 * ColoredLightRenderer.disableTerrainUniforms is called. Uniforms are looked up by name on every
 * apply, and any with location below 0 are skipped, so shaders without them are not touched.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.compat.DhCompat;
import com.quavolin.client.compat.SableCompat;
import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.render.BloomDrawContext;
import com.quavolin.client.render.BloomMaskAtlas;
import com.quavolin.client.render.TerrainRenderContext;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceColoredLightMixin {
	/**
	 * The index and the enum must name the same unit: the sampler uniform takes the index, and
	 * glActiveTexture takes the enum.
	 */
	private static final int SHINE_MASK_TEXTURE_UNIT_INDEX = 15;
	private static final int SHINE_MASK_TEXTURE_UNIT = GL13.GL_TEXTURE15;

	@Shadow
	public abstract String getName();

	@Shadow
	public abstract int getId();

	@Inject(
		method = "apply",
		at = @At("TAIL")
	)
	private void shine$uploadColoredLights(CallbackInfo ci) {
		// Runs for every shader, terrain or not, before the terrain checks.
		shine$uploadEntityBloomStrength(this.getId());

		if (!shine$isTerrainShader(this.getName())) {
			return;
		}

		if (!TerrainRenderContext.isTerrainPassActive()) {
			ColoredLightRenderer.disableTerrainUniforms(this.getId());
			return;
		}

		if (SableCompat.isSubLevelRenderActive() || DhCompat.isTerrainRenderActive()) {
			ColoredLightRenderer.disableTerrainUniforms(this.getId());
			return;
		}

		ColoredLightRenderer.uploadVanillaTerrainUniforms(this.getId());
		shine$bindMaskAtlas(this.getId());
	}

	private static void shine$uploadEntityBloomStrength(int programId) {
		// Program id 0 is not a valid GL program object, so it is skipped.
		if (programId == 0) {
			return;
		}

		int uniform = GL20.glGetUniformLocation(programId, "u_ShineSourceStrength");

		if (uniform >= 0) {
			GL20.glUniform1f(uniform, BloomDrawContext.currentEntitySourceStrength());
		}
	}

	private static void shine$bindMaskAtlas(int programId) {
		if (programId == 0) {
			return;
		}

		int useMasksUniform = GL20.glGetUniformLocation(programId, "u_ShineUseMasks");

		if (useMasksUniform >= 0) {
			GL20.glUniform1i(useMasksUniform, BloomMaskConfig.hasCustomMasks() ? 1 : 0);
		}

		int samplerUniform = GL20.glGetUniformLocation(programId, "u_ShineMaskTex");

		if (samplerUniform < 0) {
			return;
		}

		int maskTextureId = BloomMaskAtlas.getMaskTextureId();

		// With no atlas, the sampler is pointed at unit 0 and nothing is bound.
		if (maskTextureId <= 0) {
			GL20.glUniform1i(samplerUniform, 0);
			return;
		}

		// The active unit is saved here and restored after binding, so other code's texture binds
		// still go to the unit it expects.
		int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

		GL13.glActiveTexture(SHINE_MASK_TEXTURE_UNIT);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, maskTextureId);
		// Base and max level 0 limit sampling to the top level, and nearest filtering keeps mask
		// texels from blending.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL20.glUniform1i(samplerUniform, SHINE_MASK_TEXTURE_UNIT_INDEX);
		GL13.glActiveTexture(previousActiveTexture);
	}

	private static boolean shine$isTerrainShader(String name) {
		return "rendertype_solid".equals(name)
			|| "rendertype_cutout".equals(name)
			|| "rendertype_cutout_mipped".equals(name)
			|| "rendertype_translucent".equals(name)
			|| "rendertype_tripwire".equals(name);
	}
}
