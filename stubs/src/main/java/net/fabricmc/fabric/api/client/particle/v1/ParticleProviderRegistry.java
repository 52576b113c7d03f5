// Stand-in for Fabric API's net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

/**
 * Client particle providers, kept per {@link ParticleType}. A particle engine asks
 * {@link #getProvider(ParticleType)}; a provider registered through a {@link PendingParticleProvider}
 * is created on first request with that type's {@link #spriteSet(ParticleType) sprite set}, which
 * the host fills when particle sprites are loaded. A later registration for the same type replaces
 * the earlier one.
 */
public final class ParticleProviderRegistry {
	private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

	private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();
	private final Map<ParticleType<?>, PendingParticleProvider<?>> pending = new LinkedHashMap<>();
	private final Map<ParticleType<?>, MutableSpriteSet> sprites = new LinkedHashMap<>();

	private ParticleProviderRegistry() {
	}

	public static ParticleProviderRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
		pending.remove(type);
		providers.put(type, provider);
	}

	public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> factory) {
		providers.remove(type);
		pending.put(type, factory);
	}

	/** The provider for {@code type}, or null when none is registered. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends ParticleOptions> ParticleProvider<T> getProvider(ParticleType<T> type) {
		ParticleProvider<?> provider = providers.get(type);
		if (provider == null) {
			PendingParticleProvider<T> factory = (PendingParticleProvider<T>) pending.remove(type);
			if (factory == null) return null;
			provider = factory.create(spriteSet(type));
			providers.put(type, provider);
		}
		return (ParticleProvider<T>) provider;
	}

	/** The sprite set handed to the pending factory of {@code type} (created empty on first use). */
	public synchronized MutableSpriteSet spriteSet(ParticleType<?> type) {
		return sprites.computeIfAbsent(type, t -> new MutableSpriteSet());
	}

	/** Every type with a registered provider or pending factory, in registration order. */
	public synchronized Set<ParticleType<?>> registeredTypes() {
		Set<ParticleType<?>> types = new LinkedHashSet<>(providers.keySet());
		types.addAll(pending.keySet());
		return types;
	}

	/** Creates a provider once the sprites of its particle type are known. */
	@FunctionalInterface
	public interface PendingParticleProvider<T extends ParticleOptions> {
		ParticleProvider<T> create(FabricSpriteSet sprites);
	}

	/** A sprite list the host replaces when sprites are (re)loaded. */
	public static final class MutableSpriteSet implements FabricSpriteSet {
		private volatile List<TextureAtlasSprite> sprites = List.of();

		public void setSprites(List<TextureAtlasSprite> sprites) {
			this.sprites = List.copyOf(sprites);
		}

		@Override
		public List<TextureAtlasSprite> getSprites() {
			return new ArrayList<>(sprites);
		}

		/** Maps age 0..lifetime onto the sprites in order. */
		@Override
		public TextureAtlasSprite get(int age, int lifetime) {
			List<TextureAtlasSprite> current = require();
			return current.get(age * (current.size() - 1) / lifetime);
		}

		@Override
		public TextureAtlasSprite get(RandomSource random) {
			List<TextureAtlasSprite> current = require();
			return current.get(random.nextInt(current.size()));
		}

		@Override
		public TextureAtlasSprite first() {
			return require().getFirst();
		}

		private List<TextureAtlasSprite> require() {
			List<TextureAtlasSprite> current = sprites;
			if (current.isEmpty()) throw new IllegalStateException("No sprites loaded for this particle type");
			return current;
		}
	}
}
