/*
 * Exposes Sodium's private RenderSectionManager fields, the section storage and chunk renderer,
 * through Mixin-generated getters reached by casting a manager to this interface.
 */
package com.quavolin.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.storage.SectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = RenderSectionManager.class, remap = false)
public interface SodiumRenderSectionManagerAccessor {
    @Accessor("renderSections")
    SectionStorage shine$getRenderSections();

    @Accessor("chunkRenderer")
    ChunkRenderer shine$getChunkRenderer();
}
