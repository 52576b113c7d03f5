// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeProbe (not served): only the members this mod uses.
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

/** Samples a level's attribute system at a position (the camera's). */
public class EnvironmentAttributeProbe {
	/** The system to read, or null (then defaults are returned). */
	public EnvironmentAttributeSystem system;
	public Vec3 position = Vec3.ZERO;

	public <V> V getValue(EnvironmentAttribute<V> attribute, float partialTick) {
		return this.system == null ? attribute.defaultValue() : this.system.getValue(attribute, this.position);
	}
}
