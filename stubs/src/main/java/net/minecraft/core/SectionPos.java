// Stand-in for Minecraft's net.minecraft.core.SectionPos (not served): only the members this mod uses.
package net.minecraft.core;

/** A 16x16x16 section position; packs like BlockPos. */
public class SectionPos extends Vec3i {
	private SectionPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static SectionPos of(int x, int y, int z) {
		return new SectionPos(x, y, z);
	}

	public static SectionPos of(BlockPos pos) {
		return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
	}

	public static SectionPos of(long packed) {
		return new SectionPos(x(packed), y(packed), z(packed));
	}

	public static int blockToSectionCoord(int coord) {
		return coord >> 4;
	}

	public static int blockToSectionCoord(double coord) {
		return (int) Math.floor(coord) >> 4;
	}

	public static int sectionToBlockCoord(int coord) {
		return coord << 4;
	}

	public static int sectionToBlockCoord(int coord, int offset) {
		return (coord << 4) + offset;
	}

	public static long asLong(int x, int y, int z) {
		long packed = 0L;
		packed |= ((long) x & 0x3FFFFFL) << 42;
		packed |= (long) y & 0xFFFFFL;
		return packed | ((long) z & 0x3FFFFFL) << 20;
	}

	public static long asLong(BlockPos pos) {
		return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
	}

	public static int x(long packed) {
		return (int) (packed << 0 >> 42);
	}

	public static int y(long packed) {
		return (int) (packed << 44 >> 44);
	}

	public static int z(long packed) {
		return (int) (packed << 22 >> 42);
	}

	public int x() {
		return getX();
	}

	public int y() {
		return getY();
	}

	public int z() {
		return getZ();
	}

	public long asLong() {
		return asLong(getX(), getY(), getZ());
	}

	public int minBlockX() {
		return sectionToBlockCoord(getX());
	}

	public int minBlockZ() {
		return sectionToBlockCoord(getZ());
	}
}
