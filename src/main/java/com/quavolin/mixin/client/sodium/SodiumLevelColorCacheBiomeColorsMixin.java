/*
 * Rewrites two arguments of Sodium's LevelColorCache. The blend radius passed to its constructor
 * is replaced with EnhancedBiomeBlend.effectiveRadius of that radius. Each ColorResolver passed to
 * updateColorBuffers is wrapped by EnhancedBiomeBlend using the client's current level.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.render.EnhancedBiomeBlend;

import net.caffeinemc.mods.sodium.client.world.biome.LevelColorCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = LevelColorCache.class, remap = false)
public abstract class SodiumLevelColorCacheBiomeColorsMixin {
    /**
     * This constructor-argument hook is static because it runs before the instance exists.
     */
    @ModifyVariable(
            method = "<init>",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0
    )
    private static int shine$enhancedBlendRadius(int blendRadius) {
        return EnhancedBiomeBlend.effectiveRadius(blendRadius);
    }

    @ModifyVariable(
            method = "updateColorBuffers",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0
    )
    private ColorResolver shine$blendConfiguredSourceColors(ColorResolver source) {
        Minecraft client = Minecraft.getInstance();
        // With no client or no loaded level, null is what gets passed on to wrap.
        ClientLevel level = client == null ? null : client.level;
        return EnhancedBiomeBlend.wrap(level, 0, source);
    }
}
