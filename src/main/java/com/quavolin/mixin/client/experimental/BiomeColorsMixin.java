/*
 * Post-processes the four biome average color lookups for grass, foliage, dry foliage and water.
 * Each hook lets vanilla compute its blended color, then passes the level, the position, that
 * color and a Target constant to ExperimentalBiomeColorResolver.resolve, and returns the
 * resolver's result in place of the vanilla value. The Target constant is the only argument that
 * differs between the four hooks.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.ExperimentalBiomeColorResolver;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BiomeColors.class)
public abstract class BiomeColorsMixin {
    /**
     * RETURN lets vanilla finish its averaging first, so the resolver always receives the computed
     * color as input; cancellable is what permits setReturnValue.
     */
    @Inject(method = "getAverageGrassColor", at = @At("RETURN"), cancellable = true)
    private static void shine$grassColor(
        BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir
    ) {
        cir.setReturnValue(ExperimentalBiomeColorResolver.resolve(
            level, pos, cir.getReturnValue(), ExperimentalBiomeColorResolver.Target.GRASS
        ));
    }

    /**
     * Same pattern as the grass hook, with FOLIAGE as the target.
     */
    @Inject(method = "getAverageFoliageColor", at = @At("RETURN"), cancellable = true)
    private static void shine$foliageColor(
        BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir
    ) {
        cir.setReturnValue(ExperimentalBiomeColorResolver.resolve(
            level, pos, cir.getReturnValue(), ExperimentalBiomeColorResolver.Target.FOLIAGE
        ));
    }

    @Inject(method = "getAverageDryFoliageColor", at = @At("RETURN"), cancellable = true)
    private static void shine$dryFoliageColor(
        BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir
    ) {
        cir.setReturnValue(ExperimentalBiomeColorResolver.resolve(
            level, pos, cir.getReturnValue(), ExperimentalBiomeColorResolver.Target.DRY_FOLIAGE
        ));
    }

    /**
     * Water runs through the same resolver call with the WATER target.
     */
    @Inject(method = "getAverageWaterColor", at = @At("RETURN"), cancellable = true)
    private static void shine$waterColor(
        BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir
    ) {
        cir.setReturnValue(ExperimentalBiomeColorResolver.resolve(
            level, pos, cir.getReturnValue(), ExperimentalBiomeColorResolver.Target.WATER
        ));
    }
}
