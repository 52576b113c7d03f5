// Stand-in for Minecraft's net.minecraft.world.phys.AABB (not served): only the members this mod uses.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** An axis-aligned box; the constructor sorts the corners. */
public class AABB {
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public AABB(BlockPos pos) {
		this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
	}

	public AABB(Vec3 first, Vec3 second) {
		this(first.x, first.y, first.z, second.x, second.y, second.z);
	}

	/** A box of the given full extents centred on the point. */
	public static AABB ofSize(Vec3 center, double sizeX, double sizeY, double sizeZ) {
		return new AABB(center.x - sizeX / 2.0, center.y - sizeY / 2.0, center.z - sizeZ / 2.0,
			center.x + sizeX / 2.0, center.y + sizeY / 2.0, center.z + sizeZ / 2.0);
	}

	public double min(Direction.Axis axis) {
		return axis.choose(this.minX, this.minY, this.minZ);
	}

	public double max(Direction.Axis axis) {
		return axis.choose(this.maxX, this.maxY, this.maxZ);
	}

	public double getXsize() {
		return this.maxX - this.minX;
	}

	public double getYsize() {
		return this.maxY - this.minY;
	}

	public double getZsize() {
		return this.maxZ - this.minZ;
	}

	public double getSize() {
		return (getXsize() + getYsize() + getZsize()) / 3.0;
	}

	public AABB inflate(double dx, double dy, double dz) {
		return new AABB(this.minX - dx, this.minY - dy, this.minZ - dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
	}

	public AABB inflate(double amount) {
		return inflate(amount, amount, amount);
	}

	public AABB deflate(double amount) {
		return inflate(-amount);
	}

	public AABB move(double dx, double dy, double dz) {
		return new AABB(this.minX + dx, this.minY + dy, this.minZ + dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
	}

	public AABB move(Vec3 offset) {
		return move(offset.x, offset.y, offset.z);
	}

	public AABB move(BlockPos offset) {
		return move(offset.getX(), offset.getY(), offset.getZ());
	}

	public AABB intersect(AABB other) {
		return new AABB(Math.max(this.minX, other.minX), Math.max(this.minY, other.minY), Math.max(this.minZ, other.minZ),
			Math.min(this.maxX, other.maxX), Math.min(this.maxY, other.maxY), Math.min(this.maxZ, other.maxZ));
	}

	public AABB minmax(AABB other) {
		return new AABB(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
			Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
	}

	public boolean intersects(AABB other) {
		return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
	}

	public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
		return this.minX < x2 && this.maxX > x1 && this.minY < y2 && this.maxY > y1 && this.minZ < z2 && this.maxZ > z1;
	}

	public boolean contains(Vec3 point) {
		return contains(point.x, point.y, point.z);
	}

	public boolean contains(double x, double y, double z) {
		return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY && z >= this.minZ && z < this.maxZ;
	}

	public double distanceToSqr(Vec3 point) {
		double dx = Math.max(Math.max(this.minX - point.x, point.x - this.maxX), 0.0);
		double dy = Math.max(Math.max(this.minY - point.y, point.y - this.maxY), 0.0);
		double dz = Math.max(Math.max(this.minZ - point.z, point.z - this.maxZ), 0.0);
		return dx * dx + dy * dy + dz * dz;
	}

	/** Where the segment from..to first enters this box (slab test), if it does. */
	public Optional<Vec3> clip(Vec3 from, Vec3 to) {
		double[] range = {0.0, 1.0};
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		double dz = to.z - from.z;
		if (!slab(from.x, dx, this.minX, this.maxX, range) || !slab(from.y, dy, this.minY, this.maxY, range)
			|| !slab(from.z, dz, this.minZ, this.maxZ, range)) {
			return Optional.empty();
		}
		// A segment that starts inside or on the box returns its start here, since t stays 0,
		// while the game's clip reports only a face crossed ahead of the start and gives empty for
		// such a segment.
		double t = range[0];
		return Optional.of(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t));
	}

	private static boolean slab(double start, double delta, double min, double max, double[] range) {
		if (Math.abs(delta) < 1.0E-12) {
			return start >= min && start <= max;
		}
		double t1 = (min - start) / delta;
		double t2 = (max - start) / delta;
		range[0] = Math.max(range[0], Math.min(t1, t2));
		range[1] = Math.min(range[1], Math.max(t1, t2));
		return range[0] <= range[1];
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof AABB box && Double.compare(box.minX, this.minX) == 0 && Double.compare(box.minY, this.minY) == 0
			&& Double.compare(box.minZ, this.minZ) == 0 && Double.compare(box.maxX, this.maxX) == 0
			&& Double.compare(box.maxY, this.maxY) == 0 && Double.compare(box.maxZ, this.maxZ) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
	}

	@Override
	public String toString() {
		return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
	}
}
