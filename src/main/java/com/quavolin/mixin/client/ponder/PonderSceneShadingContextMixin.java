/*
 * Marks Ponder's scene rendering as a GUI block preview for the shading code. ShadingRenderContext
 * is entered at the head of renderScene and exited at its return, so everything drawn in between
 * sees that context. require = 0 only skips a hook if renderScene is not found.
 */
package com.quavolin.mixin.client.ponder;

import com.quavolin.client.shading.ShadingRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.createmod.ponder.foundation.PonderScene", remap = false)
public abstract class PonderSceneShadingContextMixin {

    @Inject(method = "renderScene", at = @At("HEAD"), require = 0)
    private void shine$enterPonderSceneRender(CallbackInfo ci) {
        ShadingRenderContext.enterGuiBlockPreview();
    }

    @Inject(method = "renderScene", at = @At("RETURN"), require = 0)
    private void shine$exitPonderSceneRender(CallbackInfo ci) {
        ShadingRenderContext.exitGuiBlockPreview();
    }
}
