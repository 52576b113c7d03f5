/*
 * Drives client-side wind motion from two sources: a steady ambient drift that exists only while
 * it is raining or thundering, and short wind waves that sweep past the player at random
 * intervals. Each public query first calls update, which runs at most once per game tick; it
 * refreshes the ambient settings, ends or schedules waves, and may start a new one. All state
 * lives in static fields, so every caller in a tick sees the same wave. sample adds the ambient
 * and wave vectors at a point, and the other two queries only report whether any motion could
 * happen.
 */
package com.quavolin.client.experimental.interaction;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class InteractiveWindWaveController {
    /**
     * One unseeded generator for all randomness, so wave timing, direction, size and strength
     * differ between runs.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_RADIUS = 18.0;
    private static final double VERTICAL_RANGE = 8.0;
    private static final double DIRECTION_VARIANCE_DEGREES = 32.0;

    /**
     * Identity hash of the last level seen; it starts at 0, so the first update takes the reset
     * branch unless the hash is 0.
     */
    private static int levelIdentity;
    /**
     * Long.MIN_VALUE in these tick fields means "none"; nextWaveTick is also set to Long.MAX_VALUE
     * when waves have zero frequency.
     */
    private static long lastUpdateTick = Long.MIN_VALUE;
    private static long nextWaveTick = Long.MIN_VALUE;
    private static long waveStartTick = Long.MIN_VALUE;
    private static int waveDurationTicks;

    /**
     * Wave geometry is written by startWave and read by currentWaveStrengthAt; origin and vectors
     * stay fixed for the wave's whole life.
     */
    private static double waveOriginX;
    private static double waveOriginY;
    private static double waveOriginZ;
    private static double waveDirectionX;
    private static double waveDirectionZ;
    private static double waveSideX;
    private static double waveSideZ;
    private static double waveRadius;
    private static double waveWidth;
    private static double waveStrength;

    /**
     * Rewritten by updateAmbient each tick; once the flag is false, the other ambient values may
     * be stale, but ambientWave checks the flag before reading them.
     */
    private static boolean ambientMotionActive;
    private static double ambientStrengthScale;
    private static double ambientWeatherAmount;
    private static double ambientWeatherScale;
    private static double ambientVariation;
    private static double ambientTime;
    private static double ambientDirectionDegrees;

    private InteractiveWindWaveController() {
    }

    /**
     * Returns the summed wind vector at a point, or null when neither source contributes; repeated
     * calls within one tick reuse the same wave state.
     */
    public static Wave sample(LocalPlayer player, ExperimentalConfig config, double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || player == null || config == null) {
            return null;
        }

        ClientLevel level = minecraft.level;
        long gameTime = level.getGameTime();
        update(level, player, config, gameTime);
        return combine(ambientWave(x, z), currentWaveSample(x, y, z, gameTime));
    }

    /**
     * Checks whether any motion exists this tick, without a position.
     */
    public static boolean hasPotentialMotion(LocalPlayer player, ExperimentalConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || player == null || config == null) {
            return false;
        }

        ClientLevel level = minecraft.level;
        long gameTime = level.getGameTime();
        update(level, player, config, gameTime);
        return ambientMotionActive || currentWaveActive(gameTime);
    }

    /**
     * Unlike hasPotentialMotion, the wave only counts here if its band covers the given point;
     * ambient motion counts everywhere.
     */
    public static boolean canAffect(LocalPlayer player, ExperimentalConfig config, double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || player == null || config == null) {
            return false;
        }

        ClientLevel level = minecraft.level;
        long gameTime = level.getGameTime();
        update(level, player, config, gameTime);
        return ambientMotionActive || currentWaveStrengthAt(x, y, z, gameTime) > 0.0;
    }

    private static Wave currentWaveSample(double x, double y, double z, long gameTime) {
        double strength = currentWaveStrengthAt(x, y, z, gameTime);
        if (strength <= 0.0) {
            return null;
        }

        return new Wave(waveDirectionX, waveDirectionZ, strength);
    }

    private static double currentWaveStrengthAt(double x, double y, double z, long gameTime) {
        if (!currentWaveActive(gameTime)) {
            return 0.0;
        }

        long ageTicks = gameTime - waveStartTick;

        // Height is compared with the player's Y at wave start, so only points within 8 blocks
        // above or below that height are affected.
        if (Math.abs(y - waveOriginY) > VERTICAL_RANGE) {
            return 0.0;
        }

        // The wave front sweeps from -radius to +radius along its direction over its lifetime.
        double progress = Mth.clamp(ageTicks / Math.max(1.0, waveDurationTicks), 0.0, 1.0);
        double relX = x - waveOriginX;
        double relZ = z - waveOriginZ;
        // Projects the offset onto the wave's unit direction and its perpendicular; for direction
        // (1,0), a point 5 blocks east and 3 north gives forward 5, side -3.
        double forward = relX * waveDirectionX + relZ * waveDirectionZ;
        double side = relX * waveSideX + relZ * waveSideZ;
        // With radius 18 the front starts at -18 behind the origin, passes the origin at progress
        // 0.5 and reaches +18 at the end.
        double front = -waveRadius + progress * waveRadius * 2.0;
        double frontDistance = Math.abs(forward - front);
        double sideDistance = Math.abs(side);

        // Outside a band of half-width waveWidth around the front, or more than one radius off to
        // the side, the wave has no effect.
        if (frontDistance > waveWidth || sideDistance > waveRadius) {
            return 0.0;
        }

        double frontFactor = smooth(1.0 - frontDistance / waveWidth);
        double sideFactor = smooth(1.0 - sideDistance / waveRadius);
        // The wave fades in until progress 0.16 and fades out from progress 0.80, so it starts and
        // ends at zero strength.
        double fadeIn = smooth(progress / 0.16);
        double fadeOut = smooth((1.0 - progress) / 0.20);
        double strength = waveStrength * frontFactor * sideFactor * fadeIn * fadeOut;
        return strength <= 0.006 ? 0.0 : strength;
    }

    private static Wave ambientWave(double x, double z) {
        if (!ambientMotionActive) {
            return null;
        }

        // ambientTime grows by 1 per configured change period, so localA completes one sine cycle
        // per period; the x and z terms shift the phase by position so nearby spots pulse out of
        // step.
        double localA = x * 0.071 + z * 0.113 + ambientTime * Math.PI * 2.0;
        double localB = z * 0.053 - x * 0.047 + ambientTime * 3.73;
        // With variation 0 the pulse is a flat 0.76; at variation 2 the sines can swing it from
        // 0.28 to 1.24 before the clamp to 0.22..1.18.
        double pulse = 0.76 + ambientVariation * (0.14 * Math.sin(localA) + 0.10 * Math.sin(localB));
        pulse = Mth.clamp(pulse, 0.22, 1.18);
        // The heading varies from the configured wind direction by up to 40 degrees per unit of
        // variation, depending on time and position.
        double directionOffset = ambientVariation * (24.0 * Math.sin(ambientTime * 1.17 + x * 0.026)
                + 16.0 * Math.sin(ambientTime * 0.77 + z * 0.033));
        double angle = Math.toRadians(ambientDirectionDegrees + directionOffset);
        // At strength 1 and full rain with a weather multiplier of 1, strength is 0.045 × 0.76 =
        // 0.0342 when variation is 0.
        double strength = ambientStrengthScale * ambientWeatherAmount * ambientWeatherScale * 0.045 * pulse;
        if (strength <= 0.0005) {
            return null;
        }

        return new Wave(Math.cos(angle), Math.sin(angle), strength);
    }

    /**
     * Adds the two sources as vectors and splits the sum into a unit direction and a length, so
     * opposing winds cancel and may drop below the cutoff.
     */
    private static Wave combine(Wave first, Wave second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }

        // Example: ambient (1,0) at 0.03 plus wave (0,1) at 0.04 gives x 0.03, z 0.04, strength
        // 0.05 and direction (0.6, 0.8).
        double x = first.directionX * first.strength + second.directionX * second.strength;
        double z = first.directionZ * first.strength + second.directionZ * second.strength;
        double strength = Math.sqrt(x * x + z * z);
        if (strength <= 0.0005) {
            return null;
        }

        return new Wave(x / strength, z / strength, strength);
    }

    private static void update(ClientLevel level, LocalPlayer player, ExperimentalConfig config, long gameTime) {
        // Reset wave scheduling when the client switches to a different level instance.
        int currentLevelIdentity = System.identityHashCode(level);
        // Resetting these sentinels on a level change drops any wave in flight and forces fresh
        // scheduling.
        if (currentLevelIdentity != levelIdentity) {
            levelIdentity = currentLevelIdentity;
            lastUpdateTick = Long.MIN_VALUE;
            nextWaveTick = Long.MIN_VALUE;
            waveStartTick = Long.MIN_VALUE;
        }

        // Keeps update idempotent within a tick, however many queries arrive.
        if (lastUpdateTick == gameTime) {
            return;
        }
        lastUpdateTick = gameTime;
        // Ambient state is refreshed before the wave checks, so ambient motion keeps working while
        // waves are disabled.
        updateAmbient(level, config, gameTime);

        double frequency = effectiveWaveFrequency(level, config);
        double strength = effectiveWaveStrength(level, config);
        // Clearing both ticks means that, once waves are re-enabled, the first wave waits the full
        // 60 to 159 tick delay.
        if (!config.interactiveWindWavesEnabled || frequency <= 0.0 || strength <= 0.0) {
            waveStartTick = Long.MIN_VALUE;
            nextWaveTick = Long.MIN_VALUE;
            return;
        }

        // Expires a finished wave so a new one can be started.
        if (waveStartTick != Long.MIN_VALUE && gameTime - waveStartTick >= waveDurationTicks) {
            waveStartTick = Long.MIN_VALUE;
        }

        if (nextWaveTick == Long.MIN_VALUE) {
            nextWaveTick = gameTime + 60L + RANDOM.nextInt(100);
        }

        // Pull the next wave closer if the frequency rose since it was scheduled.
        if (waveStartTick == Long.MIN_VALUE && gameTime < nextWaveTick && frequency > 0.0) {
            // The delay is capped at 1.5 mean intervals; frequency 1 gives 1800 ticks and
            // frequency 6 gives 300, so raising the frequency shortens a long wait already
            // scheduled.
            double maxDelay = Math.max(2.0, 1200.0 / frequency * 1.5);
            if (gameTime + maxDelay < nextWaveTick) {
                nextWaveTick = gameTime + Mth.ceil(maxDelay);
            }
        }

        if (waveStartTick == Long.MIN_VALUE && gameTime >= nextWaveTick) {
            startWave(level, player, config, gameTime);
            // Scheduling runs after startWave because it adds the new waveDurationTicks, so the
            // next wave can only begin after this one ends.
            scheduleNextWave(level, config, gameTime);
        }
    }

    private static void updateAmbient(ClientLevel level, ExperimentalConfig config, long gameTime) {
        ambientMotionActive = false;
        if (!config.interactiveAmbientMotionEnabled) {
            return;
        }

        ambientStrengthScale = Mth.clamp(config.interactiveAmbientMotionStrength, 0.0, 3.0);
        ambientWeatherAmount = weatherAmount(level);
        ambientWeatherScale = weatherMultiplier(
                level,
                config.interactiveAmbientMotionRainStrengthMultiplier,
                config.interactiveAmbientMotionThunderStrengthMultiplier,
                0.0,
                10.0
        );
        if (ambientStrengthScale <= 0.0 || ambientWeatherAmount <= 0.0 || ambientWeatherScale <= 0.0) {
            return;
        }

        ambientVariation = Mth.clamp(config.interactiveAmbientMotionVariation, 0.0, 2.0);
        double changeSeconds = Mth.clamp(config.interactiveAmbientMotionChangeSeconds, 0.5, 60.0);
        ambientTime = gameTime / Math.max(1.0, changeSeconds * 20.0);
        ambientDirectionDegrees = config.windDirectionDegrees;
        ambientMotionActive = true;
    }

    private static boolean currentWaveActive(long gameTime) {
        if (waveStartTick == Long.MIN_VALUE || waveDurationTicks <= 0) {
            return false;
        }

        long ageTicks = gameTime - waveStartTick;
        return ageTicks >= 0L && ageTicks < waveDurationTicks;
    }

    private static void startWave(ClientLevel level, LocalPlayer player, ExperimentalConfig config, long gameTime) {
        // The heading is random within ±32 degrees of the configured wind direction.
        double directionDegrees = config.windDirectionDegrees + randomCentered(DIRECTION_VARIANCE_DEGREES);
        double angle = Math.toRadians(directionDegrees);
        waveDirectionX = Math.cos(angle);
        waveDirectionZ = Math.sin(angle);
        // Rotating the direction 90 degrees gives the side axis used for lateral falloff.
        waveSideX = -waveDirectionZ;
        waveSideZ = waveDirectionX;

        // The wave is anchored where the player stood when it started and does not follow later
        // movement.
        waveOriginX = player.getX();
        waveOriginY = player.getY();
        waveOriginZ = player.getZ();

        double radiusScale = Mth.clamp(config.interactiveWindWaveRadius, 0.25, 3.0);
        // At radius scale 1 the radius falls between 15.48 and 20.52 blocks; the width is 22% of
        // that, with a floor of 2.4, e.g. 3.96 at radius 18.
        waveRadius = BASE_RADIUS * radiusScale * (0.86 + RANDOM.nextDouble() * 0.28);
        waveWidth = Math.max(2.4, waveRadius * 0.22);

        double durationSeconds = Mth.clamp(config.interactiveWindWaveDurationSeconds, 0.75, 8.0);
        // Seconds become ticks at 20 per second; 2 seconds gives 40 ticks.
        waveDurationTicks = Math.max(8, Mth.ceil(durationSeconds * 20.0));

        double strengthScale = effectiveWaveStrength(level, config);
        // Each wave's strength is 0.78 to 1.12 times the weather-adjusted setting.
        waveStrength = strengthScale * (0.78 + RANDOM.nextDouble() * 0.34);
        waveStartTick = gameTime;
    }

    private static void scheduleNextWave(ClientLevel level, ExperimentalConfig config, long gameTime) {
        double frequency = effectiveWaveFrequency(level, config);
        if (frequency <= 0.0) {
            nextWaveTick = Long.MAX_VALUE;
            return;
        }

        // Frequency is waves per 1200 ticks (one minute); frequency 2 gives a mean of 600 ticks,
        // jittered to 372 to 828, plus the wave's own duration.
        double meanIntervalTicks = 1200.0 / frequency;
        double jitter = 0.62 + RANDOM.nextDouble() * 0.76;
        nextWaveTick = gameTime + waveDurationTicks + Math.max(2, Mth.ceil(meanIntervalTicks * jitter));
    }

    private static double effectiveWaveFrequency(ClientLevel level, ExperimentalConfig config) {
        double base = Mth.clamp(config.interactiveWindWaveFrequency, 0.0, 6.0);
        return base * weatherMultiplier(
                level,
                config.interactiveWindWaveRainFrequencyMultiplier,
                config.interactiveWindWaveThunderFrequencyMultiplier,
                0.0,
                30.0
        );
    }

    private static double effectiveWaveStrength(ClientLevel level, ExperimentalConfig config) {
        double base = Mth.clamp(config.interactiveWindWaveStrength, 0.0, 3.0);
        return base * weatherMultiplier(
                level,
                config.interactiveWindWaveRainStrengthMultiplier,
                config.interactiveWindWaveThunderStrengthMultiplier,
                0.0,
                10.0
        );
    }

    private static double weatherMultiplier(
            ClientLevel level,
            double rainMultiplier,
            double thunderMultiplier,
            double min,
            double max
    ) {
        double rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        double thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // Lerp from 1 toward the multiplier by the weather level: rain 0.5 with multiplier 3 gives
        // 2, and clear weather always gives 1; the rain and thunder factors multiply.
        double rainScale = Mth.lerp(rain, 1.0, Mth.clamp(rainMultiplier, min, max));
        double thunderScale = Mth.lerp(thunder, 1.0, Mth.clamp(thunderMultiplier, min, max));
        return rainScale * thunderScale;
    }

    private static double weatherAmount(ClientLevel level) {
        double rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        double thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // Ambient motion scales with whichever of rain or thunder is stronger, so it is 0 in clear
        // weather.
        return Math.max(rain, thunder);
    }

    private static double randomCentered(double amount) {
        // Uniform in [-amount, amount).
        return (RANDOM.nextDouble() - 0.5) * amount * 2.0;
    }

    /**
     * Smoothstep: 0 below 0, 1 above 1, with zero slope at both ends; 0.5 maps to 0.5.
     */
    private static double smooth(double value) {
        double clamped = Mth.clamp(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Direction is a unit vector on the XZ plane; strength carries the magnitude.
     */
    public record Wave(double directionX, double directionZ, double strength) {
    }
}
