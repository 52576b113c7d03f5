// Stand-in for Minecraft's net.minecraft.world.level.MoonPhase (not served): only the members this mod uses.
package net.minecraft.world.level;

/** The eight moon phases, full moon first. */
public enum MoonPhase {
	FULL_MOON(0),
	WANING_GIBBOUS(1),
	THIRD_QUARTER(2),
	WANING_CRESCENT(3),
	NEW_MOON(4),
	WAXING_CRESCENT(5),
	FIRST_QUARTER(6),
	WAXING_GIBBOUS(7);

	private final int index;

	MoonPhase(int index) {
		this.index = index;
	}

	public int index() {
		return this.index;
	}
}
