/*
 * Drives a looping desert wind ambience that plays while it rains or storms in a desert or
 * badlands biome, outside caves. tick works out a target volume from config, sound interop, biome,
 * a cave check and weather strength. It then starts one AmbientLoop, retargets the existing one,
 * or asks it to fade out. The single loop and the identity of the last seen level are kept in
 * static fields shared across calls. The loop handles its own easing toward the target and stops
 * itself only after a fade-out has stayed silent for more than 20 ticks.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public final class DesertWindSoundController {
    /**
     * The controller treats any target at or below this as silence, and the loop uses it to count
     * silent ticks.
     */
    private static final float MIN_AUDIBLE_VOLUME = 0.0025F;
    private static AmbientLoop loop;
    /**
     * The identityHashCode of the level seen on the last tick; 0 means no level.
     */
    private static int lastLevelIdentity;

    private DesertWindSoundController() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            // Fades the loop instead of cutting it off, and keeps the reference.
            stopLoop();
            lastLevelIdentity = 0;
            return;
        }
        // While paused, the controller neither retargets nor starts a loop.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        int levelIdentity = System.identityHashCode(level);
        // A different ClientLevel object fades the old loop and drops the reference, so a fresh
        // loop is started for this level.
        if (levelIdentity != lastLevelIdentity) {
            stopLoop();
            loop = null;
            lastLevelIdentity = levelIdentity;
        }

        float targetVolume = targetVolume(level, minecraft.player);
        if (targetVolume <= MIN_AUDIBLE_VOLUME) {
            stopLoop();
            return;
        }

        // A stopped loop is replaced with a new instance. Otherwise setTarget also cancels a fade
        // in progress, so a fading loop can rise again without restarting.
        if (loop == null || loop.isStopped()) {
            loop = new AmbientLoop();
            loop.setTarget(targetVolume, minecraft.player);
            minecraft.getSoundManager().play(loop);
        } else {
            loop.setTarget(targetVolume, minecraft.player);
        }
    }

    private static float targetVolume(ClientLevel level, LocalPlayer player) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.weatherParticlesEnabled
                || !config.weatherDustParticlesEnabled
                || !config.weatherDesertWindSoundEnabled) {
            return 0.0F;
        }

        BlockPos sourcePos = player.blockPosition();
        if (!ShineSoundInterop.allowsPlayback(
                ShineFeatures.WEATHER_PARTICLES,
                level,
                sourcePos,
                BloomMod.WEATHER_DESERT_WIND_SOUND)) {
            return 0.0F;
        }
        // Silent outside dust biomes and wherever FogFxProfileResolver reports a cave context.
        if (!isDustBiome(level, sourcePos) || FogFxProfileResolver.isCaveContext(level, sourcePos)) {
            return 0.0F;
        }

        float rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // Rain 0.5 with thunder 0.2 gives 0.63; a combined strength of 0.01 or less counts as no
        // weather.
        float weather = Mth.clamp(rain + thunder * 0.65F, 0.0F, 1.0F);
        if (weather <= 0.01F) {
            return 0.0F;
        }

        float volume = (float) Mth.clamp(config.weatherDesertWindSoundVolume, 0.0D, 4.0D);
        // With a configured volume of 1 and weather 0.63, the result is 0.2 + 0.504 = 0.704; any
        // weather above the cutoff keeps at least 20% of the configured volume.
        return Mth.clamp(volume * (0.20F + weather * 0.80F), 0.0F, 4.0F);
    }

    private static boolean isDustBiome(ClientLevel level, BlockPos pos) {
        String biomeId = level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
        // Substring match on the full biome key, so biomes from any namespace count. An unkeyed
        // biome yields an empty id, which matches neither word.
        return biomeId.contains("desert") || biomeId.contains("badlands");
    }

    private static void stopLoop() {
        if (loop != null) {
            loop.fadeOut();
        }
    }

    private static final class AmbientLoop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private boolean fadingOut;
        private int silentTicks;

        private AmbientLoop() {
            // Plays in the weather sound category, so it follows that volume setting.
            super(BloomMod.WEATHER_DESERT_WIND_SOUND, SoundSource.WEATHER, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.pitch = 1.0F;
            // With no attenuation, the position does not change loudness, although setTarget still
            // moves it to the player.
            this.attenuation = Attenuation.NONE;
        }

        private void setTarget(float volume, LocalPlayer player) {
            this.targetVolume = volume;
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

        @Override
        public boolean canStartSilent() {
            // Lets the sound engine start the loop even though its volume is still 0 when play is
            // called.
            return true;
        }

        @Override
        public void tick() {
            // Each tick closes 3.5% of the gap while rising or retargeting and 5.5% while fading.
            // From 0 toward 1, the volume reaches about 0.51 after 20 ticks; a fade from 1 drops
            // below 0.0025 in about 106 ticks.
            this.volume += (this.targetVolume - this.volume) * (this.fadingOut ? 0.055F : 0.035F);
            if (this.targetVolume <= MIN_AUDIBLE_VOLUME && this.volume <= MIN_AUDIBLE_VOLUME) {
                this.silentTicks++;
            } else {
                this.silentTicks = 0;
            }
            // Only a fading loop stops itself, after more than 20 silent ticks, which is about 127
            // ticks in total from full volume.
            if (this.fadingOut && this.silentTicks > 20) {
                this.stop();
            }
        }
    }
}
