package com.quavolin.mixin.client;

import com.quavolin.client.render.ShineParticleBloomState;
import com.quavolin.client.selection.BloomParticleInfo;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Keeps a bloom source strength and the particle type id on each particle. Both are set when the
 * particle is created; the strength stays 0.0 and the id "" until then.
 */
@Mixin(Particle.class)
public abstract class ParticleBloomStateMixin implements ShineParticleBloomState, BloomParticleInfo {
	private double shine$bloomSourceStrength;
	private String shine$particleTypeId = "";

	@Override
	public double shine$getBloomSourceStrength() {
		return this.shine$bloomSourceStrength;
	}

	@Override
	public void shine$setBloomSourceStrength(double sourceStrength) {
		this.shine$bloomSourceStrength = sourceStrength;
	}

	@Override
	public String shine$getParticleTypeId() {
		return this.shine$particleTypeId;
	}

	@Override
	public void shine$setParticleTypeId(String particleTypeId) {
		this.shine$particleTypeId = particleTypeId;
	}
}
