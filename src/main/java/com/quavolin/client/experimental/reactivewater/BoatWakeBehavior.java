package com.quavolin.client.experimental.reactivewater;

/**
 * Small pure helpers for wake timing and geometry that do not depend on Minecraft.
 */
final class BoatWakeBehavior {
    private static final int MIN_SCALED_LIFETIME_TICKS = 4;
    private static final int OUTWARD_MIN_LIFETIME_TICKS = 8;
    private static final int OUTWARD_MAX_LIFETIME_TICKS = 13;
    private static final int FOAM_MIN_LIFETIME_TICKS = 13;
    private static final int FOAM_MAX_LIFETIME_TICKS = 22;

    private BoatWakeBehavior() {
    }

    /**
     * Example for foam with randomUnit 0.5: 13 + round(4.5) = 18 ticks. At playbackScale 2.0 this
     * becomes ceil(9.0) = 9. The result is never below 4.
     */
    static int lifetimeTicks(boolean surfaceFoam, float randomUnit, float playbackScale) {
        int minimum = surfaceFoam ? FOAM_MIN_LIFETIME_TICKS : OUTWARD_MIN_LIFETIME_TICKS;
        int maximum = surfaceFoam ? FOAM_MAX_LIFETIME_TICKS : OUTWARD_MAX_LIFETIME_TICKS;
        int naturalLifetime = minimum + Math.round((maximum - minimum) * clamp01(randomUnit));
        return Math.max(MIN_SCALED_LIFETIME_TICKS,
                (int) Math.ceil(naturalLifetime / Math.max(0.05F, playbackScale)));
    }

    static float rollRadians(float randomUnit) {
        // Maps 0..1 to -pi..pi.
        return (float) ((clamp01(randomUnit) * 2.0D - 1.0D) * Math.PI);
    }

    /**
     * Size curve for outward wake splashes: a quick entrance, then a slight shrink while settling.
     */
    static float outwardSizeScale(float progress) {
        float boundedProgress = clamp01(progress);
        // Grows over the first 18% of progress and shrinks after 58%, ending at 0.88 of full size.
        float entrance = smootherStep(clamp01(boundedProgress / 0.18F));
        float settling = smootherStep(clamp01((boundedProgress - 0.58F) / 0.42F));
        return entrance * (1.0F - settling * 0.12F);
    }

    /**
     * Forward offset of an outward splash along the hull, scaled by boat width and trail length;
     * the square-root distribution favours the far end of the range.
     */
    static double outwardForwardOffset(double boatWidth, double trailLength, double randomUnit) {
        double safeWidth = Math.max(0.1D, boatWidth);
        double boundedTrailLength = Math.max(0.0D,
                Math.min(3.0D, trailLength));
        double forwardReach = safeWidth * (0.28D + boundedTrailLength * 0.07D);
        // The distribution lies in 0.18..1.0. For example, width 1.375 and trail length 1 give a
        // reach of 0.48125.
        double distribution = 0.18D + Math.sqrt(clamp01(randomUnit)) * 0.82D;
        return forwardReach * distribution;
    }

    private static float smootherStep(float value) {
        // 6t^5 - 15t^4 + 10t^3: runs from 0 at 0 to 1 at 1 with flat first and second derivatives
        // at both ends.
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
