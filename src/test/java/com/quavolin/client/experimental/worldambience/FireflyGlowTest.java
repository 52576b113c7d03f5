package com.quavolin.client.experimental.worldambience;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.BloomMod;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every particle carries a bloom type id (ParticleBloomStateMixin in the game, the host's Particle
 * here), so a firefly draws its glow and then its full-bright core.
 */
class FireflyGlowTest {
	@TempDir
	static Path gameDir;

	@Test
	void aFireflyDrawsItsGlowAndThenItsCore() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		host.tick();
		Particle firefly = host.client.particleEngine.createParticle(BloomMod.WORLD_AMBIENCE_FIREFLY_PARTICLE, 0.5, 66.0, 0.5, 0.0, 0.0, 0.0);
		firefly.tick();
		QuadParticleRenderState state = new QuadParticleRenderState();
		((SingleQuadParticle) firefly).extract(state, host.client.gameRenderer.mainCamera(), 0.0F);
		assertEquals(2, state.particleCount());
	}
}
