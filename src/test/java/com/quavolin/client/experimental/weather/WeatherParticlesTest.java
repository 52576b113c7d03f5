/*
 * Boots one host for the class with rain puddles, weather particles and snow particles enabled,
 * then drives the weather and biome through host commands and tallies which particle types each
 * run of ticks adds. weatherOn is the shared path: it resets the dimension to the overworld, sets
 * the biome and the weather, ticks, and counts the new entries of the level's added-particle list
 * by registry path. Tests assert that keys are present or absent in that tally. Config changes
 * saved by one test stay in effect for the rest, because the host and config are shared.
 */
package com.quavolin.client.experimental.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rain puddles and snow follow the biome's weather, run by the client ticks. */
class WeatherParticlesTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.rainPuddlesEnabled = true;
		config.weatherParticlesEnabled = true;
		config.weatherSnowParticlesEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	/** The particles of each type that raining on the biome for the ticks adds. */
	static Map<String, Integer> rainOn(String biome, int ticks) {
		return weatherOn(biome, "rain", ticks);
	}

	/**
	 * Returns a TreeMap keyed by particle type path, so failure messages list types in sorted
	 * order. A type that never appeared has no key, so get returns null; for example, three
	 * puddles give rain_puddle=3.
	 */
	static Map<String, Integer> weatherOn(String biome, String weather, int ticks) {
		host.setDimension(Level.OVERWORLD);
		host.handle("biome " + biome);
		host.handle("weather " + weather);
		// Only particles added after this size, by the ticks below, are counted.
		int from = host.client.level.addedParticles.size();
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		Map<String, Integer> counts = new TreeMap<>();
		var added = host.client.level.addedParticles;
		for (var particle : added.subList(from, added.size())) {
			// merge starts a new type at 1 and adds 1 for each further particle of that type.
			counts.merge(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.options().getType()).getPath(), 1, Integer::sum);
		}
		return counts;
	}

	@Test
	void rainMakesPuddlesSnowFallsWhereItIsColdAndTheDesertStaysDry() {
		Map<String, Integer> plains = rainOn("minecraft:plains", 200);
		assertTrue(plains.containsKey("rain_puddle"), plains::toString);
		// A null count means no particle of that type was added. Plains rain must not add the type
		// that snowy rain adds below.
		assertEquals(null, plains.get("weather_particle"), plains::toString);

		Map<String, Integer> snowy = rainOn("minecraft:snowy_plains", 200);
		assertTrue(snowy.containsKey("weather_particle"), snowy::toString);
		assertEquals(null, snowy.get("rain_puddle"), snowy::toString);

		Map<String, Integer> desert = rainOn("minecraft:desert", 200);
		assertEquals(null, desert.get("rain_puddle"), desert::toString);
	}

	@Test
	void desertDustRisesOnlyOverDustyBiomes() {
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.desertDustEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		for (String biome : new String[] {"minecraft:plains", "minecraft:forest", "minecraft:snowy_plains"}) {
			// Clear weather keeps rain effects out of the tally, and the biome name becomes the
			// failure message.
			assertEquals(null, weatherOn(biome, "clear", 300).get("desert_dust"), biome);
		}
		assertTrue(weatherOn("minecraft:desert", "clear", 300).containsKey("desert_dust"));
		assertTrue(weatherOn("minecraft:badlands", "clear", 300).containsKey("desert_dust"));
	}

	@Test
	void theDesertWindBlowsAgainAfterALevelChange() {
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.weatherDustParticlesEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		var sounds = host.client.getSoundManager();
		// Each of the two rounds first stops every sound, then runs 100 desert ticks. The final
		// check therefore proves the wind restarted after being stopped, not that it kept playing
		// from earlier.
		for (int change = 0; change < 2; change++) {
			// The game stops every sound when it changes levels.
			sounds.stop();
			rainOn("minecraft:desert", 100);
		}
		// The desert wind must have played and still be active, not just have played at some
		// point.
		assertTrue(sounds.played.stream().anyMatch(s -> s.getIdentifier().equals(Identifier.parse("shine:weather_desert_wind")) && sounds.isActive(s)));
	}
}
