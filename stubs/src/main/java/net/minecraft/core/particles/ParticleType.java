// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType (not served): only the members this mod uses.
package net.minecraft.core.particles;

/** A kind of particle. overrideLimiter: spawn even when the particle setting or distance would cull it. */
public abstract class ParticleType<T extends ParticleOptions> {
	private final boolean overrideLimiter;

	protected ParticleType(boolean overrideLimiter) {
		this.overrideLimiter = overrideLimiter;
	}

	@Override
	public String toString() {
		var id = net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(this);
		return "ParticleType{" + (id == null ? "unregistered" : id) + "}";
	}
}
