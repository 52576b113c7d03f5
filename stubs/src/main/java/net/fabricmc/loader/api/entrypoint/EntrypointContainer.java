// Stand-in for Fabric Loader's net.fabricmc.loader.api.entrypoint.EntrypointContainer (not served): only the members this mod uses.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

/** One entrypoint instance together with the mod that declared it. */
public interface EntrypointContainer<T> {
	T getEntrypoint();

	ModContainer getProvider();
}
