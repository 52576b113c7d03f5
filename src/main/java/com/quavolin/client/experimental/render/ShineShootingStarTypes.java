/*
 * Groups immutable value holders that carry shooting-star state between sky effects and renderers.
 * Each holder exposes public final fields that are set once in its constructor, with no validation
 * or conversion. The ribbon, dust and trail snapshots each repeat the six path fields flat instead
 * of holding a ShineShootingStarPath. The dust sample keeps references to the vectors it is given.
 */
package com.quavolin.client.experimental.render;

import org.joml.Vector3f;

/**
 * Immutable shooting-star snapshots exchanged between the sky effects and their
 * renderers.
 */
public final class ShineShootingStarTypes {
    /**
     * Private so the class serves only as a namespace for the nested holders.
     */
    private ShineShootingStarTypes() {}

    /** Colors of a rendered shooting star. */
    public static final class ShineShootingStarColors {
        /**
         * Colors are plain ints stored as passed; nothing here masks channels or adds alpha.
         */
        public final int headRgb;
        public final int tailRgb;
        public final int glowRgb;
        public final int dustRgb;

        /**
         * Arguments map one-to-one onto the fields in declaration order, so swapping two int
         * arguments silently swaps colors.
         */
        public ShineShootingStarColors(int headRgb, int tailRgb, int glowRgb, int dustRgb) {
            this.headRgb = headRgb;
            this.tailRgb = tailRgb;
            this.glowRgb = glowRgb;
            this.dustRgb = dustRgb;
        }
    }

    /** Path description of a shooting star. */
    public static final class ShineShootingStarPath {
        /**
         * Angles are named in degrees; no range is enforced, so callers define whether wrapped or
         * negative values are allowed.
         */
        public final float azimuthDeg;
        public final float elevationDeg;
        public final float driftDeg;
        public final float dropDeg;
        public final float curveStrength;
        /**
         * Flag stored as given; its effect on the path belongs to whoever reads this holder.
         */
        public final boolean tangentPath;

        /**
         * Parameter order matches field order, which is the same order the other snapshots use for
         * their path fields.
         */
        public ShineShootingStarPath(float azimuthDeg, float elevationDeg, float driftDeg, float dropDeg,
                float curveStrength, boolean tangentPath) {
            this.azimuthDeg = azimuthDeg;
            this.elevationDeg = elevationDeg;
            this.driftDeg = driftDeg;
            this.dropDeg = dropDeg;
            this.curveStrength = curveStrength;
            this.tangentPath = tangentPath;
        }
    }

    /** Ribbon snapshot with path, lifetime, width, frame and colors. */
    public static final class ShineShootingStarRibbon {
        /**
         * The first six fields mirror ShineShootingStarPath exactly, so path changes must be
         * applied to every snapshot type separately.
         */
        public final float azimuthDeg;
        public final float elevationDeg;
        public final float driftDeg;
        public final float dropDeg;
        public final float curveStrength;
        public final boolean tangentPath;
        /**
         * Timing and width fields follow the path fields and are stored unchanged; negative or
         * zero values are not rejected here.
         */
        public final float travelSpeed;
        public final float life;
        public final float tailLifeSpan;
        public final float headLifeLead;
        public final float halfWidth;
        /**
         * Frame index held as an int alongside the float timing values.
         */
        public final int frame;
        public final int headRgb;
        public final int tailRgb;
        /**
         * Carries head, tail and glow colors but not the dust color found in
         * ShineShootingStarColors.
         */
        public final int glowRgb;

        /**
         * Fifteen positional parameters, many sharing type float, so callers must keep the exact
         * order when adding or moving fields.
         */
        public ShineShootingStarRibbon(float azimuthDeg, float elevationDeg, float driftDeg, float dropDeg,
                float curveStrength, boolean tangentPath, float travelSpeed, float life, float tailLifeSpan,
                float headLifeLead, float halfWidth, int frame, int headRgb, int tailRgb, int glowRgb) {
            this.azimuthDeg = azimuthDeg;
            this.elevationDeg = elevationDeg;
            this.driftDeg = driftDeg;
            this.dropDeg = dropDeg;
            this.curveStrength = curveStrength;
            this.tangentPath = tangentPath;
            this.travelSpeed = travelSpeed;
            this.life = life;
            this.tailLifeSpan = tailLifeSpan;
            this.headLifeLead = headLifeLead;
            this.halfWidth = halfWidth;
            this.frame = frame;
            this.headRgb = headRgb;
            this.tailRgb = tailRgb;
            this.glowRgb = glowRgb;
        }
    }

