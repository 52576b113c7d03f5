/*
 * Checks that client ticks spawn the lava steam, ember and plate particle types over an exposed
 * lava pool, and spawn none without lava. One host is booted for the class with all three effects
 * saved on. Each test resets the overworld, may place lava, and then counts the new particles with
 * spawnedDuring.
 */
package com.quavolin.client.experimental.lavaparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lava steam, embers and floating plates, spawned by the client ticks over exposed lava near the player. */
class LavaEffectsTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		// Set before the host boots, so the game directory is this class's JUnit temp directory.
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.lavaSteamEnabled = true;
		config.lavaEmbersEnabled = true;
		config.lavaPlateEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	/** The particles of each type the ticks added. */
	static Map<String, Integer> spawnedDuring(int ticks) {
		// The list size is recorded before ticking so entries added earlier are skipped and only
		// these ticks' particles are counted.
		int from = host.client.level.addedParticles.size();
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		Map<String, Integer> counts = new TreeMap<>();
		var added = host.client.level.addedParticles;
		for (var particle : added.subList(from, added.size())) {
			// Keys are registry paths without their namespace. merge adds one per particle, and
			// the TreeMap keeps names sorted in failure messages.
			counts.merge(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.options().getType()).getPath(), 1, Integer::sum);
		}
		return counts;
	}

	@Test
	void aLavaPoolNearThePlayerSteamsSpitsAndGrowsPlates() {
		host.setDimension(Level.OVERWORLD);
		for (int x = 3; x <= 5; x++) {
			for (int z = 3; z <= 5; z++) {
				// Nine lava blocks at y 63 make a 3 by 3 pool over x and z 3 to 5.
				host.client.level.setBlock(new BlockPos(x, 63, z), Blocks.LAVA.defaultBlockState(), 3);
			}
		}
		// The three assertions only ask for each type to appear at least once, so a long run of
		// ticks is used.
		Map<String, Integer> spawned = spawnedDuring(300);
		assertTrue(spawned.containsKey("lava_steam"), spawned::toString);
		assertTrue(spawned.containsKey("lava_ember"), spawned::toString);
		assertTrue(spawned.containsKey("lava_plate"), spawned::toString);
	}

	@Test
	void noLavaMeansNoLavaParticles() {
		host.setDimension(Level.OVERWORLD);
		Map<String, Integer> spawned = spawnedDuring(200);
		// Only paths starting with lava_ count, so other particle types in the world cannot fail
		// the check.
		assertEquals(0, spawned.keySet().stream().filter(name -> name.startsWith("lava_")).count(), spawned::toString);
	}
}
