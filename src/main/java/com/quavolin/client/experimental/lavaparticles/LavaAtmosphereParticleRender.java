/*
 * Holds one shared particle layer that draws quads from the particle atlas with ordinary alpha
 * blending and the lava-pop fragment shader, and lets other code fetch it or test whether a given
 * layer is it.
 */
package com.quavolin.client.experimental.lavaparticles;

import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * Translucent quad layer for lava atmosphere particles.
 * Loading this class registers the layer with {@link ParticleLayerDrawOrder}.
 */
public final class LavaAtmosphereParticleRender {
    /**
     * Standard translucent blending: source times alpha plus destination times one minus alpha, so
     * particles cover what lies behind in proportion to their opacity.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);

    private static final SingleQuadParticle.Layer LAYER = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lava_atmosphere_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/lava_pop_particle"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build()
            )
    );

    static {
        // Runs once, when the class is first initialized, for instance through a call to layer()
        // or isLayer().
        ParticleLayerDrawOrder.register(LAYER, 0, true);
    }

    /**
     * The private constructor prevents instances; all access goes through the static methods.
     */
    private LavaAtmosphereParticleRender() {
    }

    public static SingleQuadParticle.Layer layer() {
        return LAYER;
    }

    /**
     * Reference comparison is enough because LAYER is the only instance this class creates and
     * layer() always returns it.
     */
    public static boolean isLayer(SingleQuadParticle.Layer layer) {
        return layer == LAYER;
    }
}
