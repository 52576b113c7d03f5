// Stand-in for Minecraft's net.minecraft.core.Holder (not served): only the members this mod uses.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value plus (for registry entries) its key and tags. */
public interface Holder<T> {
	T value();

	boolean isBound();

	boolean is(Identifier id);

	boolean is(ResourceKey<T> key);

	boolean is(TagKey<T> tag);

	Stream<TagKey<T>> tags();

	Optional<ResourceKey<T>> unwrapKey();

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	/** A holder with no key and no tags. */
	record Direct<T>(T value) implements Holder<T> {
		@Override
		public boolean isBound() {
			return true;
		}

		@Override
		public boolean is(Identifier id) {
			return false;
		}

		@Override
		public boolean is(ResourceKey<T> key) {
			return false;
		}

		@Override
		public boolean is(TagKey<T> tag) {
			return false;
		}

		@Override
		public Stream<TagKey<T>> tags() {
			return Stream.empty();
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}
	}

	/** A registry entry: key, value and the tags it is bound to. */
	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;
		/**
		 * Tags start as an empty set, so is(TagKey) gives false and tags() is empty until bindTag
		 * runs. Vanilla's Reference throws IllegalStateException while its tags are unbound.
		 */
		private final Set<TagKey<T>> tags = new CopyOnWriteArraySet<>();

		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() {
			return this.key;
		}

		@Override
		public T value() {
			return this.value;
		}

		@Override
		public boolean isBound() {
			return this.value != null;
		}

		@Override
		public boolean is(Identifier id) {
			return this.key.identifier().equals(id);
		}

		@Override
		public boolean is(ResourceKey<T> otherKey) {
			return this.key == otherKey;
		}

		@Override
		public boolean is(TagKey<T> tag) {
			return this.tags.contains(tag);
		}

		@Override
		public Stream<TagKey<T>> tags() {
			return this.tags.stream();
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(this.key);
		}

		void addTag(TagKey<T> tag) {
			this.tags.add(tag);
		}

		@Override
		public String toString() {
			return "Reference{" + this.key + "=" + this.value + "}";
		}
	}
}
