// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (not served): only the members this mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound the sound manager ticks while it plays, until it {@link #stop()}s itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
	private boolean stopped;

	protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
		super(sound, source, random);
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	protected final void stop() {
		stopped = true;
		looping = false;
	}
}
