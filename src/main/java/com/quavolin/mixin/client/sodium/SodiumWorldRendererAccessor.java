/*
 * Gives client code Mixin-generated getters for SodiumWorldRenderer's private render section
 * manager and uniform buffer manager; the returned section manager can in turn be read through
 * SodiumRenderSectionManagerAccessor.
 */
package com.quavolin.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface SodiumWorldRendererAccessor {
    @Accessor("renderSectionManager")
    RenderSectionManager shine$getRenderSectionManager();

    @Accessor("uniformBufferManager")
    UniformBufferManager shine$getUniformBufferManager();
}
