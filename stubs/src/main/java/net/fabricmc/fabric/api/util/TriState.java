// Stand-in for Fabric API's net.fabricmc.fabric.api.util.TriState (not served): only the members this mod uses.
package net.fabricmc.fabric.api.util;

/** true, false, or "use the default". */
public enum TriState {
	FALSE,
	DEFAULT,
	TRUE;

	public static TriState of(boolean value) {
		return value ? TRUE : FALSE;
	}

	/** TRUE is true; FALSE and DEFAULT are false. */
	public boolean get() {
		return this == TRUE;
	}

	public boolean orElse(boolean value) {
		return this == DEFAULT ? value : this == TRUE;
	}
}
