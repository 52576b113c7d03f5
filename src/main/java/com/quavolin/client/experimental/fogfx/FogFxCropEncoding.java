/*
 * Passes a size value through a single float as a tagged NaN. encode stores the size in a
 * 4096-entry ring and returns a float whose bits hold a marker plus the slot index; decodeSize
 * reads the size back. It also exposes crop constants for a 512-pixel texture with 34 transparent
 * rows at each edge.
 */
package com.quavolin.client.experimental.fogfx;

public final class FogFxCropEncoding {
    private static final int MARKER = 0x7FE00000;
    private static final int MARKER_MASK = 0x7FF00000;
    private static final int SLOT_MASK = 0x00000FFF;
    /**
     * One entry per 12-bit slot index, 4096 in all.
     */
    private static final float[] SIZES = new float[SLOT_MASK + 1];
    private static final float TEXTURE_SIZE = 512.0F;
    private static final float TRANSPARENT_ROWS_PER_EDGE = 34.0F;
    /**
     * 34/512 = 0.06640625 per edge, so Y_SCALE keeps 1 - 2·0.06640625 = 0.8671875 of the height.
     */
    private static final float UV_TRIM_FRACTION = TRANSPARENT_ROWS_PER_EDGE / TEXTURE_SIZE;
    private static final float Y_SCALE = 1.0F - UV_TRIM_FRACTION * 2.0F;

    /**
     * The slot handed out last; the first encode after start uses slot 1.
     */
    private static int nextSlot;

    private FogFxCropEncoding() {
    }

    // Stores the size in a ring slot and returns a NaN whose payload carries the slot index
    public static float encode(float size) {
        // The ring wraps after 4096 encodes, so an encoded value decodes correctly only until its
        // slot is reused; sizes below 0.001 are raised to 0.001.
        int slot = nextSlot = (nextSlot + 1) & SLOT_MASK;
        SIZES[slot] = Math.max(0.001F, size);
        return Float.intBitsToFloat(MARKER | slot);
    }

    public static boolean isEncoded(float value) {
        // Only the masked high bits are compared, so the sign bit and the slot bits do not affect
        // the test.
        return (Float.floatToRawIntBits(value) & MARKER_MASK) == MARKER;
    }

    public static float decodeSize(float value) {
        if (!isEncoded(value)) {
            // A plain float is treated as the minimum size rather than read as a slot.
            return 0.001F;
        }
        return Math.max(0.001F, SIZES[Float.floatToRawIntBits(value) & SLOT_MASK]);
    }

    public static float uvTrimFraction() {
        return UV_TRIM_FRACTION;
    }

    public static float yScale() {
        return Y_SCALE;
    }
}
