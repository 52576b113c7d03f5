/*
 * Tests the particle manager's file handling: it imports a PNG texture under a rewritten name,
 * saves definitions, exports them as a .shinepack zip and imports that zip back, and refuses packs
 * that break its rules. Each test boots a host with fabric.gameDir pointed at the shared temp
 * directory, so the manager's root folder and its definitions.json live there. The zip helper
 * builds the bad packs, and assertRefused checks both the error message and that the definition
 * count did not change.
 */
package com.quavolin.client.customparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A particle texture is imported, a .shinepack exported and imported, and unsafe files are refused. */
class CustomParticleManagerTest {
	/**
	 * Shared by every test in the class; the images and zips the tests build are written here as
	 * well.
	 */
	@TempDir
	static Path gameDir;

	/**
	 * A manifest the importer accepts, with schema version 2 and the shine-custom-particles type.
	 * Each bad-pack case below changes one part at a time.
	 */
	static final String MANIFEST = "{\"schemaVersion\": 2, \"type\": \"shine-custom-particles\"}";
	/**
	 * A single definition with no texture, so a pack built from it needs no PNG unless a case adds
	 * one.
	 */
	static final String DEFINITIONS = "{\"schemaVersion\": 2, \"sharedCap\": 100, \"definitions\": [{\"id\": \"p\", \"name\": \"P\"}]}";

	/**
	 * Entries come as name and content pairs. For {"a.json", "{}"}, index 0 is the entry name and
	 * index 1 its UTF-8 text, so the count must be even.
	 */
	static Path zip(String name, String... entries) throws IOException {
		Path file = gameDir.resolve(name);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return file;
	}

	static void assertRefused(String reason, Path pack) {
		List<CustomParticleDefinition> before = CustomParticleManager.definitions();
		// The definition list is read before the import, so the size check catches a refused pack
		// that still added definitions.
		IOException error = assertThrows(IOException.class, () -> CustomParticleManager.importPack(pack));
		assertTrue(error.getMessage().contains(reason), error.getMessage());
		assertEquals(before.size(), CustomParticleManager.definitions().size(), "a refused pack changes nothing");
	}

	@Test
	void aTextureIsImportedAndAPackGoesOutAndComesBack() throws IOException {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		Path png = gameDir.resolve("leaf.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
		String texture = CustomParticleManager.importTexture(png, "my leaf!");
		// "my leaf!" becomes "my_leaf_.png": the space and the exclamation mark each turn into an
		// underscore, and .png is appended.
		assertEquals("my_leaf_.png", texture);
		assertTrue(Files.isRegularFile(CustomParticleManager.rootDirectory().resolve("textures/my_leaf_.png")));

		CustomParticleDefinition leaf = CustomParticleDefinition.create(CustomParticleDefinition.FALLING_FROM_BLOCKS);
		leaf.id = "leaf";
		leaf.textureFile = texture;
		CustomParticleManager.replaceAndSave(List.of(leaf), 300);
		Path exported = gameDir.resolve("out/leaves");
		// Exporting to out/leaves yields out/leaves.shinepack beside it, whose entries come in
		// order: manifest, definitions, then the texture.
		CustomParticleManager.exportPack(exported, CustomParticleManager.definitions(), 300);
		Path pack = gameDir.resolve("out/leaves.shinepack");
		try (ZipFile zip = new ZipFile(pack.toFile())) {
			assertEquals(List.of("manifest.json", "definitions.json", "textures/my_leaf_.png"), zip.stream().map(ZipEntry::getName).toList());
		}

		// Importing it beside the original renames the clashing id and texture.
		CustomParticleManager.importPack(pack);
		List<CustomParticleDefinition> definitions = CustomParticleManager.definitions();
		// The imported "leaf" clashes with the saved one, so it comes in as "leaf_2" and is listed
		// after the original.
		assertEquals(List.of("leaf", "leaf_2"), definitions.stream().map(definition -> definition.id).toList());
		String copied = definitions.get(1).textureFile;
		// The copied texture must have a new file name and exist on disk, so the two definitions
		// do not share one file.
		assertTrue(!copied.equals(texture) && Files.isRegularFile(CustomParticleManager.texturePath(definitions.get(1))), copied);
		// The renamed id appears in definitions.json, so importing also saves, not just updates
		// the list in memory.
		assertTrue(Files.readString(CustomParticleManager.rootDirectory().resolve("definitions.json")).contains("leaf_2"));
	}

	@Test
	void texturesMustBeRealPngFiles() throws IOException {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		Path text = gameDir.resolve("notes.txt");
		Files.writeString(text, "hello");
		// A .txt file fails with a message that mentions PNG. A .png-named text file and a missing
		// path must also throw IOException.
		assertTrue(assertThrows(IOException.class, () -> CustomParticleManager.importTexture(text, "x")).getMessage().contains("PNG"));
		Path fake = gameDir.resolve("fake.png");
		Files.writeString(fake, "not an image");
		assertThrows(IOException.class, () -> CustomParticleManager.importTexture(fake, "x"));
		assertThrows(IOException.class, () -> CustomParticleManager.importTexture(gameDir.resolve("missing.png"), "x"));
	}

	@Test
	void packsWithUnsafeEntriesOrWrongContentsAreRefused() throws IOException {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		// Each case breaks one rule and is matched by a fragment of its message: a texture path
		// that climbs out through "..", a name starting with "/", no manifest, the wrong type, a
		// definition naming a texture missing from the zip, and texture bytes that are not an
		// image.
		assertRefused("unsafe entry", zip("escape.shinepack", "manifest.json", MANIFEST, "definitions.json", DEFINITIONS, "textures/../../evil.png", "x"));
		assertRefused("invalid entry name", zip("absolute.shinepack", "/manifest.json", MANIFEST));
		assertRefused("manifest.json is missing", zip("nomanifest.shinepack", "definitions.json", DEFINITIONS));
		assertRefused("unsupported", zip("wrongtype.shinepack", "manifest.json", "{\"schemaVersion\": 2, \"type\": \"other\"}", "definitions.json", DEFINITIONS));
		assertRefused("missing texture", zip("notexture.shinepack", "manifest.json", MANIFEST, "definitions.json",
			"{\"schemaVersion\": 2, \"definitions\": [{\"id\": \"q\", \"textureFile\": \"gone.png\"}]}"));
		assertRefused("not a valid PNG", zip("badpng.shinepack", "manifest.json", MANIFEST, "definitions.json", DEFINITIONS, "textures/a.png", "text"));

		String[] many = new String[2 * 257];
		for (int i = 0; i < 257; i++) {
			many[2 * i] = "extra/" + i + ".txt";
			many[2 * i + 1] = "";
		}
		// None of the 257 entries is a manifest, yet the message must name the entry count, so the
		// count is checked before the manifest.
		assertRefused("too many entries", zip("many.shinepack", many));

		// A megabyte of one repeated byte squeezes far beyond the 250:1 ratio.
		Path bomb = gameDir.resolve("bomb.shinepack");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bomb))) {
			zip.putNextEntry(new ZipEntry("manifest.json"));
			zip.write(MANIFEST.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("padding.bin"));
			// 1 << 20 is 1,048,576 zero bytes, which deflate to about a kilobyte, a ratio near
			// 1000:1 and far above 250:1.
			zip.write(new byte[1 << 20]);
			zip.closeEntry();
		}
		assertRefused("compression ratio", bomb);
	}
}
