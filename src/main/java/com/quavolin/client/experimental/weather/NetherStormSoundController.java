/*
 * Plays a looping, non-attenuated storm sound whose volume follows the Nether storm intensity.
 * Each unpaused client tick works out a target volume from config, the ShineSoundInterop playback
 * check and NetherStormController.intensity. Above the audible floor it retargets the live loop or
 * plays a new one through the sound manager; below it, it asks the loop to fade out. The loop
 * eases its own volume each tick and stops itself once it has stayed silent while fading. A change
 * of ClientLevel object stops the loop at once instead of fading.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class NetherStormSoundController {
    /**
     * Volumes at or below this count as silence; a loop that is not fading is also kept at least
     * this loud so it keeps playing.
     */
    private static final float MIN_AUDIBLE_VOLUME = 0.0025F;

    private static AmbientLoop loop;
    private static int lastLevelIdentity;

    private NetherStormSoundController() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            lastLevelIdentity = 0;
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        int identity = System.identityHashCode(level);
        // A new level object stops the old loop abruptly rather than letting it fade into the new
        // world.
        if (identity != lastLevelIdentity) {
            resetLoop();
            lastLevelIdentity = identity;
        }

        float targetVolume = targetVolume(level, minecraft.player);
        if (targetVolume <= MIN_AUDIBLE_VOLUME) {
            stopLoop();
            return;
        }

        // A loop that has already stopped itself is dropped, and a new instance is created and
        // played below.
        if (loop != null && !loop.isStopped()) {
            // setTarget clears any fade in progress, so a storm that returns mid-fade keeps the
            // same loop.
            loop.setTarget(targetVolume, minecraft.player);
            return;
        }

        loop = new AmbientLoop();
        loop.setTarget(targetVolume, minecraft.player);
        minecraft.getSoundManager().play(loop);
    }

    private static float targetVolume(ClientLevel level, LocalPlayer player) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.netherStormEnabled
                || !config.netherStormSoundEnabled
                || !level.dimension().equals(Level.NETHER)) {
            return 0.0F;
        }
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.NETHER_STORM, level, player.getX(), player.getY(), player.getZ(), BloomMod.WEATHER_NETHER_STORM_SOUND)) {
            return 0.0F;
        }

        float stormIntensity = NetherStormController.intensity(level);
        if (stormIntensity <= 0.01F) {
            return 0.0F;
        }

        // The configured volume is clamped to 0–4 and scaled by intensity; for example, 1.5 × 0.4
        // gives 0.6.
        float configured = (float) Mth.clamp(config.netherStormSoundVolume, 0.0D, 4.0D);
        return Mth.clamp(configured * stormIntensity, 0.0F, 4.0F);
    }

    public static void reset() {
        resetLoop();
        lastLevelIdentity = 0;
    }

    /**
     * The reference is kept so the loop can be retargeted before its fade finishes.
     */
    private static void stopLoop() {
        if (loop != null) {
            loop.fadeOut();
        }
    }

    private static void resetLoop() {
        if (loop != null) {
            loop.stopImmediately();
            loop = null;
        }
    }

    /**
     * One looping weather sound whose volume chases a target set from outside and which can end
     * itself after a fade-out.
     */
    private static final class AmbientLoop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private boolean fadingOut;
        private int silentTicks;

        private AmbientLoop() {
            // The WEATHER source puts this sound under the game's weather volume setting.
            super(BloomMod.WEATHER_NETHER_STORM_SOUND, SoundSource.WEATHER, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.pitch = 1.0F;
            // With no attenuation, distance does not change loudness; the position is still moved
            // to the player in setTarget.
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        private void setTarget(float targetVolume, LocalPlayer player) {
            this.targetVolume = targetVolume;
            this.fadingOut = false;
            this.silentTicks = 0;
            if (player != null) {
                this.x = player.getX();
                this.y = player.getY();
                this.z = player.getZ();
            }
        }

        private void fadeOut() {
            this.targetVolume = 0.0F;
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
            // Each tick closes 3.5% of the gap to the target, or 5.5% when fading; from 0 toward
            // 1, the first tick gives 0.035.
            float desired = this.fadingOut ? 0.0F : Math.max(this.targetVolume, MIN_AUDIBLE_VOLUME);
            float speed = this.fadingOut ? 0.055F : 0.035F;
            this.volume += (desired - this.volume) * speed;

            // silentTicks counts consecutive ticks with both target and volume at the floor, and
            // any audible tick resets it.
            if (this.targetVolume <= MIN_AUDIBLE_VOLUME && this.volume <= MIN_AUDIBLE_VOLUME) {
                this.silentTicks++;
            } else {
                this.silentTicks = 0;
            }

            // A fade from 0.5 drops below the floor after about 94 ticks; the loop then stops on
            // the 21st silent tick after that.
            if (this.fadingOut && this.silentTicks > 20) {
                this.stop();
            }
        }
    }
}
