// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (not served): only the members this mod uses.
package net.minecraft.world.level;

/** Sky light or block light. */
public enum LightLayer {
	SKY,
	BLOCK
}
