// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty (not served): only the members this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** A property over (some of) an enum's constants. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final List<T> values;

	private EnumProperty(String name, Class<T> type, List<T> values) {
		super(name, type);
		this.values = List.copyOf(values);
	}

	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
		return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
	}

	@SafeVarargs
	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
		return new EnumProperty<>(name, type, List.of(values));
	}

	@Override
	public List<T> getPossibleValues() {
		return this.values;
	}

	@Override
	public String getName(T value) {
		return value.toString().toLowerCase(Locale.ROOT);
	}
}