    /** Dust-strip snapshot of a shooting star. */
    public static final class ShineShootingStarDust {
        /**
         * Per-star seed kept as a long so dust rendering can derive repeatable values for the same
         * star.
         */
        public final long seed;
        public final float azimuthDeg;
        public final float elevationDeg;
        public final float driftDeg;
        public final float dropDeg;
        public final float curveStrength;
        public final boolean tangentPath;
        public final float life;
        /**
         * Stored separately from life, so geometry and fading can be driven by different ages.
         */
        public final float geometryLife;
        public final float phase;
        public final float activeTicks;
        public final float holdTicks;
        /**
         * Scale factors and alpha are passed through without clamping.
         */
        public final float sizeScale;
        public final float tailLengthScale;
        public final float alpha;
        public final int dustRgb;

        /**
         * Sixteen positional parameters; the seed comes first, then the shared path fields, then
         * timing, scale, alpha and color.
         */
        public ShineShootingStarDust(long seed, float azimuthDeg, float elevationDeg, float driftDeg, float dropDeg,
                float curveStrength, boolean tangentPath, float life, float geometryLife, float phase,
                float activeTicks, float holdTicks, float sizeScale, float tailLengthScale, float alpha,
                int dustRgb) {
            this.seed = seed;
            this.azimuthDeg = azimuthDeg;
            this.elevationDeg = elevationDeg;
            this.driftDeg = driftDeg;
            this.dropDeg = dropDeg;
            this.curveStrength = curveStrength;
            this.tangentPath = tangentPath;
            this.life = life;
            this.geometryLife = geometryLife;
            this.phase = phase;
            this.activeTicks = activeTicks;
            this.holdTicks = holdTicks;
            this.sizeScale = sizeScale;
            this.tailLengthScale = tailLengthScale;
            this.alpha = alpha;
            this.dustRgb = dustRgb;
        }
    }

    /** One sampled point along a dust strip. */
    public static final class ShineShootingStarDustSample {
        /**
         * Both vectors are stored by reference, so a caller that reuses or mutates a Vector3f
         * after construction changes this sample too.
         */
        public final Vector3f position;
        public final Vector3f side;
        public final float width;
        public final float alpha;

        /**
         * No copy is made; hand over vectors the sample may own.
         */
        public ShineShootingStarDustSample(Vector3f position, Vector3f side, float width, float alpha) {
            this.position = position;
            this.side = side;
            this.width = width;
            this.alpha = alpha;
        }
    }

    /** Trail snapshot of a shooting star. */
    public static final class ShineShootingStarTrail {
        /**
         * The trail snapshot has path, life, tail span, half width and alpha but no color fields,
         * unlike the ribbon.
         */
        public final float azimuthDeg;
        public final float elevationDeg;
        public final float driftDeg;
        public final float dropDeg;
        public final float curveStrength;
        public final boolean tangentPath;
        public final float life;
        public final float tailLifeSpan;
        public final float halfWidth;
        public final float alpha;

        /**
         * Ten positional parameters in field order.
         */
        public ShineShootingStarTrail(float azimuthDeg, float elevationDeg, float driftDeg, float dropDeg,
                float curveStrength, boolean tangentPath, float life, float tailLifeSpan, float halfWidth,
                float alpha) {
            this.azimuthDeg = azimuthDeg;
            this.elevationDeg = elevationDeg;
            this.driftDeg = driftDeg;
            this.dropDeg = dropDeg;
            this.curveStrength = curveStrength;
            this.tangentPath = tangentPath;
            this.life = life;
            this.tailLifeSpan = tailLifeSpan;
            this.halfWidth = halfWidth;
            this.alpha = alpha;
        }
    }
}
