/*
 * Derives repeatable pseudo-random values from long identifiers with no stored state. The seed
 * overloads fold one or two identifiers and XOR in a salt computed from the stream, then mix the
 * result. The unit, range and index methods mix the seed again with the same salt and map the bits
 * to a float in [0, 1], a float interval, or a bounded int. The same stream and inputs always give
 * the same output.
 */
package com.quavolin.client.experimental.render;

import net.minecraft.util.Mth;

/** Stateless random sampling from world-stable sky identifiers. */
public final class ShineSkyRandom {
    /** Random domains that prevent one caller index from correlating unrelated splits. */
    public enum Stream {
        /**
         * Each constant's ordinal feeds streamSalt, so reordering or inserting constants changes
         * every derived value; new streams belong at the end.
         */
        AURORA_BAND,
        AURORA_WIDTH,
        AURORA_ELEVATION,
        AURORA_HEIGHT,
        AURORA_WAVE,
        AURORA_ALPHA,
        AURORA_PHASE,
        SHOOTING_DUST_PHASE,
        SHOOTING_SLOT,
        SHOOTING_ACTIVE_TICKS,
        SHOOTING_COOLDOWN,
        SHOOTING_SLOT_OFFSET,
        SHOOTING_CYCLE,
        SHOOTING_FADE_START,
        SHOOTING_PATH_AZIMUTH,
        SHOOTING_PATH_ELEVATION,
        SHOOTING_FIXED_ANGLE,
        SHOOTING_FIXED_TRAVEL,
        SHOOTING_FIXED_ELEVATION,
        SHOOTING_DIRECTION_SIGN,
        SHOOTING_DRIFT,
        SHOOTING_SLOPE_CLASS,
        SHOOTING_DROP_MAIN,
        SHOOTING_LOW_ELEVATION,
        SHOOTING_SOFT_DROP,
        SHOOTING_SOFT_ELEVATION,
        SHOOTING_STEEP_DROP,
        SHOOTING_STEEP_ELEVATION,
        SHOOTING_COLOR_VARIANT
    }

    private static final long SKY_RANDOM_BASE = 7822362180758744021L;
    private static final long SKY_RANDOM_STEP = -5355537731544096087L;
    private static final long FIRST_MIX = -6752110988234923001L;
    private static final long SECOND_MIX = -6939452855193903323L;

    private ShineSkyRandom() {
    }

    /**
     * Multiplies the identifier by an odd constant before salting, so nearby identifiers such as 1
     * and 2 land far apart before the mix.
     */
    public static long seed(Stream stream, long value) {
        long folded = value * -2643881736870682267L;
        return scramble(streamSalt(stream) ^ folded);
    }

    /**
     * The two inputs use different multipliers, and the second is also rotated, so seed(s, a, b)
     * and seed(s, b, a) differ.
     */
    public static long seed(Stream stream, long first, long second) {
        long folded = first * -8306560040656073257L;
        folded ^= Long.rotateLeft(second * -6357485877563259869L, 23);
        return scramble(streamSalt(stream) ^ folded);
    }

    /**
     * Keeps the top 53 mixed bits and scales them by 2^-53 into [0, 1). Narrowing to float can
     * round values just below 1 up to exactly 1.0.
     */
    public static float unit(Stream stream, long seed) {
        long bits = scramble(seed ^ streamSalt(stream));
        return (float) ((bits >>> 11) * 0x1.0p-53);
    }

    /**
     * Mth.lerp takes the unit value as its delta. For example, unit 0.25 with min 10 and max 20
     * gives 12.5. min greater than max is allowed and simply reverses the interval.
     */
    public static float range(Stream stream, long seed, float min, float max) {
        return Mth.lerp(unit(stream, seed), min, max);
    }

    /**
     * Any bound of 1 or less, including zero and negatives, returns 0 without mixing. floorMod
     * keeps results in [0, bound); for example, mixed bits of -7 with bound 5 give 3.
     */
    public static int index(Stream stream, long seed, int bound) {
        if (bound <= 1) {
            return 0;
        }
        return Math.floorMod(scramble(seed ^ streamSalt(stream)), bound);
    }

    /**
     * Recomputed on every call from the ordinal; there is no cached table.
     */
    private static long streamSalt(Stream stream) {
        return scramble(SKY_RANDOM_BASE + stream.ordinal() * SKY_RANDOM_STEP);
    }

    /**
     * Rotations, multiplies and xor-shifts spread every input bit across the output so that nearby
     * inputs decorrelate.
     */
    private static long scramble(long value) {
        value ^= Long.rotateLeft(value, 25) ^ Long.rotateRight(value, 17);
        value *= FIRST_MIX;
        value ^= value >>> 28;
        value *= SECOND_MIX;
        return value ^ (value >>> 32);
    }
}
