// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (not served): only the members this mod uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of an owner's property values, one interned state per combination. */
public class StateDefinition<O, S> {
	private final O owner;
	private final List<Property<?>> properties;
	private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

	private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
		this.owner = owner;
		this.properties = List.copyOf(properties);
		List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
		combinations.add(new LinkedHashMap<>());
		for (Property<?> property : this.properties) {
			List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<Property<?>, Comparable<?>> base : combinations) {
				for (Comparable<?> value : property.getPossibleValues()) {
					Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(base);
					copy.put(property, value);
					next.add(copy);
				}
			}
			combinations = next;
		}
		for (Map<Property<?>, Comparable<?>> values : combinations) {
			Map<Property<?>, Comparable<?>> frozen = java.util.Collections.unmodifiableMap(values);
			this.states.put(frozen, factory.apply(owner, frozen));
		}
	}

	public List<S> getPossibleStates() {
		return List.copyOf(this.states.values());
	}

	public S any() {
		return this.states.values().iterator().next();
	}

	public Property<?> getProperty(String name) {
		for (Property<?> property : this.properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/** The interned state with exactly these values, or null. */
	public S getState(Map<Property<?>, Comparable<?>> values) {
		return this.states.get(values);
	}

	/** Collects the properties an owner declares. */
	public static class Builder<O, S> {
		private final O owner;
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder(O owner) {
			this.owner = owner;
		}

		public Builder<O, S> add(Property<?>... added) {
			for (Property<?> property : added) {
				// A property that is already added is skipped silently here, whereas the game's
				// builder throws on a duplicate property name and also rejects properties with
				// fewer than two values.
				if (!this.properties.contains(property)) {
					this.properties.add(property);
				}
			}
			return this;
		}

		public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
			return new StateDefinition<>(this.owner, this.properties, factory);
		}
	}
}
