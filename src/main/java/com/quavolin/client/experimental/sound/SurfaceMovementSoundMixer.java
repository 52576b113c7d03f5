/*
 * Mixes per-tick movement sound requests from several surface sources into two shared looping
 * sounds: one for sliding and one for rustling. Each source submits one contribution per tick.
 * tick then checks each contribution for playback permission, applies a randomized variation that
 * trades slide level for an alternative rustle volume and position, and folds the results into
 * volume-weighted mixes. updateLoop keeps or replaces each loop and gives it a target volume,
 * pitch, position and response, and the loop eases toward those targets in its own tick. All state
 * is static and contributions are cleared after every tick, so a source must submit again before
 * each tick to stay audible.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class SurfaceMovementSoundMixer {
    /**
     * Volumes at or below this count as silence: contributions, mix entries and loop targets this
     * quiet are skipped or faded out.
     */
    private static final double MIN_LOOP_VOLUME = 0.006D;
    /**
     * Upper bound for every submitted, combined and target volume.
     */
    private static final double MAX_LOOP_VOLUME = 3.0D;
    /**
     * Weight applied to everything except the loudest contribution in combinedVolume.
     */
    private static final double SECONDARY_SOURCE_GAIN = 0.30D;
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Cached once because values() returns a new array on each call; its ordinals index
     * CONTRIBUTIONS.
     */
    private static final Source[] SOURCES = Source.values();
    /**
     * One reusable slot per Source, indexed by ordinal: submit fills a slot and tick reads and
     * then resets it.
     */
    private static final Contribution[] CONTRIBUTIONS = new Contribution[SOURCES.length];
    /**
     * Reused accumulators, reset at the start of every mix pass in tick.
     */
    private static final MixResult SLIDE_RESULT = new MixResult();
    private static final MixResult RUSTLE_RESULT = new MixResult();
    private static LoopSound slideLoop;
    private static LoopSound rustleLoop;
    /**
     * True while the variation phase is targeted, so variationMix moves toward 1.
     */
    private static boolean variationActive;
    /**
     * Set on the first tick a slide becomes eligible, so the first wait is an interval rather than
     * an immediate toggle.
     */
    private static boolean variationHadSlide;
    private static int variationTicksRemaining;
    /**
     * Smoothed 0..1 blend between normal and variation sound, eased by fadeStep each tick.
     */
    private static double variationMix;
    /**
     * Identity hash of the last level seen; zero after a tick with no level.
     */
    private static int lastLevelIdentity;

    static {
        // Fills every slot once, so submit and tick never meet a null entry.
        for (int i = 0; i < CONTRIBUTIONS.length; i++) {
            CONTRIBUTIONS[i] = new Contribution();
        }
    }

    private SurfaceMovementSoundMixer() {
    }

    public enum Source {
        LEAF_LITTER(ShineFeatures.LEAF_LITTER),
        FOLIAGE_SWAY(ShineFeatures.FOLIAGE_SWAY),
        GRASS_BLADES(ShineFeatures.GRASS_BLADES);

        private final ShineFeatureKey feature;

        Source(ShineFeatureKey feature) {
            this.feature = feature;
        }

        private ShineFeatureKey feature() {
            return this.feature;
        }
    }

    /**
     * Records one source's request for the coming tick and overwrites any earlier submit from the
     * same source this tick. A null source is ignored. Volumes are clamped to 0..3, pitches to
     * 0.5..1.75 and response to 0.05..1; positions are stored unchanged.
     */
    public static void submit(Source source,
                              double slideVolume,
                              double normalRustleVolume,
                              double variationRustleVolume,
                              float slidePitch,
                              float rustlePitch,
                              double slideX,
                              double slideY,
                              double slideZ,
                              double rustleX,
                              double rustleY,
                              double rustleZ,
                              double variationRustleX,
                              double variationRustleY,
                              double variationRustleZ,
                              double response,
                              boolean variationEnabled) {
        if (source == null) {
            return;
        }
        Contribution contribution = CONTRIBUTIONS[source.ordinal()];
        contribution.active = true;
        // For example, a slideVolume of -0.2 is stored as 0 and one of 5.0 as 3.0.
        contribution.slideVolume = clamp(slideVolume, 0.0D, MAX_LOOP_VOLUME);
        contribution.normalRustleVolume = clamp(normalRustleVolume, 0.0D, MAX_LOOP_VOLUME);
        contribution.variationRustleVolume = clamp(variationRustleVolume, 0.0D, MAX_LOOP_VOLUME);
        contribution.slidePitch = Mth.clamp(slidePitch, 0.50F, 1.75F);
        contribution.rustlePitch = Mth.clamp(rustlePitch, 0.50F, 1.75F);
        contribution.slideX = slideX;
        contribution.slideY = slideY;
        contribution.slideZ = slideZ;
        contribution.rustleX = rustleX;
        contribution.rustleY = rustleY;
        contribution.rustleZ = rustleZ;
        contribution.variationRustleX = variationRustleX;
        contribution.variationRustleY = variationRustleY;
        contribution.variationRustleZ = variationRustleZ;
        contribution.response = clamp(response, 0.05D, 1.0D);
        contribution.variationEnabled = variationEnabled;
    }

    /**
     * Must run once per client tick after the sources have submitted. It decides slide permission
     * per source, advances the variation, mixes both loops and then clears all submissions.
     */
    public static void tick(Minecraft minecraft) {
        // With no client, level or player, the loops fade, variation and pending submissions are
        // dropped, and the level identity is forgotten so the next level counts as new.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            stopLoops();
            resetVariation();
            clearContributions();
            lastLevelIdentity = 0;
            return;
        }
        int levelIdentity = System.identityHashCode(minecraft.level);
        // A different level object means a world change: the loops fade and variation restarts,
        // but submissions for this tick are kept and mixed below.
        if (levelIdentity != lastLevelIdentity) {
            stopLoops();
            resetVariation();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // When disabled, submissions are cleared as well, so they cannot carry over into a later
        // enabled tick.
        if (config == null || !ShineMasterToggle.enabled() || !config.enabled) {
            stopLoops();
            resetVariation();
            clearContributions();
            return;
        }

        // The first pass settles slideAllowed for every slot. Variation only advances while at
        // least one variation-enabled source has an allowed slide.
        boolean eligibleSlideActive = false;
        for (int i = 0; i < CONTRIBUTIONS.length; i++) {
            Contribution contribution = CONTRIBUTIONS[i];
            contribution.slideAllowed = contribution.active
                    && contribution.slideVolume > MIN_LOOP_VOLUME
                    && ShineSoundInterop.allowsPlayback(SOURCES[i].feature(), minecraft.level, contribution.slideX,
                    contribution.slideY, contribution.slideZ, BloomMod.LEAF_LITTER_SLIDE_SOUND);
            if (contribution.variationEnabled && contribution.slideAllowed) {
                eligibleSlideActive = true;
            }
        }

        // tickVariation must run before the mix pass, because its value scales both slide and
        // variation rustle below.
        double mix = tickVariation(config, eligibleSlideActive);
        double slideLevelDuringVariation = Mth.clamp(config.leafLitterLoopVariationSlideLevel, 0.0D, 1.0D);
        SLIDE_RESULT.reset();
        RUSTLE_RESULT.reset();

        for (int i = 0; i < CONTRIBUTIONS.length; i++) {
            Contribution contribution = CONTRIBUTIONS[i];
            if (!contribution.active) {
                continue;
            }
            // Sources with variation disabled ignore the shared mix and always use their normal
            // levels.
            double localMix = contribution.variationEnabled ? mix : 0.0D;
            // Slide fades toward the configured level as the mix rises. For example, slideVolume
            // 1.0, mix 0.5 and a level of 0.2 give 1 + 0.5 × (0.2 − 1) = 0.6.
            double effectiveSlide = contribution.slideVolume * Mth.lerp(localMix, 1.0D, slideLevelDuringVariation);
            double mixedVariationRustle = contribution.variationRustleVolume * localMix;
            // The louder of normal rustle and scaled variation rustle wins and brings its own
            // position. For example, variation 0.8 × mix 0.5 = 0.4 beats normal 0.3, so rustle
            // plays at 0.4 from the variation position.
            boolean variationRustleDominates = mixedVariationRustle > contribution.normalRustleVolume;
            double effectiveRustle = variationRustleDominates ? mixedVariationRustle : contribution.normalRustleVolume;

            // slideAllowed was judged on the unscaled volume. If the lerp pushes effectiveSlide to
            // the silence threshold or below, MixResult.add drops it.
            if (contribution.slideAllowed) {
                SLIDE_RESULT.add(effectiveSlide, contribution.slidePitch,
                        contribution.slideX, contribution.slideY, contribution.slideZ, contribution.response);
            }
            double rustleX = variationRustleDominates ? contribution.variationRustleX : contribution.rustleX;
            double rustleY = variationRustleDominates ? contribution.variationRustleY : contribution.rustleY;
            double rustleZ = variationRustleDominates ? contribution.variationRustleZ : contribution.rustleZ;
            // Permission is checked at whichever rustle position won, because the variation
            // position can differ from the normal one.
            if (effectiveRustle > MIN_LOOP_VOLUME && ShineSoundInterop.allowsPlayback(SOURCES[i].feature(), minecraft.level, rustleX, rustleY, rustleZ, BloomMod.LEAF_LITTER_RUSTLE_SOUND)) {
                RUSTLE_RESULT.add(effectiveRustle, contribution.rustlePitch,
                        rustleX, rustleY, rustleZ, contribution.response);
            }
        }

        // The player's position is passed as the fallback location for each loop.
        slideLoop = updateLoop(minecraft, slideLoop, BloomMod.LEAF_LITTER_SLIDE_SOUND, SLIDE_RESULT,
                minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
        rustleLoop = updateLoop(minecraft, rustleLoop, BloomMod.LEAF_LITTER_RUSTLE_SOUND, RUSTLE_RESULT,
                minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
        // Clearing here means a source that stops submitting goes silent on the next tick, and its
        // loop fades out.
        clearContributions();
    }

    /**
     * Returns the loop reference to keep. A silent mix fades the existing loop but keeps the
     * reference, so it can be retargeted if sound returns while the manager still plays it.
     */
    private static LoopSound updateLoop(Minecraft minecraft,
                                        LoopSound loop,
                                        SoundEvent event,
                                        MixResult result,
                                        double fallbackX,
                                        double fallbackY,
                                        double fallbackZ) {
        double volume = result.combinedVolume();
        double response = result.response();
        if (volume <= MIN_LOOP_VOLUME) {
            if (loop != null) {
                loop.fadeOut(response);
            }
            return loop;
        }
        float pitch = result.pitch();
        double x = result.x(fallbackX);
        double y = result.y(fallbackY);
        double z = result.z(fallbackZ);
        // Only a stopped loop, or one the sound manager no longer plays, is replaced. A loop that
        // is still fading is retargeted, and setTarget clears fadingOut.
        if (loop != null && !loop.isStopped() && minecraft.getSoundManager().isActive(loop)) {
            loop.setTarget((float) volume, pitch, x, y, z, response);
            return loop;
        }
        // A fresh instance starts at volume 0 and fades in through its own tick toward the target
        // set here.
        loop = new LoopSound(event);
        loop.setTarget((float) volume, pitch, x, y, z, response);
        minecraft.getSoundManager().play(loop);
        return loop;
    }

    /**
     * Returns the shared mix for this tick. fadeStep is the fraction of the remaining distance
     * covered per tick at 20 ticks per second: 1 s gives 0.05, 0.05 s gives 1.0 (an instant jump),
     * and 5 s gives 0.01.
     */
    private static double tickVariation(ExperimentalConfig config, boolean slideActive) {
        double fadeSeconds = Mth.clamp(config.leafLitterLoopVariationFadeSeconds, 0.05D, 5.0D);
        double fadeStep = Mth.clamp(1.0D / (fadeSeconds * 20.0D), 0.01D, 1.0D);
        // Without an eligible slide, the phase state resets and the mix eases back to 0, so the
        // next eligible slide starts with a fresh interval.
        if (!config.leafLitterLoopVariationEnabled || !slideActive) {
            variationActive = false;
            variationHadSlide = false;
            variationTicksRemaining = 0;
            variationMix += (0.0D - variationMix) * fadeStep;
            // Snaps to zero, because the exponential approach never reaches it exactly.
            if (variationMix < 0.0001D) {
                variationMix = 0.0D;
            }
            return variationMix;
        }

        if (!variationHadSlide) {
            variationHadSlide = true;
            variationActive = false;
            variationTicksRemaining = randomVariationTicks(config.leafLitterLoopVariationMinIntervalSeconds,
                    config.leafLitterLoopVariationMaxIntervalSeconds, 0.25D, 60.0D);
        } else if (--variationTicksRemaining <= 0) {
            // Alternates between an active phase, lasting the duration range up to 30 s, and an
            // idle phase, lasting the interval range up to 60 s.
            variationActive = !variationActive;
            variationTicksRemaining = variationActive
                    ? randomVariationTicks(config.leafLitterLoopVariationMinDurationSeconds,
                    config.leafLitterLoopVariationMaxDurationSeconds, 0.25D, 30.0D)
                    : randomVariationTicks(config.leafLitterLoopVariationMinIntervalSeconds,
                    config.leafLitterLoopVariationMaxIntervalSeconds, 0.25D, 60.0D);
        }

        double target = variationActive ? 1.0D : 0.0D;
        variationMix += (target - variationMix) * fadeStep;
        return Mth.clamp(variationMix, 0.0D, 1.0D);
    }

    /**
     * Swapped bounds are put in order and then clamped into the allowed range, and a uniform
     * number of seconds is turned into ticks at 20 per second, never less than 1. For example,
     * configured 10 and 3 with allowed 0.25..60 give 3..10 s, so 60..200 ticks.
     */
    private static int randomVariationTicks(double configuredMin, double configuredMax, double allowedMin, double allowedMax) {
        double min = Mth.clamp(Math.min(configuredMin, configuredMax), allowedMin, allowedMax);
        double max = Mth.clamp(Math.max(configuredMin, configuredMax), min, allowedMax);
        double seconds = min + RANDOM.nextDouble() * (max - min);
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }

    /**
     * Fades rather than stopping at once. The references stay, so updateLoop can retarget a loop
     * that is still playing.
     */
    private static void stopLoops() {
        if (slideLoop != null) {
            slideLoop.fadeOut(0.30D);
        }
        if (rustleLoop != null) {
            rustleLoop.fadeOut(0.30D);
        }
    }

    private static void resetVariation() {
        variationActive = false;
        variationHadSlide = false;
        variationTicksRemaining = 0;
        variationMix = 0.0D;
    }

    private static void clearContributions() {
        for (Contribution contribution : CONTRIBUTIONS) {
            contribution.reset();
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One source's request for a single tick. reset clears only volumes and flags, and the stale
     * pitches and positions are not read while active is false.
     */
    private static final class Contribution {
        private boolean active;
        private double slideVolume;
        private double normalRustleVolume;
        private double variationRustleVolume;
        private float slidePitch;
        private float rustlePitch;
        private double slideX;
        private double slideY;
        private double slideZ;
        private double rustleX;
        private double rustleY;
        private double rustleZ;
        private double variationRustleX;
        private double variationRustleY;
        private double variationRustleZ;
        private double response;
        private boolean variationEnabled;
        /**
         * Written by tick's first pass, not by submit.
         */
        private boolean slideAllowed;

        private void reset() {
            this.active = false;
            this.slideVolume = 0.0D;
            this.normalRustleVolume = 0.0D;
            this.variationRustleVolume = 0.0D;
            this.variationEnabled = false;
            this.slideAllowed = false;
        }
    }

    /**
     * Accumulates volume-weighted sums, so louder contributions pull pitch, position and response
     * toward themselves.
     */
    private static final class MixResult {
        private double volumeSum;
        private double volumeMax;
        private double pitchSum;
        private double xSum;
        private double ySum;
        private double zSum;
        private double responseSum;

        private void reset() {
            this.volumeSum = 0.0D;
            this.volumeMax = 0.0D;
            this.pitchSum = 0.0D;
            this.xSum = 0.0D;
            this.ySum = 0.0D;
            this.zSum = 0.0D;
            this.responseSum = 0.0D;
        }

        private void add(double volume, float pitch, double x, double y, double z, double response) {
            // The same silence threshold keeps near-silent entries from moving the averages.
            if (volume <= MIN_LOOP_VOLUME) {
                return;
            }
            this.volumeSum += volume;
            this.volumeMax = Math.max(this.volumeMax, volume);
            this.pitchSum += pitch * volume;
            this.xSum += x * volume;
            this.ySum += y * volume;
            this.zSum += z * volume;
            this.responseSum += response * volume;
        }

        // Loudest source at full level, the others attenuated on top of it.
        private double combinedVolume() {
            // For example, volumes 1.0, 0.5 and 0.2 give a max of 1.0 and a sum of 1.7, so 1.0 +
            // 0.7 × 0.3 = 1.21.
            return clamp(this.volumeMax + (this.volumeSum - this.volumeMax) * SECONDARY_SOURCE_GAIN, 0.0D, MAX_LOOP_VOLUME);
        }

        private float pitch() {
            // For example, 1.0 at pitch 1.0 and 0.5 at pitch 1.6 give (1.0 + 0.8) / 1.5 = 1.2; a
            // silent mix falls back to 1.0.
            return this.volumeSum <= MIN_LOOP_VOLUME ? 1.0F : (float) (this.pitchSum / this.volumeSum);
        }

        private double response() {
            // A silent mix falls back to 0.30, the same fade rate stopLoops uses.
            return this.volumeSum <= MIN_LOOP_VOLUME ? 0.30D : clamp(this.responseSum / this.volumeSum, 0.05D, 1.0D);
        }

        private double x(double fallback) {
            return this.volumeSum <= MIN_LOOP_VOLUME ? fallback : this.xSum / this.volumeSum;
        }

        private double y(double fallback) {
            return this.volumeSum <= MIN_LOOP_VOLUME ? fallback : this.ySum / this.volumeSum;
        }

        private double z(double fallback) {
            return this.volumeSum <= MIN_LOOP_VOLUME ? fallback : this.zSum / this.volumeSum;
        }
    }

    /**
     * A looping sound on the players source with linear attenuation that starts at volume 0 and
     * eases toward its targets every tick. canStartSilent lets it start at that volume, and it
     * stops itself once a fade-out has stayed silent long enough.
     */
    private static final class LoopSound extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float targetPitch = 1.0F;
        private float response = 0.22F;
        private double targetX;
        private double targetY;
        private double targetZ;
        private boolean fadingOut;
        /**
         * The first setTarget snaps the position instead of easing, so a new loop does not glide
         * in from its initial coordinates.
         */
        private boolean positioned;
        /**
         * Counts consecutive ticks where both target and current volume are at or below the
         * silence threshold.
         */
        private int silentTicks;

        private LoopSound(SoundEvent event) {
            super(event, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
        }

        private void setTarget(float volume, float pitch, double x, double y, double z, double response) {
            this.targetVolume = Mth.clamp(volume, 0.0F, (float) MAX_LOOP_VOLUME);
            this.targetPitch = Mth.clamp(pitch, 0.50F, 1.75F);
            this.response = (float) clamp(response, 0.05D, 1.0D);
            this.targetX = x;
            this.targetY = y;
            this.targetZ = z;
            if (!this.positioned) {
                this.x = x;
                this.y = y;
                this.z = z;
                this.positioned = true;
            }
            this.fadingOut = false;
            this.silentTicks = 0;
        }

        /**
         * Only the volume target drops; pitch and position targets stay, so the sound fades in
         * place.
         */
        private void fadeOut(double response) {
            this.targetVolume = 0.0F;
            this.response = (float) clamp(response, 0.05D, 1.0D);
            this.fadingOut = true;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Position covers 35% of the remaining distance each tick, whatever the response.
            this.x += (this.targetX - this.x) * 0.35D;
            this.y += (this.targetY - this.y) * 0.35D;
            this.z += (this.targetZ - this.z) * 0.35D;
            // A fade-out uses a rate of at least 0.22, so a source submitted with response 0.05
            // still fades quickly.
            float volumeResponse = this.fadingOut ? Math.max(this.response, 0.22F) : this.response;
            this.volume += (this.targetVolume - this.volume) * volumeResponse;
            // Pitch glides at a fixed 8% per tick, independent of the response.
            this.pitch += (this.targetPitch - this.pitch) * 0.08F;
            if (this.targetVolume <= MIN_LOOP_VOLUME && this.volume <= MIN_LOOP_VOLUME) {
                this.silentTicks++;
            } else {
                this.silentTicks = 0;
            }
            // Stops only when fading and silent for more than 12 consecutive ticks, so retargeting
            // within that window keeps the same instance playing.
            if (this.fadingOut && this.silentTicks > 12) {
                this.stop();
            }
        }
    }
}
