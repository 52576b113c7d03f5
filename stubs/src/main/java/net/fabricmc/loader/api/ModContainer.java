// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer (not served): only the members this mod uses.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod: the metadata read from its fabric.mod.json. */
public interface ModContainer {
	ModMetadata getMetadata();
}
