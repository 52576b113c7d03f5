// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The loaded render regions. */
public class RenderRegionManager {
	private final List<RenderRegion> regions = new ArrayList<>();

	public Collection<RenderRegion> getLoadedRegions() {
		return regions;
	}
}
