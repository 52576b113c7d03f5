/*
 * Provides the same cutoutTexture invoker for TextureStateShard, so a shard of either class can
 * have its cutout texture queried through a cast.
 */
package com.quavolin.mixin.client.accessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.TextureStateShard.class)
public interface TextureStateShardAccessor {
    /** Invoke: Get cutout texture as Optional */
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> shine$cutoutTexture();
}
