/*
 * Measures frame timing with bloom on or off and logs one summary line per measurement window.
 * beginFrame is called once per frame: it restarts the run when the bloom state or world changes.
 * It then waits through a 2 second warmup and samples for at least 10 seconds and 60 kept frames.
 * During sampling it collects frame intervals, active bloom profile masks and player movement,
 * then logs the result and starts the next warmup. All progress lives in static fields that
 * beginWarmup, beginSample and clearSample reset. Any frame that fails eligible pauses the run,
 * and the next eligible frame restarts warmup.
 */
package com.quavolin.client.diagnostics;

import com.quavolin.BloomMod;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.render.BloomPostProcessor;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_746;

public final class TemporaryBloomFpsProbe {
    /**
     * Warmup length of 2 s in nanoseconds; intervals measured during warmup are computed but never
     * recorded.
     */
    private static final long WARMUP_NANOS = 2_000_000_000L;
    /**
     * Minimum sampling length of 10 s; a window also needs MIN_SAMPLE_FRAMES kept frames before it
     * closes.
     */
    private static final long SAMPLE_NANOS = 10_000_000_000L;
    /**
     * Intervals above this, or not positive, go to discardedLongFrames instead of the statistics.
     */
    private static final double MAX_FRAME_MILLIS = 250.0D;
    private static final int MIN_SAMPLE_FRAMES = 60;

    /**
     * Grows by doubling in appendFrameTime and never shrinks; only the first frameCount entries
     * belong to the current window.
     */
    private static double[] frameTimesMillis = new double[4096];
    private static int frameCount;
    private static double totalFrameMillis;
    /**
     * Indexed by the 3-bit profile mask (0 to 7); every sampled frame is counted here, including
     * discarded long ones, so the total can exceed frameCount.
     */
    private static final int[] profileMaskFrames = new int[8];
    private static int discardedLongFrames;
    private static Phase phase = Phase.IDLE;
    private static long phaseStartedNanos;
    private static long lastFrameStartedNanos;
    /**
     * Boxed so that null means no state seen yet, which forces the first eligible frame to start a
     * run.
     */
    private static Boolean bloomEnabled;
    /**
     * Set when an ineligible frame arrives while a run is active, and consumed on the next
     * eligible frame to restart warmup.
     */
    private static boolean restartAfterInterruption;
    /**
     * A different identity hash of the world object is treated as a new world and resets the
     * window numbering.
     */
    private static int worldIdentity;
    /**
     * Zero-based count of windows logged since the last state or world change; it is logged as
     * resultWindow + 1.
     */
    private static int resultWindow;

    private static double lastPlayerX;
    private static double lastPlayerY;
    private static double lastPlayerZ;
    private static float lastYaw;
    private static float lastPitch;
    private static double travelBlocks;
    private static double cameraMotionDegrees;

    private TemporaryBloomFpsProbe() {
    }

    public static void beginFrame() {
        long now = System.nanoTime();
        class_310 client = class_310.method_1551();
        if (!eligible(client)) {
            // Clearing the timestamp makes the first eligible frame after a gap only prime timing,
            // so no interval spans the pause.
            lastFrameStartedNanos = 0L;
            if (phase != Phase.IDLE) {
                restartAfterInterruption = true;
            }
            return;
        }

        boolean enabled = ShineMasterToggle.enabled() && BloomConfig.get().enabled;
        int currentWorld = System.identityHashCode(client.field_1687);
        // A bloom toggle or world change resets numbering and the interruption flag, then starts a
        // fresh warmup with a single log line.
        if (bloomEnabled == null || bloomEnabled != enabled || worldIdentity != currentWorld) {
            bloomEnabled = enabled;
            worldIdentity = currentWorld;
            resultWindow = 0;
            restartAfterInterruption = false;
            beginWarmup(now);
            BloomMod.LOGGER.info(
                "SHINE_BLOOM_FPS_PROBE state={} started; keep the same view still for 12 seconds (2 second warmup + 10 second sample).",
                stateName(enabled)
            );
        }
        if (restartAfterInterruption) {
            restartAfterInterruption = false;
            beginWarmup(now);
        }

        // With no previous timestamp there is no interval yet, so this frame only primes the
        // timer.
        if (lastFrameStartedNanos == 0L) {
            lastFrameStartedNanos = now;
            return;
        }
        double frameMillis = (now - lastFrameStartedNanos) / 1_000_000.0D;
        lastFrameStartedNanos = now;

        if (phase == Phase.WARMUP) {
            // The frame that ends warmup is not recorded; beginSample also snapshots the player
            // pose as the motion baseline.
            if (now - phaseStartedNanos >= WARMUP_NANOS) {
                beginSample(now, client.field_1724);
            }
            return;
        }
        if (phase != Phase.SAMPLING) {
            return;
        }

        recordMotion(client.field_1724);
        // Masking to 3 bits keeps the index within the 8 slots; with bloom off every frame counts
        // under mask 0.
        int profileMask = bloomEnabled ? BloomPostProcessor.diagnosticActiveProfileMask() & 0b111 : 0;
        profileMaskFrames[profileMask]++;
        // For example, a 300 ms hitch only increments discardedLongFrames and leaves the averages
        // and percentiles untouched.
        if (frameMillis > 0.0D && frameMillis <= MAX_FRAME_MILLIS) {
            appendFrameTime(frameMillis);
        } else {
            discardedLongFrames++;
        }

        // Both limits must hold: at 5 fps, 10 s gives about 50 kept frames, so sampling continues
        // until the 60th. Windows then repeat back to back, each preceded by a new warmup.
        if (now - phaseStartedNanos >= SAMPLE_NANOS && frameCount >= MIN_SAMPLE_FRAMES) {
            logResult(client);
            resultWindow++;
            beginWarmup(now);
        }
    }

