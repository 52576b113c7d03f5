// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.UVPair (not served): only the members this mod uses.
package net.minecraft.client.model.geom.builders;

/** A (u, v) pair, also packed into one long (u in the high 32 bits, v in the low). */
public record UVPair(float u, float v) {
	public static long pack(float u, float v) {
		return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
	}

	public static float unpackU(long packed) {
		return Float.intBitsToFloat((int) (packed >>> 32));
	}

	public static float unpackV(long packed) {
		return Float.intBitsToFloat((int) packed);
	}

	public long pack() {
		return pack(this.u, this.v);
	}
}
