// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.SodiumClientMod (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client;

import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;

public class SodiumClientMod {
	private static SodiumOptions options;

	/** The loaded options, or null before Sodium has initialised. */
	public static SodiumOptions options() {
		return options;
	}

	public static void onInitialization(String version) {
	}
}
