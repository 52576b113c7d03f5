/*
 * Empty pseudo mixin on the quad particle renderer's buffer cache; @Pseudo lets Mixin skip it if
 * that class is absent.
 */
package com.quavolin.mixin.client.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer$ParticleBufferCache")
public interface ParticleBufferCacheAccessor {
}
