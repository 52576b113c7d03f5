// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeLayer (not served): only the members this mod uses.
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

/** A layer that changes an attribute value. */
public interface EnvironmentAttributeLayer<V> {
	/** A layer that depends on the sampled position. */
	@FunctionalInterface
	interface Positional<V> extends EnvironmentAttributeLayer<V> {
		V applyPositional(V original, Vec3 pos, SpatialAttributeInterpolator weights);
	}
}
