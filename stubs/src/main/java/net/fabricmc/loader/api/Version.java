// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version (not served): only the members this mod uses.
package net.fabricmc.loader.api;

/** A mod version as written in its fabric.mod.json. */
public interface Version extends Comparable<Version> {
	String getFriendlyString();

	/** Wraps the version string as written; ordering compares dot-separated numeric parts, then text. */
	static Version parse(String string) {
		return new StringVersion(string);
	}

	final class StringVersion implements Version {
		private final String value;

		StringVersion(String value) {
			this.value = value == null ? "" : value;
		}

		@Override
		public String getFriendlyString() {
			return value;
		}

		@Override
		public int compareTo(Version other) {
			String[] a = value.split("[.+-]");
			String[] b = other.getFriendlyString().split("[.+-]");
			for (int i = 0; i < Math.max(a.length, b.length); i++) {
				String x = i < a.length ? a[i] : "0";
				String y = i < b.length ? b[i] : "0";
				int cmp;
				try {
					cmp = Long.compare(Long.parseLong(x), Long.parseLong(y));
				} catch (NumberFormatException e) {
					cmp = x.compareTo(y);
				}
				if (cmp != 0) return cmp;
			}
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Version v && v.getFriendlyString().equals(value);
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
