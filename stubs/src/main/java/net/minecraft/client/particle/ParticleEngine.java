// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine (not served): only the members this mod uses.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * Keeps the particles it is given and ticks them. Particles are made by the provider registered
 * for their type here, or else by the one in Fabric's {@link ParticleProviderRegistry}.
 */
public class ParticleEngine {
	protected ClientLevel level;
	private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
	private final List<Particle> particles = new ArrayList<>();
	private final List<Particle> particlesToAdd = new ArrayList<>();
	private final RandomSource random = RandomSource.create();

	public ParticleEngine(ClientLevel level) {
		this.level = level;
	}

	public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
		this.providers.put(type, provider);
	}

	/**
	 * The engine's part of a client resource reload: the sprite sets of the particle types read
	 * their particle definitions again.
	 */
	public void reload(ResourceManager manager) {
		ParticleProviderRegistry.getInstance().reloadSprites(manager);
	}

	public void add(Particle particle) {
		this.particlesToAdd.add(particle);
	}

	public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
		Particle particle = this.makeParticle(options, x, y, z, xd, yd, zd);
		if (particle != null) {
			this.add(particle);
			return particle;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
		ParticleType<T> type = (ParticleType<T>) options.getType();
		ParticleProvider<T> provider = (ParticleProvider<T>) this.providers.get(type);
		if (provider == null) {
			provider = ParticleProviderRegistry.getInstance().getProvider(type);
		}
		return provider == null ? null : provider.createParticle(options, this.level, x, y, z, xd, yd, zd, this.random);
	}

	/** Ticks every particle, drops the removed ones, then takes in the ones added meanwhile. */
	public void tick() {
		for (Particle particle : List.copyOf(this.particles)) {
			particle.tick();
		}
		this.particles.removeIf(particle -> !particle.isAlive());
		if (!this.particlesToAdd.isEmpty()) {
			List<Particle> added = List.copyOf(this.particlesToAdd);
			this.particlesToAdd.clear();
			for (Particle particle : added) {
				if (particle.isAlive()) {
					this.particles.add(particle);
				}
			}
		}
	}

	/** The live particles (not counting those added since the last tick). */
	public List<Particle> getParticles() {
		return Collections.unmodifiableList(this.particles);
	}
}
