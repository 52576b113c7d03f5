// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.function.Supplier;

/** Identifies one extra model; keys compare by identity. */
public final class ExtraModelKey<T> {
	private final Supplier<String> debugName;

	private ExtraModelKey(Supplier<String> debugName) {
		this.debugName = debugName;
	}

	public static <T> ExtraModelKey<T> create() {
		return new ExtraModelKey<>(null);
	}

	public static <T> ExtraModelKey<T> create(Supplier<String> debugName) {
		return new ExtraModelKey<>(debugName);
	}

	@Override
	public String toString() {
		return debugName == null ? "ExtraModelKey@" + Integer.toHexString(System.identityHashCode(this)) : debugName.get();
	}
}
