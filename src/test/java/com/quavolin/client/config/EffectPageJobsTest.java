/*
 * Boots the example host once and, before every test, opens the config studio over a title screen,
 * passing an acknowledgement prompt when one appears. Each test reaches a page by typing into the
 * studio search and clicking the drawn result path. It then works the page's widgets through host
 * clicks, keys and typing. Finally it checks the previewed values from fastConfig, the saved ones
 * from get, and the JSON files under the config directory. The helpers find widgets by the start
 * of their label and click text by scanning what the screen draws.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.shading.ShadingConfigManager;
import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The effect-page jobs as a player does them: each page is opened from the studio's search, edited
 * with clicks and keys, and left; the config files on disk are then read back.
 */
class EffectPageJobsTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
	}

	@BeforeEach
	void openStudio() {
		// The studio is opened afresh for each test so earlier navigation does not carry over; the
		// acknowledgement prompt is clicked through only when it is shown instead.
		host.client.gui.setScreen(ShineConfigScreen.create(new TitleScreen()));
		if (!(host.client.gui.screen() instanceof ShineConfigScreen)) {
			assertTrue(host.click("shine.menu_acknowledgement.continue"));
		}
		assertInstanceOf(ShineConfigScreen.class, host.client.gui.screen());
	}

	@Test
	void sliderChangeIsKeptPreviewedAndSavedToItsDomainFileOnReturn() throws IOException {
		openFromSearch("wind gusts", "Particles > Wind Gusts");
		// The saved value is read first to show that the click only changes the preview until the
		// page is left.
		double saved = ExperimentalConfigManager.get().worldAmbienceWindDensity;
		AbstractWidget slider = widgetStartingWith("Density: ");
		// A click three quarters along the track (0..4, step 0.05) sets 3.00.
		host.clickAt(slider.getX() + 4 + (slider.getWidth() - 8) * 0.75, slider.getY() + 10);
		assertEquals("Density: 3.00", slider.getMessage().getString());
		assertEquals(3.0D, ExperimentalConfigManager.fastConfig().worldAmbienceWindDensity, 1.0E-9, "previewed");
		assertEquals(saved, ExperimentalConfigManager.get().worldAmbienceWindDensity, "not saved before leaving");

		// Escape leaves the page for the studio and saves it, so both particles.json and the saved
		// config then hold 3.00.
		host.key("ESCAPE");
		assertInstanceOf(ShineConfigScreen.class, host.client.gui.screen());
		assertEquals(3.0D, domain("particles").get("worldAmbienceWindDensity").getAsDouble(), 1.0E-9);
		assertEquals(3.0D, ExperimentalConfigManager.get().worldAmbienceWindDensity, 1.0E-9);
	}

	@Test
	void arrowKeysMoveTheFocusedSliderByOneStep() {
		openFromSearch("vignette", "Camera > Vignette");
		AbstractWidget slider = widgetStartingWith("Intensity: ");
		// A click halfway along the track (0..1, step 0.01) sets 0.50 and focuses the slider.
		host.clickAt(slider.getX() + 4 + (slider.getWidth() - 8) * 0.5, slider.getY() + 10);
		// With a step of 0.01, one right arrow gives 0.51 and two left arrows then give 0.49; each
		// label is read after a frame has run.
		host.key("RIGHT");
		host.frame();
		assertEquals("Intensity: 0.51", slider.getMessage().getString());
		host.key("LEFT");
		host.key("LEFT");
		host.frame();
		assertEquals("Intensity: 0.49", slider.getMessage().getString());
	}

	@Test
	void discardOnWorldSettingsDropsThePreviewAndSavesNothing() throws IOException {
		// The file text is captured before any change so the final check can compare it byte for
		// byte.
		String before = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine/world.json"));
		double saved = ExperimentalConfigManager.get().skyDirectionalStrength;
		openFromSearch("world settings", "World > World Settings");
		AbstractWidget slider = widgetStartingWith("Directional Strength: ");
		// A click at the left end of the track sets the minimum, 0.0.
		host.clickAt(slider.getX() + 4, slider.getY() + 10);
		assertEquals(0.0D, ExperimentalConfigManager.fastConfig().skyDirectionalStrength, "previewed");
		// Discard returns to the studio without saving: fastConfig goes back to the saved value
		// and world.json is unchanged.
		assertTrue(host.click("Discard Changes..."));
		assertInstanceOf(ShineConfigScreen.class, host.client.gui.screen());
		assertEquals(saved, ExperimentalConfigManager.fastConfig().skyDirectionalStrength, "preview dropped");
		assertEquals(before, Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine/world.json")));
	}

	@Test
	void toggleIsSavedToItsOwnConfigFileByDone() throws IOException {
		openFromSearch("vanilla shading", "Lighting & Rendering > Vanilla Shading Removal");
		boolean before = ShadingConfigManager.get().cloudShadingEnabled;
		// The label runs opposite to the flag: with cloudShadingEnabled true it reads 'Remove
		// Cloud Shading: OFF', and clicking it turns removal on and the flag off.
		String label = "Remove Cloud Shading: " + (before ? "OFF" : "ON");
		assertTrue(host.click(label), label);
		// The toggle edits a draft; only Done copies it into the manager and writes
		// shine_shading.json.
		assertEquals(before, ShadingConfigManager.get().cloudShadingEnabled, "only the draft changes before Done");
		assertTrue(host.click("gui.done"));
		assertEquals(!before, ShadingConfigManager.get().cloudShadingEnabled);
		JsonObject file = json(FabricLoader.getInstance().getConfigDir().resolve("shine_shading.json"));
		assertEquals(!before, file.get("cloudShadingEnabled").getAsBoolean());
	}

	@Test
	void resetRestoresTheDefaultsOfThePageAndSavesThem() throws IOException {
		ExperimentalConfig defaults = ExperimentalConfig.defaults();
		openFromSearch("chunks fade", "Lighting & Rendering > Terrain Rendering > Chunks Fade");
		// Clicking the label that shows the default flips the fade away from its default, and the
		// click at the track's left end moves Seconds to its minimum; the checks below require
		// both to differ from the defaults.
		assertTrue(host.click("The chunk fade-in: " + (defaults.chunksFadeEnabled ? "ON" : "OFF")));
		AbstractWidget seconds = widgetStartingWith("Seconds: ");
		host.clickAt(seconds.getX() + 4, seconds.getY() + 10);
		assertNotEquals(defaults.chunksFadeSeconds, ExperimentalConfigManager.fastConfig().chunksFadeSeconds);
		assertNotEquals(defaults.chunksFadeEnabled, ExperimentalConfigManager.fastConfig().chunksFadeEnabled);

		// Reset changes the preview at once; Back then saves the page, so lighting.json holds both
		// defaults.
		assertTrue(host.click("Reset Defaults"));
		assertEquals(defaults.chunksFadeSeconds, ExperimentalConfigManager.fastConfig().chunksFadeSeconds, "reset is previewed");
		assertTrue(host.click("Back"));
		JsonObject lighting = domain("lighting");
		assertEquals(defaults.chunksFadeSeconds, lighting.get("chunksFadeSeconds").getAsDouble(), 1.0E-9);
		assertEquals(defaults.chunksFadeEnabled, lighting.get("chunksFadeEnabled").getAsBoolean());
	}

	@Test
	void resetMovesTheSlidersOfThePageToTheDefaults() {
		openFromSearch("block-side rain", "Weather > Block-Side Rain");
		AbstractWidget density = widgetStartingWith("Density: ");
		host.clickAt(density.getX() + 4, density.getY() + 10);
		assertEquals("Density: 0.00", widgetStartingWith("Density: ").getMessage().getString());
		assertTrue(host.click("Reset Block-Side Rain"));
		// The expected label is formatted the way the slider shows it, with two decimals in
		// Locale.ROOT, so a default of 0.5 would read 'Density: 0.50'.
		assertEquals(String.format(Locale.ROOT, "Density: %.2f", ExperimentalConfig.defaults().blockSideRainDensity),
			widgetStartingWith("Density: ").getMessage().getString());
	}

	@Test
	void blockPickerAppliesTheChosenIdsToTheEffect() throws IOException {
		openFromSearch("block-side rain", "Weather > Block-Side Rain");
		// Clicks the picker button by its current label, whatever count it shows.
		assertTrue(host.click(widgetStartingWith("Target Blocks: ").getMessage().getString()));
		assertInstanceOf(CustomParticleSelectorScreen.class, host.client.gui.screen());
		// None clears the selection first, so after picking stone the button counts exactly one
		// block.
		assertTrue(host.click("None"));
		// The Search click is not checked; the typed query narrows the list, and minecraft:stone
		// is then clicked where it is drawn.
		host.click("Search");
		host.type("stone");
		clickText("minecraft:stone");
		assertTrue(host.click("Apply"));
		assertEquals("Target Blocks: 1", widgetStartingWith("Target Blocks: ").getMessage().getString());
		assertTrue(host.click("gui.done"));
		assertInstanceOf(ShineConfigScreen.class, host.client.gui.screen());
		JsonElement blocks = domain("weather").get("blockSideRainBlocks");
		// Done saves the chosen ids into weather.json as a plain array.
		assertEquals("[\"minecraft:stone\"]", blocks.toString());
	}

	@Test
	void searchQueryStaysInTheBoxWhenTheWindowIsResized() {
		openFromSearch("colored lighting", "Lighting & Rendering > Colored Lighting");
		assertTrue(host.click("Search blocks"));
		host.type("glowstone");
		try {
			// A 1280x720 window at scale 2 is paired with a 640x360 GUI size; the resize must keep
			// the typed query.
			host.client.setWindow(new Window(1280, 720, 2.0D));
			host.client.gui.resize(640, 360);
			assertEquals("glowstone", ((EditBox) host.client.gui.screen().findWidget("Search blocks")).getValue());
		} finally {
			// Restores the window and GUI size the other tests run at, since the client is shared.
			host.client.setWindow(new Window(1920, 1080, 2.0D));
			host.client.gui.resize(427, 240);
		}
	}

	@Test
	void editingABlockColorOffersResetBlockColor() {
		openFromSearch("colored lighting", "Lighting & Rendering > Colored Lighting");
		assertTrue(host.click("Search blocks"));
		host.type("minecraft:stone");
		// Reset Block Color stays inactive until the block has an override; moving the radius
		// slider creates one.
		assertFalse(host.client.gui.screen().findWidget("Reset Block Color").active, "stone has no override yet");
		AbstractWidget radius = widgetStartingWith("Radius: ");
		host.clickAt(radius.getX() + 4 + (radius.getWidth() - 8) * 0.5, radius.getY() + 10);
		assertTrue(host.client.gui.screen().findWidget("Reset Block Color").active);
	}

	@Test
	void bulkApplyCopiesTheSourceSettingsToTheChosenBiomes() throws IOException {
		openFromSearch("color grading", "Camera > Color Grading");
		assertTrue(host.click("Copy To..."));
		assertInstanceOf(ExperimentalBiomeBulkApplyScreen.class, host.client.gui.screen());
		host.click("Search biomes");
		host.type("desert");
		clickText("minecraft:desert");
		// The Apply label counts the chosen biomes, one here.
		assertTrue(host.click("Apply (1)"));
		host.key("ESCAPE");
		assertInstanceOf(ShineConfigScreen.class, host.client.gui.screen());
		ExperimentalConfig saved = ExperimentalConfigManager.get();
		assertNotNull(saved.biomeColorGrades.get("minecraft:desert"), "desert got a copy of the default grade");
		// Exactly one grade means the copy went only to desert.
		assertEquals(1, saved.biomeColorGrades.size());
		assertTrue(domain("camera").getAsJsonObject("biomeColorGrades").has("minecraft:desert"));
	}

	@Test
	void customParticleDefinitionIsAddedEditedAndSaved() throws IOException {
		openFromSearch("custom particles", "Custom > Custom Particles");
		assertTrue(host.click("Add"));
		assertTrue(host.click("Particle name"));
		// The typed text, leading space included, ends the particle name, so the file check looks
		// for it just before a closing quote.
		host.type(" Snowflake");
		assertTrue(host.click("gui.done"));
		JsonObject file = json(FabricLoader.getInstance().getConfigDir().resolve("shine/custom_particles/definitions.json"));
		String text = file.toString();
		assertTrue(text.contains(" Snowflake\""), text);
		// Done also leaves the custom particles screen.
		assertFalse(host.client.gui.screen() instanceof CustomParticlesConfigScreen);
	}

	/** Types the query into the studio search box and clicks the result row drawn with that path. */
	private static void openFromSearch(String query, String path) {
		assertTrue(host.click("Search settings"));
		host.type(query);
		clickText(path);
		// Still being on the studio means the click on the result opened no page.
		assertFalse(host.client.gui.screen() instanceof ShineConfigScreen, "no page opened for " + path);
	}

	/** Clicks the first place the open screen draws this text (alone, or at the end of a row). */
	private static void clickText(String text) {
		Screen screen = host.client.gui.screen();
		// Draws the screen into an extractor with the mouse at -1,-1, off every widget, to learn
		// where each text was placed.
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(host.client.gui.guiWidth(), host.client.gui.guiHeight());
		screen.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, 0.0F);
		for (GuiGraphicsExtractor.DrawnText drawn : graphics.drawnTextAt()) {
			// Matches the whole text, or the last words of a row after a space, such as a search
			// result that ends in its path.
			if (drawn.text().equals(text) || drawn.text().endsWith(" " + text)) {
				// The small offset puts the click inside the text rather than on its top-left
				// corner.
				host.clickAt(drawn.x() + 2, drawn.y() + 3);
				return;
			}
		}
		// The failure lists all the drawn text to show what the screen held.
		throw new AssertionError("\"" + text + "\" is not drawn on " + screen.getClass().getSimpleName() + ": " + graphics.drawnText());
	}

	private static AbstractWidget widgetStartingWith(String prefix) {
		// Only visible widgets count, and the first in render order wins, so hidden widgets with
		// the same label are skipped.
		for (AbstractWidget widget : host.client.gui.screen().renderables()) {
			if (widget.visible && widget.getMessage().getString().startsWith(prefix)) {
				return widget;
			}
		}
		throw new AssertionError("no widget starting with " + prefix);
	}

	private static JsonObject domain(String name) throws IOException {
		// Domain files keep their values under a settings object, which this returns.
		return json(FabricLoader.getInstance().getConfigDir().resolve("shine").resolve(name + ".json")).getAsJsonObject("settings");
	}

	private static JsonObject json(Path file) throws IOException {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}
}
