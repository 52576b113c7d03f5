// Stand-in for Minecraft's net.minecraft.util.Util (not served): only the members this mod uses.
package net.minecraft.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Platform helpers. Opening a path or URI is recorded, not handed to the desktop. */
public final class Util {
	private Util() {
	}

	public static OS getPlatform() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.contains("win")) {
			return OS.WINDOWS;
		}
		if (name.contains("mac")) {
			return OS.OSX;
		}
		if (name.contains("linux") || name.contains("unix")) {
			return OS.LINUX;
		}
		return OS.UNKNOWN;
	}

	public enum OS {
		LINUX("linux"),
		SOLARIS("solaris"),
		WINDOWS("windows"),
		OSX("mac"),
		UNKNOWN("unknown");

		/** Every URI this stand-in was asked to open, in order (nothing is launched). */
		public static final List<String> OPENED = new ArrayList<>();

		private final String telemetryName;

		OS(String telemetryName) {
			this.telemetryName = telemetryName;
		}

		public void openUri(URI uri) {
			synchronized (OPENED) {
				OPENED.add(uri.toString());
			}
		}

		public void openUri(String uri) {
			openUri(URI.create(uri));
		}

		public void openFile(File file) {
			openUri(file.toURI());
		}

		public void openPath(Path path) {
			openUri(path.toUri());
		}

		public String telemetryName() {
			return this.telemetryName;
		}
	}
}
