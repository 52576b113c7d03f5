// Stand-in for Minecraft's net.minecraft.client.renderer.EndFlashState (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.util.Mth;

/** The End sky flash: intensity rises and falls over a flash's duration. */
public class EndFlashState {
	private long flashStart = -1L;
	private int duration;
	private float intensity;
	private float oldIntensity;

	public void start(long gameTime, int duration) {
		this.flashStart = gameTime;
		this.duration = duration;
	}

	/** Advances the flash to the given game time. */
	public void tick(long gameTime) {
		this.oldIntensity = this.intensity;
		if (this.flashStart < 0L || this.duration <= 0 || gameTime - this.flashStart >= this.duration) {
			this.intensity = 0.0F;
			return;
		}
		float progress = (float) (gameTime - this.flashStart) / this.duration;
		this.intensity = Mth.sin(progress * (float) Math.PI);
	}

	public float getIntensity(float partialTick) {
		return Mth.lerp(partialTick, this.oldIntensity, this.intensity);
	}
}
