/*
 * Before a quad particle layer is built into vertices, sorts that layer's packed per-particle
 * storage back to front when the draw order rules say the layer needs depth sorting. The storage's
 * float array, int array and particle count are reached through an accessor mixin and handed to
 * the depth sorter.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
import com.quavolin.client.experimental.render.ParticleStorageDepthSorter;
import com.quavolin.mixin.client.accessor.QuadParticleStorageAccessor;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(QuadParticleRenderState.class)
public abstract class QuadParticleRenderStateMixin {
    @Shadow
    @Final
    private Map<SingleQuadParticle.Layer, Object> particles;

    @Inject(method = "buildLayer", at = @At("HEAD"))
    private void shine$sortTranslucentLayerBackToFront(SingleQuadParticle.Layer layer,
                                                       VertexConsumer vertexConsumer,
                                                       CallbackInfo ci) {
        // Layers that need no depth sort keep their insertion order.
        if (!ParticleLayerDrawOrder.requiresDepthSort(layer)) {
            return;
        }

        Object storage = this.particles.get(layer);
        // A missing layer or storage without the accessor is left unsorted.
        if (storage instanceof QuadParticleStorageAccessor accessor) {
            ParticleStorageDepthSorter.sortBackToFront(
                accessor.shine$getFloatValues(),
                accessor.shine$getIntValues(),
                accessor.shine$getParticleCount()
            );
        }
    }
}
