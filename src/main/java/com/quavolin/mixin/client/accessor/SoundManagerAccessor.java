/*
 * Gives callers the sound engine held by a SoundManager instance, through a Mixin-generated getter
 * on its private field.
 */
package com.quavolin.mixin.client.accessor;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine shine$getSoundEngine();
}
