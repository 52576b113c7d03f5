package com.quavolin.mixin.client;

import com.quavolin.client.render.ShineParticleBloomState;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Keeps a bloom source strength on each particle. It stays 0.0 unless it is set when the particle
 * is created.
 */
@Mixin(Particle.class)
public abstract class ParticleBloomStateMixin implements ShineParticleBloomState {
	private double shine$bloomSourceStrength;

	@Override
	public double shine$getBloomSourceStrength() {
		return this.shine$bloomSourceStrength;
	}

	@Override
	public void shine$setBloomSourceStrength(double sourceStrength) {
		this.shine$bloomSourceStrength = sourceStrength;
	}
}
