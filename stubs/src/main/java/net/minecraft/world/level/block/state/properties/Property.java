// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (not served): only the members this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values. Compared by identity. */
public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> valueClass;

	protected Property(String name, Class<T> valueClass) {
		this.name = name;
		this.valueClass = valueClass;
	}

	public String getName() {
		return this.name;
	}

	public Class<T> getValueClass() {
		return this.valueClass;
	}

	public abstract List<T> getPossibleValues();

	public abstract String getName(T value);

	public Optional<T> getValue(String text) {
		for (T value : getPossibleValues()) {
			if (getName(value).equals(text)) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{name=" + this.name + ", values=" + getPossibleValues() + "}";
	}
}
