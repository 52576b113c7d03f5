// Stand-in for Minecraft's net.minecraft.core.BlockPos (not served): only the members this mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A block position. Packs into a long as 26 bits X, 26 bits Z, 12 bits Y (as the game does). */
public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	private static final int PACKED_HORIZONTAL_LENGTH = 26;
	private static final int PACKED_Y_LENGTH = 12;
	private static final long PACKED_X_MASK = (1L << PACKED_HORIZONTAL_LENGTH) - 1L;
	private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
	private static final long PACKED_Z_MASK = (1L << PACKED_HORIZONTAL_LENGTH) - 1L;
	private static final int Z_OFFSET = PACKED_Y_LENGTH;
	private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_HORIZONTAL_LENGTH;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public BlockPos(Vec3i vec) {
		this(vec.getX(), vec.getY(), vec.getZ());
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & PACKED_X_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
	}

	public static int getX(long packed) {
		return (int) (packed << 64 - X_OFFSET - PACKED_HORIZONTAL_LENGTH >> 64 - PACKED_HORIZONTAL_LENGTH);
	}

	public static int getY(long packed) {
		return (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH);
	}

	public static int getZ(long packed) {
		return (int) (packed << 64 - Z_OFFSET - PACKED_HORIZONTAL_LENGTH >> 64 - PACKED_HORIZONTAL_LENGTH);
	}

	public static BlockPos of(long packed) {
		return new BlockPos(getX(packed), getY(packed), getZ(packed));
	}

	public static long offset(long packed, Direction direction) {
		return asLong(getX(packed) + direction.getStepX(), getY(packed) + direction.getStepY(), getZ(packed) + direction.getStepZ());
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
	}

	public static BlockPos containing(Vec3 pos) {
		return containing(pos.x, pos.y, pos.z);
	}

	public long asLong() {
		return asLong(getX(), getY(), getZ());
	}

	/**
	 * This stub always builds a new BlockPos, even for a zero offset; Minecraft returns the same
	 * plain BlockPos when all three deltas are zero.
	 */
	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
	}

	public BlockPos offset(Vec3i vec) {
		return offset(vec.getX(), vec.getY(), vec.getZ());
	}

	public BlockPos subtract(Vec3i vec) {
		return offset(-vec.getX(), -vec.getY(), -vec.getZ());
	}

	/**
	 * This stub always builds a new BlockPos; Minecraft returns the same object for factor 1 and
	 * ZERO for factor 0.
	 */
	public BlockPos multiply(int factor) {
		return new BlockPos(getX() * factor, getY() * factor, getZ() * factor);
	}

	public BlockPos above() {
		return relative(Direction.UP);
	}

	public BlockPos above(int distance) {
		return relative(Direction.UP, distance);
	}

	public BlockPos below() {
		return relative(Direction.DOWN);
	}

	public BlockPos below(int distance) {
		return relative(Direction.DOWN, distance);
	}

	public BlockPos north() {
		return relative(Direction.NORTH);
	}

	public BlockPos north(int distance) {
		return relative(Direction.NORTH, distance);
	}

	public BlockPos south() {
		return relative(Direction.SOUTH);
	}

	public BlockPos south(int distance) {
		return relative(Direction.SOUTH, distance);
	}

	public BlockPos west() {
		return relative(Direction.WEST);
	}

	public BlockPos west(int distance) {
		return relative(Direction.WEST, distance);
	}

	public BlockPos east() {
		return relative(Direction.EAST);
	}

	public BlockPos east(int distance) {
		return relative(Direction.EAST, distance);
	}

	public BlockPos relative(Direction direction) {
		return new BlockPos(getX() + direction.getStepX(), getY() + direction.getStepY(), getZ() + direction.getStepZ());
	}

	/**
	 * This stub always builds a new BlockPos; Minecraft returns the same plain BlockPos when
	 * distance is zero.
	 */
	public BlockPos relative(Direction direction, int distance) {
		return new BlockPos(getX() + direction.getStepX() * distance,
			getY() + direction.getStepY() * distance, getZ() + direction.getStepZ() * distance);
	}

	public BlockPos immutable() {
		return this;
	}

	public MutableBlockPos mutable() {
		return new MutableBlockPos(getX(), getY(), getZ());
	}

	/** Every position in the box between the two corners (inclusive); the returned object is reused. */
	public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		int sizeX = maxX - minX + 1;
		int sizeY = maxY - minY + 1;
		int sizeZ = maxZ - minZ + 1;
		long total = (long) sizeX * sizeY * sizeZ;
		return () -> new Iterator<>() {
			private final MutableBlockPos cursor = new MutableBlockPos();
			private long index;

			@Override
			public boolean hasNext() {
				return this.index < total;
			}

			@Override
			public BlockPos next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				int dx = (int) (this.index % sizeX);
				int dy = (int) (this.index / sizeX % sizeY);
				int dz = (int) (this.index / sizeX / sizeY);
				this.index++;
				return this.cursor.set(minX + dx, minY + dy, minZ + dz);
			}
		};
	}

	public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
		return betweenClosed(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
			Math.min(first.getZ(), second.getZ()), Math.max(first.getX(), second.getX()),
			Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
	}

	/** A BlockPos whose coordinates can change. */
	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			this(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		public MutableBlockPos(double x, double y, double z) {
			this(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		}

		public MutableBlockPos set(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}

		public MutableBlockPos set(double x, double y, double z) {
			return set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		}

		public MutableBlockPos set(Vec3i vec) {
			return set(vec.getX(), vec.getY(), vec.getZ());
		}

		public MutableBlockPos set(long packed) {
			return set(getX(packed), getY(packed), getZ(packed));
		}

		public MutableBlockPos move(Direction direction) {
			return move(direction, 1);
		}

		public MutableBlockPos move(Direction direction, int distance) {
			return set(this.x + direction.getStepX() * distance, this.y + direction.getStepY() * distance,
				this.z + direction.getStepZ() * distance);
		}

		public MutableBlockPos move(int dx, int dy, int dz) {
			return set(this.x + dx, this.y + dy, this.z + dz);
		}

		public MutableBlockPos setX(int x) {
			this.x = x;
			return this;
		}

		public MutableBlockPos setY(int y) {
			this.y = y;
			return this;
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(this);
		}
	}
}
