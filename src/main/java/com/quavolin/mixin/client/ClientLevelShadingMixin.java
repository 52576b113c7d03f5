package com.quavolin.mixin.client;

import com.quavolin.client.shading.ShadingRenderContext;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block models (vanilla section compile and Sodium's level slice) take their face shade from the
 * client level; with block shading switched off it is flat.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelShadingMixin {
    @Inject(method = "getShade", at = @At("RETURN"), cancellable = true)
    private void shine$removeBlockShading(Direction direction, boolean shade, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(ShadingRenderContext.blockShade(cir.getReturnValueF()));
    }
}
