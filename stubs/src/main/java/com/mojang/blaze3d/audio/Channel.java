// Stand-in for Minecraft's com.mojang.blaze3d.audio.Channel (not served): only the members this mod uses.
package com.mojang.blaze3d.audio;

/** An audio source id holder (no OpenAL calls). */
/*
 * The mod's ChannelLowPassMixin is not applied here (no mixin runtime), so this stand-in implements
 * its interface itself, as the applied mixin would; it holds the amount (0..1) instead of setting an
 * OpenAL filter.
 */
public class Channel implements com.quavolin.client.experimental.sound.LowPassAudioChannel {
	private final int source;
	private boolean destroyed;
	private float lowPass;

	public Channel(int source) {
		this.source = source;
	}

	public int source() {
		return this.source;
	}

	public void destroy() {
		this.destroyed = true;
	}

	@Override
	public void shine$setLowPass(float amount) {
		this.lowPass = Math.max(0.0F, Math.min(1.0F, amount));
	}
}
