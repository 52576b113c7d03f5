// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (not served): only the members this mod uses.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block-local shape made of boxes (block space 0..1). */
public class VoxelShape {
	private final List<AABB> boxes;

	public VoxelShape(List<AABB> boxes) {
		this.boxes = List.copyOf(boxes);
	}

	public boolean isEmpty() {
		return this.boxes.isEmpty();
	}

	public double min(Direction.Axis axis) {
		if (isEmpty()) {
			return Double.POSITIVE_INFINITY;
		}
		double min = Double.POSITIVE_INFINITY;
		for (AABB box : this.boxes) {
			min = Math.min(min, box.min(axis));
		}
		return min;
	}

	public double max(Direction.Axis axis) {
		if (isEmpty()) {
			return Double.NEGATIVE_INFINITY;
		}
		double max = Double.NEGATIVE_INFINITY;
		for (AABB box : this.boxes) {
			max = Math.max(max, box.max(axis));
		}
		return max;
	}

	/** The lowest extent along axis among parts that contain the point (primary, secondary) in the other two axes. */
	public double min(Direction.Axis axis, double primary, double secondary) {
		double min = Double.POSITIVE_INFINITY;
		for (AABB box : this.boxes) {
			if (covers(box, axis, primary, secondary)) {
				min = Math.min(min, box.min(axis));
			}
		}
		return min;
	}

	/** The highest extent along axis among parts that contain the point (primary, secondary) in the other two axes. */
	public double max(Direction.Axis axis, double primary, double secondary) {
		double max = Double.NEGATIVE_INFINITY;
		for (AABB box : this.boxes) {
			if (covers(box, axis, primary, secondary)) {
				max = Math.max(max, box.max(axis));
			}
		}
		return max;
	}

	/** For axis X the other two are (Y, Z); for Y they are (X, Z); for Z they are (X, Y). */
	private static boolean covers(AABB box, Direction.Axis axis, double primary, double secondary) {
		Direction.Axis first = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
		Direction.Axis second = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
		return primary >= box.min(first) && primary <= box.max(first) && secondary >= box.min(second) && secondary <= box.max(second);
	}

	/** The bounding box of all parts; throws if the shape is empty, as the game does. */
	public AABB bounds() {
		if (isEmpty()) {
			throw new UnsupportedOperationException("No bounds for empty shape.");
		}
		AABB bounds = this.boxes.get(0);
		for (AABB box : this.boxes) {
			bounds = bounds.minmax(box);
		}
		return bounds;
	}

	public List<AABB> toAabbs() {
		return this.boxes;
	}

	public VoxelShape move(double dx, double dy, double dz) {
		return new VoxelShape(this.boxes.stream().map(box -> box.move(dx, dy, dz)).toList());
	}

	/** Clips a world-space segment against this shape placed at pos. */
	public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
		BlockHitResult best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (AABB box : this.boxes) {
			AABB world = box.move(pos);
			var hit = world.clip(from, to);
			if (hit.isPresent()) {
				double distance = hit.get().distanceToSqr(from);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = new BlockHitResult(hit.get(), faceOf(world, hit.get()), pos, world.contains(from));
				}
			}
		}
		return best;
	}

	private static Direction faceOf(AABB box, Vec3 point) {
		double eps = 1.0E-7;
		if (Math.abs(point.y - box.maxY) < eps) {
			return Direction.UP;
		}
		if (Math.abs(point.y - box.minY) < eps) {
			return Direction.DOWN;
		}
		if (Math.abs(point.x - box.minX) < eps) {
			return Direction.WEST;
		}
		if (Math.abs(point.x - box.maxX) < eps) {
			return Direction.EAST;
		}
		if (Math.abs(point.z - box.minZ) < eps) {
			return Direction.NORTH;
		}
		return Direction.SOUTH;
	}
}
