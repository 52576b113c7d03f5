// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener (not served): only the members this mod uses.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

/** A reload listener that does all its work in the apply step, on the main executor. */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
	void onResourceManagerReload(ResourceManager manager);
}
