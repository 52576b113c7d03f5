// Stand-in for Minecraft's net.minecraft.core.Direction (not served): only the members this mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;


/** The six block faces. */
public enum Direction {
	DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
	UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
	NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
	SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
	WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
	EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

	private static final Direction[] BY_3D_DATA = {DOWN, UP, NORTH, SOUTH, WEST, EAST};
	private static final Direction[] BY_2D_DATA = {SOUTH, WEST, NORTH, EAST};

	private final int data3d;
	private final int oppositeIndex;
	private final int data2d;
	private final String name;
	private final AxisDirection axisDirection;
	private final Axis axis;
	private final int stepX;
	private final int stepY;
	private final int stepZ;

	Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, int stepX, int stepY, int stepZ) {
		this.data3d = data3d;
		this.oppositeIndex = oppositeIndex;
		this.data2d = data2d;
		this.name = name;
		this.axisDirection = axisDirection;
		this.axis = axis;
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
	}

	public static Direction getApproximateNearest(double x, double y, double z) {
		Direction best = NORTH;
		// Starting from negative infinity, a zero vector makes DOWN win, since it is the first
		// value and its dot product of 0 beats the start. Vanilla starts from Float.MIN_VALUE, so
		// no face beats it there and NORTH is returned.
		double bestDot = Double.NEGATIVE_INFINITY;
		for (Direction direction : values()) {
			double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
			if (dot > bestDot) {
				bestDot = dot;
				best = direction;
			}
		}
		return best;
	}

	public Direction getOpposite() {
		return BY_3D_DATA[this.oppositeIndex];
	}

	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	public Direction getCounterClockWise() {
		return switch (this) {
			case NORTH -> WEST;
			case WEST -> SOUTH;
			case SOUTH -> EAST;
			case EAST -> NORTH;
			default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
		};
	}

	public int getStepX() {
		return this.stepX;
	}

	public int getStepY() {
		return this.stepY;
	}

	public int getStepZ() {
		return this.stepZ;
	}

	public String getName() {
		return this.name;
	}

	public Axis getAxis() {
		return this.axis;
	}

	public AxisDirection getAxisDirection() {
		return this.axisDirection;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/** The three axes. */
	public enum Axis {
		X("x"),
		Y("y"),
		Z("z");

		private final String name;

		Axis(String name) {
			this.name = name;
		}

		public boolean isHorizontal() {
			return this != Y;
		}

		public int choose(int x, int y, int z) {
			return switch (this) {
				case X -> x;
				case Y -> y;
				case Z -> z;
			};
		}

		public double choose(double x, double y, double z) {
			return switch (this) {
				case X -> x;
				case Y -> y;
				case Z -> z;
			};
		}

		public String getName() {
			return this.name;
		}
	}

	/** Positive or negative along an axis. */
	public enum AxisDirection {
		POSITIVE(1),
		NEGATIVE(-1);

		private final int step;

		AxisDirection(int step) {
			this.step = step;
		}

		public AxisDirection opposite() {
			return this == POSITIVE ? NEGATIVE : POSITIVE;
		}
	}

	/** The horizontal or vertical directions, iterable. */
	public enum Plane implements Iterable<Direction> {
		HORIZONTAL(NORTH, EAST, SOUTH, WEST),
		VERTICAL(UP, DOWN);

		private final List<Direction> faces;

		Plane(Direction... faces) {
			this.faces = List.of(faces);
		}

		@Override
		public Iterator<Direction> iterator() {
			return this.faces.iterator();
		}

		public Stream<Direction> stream() {
			return this.faces.stream();
		}

		public boolean test(Direction direction) {
			return direction != null && this.faces.contains(direction);
		}

		public int length() {
			return this.faces.size();
		}
	}

}
