/*
 * Writes two resource packs into the temporary game directory, reloads resources and checks what
 * ShinePackManager accepted. The "finches" pack has a valid pack.json, one valid bird and one
 * valid flower. Alongside them it has broken entries: a wrong schema, a missing texture, an
 * oversized texture and an unknown weather value. The same pack also disables the built-in black
 * bird. The "stray" pack's pack.json has an unknown schema, so none of its content should load.
 * The test then checks the active pack list, the counts, the order of bird species, the reported
 * issues and that the finch is limited to its biome.
 */
package com.quavolin.client.shinepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A resource pack with a shine/pack.json adds bird species and flower variants; broken entries become load issues. */
class ShinePackManagerTest {
	@TempDir
	static Path gameDir;

	/**
	 * Creates the parent directories first, then writes the text, replacing any existing file.
	 */
	static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * Writes a size-by-size PNG in which every pixel of the new ARGB image is transparent. Only
	 * the dimensions matter: 16 loads and 512 is reported as too big.
	 */
	static void png(Path file, int size) throws IOException {
		Files.createDirectories(file.getParent());
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
	}

	/**
	 * Builds a shine-bird-v1 JSON whose six frame keys all use the same texture; the flying keys
	 * take one-element arrays. extra is spliced in right after the schema, so it must start with a
	 * comma or be empty.
	 */
	static String bird(String frame, String extra) {
		return "{\"schema\": \"shine-bird-v1\"" + extra + ", \"frames\": {\"idleLeft\": \"" + frame + "\", \"idleRight\": \"" + frame
			+ "\", \"checkingLeft\": \"" + frame + "\", \"checkingRight\": \"" + frame + "\", \"flyingLeft\": [\"" + frame
			+ "\"], \"flyingRight\": [\"" + frame + "\"]}}";
	}

	@Test
	void aPackAddsBirdsAndFlowersRemovesABuiltInAndReportsWhatFailed() throws IOException {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// Before any pack is added, only the two built-in birds exist.
		assertEquals(2, ShinePackManager.birdSpeciesCount(), "the two built-in birds");

		Path pack = gameDir.resolve("resourcepacks/finches/assets/finchmod");
		write(pack.resolve("shine/pack.json"), "{\"schema\": \"shine-pack-v1\", \"name\": \"Finches\", \"author\": \"Tester\"}");
		png(pack.resolve("textures/particle/birds/finch.png"), 16);
		// Used only by too_big.json, to trigger the size check.
		png(pack.resolve("textures/particle/birds/huge.png"), 512);
		png(pack.resolve("textures/particle/flowers/daisy.png"), 16);
		write(pack.resolve("shine/birds/finch.json"), bird("finchmod:birds/finch", ", \"biomes\": [\"minecraft:desert\"]"));
		write(pack.resolve("shine/birds/wrong_schema.json"), "{\"schema\": \"shine-bird-v9\"}");
		// Refers to a texture that is never written.
		write(pack.resolve("shine/birds/no_texture.json"), bird("finchmod:birds/missing", ""));
		write(pack.resolve("shine/birds/too_big.json"), bird("finchmod:birds/huge", ""));
		write(pack.resolve("shine/flowers/daisy.json"), "{\"schema\": \"shine-flower-v1\", \"texture\": \"finchmod:flowers/daisy\", \"tint\": \"#ffee88\"}");
		// "hail" is not an accepted weather value, so this flower fails while the daisy loads.
		write(pack.resolve("shine/flowers/bad_weather.json"), "{\"schema\": \"shine-flower-v1\", \"texture\": \"finchmod:flowers/daisy\", \"weather\": \"hail\"}");
		// The same pack turns the built-in black bird off.
		write(gameDir.resolve("resourcepacks/finches/assets/shine/shine/birds/black_bird.json"), "{\"enabled\": false}");
		// A second pack without a valid pack.json contributes nothing.
		Path stray = gameDir.resolve("resourcepacks/stray/assets/straymod");
		// The unknown pack schema should keep the whole pack out, and its issue is reported under
		// its namespace, straymod.
		write(stray.resolve("shine/pack.json"), "{\"schema\": \"shine-pack-v0\", \"name\": \"Stray\"}");
		png(stray.resolve("textures/particle/birds/crow.png"), 16);
		write(stray.resolve("shine/birds/crow.json"), bird("straymod:birds/crow", ""));
		host.reloadResources();

		List<ShinePackManager.PackInfo> packs = ShinePackManager.activePacks();
		// Only the Finches pack counts as active.
		assertEquals(1, packs.size(), packs.toString());
		assertEquals("Finches", packs.getFirst().name());
		// Of the four bird files only finch.json loads, and of the two flowers only the daisy
		// does.
		assertEquals(1, packs.getFirst().birdCount());
		assertEquals(1, packs.getFirst().flowerCount());
		assertEquals(1, ShinePackManager.customBirdCount());
		assertEquals(1, ShinePackManager.customFlowerCount());
		List<Identifier> birds = IntStream.range(0, ShinePackManager.birdSpeciesCount()).mapToObj(i -> ShinePackManager.birdSpecies(i).id()).toList();
		// The black bird is gone, the remaining built-in comes first and the pack's finch follows
		// it.
		assertEquals(List.of(Identifier.parse("shine:brown_bird"), Identifier.parse("finchmod:finch")), birds);

		String issues = ShinePackManager.issues().toString();
		// Each broken entry, and the stray pack, must show up in the issue text.
		for (String source : new String[] {"wrong_schema", "no_texture", "too_big", "bad_weather", "straymod"}) {
			assertTrue(issues.contains(source), source + " not reported in " + issues);
		}
		// The valid finch file must not be reported.
		assertFalse(issues.contains("finch.json"), issues);

		// The finch keeps to its biome.
		int finch = birds.indexOf(Identifier.parse("finchmod:finch"));
		BlockPos ground = new BlockPos(0, 63, 0);
		// The host's default biome is not the desert, so the finch is refused at the ground
		// position.
		assertFalse(ShinePackManager.birdSpeciesAllowed(finch, host.client.level, ground));
		// Switches the biome to the desert through a host command.
		host.handle("biome minecraft:desert");
		assertTrue(ShinePackManager.birdSpeciesAllowed(finch, host.client.level, ground));
	}
}
