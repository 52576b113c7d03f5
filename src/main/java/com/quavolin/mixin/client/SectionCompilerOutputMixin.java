package com.quavolin.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.quavolin.client.experimental.render.ExperimentalBlockMotionRenderer;
import com.quavolin.client.rimlight.RimLightSelection;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.selection.BloomSelectionState;
import com.quavolin.client.selection.BloomSourceEncoding;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.Map;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Baked terrain quads pass through SectionCompiler's buffer consumers; the current block
// strength is encoded into each vertex's packed light before the quad is written. The compile
// pushes each block's selection values (as SodiumBlockRendererMixin does for Sodium) while its
// quads are emitted, and pops them after.
@Mixin(SectionCompiler.class)
public abstract class SectionCompilerOutputMixin {
    /**
     * The pops owed for the block this worker thread is compiling. They run when the next block
     * is read and when the compile returns, so the values in force before the compile come back.
     */
    @Unique
    private static final ThreadLocal<Runnable> shine$popCurrentBlock = new ThreadLocal<>();

    /** The compile reads each block of the section once, before emitting its quads. */
    @ModifyExpressionValue(method = "compile", at = @At(value = "INVOKE", target = "getBlockState"))
    private BlockState shine$pushBlockSelection(BlockState blockState) {
        shine$popBlockSelection();
        double strength = BloomSelectionState.pushBlockStrength(BloomSelection.getBlockSourceStrength(blockState));
        int radiusProfile = BloomSelectionState.pushBlockRadiusProfile(BloomSelection.getBlockRadiusProfile(blockState));
        String blockId = BloomSelectionState.pushBlockId(BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
        boolean rimLightIncluded = BloomSelectionState.pushRimLightIncluded(RimLightSelection.isBlockIncluded(blockState));
        int motionProfile = BloomSelectionState.pushBlockMotionProfile(ExperimentalBlockMotionRenderer.profileIndexForBlock(blockState));
        shine$popCurrentBlock.set(() -> {
            BloomSelectionState.popBlockMotionProfile(motionProfile);
            BloomSelectionState.popRimLightIncluded(rimLightIncluded);
            BloomSelectionState.popBlockRadiusProfile(radiusProfile);
            BloomSelectionState.popBlockStrength(strength);
            BloomSelectionState.popBlockId(blockId);
        });
        return blockState;
    }

    @Inject(method = "compile", at = @At("RETURN"))
    private void shine$popLastBlockSelection(CallbackInfoReturnable<?> cir) {
        shine$popBlockSelection();
    }

    @Unique
    private static void shine$popBlockSelection() {
        Runnable pop = shine$popCurrentBlock.get();
        if (pop != null) {
            shine$popCurrentBlock.remove();
            pop.run();
        }
    }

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