    /**
     * Requires client, field_1687 and field_1724 to be non-null, field_1755 to be null,
     * method_1493 to be false and method_1569 to be true.
     */
    private static boolean eligible(class_310 client) {
        return client != null
            && client.field_1687 != null
            && client.field_1724 != null
            && client.field_1755 == null
            && !client.method_1493()
            && client.method_1569();
    }

    private static void beginWarmup(long now) {
        phase = Phase.WARMUP;
        phaseStartedNanos = now;
        clearSample();
    }

    private static void beginSample(long now, class_746 player) {
        phase = Phase.SAMPLING;
        phaseStartedNanos = now;
        clearSample();
        lastPlayerX = player.method_23317();
        lastPlayerY = player.method_23318();
        lastPlayerZ = player.method_23321();
        lastYaw = player.method_36454();
        lastPitch = player.method_36455();
    }

    /**
     * The contents of frameTimesMillis are left in place; resetting frameCount alone makes old
     * entries invisible.
     */
    private static void clearSample() {
        frameCount = 0;
        totalFrameMillis = 0.0D;
        discardedLongFrames = 0;
        travelBlocks = 0.0D;
        cameraMotionDegrees = 0.0D;
        Arrays.fill(profileMaskFrames, 0);
    }

    private static void appendFrameTime(double frameMillis) {
        if (frameCount >= frameTimesMillis.length) {
            frameTimesMillis = Arrays.copyOf(frameTimesMillis, frameTimesMillis.length << 1);
        }
        frameTimesMillis[frameCount++] = frameMillis;
        totalFrameMillis += frameMillis;
    }

    /**
     * Adds the straight-line distance and the absolute yaw and pitch change for every sampled
     * frame, so moving back and forth still accumulates in full.
     */
    private static void recordMotion(class_746 player) {
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        double dx = x - lastPlayerX;
        double dy = y - lastPlayerY;
        double dz = z - lastPlayerZ;
        travelBlocks += Math.sqrt(dx * dx + dy * dy + dz * dz);
        lastPlayerX = x;
        lastPlayerY = y;
        lastPlayerZ = z;

        float yaw = player.method_36454();
        float pitch = player.method_36455();
        cameraMotionDegrees += Math.abs(wrapDegrees(yaw - lastYaw));
        cameraMotionDegrees += Math.abs(pitch - lastPitch);
        lastYaw = yaw;
        lastPitch = pitch;
    }

