/*
 * Runs a client-side drizzle intensity between 0 and 1 for the Overworld. The intensity comes from
 * either a forced mode, set by startForced and stopForced, or randomly timed natural events whose
 * waits and lengths come from config. tick must run once per client tick. It re-initialises when
 * the level object changes. It fades intensity toward 0 while real or clearing rain is present,
 * the biome is not allowed, or the feature is off, and toward 1 while forced or a natural event
 * runs. intensity(ClientLevel) adds an external weather intensity on top and is what
 * LightRainSoundController reads.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Shine-owned scheduler for optional light/fine rain. Real rain still takes precedence;
 * this layer only fills non-raining gaps while the drizzle feature is enabled.
 */
public final class LightRainController {
    /**
     * A single shared generator is used for both the interval and the duration rolls.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * While set, tick skips tickNatural, so natural countdowns freeze during a forced drizzle.
     */
    private static boolean forcedActive;
    private static boolean naturalActive;
    /**
     * Remembers that real rain was seen on the previous tick, so the natural schedule is reset
     * only on the transition into rain and not on every rainy tick.
     */
    private static boolean rainSuppressed;
    /**
     * Counts down to the next natural event; 0 or less means no wait is scheduled yet.
     */
    private static int nextNaturalTicks;
    private static int remainingNaturalTicks;
    /**
     * Holds the identityHashCode of the last ticked level; reset sets it to 0 so the next tick
     * re-initialises.
     */
    private static int lastLevelIdentity;
    private static float intensity;

    private LightRainController() {
    }

    public static void tick(Minecraft minecraft) {
        // While paused, all state is kept frozen; only a missing level or player clears it.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.isPaused()) {
            if (minecraft == null || minecraft.level == null || minecraft.player == null) {
                reset();
            }
            return;
        }
        ClientLevel level = minecraft.level;
        int identity = System.identityHashCode(level);
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A different level object, such as after a world or dimension change, drops any running
        // drizzle and rolls a fresh wait.
        if (identity != lastLevelIdentity) {
            lastLevelIdentity = identity;
            forcedActive = false;
            naturalActive = false;
            rainSuppressed = false;
            intensity = 0.0f;
            scheduleNext(config);
        }

        boolean featureActive = config != null && config.enabled && (config.lightRainEnabled || forcedActive);
        if (!featureActive || !level.dimension().equals(Level.OVERWORLD)) {
            naturalActive = false;
            approachIntensity(0.0f, config);
            return;
        }

        boolean allowedHere = allowedAt(level, minecraft.player.blockPosition(), config);
        // The 0.001 threshold still counts the tail of a vanilla rain fade-out as rain.
        boolean vanillaRainAround = level.getRainLevel(1.0f) > 0.001f || level.getThunderLevel(1.0f) > 0.001f;
        boolean clearingRainAround = config.rainType == 1
                && CustomRainSpawner.clearingRainAmount(config, level) > 0.001;
        if (!allowedHere || vanillaRainAround || clearingRainAround) {
            // On the first rainy tick, any running natural event is cancelled and the wait is
            // rerolled, so drizzle does not resume partway through an old event once the rain
            // ends.
            if (!rainSuppressed && (vanillaRainAround || clearingRainAround)) {
                naturalActive = false;
                remainingNaturalTicks = 0;
                scheduleNext(config);
            }
            // Stays false when only the biome or position disallows drizzle, so walking out of an
            // allowed area does not reroll the schedule.
            rainSuppressed = vanillaRainAround || clearingRainAround;
            approachIntensity(0.0f, config);
            return;
        }
        rainSuppressed = false;

