/*
 * Lets other code call the cutoutTexture method of EmptyTextureStateShard, which is not normally
 * reachable from outside, by casting a shard to this interface; Mixin generates the forwarding
 * body.
 */
package com.quavolin.mixin.client.accessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface EmptyTextureStateShardAccessor {
    /** Invoke: Get cutout texture as Optional */
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> shine$cutoutTexture();
}
