// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine (not served): only the members this mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Keeps the playing sounds, each on its own channel handle; ticks the tickable ones and releases the
 * channels of sounds that stopped. No audio is output.
 */
/*
 * The mod's SoundEngineLowPassMixin is not applied here (no mixin runtime), so this stand-in
 * implements its interface as the applied mixin would: it runs the mixin's own method, with the
 * mixin's @Shadow field bound to this engine's channels.
 */
public class SoundEngine implements com.quavolin.client.experimental.sound.SoundEngineLowPassAccess {
	private final ChannelAccess channelAccess = new ChannelAccess();
	private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
	private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
	private final com.quavolin.mixin.client.experimental.SoundEngineLowPassMixin lowPassMixin =
		new com.quavolin.mixin.client.experimental.SoundEngineLowPassMixin() {};

	public SoundEngine() {
		try {
			java.lang.reflect.Field shadow = com.quavolin.mixin.client.experimental.SoundEngineLowPassMixin.class.getDeclaredField("instanceToChannel");
			shadow.setAccessible(true);
			shadow.set(lowPassMixin, instanceToChannel);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/** Starts a sound (one that cannot play, or is silent and may not start silent, is dropped). */
	public void play(SoundInstance sound) {
		if (!sound.canPlaySound()) return;
		if (sound.getVolume() <= 0.0F && !sound.canStartSilent()) return;
		instanceToChannel.put(sound, channelAccess.createHandle());
		if (sound instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
	}

	public void stop(SoundInstance sound) {
		ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
		if (handle != null) handle.release();
		tickingSounds.remove(sound);
	}

	public void stopAll() {
		for (ChannelAccess.ChannelHandle handle : instanceToChannel.values()) handle.release();
		instanceToChannel.clear();
		tickingSounds.clear();
	}

	public boolean isActive(SoundInstance sound) {
		ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
		return handle != null && !handle.isStopped();
	}

	/** Ticks the tickable sounds, then drops those that stopped (non-looping sounds end after their tick). */
	public void tick() {
		for (TickableSoundInstance sound : new ArrayList<>(tickingSounds)) {
			if (!sound.isStopped()) sound.tick();
			if (sound.isStopped()) stop(sound);
		}
	}

	@Override
	public void shine$setLowPass(SoundInstance sound, float amount) {
		lowPassMixin.shine$setLowPass(sound, amount);
	}
}
