// Stand-in for Fabric Loader's net.fabricmc.loader.api.EntrypointException (not served): only the members this mod uses.
package net.fabricmc.loader.api;

/** Thrown when a declared entrypoint cannot be created or has the wrong type. */
public class EntrypointException extends RuntimeException {
	private final String key;

	public EntrypointException(String key, String message, Throwable cause) {
		super("Could not create entrypoint '" + key + "': " + message, cause);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
