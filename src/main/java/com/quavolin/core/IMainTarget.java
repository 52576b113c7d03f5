/*
 * Extra operations for the main render target: ids, clearing, freeing and filtering of its bloom
 * and rim-mask textures, and two-step buffer creation.
 */
package com.quavolin.core;

public interface IMainTarget {

	int shine$getColorBloomTextureId();
	int shine$getColorRimMaskTextureId();

	void shine$clearBloomTexture(boolean isOnMac);
	void shine$clearRimMaskTexture(boolean isOnMac);
	void shine$destroyBloomTextureBuffers();

	void shine$setBloomFilterMode(int filterMode);

	void shine$createBuffersHead(int width, int height, boolean isOnMac);

	void shine$createBuffersTail(int width, int height, boolean isOnMac);
}
