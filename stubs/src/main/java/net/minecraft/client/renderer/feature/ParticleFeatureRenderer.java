// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ParticleFeatureRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer.feature;

/** Draws the particles of a frame (through {@link QuadParticleFeatureRenderer} for quad particles). */
public class ParticleFeatureRenderer {
	private final QuadParticleFeatureRenderer quadParticleFeatureRenderer = new QuadParticleFeatureRenderer();
}
