/*
 * Tags each particle the engine creates with its particle type id and a bloom source strength, and
 * passes particle meshes to the bloom renderer. The createParticle and makeParticle paths both
 * send their returned particle and its options to shine$tagParticle on return. That method reads
 * the registry key and asks BloomSelection for the strength. During rendering, each particle mesh
 * goes first to BloomSourceRenderer.replayParticles and is then drawn with the normal shader call
 * that the redirect replaces.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.render.BloomSourceRenderer;
import com.quavolin.client.render.ShineParticleBloomState;
import com.quavolin.client.selection.BloomParticleInfo;
import com.quavolin.client.selection.BloomSelection;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class ParticleEngineBloomMixin {
	@Inject(
		method = "createParticle",
		at = @At("RETURN")
	)
	private void shine$tagCreatedParticleBloomSource(ParticleOptions particleOptions, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> cir) {
		shine$tagParticle(cir.getReturnValue(), particleOptions);
	}

	@Inject(
		method = "makeParticle",
		at = @At("RETURN")
	)
	private <T extends ParticleOptions> void shine$tagParticleBloomSource(T particleOptions, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> cir) {
		shine$tagParticle(cir.getReturnValue(), particleOptions);
	}

	/**
	 * Null options, a null type, or a particle without bloom state (null included) leave the
	 * strength and type id unchanged. The id is set to the registry id string, and strength is
	 * looked up by it.
	 */
	private static void shine$tagParticle(Particle particle, ParticleOptions particleOptions) {
		if (particleOptions == null || particleOptions.getType() == null) {
			return;
		}

		if (!(particle instanceof ShineParticleBloomState bloomState)) {
			return;
		}

		// The same key string is both stored as the id and used for the strength lookup, so the
		// two always match. A type with no registry key gives null, and the particle keeps its
		// defaults of strength 0.0 and id "".
		ResourceLocation particleId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleOptions.getType());

		if (particleId != null) {
			((BloomParticleInfo) bloomState).shine$setParticleTypeId(particleId.toString());
			bloomState.shine$setBloomSourceStrength(BloomSelection.getParticleSourceStrength(particleId.toString()));
		}
	}

	@Redirect(
		method = "render(Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/client/Camera;FLnet/minecraft/client/renderer/culling/Frustum;Ljava/util/function/Predicate;)V",
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/MeshData;)V")
	)
	private void shine$replayParticleBloomSource(MeshData meshData) {
		// The mesh is replayed before the draw. The replaced drawWithShader call still runs
		// afterwards, so particles also render normally.
		BloomSourceRenderer.replayParticles(meshData);
		BufferUploader.drawWithShader(meshData);
	}
}
