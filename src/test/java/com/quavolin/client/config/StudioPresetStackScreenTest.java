package com.quavolin.client.config;

import static com.quavolin.client.config.StudioHostSupport.click;
import static com.quavolin.client.config.StudioHostSupport.config;
import static com.quavolin.client.config.StudioHostSupport.frames;
import static com.quavolin.client.config.StudioHostSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Preset Studio: drag into the stack, apply, undo, clear, feature exclusions, edit layers, pack folder. */
class StudioPresetStackScreenTest {
	@TempDir
	static Path gameDir;

	@Test
	void buildApplyUndoClearExcludeAndEditLayers() {
		ExampleHost host = StudioHostSupport.boot(gameDir);
		StudioHostSupport.openStudio(host);
		click(host, "Presets");
		frames(host, 60);
		assertEquals("Shine Preset Studio", screen(host).getTitle().getString());

		// Drag the library entry onto the stack, then apply it.
		dragIntoStack(host, "Shining Ores");
		click(host, "Apply Stack");
		assertEquals("[\"builtin:shining_ores\"]", stack());
		assertTrue(config("shine.json").getAsJsonObject("sourceStrengthOverrides").has("minecraft:diamond_ore"));
		// Undo restores the settings from before the apply; clear drops the stack to the base preset.
		click(host, "Undo");
		assertEquals("[]", stack());
		assertFalse(config("shine.json").getAsJsonObject("sourceStrengthOverrides").has("minecraft:diamond_ore"));
		dragIntoStack(host, "Shining Ores");
		click(host, "Apply Stack");
		// The selected (just dragged) preset's bloom is skipped from now on.
		click(host, "Imported Features: All");
		click(host, "Lighting / Bloom");
		click(host, "Done");
		assertEquals("[\"bloom\"]", config("shine_preset_state.json").getAsJsonObject("excludedFeatures").get("builtin:shining_ores").toString());
		click(host, "Clear");
		assertEquals("[]", stack());
		// A stack being built survives a visit to a sub-screen, and Apply Stack then saves it.
		dragIntoStack(host, "Shining Ores");
		click(host, "Excluded Features: 1");
		click(host, "Done");
		click(host, "Apply Stack");
		assertEquals("[\"builtin:shining_ores\"]", stack());
		click(host, "Clear");

		// A user save becomes an edit layer, which can be renamed and deleted.
		click(host, "Back");
		click(host, "Toggles");
		click(host, "Biome Colors / Grass, foliage");
		click(host, "gui.done");
		click(host, "gui.done");
		host.click("shine.menu_button.settings");
		// The studio reopens on the page last visited, the toggles.
		click(host, "gui.done");
		frames(host, 60);
		click(host, "Presets");
		frames(host, 60);
		click(host, "Rename");
		click(host, "Edit layer name");
		host.type(" Night");
		click(host, "Save Name");
		JsonArray layers = config("shine_preset_state.json").getAsJsonArray("editLayers");
		assertEquals("Your Edits 1 Night", layers.get(0).getAsJsonObject().get("name").getAsString());
		click(host, "Delete");
		click(host, "Delete Permanently");
		assertEquals(0, config("shine_preset_state.json").getAsJsonArray("editLayers").size());

		// The pack folder is created and opened.
		click(host, "Open Pack Folder");
		String opened = Util.OS.OPENED.get(Util.OS.OPENED.size() - 1);
		assertEquals(FabricLoader.getInstance().getConfigDir().resolve("shine_presets").toUri().toString(), opened);
	}

	private static String stack() {
		return config("shine_preset_state.json").get("stack").toString();
	}

	/** Presses on the library row drawing that title and releases it on the stack's bottom (base preset) row. */
	private static void dragIntoStack(ExampleHost host, String title) {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen(host).width, screen(host).height);
		screen(host).extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, 0.0F);
		GuiGraphicsExtractor.DrawnText from = graphics.drawnTextAt().stream().filter(text -> text.text().equals(title)).findFirst().orElseThrow();
		GuiGraphicsExtractor.DrawnText to = graphics.drawnTextAt().stream().filter(text -> text.text().startsWith("Shine Def")).findFirst().orElseThrow();
		host.drag(from.x() + 10, from.y() + 4, to.x() + 10, to.y() + 10);
	}
}
