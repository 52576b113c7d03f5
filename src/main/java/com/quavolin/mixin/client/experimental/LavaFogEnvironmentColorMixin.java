/*
 * Post-processes the base colour LavaFogEnvironment returns. When the fluid at the camera's block
 * is lava, the vanilla ARGB integer goes through ExperimentalLavaNoiseTint with that level and
 * position, and the tinted value replaces the return value.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.ExperimentalLavaNoiseTint;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.LavaFogEnvironment;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the vanilla lava-fog colour when the camera is inside lava.
 */
@Mixin(LavaFogEnvironment.class)
public abstract class LavaFogEnvironmentColorMixin {
    @Inject(method = "getBaseColor", at = @At("RETURN"), cancellable = true)
    private void shine$useConfiguredLavaColor(ClientLevel level, Camera camera, int renderDistanceChunks,
                                              float partialTick, CallbackInfoReturnable<Integer> callback) {
        // Without a level or camera there is no position to sample, so vanilla's colour is
        // returned untouched.
        if (level == null || camera == null) {
            return;
        }
        BlockPos lavaPos = camera.blockPosition();
        FluidState fluid = level.getFluidState(lavaPos);
        // Only lava at the camera's own block position triggers the tint; any other fluid, or
        // none, keeps vanilla's colour.
        if (!fluid.is(FluidTags.LAVA)) {
            return;
        }
        callback.setReturnValue(ExperimentalLavaNoiseTint.applyArgb(level, lavaPos, fluid, callback.getReturnValueI()));
    }
}
