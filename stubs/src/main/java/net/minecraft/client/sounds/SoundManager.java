// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager (not served): only the members this mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Plays sounds through its {@link SoundEngine} and records them: {@link #played} lists every sound
 * asked to play, {@link #stopped} every sound asked to stop, in order.
 */
/*
 * The mod's SoundManagerAccessor mixin is not applied here (no mixin runtime), so this stand-in
 * implements the accessor itself, as the applied mixin would.
 */
public class SoundManager implements com.quavolin.mixin.client.accessor.SoundManagerAccessor {
	private final SoundEngine soundEngine = new SoundEngine();
	private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
	public final List<SoundInstance> played = new ArrayList<>();
	public final List<SoundInstance> stopped = new ArrayList<>();

	public void play(SoundInstance sound) {
		played.add(sound);
		soundEngine.play(sound);
	}

	public void stop(SoundInstance sound) {
		stopped.add(sound);
		soundEngine.stop(sound);
	}

	public void stop() {
		soundEngine.stopAll();
	}

	public boolean isActive(SoundInstance sound) {
		return soundEngine.isActive(sound);
	}

	/** Ticks the playing sounds. */
	public void tick() {
		soundEngine.tick();
	}

	public SoundBufferLibrary getSoundBuffers() {
		return soundBuffers;
	}

	@Override
	public SoundEngine shine$getSoundEngine() {
		return soundEngine;
	}
}
