// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (not served): only the members this mod uses.
package net.minecraft.core.particles;

/** A particle type without extra options: the type is its own options object. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
	public SimpleParticleType(boolean overrideLimiter) {
		super(overrideLimiter);
	}

	@Override
	public SimpleParticleType getType() {
		return this;
	}
}
