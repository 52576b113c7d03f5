package com.quavolin.mixin.client;

import com.quavolin.client.selection.BloomSelectionState;
import com.quavolin.client.selection.BloomSourceEncoding;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.Map;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Baked terrain quads pass through SectionCompiler's buffer consumers; the current block
// strength is encoded into each vertex's packed light before the quad is written.
@Mixin(SectionCompiler.class)
public abstract class SectionCompilerOutputMixin {
    /**
     * Target is a synthetic lambda, so its name and parameter list must match exactly or the
     * injection fails. HEAD runs before the quad is written.
     */
    @Inject(method = "lambda$compile$0", at = @At("HEAD"))
    private void bloom$encodeOutputLayer0(
        Map<?, ?> buffers,
        SectionBufferBuilderPack bufferPack,
        float x,
        float y,
        float z,
        BakedQuad bakedQuad,
        QuadInstance quadInstance,
        CallbackInfo ci) {
        bloom$encodeCurrentBlockStrength(quadInstance);
    }

    /**
     * The second output lambda gets the same encoding, so quads on either path carry the strength.
     */
    @Inject(method = "lambda$compile$1", at = @At("HEAD"))
    private void bloom$encodeOutputLayer1(
        Map<?, ?> buffers,
        SectionBufferBuilderPack bufferPack,
        float x,
        float y,
        float z,
        BakedQuad bakedQuad,
        QuadInstance quadInstance,
        CallbackInfo ci) {
        bloom$encodeCurrentBlockStrength(quadInstance);
    }

    private static void bloom$encodeCurrentBlockStrength(QuadInstance quadInstance) {
        // Read once per quad so all four vertices share one strength.
        final double sourceStrength = BloomSelectionState.getBlockStrength();
        // A quad always has four vertices, indices 0 to 3.
        for (int i = 0; i < 4; i++) {
            final int encoded = BloomSourceEncoding.encodePackedLight(quadInstance.getLightCoords(i), sourceStrength);
            quadInstance.setLightCoords(i, encoded);
        }
    }
}
