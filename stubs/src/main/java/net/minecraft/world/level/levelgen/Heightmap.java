// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (not served): only the members this mod uses.
package net.minecraft.world.level.levelgen;

/** Heightmap kinds (the stand-in level computes heights by scanning its block map). */
public class Heightmap {
	private Heightmap() {
	}

	public enum Types {
		WORLD_SURFACE_WG,
		WORLD_SURFACE,
		OCEAN_FLOOR_WG,
		OCEAN_FLOOR,
		MOTION_BLOCKING,
		MOTION_BLOCKING_NO_LEAVES
	}
}
