// Stand-in for Fabric API's net.fabricmc.fabric.api.particle.v1.FabricParticleTypes (not served): only the members this mod uses.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

/** Creates particle types; the caller registers them. */
public final class FabricParticleTypes {
	private FabricParticleTypes() {
	}

	/** A particle type without options; {@code alwaysSpawn} ignores the particle setting and distance limit. */
	public static SimpleParticleType simple(boolean alwaysSpawn) {
		return new SimpleParticleType(alwaysSpawn) {
		};
	}
}
