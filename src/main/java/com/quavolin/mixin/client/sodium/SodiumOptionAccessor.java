/*
 * Exposes the id field of Sodium's Option through a Mixin-generated getter, which the
 * fog-occlusion hook uses to recognise its option.
 */
package com.quavolin.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Option.class, remap = false)
public interface SodiumOptionAccessor {
    @Accessor("id")
    Identifier shine$getId();
}
