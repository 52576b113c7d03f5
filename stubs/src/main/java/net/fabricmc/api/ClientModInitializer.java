// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (not served): only the members this mod uses.
package net.fabricmc.api;

/** A "client" entrypoint: run once at start on the client, after every "main" entrypoint. */
@FunctionalInterface
public interface ClientModInitializer {
	void onInitializeClient();
}
