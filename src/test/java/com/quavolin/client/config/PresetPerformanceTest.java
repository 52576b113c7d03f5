/*
 * Boots the example host once in a temporary game folder and checks the performance preset
 * library. The first test checks which built-in presets load and in what order, then checks that
 * applying Max changes the bloom and water-reflection configs and is afterwards recognised as the
 * matching preset. The second test checks that authoring tools appear only once a flag file
 * exists, and that an export writes a timestamped JSON file of performance fields that loads back
 * as a user entry. Both tests share the booted host and its config folder.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Performance presets applied to the configs, and exported as authoring files. */
class PresetPerformanceTest {
	/**
	 * JUnit creates one temporary folder for the whole class because the field is static, so both
	 * tests share it.
	 */
	@TempDir
	static Path gameDir;

	@BeforeAll
	static void boot() {
		// Set before booting so that the host's game folder, and the config folder taken from it,
		// is the temporary one.
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
	}

	/**
	 * orElseThrow fails the test with an exception when no loaded entry carries the id, instead of
	 * returning null.
	 */
	private static ShinePerformancePresetLibrary.Entry byId(List<ShinePerformancePresetLibrary.Entry> entries, String id) {
		return entries.stream().filter(entry -> entry.id().equals(id)).findFirst().orElseThrow();
	}

	@Test
	void performancePresetIsAppliedToTheConfigsAndRecognised() {
		List<ShinePerformancePresetLibrary.Entry> entries = ShinePerformancePresetLibrary.load();
		// Only built-ins are compared, so user exports in the shared folder cannot change the
		// list; the expected order is the order load returns them in.
		assertEquals(List.of("builtin:perf_ultra", "builtin:perf_high", "builtin:perf_medium", "builtin:perf_low", "builtin:perf_max"),
			entries.stream().filter(ShinePerformancePresetLibrary.Entry::builtIn).map(ShinePerformancePresetLibrary.Entry::id).toList());
		// A fresh start runs the Shine Default workload, which is Ultra (built-ins match first).
		assertEquals("builtin:perf_ultra", ShinePerformancePresetLibrary.matchingPreset(ShinePerformancePresetLibrary.currentSettings(), entries).id());

		// Ultra's distance is recorded before Max is applied, so the two can be compared
		// afterwards.
		double ultraDistance = BloomConfig.get().bloomDistance;
		ShinePerformancePresetLibrary.Entry max = byId(entries, "builtin:perf_max");
		// applyTo derives settings from the current ones and the Max entry; only after
		// saveSettings do the config getters below report Max's values.
		ShinePerformancePresetLibrary.saveSettings(ShinePerformancePresetLibrary.applyTo(ShinePerformancePresetLibrary.currentSettings(), max));
		assertEquals(1, BloomConfig.get().blurPassCount);
		assertTrue(BloomConfig.get().bloomDistance < ultraDistance);
		assertEquals(256, ExperimentalConfigManager.get().waterReflectionCaptureResolution);
		assertEquals("builtin:perf_max", ShinePerformancePresetLibrary.matchingPreset(ShinePerformancePresetLibrary.currentSettings(), entries).id());
	}

	@Test
	void authoringExportWritesOnlyPerformanceFields() throws Exception {
		Path config = FabricLoader.getInstance().getConfigDir();
		// The flag file does not exist yet in the fresh config folder; creating it makes the tools
		// visible without a restart.
		assertFalse(ShinePerformancePresetLibrary.authoringToolsVisible());
		Files.createFile(config.resolve("shine_performance_authoring.flag"));
		assertTrue(ShinePerformancePresetLibrary.authoringToolsVisible());

		Path exported = ShinePerformancePresetLibrary.export(ShinePerformancePresetLibrary.currentSettings(), "My Low-End", "For laptops");
		assertEquals(config.resolve("shine_performance_presets"), exported.getParent());
		// The name is lower-cased with spaces turned to underscores, then followed by eight and
		// six digits: "My Low-End" gives "my_low-end_" plus a timestamp.
		assertTrue(exported.getFileName().toString().matches("my_low-end_\\d{8}_\\d{6}\\.json"), exported.getFileName().toString());
		JsonObject root = JsonParser.parseString(Files.readString(exported)).getAsJsonObject();
		assertEquals("My Low-End", root.get("name").getAsString());
		assertEquals(ShinePerformancePresetLibrary.performanceSchema(), root.get("schema").getAsString());
		// The whitelist keeps looks out: the bloom threshold is no performance field.
		assertFalse(root.getAsJsonObject("bloom").has("threshold"));
		// The bloom section is not empty, so the whitelist kept some fields while dropping
		// threshold.
		assertNotEquals(0, root.getAsJsonObject("bloom").size());

		// The export is the only non-built-in preset written in this temporary folder, so the
		// first user entry is the export.
		ShinePerformancePresetLibrary.Entry listed = ShinePerformancePresetLibrary.load().stream()
			.filter(entry -> !entry.builtIn()).findFirst().orElseThrow();
		assertEquals("My Low-End", listed.name());
		assertEquals("For laptops", listed.description());
	}
}
