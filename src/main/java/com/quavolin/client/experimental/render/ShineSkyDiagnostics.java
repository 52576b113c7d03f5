/*
 * Reads a JVM system property on every query and normalizes it to one of a fixed set of mode
 * names. Boolean predicates then report which sky rendering steps to skip or replace, or which to
 * force to a fixed twilight test color. No result is cached, so a change to the property applies
 * on the next call. A missing, blank or unknown value falls back to "normal", for which every
 * predicate returns false.
 */
package com.quavolin.client.experimental.render;

import java.util.Locale;

public final class ShineSkyDiagnostics {
    private static final String MODE_PROPERTY = "shine.skyDiagnosticsMode";
    private static final String DEFAULT_MODE = "normal";

    public static final String NORMAL = "normal";
    public static final String NO_SKY_COLOR = "no_sky_color";
    public static final String NO_WORLD_HAZE = "no_world_haze";
    public static final String NO_TOP_SKY_DISC = "no_top_sky_disc";
    public static final String NO_DARK_SKY_DISC = "no_dark_sky_disc";
    public static final String NO_TOP_SKY_DISC_NO_WORLD_HAZE = "no_top_sky_disc_no_world_haze";
    public static final String NO_TOP_SKY_DISC_NO_SKY_COLOR = "no_top_sky_disc_no_sky_color";
    public static final String REPLACE_TOP_SKY_SPHERE = "replace_top_sky_sphere";
    public static final String TWILIGHT_FORCE_ALL = "twilight_force_all";
    public static final String TWILIGHT_FORCE_SKY = "twilight_force_sky";
    public static final String TWILIGHT_FORCE_SUNRISE = "twilight_force_sunrise";
    public static final String TWILIGHT_FORCE_HAZE = "twilight_force_haze";
    public static final String TWILIGHT_FORCE_POST = "twilight_force_post";

    /**
     * The same test color as packed RGB and as float channels: 0xA2 is 162, and 162 / 255 gives
     * the green value.
     */
    public static final int TWILIGHT_TEST_COLOR = 0xFFA200;
    public static final float TWILIGHT_TEST_RED = 1.0F;
    public static final float TWILIGHT_TEST_GREEN = 0.63529414F;
    public static final float TWILIGHT_TEST_BLUE = 0.0F;

    private ShineSkyDiagnostics() {
    }

    public static String mode() {
        return normalize(System.getProperty(MODE_PROPERTY, DEFAULT_MODE));
    }

    /**
     * Trimming and lowercasing with Locale.ROOT turn " No_Sky_Color " into "no_sky_color";
     * "normal" itself is not listed and reaches the default branch, which returns the same value.
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_MODE;
        }
        String mode = raw.trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case NO_SKY_COLOR,
                NO_WORLD_HAZE,
                NO_TOP_SKY_DISC,
                NO_DARK_SKY_DISC,
                NO_TOP_SKY_DISC_NO_WORLD_HAZE,
                NO_TOP_SKY_DISC_NO_SKY_COLOR,
                REPLACE_TOP_SKY_SPHERE,
                TWILIGHT_FORCE_ALL,
                TWILIGHT_FORCE_SKY,
                TWILIGHT_FORCE_SUNRISE,
                TWILIGHT_FORCE_HAZE,
                TWILIGHT_FORCE_POST -> mode;
            default -> DEFAULT_MODE;
        };
    }

    public static boolean skipSkyColor() {
        String mode = mode();
        // A combined mode turns on several predicates; for example, no_top_sky_disc_no_sky_color
        // makes both this and skipTopSkyDisc true.
        return NO_SKY_COLOR.equals(mode) || NO_TOP_SKY_DISC_NO_SKY_COLOR.equals(mode);
    }

    public static boolean skipWorldHaze() {
        String mode = mode();
        return NO_WORLD_HAZE.equals(mode) || NO_TOP_SKY_DISC_NO_WORLD_HAZE.equals(mode);
    }

    public static boolean skipTopSkyDisc() {
        String mode = mode();
        return NO_TOP_SKY_DISC.equals(mode)
            || NO_TOP_SKY_DISC_NO_WORLD_HAZE.equals(mode)
            || NO_TOP_SKY_DISC_NO_SKY_COLOR.equals(mode);
    }

    public static boolean replaceTopSkyDiscWithSphere() {
        // This mode does not make skipTopSkyDisc true, so callers must check both predicates
        // separately.
        return REPLACE_TOP_SKY_SPHERE.equals(mode());
    }

    public static boolean skipDarkSkyDisc() {
        return NO_DARK_SKY_DISC.equals(mode());
    }

    public static boolean forceTwilightSky() {
        String mode = mode();
        // twilight_force_all turns on all four force predicates, while each single twilight mode
        // turns on only its own.
        return TWILIGHT_FORCE_ALL.equals(mode) || TWILIGHT_FORCE_SKY.equals(mode);
    }

    public static boolean forceTwilightSunrise() {
        String mode = mode();
        return TWILIGHT_FORCE_ALL.equals(mode) || TWILIGHT_FORCE_SUNRISE.equals(mode);
    }

    public static boolean forceTwilightHaze() {
        String mode = mode();
        return TWILIGHT_FORCE_ALL.equals(mode) || TWILIGHT_FORCE_HAZE.equals(mode);
    }

    public static boolean forceTwilightPost() {
        String mode = mode();
        return TWILIGHT_FORCE_ALL.equals(mode) || TWILIGHT_FORCE_POST.equals(mode);
    }
}
