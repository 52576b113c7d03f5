// Stand-in for Minecraft's net.minecraft.client.sounds.SoundBufferLibrary (not served): only the members this mod uses.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/** Opens audio streams by sound file id from sources a host registers (there are no sound files here). */
public class SoundBufferLibrary {
	private final Map<Identifier, Supplier<AudioStream>> sources = new HashMap<>();

	public void register(Identifier id, Supplier<AudioStream> source) {
		sources.put(id, source);
	}

	/** The stream for {@code id}, or a future failed with FileNotFoundException-like state if unknown. */
	public CompletableFuture<AudioStream> getStream(Identifier id, boolean repeatInstantly) {
		Supplier<AudioStream> source = sources.get(id);
		if (source == null) return CompletableFuture.failedFuture(new java.io.FileNotFoundException(String.valueOf(id)));
		return CompletableFuture.completedFuture(source.get());
	}
}
