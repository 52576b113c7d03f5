/*
 * Keeps one looping ambient sound playing while the player stands in a deep dark biome. tick runs
 * every client tick and works out a target volume from the config, the master toggle, the biome
 * and an interop check. It then either starts a new loop, retargets the running one, or asks it to
 * fade out. The loop eases its own volume toward the target each tick and stops itself after a
 * short silence at the end of a fade-out. reset drops the static loop and level identity when the
 * client has no level or player, or when the level object changes.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biomes;

public final class DeepDarkAmbientSoundController {
    /**
     * Volumes at or below this count as silent. It decides when tick fades out instead of playing,
     * and when the loop counts silent ticks.
     */
    private static final float MIN_AUDIBLE_VOLUME = 0.0025F;

    private static AmbientLoop loop;
    /**
     * Identity hash of the ClientLevel seen last, or 0 after reset.
     */
    private static int lastLevelIdentity;

    private DeepDarkAmbientSoundController() {
    }

    public static void tick(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            reset();
            return;
        }
        // While paused the loop is left untouched, so a fade in progress resumes where it was.
        if (client.isPaused()) {
            return;
        }

        ClientLevel level = client.level;
        int levelIdentity = System.identityHashCode(level);
        // A different ClientLevel object stops the old loop first, so a loop from a previous level
        // is never retargeted.
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float targetVolume = targetVolume(config, level, client.player);
        // Fade durations are clamped to 0..10 seconds. With no config they are 0, which makes
        // fadeAlpha return 1 so the volume jumps straight to its target.
        float fadeInSeconds = config == null ? 0.0F : (float) Mth.clamp(config.deepDarkAmbientSoundFadeInSeconds, 0.0, 10.0);
        float fadeOutSeconds = config == null ? 0.0F : (float) Mth.clamp(config.deepDarkAmbientSoundFadeOutSeconds, 0.0, 10.0);

        if (targetVolume <= MIN_AUDIBLE_VOLUME) {
            if (loop != null) {
                loop.fadeOut(fadeOutSeconds);
            }
            return;
        }

        // A loop that stopped after fading out is replaced by a fresh instance. The target is set
        // before play, so the first tick already fades up from volume 0.
        if (loop == null || loop.isStopped()) {
            loop = new AmbientLoop();
            loop.setTarget(targetVolume, fadeInSeconds, fadeOutSeconds, client.player);
            client.getSoundManager().play(loop);
            return;
        }

        loop.setTarget(targetVolume, fadeInSeconds, fadeOutSeconds, client.player);
    }

    /**
     * Returns 0 when any gate fails, otherwise the configured volume clamped to 0..2, so 3.5
     * becomes 2.
     */
    private static float targetVolume(ExperimentalConfig config, ClientLevel level, LocalPlayer player) {
        if (config == null || !ShineMasterToggle.enabled() || !config.enabled || !config.deepDarkAmbientSoundEnabled) {
            return 0.0F;
        }
        BlockPos playerPos = player.blockPosition();
        if (!level.getBiome(playerPos).is(Biomes.DEEP_DARK)) {
            return 0.0F;
        }
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.DEEP_DARK_SOUNDS, level, playerPos, level.getBlockState(playerPos), BloomMod.DEEP_DARK_AMBIENT_SOUND)) {
            return 0.0F;
        }
        return (float) Mth.clamp(config.deepDarkAmbientSoundVolume, 0.0, 2.0);
    }

    public static void reset() {
        if (loop != null) {
            loop.stopImmediately();
            loop = null;
        }
        lastLevelIdentity = 0;
    }

    /**
     * Starts at volume 0 with no attenuation, so its loudness does not depend on its position. It
     * is still moved to the player on each setTarget.
     */
    private static final class AmbientLoop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float fadeInSeconds;
        private float fadeOutSeconds;
        private boolean fadingOut;
        private int silentTicks;

        private AmbientLoop() {
            super(BloomMod.DEEP_DARK_AMBIENT_SOUND, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        /**
         * Clears any pending fade-out and the silence count, so coming back into the biome during
         * a fade-out resumes the same instance instead of letting it stop.
         */
        private void setTarget(float volume, float fadeInSeconds, float fadeOutSeconds, LocalPlayer player) {
            this.targetVolume = volume;
            this.fadeInSeconds = fadeInSeconds;
            this.fadeOutSeconds = fadeOutSeconds;
            this.fadingOut = false;
            this.silentTicks = 0;
            if (player != null) {
                this.x = player.getX();
                this.y = player.getY();
                this.z = player.getZ();
            }
        }

        private void fadeOut(float fadeOutSeconds) {
            this.targetVolume = 0.0F;
            this.fadeOutSeconds = fadeOutSeconds;
            this.fadingOut = true;
        }

        private void stopImmediately() {
            this.stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Uses the fade-in duration only while the volume is below the target, and the
            // fade-out duration otherwise.
            float fadeSeconds = this.targetVolume > this.volume ? this.fadeInSeconds : this.fadeOutSeconds;
            float alpha = fadeAlpha(fadeSeconds);
            this.volume += (this.targetVolume - this.volume) * alpha;
            if (this.targetVolume <= MIN_AUDIBLE_VOLUME && this.volume <= MIN_AUDIBLE_VOLUME) {
                this.silentTicks++;
            } else {
                this.silentTicks = 0;
            }
            // Stops on the fifth silent tick in a row, and only after fadeOut. A silent stretch
            // without a fade-out request never ends the loop.
            if (this.fadingOut && this.silentTicks > 4) {
                this.stop();
            }
        }

        /**
         * Per-tick easing factor chosen so that after seconds*20 ticks only 1% of the starting gap
         * remains. For example, 1 second gives 20 ticks and alpha = 1 - 0.01^(1/20) ≈ 0.206.
         * Durations under 0.05 s clamp to 1 tick, giving alpha 0.99.
         */
        private static float fadeAlpha(float seconds) {
            if (seconds <= 0.0F) {
                return 1.0F;
            }
            float ticks = Math.max(1.0F, seconds * 20.0F);
            return 1.0F - (float) Math.pow(0.01D, 1.0F / ticks);
        }
    }
}
