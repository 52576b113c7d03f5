/*
 * Packs a cage half size and a vertical scale into one float. It stores the pair in a ring of 4096
 * slots and returns a NaN whose low bits index that slot, and the decoders look the pair up again
 * by that index.
 */
package com.quavolin.client.experimental.endportal;

public final class EndPortalCageYScaleEncoding {
	// NaN bit pattern marking an encoded value; the low bits hold the shape slot.
	private static final int MARKER = 0x7FD00000;
	private static final int MARKER_MASK = 0x7FF00000;
	private static final int SLOT_MASK = 0x00000FFF;
	private static final int SLOT_COUNT = 4096;

	private static final Shape[] SHAPES = new Shape[SLOT_COUNT];
	private static int nextSlot;

	private EndPortalCageYScaleEncoding() {
	}

	public static float encode(float size, float yScale) {
		// The slot advances before use and wraps through the mask, so a given slot is overwritten
		// after 4096 further encodes.
		int slot = nextSlot = nextSlot + 1 & SLOT_MASK;
		SHAPES[slot] = new Shape(Math.max(0.001F, size), Math.max(0.001F, yScale));
		return Float.intBitsToFloat(MARKER | slot);
	}

	public static boolean isEncoded(float value) {
		return (Float.floatToRawIntBits(value) & MARKER_MASK) == MARKER;
	}

	public static float decodeSize(float value) {
		Shape shape = decodeShape(value);
		// Inputs that are not encoded fall back to a size of 0.001 and a vertical scale of 1.0.
		return shape == null ? 0.001F : shape.size;
	}

	public static float decodeYScale(float value) {
		Shape shape = decodeShape(value);
		return shape == null ? 1.0F : shape.yScale;
	}

	private static Shape decodeShape(float value) {
		if (!isEncoded(value)) {
			return null;
		}

		return SHAPES[Float.floatToRawIntBits(value) & SLOT_MASK];
	}

	private record Shape(float size, float yScale) {
	}
}
