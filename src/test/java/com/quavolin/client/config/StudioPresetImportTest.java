package com.quavolin.client.config;

import static com.quavolin.client.config.StudioHostSupport.click;
import static com.quavolin.client.config.StudioHostSupport.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exporting a preset and importing a .json or .zip preset, with the package checks. The
 * studio's Import and Export buttons first ask the native (tinyfd) dialog for a path; a test must not
 * open one (in a headless run tinyfd falls back to reading standard input), so the studio's own
 * export and import steps behind the dialogs are called with the path the dialog would return.
 */
class StudioPresetImportTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;
	static ShineConfigScreen studio;

	@BeforeAll
	static void boot() {
		host = StudioHostSupport.boot(gameDir);
		studio = StudioHostSupport.openStudio(host);
	}

	@Test
	void exportWritesOnlyChangedValuesAndItsPackageImportsIntoTheStack() throws Exception {
		click(host, "Toggles");
		click(host, "Biome Colors / Grass, foliage");
		click(host, "gui.done");
		Method export = ShineConfigScreen.class.getDeclaredMethod("exportPreset", String.class, String.class, String.class,
			Class.forName(ShineConfigScreen.class.getName() + "$ExportPresetOptions"));
		export.setAccessible(true);
		export.invoke(studio, "Night Glow", "Tester", "Greener biomes", null);
		Path presets = FabricLoader.getInstance().getConfigDir().resolve("shine_presets");
		String json = Files.readString(presets.resolve("night_glow.json"));
		assertTrue(json.contains("\"schema\": \"shine-preset-v2\"") && json.contains("\"biomeColorsEnabled\": true"), json);
		assertFalse(json.contains("\"bloom\""), json);

		// The package, moved out of the preset folder, imports back: the preset is installed and stacked.
		Path outside = Files.move(presets.resolve("night_glow.zip"), gameDir.resolve("night_glow.zip"));
		Files.delete(presets.resolve("night_glow.json"));
		importFrom(outside);
		assertTrue(Files.isRegularFile(presets.resolve("night_glow.json")));
		assertTrue(config("shine_preset_state.json").get("stack").toString().contains("night_glow"));

		// A plain .json preset is copied in and stacked as well.
		Path plain = Files.writeString(gameDir.resolve("plain.json"), "{\"schema\":\"shine-preset-v2\",\"name\":\"Plain\",\"bloom\":{\"strength\":2.0}}");
		importFrom(plain);
		assertTrue(Files.isRegularFile(presets.resolve("plain.json")));
		assertEquals(2.0, config("shine.json").get("strength").getAsDouble());
	}

	@Test
	void packageChecksRejectUnsafeOrOversizedArchives() throws Exception {
		String preset = "{\"name\":\"Bad\"}";
		assertRejected("Unsafe preset package entry", zip("escape", "preset.json", preset, "../escape.png", "png"));
		assertRejected("does not contain a JSON preset", zip("nojson", "preview.png", "png"));
		Path many = gameDir.resolve("many.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(many))) {
			for (int i = 0; i < 513; i++) {
				out.putNextEntry(new ZipEntry("p" + i + ".png"));
				out.closeEntry();
			}
		}
		assertRejected("too many entries", many);
		// 4 MiB of zeros deflates far beyond the 250:1 ratio allowed.
		Path bomb = gameDir.resolve("bomb.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bomb))) {
			out.putNextEntry(new ZipEntry("preset.json"));
			out.write(preset.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("big.png"));
			out.write(new byte[4 * 1024 * 1024]);
			out.closeEntry();
		}
		assertRejected("unsafe compression ratio", bomb);
		assertFalse(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("shine_presets/bad.json")));
	}

	private static void importFrom(Path path) throws Exception {
		Method importer = ShineConfigScreen.class.getDeclaredMethod("importPresetFromExternal", Path.class);
		importer.setAccessible(true);
		try {
			importer.invoke(studio, path);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static void assertRejected(String reason, Path archive) {
		IOException error = assertThrows(IOException.class, () -> importFrom(archive));
		assertTrue(error.getMessage().contains(reason), error.getMessage());
	}

	private static Path zip(String name, String... entries) throws IOException {
		Path file = gameDir.resolve(name + ".zip");
		try (OutputStream raw = Files.newOutputStream(file); ZipOutputStream out = new ZipOutputStream(raw)) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}
}
