// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance (not served): only the members this mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: which event, where, how loud, and how it fades with distance. */
public interface SoundInstance {
	static RandomSource createUnseededRandom() {
		return RandomSource.create();
	}

	/** The id of the sound event. */
	Identifier getIdentifier();

	SoundSource getSource();

	boolean isLooping();

	boolean isRelative();

	int getDelay();

	float getVolume();

	float getPitch();

	double getX();

	double getY();

	double getZ();

	Attenuation getAttenuation();

	default boolean canStartSilent() {
		return false;
	}

	default boolean canPlaySound() {
		return true;
	}

	enum Attenuation {
		NONE,
		LINEAR
	}
}
