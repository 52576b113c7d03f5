// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.gui.SodiumOptions (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.gui;

import java.io.IOException;

/** Sodium's option values. */
public class SodiumOptions {
	public final PerformanceSettings performance = new PerformanceSettings();
	private boolean readOnly;

	public boolean isReadOnly() {
		return readOnly;
	}

	/** Saves the options; the stand-in has no options file and writes nothing. */
	public static void writeToDisk(SodiumOptions options) throws IOException {
	}

	public static class PerformanceSettings {
		public boolean useFogOcclusion = true;
	}
}
