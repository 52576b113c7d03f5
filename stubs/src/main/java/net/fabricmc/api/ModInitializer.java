// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (not served): only the members this mod uses.
package net.fabricmc.api;

/** A "main" entrypoint: run once at start on both sides. */
@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}
