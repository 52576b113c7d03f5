/*
 * Lets the held-light manager change block light emission on the client. After the light engine
 * computes a block's emission, the manager maps the packed position and that value to an adjusted
 * level.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.coloredlight.DynamicHeldLightManager;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockLightEngine.class)
public abstract class DynamicHeldLightBlockLightEngineMixin {
    @Inject(method = "getEmission", at = @At("RETURN"), cancellable = true)
    private void shine$heldDynamicLightEmission(long packedPos, BlockState state,
            CallbackInfoReturnable<Integer> cir) {
        if (!DynamicHeldLightManager.shouldApplyClientEmission()) return;
        int adjustedEmission = DynamicHeldLightManager.adjustedEmissionAt(packedPos, cir.getReturnValue());
        // The return value is replaced only when it differs, so otherwise the vanilla result
        // stands untouched.
        if (adjustedEmission != cir.getReturnValue()) {
            cir.setReturnValue(adjustedEmission);
        }
    }
}
