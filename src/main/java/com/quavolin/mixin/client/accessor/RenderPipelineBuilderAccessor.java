/*
 * Exposes the color target states array of a render pipeline builder through a Mixin-generated
 * accessor called on the builder instance.
 */
package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipeline.Builder.class)
public interface RenderPipelineBuilderAccessor {
    @Accessor("colorTargetStates")
    ColorTargetState[] shine$getColorTargetStates();
}
