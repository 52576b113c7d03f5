/*
 * Stores five crop values (a size and min/max X and Y) in a shared 8192-slot ring and hands back a
 * float whose bits carry the slot index, so the values can travel in one float and be read back
 * later. encode writes the slot and builds the tagged float. isEncoded tests the tag. Each decode
 * method reads one array at the slot taken from the float's low bits.
 */
package com.quavolin.client.experimental.leaflitter;

public final class LeafLitterCropEncoding {
    /**
     * MARKER sets every exponent bit plus three mantissa bits, and MARKER_MASK covers bits 13 to
     * 30, so isEncoded ignores the sign bit and the 13 slot bits.
     */
    private static final int MARKER = 0x7ff00000;
    private static final int MARKER_MASK = 0x7fffe000;
    private static final int SLOT_MASK = 0x1fff;
    private static final int SLOT_COUNT = 8192;

    private static final float[] SIZES = new float[SLOT_COUNT];
    private static final float[] MIN_X = new float[SLOT_COUNT];
    private static final float[] MAX_X = new float[SLOT_COUNT];
    private static final float[] MIN_Y = new float[SLOT_COUNT];
    private static final float[] MAX_Y = new float[SLOT_COUNT];

    /**
     * Grows without bound; only its low 13 bits are used, so after 8192 further encodes a slot is
     * overwritten and older encoded floats read the newer values.
     */
    private static int nextSlot;

    private LeafLitterCropEncoding() {
    }

    public static float encode(float size, float minX, float maxX, float minY, float maxY) {
        // For example, nextSlot 8193 gives slot 1 and the returned bits 0x7ff00001.
        int slot = nextSlot++ & SLOT_MASK;
        // Size is floored at 0.001, so a decoded size is never zero or negative.
        SIZES[slot] = Math.max(0.001F, size);
        MIN_X[slot] = minX;
        MAX_X[slot] = maxX;
        MIN_Y[slot] = minY;
        MAX_Y[slot] = maxY;
        // The slot index is carried in the low bits of a NaN-range float, reused ring-buffer style.
        return Float.intBitsToFloat(MARKER | slot);
    }

    public static boolean isEncoded(float value) {
        return (Float.floatToRawIntBits(value) & MARKER_MASK) == MARKER;
    }

    public static float decodeSize(float value) {
        return SIZES[slot(value)];
    }

    public static float decodeMinX(float value) {
        return MIN_X[slot(value)];
    }

    public static float decodeMaxX(float value) {
        return MAX_X[slot(value)];
    }

    public static float decodeMinY(float value) {
        return MIN_Y[slot(value)];
    }

    public static float decodeMaxY(float value) {
        return MAX_Y[slot(value)];
    }

    private static int slot(float value) {
        return Float.floatToRawIntBits(value) & SLOT_MASK;
    }
}
