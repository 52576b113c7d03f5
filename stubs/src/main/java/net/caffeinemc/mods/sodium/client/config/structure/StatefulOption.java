// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.config.structure.StatefulOption (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.config.structure;

import net.minecraft.resources.Identifier;

/** An option with a value. */
public class StatefulOption<V> extends Option {
	private V value;

	public StatefulOption(Identifier id, V value) {
		super(id);
		this.value = value;
	}

	public void modifyValue(V value) {
		this.value = value;
	}
}
