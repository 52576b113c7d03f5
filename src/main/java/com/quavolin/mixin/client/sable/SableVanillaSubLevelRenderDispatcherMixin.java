/*
 * Flags the rendering done by Sable's vanilla sub-level render dispatcher for SableCompat. Both
 * renderSectionLayer and renderAfterSections call enterSubLevelRender at their head and
 * exitSubLevelRender at each normal return, so each call gets one matching enter and exit. The
 * hooks are optional (require = 0) and unremapped, because the target is another mod's class.
 */
package com.quavolin.mixin.client.sable;

import com.quavolin.client.compat.SableCompat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher", remap = false)
public abstract class SableVanillaSubLevelRenderDispatcherMixin {

    /**
     * The parameters copy the signature of the target method, followed by CallbackInfo, so Mixin
     * can match the handler to renderSectionLayer. None of the values are read.
     */
    @Inject(method = "renderSectionLayer", at = @At("HEAD"), require = 0)
    private void shine$enterSubLevelSectionLayer(Iterable<?> renderSections, RenderType layer, ShaderInstance shader,
                                                 double camX, double camY, double camZ,
                                                 Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                                 float partialTick, CallbackInfo ci) {
        SableCompat.enterSubLevelRender();
    }

    /**
     * A RETURN injection runs before every return instruction in the method, so an early return
     * still reaches the exit call.
     */
    @Inject(method = "renderSectionLayer", at = @At("RETURN"), require = 0)
    private void shine$exitSubLevelSectionLayer(Iterable<?> renderSections, RenderType layer, ShaderInstance shader,
                                                double camX, double camY, double camZ,
                                                Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                                float partialTick, CallbackInfo ci) {
        SableCompat.exitSubLevelRender();
    }

    /**
     * renderAfterSections takes no layer or shader, so its handlers declare the shorter parameter
     * list. The same enter and exit pair marks this pass as sub-level rendering too.
     */
    @Inject(method = "renderAfterSections", at = @At("HEAD"), require = 0)
    private void shine$enterSubLevelAfterSections(Iterable<?> renderSections,
                                                  double camX, double camY, double camZ,
                                                  Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                                  float partialTick, CallbackInfo ci) {
        SableCompat.enterSubLevelRender();
    }

    @Inject(method = "renderAfterSections", at = @At("RETURN"), require = 0)
    private void shine$exitSubLevelAfterSections(Iterable<?> renderSections,
                                                 double camX, double camY, double camZ,
                                                 Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                                 float partialTick, CallbackInfo ci) {
        SableCompat.exitSubLevelRender();
    }
}
