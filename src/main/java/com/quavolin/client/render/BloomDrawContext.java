/*
 * Routes entity and particle draws into a second colour attachment for bloom capture. An entity
 * draw looks up its render type's texture, keeps that texture's positive source strength per
 * thread, and widens the draw buffers to attachments 0 and 1. Particle batches widen the same pair
 * without a strength. Each begin needs its end, which narrows back only if the begin widened.
 * Nothing widens while capture is off, a sub-level or terrain render is nested, or a framebuffer
 * other than the main target is bound.
 */
package com.quavolin.client.render;

import com.quavolin.client.compat.DhCompat;
import com.quavolin.client.compat.SableCompat;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.mixin.client.accessor.CompositeRenderTypeAccessor;
import com.quavolin.mixin.client.accessor.CompositeStateAccessor;
import com.quavolin.mixin.client.accessor.EmptyTextureStateShardAccessor;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class BloomDrawContext {

	private static final int[] SHINE_BLOOM_DRAW_BUFFERS = {
		GL30.GL_COLOR_ATTACHMENT0,
		GL30.GL_COLOR_ATTACHMENT1
	};
	/**
	 * Read through currentEntitySourceStrength during the draw; 0 means the entity adds nothing to
	 * bloom.
	 */
	private static final ThreadLocal<Float> ENTITY_SOURCE_STRENGTH = ThreadLocal.withInitial(() -> 0.0f);
	private static final ThreadLocal<Boolean> ENTITY_DRAW_BUFFERS_ENABLED = ThreadLocal.withInitial(() -> false);
	/**
	 * Unlike the entity fields, this flag is a plain static shared by all threads.
	 */
	private static boolean particleDrawBuffersEnabled;


	private BloomDrawContext() {}

	public static void beginEntityDraw(RenderType renderType) {
		// Cleared first so that any early return below leaves no strength or widened buffers from
		// a previous draw.
		ENTITY_SOURCE_STRENGTH.set(0.0f);
		ENTITY_DRAW_BUFFERS_ENABLED.set(false);
		if (!BloomPostProcessor.isCaptureEnabledThisFrame()
			|| SableCompat.isSubLevelRenderActive()
			|| DhCompat.isTerrainRenderActive()) {
			return;
		}

		Optional<ResourceLocation> texture = textureFor(renderType);
		if (texture.isEmpty()) {
			return;
		}

		double sourceStrength = BloomSelection.getEntityTextureSourceStrength(texture.get().toString());
		// Strengths at or below 0.00001 count as none, and draws into any framebuffer other than
		// the main target are left alone.
		if (sourceStrength <= 0.00001 || !isMainFramebufferBound()) {
			return;
		}

		ENTITY_SOURCE_STRENGTH.set((float)sourceStrength);
		GL20.glDrawBuffers(SHINE_BLOOM_DRAW_BUFFERS);
		ENTITY_DRAW_BUFFERS_ENABLED.set(true);
	}

	public static void endEntityDraw() {
		// Only undoes a widening done by beginEntityDraw, and skips the default framebuffer, where
		// attachment names are not valid.
		if (ENTITY_DRAW_BUFFERS_ENABLED.get() && isFramebufferBound()) {
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
		}
		ENTITY_SOURCE_STRENGTH.set(0.0f);
		ENTITY_DRAW_BUFFERS_ENABLED.set(false);
	}

	public static float currentEntitySourceStrength() {
		return ENTITY_SOURCE_STRENGTH.get();
	}

	public static void beginParticleDraws() {
		particleDrawBuffersEnabled = false;
		if (!BloomPostProcessor.isCaptureEnabledThisFrame()
			|| !BloomSelection.hasEnabledParticleSources()
			|| SableCompat.isSubLevelRenderActive()
			|| DhCompat.isTerrainRenderActive()
			|| !isMainFramebufferBound()) {
			return;
		}

		GL20.glDrawBuffers(SHINE_BLOOM_DRAW_BUFFERS);
		particleDrawBuffersEnabled = true;
	}

	public static void endParticleDraws() {
		if (particleDrawBuffersEnabled && isFramebufferBound()) {
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
		}
		particleDrawBuffersEnabled = false;
	}

	/**
	 * Only composite render types expose a texture state; the accessor chain reads its cutout
	 * texture, which may itself be empty.
	 */
	private static Optional<ResourceLocation> textureFor(RenderType renderType) {
		if (renderType instanceof CompositeRenderTypeAccessor compositeRenderType) {
			RenderType.CompositeState state = compositeRenderType.shine$state();
			RenderStateShard.EmptyTextureStateShard textureState = ((CompositeStateAccessor)(Object)state).shine$textureState();
			return ((EmptyTextureStateShardAccessor)textureState).shine$cutoutTexture();
		}
		return Optional.empty();
	}

	private static boolean isMainFramebufferBound() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getMainRenderTarget() == null) {
			return false;
		}
		return GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == minecraft.getMainRenderTarget().frameBufferId;
	}

	private static boolean isFramebufferBound() {
		return GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != 0;
	}
}
