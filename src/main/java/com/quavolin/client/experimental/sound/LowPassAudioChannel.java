/*
 * Declares one method that sets a low-pass amount on an audio channel.
 */
package com.quavolin.client.experimental.sound;

public interface LowPassAudioChannel {
    void shine$setLowPass(float amount);
}
