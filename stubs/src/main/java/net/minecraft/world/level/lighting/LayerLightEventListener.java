// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener (not served): only the members this mod uses.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Light values of one layer. */
public interface LayerLightEventListener {
	int getLightValue(BlockPos pos);
}
