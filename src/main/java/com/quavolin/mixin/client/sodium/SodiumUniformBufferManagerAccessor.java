package com.quavolin.mixin.client.sodium;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the uniform slice Sodium's chunk renderer binds and its once-per-frame update flag, so
 * an extra terrain pass can save them, draw with its own uniforms and put them back; remap = false
 * as the target is a Sodium class.
 */
@Mixin(value = UniformBufferManager.class, remap = false)
public interface SodiumUniformBufferManagerAccessor {
    @Accessor("uniformData")
    GpuBufferSlice shine$getUniformData();

    @Accessor("uniformData")
    void shine$setUniformData(GpuBufferSlice uniformData);

    @Accessor("updatedThisFrame")
    boolean shine$hasUpdatedThisFrame();

    @Accessor("updatedThisFrame")
    void shine$setUpdatedThisFrame(boolean updatedThisFrame);
}
