/*
 * After Sodium's foliage provider returns its colour, a BlockState argument is passed with the
 * level slice, position and that colour to ExperimentalLeafBlockColorResolver. The resolved colour
 * replaces the return value.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.render.ExperimentalLeafBlockColorResolver;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies Bloom foliage resolving to Sodium's foliage colour provider.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.model.color.DefaultColorProviders$FoliageColorProvider", remap = false)
public abstract class SodiumFoliageColorProviderMixin {
	@Inject(method = "getColor", at = @At("RETURN"), cancellable = true, require = 0)
	private void shine$applyLeafBlockColor(LevelSlice level, Object state, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
		if (state instanceof BlockState blockState) {
			int resolved = ExperimentalLeafBlockColorResolver.resolve(level, pos, blockState, cir.getReturnValue());
			// Alpha is forced to opaque; for example, a resolved 0x3A7F22 becomes 0xFF3A7F22.
			cir.setReturnValue(0xFF000000 | resolved);
		}
	}
}
