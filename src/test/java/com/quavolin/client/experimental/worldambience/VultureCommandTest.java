package com.quavolin.client.experimental.worldambience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shine vulture spawn|despawn, and vultures that soar over a desert by day. */
class VultureCommandTest {
	@TempDir
	static Path gameDir;

	@Test
	void forcedAndNaturalVulturesAreCountedOnDespawn() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExampleHost host = ExampleHost.boot(new PrintStream(out, true, StandardCharsets.UTF_8));

		// Forced: the feature is off, yet the command spawns one and despawn reports it.
		host.tick();
		assertTrue(host.runCommand("shine vulture spawn"));
		host.tick();
		host.frame();
		assertTrue(host.runCommand("shine vulture despawn"));
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("Despawned 1 Shine vulture."), out.toString(StandardCharsets.UTF_8));

		// Natural: enabled, a desert at noon spawns them; a night sky spawns none.
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.worldAmbienceVulturesEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		host.handle("fill -64 63 -64 64 63 64 minecraft:sand");
		host.handle("biome minecraft:desert");
		host.handle("time 18000");
		for (int i = 0; i < 40; i++) {
			host.tick();
		}
		assertEquals(0, VultureRenderer.despawnAll());
		// Noon over plains spawns none either: vultures keep to deserts.
		host.handle("time 6000");
		host.handle("biome minecraft:plains");
		for (int i = 0; i < 40; i++) {
			host.tick();
		}
		assertEquals(0, VultureRenderer.despawnAll());
		host.handle("biome minecraft:desert");
		for (int i = 0; i < 40; i++) {
			host.tick();
		}
		int natural = VultureRenderer.despawnAll();
		assertTrue(natural >= 1, "natural vultures: " + natural);

		// Without a world the command answers with an error.
		host.client.level = null;
		host.runCommand("shine vulture spawn");
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("error: A world must be loaded before spawning a Shine vulture."));
	}
}
