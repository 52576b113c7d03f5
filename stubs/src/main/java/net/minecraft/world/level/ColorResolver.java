// Stand-in for Minecraft's net.minecraft.world.level.ColorResolver (not served): only the members this mod uses.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** Picks a colour from a biome at a horizontal position. */
@FunctionalInterface
public interface ColorResolver {
	int getColor(Biome biome, double x, double z);
}
