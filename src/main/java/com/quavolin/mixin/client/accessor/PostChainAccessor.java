package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a post chain's passes and its persistent targets.
 */
@Mixin(PostChain.class)
public interface PostChainAccessor {
    /**
     * The chain's own list, in execution order; it is read, not changed.
     */
    @Accessor("passes")
    List<PostPass> bloom$getPasses();

    /**
     * The map itself, not a copy: targets put into it become persistent targets of the chain, and
     * the chain closes them with itself.
     */
    @Accessor("persistentTargets")
    Map<Identifier, RenderTarget> bloom$getPersistentTargets();
}
