/*
 * Plays the dry grass sound for short or tall grass when the config enables it and the interop
 * gate allows it. A 1-in-N roll must succeed and the plant must stand on a grass block over dirt.
 * The sound is played through playPlayerSound with a fixed pitch of 1, not at the plant's
 * position.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GrassAmbientWindSoundHandler {
    private GrassAmbientWindSoundHandler() {
    }

    public static void maybePlay(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state == null || level == null || pos == null || random == null) {
            return;
        }
        if (!state.is(Blocks.SHORT_GRASS) && !state.is(Blocks.TALL_GRASS)) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.grassAmbientWindSoundsEnabled) {
            return;
        }
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.GRASS_WIND_SOUNDS, level, pos, state, SoundEvents.DRY_GRASS)) {
            return;
        }

        // Chance is clamped to 1..2000. The roll comes before the support check, so the two extra
        // block lookups run only on a hit.
        int chance = Mth.clamp(config.grassAmbientWindSoundChance, 1, 2_000);
        if (random.nextInt(chance) != 0 || !isGrassOnGrassOverDirt(level, pos)) {
            return;
        }
        float volume = (float) Mth.clamp(config.grassAmbientWindSoundVolume, 0.0, 2.0);
        if (volume <= 0.0F) {
            return;
        }

        // A volume of 0 after clamping returned early, so only audible sounds reach this call.
        level.playPlayerSound(SoundEvents.DRY_GRASS, SoundSource.AMBIENT, volume, 1.0F);
    }

    /**
     * True only when the plant sits on a grass block that itself sits on dirt.
     */
    private static boolean isGrassOnGrassOverDirt(Level level, BlockPos plantPos) {
        BlockPos grassPos = plantPos.below();
        BlockState support = level.getBlockState(grassPos);
        if (!support.is(Blocks.GRASS_BLOCK)) {
            return false;
        }
        return level.getBlockState(grassPos.below()).is(Blocks.DIRT);
    }
}
