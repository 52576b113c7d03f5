package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.migration.ShineUpgradeMigration;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Shine 1.x config folder (only bloom.json) meets the first start, and the first-use state. */
class MigrationUpgradeTest {
	@TempDir
	static Path gameDir;

	@BeforeAll
	static void startWithALegacyBloomFile() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		Path config = gameDir.resolve("config");
		Files.createDirectories(config);
		Files.writeString(config.resolve("bloom.json"),
			"{\"strength\": 2.5, \"threshold\": 1.2, \"blurPassCount\": 3, \"radius\": 400.0}");
		ExampleHost.boot(System.out);
	}

	@Test
	void classicModeKeepsTheBloomSlidersAndTurnsTheNewEffectsOff() throws Exception {
		BloomConfig.Data bloom = BloomConfig.get();
		assertEquals(2.5D, bloom.strength);
		assertEquals(1.2D, bloom.threshold);
		assertEquals(3, bloom.blurPassCount);
		// Only the sliders survive; the rest goes back to the defaults.
		assertEquals(BloomConfig.defaults().radius, bloom.radius);
		assertEquals(0, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
		assertFalse(ColoredLightConfigManager.get().enabled);
		assertTrue(ShadingConfigManager.blockShadingEnabled());
		assertFalse(BloomMaskConfig.hasCustomMasks());

		// The state is written once; the notice shows until it is dismissed.
		Path statePath = FabricLoader.getInstance().getConfigDir().resolve("shine_state.json");
		JsonObject state = JsonParser.parseString(Files.readString(statePath)).getAsJsonObject();
		assertTrue(state.get("classicModeMigrationApplied").getAsBoolean());
		assertTrue(ShineUpgradeMigration.shouldShowClassicModeNotice());
		ShineUpgradeMigration.dismissClassicModeNotice();
		assertFalse(ShineUpgradeMigration.shouldShowClassicModeNotice());
		state = JsonParser.parseString(Files.readString(statePath)).getAsJsonObject();
		assertTrue(state.get("classicModeNoticeDismissed").getAsBoolean());
		// The newer files now exist, so a second start plans no classic mode.
		assertFalse(ShineUpgradeMigration.prepare().classicModeFromLegacyConfig());
	}

	@Test
	void firstUseStateIsRecorded() {
		// The migration ran on client-started; the onboarding file was created with its first-run default.
		assertTrue(ShineUpgradeMigration.isVanillaVignetteDefaultApplied());
		assertTrue(ShineOnboardingConfig.showVulkanRecommendationOnFirstRun());
		assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("shine_onboarding.json")));
		assertFalse(ShineUpgradeMigration.isShineMenuAcknowledgementAccepted());
		ShineUpgradeMigration.markShineMenuAcknowledgementAccepted();
		assertTrue(ShineUpgradeMigration.isShineMenuAcknowledgementAccepted());
	}
}
