// Stand-in for Minecraft's com.mojang.blaze3d.audio.Channel (not served): only the members this mod uses.
package com.mojang.blaze3d.audio;

/** An audio source id holder (no OpenAL calls). */
public class Channel {
	private final int source;
	private boolean destroyed;

	public Channel(int source) {
		this.source = source;
	}

	public int source() {
		return this.source;
	}

	public void destroy() {
		this.destroyed = true;
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}
}
