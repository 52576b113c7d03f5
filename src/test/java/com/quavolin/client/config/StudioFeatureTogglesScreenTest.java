/*
 * Drives the studio through the example host as a user would: it toggles one feature card, then
 * uses Disable All, then Restore Previous. After each step it leaves with Done and reads the
 * config files to check what was saved. The steps depend on one another, because Restore Previous
 * brings back the features that the snapshot file recorded at Disable All.
 */
package com.quavolin.client.config;

import static com.quavolin.client.config.StudioHostSupport.click;
import static com.quavolin.client.config.StudioHostSupport.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The feature toggles page (one card, Disable All, Restore Previous) saves every config when the studio is left. */
class StudioFeatureTogglesScreenTest {
	@TempDir
	static Path gameDir;

	@Test
	void singleToggleDisableAllAndRestoreAreSavedToEveryConfig() throws Exception {
		// boot and openStudio leave the host on the studio's main page, which is where the Toggles
		// button is.
		ExampleHost host = StudioHostSupport.boot(gameDir);
		StudioHostSupport.openStudio(host);
		click(host, "Toggles");
		click(host, "Biome Colors / Grass, foliage");
		// The card text is shortened on screen, and it ends in ON once the click has turned the
		// feature on.
		assertTrue(host.describeScreen().contains("Biome Colors / Grass, foliage, water, lava, a... / World / ON"));
		click(host, "gui.done");
		// Done returns to the studio, and leaving the toggles page is what writes the configs.
		assertInstanceOf(ShineConfigScreen.class, host.client.gui.screen());
		assertTrue(biomeColorsSaved());

		click(host, "Toggles");
		click(host, "Disable All");
		click(host, "gui.done");
		assertFalse(config("shine.json").get("enabled").getAsBoolean());
		assertFalse(config("colored_lighting.json").get("enabled").getAsBoolean());
		// Disable All writes each config in its own form: shine.json and colored_lighting.json
		// store false, and rimlight.json stores 0.
		assertEquals(0, config("rimlight.json").get("ENABLE_RIM_LIGHT").getAsInt());
		assertFalse(biomeColorsSaved());
		// The snapshot lists the features that were on before Disable All, including BIOME_COLORS,
		// which is what Restore Previous reads back.
		assertTrue(config("shine_feature_toggle_snapshot.json").get("enabledFeatures").toString().contains("\"BIOME_COLORS\""));

		click(host, "Toggles");
		click(host, "Enable Features...");
		click(host, "Restore Previous");
		click(host, "gui.done");
		assertTrue(config("shine.json").get("enabled").getAsBoolean());
		assertEquals(1, config("rimlight.json").get("ENABLE_RIM_LIGHT").getAsInt());
		assertTrue(biomeColorsSaved());
	}

	private static boolean biomeColorsSaved() throws Exception {
		String world = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine/world.json"));
		// The key must exist, so a false result means the value was saved as false rather than
		// left out; the match expects the file's ": true" spacing.
		assertTrue(world.contains("\"biomeColorsEnabled\""));
		return world.contains("\"biomeColorsEnabled\": true");
	}
}
