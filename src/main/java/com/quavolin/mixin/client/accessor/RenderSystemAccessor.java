/*
 * Reads and replaces RenderSystem's static dynamic uniforms field through Mixin-generated static
 * accessors.
 */
package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.DynamicUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSystem.class)
public interface RenderSystemAccessor {
    @Accessor("dynamicUniforms")
    static DynamicUniforms shine$getDynamicUniforms() {
        // Mixin replaces these bodies when the mixin is applied, so the AssertionError can only
        // surface if it was not.
        throw new AssertionError();
    }

    @Accessor("dynamicUniforms")
    static void shine$setDynamicUniforms(DynamicUniforms value) {
        throw new AssertionError();
    }
}
