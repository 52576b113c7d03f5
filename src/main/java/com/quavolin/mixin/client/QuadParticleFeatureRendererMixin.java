/*
 * After the quad particle renderer draws a group, replays that group's staged layer draws into the
 * bloom source renderer with the frame context and the renderer's dynamic transforms. Groups are a
 * private type, so their layers and translucent flag are read by reflection, caching the looked-up
 * method per group class. Layer maps entering drawLayers are reordered at its head by a priority
 * rule, and the replay orders its layers with the same rule. Each pipeline bound while drawing
 * layers also gets desert dust and fog particle uniforms when those helpers decide they apply.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.experimental.desertdust.DesertDustParticle;
import com.quavolin.client.experimental.fogfx.FogFxParticle;
import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
import com.quavolin.client.render.BloomSourceRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(QuadParticleFeatureRenderer.class)
public abstract class QuadParticleFeatureRendererMixin {
    @Shadow
    @Final
    private List<?> groups;

    @Shadow
    private GpuBufferSlice dynamicTransforms;

    @Unique
    private static Method shine$layersMethod;

    @Unique
    private static Method shine$translucentMethod;

    /*
     * After a particle group has been drawn, replays its layers into the bloom source pass.
     */
    @Inject(
        method = "executeGroup",
        at = @At("TAIL")
    )
    private void shine$replayParticleBloomSource(FeatureFrameContext context,
                                                 int index,
                                                 List<QuadParticleFeatureRenderer.Submit> submits,
                                                 boolean strictlyOrdered,
                                                 CallbackInfo ci) {
        // Skips the replay without a context, before dynamic transforms exist, or for an index
        // outside the groups list.
        if (context == null
            || this.dynamicTransforms == null
            || index < 0
            || index >= this.groups.size()) {
            return;
        }

        Object group = this.groups.get(index);
        Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> layers = shine$layers(group);
        // A failed reflective read yields null and silently skips the bloom replay for this group.
        if (layers == null) {
            return;
        }

        // Uses the same priority ordering as drawLayers so the bloom pass sees layers in the same
        // sequence.
        layers = shine$orderParticleLayers(layers);

        BloomSourceRenderer.replayParticleFeatureGroup(
            context.stagedVertexBuffer(),
            layers,
            context.textureManager(),
            context.lightmap(),
            this.dynamicTransforms,
            shine$translucent(group)
        );
    }

    @Redirect(
        method = "drawLayers",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"
        )
    )
    private static void shine$bindExperimentalParticlePipelineUniforms(RenderPass renderPass,
                                                                       RenderPipeline renderPipeline) {
        // The pipeline is set first so the helpers bind their uniforms onto the pass after it.
        renderPass.setPipeline(renderPipeline);
        DesertDustParticle.bindDepthSoftnessIfNeeded(renderPipeline, renderPass);
        FogFxParticle.bindSkyOpacityIfNeeded(renderPipeline, renderPass);
    }

    @ModifyVariable(
        method = "drawLayers",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private static Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> shine$orderParticleLayers(
            Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> layers) {
        return ParticleLayerDrawOrder.orderedCopy(layers, ParticleLayerDrawOrder::priority);
    }

    @Unique
    private static Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> shine$layers(Object group) {
        if (group == null) {
            return null;
        }

        try {
            // The cache is refreshed whenever the group's class differs from the cached method's
            // declaring class, since getDeclaredMethod only sees methods declared on that exact
            // class.
            if (shine$layersMethod == null || shine$layersMethod.getDeclaringClass() != group.getClass()) {
                shine$layersMethod = group.getClass().getDeclaredMethod("layers");
                shine$layersMethod.setAccessible(true);
            }
            Object layers = shine$layersMethod.invoke(group);
            // Any result that is not a Map is treated as unreadable.
            return layers instanceof Map<?, ?> map ? (Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw>) map : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Unique
    private static boolean shine$translucent(Object group) {
        if (group == null) {
            return false;
        }

        try {
            if (shine$translucentMethod == null || shine$translucentMethod.getDeclaringClass() != group.getClass()) {
                shine$translucentMethod = group.getClass().getDeclaredMethod("translucent");
                shine$translucentMethod.setAccessible(true);
            }
            Object translucent = shine$translucentMethod.invoke(group);
            // A failed lookup or a non-Boolean result counts as not translucent.
            return translucent instanceof Boolean value && value;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
