// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor (not served): only the members this mod uses.
package net.minecraft.world.level;

/** The vertical extent of a level. */
public interface LevelHeightAccessor {
	int getMinY();

	int getHeight();

	default int getMaxY() {
		return getMinY() + getHeight() - 1;
	}

	default int getSectionsCount() {
		return getMaxSectionY() - getMinSectionY() + 1;
	}

	default int getMinSectionY() {
		return getMinY() >> 4;
	}

	default int getMaxSectionY() {
		return getMaxY() >> 4;
	}

	default int getSectionIndex(int blockY) {
		return getSectionIndexFromSectionY(blockY >> 4);
	}

	default int getSectionIndexFromSectionY(int sectionY) {
		return sectionY - getMinSectionY();
	}

	default int getSectionYFromSectionIndex(int index) {
		return index + getMinSectionY();
	}

	default boolean isOutsideBuildHeight(int y) {
		return y < getMinY() || y > getMaxY();
	}
}
