/*
 * Changes ClientLevel.calculateBlockTint at two points: the incoming color resolver is swapped for
 * EnhancedBiomeBlend's wrapper, and an int local is swapped as it is stored.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.EnhancedBiomeBlend;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelBiomeColorsMixin {
    /**
     * argsOnly with ordinal 0 picks the first ColorResolver parameter and rewrites it before the
     * method body reads it.
     */
    @ModifyVariable(method = "calculateBlockTint", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private ColorResolver shine$blendConfiguredSourceColors(ColorResolver value) {
        return EnhancedBiomeBlend.wrap((ClientLevel) (Object) this, 0, value);
    }

    /**
     * STORE with ordinal 0 targets the first int local written in calculateBlockTint and replaces
     * its value with effectiveRadius's result.
     */
    @ModifyVariable(method = "calculateBlockTint", at = @At("STORE"), ordinal = 0)
    private int shine$enhancedBlendRadius(int vanillaRadius) {
        return EnhancedBiomeBlend.effectiveRadius(vanillaRadius);
    }
}
