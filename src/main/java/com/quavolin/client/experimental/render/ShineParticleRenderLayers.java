/*
 * Builds three particle render layers that sample the particle atlas through the Shine soft-alpha
 * fragment shader with straight alpha blending, depth testing without depth writes, and no face
 * culling. At class initialization the boat-wake and boat-splash layers are registered with
 * ParticleLayerDrawOrder at priorities 100 and 200. The shared layer is not registered, and
 * drawPriority answers 0 for it directly. Callers take layers from the accessors and use
 * drawPriority to order them.
 */
package com.quavolin.client.experimental.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.particle.SingleQuadParticle.Layer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * Shine-owned render layers for particles that must not inherit vanilla alpha
 * cutout.
 */
public final class ShineParticleRenderLayers {
    /**
     * Reported only for the shared soft-alpha layer, which is never registered with
     * ParticleLayerDrawOrder.
     */
    private static final int DEFAULT_DRAW_PRIORITY = 0;
    private static final int BOAT_WAKE_DRAW_PRIORITY = 100;
    /**
     * Higher than the wake priority, which is what the accessor's "drawn after the boat-wake
     * layer" relies on.
     */
    private static final int BOAT_SPLASH_DRAW_PRIORITY = 200;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Each call registers its own pipeline under a distinct location, so the three layers have
     * identical state but separate pipelines.
     */
    private static final Layer SOFT_ALPHA = softAlphaLayer("shared_particle_soft_alpha");
    private static final Layer BOAT_WAKE = softAlphaLayer("boat_trail_splash_particle");
    private static final Layer BOAT_SPLASH_FOREGROUND = softAlphaLayer("boat_splash_particle");

    static {
        // Static initializers run in textual order, so the layer fields above are already set when
        // they are registered here.
        ParticleLayerDrawOrder.register(BOAT_WAKE, BOAT_WAKE_DRAW_PRIORITY, false);
        ParticleLayerDrawOrder.register(BOAT_SPLASH_FOREGROUND, BOAT_SPLASH_DRAW_PRIORITY, false);
    }

    /**
     * Depth writes are off, so overlapping translucent quads still blend instead of rejecting
     * later quads. Culling is disabled, so quads show from both sides.
     */
    private static Layer softAlphaLayer(String pipelineName) {
        return new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + pipelineName))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        ));
    }

    private ShineParticleRenderLayers() {
    }

    /**
     * Shared soft-alpha layer that keeps Shine particle color and alpha.
     */
    public static Layer softAlpha() {
        return SOFT_ALPHA;
    }

    /**
     * Soft-alpha layer for boat-wake particles, drawn with its own registered
     * draw priority.
     */
    public static Layer boatWake() {
        return BOAT_WAKE;
    }

    /**
     * Soft-alpha layer for boat splashes, drawn after the boat-wake layer.
     */
    public static Layer boatSplashForeground() {
        return BOAT_SPLASH_FOREGROUND;
    }

    /**
     * Compares by identity. The shared layer short-circuits to 0, and every other layer's priority
     * comes from whatever ParticleLayerDrawOrder holds for it.
     */
    public static int drawPriority(Layer layer) {
        return layer == SOFT_ALPHA ? DEFAULT_DRAW_PRIORITY : ParticleLayerDrawOrder.priority(layer);
    }
}
