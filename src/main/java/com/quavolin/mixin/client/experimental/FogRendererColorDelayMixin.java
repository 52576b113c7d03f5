/*
 * Hooks the return of FogRenderer.computeFogColor and passes the finished colour, with the level
 * and camera, to SkyFogColorSmoother. Its result is written into the same output vector the caller
 * then reads.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.SkyFogColorSmoother;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Smooths Minecraft's computed fog colour before it is used.
 */
@Mixin(FogRenderer.class)
public abstract class FogRendererColorDelayMixin {
    @Inject(method = "computeFogColor", at = @At("RETURN"))
    private void shine$delayReturnedColor(Camera camera, float partialTick, ClientLevel level, int renderDistanceChunks,
                                          float darkenWorldAmount, Vector4f outputColor, CallbackInfo ci) {
        Vector4f smoothed = SkyFogColorSmoother.smooth(outputColor, level, camera);
        // A null result, or the very same vector object, leaves vanilla's colour as it is. set
        // copies the components, so the caller keeps its own vector reference.
        if (smoothed != null && smoothed != outputColor) {
            outputColor.set(smoothed);
        }
    }
}
