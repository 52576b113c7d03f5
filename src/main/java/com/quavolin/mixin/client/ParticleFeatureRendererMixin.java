/*
 * Declares an empty pseudo mixin on the particle feature renderer, which changes nothing and
 * tolerates the target class being absent.
 */
package com.quavolin.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.feature.ParticleFeatureRenderer")
public abstract class ParticleFeatureRendererMixin {
}
