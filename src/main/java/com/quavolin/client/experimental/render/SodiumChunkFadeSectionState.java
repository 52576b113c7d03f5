/*
 * Lets callers ask a render section whether it has displayed terrain.
 */
package com.quavolin.client.experimental.render;

public interface SodiumChunkFadeSectionState {
	boolean shine$hasDisplayedTerrain();
}
