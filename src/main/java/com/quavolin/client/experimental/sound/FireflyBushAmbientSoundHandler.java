/*
 * Plays the firefly bush ambient sound at night from two entry points. maybePlay handles a bush
 * block sitting on grass over dirt. maybePlayFromFireflyParticle handles a particle position and
 * is limited by a cooldown in game ticks shared by all particles. Both paths check the config and
 * the interop gate, roll a 1-in-N chance, clamp volume and randomise pitch, then play a local
 * sound with no distance delay. The only shared state is the next game time at which a particle
 * sound is allowed.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FireflyBushAmbientSoundHandler {
    /**
     * Night is the inclusive window 13000..23000 of the 24000-tick day.
     */
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;

    private static final ShineContext FIREFLY_PARTICLE_CONTEXT = ShineContentContexts.particle(
            BloomMod.WORLD_AMBIENCE_FIREFLY_PARTICLE_ID.toString()
    );
    /**
     * Static across all particles and initially 0. Particle sounds are ignored while the game time
     * is below it.
     */
    private static long nextFireflyParticleSoundGameTime;

    private FireflyBushAmbientSoundHandler() {
    }

    public static void maybePlay(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state == null || level == null || pos == null || random == null) {
            return;
        }
        // The cheap block and time checks run before the config and interop lookups.
        if (!state.is(Blocks.BUSH) || !isNight(level) || !isBushOnGrassOverDirt(level, pos)) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.fireflyBushAmbientSoundsEnabled) {
            return;
        }
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.FIREFLY_SOUNDS, level, pos, state, BloomMod.FIREFLY_BUSH_AMBIENT_SOUND)) {
            return;
        }

        // The minimum of 1 keeps the bound of nextInt positive. A chance of 1 passes on every
        // call, and 4000 passes about once in 4000 calls.
        int chance = Mth.clamp(config.fireflyBushAmbientSoundChance, 1, 4000);
        if (random.nextInt(chance) != 0) {
            return;
        }

        float volume = (float) Mth.clamp(config.fireflyBushAmbientSoundVolume, 0.0, 2.0);
        if (volume <= 0.0F) {
            return;
        }
        float pitchRandom = (float) Mth.clamp(config.fireflyBushAmbientSoundPitchRandom, 0.0, 0.5);
        // Pitch is uniform in [1 - pitchRandom, 1 + pitchRandom]. For example, 0.5 gives 0.5..1.5.
        float pitch = 1.0F + (random.nextFloat() * 2.0F - 1.0F) * pitchRandom;
        // The final false plays the sound immediately, with no delay for distance.
        level.playLocalSound(pos, BloomMod.FIREFLY_BUSH_AMBIENT_SOUND, SoundSource.AMBIENT, volume, pitch, false);
    }

    public static void maybePlayFromFireflyParticle(Level level, double x, double y, double z, RandomSource random) {
        if (level == null || random == null || !isNight(level)) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.fireflyParticleAmbientSoundsEnabled) {
            return;
        }

        // The cooldown is checked before the interop gate and the chance roll, so calls during the
        // cooldown do no further work.
        long gameTime = level.getGameTime();
        if (gameTime < nextFireflyParticleSoundGameTime) {
            return;
        }
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.FIREFLY_SOUNDS, level, x, y, z, FIREFLY_PARTICLE_CONTEXT, BloomMod.FIREFLY_BUSH_AMBIENT_SOUND)) {
            return;
        }

        int chance = Mth.clamp(config.fireflyParticleAmbientSoundChance, 1, 4000);
        if (random.nextInt(chance) != 0) {
            return;
        }

        float volume = (float) Mth.clamp(config.fireflyParticleAmbientSoundVolume, 0.0, 2.0);
        if (volume <= 0.0F) {
            return;
        }
        float pitchRandom = (float) Mth.clamp(config.fireflyParticleAmbientSoundPitchRandom, 0.0, 0.5);
        float pitch = 1.0F + (random.nextFloat() * 2.0F - 1.0F) * pitchRandom;
        level.playLocalSound(x, y, z, BloomMod.FIREFLY_BUSH_AMBIENT_SOUND, SoundSource.AMBIENT, volume, pitch, false);

        // The cooldown restarts only when a sound actually plays. With 0 the next game time equals
        // the current one, so there is no limit.
        int cooldown = Mth.clamp(config.fireflyParticleAmbientSoundCooldownTicks, 0, 400);
        nextFireflyParticleSoundGameTime = gameTime + cooldown;
    }

    private static boolean isNight(Level level) {
        // floorMod keeps the time in 0..23999 even for large or negative clock values. For
        // example, 37000 maps to 13000, which counts as night.
        long time = Math.floorMod(level.getOverworldClockTime(), 24000L);
        return time >= NIGHT_START && time <= NIGHT_END;
    }

    /**
     * True only when the block directly below is a grass block and the one below that is dirt.
     */
    private static boolean isBushOnGrassOverDirt(Level level, BlockPos bushPos) {
        BlockPos grassPos = bushPos.below();
        if (!level.getBlockState(grassPos).is(Blocks.GRASS_BLOCK)) {
            return false;
        }
        return level.getBlockState(grassPos.below()).is(Blocks.DIRT);
    }
}
