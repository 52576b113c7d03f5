package com.quavolin.mixin.client;

import com.quavolin.client.render.TerrainRenderContext;
import com.mojang.blaze3d.opengl.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The game binds a draw's program here; bound during the terrain pass (vanilla's or Sodium's), it
 * takes the terrain uniforms it declares.
 */
@Mixin(GlStateManager.class)
public abstract class GlStateManagerTerrainUniformsMixin {
    @Inject(method = "_glUseProgram", at = @At("TAIL"))
    private static void shine$uploadTerrainUniforms(int program, CallbackInfo ci) {
        TerrainRenderContext.onProgramBound(program);
    }
}
