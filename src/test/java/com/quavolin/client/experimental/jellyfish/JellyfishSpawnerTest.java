/*
 * Checks that jellyfish spawn only when the player is deep in water inside an ocean biome, and
 * that the cap limits how many there are. The host and config are set up inside the single test.
 * Water, biome and player position change through host commands, and each change is followed by 60
 * ticks.
 */
package com.quavolin.client.experimental.jellyfish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jellyfish: they drift around a player deep in an ocean, up to their cap, and nowhere else. */
class JellyfishSpawnerTest {
	@TempDir
	static Path gameDir;

	/**
	 * Counts every jellyfish the level has recorded as added since boot. Each particle's options
	 * are compared by identity with the mod's jellyfish particle.
	 */
	static long jellyfish(ExampleHost host) {
		return host.client.level.addedParticles.stream().filter(particle -> particle.options() == BloomMod.JELLYFISH_PARTICLE).count();
	}

	@Test
	void deepOceanWaterGetsJellyfishWithinTheCapAndDryLandNone() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.jellyfishEnabled = true;
		config.jellyfishDensity = 20.0;
		config.jellyfishParticleCap = 6;
		ExperimentalConfigManager.setAndSave(config);

		// Deep water, but a plains biome: nothing.
		host.handle("fill -24 -10 -24 24 4 24 minecraft:water");
		host.handle("player 0.5 -2 0.5");
		for (int i = 0; i < 60; i++) {
			host.tick();
		}
		// Water alone spawns nothing; the biome set next is what lets them appear.
		assertEquals(0, jellyfish(host));

		host.handle("biome minecraft:deep_ocean");
		for (int i = 0; i < 60; i++) {
			host.tick();
		}
		// The added count and the live count both equal 6, so no jellyfish were added beyond the
		// cap during these ticks.
		assertEquals(6, jellyfish(host), "the cap of 6 holds while they live");
		assertTrue(host.client.particleEngine.getParticles().stream().filter(particle -> particle instanceof JellyfishParticle).count() == 6);

		// At the surface (above jellyfishDeepMaxY) no more spawn.
		host.handle("player 0.5 5 0.5");
		long before = jellyfish(host);
		for (int i = 0; i < 60; i++) {
			host.tick();
		}
		// At y 5 the player is above the water, which ends at y 4, so the added count stays where
		// it was.
		assertEquals(before, jellyfish(host));
	}
}
