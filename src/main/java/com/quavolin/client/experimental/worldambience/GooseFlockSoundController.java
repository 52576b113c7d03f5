/*
 * Decides whether to play a rare goose-flock call and, if so, plays it as a sound that moves in a
 * straight horizontal line from a given start point. maybePlay checks the config switches and a
 * random chance roll, then picks an excerpt length and a random start offset into the continuous
 * track. It also checks that Shine interop allows playback there, and scales the volume by how
 * open the listener's surroundings are. Each tick, the GooseFlockCall instance advances its
 * position, checks permission again, eases toward the current audibility and applies time-based
 * fades until its tick budget runs out. A single static RandomSource drives every random choice.
 */
package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.sound.RandomOffsetSoundInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Plays rare, slow flybys of the goose call. Experimental-only.
 */
public final class GooseFlockSoundController {
    private static final float START_VOLUME = 0.01f;
    /**
     * Track length used to bound the random start offset, so that the chosen excerpt fits inside
     * the track.
     */
    private static final double CONTINUOUS_TRACK_SECONDS = 92.098_209D;
    /**
     * Margin kept before the end of the track, so an excerpt never runs right up to the last
     * sample.
     */
    private static final double TRACK_END_GUARD_SECONDS = 0.1D;
    private static final RandomSource RANDOM = RandomSource.create();

    private GooseFlockSoundController() {
    }

    /**
     * Each failed check returns silently, so callers may call this often and rely on the chance
     * roll to keep flybys rare.
     */
    public static void maybePlay(ExperimentalConfig config,
                                 double startX,
                                 double startY,
                                 double startZ,
                                 double directionBlocksX,
                                 double directionBlocksZ) {
        if (config == null || !config.enabled || !config.worldAmbienceGooseFlocksEnabled) {
            return;
        }

        double chance = Mth.clamp(config.worldAmbienceGooseFlockSoundChance, 0.0D, 1.0D);
        // With a chance of 0.25, a flyby plays only when nextDouble() is below 0.25; a chance of
        // zero returns before any random number is drawn.
        if (chance <= 0.0D || RANDOM.nextDouble() >= chance) {
            return;
        }

        float volume = (float) Mth.clamp(config.worldAmbienceGooseFlockSoundVolume, 0.0D, 3.0D);
        if (volume <= 0.0F) {
            return;
        }

        // The direction is only used as a unit vector, and a near-zero length would make the
        // division below blow up.
        double length = Math.sqrt(directionBlocksX * directionBlocksX + directionBlocksZ * directionBlocksZ);
        if (length <= 0.0001D) {
            return;
        }

        double unitX = directionBlocksX / length;
        double unitZ = directionBlocksZ / length;
        // The speed is in blocks per tick, because tick() adds unit direction times speed times
        // age to the start point.
        float speed = (float) Mth.clamp(config.worldAmbienceGooseFlockSpeed, 0.02D, 1.4D);
        double excerptSeconds = randomExcerptSeconds(config);
        // A 3.21 s excerpt is 64.2 ticks, which rounds up to 65; the floor of 1 keeps the instance
        // from ending on creation.
        int ticks = Math.max(1, Mth.ceil(excerptSeconds * 20.0D));
        // For a 10 s excerpt the offset is drawn from 0 to 92.098209 - 10 - 0.1 = 81.998209 s; the
        // max(0) guard covers excerpts longer than the track.
        double maxStartSeconds = Math.max(0.0D, CONTINUOUS_TRACK_SECONDS - excerptSeconds - TRACK_END_GUARD_SECONDS);
        double startOffsetSeconds = RANDOM.nextDouble() * maxStartSeconds;
        // Fades are clamped to 0–8 s and floored to ticks, so 2.5 s gives 50 ticks.
        int fadeInTicks = Mth.floor(Mth.clamp(config.worldAmbienceGooseFlockSoundFadeInSeconds, 0.0D, 8.0D) * 20.0D);
        int fadeOutTicks = Mth.floor(Mth.clamp(config.worldAmbienceGooseFlockSoundFadeOutSeconds, 0.0D, 8.0D) * 20.0D);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getSoundManager() == null) {
            return;
        }

        // Playback is checked at the start point here and again at every later position in tick().
        if (minecraft.level == null || !ShineSoundInterop.allowsPlayback(ShineFeatures.GEESE, minecraft.level,
                startX, startY, startZ, BloomMod.GEESE_CONTINUOUS_SOUND)) {
            return;
        }

