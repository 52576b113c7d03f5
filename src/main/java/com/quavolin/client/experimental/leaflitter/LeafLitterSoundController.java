/*
 * Turns leaf litter contact, slide and landing events into sound. record* calls add weighted
 * samples into static per-tick sums. Each call to tick converts the sums into 0..1 levels and
 * weighted mean positions, plays rate-limited one-shot contact, step and landing sounds, and
 * submits continuous slide and rustle targets to the shared surface mixer. It then clears the
 * sums, so samples recorded after one tick are heard on the next. Envelopes, step distance,
 * cooldowns and the last slide position carry across ticks and are reset on a level change, a
 * missing level or player, or disabled sounds.
 */
package com.quavolin.client.experimental.leaflitter;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.sound.SurfaceMovementSoundMixer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class LeafLitterSoundController {
    /**
     * Drives pitch jitter, cooldown lengths and landing voice offsets.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * playOneShot drops any sound at or below this volume.
     */
    private static final double MIN_ONE_SHOT_VOLUME = 0.015D;
    /**
     * walkDistance gathers the horizontal speed of each tick and plays one step each time it
     * passes this distance; sprinting uses the shorter distance below.
     */
    private static final double WALK_STEP_DISTANCE = 0.72D;
    private static final double SPRINT_STEP_DISTANCE = 0.56D;
    private static final double SLIDE_SOUND_MIN_SPEED = 0.070D;
    /**
     * Wet slides need more speed before they count at all.
     */
    private static final double SLIDE_SOUND_MIN_WET_SPEED = 0.095D;
    private static final double SLIDE_WET_GAIN = 0.35D;
    /**
     * randomCentered turns this into offsets of up to 0.11 blocks either way on X and Z.
     */
    private static final double LANDING_VOICE_SPREAD = 0.22D;

    /**
     * Per-tick sums: energy is the summed weight, and the X/Y/Z fields hold position times weight,
     * so average() gives a weighted centroid.
     */
    private static double contactEnergy;
    private static double contactMoveEnergy;
    private static double contactX;
    private static double contactY;
    private static double contactZ;
    private static double contactWeight;

    private static double slideEnergy;
    private static double slideX;
    private static double slideY;
    private static double slideZ;
    private static double slideWeight;

    private static double landingEnergy;
    private static double landingX;
    private static double landingY;
    private static double landingZ;
    private static double landingWeight;

    /**
     * Unlike the sums, these persist across ticks and are smoothed toward each tick's level.
     */
    private static double contactEnvelope;
    private static double slideEnvelope;
    /**
     * Reused as the slide position on ticks with no slide samples, so the mixer keeps its last
     * position while the slide fades out.
     */
    private static double lastSlideX;
    private static double lastSlideY;
    private static double lastSlideZ;
    private static boolean hasLastSlidePosition;
    private static double walkDistance;

    /**
     * Counted in ticks and decremented once at the start of each active tick.
     */
    private static int contactCooldown;
    private static int walkCooldown;
    private static int landingCooldown;
    /**
     * Identity hash of the current level; 0 stands for no level.
     */
    private static int lastLevelIdentity;

    private LeafLitterSoundController() {
    }

    public static void tick(Minecraft minecraft) {
        // No world or player: drop all sums and state, so nothing leaks into the next session.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            clearFrame();
            contactEnvelope = 0.0D;
            slideEnvelope = 0.0D;
            hasLastSlidePosition = false;
            walkDistance = 0.0D;
            lastLevelIdentity = 0;
            return;
        }

        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            clearFrame();
            contactEnvelope = 0.0D;
            slideEnvelope = 0.0D;
            hasLastSlidePosition = false;
            walkDistance = 0.0D;
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Sounds are off: the sums are discarded, but the contact envelope decays by 0.72 per tick
        // rather than zeroing.
        if (config == null
                || !config.enabled
                || (!config.leafLitterEnabled && !config.petalLitterEnabled)
                || !config.leafLitterSoundsEnabled) {
            clearFrame();
            contactEnvelope *= 0.72D;
            slideEnvelope = 0.0D;
            hasLastSlidePosition = false;
            walkDistance = 0.0D;
            return;
        }

        LocalPlayer player = minecraft.player;
        InteractiveContactBody body = InteractiveContactBody.of(player);
        double master = soundVolume(config.leafLitterSoundMasterVolume);
        // A zero master volume clears everything except walkDistance, which keeps its progress.
        if (master <= 0.0D) {
            clearFrame();
            contactEnvelope = 0.0D;
            slideEnvelope = 0.0D;
            hasLastSlidePosition = false;
            return;
        }

        double playerSpeed = body.horizontalSpeed();
        // Movement energy counts at 35%. For example, contactEnergy 2 and contactMoveEnergy 2 give
        // 2.7, and 1 - exp(-2.7 / 5) is about 0.42.
        double contactLevel = normalized(contactEnergy + contactMoveEnergy * 0.35D, 5.0D);
        // The mean speed factor per unit of contact weight, times 0.55 and capped at 1.15.
        double contactMotionLevel = contactWeight <= 1.0E-6D
                ? 0.0D
                : Mth.clamp(contactMoveEnergy / contactWeight * 0.55D, 0.0D, 1.15D);
        double slideFrameLevel = normalized(slideEnergy, 1.45D);
        if (slideWeight <= 1.0E-6D) {
            slideEnvelope = 0.0D;
        } else {
            // The envelope rises faster than it falls. From 0 with a frame level of 0.5 it moves
            // to 0.31 in one tick.
            double slideSmoothing = slideFrameLevel > slideEnvelope ? 0.62D : 0.42D;
            slideEnvelope += (slideFrameLevel - slideEnvelope) * slideSmoothing;
        }
        double slideLevel = slideEnvelope;
        double landingLevel = normalized(landingEnergy, 2.2D);
        double contactAvgX = average(contactX, contactWeight, body.x());
        double contactAvgY = average(contactY, contactWeight, body.y());
        double contactAvgZ = average(contactZ, contactWeight, body.z());
        double slideAvgX = average(slideX, slideWeight, body.x());
        double slideAvgY = average(slideY, slideWeight, body.y());
        double slideAvgZ = average(slideZ, slideWeight, body.z());
        if (slideWeight > 1.0E-6D) {
            lastSlideX = slideAvgX;
            lastSlideY = slideAvgY;
            lastSlideZ = slideAvgZ;
            hasLastSlidePosition = true;
        } else if (hasLastSlidePosition) {
            slideAvgX = lastSlideX;
            slideAvgY = lastSlideY;
            slideAvgZ = lastSlideZ;
        }
        double landingAvgX = average(landingX, landingWeight, body.x());
        double landingAvgY = average(landingY, landingWeight, body.y());
        double landingAvgZ = average(landingZ, landingWeight, body.z());

        // Cooldowns drop before the checks, so a cooldown of n set in one tick lets that sound
        // play again n ticks later.
        tickCooldowns();
        playContactIfNeeded(minecraft, config, master, contactLevel, contactAvgX, contactAvgY, contactAvgZ);
        playWalkIfNeeded(minecraft, config, master, contactLevel, playerSpeed, contactAvgX, contactAvgY, contactAvgZ);
        playLandingIfNeeded(minecraft, config, master, landingLevel, landingAvgX, landingAvgY, landingAvgZ);
        // Rustle follows whichever is larger, the player's speed times 8 (capped at 1.15) or the
        // contact motion level, so litter moved by contact still rustles when the player stands
        // still.
        double normalRustleLevel = contactLevel
                * Math.max(Mth.clamp(playerSpeed * 8.0D, 0.0D, 1.15D), contactMotionLevel)
                * 0.55D;
        double normalRustleTarget = master * soundVolume(config.leafLitterRustleVolume)
                * normalRustleLevel;
        double variationRustleTarget = master * soundVolume(config.leafLitterRustleVolume)
                * slideLevel
                * soundVolume(config.leafLitterLoopVariationRustleGain)
                * 0.82D;
        double slideTarget = master * soundVolume(config.leafLitterSlideVolume)
                * slideLevel
                * 0.82D;
        // Targets are sent every tick, including zero, so the mixer can fade out. Pitch rises from
        // 0.93 to 1.03 as slideLevel goes from 0 to 1.
        SurfaceMovementSoundMixer.submit(
                SurfaceMovementSoundMixer.Source.LEAF_LITTER,
                slideTarget,
                normalRustleTarget,
                variationRustleTarget,
                0.93F + (float) slideLevel * 0.10F,
                0.975F,
                slideAvgX,
                slideAvgY,
                slideAvgZ,
                contactAvgX,
                contactAvgY,
                contactAvgZ,
                slideAvgX,
                slideAvgY,
                slideAvgZ,
                0.18D,
                config.surfaceMovementVariationLeafLitterEnabled);

        // Updated after playContactIfNeeded, so that check compares against the previous tick's
        // envelope.
        contactEnvelope += (contactLevel - contactEnvelope) * 0.28D;
        // A partial stride bleeds away at 0.12 per tick when the player is not walking on litter,
        // so it cannot fire much later.
        if (contactLevel < 0.04D || playerSpeed < 0.01D || !player.onGround()) {
            walkDistance = Math.max(0.0D, walkDistance - 0.12D);
        }
        // Cleared last, so record* calls made after this tick go into the next tick's sums.
        clearFrame();
    }

    /**
     * Intensity is clamped to 0..3, and zero or negative samples are ignored. Move energy adds
     * weight times speed times 7.5, capped at 2.2 per sample.
     */
    public static void recordContact(double x, double y, double z, double intensity, double playerSpeed) {
        double weight = Mth.clamp(intensity, 0.0D, 3.0D);
        if (weight <= 0.0D) {
            return;
        }
        contactEnergy += weight;
        contactMoveEnergy += weight * Mth.clamp(playerSpeed * 7.5D, 0.0D, 2.2D);
        contactX += x * weight;
        contactY += y * weight;
        contactZ += z * weight;
        contactWeight += weight;
    }

    /**
     * For example, at speed 0.1 a dry slide gives 3.4, clamped to 2.6, and a wet slide gives 0.1 *
     * 34 * 0.35 = 1.19, clamped to 0.75.
     */
    public static void recordSlide(double x, double y, double z, double speed, boolean wet) {
        if (speed < (wet ? SLIDE_SOUND_MIN_WET_SPEED : SLIDE_SOUND_MIN_SPEED)) {
            return;
        }
        double gain = wet ? SLIDE_WET_GAIN : 1.0D;
        double weight = Mth.clamp(speed * 34.0D * gain, 0.0D, wet ? 0.75D : 2.6D);
        if (weight <= 0.0D) {
            return;
        }
        slideEnergy += weight;
        slideX += x * weight;
        slideY += y * weight;
        slideZ += z * weight;
        slideWeight += weight;
    }

    /**
     * Impact is clamped to 0..2.5 and zero or negative impacts are ignored; several landings in
     * one tick add up.
     */
    public static void recordLanding(double x, double y, double z, double impact) {
        double weight = Mth.clamp(impact, 0.0D, 2.5D);
        if (weight <= 0.0D) {
            return;
        }
        landingEnergy += weight;
        landingX += x * weight;
        landingY += y * weight;
        landingZ += z * weight;
        landingWeight += weight;
    }

    private static void playContactIfNeeded(Minecraft minecraft, ExperimentalConfig config, double master, double contactLevel, double x, double y, double z) {
        // The && binds before the ||: while the envelope is above 0.08, a new contact sound needs
        // the level to jump at least 0.18 above it, so steady contact does not retrigger.
        if (contactCooldown > 0 || contactLevel < 0.12D || contactEnvelope > 0.08D && contactLevel < contactEnvelope + 0.18D) {
            return;
        }
        float volume = (float) (master * soundVolume(config.leafLitterContactVolume) * (0.13D + contactLevel * 0.34D));
        playOneShot(minecraft, BloomMod.LEAF_LITTER_CONTACT_SOUND, SoundSource.PLAYERS, volume, randomPitch(0.92F, 1.08F), x, y, z);
        // The contact sound then waits 7 to 10 ticks.
        contactCooldown = 7 + RANDOM.nextInt(4);
    }

    private static void playWalkIfNeeded(Minecraft minecraft, ExperimentalConfig config, double master, double contactLevel, double playerSpeed, double x, double y, double z) {
        LocalPlayer player = minecraft.player;
        // Distance only builds while the player is on the ground, touching litter and moving.
        if (player == null || !player.onGround() || contactLevel < 0.10D || playerSpeed < 0.025D) {
            return;
        }
        walkDistance += playerSpeed;
        double targetDistance = player.isSprinting() ? SPRINT_STEP_DISTANCE : WALK_STEP_DISTANCE;
        if (walkCooldown > 0 || walkDistance < targetDistance) {
            return;
        }
        // Subtracting, rather than zeroing, carries the overshoot into the next step; the 3-tick
        // cooldown caps the step rate.
        walkDistance -= targetDistance;
        // Slow movement is quieter, down to a 0.45 factor; the full volume is reached at speed
        // 0.167.
        float volume = (float) (master * soundVolume(config.leafLitterWalkVolume) * (0.14D + contactLevel * 0.30D) * Mth.clamp(playerSpeed * 6.0D, 0.45D, 1.0D));
        playOneShot(minecraft, BloomMod.LEAF_LITTER_WALK_SOUND, SoundSource.PLAYERS, volume, randomPitch(0.94F, 1.07F), x, y, z);
        walkCooldown = 3;
    }

    private static void playLandingIfNeeded(Minecraft minecraft, ExperimentalConfig config, double master, double landingLevel, double x, double y, double z) {
        if (landingCooldown > 0 || landingLevel < 0.08D) {
            return;
        }
        // For example, with 8 max voices and landingLevel 0.5, 1 + floor(0.5 * 7) = 4 voices, each
        // at a scale of 0.28 + 0.72 / 2 = 0.64.
        int maxVoices = Mth.clamp(config.leafLitterLandingSoundVoices, 1, 8);
        int voiceCount = 1 + (int) Math.floor(Mth.clamp(landingLevel, 0.0D, 1.0D) * Math.max(0, maxVoices - 1));
        float volume = (float) (master * soundVolume(config.leafLitterLandVolume) * (0.10D + landingLevel * 0.34D));
        float voiceVolume = volume * voiceVolumeScale(voiceCount);
        for (int voice = 0; voice < voiceCount; voice++) {
            // A single voice plays exactly at the landing point.
            double offsetX = voiceCount <= 1 ? 0.0D : randomCentered(LANDING_VOICE_SPREAD);
            double offsetZ = voiceCount <= 1 ? 0.0D : randomCentered(LANDING_VOICE_SPREAD);
            playOneShot(minecraft, BloomMod.LEAF_LITTER_LAND_SOUND, SoundSource.BLOCKS, voiceVolume, randomPitch(0.90F, 1.06F), x + offsetX, y, z + offsetZ);
        }
        landingCooldown = 5 + RANDOM.nextInt(4);
    }

    /**
     * Plays only if the volume is above the minimum, a level exists and ShineSoundInterop allows
     * playback at the position; the volume is then capped at 3.
     */
    private static void playOneShot(Minecraft minecraft, SoundEvent event, SoundSource source, float volume, float pitch, double x, double y, double z) {
        if (volume <= MIN_ONE_SHOT_VOLUME) {
            return;
        }
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.LEAF_LITTER, minecraft.level, x, y, z, event)) {
            return;
        }
        minecraft.getSoundManager().play(new SimpleSoundInstance(event, source, Mth.clamp(volume, 0.0F, 3.0F), pitch, SoundInstance.createUnseededRandom(), x, y, z));
    }

    private static void tickCooldowns() {
        if (contactCooldown > 0) {
            contactCooldown--;
        }
        if (walkCooldown > 0) {
            walkCooldown--;
        }
        if (landingCooldown > 0) {
            landingCooldown--;
        }
    }

    private static void clearFrame() {
        contactEnergy = 0.0D;
        contactMoveEnergy = 0.0D;
        contactX = 0.0D;
        contactY = 0.0D;
        contactZ = 0.0D;
        contactWeight = 0.0D;
        slideEnergy = 0.0D;
        slideX = 0.0D;
        slideY = 0.0D;
        slideZ = 0.0D;
        slideWeight = 0.0D;
        landingEnergy = 0.0D;
        landingX = 0.0D;
        landingY = 0.0D;
        landingZ = 0.0D;
        landingWeight = 0.0D;
    }

    /**
     * Clamps config volumes and gains to 0..3.
     */
    private static double soundVolume(double value) {
        return Mth.clamp(value, 0.0D, 3.0D);
    }

    /**
     * A saturating curve: energy equal to scale gives about 0.63, and large energy approaches 1.
     */
    private static double normalized(double energy, double scale) {
        if (energy <= 0.0D) {
            return 0.0D;
        }
        return Mth.clamp(1.0D - Math.exp(-energy / scale), 0.0D, 1.0D);
    }

    /**
     * With no weight, the body's own coordinate stands in for the centroid.
     */
    private static double average(double weightedValue, double weight, double fallback) {
        return weight <= 1.0E-6D ? fallback : weightedValue / weight;
    }

    private static float randomPitch(float min, float max) {
        return min + RANDOM.nextFloat() * (max - min);
    }

    /**
     * Returns a value in [-amount/2, amount/2).
     */
    private static double randomCentered(double amount) {
        return (RANDOM.nextDouble() - 0.5D) * amount;
    }

    /**
     * Gives a per-voice scale that falls as the voice count grows, so the combined volume rises
     * slower than the count; two voices get about 0.79 each.
     */
    private static float voiceVolumeScale(int voiceCount) {
        if (voiceCount <= 1) {
            return 1.0F;
        }
        return (float) (0.28D + 0.72D / Math.sqrt((double) voiceCount));
    }
}
