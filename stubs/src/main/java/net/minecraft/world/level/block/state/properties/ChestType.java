// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType (not served): only the members this mod uses.
package net.minecraft.world.level.block.state.properties;

/** A single chest or one half of a double chest. */
public enum ChestType {
	SINGLE,
	LEFT,
	RIGHT;

	public ChestType getOpposite() {
		return switch (this) {
			case SINGLE -> SINGLE;
			case LEFT -> RIGHT;
			case RIGHT -> LEFT;
		};
	}

	@Override
	public String toString() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}
}
