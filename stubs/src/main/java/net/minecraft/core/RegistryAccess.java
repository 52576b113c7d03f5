// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (not served): only the members this mod uses.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Looks registries up by their key (a level's biome registry, for example). */
public interface RegistryAccess {
	<E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

	default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}

	/** A fixed set of registries. */
	class ImmutableRegistryAccess implements RegistryAccess {
		private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

		public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
			for (Registry<?> registry : registries) {
				this.registries.put(registry.key(), registry);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
			return Optional.ofNullable((Registry<E>) this.registries.get(key));
		}
	}
}
