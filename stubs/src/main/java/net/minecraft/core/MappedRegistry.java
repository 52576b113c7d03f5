// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (not served): a plain in-memory registry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Holds entries in registration order: id -> value, value -> id, numeric ids and one holder per entry.
 * Registering a second value under a taken id, or one value twice, throws IllegalStateException.
 */
public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final List<Holder.Reference<T>> byId = new ArrayList<>();
	private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final Map<T, Integer> toId = new IdentityHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	/**
	 * This registry has no frozen state, so entries can be added at any time. Vanilla's
	 * MappedRegistry throws IllegalStateException once it is frozen.
	 */
	public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
		if (entryKey == null || value == null) {
			throw new NullPointerException("Registry entry key and value must not be null");
		}
		if (this.byLocation.containsKey(entryKey.identifier())) {
			throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + this.key.identifier());
		}
		if (this.byValue.containsKey(value)) {
			throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + this.key.identifier());
		}
		Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
		this.toId.put(value, this.byId.size());
		this.byId.add(holder);
		this.byLocation.put(entryKey.identifier(), holder);
		this.byValue.put(value, holder);
		return holder;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return this.key;
	}

	@Override
	public synchronized Identifier getKey(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder == null ? null : holder.key().identifier();
	}

	@Override
	public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder == null ? Optional.empty() : Optional.of(holder.key());
	}

	@Override
	public synchronized int getId(T value) {
		Integer id = this.toId.get(value);
		return id == null ? -1 : id;
	}

	@Override
	public synchronized T byId(int id) {
		return id >= 0 && id < this.byId.size() ? this.byId.get(id).value() : null;
	}

	@Override
	public synchronized T getValue(Identifier id) {
		Holder.Reference<T> holder = id == null ? null : this.byLocation.get(id);
		return holder == null ? null : holder.value();
	}

	@Override
	public T getValue(ResourceKey<T> entryKey) {
		return entryKey == null ? null : getValue(entryKey.identifier());
	}

	@Override
	public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
		return Optional.ofNullable(id == null ? null : this.byLocation.get(id));
	}

	@Override
	public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
		return entryKey == null ? Optional.empty() : get(entryKey.identifier());
	}

	@Override
	public Optional<T> getOptional(Identifier id) {
		return Optional.ofNullable(getValue(id));
	}

	@Override
	public synchronized boolean containsKey(Identifier id) {
		return id != null && this.byLocation.containsKey(id);
	}

	@Override
	public boolean containsKey(ResourceKey<T> entryKey) {
		return entryKey != null && containsKey(entryKey.identifier());
	}

	@Override
	public synchronized Set<Identifier> keySet() {
		// This returns a copy taken at call time, so ids registered later do not appear in it.
		// Vanilla returns an unmodifiable live view of its key set.
		return Collections.unmodifiableSet(new LinkedHashSet<>(this.byLocation.keySet()));
	}

	@Override
	public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
		Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
		for (Holder.Reference<T> holder : this.byId) {
			entries.put(holder.key(), holder.value());
		}
		return Collections.unmodifiableSet(entries.entrySet());
	}

	@Override
	public synchronized int size() {
		return this.byId.size();
	}

	@Override
	public synchronized Stream<T> stream() {
		return new ArrayList<>(this.byId).stream().map(Holder.Reference::value);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		List<T> values = new ArrayList<>(this.byId.size());
		for (Holder.Reference<T> holder : this.byId) {
			values.add(holder.value());
		}
		return values.iterator();
	}

	@Override
	public synchronized Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder != null ? holder : Holder.direct(value);
	}

	@Override
	public synchronized Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
		List<Holder<T>> members = new ArrayList<>();
		for (Holder.Reference<T> holder : this.byId) {
			if (holder.is(tag)) {
				members.add(holder);
			}
		}
		return members;
	}

	/** Adds the registered value to a tag (the stand-in's way to fill tag sets). */
	public synchronized void bindTag(TagKey<T> tag, T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		if (holder == null) {
			throw new IllegalArgumentException("Value is not registered in " + this.key.identifier() + ": " + value);
		}
		holder.addTag(tag);
	}

	@Override
	public String toString() {
		return "Registry[" + this.key.identifier() + "]";
	}
}
