/*
 * Exposes the private textureState field of RenderType.CompositeState through a generated getter;
 * cast a CompositeState to this interface to read it.
 */
package com.quavolin.mixin.client.accessor;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface CompositeStateAccessor {
    /** Access: Get texture state from CompositeState */
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard shine$textureState();
}
