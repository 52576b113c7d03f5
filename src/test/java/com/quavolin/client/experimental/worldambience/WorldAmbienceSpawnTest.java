/*
 * Boots one host whose output is captured in OUT, then enables twelve ambience and leaf features
 * by reflection on the config's public boolean fields. Before each test it rebuilds a grass meadow
 * with two groups of oak leaves, in a clear forest overworld. tick records the sizes of the
 * level's added-particle list and the sound manager's played list, runs the ticks, and returns one
 * set that holds the new particle type paths and the new sound paths prefixed with "sound ". Tests
 * set the time, weather or dimension with host commands, tick, and assert which names appear or
 * stay absent.
 */
package com.quavolin.client.experimental.worldambience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ambience spawner, run by the client tick, fills a world with creatures by biome, time and weather. */
class WorldAmbienceSpawnTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;
	/**
	 * Holds everything the host prints; being static and never cleared, it accumulates over all
	 * tests in the class.
	 */
	static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	@BeforeAll
	static void boot() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(new PrintStream(OUT, true, StandardCharsets.UTF_8));
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		for (String field : new String[] {"worldAmbienceBirdsEnabled", "worldAmbienceButterfliesEnabled", "worldAmbienceGooseFlocksEnabled",
			"worldAmbienceImportEnabled", "worldAmbienceFirefliesEnabled", "worldAmbiencePollenEnabled", "worldAmbienceWindGustsEnabled",
			"worldAmbienceLightRaysEnabled", "worldAmbienceDistantLightRaysEnabled", "passiveLeavesEnabled", "fallingLeavesEnabled",
			"leafGustBurstsEnabled"}) {
			// getField finds only public fields, and setBoolean fails on a non-boolean field, so a
			// misspelled or retyped option fails the boot instead of being silently skipped.
			ExperimentalConfig.class.getField(field).setBoolean(config, true);
		}
		config.worldAmbienceDistantLightRayWorldHeight = 160.0;
		// With the flock sound chance at 1.0, the morning test can require geese_continuous among
		// the sounds.
		config.worldAmbienceGooseFlockSoundChance = 1.0;
		// The default call interval is 8..18 s; a short one lets the 200-tick morning hear a bird.
		config.worldAmbienceBirdCallMinSeconds = 1.0;
		config.worldAmbienceBirdCallMaxSeconds = 1.0;
		ExperimentalConfigManager.setAndSave(config);
	}

	/** A wide meadow with a small canopy near the player and a hedge of perches farther out. */
	@BeforeEach
	void world() {
		// Runs before every test, so a dimension, time, weather or extra canopy left by one test
		// does not carry into the next.
		run("dimension minecraft:overworld", "fill -64 63 -64 64 63 64 minecraft:grass_block", "fill 4 70 4 14 70 14 minecraft:oak_leaves",
			"fill 40 64 -20 48 66 20 minecraft:oak_leaves", "biome minecraft:forest", "weather clear");
	}

	static void run(String... lines) {
		for (String line : lines) {
			host.handle(line);
		}
	}

	/** Runs ticks and returns the particle types and sounds made meanwhile. */
	static Set<String> tick(int ticks) {
		// Read once before ticking, so the sizes and sublists below all refer to this level's
		// list.
		ClientLevel level = host.client.level;
		int particles = level.addedParticles.size();
		int sounds = host.client.getSoundManager().played.size();
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		Set<String> made = new TreeSet<>();
		// Both sublists start at the sizes taken before ticking, so only what these ticks made is
		// named, and the set keeps one entry however often a type repeats.
		for (ClientLevel.AddedParticle particle : level.addedParticles.subList(particles, level.addedParticles.size())) {
			made.add(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.options().getType()).getPath());
		}
		for (SoundInstance sound : host.client.getSoundManager().played.subList(sounds, host.client.getSoundManager().played.size())) {
			// The "sound " prefix keeps sound paths apart from particle paths in the one set.
			made.add("sound " + sound.getIdentifier().getPath());
		}
		return made;
	}

	@Test
	void aSunnyForestMorningHasBirdsButterfliesGeesePollenLeavesAndLightRays() {
		run("time 3000");
		// 200 ticks at time 3000; with the bird call interval fixed at 1 s, at least one call
		// falls inside the run.
		Set<String> made = tick(200);
		for (String expected : new String[] {"world_ambience_bird", "world_ambience_butterfly", "world_ambience_goose",
			"world_ambience_pollen", "world_ambience_wind_gust", "world_ambience_leaf",
			"world_ambience_light_ray", "world_ambience_distant_light_ray", "sound bird_continuous", "sound geese_continuous"}) {
			assertTrue(made.contains(expected), expected + " missing from " + made);
		}
		assertFalse(made.contains("world_ambience_firefly"), made.toString());
		// The spawned particles really live in the particle engine, made by the registered providers.
		assertTrue(host.client.particleEngine.getParticles().stream().anyMatch(particle -> particle.getClass().getEnclosingClass() == WorldAmbienceParticle.class));
		// The frame's hinged-wing pass and the late pass after the clouds draw them without failing.
		host.frame();
		WorldAmbienceParticle.renderLateParticlesAfterClouds(host.client.getMainRenderTarget());
	}

	@Test
	void nightBringsFirefliesAndRainGroundsButterfliesAndLightRays() {
		// A saved config drops any flock cooldown, so geese would fly at once if allowed.
		ExperimentalConfigManager.setAndSave(ExperimentalConfigManager.get().copy());
		run("time 18000");
		Set<String> night = tick(100);
		assertTrue(night.contains("world_ambience_firefly"), night.toString());
		assertFalse(night.contains("world_ambience_butterfly"), night.toString());
		assertFalse(night.contains("world_ambience_light_ray"), night.toString());
		assertFalse(night.contains("world_ambience_goose"), night.toString());

		run("time 3000", "weather rain");
		// Its result is dropped, so anything made in the tick where the rain begins stays out of
		// the checked set.
		tick(1);
		Set<String> rain = tick(100);
		assertFalse(rain.contains("world_ambience_butterfly"), rain.toString());
		assertFalse(rain.contains("world_ambience_light_ray"), rain.toString());
		assertFalse(rain.contains("world_ambience_distant_light_ray"), rain.toString());
		assertFalse(rain.contains("world_ambience_goose"), rain.toString());
	}

	@Test
	void aCanopyShedsFallingPassiveAndGustLeavesAndNothingSpawnsInTheNether() {
		// A wide birch canopy nine blocks above the grass at y 63 supplies the birch leaf types
		// checked below.
		run("time 3000", "fill -30 72 -30 30 72 30 minecraft:birch_leaves");
		Set<String> made = tick(300);
		assertTrue(made.contains("world_ambience_falling_birch_leaf"), made.toString());
		assertTrue(made.contains("world_ambience_passive_birch_leaf"), made.toString());
		assertTrue(made.contains("world_ambience_leaf_gust"), made.toString());

		run("dimension minecraft:the_nether");
		// Only names containing world_ambience are compared, so other particles or sounds in the
		// nether do not fail the check. The expected set is empty.
		assertEquals(Set.of(), tick(100).stream().filter(name -> name.contains("world_ambience")).collect(java.util.stream.Collectors.toSet()));
	}
}