        // A nearly inaudible start is skipped rather than played at an effectively silent volume.
        float environmentAudibility = environmentalAudibility(minecraft, startX, startY, startZ);
        if (environmentAudibility <= 0.001F) {
            return;
        }

        minecraft.getSoundManager().play(new GooseFlockCall(
                BloomMod.GEESE_CONTINUOUS_SOUND,
                startX,
                startY,
                startZ,
                unitX,
                unitZ,
                speed,
                volume,
                ticks,
                fadeInTicks,
                fadeOutTicks,
                environmentAudibility,
                startOffsetSeconds));
    }

    /**
     * Both bounds are clamped to 0.5–20 s, and an inverted pair collapses to min, so min 8 with
     * max 4 always gives 8 s.
     */
    private static double randomExcerptSeconds(ExperimentalConfig config) {
        double min = Mth.clamp(config.worldAmbienceGooseFlockSoundExcerptMinSeconds, 0.5D, 20.0D);
        double max = Mth.clamp(config.worldAmbienceGooseFlockSoundExcerptMaxSeconds, 0.5D, 20.0D);
        max = Math.max(min, max);
        return min + RANDOM.nextDouble() * (max - min);
    }

    /**
     * Returns a 0–1 factor from the player's eye position: 0 underwater, 1 under mostly open sky,
     * and lower values the more solid cover there is overhead.
     */
    private static float environmentalAudibility(Minecraft minecraft, double x, double y, double z) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return 0.0F;
        }

        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        BlockPos listenerPos = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        // A listener whose eyes are in water, or who stands in a water block, hears nothing at
        // all.
        if (player.isEyeInFluid(FluidTags.WATER) || level.getFluidState(listenerPos).is(FluidTags.WATER)) {
            return 0.0F;
        }

        // Samples the listener's column and the columns 3 blocks away along both horizontal axes.
        int[][] offsets = {
                {0, 0},
                {3, 0},
                {-3, 0},
                {0, 3},
                {0, -3}
        };
        int skyVisible = 0;
        for (int[] offset : offsets) {
            if (level.canSeeSky(listenerPos.offset(offset[0], 0, offset[1]))) {
                skyVisible++;
            }
        }

        float skyFraction = skyVisible / (float) offsets.length;
        // Three of five sky-visible columns reach 0.6 and count as fully open.
        if (skyFraction >= 0.60F) {
            return 1.0F;
        }

        // Leaves are ignored by this heightmap, so foliage overhead does not count as a barrier.
        int topSolidY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, listenerPos.getX(), listenerPos.getZ());
        double verticalBarrierBlocks = Math.max(0.0D, topSolidY - player.getEyeY());
        if (verticalBarrierBlocks <= 0.75D) {
            // With a thin or no roof, 2 of 5 open columns give 0.4 / 0.6 ≈ 0.667, which blends
            // 0.78 toward 1 to about 0.927.
            return Mth.lerp(skyFraction / 0.60F, 0.78F, 1.0F);
        }

        if (skyFraction > 0.0F) {
            // With one open column and a 4-block barrier, 0.1375 blends toward 1 by 0.333, giving
            // about 0.425.
            float sideAudibility = Mth.lerp(skyFraction / 0.60F, enclosureAudibility(verticalBarrierBlocks), 1.0F);
            return sideAudibility;
        }

        return enclosureAudibility(verticalBarrierBlocks);
    }

    /**
     * Piecewise-linear falloff through 0 → 0.55, 2 → 0.22, 6 → 0.055 and 12+ → 0.01; a 4-block
     * barrier gives t = 0.5 and 0.1375.
     */
    private static float enclosureAudibility(double verticalBarrierBlocks) {
        if (verticalBarrierBlocks >= 12.0D) {
            return 0.010F;
        }
        if (verticalBarrierBlocks >= 6.0D) {
            double t = (verticalBarrierBlocks - 6.0D) / 6.0D;
            return (float) Mth.lerp(t, 0.055D, 0.010D);
        }
        if (verticalBarrierBlocks >= 2.0D) {
            double t = (verticalBarrierBlocks - 2.0D) / 4.0D;
            return (float) Mth.lerp(t, 0.220D, 0.055D);
        }

        double t = verticalBarrierBlocks / 2.0D;
        return (float) Mth.lerp(t, 0.550D, 0.220D);
    }

    /**
     * Non-looping ambient sound that reports its own start offset into the track through
     * RandomOffsetSoundInstance.
     */
    private static final class GooseFlockCall extends AbstractTickableSoundInstance implements RandomOffsetSoundInstance {
        private final SoundEvent sound;
        private final double startX;
        private final double startY;
        private final double startZ;
        private final double directionX;
        private final double directionZ;
        private final float speed;
        private final float baseVolume;
        private final int totalTicks;
        private final int fadeInTicks;
        private final int fadeOutTicks;
        private final double startOffsetSeconds;
        /**
         * The only field besides age that changes after construction; it is eased toward the live
         * audibility each tick instead of jumping.
         */
        private float environmentalVolume;
        private int age;

        private GooseFlockCall(SoundEvent sound,
                               double startX,
                               double startY,
                               double startZ,
                               double directionX,
                               double directionZ,
                               float speed,
                               float volume,
                               int totalTicks,
                               int fadeInTicks,
                               int fadeOutTicks,
                               float environmentalVolume,
                               double startOffsetSeconds) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.sound = sound;
            this.startX = startX;
            this.startY = startY;
            this.startZ = startZ;
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.speed = speed;
            this.baseVolume = volume;
            this.totalTicks = Math.max(1, totalTicks);
            this.fadeInTicks = Math.max(0, fadeInTicks);
            this.fadeOutTicks = Math.max(0, fadeOutTicks);
            this.environmentalVolume = Mth.clamp(environmentalVolume, 0.0F, 1.0F);
            this.startOffsetSeconds = Math.max(0.0D, startOffsetSeconds);
            this.looping = false;
            this.delay = 0;
            this.pitch = 1.0F;
            // Starts at no more than START_VOLUME scaled by audibility; the first tick replaces
            // this with the faded volume.
            this.volume = Math.min(this.baseVolume, START_VOLUME) * this.environmentalVolume;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = startX;
            this.y = startY;
            this.z = startZ;
        }

        /**
         * Lets the sound manager start the instance even though its initial volume may be close to
         * zero.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        /**
         * Tells where in the continuous track playback begins, as chosen by maybePlay.
         */
        @Override
        public double shine$startOffsetSeconds() {
            return this.startOffsetSeconds;
        }

        /**
         * With totalTicks of 65, the instance stops on the 65th tick, after 64 updates.
         */
        @Override
        public void tick() {
            this.age++;
            if (this.age >= this.totalTicks) {
                this.stop();
                return;
            }

            // With speed 0.5, unit direction (0.6, 0.8) and age 10, the sound sits 3 blocks along
            // X and 4 blocks along Z from the start; the height never changes.
            this.x = this.startX + this.directionX * this.speed * this.age;
            this.y = this.startY;
            this.z = this.startZ + this.directionZ * this.speed * this.age;

            Minecraft minecraft = Minecraft.getInstance();
            // If the level is gone or playback is no longer allowed at the new position, the sound
            // stops at once.
            if (minecraft == null || minecraft.level == null || !ShineSoundInterop.allowsPlayback(
                    ShineFeatures.GEESE,
                    minecraft.level,
                    this.x,
                    this.y,
                    this.z,
                    this.sound)) {
                this.stop();
                return;
            }

            float targetAudibility = GooseFlockSoundController.environmentalAudibility(minecraft, this.x, this.y, this.z);
            // Audibility falls by up to 0.18 per tick but rises by only 0.08, so going indoors
            // muffles the sound quickly, e.g. 1.0 → 0.82 → 0.64 toward 0.2.
            float maxStep = targetAudibility < this.environmentalVolume ? 0.18F : 0.08F;
            float delta = Mth.clamp(targetAudibility - this.environmentalVolume, -maxStep, maxStep);
            this.environmentalVolume = Mth.clamp(this.environmentalVolume + delta, 0.0F, 1.0F);

            float timeFade = 1.0F;
            // The fade-in is linear in age; since age is at least 1 here, the first updated volume
            // is never exactly zero.
            if (this.fadeInTicks > 0 && this.age < this.fadeInTicks) {
                timeFade *= this.age / (float) this.fadeInTicks;
            }

            int ticksRemaining = this.totalTicks - this.age;
            // With a 40-tick fade-out and 10 ticks left, this factor is 0.25.
            if (this.fadeOutTicks > 0 && ticksRemaining < this.fadeOutTicks) {
                timeFade *= Mth.clamp(ticksRemaining / (float) this.fadeOutTicks, 0.0F, 1.0F);
            }

            // Final volume is the configured volume times the fades times the smoothed audibility.
            this.volume = this.baseVolume * Mth.clamp(timeFade, 0.0F, 1.0F) * this.environmentalVolume;
        }
    }
}
