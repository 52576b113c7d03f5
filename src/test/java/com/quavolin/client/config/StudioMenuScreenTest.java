package com.quavolin.client.config;

import static com.quavolin.client.config.StudioHostSupport.click;
import static com.quavolin.client.config.StudioHostSupport.config;
import static com.quavolin.client.config.StudioHostSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The title-screen and Options buttons, the one-time acknowledgement, the Vulkan prompt. */
class StudioMenuScreenTest {
	@TempDir
	static Path gameDir;

	@Test
	void vulkanPromptThenTitleAndOptionsButtonsOpenTheStudioBehindAOneTimeAcknowledgement() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// The first title screen shows the Vulkan suggestion; Enable saves the preference and asks for a restart.
		assertEquals("shine.vulkan_onboarding.title", screen(host).getTitle().getString());
		click(host, "shine.vulkan_onboarding.enable");
		assertEquals(PreferredGraphicsApi.VULKAN, host.client.options.preferredGraphicsBackend().get());
		assertEquals("shine.vulkan_onboarding.restart_title", screen(host).getTitle().getString());
		click(host, "shine.vulkan_onboarding.restart_later");
		assertInstanceOf(TitleScreen.class, screen(host));
		assertTrue(config("shine_state.json").get("vulkanRecommendationHandled").getAsBoolean());

		// The title button leads through the acknowledgement, which is saved once accepted.
		click(host, "shine.menu_button.settings");
		assertEquals("shine.menu_acknowledgement.title", screen(host).getTitle().getString());
		assertFalse(config("shine_state.json").get("shineMenuAcknowledgementAccepted").getAsBoolean());
		click(host, "shine.menu_acknowledgement.continue");
		assertInstanceOf(ShineConfigScreen.class, screen(host));
		assertTrue(config("shine_state.json").get("shineMenuAcknowledgementAccepted").getAsBoolean());
		click(host, "gui.done");
		assertInstanceOf(TitleScreen.class, screen(host));

		// From Options the studio opens straight away now, and Done returns to Options.
		click(host, "menu.options");
		click(host, "shine.options_button.settings");
		assertInstanceOf(ShineConfigScreen.class, screen(host));
		click(host, "gui.done");
		assertInstanceOf(OptionsScreen.class, screen(host));

		// Both buttons reopen the last page visited.
		click(host, "shine.options_button.settings");
		click(host, "World");
		StudioHostSupport.frames(host, 60);
		click(host, "Shore Foam");
		host.handle("key ESCAPE");
		click(host, "gui.done");
		click(host, "shine.options_button.settings");
		assertInstanceOf(ExperimentalShoreFoamConfigScreen.class, screen(host));
		host.client.gui.setScreen(new TitleScreen());
		click(host, "shine.menu_button.settings");
		assertInstanceOf(ExperimentalShoreFoamConfigScreen.class, screen(host));
	}
}
