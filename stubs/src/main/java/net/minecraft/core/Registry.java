// Stand-in for Minecraft's net.minecraft.core.Registry (not served): only the members this mod uses.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry that maps ids to values and back. The only implementation here is {@link MappedRegistry}. */
public interface Registry<T> extends Iterable<T> {
	ResourceKey<? extends Registry<T>> key();

	/** The id of a registered value, or null if the value is not registered. */
	Identifier getKey(T value);

	Optional<ResourceKey<T>> getResourceKey(T value);

	/** The numeric id of a registered value (registration order), or -1. */
	int getId(T value);

	/** The value with that numeric id, or null. */
	T byId(int id);

	/** The value under that id, or null. */
	T getValue(Identifier id);

	T getValue(ResourceKey<T> key);

	Optional<Holder.Reference<T>> get(Identifier id);

	Optional<Holder.Reference<T>> get(ResourceKey<T> key);

	Optional<T> getOptional(Identifier id);

	boolean containsKey(Identifier id);

	boolean containsKey(ResourceKey<T> key);

	Set<Identifier> keySet();

	Set<Map.Entry<ResourceKey<T>, T>> entrySet();

	int size();

	Stream<T> stream();

	/** The registry's holder for a registered value; a direct (keyless) holder for an unregistered one. */
	Holder<T> wrapAsHolder(T value);

	Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

	static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		return register(registry, ResourceKey.create(registry.key(), id), value);
	}

	static <V, T extends V> T register(Registry<V> registry, String path, T value) {
		return register(registry, Identifier.withDefaultNamespace(path), value);
	}

	static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		if (!(registry instanceof MappedRegistry<V> mapped)) {
			throw new IllegalArgumentException("Registry is not writable: " + registry.key());
		}
		mapped.register(key, value);
		return value;
	}

	static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
		if (!(registry instanceof MappedRegistry<T> mapped)) {
			throw new IllegalArgumentException("Registry is not writable: " + registry.key());
		}
		return mapped.register(ResourceKey.create(registry.key(), id), value);
	}
}
