/*
 * Boots the host into a temporary game folder, builds a ShineConfigScreen with a null parent
 * through its private constructor, and calls its private export and import methods by name through
 * call. The first test changes the bloom threshold, exports a preset with a preview image, removes
 * it and imports it back from the zip and then from plain JSON. The other tests build zips by hand
 * to check the package limits and the entry-name rules. All tests share the static screen, the
 * config folder and the preset folder, so files written by one test stay for the next.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A preset exported to JSON and zip with a preview image, then imported from the zip
 * and from JSON; and the checks an imported package must pass. The export and import code sits in
 * ShineConfigScreen's private methods, which are reached by reflection as the screen's buttons
 * would call them.
 */
class PresetExportImportTest {
	@TempDir
	static Path gameDir;
	/**
	 * An instance TempDir is created per test, so the files being imported sit outside the game
	 * folder.
	 */
	@TempDir
	Path outside;
	static Path presetDir;
	/**
	 * Held as Object because it is only ever used through reflection.
	 */
	static Object screen;

	@BeforeAll
	static void boot() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		presetDir = FabricLoader.getInstance().getConfigDir().resolve("shine_presets");
		Constructor<ShineConfigScreen> constructor = ShineConfigScreen.class.getDeclaredConstructor(Screen.class);
		constructor.setAccessible(true);
		// The cast makes the null a single constructor argument rather than the whole varargs
		// array.
		screen = constructor.newInstance((Screen) null);
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		// Matches on name and argument count only; parameter types are not compared.
		for (Method method : ShineConfigScreen.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					// A null target is used for the static methods.
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Unwrapping the cause lets assertThrows(IOException.class) see the exception
					// the private method actually threw.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object exportOptions(List<Path> images) throws Exception {
		// The nested type is found by its binary name, with "$".
		Class<?> options = Class.forName(ShineConfigScreen.class.getName() + "$ExportPresetOptions");
		Method defaults = options.getDeclaredMethod("defaults", List.class);
		defaults.setAccessible(true);
		return defaults.invoke(null, images);
	}

	/**
	 * Reads a record component by calling its accessor, cast to Path.
	 */
	private static Path component(Object record, String name) throws Exception {
		Method accessor = record.getClass().getDeclaredMethod(name);
		accessor.setAccessible(true);
		return (Path) accessor.invoke(record);
	}

	/**
	 * Saving a threshold that differs from the defaults gives the export something to include.
	 */
	private static void setThreshold(double threshold) {
		BloomConfig.Data bloom = BloomConfig.copy();
		bloom.threshold = threshold;
		BloomConfig.set(bloom);
		BloomConfig.save();
	}

	/**
	 * Entries are written in the map's iteration order: a LinkedHashMap keeps insertion order,
	 * while Map.of does not.
	 */
	private static Path zip(Path file, Map<String, byte[]> entries) throws IOException {
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return file;
	}

	@Test
	void presetIsExportedWithItsImagesAndImportedBackFromZipAndJson() throws Exception {
		// Nothing differs from the stack yet, so there is nothing to export.
		assertThrows(IOException.class, () -> call(screen, "exportPreset", "Empty", "", "", exportOptions(List.of())));

		setThreshold(1.25D);
		// An upper-case ".PNG" name with PNG signature bytes, next to a text file; only one image
		// ends up in the preset.
		Path image = Files.write(outside.resolve("Shot.PNG"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		Path notAnImage = Files.writeString(outside.resolve("notes.txt"), "x");
		Object result = call(screen, "exportPreset", "Dusk Look", "Me", "Warm evening", exportOptions(List.of(notAnImage, image)));
		Path json = component(result, "jsonPath");
		Path packagePath = component(result, "packagePath");
		// The name "Dusk Look" becomes the file name dusk_look.json in the preset folder.
		assertEquals(presetDir.resolve("dusk_look.json"), json);
		JsonObject preset = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
		assertEquals("shine-preset-v2", preset.get("schema").getAsString());
		assertEquals(1.25D, preset.getAsJsonObject("bloom").get("threshold").getAsDouble());
		// Only what differs from the stack below the edits is exported.
		assertFalse(preset.getAsJsonObject("bloom").has("radius"));
		// The same id is an entry name in the zip and a path under the preset folder.
		String imageId = preset.getAsJsonArray("images").get(0).getAsString();
		assertEquals(1, preset.getAsJsonArray("images").size());
		assertTrue(imageId.endsWith("/preview_01.png"));
		try (ZipFile zip = new ZipFile(packagePath.toFile())) {
			assertTrue(zip.getEntry(imageId) != null);
			assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith(".json")));
		}

		// Import the zip into a clean folder: the preset lands in the stack and its values apply.
		Path copy = Files.copy(packagePath, outside.resolve("shared.zip"));
		Files.delete(json);
		Files.delete(presetDir.resolve(imageId));
		// The stack is emptied, every edit layer is deleted, and the empty stack is applied again;
		// the threshold check confirms the defaults are in force before the import.
		ShinePresetStateManager.saveAndApplyStack(List.of());
		for (ShinePresetLibrary.Entry layer : ShinePresetStateManager.availableEntries(presetDir)) {
			if (ShinePresetStateManager.isEditLayer(layer)) {
				ShinePresetStateManager.deleteEditLayer(layer.id());
			}
		}
		ShinePresetStateManager.saveAndApplyStack(List.of());
		assertEquals(BloomConfig.defaults().threshold, BloomConfig.get().threshold);
		// The zip import must restore both files at their old paths, reapply threshold 1.25 and
		// put "Dusk Look" in the current stack.
		call(screen, "importPresetFromExternal", copy);
		assertTrue(Files.isRegularFile(json));
		assertTrue(Files.isRegularFile(presetDir.resolve(imageId)));
		assertEquals(1.25D, BloomConfig.get().threshold);
		assertTrue(ShinePresetStateManager.currentStack(ShinePresetStateManager.availableEntries(presetDir)).stream()
			.anyMatch(entry -> entry.name().equals("Dusk Look")));

		// A plain JSON preset is copied into the preset folder and applied the same way.
		Path plain = Files.writeString(outside.resolve("bright.json"),
			"{\"schema\": \"shine-preset-v2\", \"name\": \"Bright\", \"bloom\": {\"threshold\": 0.5}}");
		// A plain JSON file is copied under its own file name and applied.
		call(screen, "importPresetFromExternal", plain);
		assertTrue(Files.isRegularFile(presetDir.resolve("bright.json")));
		assertEquals(0.5D, BloomConfig.get().threshold);
	}

