/*
 * Hooks the Distant Horizons apply-shader pass: DhCompat terrain-render enter and exit calls
 * bracket onRender, and both framebuffer apply paths force the main color draw buffer right after
 * their first framebuffer bind. remap = false is set because the target is another mod's class,
 * and require = 0 means a method that is not found only skips that hook.
 */
package com.quavolin.mixin.client.distanthorizons;

import com.quavolin.client.compat.DhCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.seibel.distanthorizons.common.render.openGl.postProcessing.apply.GlDhApplyShader_neoforge", remap = false)
public abstract class DistantHorizonsApplyShaderMixin {

    @Inject(method = "onRender", at = @At("HEAD"), require = 0)
    private void shine$enterDhApplyPass(CallbackInfo ci) {
        DhCompat.enterTerrainRender();
    }

    @Inject(method = "onRender", at = @At("RETURN"), require = 0)
    private void shine$exitDhApplyPass(CallbackInfo ci) {
        DhCompat.exitTerrainRender();
    }

    /**
     * The hook sits after the first (ordinal 0) bind because draw-buffer selection is per
     * framebuffer. It must follow the bind to act on the newly bound target.
     */
    @Inject(
            method = "renderToFrameBuffer",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/common/wrappers/minecraft/MinecraftGLWrapper;glBindFramebuffer(II)V", ordinal = 0, shift = At.Shift.AFTER),
            require = 0
    )
    private void shine$forceMainColorDrawBufferOnFrameBufferApply(CallbackInfo ci) {
        DhCompat.forceMainColorDrawBuffer();
    }

    @Inject(
            method = "renderToMcTexture",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/common/wrappers/minecraft/MinecraftGLWrapper;glBindFramebuffer(II)V", ordinal = 0, shift = At.Shift.AFTER),
            require = 0
    )
    private void shine$forceMainColorDrawBufferOnTextureApply(CallbackInfo ci) {
        DhCompat.forceMainColorDrawBuffer();
    }
}
