/*
 * Drives the studio's Performance and Custom pages through one booted host, clicking buttons by
 * their labels and checking what the screen shows, what the config files hold and what the clicks
 * leave behind. Every test starts from the title screen and reopens the studio, while the host,
 * the game directory and the resource pack written before boot are shared by all of them. Settings
 * are read back from the JSON files on disk to tell a value that is only shown apart from one that
 * is saved.
 */
package com.quavolin.client.config;

import static com.quavolin.client.config.StudioHostSupport.click;
import static com.quavolin.client.config.StudioHostSupport.config;
import static com.quavolin.client.config.StudioHostSupport.frames;
import static com.quavolin.client.config.StudioHostSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Performance page's tools (presets, compatibility diagnostics and rules, FPS diagnostics) and the packs screen. */
class StudioToolsScreenTest {
	/**
	 * Created before boot, so the host's game directory and the resource pack both live inside it.
	 */
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() throws Exception {
		// A resource pack with a Shine pack description, present when the game starts.
		Path pack = Files.createDirectories(gameDir.resolve("resourcepacks/glowpack/assets/glow/shine"));
		// The schema marks this as a Shine pack description, and its name is the text the packs
		// screen is later checked for. The pack is written before the host boots, so it is already
		// present when the game starts.
		Files.writeString(pack.resolve("pack.json"), "{\"schema\":\"shine-pack-v1\",\"name\":\"Glow Pack\",\"author\":\"Tester\",\"version\":\"1\"}");
		host = StudioHostSupport.boot(gameDir);
	}

	@BeforeEach
	void openStudio() {
		// Resetting to the title screen first means each test opens a fresh studio instead of the
		// page a previous test left open.
		host.client.gui.setScreen(new TitleScreen());
		StudioHostSupport.openStudio(host);
	}

	@Test
	void performancePresetIsSavedOnDone() {
		click(host, "Performance");
		frames(host, 60);
		click(host, "Performance Presets");
		click(host, "Low");
		// Picking a preset shows the new value at once, 1 bloom pass, while shine.json still holds
		// 2 in blurPassCount. Only Done writes the 1, which the reads before and after that click
		// tell apart.
		assertTrue(host.describeScreen().contains("Bloom Passes: 1"));
		assertEquals(2, config("shine.json").get("blurPassCount").getAsInt());
		click(host, "gui.done");
		assertInstanceOf(ShineConfigScreen.class, screen(host));
		assertEquals(1, config("shine.json").get("blurPassCount").getAsInt());
	}

	@Test
	void compatibilityDiagnosticsCopyTheReportAndTheRulesEditorSavesANewRule() throws Exception {
		click(host, "Performance");
		frames(host, 60);
		click(host, "Compatibility Diagnostics");
		// The filter button's label names its current mode, so clicking "Filter: Active rules"
		// switches the mode and the label then reads "Filter: All features".
		click(host, "Filter: Active rules");
		assertTrue(host.describeScreen().contains("Filter: All features"));
		click(host, "Copy Report");
		// The clipboard text is also the failure message, so a failing run shows what was copied.
		assertTrue(host.client.keyboardHandler.getClipboard().contains("shine:"), host.client.keyboardHandler.getClipboard());

		click(host, "Edit Rules");
		click(host, "Add Rule");
		click(host, "Rule ID");
		// Forty backspaces clear up to 40 characters of prefilled text before the new id is typed.
		for (int i = 0; i < 40; i++) {
			host.key("BACKSPACE");
		}
		host.type("test_glow_rule");
		click(host, "Save");
		// Save writes shine_compatibility.json in the config directory, and the file must carry
		// both the v2 schema tag and the new rule id.
		String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine_compatibility.json"));
		assertTrue(saved.contains("\"shine-compatibility-v2\"") && saved.contains("\"test_glow_rule\""), saved);
	}

	@Test
	void theRulesEditorKeepsAnUnsavedRuleAcrossAWindowResize() throws Exception {
		click(host, "Performance");
		frames(host, 60);
		click(host, "Compatibility Diagnostics");
		click(host, "Edit Rules");
		click(host, "Add Rule");
		click(host, "Rule ID");
		for (int i = 0; i < 40; i++) {
			host.key("BACKSPACE");
		}
		host.type("resized_rule");
		// A resize to the current size re-initialises the screen, so the typed id must survive
		// that rebuild to reach the saved file.
		host.client.gui.resize(host.client.gui.guiWidth(), host.client.gui.guiHeight());
		click(host, "Save");
		String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine_compatibility.json"));
		assertTrue(saved.contains("\"resized_rule\""), saved);
	}

	@Test
	void fpsDiagnosticsStartARecordingAndCloseTheMenu() {
		click(host, "Performance");
		frames(host, 60);
		click(host, "Shine FPS Diagnostics");
		click(host, "10s");
		click(host, "Start Recording");
		// Starting a recording closes the menu, leaving no screen open.
		assertNull(screen(host));
		assertTrue(ShineFpsDiagnostics.isActive());
		// Stopping here keeps the recording from running on into later tests on the shared host.
		ShineFpsDiagnostics.stop();
	}

	@Test
	void packsScreenListsTheEnabledPackAndReloads() {
		click(host, "Custom");
		frames(host, 60);
		click(host, "Shine Packs");
		assertInstanceOf(ShinePacksScreen.class, screen(host));
		assertTrue(host.screenText().contains("1 active Shine Pack"), host.screenText());
		assertTrue(host.screenText().contains("Glow Pack"), host.screenText());
		// The reload counter is read just before the click, so the check asks for exactly one more
		// reload whatever ran earlier.
		int reloads = host.client.getResourceReloadCount();
		click(host, "Reload Packs");
		assertEquals(reloads + 1, host.client.getResourceReloadCount());
	}
}
