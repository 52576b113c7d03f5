/*
 * Declares one method that applies a low-pass amount to a given sound instance.
 */
package com.quavolin.client.experimental.sound;

import net.minecraft.client.resources.sounds.SoundInstance;

public interface SoundEngineLowPassAccess {
    void shine$setLowPass(SoundInstance sound, float amount);
}
