/*
 * Checks ShineAtomicFiles writing, backup, fallback reading and restoring on files in a temporary
 * directory, then the domain manifest that sorts ExperimentalConfig fields into domains. writeUtf8
 * keeps the previous content as a .bak file, readUtf8WithBackup falls back to that file when the
 * main one is damaged or missing, and restoreFromBackup copies it back. The manifest must cover
 * every public instance field. splitSettings and mergeSettings must round-trip a flat object, and
 * merging must reject malformed domain documents.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the config jobs rest on: atomic writes with a backup, and the field-domain manifest. */
class ConfigCoreChecksTest {
	@TempDir
	Path dir;

	@Test
	void atomicWriteKeepsThePreviousGenerationAndReadsFallBackToIt() throws IOException {
		Path file = dir.resolve("sub/settings.json");
		ShineAtomicFiles.writeUtf8(file, writer -> writer.write("{\"v\":1}"));
		ShineAtomicFiles.writeUtf8(file, writer -> writer.write("{\"v\":2}"));
		// After two writes the backup holds the first generation, not the current one.
		assertEquals("{\"v\":1}", Files.readString(ShineAtomicFiles.backupPath(file)));
		// The parse function throws on malformed JSON, which is what triggers the fallback to the
		// backup.
		ShineAtomicFiles.ReaderFunction<JsonObject> parse = reader -> JsonParser.parseReader(reader).getAsJsonObject();
		assertEquals(2, ShineAtomicFiles.readUtf8WithBackup(file, parse).get("v").getAsInt());

		// A damaged or missing file reads its backup; restore puts the backup back in place.
		Files.writeString(file, "{ damaged");
		assertEquals(1, ShineAtomicFiles.readUtf8WithBackup(file, parse).get("v").getAsInt());
		// The next write keeps the recovered content as the backup, not the damaged file.
		ShineAtomicFiles.writeUtf8(file, writer -> writer.write("{\"v\":3}"));
		assertEquals("{\"v\":1}", Files.readString(ShineAtomicFiles.backupPath(file)));
		Files.delete(file);
		// A missing main file also reads the backup, which still holds v1.
		assertEquals(1, ShineAtomicFiles.readUtf8WithBackup(file, parse).get("v").getAsInt());
		ShineAtomicFiles.restoreFromBackup(file);
		assertEquals("{\"v\":1}", Files.readString(file));
		// No temporary files are left behind.
		try (var files = Files.list(file.getParent())) {
			// Sorting the names makes the check independent of listing order.
			assertEquals(List.of("settings.json", "settings.json.bak"), files.map(p -> p.getFileName().toString()).sorted().toList());
		}

		Path lone = dir.resolve("lone.json");
		// With neither file nor backup, both read and restore throw NoSuchFileException; with a
		// damaged file and no backup, the read fails with the parse error instead.
		assertThrows(NoSuchFileException.class, () -> ShineAtomicFiles.readUtf8WithBackup(lone, parse));
		assertThrows(NoSuchFileException.class, () -> ShineAtomicFiles.restoreFromBackup(lone));
		Files.writeString(lone, "{ damaged");
		assertThrows(RuntimeException.class, () -> ShineAtomicFiles.readUtf8WithBackup(lone, parse));
	}

	@Test
	void bundledManifestMapsEveryEffectSettingToAKnownDomain() {
		List<String> unmapped = new ArrayList<>();
		// getFields returns public fields only, and static ones are skipped, so every per-instance
		// setting must be mapped.
		for (Field field : ExperimentalConfig.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !ExperimentalConfigDomains.hasExplicitMapping(field.getName())) {
				unmapped.add(field.getName());
			}
		}
		// Collecting the names rather than asserting per field makes a failure show every unmapped
		// setting at once.
		assertEquals(List.of(), unmapped);
		assertEquals(ExperimentalConfigDomains.Domain.SOUND, ExperimentalConfigDomains.domainFor("cicadaAmbientSoundVolume"));
		assertEquals(ExperimentalConfigDomains.Domain.WEATHER, ExperimentalConfigDomains.domainFor("auroraBands"));
	}

	@Test
	void mergingDomainsRejectsMisplacedUnknownAndRepeatedSettings() {
		JsonObject flat = new JsonObject();
		flat.addProperty("cicadaAmbientSoundVolume", 0.5);
		flat.addProperty("notAKnownSetting", 3);
		// The unknown key survives split and merge, so the round trip gives back the exact flat
		// object.
		JsonObject split = ExperimentalConfigDomains.splitSettings(flat);
		assertEquals(0.5, split.getAsJsonObject("sound").get("cicadaAmbientSoundVolume").getAsDouble());
		assertEquals(flat, ExperimentalConfigDomains.mergeSettings(split));

		// A known key under the wrong domain is rejected with a message naming the domain it
		// belongs to.
		JsonObject misplaced = JsonParser.parseString("{\"core\":{\"cicadaAmbientSoundVolume\":0.5}}").getAsJsonObject();
		assertTrue(assertThrows(IllegalArgumentException.class, () -> ExperimentalConfigDomains.mergeSettings(misplaced))
			.getMessage().contains("belongs to 'sound'"));
		JsonObject unknownDomain = JsonParser.parseString("{\"music\":{}}").getAsJsonObject();
		assertThrows(IllegalArgumentException.class, () -> ExperimentalConfigDomains.mergeSettings(unknownDomain));
		JsonObject notAnObject = JsonParser.parseString("{\"sound\":[]}").getAsJsonObject();
		assertThrows(IllegalArgumentException.class, () -> ExperimentalConfigDomains.mergeSettings(notAnObject));
		// The same key under two domains is rejected as a repeat.
		JsonObject repeated = JsonParser.parseString("{\"core\":{\"x\":1},\"world\":{\"x\":2}}").getAsJsonObject();
		assertThrows(IllegalArgumentException.class, () -> ExperimentalConfigDomains.mergeSettings(repeated));
	}
}
