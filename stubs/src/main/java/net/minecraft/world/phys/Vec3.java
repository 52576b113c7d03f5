// Stand-in for Minecraft's net.minecraft.world.phys.Vec3 (not served): only the members this mod uses.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import org.joml.Vector3f;

/** An immutable double vector. */
public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(Vector3f vector) {
		this(vector.x(), vector.y(), vector.z());
	}

	public static Vec3 atLowerCornerWithOffset(Vec3i vec, double dx, double dy, double dz) {
		return new Vec3(vec.getX() + dx, vec.getY() + dy, vec.getZ() + dz);
	}

	public static Vec3 atCenterOf(Vec3i vec) {
		return atLowerCornerWithOffset(vec, 0.5, 0.5, 0.5);
	}

	public static Vec3 directionFromRotation(float xRot, float yRot) {
		float cosY = Mth.cos(-yRot * Mth.DEG_TO_RAD - Mth.PI);
		float sinY = Mth.sin(-yRot * Mth.DEG_TO_RAD - Mth.PI);
		float cosX = -Mth.cos(-xRot * Mth.DEG_TO_RAD);
		float sinX = Mth.sin(-xRot * Mth.DEG_TO_RAD);
		return new Vec3(sinY * cosX, sinX, cosY * cosX);
	}

	public double x() {
		return this.x;
	}

	public double y() {
		return this.y;
	}

	public double z() {
		return this.z;
	}

	public Vec3 normalize() {
		double length = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		return length < 1.0E-5F ? ZERO : new Vec3(this.x / length, this.y / length, this.z / length);
	}

	public double dot(Vec3 other) {
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}

	public Vec3 cross(Vec3 other) {
		return new Vec3(this.y * other.z - this.z * other.y, this.z * other.x - this.x * other.z, this.x * other.y - this.y * other.x);
	}

	public Vec3 subtract(Vec3 other) {
		return subtract(other.x, other.y, other.z);
	}

	public Vec3 subtract(double dx, double dy, double dz) {
		return add(-dx, -dy, -dz);
	}

	public Vec3 add(Vec3 other) {
		return add(other.x, other.y, other.z);
	}

	public Vec3 add(double dx, double dy, double dz) {
		return new Vec3(this.x + dx, this.y + dy, this.z + dz);
	}

	public Vec3 relative(Direction direction, double distance) {
		return add(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
	}

	public double distanceTo(Vec3 other) {
		return Math.sqrt(distanceToSqr(other));
	}

	public double distanceToSqr(Vec3 other) {
		return distanceToSqr(other.x, other.y, other.z);
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = x - this.x;
		double dy = y - this.y;
		double dz = z - this.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public Vec3 scale(double factor) {
		return multiply(factor, factor, factor);
	}

	public Vec3 reverse() {
		return scale(-1.0);
	}

	public Vec3 multiply(Vec3 other) {
		return multiply(other.x, other.y, other.z);
	}

	public Vec3 multiply(double fx, double fy, double fz) {
		return new Vec3(this.x * fx, this.y * fy, this.z * fz);
	}

	public double length() {
		return Math.sqrt(lengthSqr());
	}

	public double lengthSqr() {
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}

	public double horizontalDistance() {
		return Math.sqrt(horizontalDistanceSqr());
	}

	public double horizontalDistanceSqr() {
		return this.x * this.x + this.z * this.z;
	}

	public Vec3 lerp(Vec3 to, double delta) {
		return new Vec3(Mth.lerp(delta, this.x, to.x), Mth.lerp(delta, this.y, to.y), Mth.lerp(delta, this.z, to.z));
	}

	public Vec3 xRot(float angle) {
		float cos = Mth.cos(angle);
		float sin = Mth.sin(angle);
		return new Vec3(this.x, this.y * cos + this.z * sin, this.z * cos - this.y * sin);
	}

	public Vec3 yRot(float angle) {
		float cos = Mth.cos(angle);
		float sin = Mth.sin(angle);
		return new Vec3(this.x * cos + this.z * sin, this.y, this.z * cos - this.x * sin);
	}

	public Vec3 zRot(float angle) {
		float cos = Mth.cos(angle);
		float sin = Mth.sin(angle);
		return new Vec3(this.x * cos + this.y * sin, this.y * cos - this.x * sin, this.z);
	}

	public Vec3 with(Direction.Axis axis, double value) {
		return switch (axis) {
			case X -> new Vec3(value, this.y, this.z);
			case Y -> new Vec3(this.x, value, this.z);
			case Z -> new Vec3(this.x, this.y, value);
		};
	}

	public double get(Direction.Axis axis) {
		return axis.choose(this.x, this.y, this.z);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof Vec3 vec && Double.compare(vec.x, this.x) == 0 && Double.compare(vec.y, this.y) == 0
			&& Double.compare(vec.z, this.z) == 0;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(this.x);
		int result = (int) (bits ^ bits >>> 32);
		bits = Double.doubleToLongBits(this.y);
		result = 31 * result + (int) (bits ^ bits >>> 32);
		bits = Double.doubleToLongBits(this.z);
		return 31 * result + (int) (bits ^ bits >>> 32);
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
}
