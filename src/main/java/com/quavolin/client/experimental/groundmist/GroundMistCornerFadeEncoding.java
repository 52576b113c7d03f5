package com.quavolin.client.experimental.groundmist;

/**
 * Packs a cell size and a packed light value into the raw bits of a marked
 * float, and four corner alpha values into a single int.
 *
 * <p>Corner alphas are stored one byte each as right-bottom, right-top,
 * left-top, left-bottom. The size is stored relative to four blocks.
 */
public final class GroundMistCornerFadeEncoding {
	// High bits that identify an encoded value.
	private static final int MARKER = 0xFFCC0000;
	/**
	 * Bits 18 and up identify the marker. Size uses bits 8-17 and light uses bits 0-7.
	 */
	private static final int MARKER_MASK = 0xFFFC0000;

	private static final int LIGHT_MASK = 0xFF;
	private static final int SIZE_SHIFT = 8;
	private static final int SIZE_MASK = 0x3FF;
	private static final float MAX_CELL_SIZE = 4.0F;

	private GroundMistCornerFadeEncoding() {
	}

	public static float encodeSizeAndLight(float sizeBlocks, int packedLight) {
		// Example: 2 blocks gives 0.5 * 1023 = 511.5, which rounds to 512 and decodes to about
		// 2.002.
		int size = Math.round(clamp(sizeBlocks / MAX_CELL_SIZE, 0.0F, 1.0F) * SIZE_MASK);
		// Keeps only the block nibble (bits 4-7) and sky nibble (bits 20-23) of packed light.
		// Block goes to the low nibble and sky to the high nibble.
		int block = (packedLight >> 4) & 0xF;
		int sky = (packedLight >> 20) & 0xF;
		int light = block | (sky << 4);
		return Float.intBitsToFloat(MARKER | (size << SIZE_SHIFT) | light);
	}

	public static boolean isEncoded(float value) {
		return (Float.floatToRawIntBits(value) & MARKER_MASK) == MARKER;
	}

	public static float decodeSize(float value) {
		int bits = Float.floatToRawIntBits(value);
		int size = (bits >> SIZE_SHIFT) & SIZE_MASK;
		// The floor stops a stored size of 0 from decoding to a zero-sized cell.
		return Math.max(0.001F, size / (float) SIZE_MASK * MAX_CELL_SIZE);
	}

	public static int decodePackedLight(float value) {
		int bits = Float.floatToRawIntBits(value) & LIGHT_MASK;
		int block = bits & 0xF;
		int sky = (bits >> 4) & 0xF;
		return (block << 4) | (sky << 20);
	}

	public static int packCornerAlpha(float rightBottom, float rightTop, float leftTop, float leftBottom) {
		return quantize(rightBottom)
			| (quantize(rightTop) << 8)
			| (quantize(leftTop) << 16)
			| (quantize(leftBottom) << 24);
	}

	/**
	 * corner is 0-3, in the order right-bottom, right-top, left-top, left-bottom.
	 */
	public static float decodeCornerAlpha(int packed, int corner) {
		return ((packed >>> (corner * 8)) & 0xFF) / 255.0F;
	}

	private static int quantize(float value) {
		return Math.round(clamp(value, 0.0F, 1.0F) * 255.0F);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
