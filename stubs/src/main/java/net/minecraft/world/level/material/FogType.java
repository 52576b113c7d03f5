// Stand-in for Minecraft's net.minecraft.world.level.material.FogType (not served): only the members this mod uses.
package net.minecraft.world.level.material;

/** What the camera is inside, for fog. */
public enum FogType {
	LAVA,
	WATER,
	POWDER_SNOW,
	ATMOSPHERIC,
	NONE
}
