// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (not served): only the members this mod uses.
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;

/** A square border: centre, size and warning settings as plain fields; no lerping over time. */
public class WorldBorder {
	public double centerX;
	public double centerZ;
	public double size = 5.9999968E7;
	/** The size being moved to (equal to size when not moving). */
	public double lerpTarget = 5.9999968E7;
	/** Blocks per second the border moves; 0 when still. */
	public double lerpSpeed;
	public int warningBlocks = 5;
	public int warningTime = 15;

	public double getSize() {
		return this.size;
	}

	public double getLerpTarget() {
		return this.lerpTarget;
	}

	public double getLerpSpeed() {
		return this.lerpSpeed;
	}

	public int getWarningBlocks() {
		return this.warningBlocks;
	}

	public int getWarningTime() {
		return this.warningTime;
	}

	public double getMinX() {
		return this.centerX - this.size / 2.0;
	}

	public double getMaxX() {
		return this.centerX + this.size / 2.0;
	}

	public double getMinZ() {
		return this.centerZ - this.size / 2.0;
	}

	public double getMaxZ() {
		return this.centerZ + this.size / 2.0;
	}

	public double getDistanceToBorder(double x, double z) {
		double toMinZ = z - getMinZ();
		double toMaxZ = getMaxZ() - z;
		double toMinX = x - getMinX();
		double toMaxX = getMaxX() - x;
		return Math.min(Math.min(toMinX, toMaxX), Math.min(toMinZ, toMaxZ));
	}

	public double getDistanceToBorder(Entity entity) {
		return getDistanceToBorder(entity.getX(), entity.getZ());
	}
}
