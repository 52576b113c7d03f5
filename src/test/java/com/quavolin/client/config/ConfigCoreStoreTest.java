/*
 * Boots the example host once over a temporary game directory that already holds the legacy
 * shine_experimental.json, so startup runs the migration that the first test inspects. Later tests
 * edit copies of the live configs and save them through each manager. They then check the files on
 * disk, either by reading the JSON or by damaging the files and reloading so the values must come
 * from the backups. The tests share the config directory and the static manager state.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The effect settings by domain (with the legacy file migrated) and the other config files. */
class ConfigCoreStoreTest {
	@TempDir
	static Path gameDir;
	static Path config;

	@BeforeAll
	static void startWithALegacyEffectsFile() throws IOException {
		// Set before the legacy file is written and the host boots, so the config paths resolve
		// under the temporary directory.
		System.setProperty("fabric.gameDir", gameDir.toString());
		config = gameDir.resolve("config");
		Files.createDirectories(config);
		// Holds a boolean, a sound setting of 1.5 and a key that no domain knows.
		Files.writeString(config.resolve("shine_experimental.json"),
			"{\"bedrockJumpSoundsEnabled\": true, \"cicadaAmbientSoundVolume\": 1.5, \"retiredSetting\": 7}");
		ExampleHost.boot(System.out);
	}

	private static JsonObject read(Path path) throws IOException {
		return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
	}

	@Test
	void legacyEffectsFileIsMigratedIntoDomainFiles() throws IOException {
		Path shine = config.resolve("shine");
		// The legacy file is moved, not copied: it is gone from config, and an archived file whose
		// name starts with the old name sits under shine/legacy.
		assertFalse(Files.exists(config.resolve("shine_experimental.json")));
		try (Stream<Path> archived = Files.list(shine.resolve("legacy"))) {
			assertTrue(archived.anyMatch(path -> path.getFileName().toString().startsWith("shine_experimental")));
		}
		assertTrue(Files.isRegularFile(shine.resolve("index.json")));
		assertTrue(ExperimentalConfigManager.get().bedrockJumpSoundsEnabled);
		assertEquals(1.5D, ExperimentalConfigManager.get().cicadaAmbientSoundVolume);
		// The value survives both in memory and in sound.json, where findSetting searches nested
		// objects for it.
		assertEquals(1.5D, findSetting(read(shine.resolve("sound.json")), "cicadaAmbientSoundVolume"));
		// A key the config does not know is kept aside, not dropped.
		assertTrue(Files.readString(shine.resolve("legacy-unmapped.json")).contains("retiredSetting"));
	}

	@Test
	void effectSettingsAreStoredByDomainAndReadBack() throws IOException {
		Path shine = config.resolve("shine");
		// Edits a copy so the live config changes only through setAndSave.
		ExperimentalConfig edited = ExperimentalConfigManager.get().copy();
		edited.cicadaAmbientSoundVolume = 0.25D;
		ExperimentalConfigManager.setAndSave(edited);
		assertEquals(0.25D, findSetting(read(shine.resolve("sound.json")), "cicadaAmbientSoundVolume"));
		// The setting is written only to its own domain file, not to core.json.
		assertFalse(Files.readString(shine.resolve("core.json")).contains("cicadaAmbientSoundVolume"));
		// fastConfig shows the saved value too.
		assertEquals(0.25D, ExperimentalConfigManager.fastConfig().cicadaAmbientSoundVolume);

		// Reloading from the domain files gives back the saved value.
		ExperimentalConfigManager.load();
		assertEquals(0.25D, ExperimentalConfigManager.get().cicadaAmbientSoundVolume);
	}

	@Test
	void otherConfigFilesFallBackToTheirBackupWhenTheFileIsDamaged() throws IOException {
		BloomConfig.Data bloom = BloomConfig.copy();
		bloom.threshold = 1.75D;
		RimLightConfig rim = RimLightConfigManager.get().copy();
		rim.ENABLE_RIM_LIGHT = 0;
		ColoredLightConfig colored = ColoredLightConfigManager.get().copy();
		colored.enabled = false;
		ShadingConfig shading = ShadingConfigManager.get().copy();
		shading.cloudShadingEnabled = !shading.cloudShadingEnabled;
		// Saved twice, so the backup holds the same values as the file.
		for (int i = 0; i < 2; i++) {
			BloomConfig.set(bloom);
			BloomConfig.save();
			RimLightConfigManager.setAndSave(rim);
			ColoredLightConfigManager.setAndSave(colored);
			ShadingConfigManager.setAndSave(shading);
		}
		// Every file named here is damaged after the double save, so each load below has to come
		// from its backup.
		for (String file : new String[] {"shine.json", "rimlight.json", "colored_lighting.json", "shine_shading.json"}) {
			Files.writeString(config.resolve(file), "{ damaged");
		}
		BloomConfig.load();
		RimLightConfigManager.load();
		ColoredLightConfigManager.load();
		ShadingConfigManager.load();
		assertEquals(1.75D, BloomConfig.get().threshold);
		assertEquals(0, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
		assertFalse(ColoredLightConfigManager.get().enabled);
		// The shading flag was inverted from its starting value, so a match proves the backup was
		// read rather than a default.
		assertEquals(shading.cloudShadingEnabled, ShadingConfigManager.get().cloudShadingEnabled);

		// The master toggle writes its file on every change.
		boolean enabled = ShineMasterToggle.toggle();
		assertEquals(enabled, read(config.resolve("shine_master.json")).get("enabled").getAsBoolean());
		ShineMasterToggle.toggle();
		// After the toggles, shine_interface.json is expected in the config directory.
		assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("shine_interface.json")));
	}

	/** The domain document holds its settings under one object; find the value wherever it sits. */
	private static double findSetting(JsonObject root, String key) {
		// A primitive at this level wins before any nested object is searched.
		if (root.has(key) && root.get(key).isJsonPrimitive()) {
			return root.get(key).getAsDouble();
		}
		// Searches depth-first in entry order and returns the first nested match.
		for (var entry : root.entrySet()) {
			if (entry.getValue().isJsonObject()) {
				double found = findSetting(entry.getValue().getAsJsonObject(), key);
				if (!Double.isNaN(found)) {
					return found;
				}
			}
		}
		// NaN marks not found, which the callers' assertEquals then reports as a mismatch.
		return Double.NaN;
	}
}
