// Stand-in for Minecraft's net.minecraft.tags.TagKey (not served): only the members this mod uses.
package net.minecraft.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A named tag of one registry. Interned, so == and equals agree. */
public final class TagKey<T> {
	/**
	 * Every key stays strongly held for the life of the class, unlike Minecraft, whose weak
	 * interner lets keys nothing else references be collected.
	 */
	private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

	private final ResourceKey<? extends Registry<T>> registry;
	private final Identifier location;

	private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
		this.registry = registry;
		this.location = location;
	}

	@SuppressWarnings("unchecked")
	public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
		return (TagKey<T>) VALUES.computeIfAbsent(registry.identifier() + " / " + location, ignored -> new TagKey<>(registry, location));
	}

	public ResourceKey<? extends Registry<T>> registry() {
		return this.registry;
	}

	public Identifier location() {
		return this.location;
	}

	public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
		return this.registry == registry;
	}

	@Override
	public String toString() {
		return "TagKey[" + this.registry.identifier() + " / " + this.location + "]";
	}
}