        if (!forcedActive) {
            tickNatural(config);
        }
        float target = forcedActive || naturalActive ? 1.0f : 0.0f;
        approachIntensity(target, config);
    }

    /**
     * Clearing naturalActive means a natural event does not carry on after stopForced, and
     * resetting the sound controller makes it start a fresh loop.
     */
    public static void startForced() {
        forcedActive = true;
        naturalActive = false;
        LightRainSoundController.reset();
    }

    public static void stopForced() {
        forcedActive = false;
        naturalActive = false;
        remainingNaturalTicks = 0;
        scheduleNext(ExperimentalConfigManager.fastConfig());
    }

    public static boolean forcedActive() {
        return forcedActive;
    }

    public static float intensity() {
        return intensity;
    }

    /**
     * The result is the larger of the scheduled intensity and the external one. The external value
     * counts only while lightRainEnabled is set, real rain hides both unless the external value is
     * above 0.001, and clearing rain always hides both.
     */
    public static float intensity(ClientLevel level) {
        if (level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return 0.0f;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float external = config != null && config.enabled && config.lightRainEnabled
                ? ShineInteropManager.externalWeatherIntensity("light_rain")
                : 0.0f;
        // Real rain hides the drizzle unless an external source still drives it
        if ((level.getRainLevel(1.0f) > 0.001f || level.getThunderLevel(1.0f) > 0.001f) && external <= 0.001f) {
            return 0.0f;
        }
        if (config != null
                && config.rainType == 1
                && CustomRainSpawner.clearingRainAmount(config, level) > 0.001) {
            return 0.0f;
        }
        return Math.max(intensity, external);
    }

    /**
     * The 0.01 threshold ignores the last small steps of a fade-out.
     */
    public static boolean active(ClientLevel level) {
        return intensity(level) > 0.01f;
    }

    /**
     * Drizzle is allowed only where CustomRainSpawner.isRainAt accepts the position and the config
     * accepts the biome id; a biome without a registry key is checked as an empty id.
     */
    public static boolean allowedAt(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
        if (level == null || pos == null || config == null || !level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        if (!CustomRainSpawner.isRainAt(level, pos)) {
            return false;
        }
        String biomeId = level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
        return config.lightRainEnabledInBiome(biomeId);
    }

    /**
     * Alternates between an active phase counting remainingNaturalTicks down and an idle phase
     * counting nextNaturalTicks down. A missing wait is rolled on the spot. With nextNaturalTicks
     * at 1, the decrement reaches 0 and the event starts on that same tick.
     */
    private static void tickNatural(ExperimentalConfig config) {
        if (!config.lightRainNaturalEvents) {
            naturalActive = false;
            return;
        }
        if (naturalActive) {
            remainingNaturalTicks--;
            if (remainingNaturalTicks <= 0) {
                naturalActive = false;
                scheduleNext(config);
            }
            return;
        }
        if (nextNaturalTicks <= 0) {
            scheduleNext(config);
        }
        nextNaturalTicks--;
        if (nextNaturalTicks <= 0) {
            naturalActive = true;
            remainingNaturalTicks = randomDurationTicks(config);
        }
    }

    /**
     * The minimum is clamped to 5 to 1800 seconds, and the maximum to between that minimum and
     * 1800 seconds. For example, a config minimum of 60 and maximum of 30 gives exactly 60
     * seconds, or 1200 ticks. The defaults without config are 90 to 240 seconds.
     */
    private static int randomDurationTicks(ExperimentalConfig config) {
        double min = config == null ? 1.5 * 60.0 : config.lightRainMinDurationSeconds;
        double max = config == null ? 4.0 * 60.0 : config.lightRainMaxDurationSeconds;
        min = Mth.clamp(min, 5.0, 30.0 * 60.0);
        max = Mth.clamp(max, min, 30.0 * 60.0);
        double seconds = min + RANDOM.nextDouble() * Math.max(0.0, max - min);
        return secondsToTicks(seconds);
    }

    /**
     * The same clamping applies here with bounds of 10 to 3600 seconds; the defaults without
     * config are 8 to 20 minutes.
     */
    private static void scheduleNext(ExperimentalConfig config) {
        double min = config == null ? 8.0 * 60.0 : config.lightRainMinIntervalSeconds;
        double max = config == null ? 20.0 * 60.0 : config.lightRainMaxIntervalSeconds;
        min = Mth.clamp(min, 10.0, 3600.0);
        max = Mth.clamp(max, min, 3600.0);
        double seconds = min + RANDOM.nextDouble() * Math.max(0.0, max - min);
        nextNaturalTicks = secondsToTicks(seconds);
    }

    /**
     * Moves linearly by 1/(fadeSeconds*20) per tick, using the fade-in time when rising and the
     * fade-out time otherwise. An 8 second fade-in gives 160 ticks and a step of 0.00625. The 0.1
     * second lower clamp means a fade always takes at least 2 ticks.
     */
    private static void approachIntensity(float target, ExperimentalConfig config) {
        double fadeSeconds = target > intensity
                ? (config == null ? 8.0 : config.lightRainFadeInSeconds)
                : (config == null ? 10.0 : config.lightRainFadeOutSeconds);
        double ticks = Math.max(1.0, Mth.clamp(fadeSeconds, 0.1, 60.0) * 20.0);
        float step = (float) (1.0 / ticks);
        if (intensity < target) {
            intensity = Math.min(target, intensity + step);
        } else if (intensity > target) {
            intensity = Math.max(target, intensity - step);
        }
    }

    /**
     * Uses 20 ticks per second, floored, with a minimum of 1 so a countdown never starts at 0.
     */
    private static int secondsToTicks(double seconds) {
        return Math.max(1, Mth.floor(seconds * 20.0));
    }

    private static void reset() {
        forcedActive = false;
        naturalActive = false;
        rainSuppressed = false;
        nextNaturalTicks = 0;
        remainingNaturalTicks = 0;
        lastLevelIdentity = 0;
        intensity = 0.0f;
    }
}
