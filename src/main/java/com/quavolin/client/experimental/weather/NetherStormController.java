/*
 * Drives a client-side Nether storm intensity that moves toward 0 or 1 by a fixed step on each
 * unpaused tick. tick clears everything when there is no level or player, and starts over whenever
 * the ClientLevel object changes. Otherwise it either holds a forced storm or runs a random
 * natural cycle that waits, then storms for a set time. intensity(level) returns the larger of
 * this value and the one reported by ShineInteropManager.externalWeatherIntensity, and
 * NetherStormSoundController reads it to set its volume.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class NetherStormController {
    private static final RandomSource RANDOM = RandomSource.create();
    private static boolean forcedActive;
    private static boolean naturalActive;
    private static int nextNaturalTicks;
    private static int remainingNaturalTicks;
    private static int lastLevelIdentity;
    private static float intensity;

    private NetherStormController() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // A level change is detected by the identity hash of the ClientLevel object, so any new
        // instance drops a forced or natural storm and starts a fresh wait.
        int identity = System.identityHashCode(level);
        if (identity != lastLevelIdentity) {
            lastLevelIdentity = identity;
            forcedActive = false;
            naturalActive = false;
            intensity = 0.0F;
            scheduleNext(ExperimentalConfigManager.fastConfig());
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // forcedActive is left as it is here, so switching the config back on resumes a forced
        // storm, while the intensity already fades toward 0.
        if (config == null || !config.enabled || !config.netherStormEnabled || !isNether(level)) {
            naturalActive = false;
            approachIntensity(0.0F, config);
            return;
        }

        // While forced, the natural countdown is frozen and does not advance.
        if (!forcedActive) {
            tickNatural(config);
        }
        approachIntensity(forcedActive || naturalActive ? 1.0F : 0.0F, config);
    }

    /**
     * Resetting the sound controller stops its current loop at once, and its next tick starts a
     * new one.
     */
    public static void startForced() {
        forcedActive = true;
        naturalActive = false;
        NetherStormSoundController.reset();
    }

    /**
     * Intensity is not zeroed here; it fades out over the configured fade time while a full new
     * natural wait begins.
     */
    public static void stopForced() {
        forcedActive = false;
        naturalActive = false;
        remainingNaturalTicks = 0;
        scheduleNext(ExperimentalConfigManager.fastConfig());
    }

    public static float intensity() {
        return intensity;
    }

    /**
     * Outside the Nether this returns 0, even while the stored intensity is still fading out.
     */
    public static float intensity(ClientLevel level) {
        if (level == null || !isNether(level)) {
            return 0.0F;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float externalIntensity = config != null && config.enabled && config.netherStormEnabled
                ? ShineInteropManager.externalWeatherIntensity("nether_storm")
                : 0.0F;
        return Math.max(intensity, externalIntensity);
    }

    /**
     * The 0.01 threshold treats the last tail of a fade-out as inactive.
     */
    public static boolean active(ClientLevel level) {
        return intensity(level) > 0.01F;
    }

    private static void tickNatural(ExperimentalConfig config) {
        if (naturalActive) {
            remainingNaturalTicks--;
            if (remainingNaturalTicks <= 0) {
                naturalActive = false;
                scheduleNext(config);
            }
            return;
        }

        // Guards against a countdown left at zero, so a storm never starts without first waiting.
        if (nextNaturalTicks <= 0) {
            scheduleNext(config);
        }
        nextNaturalTicks--;
        if (nextNaturalTicks <= 0) {
            naturalActive = true;
            // With no config, a natural storm lasts 95 s, which is 1900 ticks.
            remainingNaturalTicks = secondsToTicks(config == null ? 95.0D : config.netherStormDurationSeconds);
        }
    }

    private static void scheduleNext(ExperimentalConfig config) {
        double min = config == null ? 360.0D : config.netherStormMinSeconds;
        double max = config == null ? 900.0D : config.netherStormMaxSeconds;
        // The minimum is clamped to 2–1800 s and the maximum to between that and 1800, so max
        // below min gives a fixed wait; the defaults 360–900 s give 7200–18000 ticks.
        min = Mth.clamp(min, 2.0D, 1800.0D);
        max = Mth.clamp(max, min, 1800.0D);
        double seconds = min + RANDOM.nextDouble() * Math.max(0.0D, max - min);
        nextNaturalTicks = secondsToTicks(seconds);
    }

    private static void approachIntensity(float target, ExperimentalConfig config) {
        double fadeSeconds = config == null ? 7.0D : config.netherStormFadeSeconds;
        // The step is the inverse of the fade length in ticks; the default 7 s gives 140 ticks, a
        // step of about 0.00714, so a full 0→1 fade takes 140 ticks.
        double fadeTicks = Math.max(1.0D, Mth.clamp(fadeSeconds, 0.1D, 60.0D) * 20.0D);
        float step = (float) (1.0D / fadeTicks);
        if (intensity < target) {
            intensity = Math.min(target, intensity + step);
        } else if (intensity > target) {
            intensity = Math.max(target, intensity - step);
        }
    }

    private static int secondsToTicks(double seconds) {
        // Floors to whole ticks but never below 1; 0.01 s gives 0.2, which becomes 1 tick.
        return Math.max(1, Mth.floor(seconds * 20.0D));
    }

    private static boolean isNether(ClientLevel level) {
        return level.dimension().equals(Level.NETHER);
    }

    /**
     * Zeroing lastLevelIdentity makes the next level seen count as new, which reschedules the
     * natural wait.
     */
    private static void reset() {
        forcedActive = false;
        naturalActive = false;
        nextNaturalTicks = 0;
        remainingNaturalTicks = 0;
        lastLevelIdentity = 0;
        intensity = 0.0F;
    }
}
