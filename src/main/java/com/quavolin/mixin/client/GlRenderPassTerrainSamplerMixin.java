/*
 * Runs after each GlRenderPass.setPipeline call and passes the pass itself to
 * TerrainRenderContext.onPipelineSet, so the terrain context is consulted every time a pass
 * changes pipeline.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.render.TerrainRenderContext;
import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A terrain draw's render pass takes the grass field sampler along with its pipeline. */
@Mixin(GlRenderPass.class)
public abstract class GlRenderPassTerrainSamplerMixin {
    /**
     * TAIL places the call after the method body, once the new pipeline is in place on the pass.
     */
    @Inject(method = "setPipeline", at = @At("TAIL"))
    private void shine$bindTerrainSampler(RenderPipeline pipeline, CallbackInfo ci) {
        // The cast holds because this code runs as part of GlRenderPass, which is a RenderPass.
        TerrainRenderContext.onPipelineSet((RenderPass) this);
    }
}
