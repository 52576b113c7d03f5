/*
 * Checks where and when the atmospheric particle effects spawn, by running client ticks and
 * counting the particles of each type that the level recorded as added during them. Every effect
 * is switched on once at boot, and both tests share that config, so a test that turns one off
 * turns it back on. Dimension, biome and player position change through host commands between
 * counts.
 */
package com.quavolin.client.experimental.fogfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fog, mist, Nether rays, cave dust and amethyst sparkles, spawned by the client ticks where their world calls for them. */
class AtmosphericParticlesTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		// The 8-block sparkle range is what the two amethyst placements are checked against: the
		// far cluster must give nothing and the near one must sparkle.
		configure(config -> {
			config.fogFxEnabled = true;
			config.mistEnabled = true;
			config.netherRaysEnabled = true;
			config.caveDustEnabled = true;
			config.amethystSparkleEnabled = true;
			config.amethystSparkleSpawnRange = 8.0;
		});
	}

	/**
	 * Edits the config object returned by get in place and saves it, so a change lasts for the
	 * rest of the class.
	 */
	static void configure(Consumer<ExperimentalConfig> edit) {
		ExperimentalConfig config = ExperimentalConfigManager.get();
		edit.accept(config);
		ExperimentalConfigManager.setAndSave(config);
	}

	/** Runs the ticks and counts the particles of that type they added. */
	static long spawnedDuring(int ticks, String particle) {
		// Taking the list size before the ticks lets the count cover only the particles these
		// ticks added.
		int from = host.client.level.addedParticles.size();
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		var added = host.client.level.addedParticles;
		return added.subList(from, added.size()).stream()
			.filter(p -> BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType()).equals(Identifier.parse(particle))).count();
	}

	@Test
	void eachDustAndFogFollowsItsDimensionAndPlace() {
		host.setDimension(Level.OVERWORLD);
		assertTrue(spawnedDuring(100, "shine:fog_fx") > 0);
		assertTrue(spawnedDuring(100, "shine:mist") > 0);
		assertEquals(0, spawnedDuring(100, "shine:nether_rays"));

		host.setDimension(Level.NETHER);
		assertTrue(spawnedDuring(300, "shine:nether_rays") > 0);

		host.setDimension(Level.OVERWORLD);
		host.handle("biome minecraft:deep_dark");
		// The player is moved down to y 20 in a deep dark biome, where cave dust must appear.
		host.handle("player 0.5 20 0.5");
		assertTrue(spawnedDuring(100, "shine:cave_dust") > 0);

		// With fog off, no fog particles may appear. Fog is turned back on afterwards so the
		// shared config is left as boot set it.
		configure(config -> config.fogFxEnabled = false);
		host.setDimension(Level.OVERWORLD);
		assertEquals(0, spawnedDuring(100, "shine:fog_fx"));
		configure(config -> config.fogFxEnabled = true);
	}

	@Test
	void amethystSparklesOnlyWithinTheirRangeAndCap() {
		host.setDimension(Level.OVERWORLD);
		host.client.level.setBlock(new BlockPos(14, 64, 14), Blocks.AMETHYST_CLUSTER.defaultBlockState(), 3);
		assertEquals(0, spawnedDuring(100, "shine:amethyst_sparkle"));

		host.setDimension(Level.OVERWORLD);
		host.client.level.setBlock(new BlockPos(2, 64, 1), Blocks.AMETHYST_CLUSTER.defaultBlockState(), 3);
		assertTrue(spawnedDuring(100, "shine:amethyst_sparkle") > 0);

		// The cap bounds the live sparkles, however dense the spawning.
		configure(config -> {
			config.amethystSparkleParticleCap = 2;
			config.amethystSparkleDensity = 20.0;
		});
		// Live sparkles in the particle engine are counted each tick instead of added ones,
		// because new sparkles keep being added as old ones expire. The peak over 100 ticks must
		// be exactly 2, so the cap is both reached and never passed.
		long most = 0;
		for (int i = 0; i < 100; i++) {
			host.tick();
			most = Math.max(most, host.client.particleEngine.getParticles().stream()
				.filter(p -> p.getClass().getSimpleName().equals("AmethystSparkleParticle")).count());
		}
		assertEquals(2, most);
	}
}
