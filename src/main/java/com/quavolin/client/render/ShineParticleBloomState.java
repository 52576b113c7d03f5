/*
 * Lets a particle carry and expose its own bloom source strength.
 */
package com.quavolin.client.render;

public interface ShineParticleBloomState {

	double shine$getBloomSourceStrength();

	void shine$setBloomSourceStrength(double sourceStrength);
}
