// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (not served): only the members this mod uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Vanilla particle types used by the mod, registered under minecraft: ids. */
public final class ParticleTypes {
	public static final SimpleParticleType BUBBLE_POP = register("bubble_pop", new SimpleParticleType(false));
	public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType(false));
	public static final SimpleParticleType CHERRY_LEAVES = register("cherry_leaves", new SimpleParticleType(false));
	public static final SimpleParticleType PALE_OAK_LEAVES = register("pale_oak_leaves", new SimpleParticleType(false));
	public static final ParticleType<ColorParticleOption> TINTED_LEAVES = register("tinted_leaves", new ColorType(false));

	private ParticleTypes() {
	}

	/** Loads this class (its constants register themselves). */
	public static void bootstrap() {
	}

	private static <T extends ParticleType<?>> T register(String name, T type) {
		return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
	}

	private static final class ColorType extends ParticleType<ColorParticleOption> {
		private ColorType(boolean overrideLimiter) {
			super(overrideLimiter);
		}
	}
}
