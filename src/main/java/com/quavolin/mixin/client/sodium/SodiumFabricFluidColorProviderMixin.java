/*
 * Post-processes the per-vertex ARGB array filled by Sodium's Fabric fluid adapter, in three
 * stages on the same array: lava colouring, optional water noise, then an optional alpha override.
 * Each stage handles alpha and RGB separately, so each one sees the RGB left by the stage before.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.render.ExperimentalBiomeColorNoise;
import com.quavolin.client.experimental.render.ExperimentalLavaNoiseTint;
import com.quavolin.client.experimental.render.ExperimentalWaterCloudiness;
import com.quavolin.client.selection.BloomSelectionState;

import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies Bloom's lava tint, per-vertex water noise and encoded water cloudiness
 * to the fluid colours Sodium computes for its mesh.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.fabric.render.FabricColorProviders$FabricFluidAdapter", remap = false)
public abstract class SodiumFabricFluidColorProviderMixin {
    @Inject(
            method = "getColors(Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos$MutableBlockPos;Lnet/minecraft/world/level/material/FluidState;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;[IZ)V",
            at = @At("RETURN"),
            require = 0
    )
    private void shine$lavaNoiseColor(LevelSlice slice, BlockPos pos, BlockPos.MutableBlockPos scratchPos, FluidState fluidState, ModelQuadView quad, int[] colors, boolean colorMixingEnabled, CallbackInfo callbackInfo) {
        // colors has one entry per quad vertex, indexed like quad.getX/getZ. With a biome lava
        // colour, each vertex takes the colour of its own world X/Z, that is the block position
        // plus the vertex's local offset. Otherwise the whole array is tinted in one call.
        if (ExperimentalLavaNoiseTint.hasBiomeLavaColor(slice, pos, fluidState)) {
            for (int index = 0; index < colors.length; index++) {
                // Only the original alpha byte is kept. For example, alpha 0x80000000 with a biome
                // colour of 0x00AABBCC gives 0x80AABBCC.
                int alpha = colors[index] & 0xFF000000;
                float localX = quad.getX(index);
                float localZ = quad.getZ(index);
                int biomeColor = ExperimentalLavaNoiseTint.biomeLavaColorAt(slice, pos, pos.getX() + localX, pos.getZ() + localZ);
                colors[index] = alpha | biomeColor;
            }
        } else {
            ExperimentalLavaNoiseTint.applyArgb(slice, pos, fluidState, colors);
        }
        if (ExperimentalBiomeColorNoise.isPerVertexWaterNoiseActive()) {
            for (int index = 0; index < colors.length; index++) {
                int alpha = colors[index] & 0xFF000000;
                float localX = quad.getX(index);
                float localZ = quad.getZ(index);
                // The noise gets only the RGB bits, and its result is ORed back under the
                // preserved alpha.
                colors[index] = alpha | ExperimentalBiomeColorNoise.applyWaterAt(slice, pos, pos.getX() + localX, pos.getZ() + localZ, colors[index] & 0x00FFFFFF);
            }
        }
        double magnitude = BloomSelectionState.getFluidWaterCloudiness();
        if (BloomSelectionState.isFluidWaterCloudinessEncoded()) {
            // When cloudiness is encoded, every vertex gets the same alpha byte, derived from the
            // magnitude and shifted into bits 24 to 31, replacing the vanilla transparency while
            // RGB is kept.
            int alpha = ExperimentalWaterCloudiness.encodedAlphaByte(magnitude) << 24;
            for (int index = 0; index < colors.length; index++) {
                colors[index] = alpha | (colors[index] & 0x00FFFFFF);
            }
        }
    }
}
