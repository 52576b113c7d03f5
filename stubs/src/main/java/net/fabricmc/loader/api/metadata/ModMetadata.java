// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata (not served): only the members this mod uses.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** The fields of one fabric.mod.json. */
public interface ModMetadata {
	String getId();

	Version getVersion();

	String getName();

	String getDescription();
}
