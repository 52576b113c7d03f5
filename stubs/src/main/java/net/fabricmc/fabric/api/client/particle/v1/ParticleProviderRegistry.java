// Stand-in for Fabric API's net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.particle.v1;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.particle.ParticleDescription;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * Client particle providers, kept per {@link ParticleType}. A particle engine asks
 * {@link #getProvider(ParticleType)}; a provider registered through a {@link PendingParticleProvider}
 * is created on first request with that type's {@link #spriteSet(ParticleType) sprite set}, which
 * the host's particle engine fills on each resource reload ({@link #reloadSprites}). A later
 * registration for the same type replaces the earlier one.
 */
public final class ParticleProviderRegistry {
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ParticleProviderRegistry.class);
	private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

	private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();
	private final Map<ParticleType<?>, PendingParticleProvider<?>> pending = new LinkedHashMap<>();
	private final Map<ParticleType<?>, MutableSpriteSet> sprites = new LinkedHashMap<>();
	/** The types registered through a pending factory: they take their sprites from a particle definition. */
	private final Set<ParticleType<?>> spriteTypes = new LinkedHashSet<>();

	private ParticleProviderRegistry() {
	}

	public static ParticleProviderRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
		pending.remove(type);
		spriteTypes.remove(type);
		providers.put(type, provider);
	}

	public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> factory) {
		providers.remove(type);
		pending.put(type, factory);
		spriteTypes.add(type);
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

	/**
	 * What the game's particle engine does on a resource reload: for every type registered through a
	 * pending factory it reads {@code <namespace>:particles/<path>.json} and fills the type's sprite
	 * set with one sprite per listed texture, in order (the host's particle atlas is inert, so the
	 * sprites hold a blank 1x1 image). A texture no pack holds gets the missing-texture sprite; the
	 * missing ones are logged in one warning. A type without a definition keeps an empty set.
	 */
	public synchronized void reloadSprites(ResourceManager manager) {
		Identifier atlas = Identifier.withDefaultNamespace("textures/atlas/particles.png");
		Set<Identifier> missing = new java.util.TreeSet<>();
		for (ParticleType<?> type : spriteTypes) {
			Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			if (id == null) continue;
			Identifier definition = Identifier.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
			Optional<Resource> resource = manager.getResource(definition);
			List<TextureAtlasSprite> loaded = new ArrayList<>();
			if (resource.isPresent()) {
				try (Reader reader = resource.get().openAsReader()) {
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					for (Identifier texture : ParticleDescription.fromJson(json).getTextures()) {
						// The game's own particle textures (minecraft namespace) come with the game's resources, not here.
						Identifier file = Identifier.fromNamespaceAndPath(texture.getNamespace(), "textures/particle/" + texture.getPath() + ".png");
						if (!texture.getNamespace().equals("minecraft") && manager.getResource(file).isEmpty()) {
							missing.add(texture);
							loaded.add(new TextureAtlasSprite(atlas, MissingTextureAtlasSprite.create(), 16, 16, 0, 0, 0));
							continue;
						}
						SpriteContents contents = new SpriteContents(texture, new FrameSize(1, 1), new NativeImage(1, 1, true));
						loaded.add(new TextureAtlasSprite(atlas, contents, 1, 1, 0, 0, 0));
					}
				} catch (IOException exception) {
					throw new UncheckedIOException("Could not read particle definition " + definition, exception);
				}
			}
			spriteSet(type).setSprites(loaded);
		}
		if (!missing.isEmpty()) {
			LOGGER.warn("Missing particle sprites: {}", missing);
		}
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
