// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (not served): only the members this mod uses.
package net.minecraft.world.level.dimension;

/** Fixed properties of a dimension. */
public record DimensionType(int minY, int height, boolean hasSkyLight, boolean hasCeiling, float ambientLight, Skybox skybox) {
	public static final DimensionType OVERWORLD_DEFAULT = new DimensionType(-64, 384, true, false, 0.0F, Skybox.OVERWORLD);
	public static final DimensionType NETHER_DEFAULT = new DimensionType(0, 256, false, true, 0.1F, Skybox.NONE);
	public static final DimensionType END_DEFAULT = new DimensionType(0, 256, false, false, 0.0F, Skybox.END);

	/** Which sky the dimension draws. */
	public enum Skybox {
		NONE,
		OVERWORLD,
		END
	}
}
