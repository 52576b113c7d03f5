/*
 * Gives the GUI item atlas its own DynamicUniforms buffer, separate from the render system's, for
 * item transforms drawn into atlas slots. The buffer is created when the atlas is built and
 * swapped in around each drawToSlot call. It is reset at the end of any frame in which it was used
 * and closed together with the atlas.
 */
package com.quavolin.mixin.client;

import com.quavolin.BloomMod;
import com.quavolin.client.render.DynamicTransformCapacity;
import com.quavolin.mixin.client.accessor.RenderSystemAccessor;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiItemAtlas.class)
public abstract class GuiItemAtlasMixin {
    @Unique
    private DynamicUniforms shine$itemDynamicUniforms;

    @Unique
    private boolean shine$itemDynamicUniformsUsed;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void shine$createIsolatedItemTransforms(FeatureRenderDispatcher featureRenderDispatcher, int textureSize, int slotTextureSize, CallbackInfo ci) {
        // The finally block makes sure each begin is matched by an end, even when construction
        // throws.
        DynamicTransformCapacity.beginGuiAtlasAllocation();
        try {
            this.shine$itemDynamicUniforms = new DynamicUniforms();
        } finally {
            DynamicTransformCapacity.endGuiAtlasAllocation();
        }
        BloomMod.LOGGER.info("Shine GUI item transform isolation active ({} reserved slots).", 128);
    }

    @WrapMethod(method = "drawToSlot")
    private void shine$drawWithIsolatedItemTransforms(
            int slotX,
            int slotY,
            boolean clear,
            ItemStackRenderState renderState,
            Operation<Void> original) {
        DynamicUniforms previous = RenderSystemAccessor.shine$getDynamicUniforms();
        RenderSystemAccessor.shine$setDynamicUniforms(this.shine$itemDynamicUniforms);
        this.shine$itemDynamicUniformsUsed = true;
        try {
            original.call(slotX, slotY, clear, renderState);
        } finally {
            // Restoring in finally puts the previous uniforms back even if the original draw
            // throws. Without it, later rendering would keep writing into the atlas buffer.
            RenderSystemAccessor.shine$setDynamicUniforms(previous);
        }
    }

    @Inject(method = "endFrame", at = @At("TAIL"))
    private void shine$rotateIsolatedItemTransforms(CallbackInfo ci) {
        // The flag skips the reset on frames that had no slot draws.
        if (this.shine$itemDynamicUniformsUsed) {
            this.shine$itemDynamicUniforms.reset();
            this.shine$itemDynamicUniformsUsed = false;
        }
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void shine$closeIsolatedItemTransforms(CallbackInfo ci) {
        // Setting the field to null makes a second close do nothing.
        if (this.shine$itemDynamicUniforms != null) {
            this.shine$itemDynamicUniforms.close();
            this.shine$itemDynamicUniforms = null;
        }
    }
}
