/*
 * Changes an int literal in GlStateManager's static initializer when the class first loads.
 */
package com.quavolin.mixin.client;

import com.mojang.blaze3d.opengl.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the size of GlStateManager's texture-state cache from 12 to 32 entries.
 */
@Mixin(GlStateManager.class)
public abstract class GlStateManagerTextureCacheMixin {
    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = 12))
    private static int shine$expandTextureStateCache(int originalSize) {
        // The incoming value is ignored. With no ordinal set, every literal 12 in the initializer
        // becomes 32.
        return 32;
    }
}
