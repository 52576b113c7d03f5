package com.quavolin.mixin.client;

import com.quavolin.client.render.PostPassExecutionGate;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PostPass.class)
public abstract class PostPassExecutionGateMixin {
    /**
     * A pass gated off for this frame adds no frame pass, so it neither runs nor touches its
     * output target.
     */
    @Inject(method = "addToFrame", at = @At("HEAD"), cancellable = true)
    private void shine$skipGatedPass(CallbackInfo ci) {
        if (PostPassExecutionGate.isSkipped((PostPass) (Object) this)) {
            ci.cancel();
        }
    }
}
