package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a post pass's name, pipeline and named uniform buffers.
 */
@Mixin(PostPass.class)
public interface PostPassAccessor {
    @Accessor("name")
    String bloom$getName();

    @Accessor("pipeline")
    RenderPipeline bloom$getPipeline();

    /**
     * The pass's own map of uniform block name to buffer. The pass binds what it finds here when
     * it runs and closes these buffers with itself, so a buffer put in replaces the old one.
     */
    @Accessor("customUniforms")
    Map<String, GpuBuffer> bloom$getCustomUniforms();
}
