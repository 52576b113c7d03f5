// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance (not served): only the members this mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A one-shot sound with fixed values. */
public class SimpleSoundInstance extends AbstractSoundInstance {
	public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
		this(sound, source, volume, pitch, random, false, 0, Attenuation.LINEAR, x, y, z, false);
	}

	public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay,
			Attenuation attenuation, double x, double y, double z, boolean relative) {
		super(sound, source, random);
		this.volume = volume;
		this.pitch = pitch;
		this.looping = looping;
		this.delay = delay;
		this.attenuation = attenuation;
		this.x = x;
		this.y = y;
		this.z = z;
		this.relative = relative;
	}

	/** A UI sound (not placed in the world) at volume 0.25. */
	public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
		return forUI(sound.value(), pitch, 0.25F);
	}

	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
		return forUI(sound, pitch, 0.25F);
	}

	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
		return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch, SoundInstance.createUnseededRandom(), false, 0, Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
	}
}
