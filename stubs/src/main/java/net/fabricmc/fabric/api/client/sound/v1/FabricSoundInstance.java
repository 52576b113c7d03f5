// Stand-in for Fabric API's net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.sound.v1;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

/** Lets a sound instance choose the audio stream it plays. */
public interface FabricSoundInstance {
	/** By default the library's stream for {@code id}. */
	default CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary loader, Identifier id, boolean repeatInstantly) {
		return loader.getStream(id, repeatInstantly);
	}
}
