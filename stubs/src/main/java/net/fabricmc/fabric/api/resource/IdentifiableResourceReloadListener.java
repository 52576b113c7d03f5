// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener (not served): only the members this mod uses.
package net.fabricmc.fabric.api.resource;

import java.util.Collection;
import java.util.List;
import net.minecraft.resources.Identifier;

/** A reload listener with an id; {@link #getFabricDependencies()} names listeners that must run first. */
public interface IdentifiableResourceReloadListener {
	Identifier getFabricId();

	default Collection<Identifier> getFabricDependencies() {
		return List.of();
	}
}
