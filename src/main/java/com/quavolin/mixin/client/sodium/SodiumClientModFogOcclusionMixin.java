/*
 * Runs SodiumFogOcclusionCompat.applySafeStartupDefault at the return of Sodium's
 * onInitialization, so it acts only after the rest of that method has finished.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.compat.sodium.SodiumFogOcclusionCompat;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SodiumClientMod.class, remap = false)
public abstract class SodiumClientModFogOcclusionMixin {
    /**
     * The handler is static because the target method is static.
     */
    @Inject(method = "onInitialization", at = @At("RETURN"))
    private static void shine$applyFogOcclusionDefault(String version, CallbackInfo callbackInfo) {
        SodiumFogOcclusionCompat.applySafeStartupDefault();
    }
}
