// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance (not served): a sound updated every tick while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
	boolean isStopped();

	void tick();
}
