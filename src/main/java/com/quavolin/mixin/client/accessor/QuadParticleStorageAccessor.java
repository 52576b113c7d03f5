package com.quavolin.mixin.client.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the packed per-particle arrays of one layer's storage in QuadParticleRenderState. The
 * arrays are returned as they are, so sorting them in place reorders the particles.
 */
@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.state.level.QuadParticleRenderState$Storage")
public interface QuadParticleStorageAccessor {
    @Accessor("floatValues")
    float[] shine$getFloatValues();

    @Accessor("intValues")
    int[] shine$getIntValues();

    /**
     * The number of particles stored, which can be less than the arrays hold.
     */
    @Accessor("particleCount")
    int shine$getParticleCount();
}
