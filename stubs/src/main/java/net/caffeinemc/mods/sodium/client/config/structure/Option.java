// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.config.structure.Option (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.config.structure;

import net.minecraft.resources.Identifier;

/** One option of Sodium's options screen. */
public abstract class Option {
	private final Identifier id;

	protected Option(Identifier id) {
		this.id = id;
	}
}
