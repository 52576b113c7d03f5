// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (not served): only the members this mod uses.
package net.minecraft.core.particles;

/** What a particle spawn carries: at least its type. */
public interface ParticleOptions {
	ParticleType<?> getType();
}
