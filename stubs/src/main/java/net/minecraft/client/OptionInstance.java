// Stand-in for Minecraft's net.minecraft.client.OptionInstance (not served): only the members this mod uses.
package net.minecraft.client;

import java.util.Objects;

/** One option value of {@link Options}. */
public final class OptionInstance<T> {
	private final String key;
	private T value;

	public OptionInstance(String key, T initialValue) {
		this.key = key;
		this.value = Objects.requireNonNull(initialValue, "initialValue");
	}

	public String getKey() {
		return key;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = Objects.requireNonNull(value, "value");
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
