package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.lanterntorch.LanternTorchParticleSpawner;
import com.quavolin.client.experimental.weather.BlockSideRainSpawner;
import net.minecraft.client.multiplayer.ClientLevel;
import com.quavolin.client.experimental.sound.FireflyBushAmbientSoundHandler;
import com.quavolin.client.experimental.sound.GrassAmbientWindSoundHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays ambient grass wind and firefly bush sounds from the block animation tick, and hands the
 * same tick to the lantern and torch particles and the block-side rain.
 */
@Mixin(Block.class)
public abstract class GrassAmbientDryGrassSoundMixin {
    /**
     * TAIL runs these after vanilla's own animateTick work. The handlers are called for every
     * block's animation tick and share one RandomSource, so any draws by one advance what the
     * next sees.
     */
    @Inject(
            method = "animateTick",
            at = @At("TAIL")
    )
    private void shine$playDryGrassWindForNormalGrass(
            BlockState state,
            Level level,
            BlockPos pos,
            RandomSource random,
            CallbackInfo ci
    ) {
        GrassAmbientWindSoundHandler.maybePlay(state, level, pos, random);
        FireflyBushAmbientSoundHandler.maybePlay(state, level, pos, random);
        if (level instanceof ClientLevel clientLevel) {
            LanternTorchParticleSpawner.onAnimateTick(clientLevel, state, pos, random);
            BlockSideRainSpawner.onAnimateTick(clientLevel, state, pos, random);
        }
    }
}
