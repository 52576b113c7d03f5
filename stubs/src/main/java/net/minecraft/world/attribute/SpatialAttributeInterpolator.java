// Stand-in for Minecraft's net.minecraft.world.attribute.SpatialAttributeInterpolator (not served): only the members this mod uses.
package net.minecraft.world.attribute;

/** Blend weights handed to positional layers (the stand-in uses a single weight of 1). */
public final class SpatialAttributeInterpolator {
	public static final SpatialAttributeInterpolator NONE = new SpatialAttributeInterpolator();

	private SpatialAttributeInterpolator() {
	}
}
