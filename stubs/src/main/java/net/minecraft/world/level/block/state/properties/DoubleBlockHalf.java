// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf (not served): only the members this mod uses.
package net.minecraft.world.level.block.state.properties;

/** Which half of a two-block-tall plant or door. */
public enum DoubleBlockHalf {
	UPPER,
	LOWER;

	@Override
	public String toString() {
		return this == UPPER ? "upper" : "lower";
	}
}
