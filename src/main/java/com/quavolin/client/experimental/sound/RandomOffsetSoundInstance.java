/*
 * Lets a Fabric sound instance start partway through its audio. The implementer supplies an offset
 * in seconds, and the default getAudioStream wraps the loaded stream in OffsetAudioStream once it
 * completes.
 */
package com.quavolin.client.experimental.sound;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

public interface RandomOffsetSoundInstance extends FabricSoundInstance {
    double shine$startOffsetSeconds();

    @Override
    default CompletableFuture<AudioStream> getAudioStream(
            SoundBufferLibrary library,
            Identifier identifier,
            boolean looping
    ) {
        CompletableFuture<AudioStream> stream = FabricSoundInstance.super.getAudioStream(library, identifier, looping);
        double startOffsetSeconds = shine$startOffsetSeconds();
        // Zero or negative offsets return the loaded stream unwrapped.
        if (startOffsetSeconds <= 0.0) {
            return stream;
        }
        return stream.thenApply(audioStream -> new OffsetAudioStream(audioStream, startOffsetSeconds));
    }
}
