package com.quavolin.client.selection;

/**
 * Added to every particle: the registry id of the particle type it was created for, so its bloom
 * source strength can be looked up per type. Particles created without a registered type carry "".
 */
public interface BloomParticleInfo {
    String shine$getParticleTypeId();

    void shine$setParticleTypeId(String particleTypeId);
}
