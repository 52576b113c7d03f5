/*
 * Tints the fire drawn on burning entities. At the start of `prepare`, an entity-specific flame
 * color is pushed into `ExperimentalFireTint` and the value it returns is kept. While that color
 * is pushed, each `setColor` call in `fireVertex` gets its color from `ExperimentalFireTint`. At
 * `prepare` RETURN, the kept value is popped back. The push must come before vertices are emitted,
 * because the static vertex hook reads only the shared tint state.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.ExperimentalFireTint;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FlameFeatureRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FlameFeatureRenderer.class)
public abstract class FlameFeatureRendererFireTintMixin {
    /**
     * Holds the value returned by the push from `prepare` HEAD until RETURN.
     */
    @Unique
    private int shine$previousFlameColor = -1;

    @Inject(
            method = "prepare",
            at = @At("HEAD")
    )
    private void shine$pushEntityFireTint(FlameFeatureRenderer.Submit submit, VertexConsumer buffer,
                                          TextureAtlasSprite fire1, TextureAtlasSprite fire2,
                                          CallbackInfo ci) {
        EntityRenderState entityRenderState = submit.entityRenderState();
        this.shine$previousFlameColor = ExperimentalFireTint.pushEntityFlameColor(entityRenderState);
    }

    @Inject(
            method = "prepare",
            at = @At("RETURN")
    )
    private void shine$popEntityFireTint(FlameFeatureRenderer.Submit submit, VertexConsumer buffer,
                                         TextureAtlasSprite fire1, TextureAtlasSprite fire2,
                                         CallbackInfo ci) {
        ExperimentalFireTint.popEntityFlameColor(this.shine$previousFlameColor);
        // Reset to -1 after the pop, leaving the field at its initial value between calls.
        this.shine$previousFlameColor = -1;
    }

    @ModifyArg(
            method = "fireVertex",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;setColor(I)Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            ),
            index = 0
    )
    private static int shine$tintEntityFireVertex(int color) {
        return ExperimentalFireTint.currentEntityFlameArgb(color);
    }
}
