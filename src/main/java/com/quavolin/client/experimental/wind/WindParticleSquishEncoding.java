/*
 * Packs a particle size and an x-scale into the 22 payload bits of a quiet-NaN float, so one float
 * slot can carry both values and be told apart from an ordinary number. Size takes the upper 12
 * bits and scale the lower 10. Both are quantized over 0–16 and read back by the two decode
 * methods.
 */
package com.quavolin.client.experimental.wind;

public final class WindParticleSquishEncoding {
    private static final int QUIET_NAN_MARKER = 0x7FC00000;
    private static final int QUIET_NAN_MASK = 0x7FC00000;
    private static final int SIZE_BITS = 12;
    private static final int SCALE_BITS = 10;
    private static final int SIZE_MASK = (1 << SIZE_BITS) - 1;
    private static final int SCALE_MASK = (1 << SCALE_BITS) - 1;
    private static final float MAX_ENCODED_SIZE = 16.0F;
    private static final float MAX_ENCODED_X_SCALE = 16.0F;

    private WindParticleSquishEncoding() {
    }

    /**
     * Each input is scaled to 0–1, clamped and rounded onto its bit range. For example, size 8
     * gives 0.5·4095, which rounds to 2048. A NaN input clamps to NaN and Math.round gives 0.
     */
    public static float encode(float size, float xScale) {
        int sizeBits = Math.round(clamp(size / MAX_ENCODED_SIZE, 0.0F, 1.0F) * SIZE_MASK);
        int scaleBits = Math.round(clamp(xScale / MAX_ENCODED_X_SCALE, 0.0F, 1.0F) * SCALE_MASK);
        return Float.intBitsToFloat(QUIET_NAN_MARKER | (sizeBits << SCALE_BITS) | scaleBits);
    }

    public static boolean isEncoded(float value) {
        // Any float with all exponent bits and the top mantissa bit set passes, whatever its sign
        // or lower bits.
        return (Float.floatToRawIntBits(value) & QUIET_NAN_MASK) == QUIET_NAN_MARKER;
    }

    public static float decodeSize(float value) {
        int bits = Float.floatToRawIntBits(value);
        int sizeBits = (bits >>> SCALE_BITS) & SIZE_MASK;
        // The 0.001 floor means an encoded zero decodes as 0.001, and 2048 decodes as about 8.004.
        return Math.max(0.001F, (sizeBits / (float) SIZE_MASK) * MAX_ENCODED_SIZE);
    }

    public static float decodeXScale(float value) {
        int bits = Float.floatToRawIntBits(value);
        int scaleBits = bits & SCALE_MASK;
        return Math.max(0.001F, (scaleBits / (float) SCALE_MASK) * MAX_ENCODED_X_SCALE);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
