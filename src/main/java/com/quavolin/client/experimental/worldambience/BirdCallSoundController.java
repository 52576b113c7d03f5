/*
 * Plays client-side bird ambience: random call excerpts cut from one long continuous track, plus a
 * short, randomly pitched fly-away sound. A caller can use nextIntervalTicks to space calls out;
 * maybePlay then applies config, chance, volume, range and ShineSoundInterop checks before
 * starting a BirdCall. Each BirdCall ticks itself, re-checks playback permission and range every
 * tick, and stops on its own after its tick budget. Volume is rebuilt each tick from fade-in,
 * fade-out and distance.
 */
package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.sound.RandomOffsetSoundInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public final class BirdCallSoundController {
    private static final float START_VOLUME = 0.01F;
    /**
     * Length of the continuous track in seconds, used to bound where an excerpt may start.
     */
    private static final double CONTINUOUS_TRACK_SECONDS = 34.968753D;
    /**
     * Margin kept before the track end so an excerpt does not run off it.
     */
    private static final double TRACK_END_GUARD_SECONDS = 0.10D;
    /**
     * Fixed fly-away length: 32 ticks, which is 1.6 s.
     */
    private static final int FLYAWAY_TICKS = 32;
    private static final float FLYAWAY_MIN_PITCH = 0.92F;
    private static final float FLYAWAY_MAX_PITCH = 1.08F;
    private static final RandomSource RANDOM = RandomSource.create();

    private BirdCallSoundController() {
    }

    /**
     * A null config falls back to 8–18 s, and a max below min collapses to min. For example, min
     * 8, max 18 and a draw of 0.5 give 13 s, which is 260 ticks, never fewer than 1.
     */
    public static int nextIntervalTicks(ExperimentalConfig config, RandomSource random) {
        double min = config == null ? 8.0D : Mth.clamp(config.worldAmbienceBirdCallMinSeconds, 1.0D, 300.0D);
        double max = config == null ? 18.0D : Mth.clamp(config.worldAmbienceBirdCallMaxSeconds, 1.0D, 300.0D);
        if (max < min) max = min;
        RandomSource source = random == null ? RANDOM : random;
        double seconds = min + (source.nextDouble() * Math.max(0.0D, max - min));
        return Math.max(1, Mth.ceil(seconds * 20.0D));
    }

    public static void maybePlay(ExperimentalConfig config, double x, double y, double z, RandomSource random) {
        if (config == null || !config.enabled || !config.worldAmbienceBirdsEnabled) return;

        double chance = Mth.clamp(config.worldAmbienceBirdCallChance, 0.0D, 1.0D);
        RandomSource source = random == null ? RANDOM : random;
        // A chance of 0 returns before drawing. A chance of 1 always passes, because nextDouble is
        // below 1.
        if (chance <= 0.0D || source.nextDouble() >= chance) return;

        float requestedVolume = birdCallVolume(config);
        if (requestedVolume <= 0.0F) return;

        double range = birdCallRange(config);
        Minecraft minecraft = Minecraft.getInstance();
        // With no camera entity or player, distanceFade returns 1, so the sound counts as in
        // range.
        if (minecraft == null || minecraft.getSoundManager() == null || isOutOfRange(minecraft, x, y, z, range)) return;
        if (minecraft.level == null) return;
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.BIRDS, minecraft.level, x, y, z, BloomMod.BIRD_CONTINUOUS_SOUND)) return;

        // Fade times are clamped to 0–4 s and floored to ticks, so 1.5 s gives 30 ticks.
        int fadeInTicks = Mth.floor(Mth.clamp(config.worldAmbienceBirdCallFadeInSeconds, 0.0D, 4.0D) * 20.0D);
        int fadeOutTicks = Mth.floor(Mth.clamp(config.worldAmbienceBirdCallFadeOutSeconds, 0.0D, 4.0D) * 20.0D);
        double excerptSeconds = randomExcerptSeconds(config, source);
        int durationTicks = Math.max(1, Mth.ceil(excerptSeconds * 20.0D));
        // A 10 s excerpt gives a latest start of 34.968753 − 10 − 0.1 ≈ 24.87 s. Since excerpts
        // are at most 15 s, this stays positive.
        double maxStart = Math.max(0.0D, CONTINUOUS_TRACK_SECONDS - excerptSeconds - TRACK_END_GUARD_SECONDS);
        double startOffsetSeconds = source.nextDouble() * maxStart;
        minecraft.getSoundManager().play(new BirdCall(
            BloomMod.BIRD_CONTINUOUS_SOUND,
            x,
            y,
            z,
            requestedVolume,
            1.0F,
            range,
            durationTicks,
            fadeInTicks,
            fadeOutTicks,
            startOffsetSeconds
        ));
    }

    public static void playFlyAway(ExperimentalConfig config, double x, double y, double z) {
        if (config == null || !config.enabled || !config.worldAmbienceBirdsEnabled) return;

        float requestedVolume = birdFlyAwayVolume(config);
        if (requestedVolume <= 0.0F) return;

        double range = birdCallRange(config);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getSoundManager() == null || isOutOfRange(minecraft, x, y, z, range)) return;
        if (minecraft.level == null) return;
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.BIRDS, minecraft.level, x, y, z, BloomMod.BIRD_FLYAWAY_SOUND)) return;

        // Fly-away has no fade-in and starts at offset 0. A fade-out longer than 32 ticks scales
        // the volume down from the first tick, so with 80 ticks the first tick is at 31/80.
        int fadeOutTicks = Mth.floor(Mth.clamp(config.worldAmbienceBirdCallFadeOutSeconds, 0.0D, 4.0D) * 20.0D);
        minecraft.getSoundManager().play(new BirdCall(
            BloomMod.BIRD_FLYAWAY_SOUND,
            x,
            y,
            z,
            requestedVolume,
            flyAwayPitch(),
            range,
            FLYAWAY_TICKS,
            0,
            fadeOutTicks,
            0.0D
        ));
    }

    /**
     * Excerpt length is drawn uniformly between the clamped 0.5–15 s bounds.
     */
    private static double randomExcerptSeconds(ExperimentalConfig config, RandomSource random) {
        double min = Mth.clamp(config.worldAmbienceBirdCallExcerptMinSeconds, 0.5D, 15.0D);
        double max = Mth.clamp(config.worldAmbienceBirdCallExcerptMaxSeconds, 0.5D, 15.0D);
        if (max < min) max = min;
        return min + random.nextDouble() * (max - min);
    }

    private static float birdCallVolume(ExperimentalConfig config) {
        // For example, 0.5 becomes 0.25, while 2.0 stays 2.0.
        double value = Mth.clamp(config.worldAmbienceBirdCallVolume, 0.0D, 3.0D);

        // Values up to 1 are squared.
        // Values above 1 are treated as a direct Minecraft sound volume boost.
        if (value <= 1.0D) {
            value = value * value;
        }

        return (float) value;
    }

    private static float birdFlyAwayVolume(ExperimentalConfig config) {
        // Unlike the call volume, the fly-away volume is used linearly, without squaring.
        return (float) Mth.clamp(config.worldAmbienceBirdFlyAwayVolume, 0.0D, 3.0D);
    }

    private static double birdCallRange(ExperimentalConfig config) {
        return Mth.clamp(config.worldAmbienceBirdCallRange, 4.0D, 128.0D);
    }

    /**
     * Gives a uniform pitch between 0.92 and 1.08 from the shared RANDOM.
     */
    private static float flyAwayPitch() {
        return FLYAWAY_MIN_PITCH + RANDOM.nextFloat() * (FLYAWAY_MAX_PITCH - FLYAWAY_MIN_PITCH);
    }

    private static boolean isOutOfRange(Minecraft minecraft, double x, double y, double z, double range) {
        return distanceFade(minecraft, x, y, z, range) <= 0.0F;
    }

    private static float distanceFade(Minecraft minecraft, double x, double y, double z, double range) {
        // The camera entity is preferred, with the player as fallback. With neither there is no
        // attenuation.
        Entity listener = minecraft.getCameraEntity() == null ? minecraft.player : minecraft.getCameraEntity();
        if (listener == null) return 1.0F;
        double dx = listener.getX() - x;
        double dy = listener.getY() - y;
        double dz = listener.getZ() - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance >= range) return 0.0F;
        // Falloff is linear: range 32 at distance 8 gives 0.75. The max(1, range) keeps the
        // divisor positive.
        return (float) Mth.clamp(1.0D - distance / Math.max(1.0D, range), 0.0D, 1.0D);
    }

    /**
     * Ambient sound instance that owns its own timing: age counts ticks, and volume is recomputed
     * each tick.
     */
    private static final class BirdCall extends AbstractTickableSoundInstance implements RandomOffsetSoundInstance {
        private final net.minecraft.sounds.SoundEvent sound;
        private final float baseVolume;
        private final double range;
        private final int totalTicks;
        private final int fadeInTicks;
        private final int fadeOutTicks;
        private final double startOffsetSeconds;
        private int age;

        private BirdCall(
            net.minecraft.sounds.SoundEvent sound,
            double x,
            double y,
            double z,
            float volume,
            float pitch,
            double range,
            int totalTicks,
            int fadeInTicks,
            int fadeOutTicks,
            double startOffsetSeconds
        ) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.sound = sound;
            this.baseVolume = volume;
            this.range = Math.max(1.0D, range);
            this.totalTicks = Math.max(1, totalTicks);
            this.fadeInTicks = Math.max(0, fadeInTicks);
            this.fadeOutTicks = Math.max(0, fadeOutTicks);
            this.startOffsetSeconds = Math.max(0.0D, startOffsetSeconds);
            this.looping = false;
            this.delay = 0;
            this.pitch = Mth.clamp(pitch, 0.5F, 2.0F);
            // It starts at no more than 0.01, and tick raises it. canStartSilent returning true
            // lets playback begin at that near-silent level.
            this.volume = Math.min(baseVolume, START_VOLUME);
            // Linear attenuation is applied on top of the manual distanceFade in tick.
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public double shine$startOffsetSeconds() {
            return startOffsetSeconds;
        }

        @Override
        public void tick() {
            // Age is incremented first, so the first tick sees age 1 and the sound stops on tick
            // totalTicks.
            age++;
            if (age >= totalTicks) {
                stop();
                return;
            }

            Minecraft minecraft = Minecraft.getInstance();
            // Playback permission and range are re-checked every tick, so the sound stops once the
            // listener leaves range or playback is refused.
            if (minecraft == null
                || minecraft.level == null
                || !ShineSoundInterop.allowsPlayback(ShineFeatures.BIRDS, minecraft.level, x, y, z, sound)
                || isOutOfRange(minecraft, x, y, z, range)) {
                stop();
                return;
            }

            float fade = 1.0F;
            if (fadeInTicks > 0 && age < fadeInTicks) {
                // For example, fadeIn 20 at age 5 gives 0.25.
                fade *= age / (float) fadeInTicks;
            }
            int ticksLeft = totalTicks - age;
            if (fadeOutTicks > 0 && ticksLeft < fadeOutTicks) {
                // For example, total 200, fadeOut 40 and age 180 leave 20 ticks, giving a factor
                // of 0.5.
                fade *= Mth.clamp(ticksLeft / (float) fadeOutTicks, 0.0F, 1.0F);
            }
            fade *= distanceFade(minecraft, x, y, z, range);
            // The fade is clamped to 0–1, but baseVolume may be up to 3, so the final volume can
            // exceed 1.
            this.volume = baseVolume * Mth.clamp(fade, 0.0F, 1.0F);
        }
    }
}
