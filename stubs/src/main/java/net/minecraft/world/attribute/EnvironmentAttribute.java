// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute (not served): only the members this mod uses.
package net.minecraft.world.attribute;

/** A named environment value (fog colour, sun angle, ...) with its default. */
public final class EnvironmentAttribute<V> {
	private final String name;
	private final V defaultValue;

	public EnvironmentAttribute(String name, V defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String name() {
		return this.name;
	}

	public V defaultValue() {
		return this.defaultValue;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
