/*
 * Runs /shine client commands on a single example host shared by all tests and checks the weather
 * that each command forces. Command output goes to a shared buffer that run() clears before each
 * command. spawned() and played() count only what was added after a saved list size. Each test
 * sets its dimension and ticks once before issuing commands, because the host and the controllers
 * keep state from earlier tests. The Nether storm config switched on in one test also stays on.
 */
package com.quavolin.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.quavolin.example.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /shine commands and the weather they force, run through the client ticks. */
class ShineClientCommandsTest {
	@TempDir
	static Path gameDir;
	/**
	 * Receives everything the host prints, so run() can return the reply to one command.
	 */
	static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(new PrintStream(OUT, true, StandardCharsets.UTF_8));
	}

	static String run(String command) {
		// Cleared first, so the returned text is only this command's reply.
		OUT.reset();
		host.runCommand(command);
		return OUT.toString(StandardCharsets.UTF_8).strip();
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			host.tick();
		}
	}

	/**
	 * Counts particles of one type added at or after index from. Callers save the list size before
	 * ticking.
	 */
	static long spawned(String particle, int from) {
		var added = host.client.level.addedParticles;
		return added.subList(from, added.size()).stream()
			.filter(p -> BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType()).equals(Identifier.parse(particle))).count();
	}

	static boolean played(String sound, int from) {
		var played = host.client.getSoundManager().played;
		return played.subList(from, played.size()).stream().anyMatch(s -> s.getIdentifier().equals(Identifier.parse(sound)));
	}

	@Test
	void lightRainCommandDrizzlesUntilStoppedOrWeatherClear() {
		host.setDimension(Level.OVERWORLD);
		ticks(1);
		assertEquals("Shine Light Rain started. Use /shine lightrain stop to end it.", run("shine lightrain"));
		// Baselines taken before ticking, so earlier tests' particles and sounds are not counted.
		int particles = host.client.level.addedParticles.size();
		int sounds = host.client.getSoundManager().played.size();
		ticks(200);
		// After 200 ticks the drizzle is at full intensity, 1.0.
		assertEquals(1.0F, LightRainController.intensity(host.client.level));
		assertTrue(spawned("shine:custom_rain", particles) > 100);
		assertTrue(played("shine:weather_light_rain", sounds));

		// Real rain hides the drizzle even while it is forced.
		host.client.level.setRainLevel(1.0F);
		// Vanilla rain brings the drizzle intensity to 0 while forced mode stays set.
		assertEquals(0.0F, LightRainController.intensity(host.client.level));
		host.client.level.setRainLevel(0.0F);

		assertEquals("Shine Light Rain stopped.", run("shine lightrain stop"));
		assertFalse(LightRainController.forcedActive());
		run("shine lightrain start");
		assertTrue(LightRainController.forcedActive());
		// The vanilla weather clear is forwarded to the server, and it also ends the forced
		// drizzle.
		assertEquals("sent to the server: /weather clear", run("weather clear"));
		assertFalse(LightRainController.forcedActive());
	}

	@Test
	void netherStormCommandRaisesTheStormInTheNetherOnly() {
		host.setDimension(Level.OVERWORLD);
		ticks(1);
		assertEquals("Shine Nether storm started.", run("shine netherstorm start"));
		ticks(100);
		// In the Overworld the forced storm stays at 0 intensity.
		assertEquals(0.0F, NetherStormController.intensity(host.client.level));

		host.setDimension(Level.NETHER);
		ticks(1);
		run("shine netherstorm start");
		ticks(20);
		// The command forces the storm, but the feature switch still gates it.
		assertEquals(0.0F, NetherStormController.intensity(host.client.level));
		// The live config object is edited and then saved. The storm and weather particle switches
		// stay on for later tests.
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.netherStormEnabled = true;
		config.weatherParticlesEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		int particles = host.client.level.addedParticles.size();
		int sounds = host.client.getSoundManager().played.size();
		ticks(200);
		assertEquals(1.0F, NetherStormController.intensity(host.client.level));
		assertTrue(spawned("shine:weather_particle", particles) > 0);
		assertTrue(played("shine:weather_nether_storm", sounds));
		// Light rain belongs to the Overworld.
		run("shine lightrain start");
		ticks(20);
		assertEquals(0.0F, LightRainController.intensity(host.client.level));
		run("shine lightrain stop");
		assertEquals("Shine Nether storm stopped.", run("shine netherstorm stop"));
	}

	@Test
	void rainbowCommandsAnswerAndUnknownSubcommandsFail() {
		host.setDimension(Level.OVERWORLD);
		ticks(1);
		assertEquals("Shine rainbow spawned. Use /shine rainbow despawn to remove it.", run("shine rainbow spawn"));
		ticks(20);
		assertEquals("Shine rainbow despawned.", run("shine rainbow despawn"));
		// runCommand returns false for a subcommand that does not parse.
		assertFalse(host.runCommand("shine rainbow explode"));
	}
}
