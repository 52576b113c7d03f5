/*
 * Plays one looping, non-attenuated drizzle sound that follows the player. Its volume and low-pass
 * amount are derived each tick from LightRainController's intensity and from how much sky is
 * visible around the player. tick computes the target, starts a new loop when there is none or the
 * previous one has stopped, and otherwise retargets the existing loop. It then pushes the loop's
 * current low-pass amount into the sound engine. The loop eases toward its targets in its own
 * tick, fades out when the target goes silent, and stops itself after more than 20 quiet ticks. A
 * level change stops it immediately.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.sound.SoundEngineLowPassAccess;
import com.quavolin.mixin.client.accessor.SoundManagerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public final class LightRainSoundController {
    /**
     * Targets at or below this value count as silent. A loop that is not fading out is also held
     * at least at this volume.
     */
    private static final float MIN_AUDIBLE_VOLUME = 0.0025f;

    /**
     * The loop currently owned by this controller, or null when none has been started since the
     * last reset.
     */
    private static AmbientLoop loop;
    private static int lastLevelIdentity;

    private LightRainSoundController() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // Unlike a missing level, a pause leaves the loop untouched.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        int identity = System.identityHashCode(level);
        // A new level object stops the old loop at once rather than letting it fade out into the
        // new world.
        if (identity != lastLevelIdentity) {
            resetLoop();
            lastLevelIdentity = identity;
        }

        RainSoundState state = targetState(level, minecraft.player);
        // Going silent fades the loop out instead of stopping it, so the drizzle tails off.
        if (state.volume() <= MIN_AUDIBLE_VOLUME) {
            stopLoop();
            return;
        }

        // A loop stops itself after fading out, so isStopped means a new instance is needed.
        // Targets are set before play so the first tick already has its volume and position.
        if (loop == null || loop.isStopped()) {
            loop = new AmbientLoop();
            loop.setTarget(state.volume(), state.lowPassAmount(), minecraft.player);
            minecraft.getSoundManager().play(loop);
            applyLowPass(minecraft);
        } else {
            loop.setTarget(state.volume(), state.lowPassAmount(), minecraft.player);
            applyLowPass(minecraft);
        }
    }

    /**
     * Each gate returns silence in turn: feature and sound flags, interop permission, allowedAt at
     * the player's block, then intensity. Volume is configured volume times intensity times
     * lerp(exposure, indoor, 1). For example, 5 of 9 points open, an indoor volume of 0.3,
     * configured volume 1 and intensity 1 give about 0.689, with a low-pass amount of about 0.444.
     */
    private static RainSoundState targetState(ClientLevel level, LocalPlayer player) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean featureActive = config != null
                && config.enabled
                && (config.lightRainEnabled || LightRainController.forcedActive())
                && config.lightRainSoundEnabled;
        if (!featureActive) {
            return RainSoundState.SILENT;
        }

        BlockPos sourcePos = player.blockPosition();
        if (!ShineSoundInterop.allowsPlayback(
                ShineFeatures.LIGHT_RAIN,
                level,
                sourcePos,
                BloomMod.WEATHER_LIGHT_RAIN_SOUND
        )) {
            return RainSoundState.SILENT;
        }

        if (!LightRainController.allowedAt(level, sourcePos, config)) {
            return RainSoundState.SILENT;
        }

        float rainIntensity = LightRainController.intensity(level);
        if (rainIntensity <= 0.01f) {
            return RainSoundState.SILENT;
        }

        float exposure = skyExposure(level, sourcePos);
        float indoorVolume = (float) Mth.clamp(config.lightRainIndoorVolume, 0.0, 1.0);
        float exposedFactor = Mth.lerp(exposure, indoorVolume, 1.0f);
        float configuredVolume = (float) Mth.clamp(config.lightRainSoundVolume, 0.0, 2.0);
        float volume = Mth.clamp(configuredVolume * rainIntensity * exposedFactor, 0.0f, 2.0f);
        return new RainSoundState(volume, Mth.clamp(1.0f - exposure, 0.0f, 1.0f));
    }

    /** Fraction of sample points around the player that can see the sky. */
    private static float skyExposure(ClientLevel level, BlockPos center) {
        // Samples a 3 by 3 grid at offsets of -2, 0 and 2, one block above the player, so the
        // result is a multiple of 1/9.
        int visible = 0;
        int samples = 0;
        for (int dx = -2; dx <= 2; dx += 2) {
            for (int dz = -2; dz <= 2; dz += 2) {
                samples++;
                if (level.canSeeSky(center.offset(dx, 1, dz))) {
                    visible++;
                }
            }
        }
        if (samples <= 0) {
            return 0.0f;
        }
        return visible / (float) samples;
    }

    /**
     * Also called by LightRainController.startForced, which makes the next tick create a fresh
     * loop.
     */
    public static void reset() {
        resetLoop();
        lastLevelIdentity = 0;
    }

    private static void stopLoop() {
        if (loop != null) {
            loop.fadeOut();
        }
    }

    /**
     * The sound manager and engine are reached through accessor interfaces. Sending the value
     * every tick keeps the engine filter in step with the loop's easing.
     */
    private static void applyLowPass(Minecraft minecraft) {
        if (minecraft == null || loop == null || minecraft.getSoundManager() == null) {
            return;
        }
        SoundManagerAccessor manager = (SoundManagerAccessor) minecraft.getSoundManager();
        SoundEngineLowPassAccess soundEngine = (SoundEngineLowPassAccess) manager.shine$getSoundEngine();
        soundEngine.shine$setLowPass(loop, loop.lowPassAmount());
    }

    private static void resetLoop() {
        if (loop != null) {
            loop.stopImmediately();
            loop = null;
        }
    }

    private static final class AmbientLoop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float targetLowPassAmount;
        private float lowPassAmount;
        private boolean fadingOut;
        private int silentTicks;

        /**
         * The loop starts at volume 0 and fades in. Attenuation NONE means its position does not
         * change loudness.
         */
        private AmbientLoop() {
            super(BloomMod.WEATHER_LIGHT_RAIN_SOUND, SoundSource.WEATHER, SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            volume = 0.0f;
            pitch = 1.0f;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        /**
         * Clearing fadingOut revives a loop that is still fading out if drizzle comes back before
         * it stops.
         */
        private void setTarget(float volume, float lowPassAmount, LocalPlayer player) {
            targetVolume = volume;
            targetLowPassAmount = Mth.clamp(lowPassAmount, 0.0f, 1.0f);
            fadingOut = false;
            silentTicks = 0;
            if (player != null) {
                x = player.getX();
                y = player.getY();
                z = player.getZ();
            }
        }

        private void fadeOut() {
            targetVolume = 0.0f;
            fadingOut = true;
        }

        private void stopImmediately() {
            stop();
        }

        private float lowPassAmount() {
            return lowPassAmount;
        }

        /**
         * Lets the engine start the instance while its volume is still 0.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Each tick closes 2.8% of the gap to the target, or 4.5% while fading out. For
            // example, from 0 toward 1 the first tick reaches 0.028.
            float desired = fadingOut ? 0.0f : Math.max(targetVolume, MIN_AUDIBLE_VOLUME);
            volume += (desired - volume) * (fadingOut ? 0.045f : 0.028f);

            // The filter closes in faster than it opens (12% versus 8% per tick) and snaps to the
            // target within 0.002, so it does not creep forever.
            float lowPassSpeed = targetLowPassAmount > lowPassAmount ? 0.12f : 0.08f;
            lowPassAmount += (targetLowPassAmount - lowPassAmount) * lowPassSpeed;
            if (Math.abs(targetLowPassAmount - lowPassAmount) < 0.002f) {
                lowPassAmount = targetLowPassAmount;
            }

            // Counts ticks where both target and actual volume are at or below the threshold. When
            // fading out from 0.5 at 4.5% per tick, the volume drops below 0.0025 after about 116
            // ticks, and the loop stops 21 ticks later.
            if (targetVolume <= MIN_AUDIBLE_VOLUME && volume <= MIN_AUDIBLE_VOLUME) {
                silentTicks++;
            } else {
                silentTicks = 0;
            }

            if (fadingOut && silentTicks > 20) {
                stop();
            }
        }
    }

    /**
     * SILENT is the shared zero state returned by every gate in targetState.
     */
    private record RainSoundState(float volume, float lowPassAmount) {
        private static final RainSoundState SILENT = new RainSoundState(0.0f, 0.0f);
    }
}
