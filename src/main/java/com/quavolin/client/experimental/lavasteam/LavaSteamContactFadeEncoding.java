package com.quavolin.client.experimental.lavasteam;

/**
 * Packs a quad size into a value below {@link #MARKER} so the renderer can tell
 * steam quads apart and recover their real size.
 */
public final class LavaSteamContactFadeEncoding {
    private static final float MARKER = -4096.0F;
    private static final float MAX_SIZE = 64.0F;

    private LavaSteamContactFadeEncoding() {
    }

    public static float encode(float size) {
        // The 0.001 lower clamp keeps the result strictly below MARKER, so isEncoded holds for
        // every encoded size. For example, size 2 encodes to -4098.
        return MARKER - clamp(size, 0.001F, MAX_SIZE);
    }

    public static boolean isEncoded(float quadSize) {
        return quadSize < MARKER;
    }

    /**
     * Inverse of encode. -4098 decodes to 2, and out-of-range input is clamped back into
     * 0.001..64.
     */
    public static float decodeSize(float encodedSize) {
        return clamp(MARKER - encodedSize, 0.001F, MAX_SIZE);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
