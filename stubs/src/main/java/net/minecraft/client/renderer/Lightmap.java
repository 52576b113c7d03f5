// Stand-in for Minecraft's net.minecraft.client.renderer.Lightmap (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

public class Lightmap {
	/** Brightness 0..1 of a raw light level (0..15) in a dimension with the given ambient light. */
	public static float getBrightness(DimensionType dimensionType, int lightLevel) {
		float level = lightLevel / 15.0F;
		float curved = level / (4.0F - 3.0F * level);
		return Mth.lerp(dimensionType.ambientLight(), curved, 1.0F);
	}
}