	@Test
	void packagesOutsideTheLimitsAreRejected() throws Exception {
		// A minimal valid preset used inside the test zips.
		byte[] preset = "{\"schema\": \"shine-preset-v2\", \"name\": \"Z\", \"bloom\": {}}".getBytes(StandardCharsets.UTF_8);

		Map<String, byte[]> many = new java.util.LinkedHashMap<>();
		for (int i = 0; i < 513; i++) {
			many.put("e" + i + ".png", new byte[0]);
		}
		Path tooMany = zip(outside.resolve("many.zip"), many);
		// readPresetPackage is called with a null target, as a static method.
		assertTrue(assertThrows(IOException.class, () -> call(null, "readPresetPackage", tooMany)).getMessage().contains("too many entries"));

		// The two names differ only in their separator, and the reader must report them as a
		// duplicate.
		Path duplicate = zip(outside.resolve("dup.zip"), new java.util.LinkedHashMap<>(Map.of("a/b.png", new byte[1], "a\\b.png", new byte[1])));
		assertTrue(assertThrows(IOException.class, () -> call(null, "readPresetPackage", duplicate)).getMessage().contains("duplicate"));

		// 1 MiB of zeros deflates far beyond a 250:1 ratio.
		Path bomb = zip(outside.resolve("bomb.zip"), Map.of("preset.json", preset, "big.png", new byte[1 << 20]));
		assertTrue(assertThrows(IOException.class, () -> call(null, "readPresetPackage", bomb)).getMessage().contains("compression ratio"));

		Path noJson = zip(outside.resolve("nojson.zip"), Map.of("a.png", new byte[] {1, 2, 3}));
		// A package without any JSON entry is refused by the install.
		assertThrows(IOException.class, () -> call(screen, "installPresetPackage", noJson));

		// An image entry that climbs out of the preset folder stops the install before anything is written.
		Map<String, byte[]> escaping = new java.util.LinkedHashMap<>();
		escaping.put("preset.json", preset);
		escaping.put("../escaped.png", new byte[] {1, 2, 3});
		Path escape = zip(outside.resolve("escape.zip"), escaping);
		assertThrows(IOException.class, () -> call(screen, "installPresetPackage", escape));
		// Neither the escaped file beside the preset folder nor the preset's JSON may exist after
		// the refused install.
		assertFalse(Files.exists(presetDir.resolveSibling("escaped.png")));
		assertFalse(Files.exists(presetDir.resolve("Z.json")));
	}

	@Test
	void zipEntryNamesMustStayInsideThePresetFolder() throws Exception {
		List<String> rejected = new ArrayList<>();
		// Only an IOException counts as a rejection; any other exception fails the test.
		for (String name : new String[] {"../x.png", "/x.png", "..\\x.png", "a/../../x.png", "..", "a/.."}) {
			try {
				call(null, "safePresetZipTarget", name);
			} catch (IOException expected) {
				rejected.add(name);
			}
		}
		// "a/.." normalizes to the folder itself, which is still inside it.
		assertEquals(List.of("../x.png", "/x.png", "..\\x.png", "a/../../x.png", ".."), rejected);
		// Backslash separators are accepted, and the result is resolved under the absolute,
		// normalized preset folder.
		Path inside = (Path) call(null, "safePresetZipTarget", "Look_images\\preview_01.png");
		assertEquals(presetDir.toAbsolutePath().normalize().resolve("Look_images/preview_01.png"), inside);
	}
}
