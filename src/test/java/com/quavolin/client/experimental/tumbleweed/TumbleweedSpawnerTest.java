/*
 * Boots a host, turns on tumbleweeds with a cap of 3 and a density of 12, and lays a 129x129 sand
 * floor at y 63. It ticks first in the starting biome, where nothing may appear, and then in a
 * desert. The count of tumbleweeds comes from the level's added-particle list, while the cap is
 * checked on TumbleweedParticle's live count after each tick. The test also expects a played sound
 * whose path starts with tumbleweed_hit_ and a live TumbleweedParticle in the engine.
 */
package com.quavolin.client.experimental.tumbleweed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tumbleweeds: they roll in from upwind over desert sand, bounce with their hit sounds, and stay under the cap. */
class TumbleweedSpawnerTest {
	@TempDir
	static Path gameDir;

	static long tumbleweeds(ExampleHost host) {
		// Compares the options by identity with the registered tumbleweed particle, and counts
		// every add since the level began, not just recent ones.
		return host.client.level.addedParticles.stream().filter(particle -> particle.options() == BloomMod.WORLD_AMBIENCE_TUMBLEWEED_PARTICLE).count();
	}

	@Test
	void aDesertGetsRollingTumbleweedsAndOtherBiomesNone() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.worldAmbienceTumbleweedsEnabled = true;
		config.worldAmbienceTumbleweedCap = 3;
		config.worldAmbienceTumbleweedDensity = 12.0;
		ExperimentalConfigManager.setAndSave(config);
		host.handle("fill -64 63 -64 64 63 64 minecraft:sand");

		for (int i = 0; i < 100; i++) {
			host.tick();
		}
		// No tumbleweed may be added in the first 100 ticks, before the biome is switched to
		// desert.
		assertEquals(0, tumbleweeds(host), "plains");

		host.handle("biome minecraft:desert");
		for (int i = 0; i < 200; i++) {
			host.tick();
			// Checked after every tick, so exceeding the cap of 3 even once fails the test.
			assertTrue(TumbleweedParticle.activeCount() <= 3);
		}
		assertTrue(tumbleweeds(host) >= 3);
		assertTrue(host.client.getSoundManager().played.stream().anyMatch(sound -> sound.getIdentifier().getPath().startsWith("tumbleweed_hit_")));
		assertTrue(host.client.particleEngine.getParticles().stream().anyMatch(particle -> particle instanceof TumbleweedParticle));
	}
}
