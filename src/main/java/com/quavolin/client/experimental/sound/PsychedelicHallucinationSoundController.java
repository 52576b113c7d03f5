/*
 * Plays a one-shot hallucination cue once for each new pulse cycle value, with random pan and
 * pitch. playPulse skips a cycle equal to the last one played. It then needs a player, a sound
 * manager and a level, and the interop gate under the heat distortion feature must allow playback.
 * The cue is placed relative to the listener, rechecks the gate every tick and stops when it
 * fails. reset clears the remembered cycle so the same value can play again.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class PsychedelicHallucinationSoundController {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final float PAN_DISTANCE = 2.4F;

    /**
     * Double.compare treats NaN as equal to NaN, so a NaN cycle is always skipped.
     */
    private static double lastPulseCycle = Double.NaN;

    private PsychedelicHallucinationSoundController() {
    }

    public static void playPulse(
            ExperimentalConfig config,
            boolean soundEnabled,
            double soundVolume,
            double soundPan,
            double soundPitchRandom,
            double cycle
    ) {
        if (config == null || !config.enabled || !soundEnabled || soundVolume <= 0.0 || Double.compare(lastPulseCycle, cycle) == 0) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.getSoundManager() == null) {
            return;
        }
        if (minecraft.level == null || !ShineSoundInterop.allowsPlayback(
                ShineFeatures.HEAT_DISTORTION,
                minecraft.level,
                minecraft.player.getX(),
                minecraft.player.getY(),
                minecraft.player.getZ(),
                BloomMod.PSYCHEDELIC_HALLUCINATION_SOUND
        )) {
            return;
        }

        // The cycle is recorded only after every check passes, so a blocked pulse can still play
        // on a later call with the same cycle.
        lastPulseCycle = cycle;
        float volume = (float) Mth.clamp(soundVolume, 0.0, 2.0);
        float panRange = (float) Mth.clamp(soundPan, 0.0, 1.0);
        float pitchRandom = (float) Mth.clamp(soundPitchRandom, 0.0, 0.5);
        // Pan is uniform in [-panRange, panRange].
        float pan = ((RANDOM.nextFloat() * 2.0F) - 1.0F) * panRange;
        // Pitch is spread like pan, then kept within 0.1..4.
        float pitch = Mth.clamp(1.0F + (((RANDOM.nextFloat() * 2.0F) - 1.0F) * pitchRandom), 0.1F, 4.0F);

        minecraft.getSoundManager().play(new HallucinationCue(minecraft.player, volume, pitch, pan));
    }

    public static void reset() {
        lastPulseCycle = Double.NaN;
    }

    private static final class HallucinationCue extends AbstractTickableSoundInstance {
        private final float pan;

        private HallucinationCue(LocalPlayer player, float volume, float pitch, float pan) {
            super(BloomMod.PSYCHEDELIC_HALLUCINATION_SOUND, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = false;
            this.delay = 0;
            this.volume = volume;
            this.pitch = pitch;
            this.pan = pan;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Relative coordinates with no attenuation keep the cue at a fixed offset from the
            // listener at the chosen volume.
            this.relative = true;
            updateLocalPosition(player);
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null || minecraft.player == null || !ShineSoundInterop.allowsPlayback(
                    ShineFeatures.HEAT_DISTORTION,
                    minecraft.level,
                    minecraft.player.getX(),
                    minecraft.player.getY(),
                    minecraft.player.getZ(),
                    BloomMod.PSYCHEDELIC_HALLUCINATION_SOUND
            )) {
                this.stop();
                return;
            }
            updateLocalPosition(minecraft.player);
        }

        /**
         * The player argument is not used. x = pan * 2.4, so a pan of 0.5 sets x to 1.2, while y
         * is 0 and z is -0.35.
         */
        private void updateLocalPosition(LocalPlayer player) {
            this.x = pan * PAN_DISTANCE;
            this.y = 0.0;
            this.z = -0.35;
        }
    }
}
