// Stand-in for Minecraft's net.minecraft.core.Vec3i (not served): only the members this mod uses.
package net.minecraft.core;

/** An integer vector; the base of BlockPos. */
public class Vec3i implements Comparable<Vec3i> {
	public static final Vec3i ZERO = new Vec3i(0, 0, 0);

	protected int x;
	protected int y;
	protected int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZ() {
		return this.z;
	}

	public double distSqr(Vec3i other) {
		double dx = this.x - other.getX();
		double dy = this.y - other.getY();
		double dz = this.z - other.getZ();
		return dx * dx + dy * dy + dz * dz;
	}

	public double distToCenterSqr(double x, double y, double z) {
		double dx = this.x + 0.5 - x;
		double dy = this.y + 0.5 - y;
		double dz = this.z + 0.5 - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public int distManhattan(Vec3i other) {
		return Math.abs(other.getX() - this.x) + Math.abs(other.getY() - this.y) + Math.abs(other.getZ() - this.z);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof Vec3i vec && this.x == vec.getX() && this.y == vec.getY() && this.z == vec.getZ();
	}

	@Override
	public int hashCode() {
		return (this.y + this.z * 31) * 31 + this.x;
	}

	@Override
	public int compareTo(Vec3i other) {
		if (this.y != other.getY()) {
			return this.y - other.getY();
		}
		return this.z == other.getZ() ? this.x - other.getX() : this.z - other.getZ();
	}

	public String toShortString() {
		return this.x + ", " + this.y + ", " + this.z;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
	}
}