    /**
     * Maps a yaw delta into [-180, 180): turning from 359 to 1 gives -358, which becomes 2, so a
     * wrap counts as 2 degrees, not 358.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static void logResult(class_310 client) {
        // Sorts a copy of only the recorded entries, so the buffer order is untouched.
        double[] sorted = Arrays.copyOf(frameTimesMillis, frameCount);
        Arrays.sort(sorted);
        // The max(1, …) guard only matters for zero frames, and a window is logged only once it
        // has at least 60.
        double averageFrameMillis = totalFrameMillis / Math.max(1, frameCount);
        double averageFps = 1_000.0D / Math.max(averageFrameMillis, 0.000001D);
        double p50 = percentile(sorted, 0.50D);
        double p95 = percentile(sorted, 0.95D);
        double p99 = percentile(sorted, 0.99D);

        // The 1% low is the mean of the slowest ceil(1%) frames: for 600 frames, the 6 largest
        // sorted times are averaged and converted to fps.
        int lowCount = Math.max(1, (int) Math.ceil(frameCount * 0.01D));
        double lowTotal = 0.0D;
        for (int i = frameCount - lowCount; i < frameCount; i++) {
            lowTotal += sorted[i];
        }
        double onePercentLowFps = 1_000.0D / Math.max(lowTotal / lowCount, 0.000001D);

        int measuredFrames = 0;
        int weightedProfileCount = 0;
        int profileUnion = 0;
        // measuredFrames counts every sampled frame, including discarded ones; the union ORs every
        // mask that occurred at least once.
        for (int mask = 0; mask < profileMaskFrames.length; mask++) {
            int count = profileMaskFrames[mask];
            measuredFrames += count;
            weightedProfileCount += Integer.bitCount(mask) * count;
            if (count > 0) {
                profileUnion |= mask;
            }
        }
        double averageProfileCount = measuredFrames == 0 ? 0.0D : weightedProfileCount / (double) measuredFrames;
        BloomConfig.Data config = BloomConfig.get();
        // The resolution is logged as 0x0 when method_1522 returns null.
        int width = client.method_1522() == null ? 0 : client.method_1522().field_1482;
        int height = client.method_1522() == null ? 0 : client.method_1522().field_1481;

        BloomMod.LOGGER.info(String.format(
            Locale.ROOT,
            "SHINE_BLOOM_FPS_PROBE RESULT state=%s window=%d frames=%d sampled_seconds=%.2f avg_fps=%.1f avg_frame_ms=%.3f p50_ms=%.3f p95_ms=%.3f p99_ms=%.3f one_percent_low_fps=%.1f discarded_long_frames=%d resolution=%dx%d avg_profile_chains=%.3f profile_mask_union=%s profile_frames=%s travel_blocks=%.3f camera_motion_degrees=%.3f strength=%.3f radius=%.3f broad_radius=%.3f",
            stateName(Boolean.TRUE.equals(bloomEnabled)),
            resultWindow + 1,
            frameCount,
            totalFrameMillis / 1_000.0D,
            averageFps,
            averageFrameMillis,
            p50,
            p95,
            p99,
            onePercentLowFps,
            discardedLongFrames,
            width,
            height,
            averageProfileCount,
            profileName(profileUnion),
            profileDistribution(),
            travelBlocks,
            cameraMotionDegrees,
            config.strength,
            config.radius,
            config.broadRadius
        ));
    }

    /**
     * Interpolates linearly between neighbouring ranks: with 5 values, p95 gives position 3.8, so
     * sorted[3] + 0.8 × (sorted[4] − sorted[3]); the upper clamp covers a single element or
     * quantile 1.0.
     */
    private static double percentile(double[] sorted, double quantile) {
        if (sorted.length == 0) {
            return 0.0D;
        }
        double position = quantile * (sorted.length - 1);
        int lower = (int) Math.floor(position);
        int upper = Math.min(sorted.length - 1, lower + 1);
        double fraction = position - lower;
        return sorted[lower] + (sorted[upper] - sorted[lower]) * fraction;
    }

    /**
     * Builds comma-separated name:count pairs for masks with frames, or "none:0" when nothing was
     * sampled.
     */
    private static String profileDistribution() {
        StringBuilder builder = new StringBuilder();
        for (int mask = 0; mask < profileMaskFrames.length; mask++) {
            if (profileMaskFrames[mask] <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(profileName(mask)).append(':').append(profileMaskFrames[mask]);
        }
        return builder.length() == 0 ? "none:0" : builder.toString();
    }

    /**
     * Bit 1 is default, bit 2 is tiny and bit 4 is broad, joined with '+'; for example, mask 5
     * gives "default+broad".
     */
    private static String profileName(int mask) {
        if (mask == 0) {
            return "none";
        }
        StringBuilder builder = new StringBuilder();
        if ((mask & 1) != 0) {
            builder.append("default");
        }
        if ((mask & 2) != 0) {
            if (builder.length() > 0) {
                builder.append('+');
            }
            builder.append("tiny");
        }
        if ((mask & 4) != 0) {
            if (builder.length() > 0) {
                builder.append('+');
            }
            builder.append("broad");
        }
        return builder.toString();
    }

    private static String stateName(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * IDLE holds only until the first eligible frame; after that the phase alternates between
     * WARMUP and SAMPLING.
     */
    private enum Phase {
        IDLE,
        WARMUP,
        SAMPLING
    }
}
