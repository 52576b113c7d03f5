package com.quavolin.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.migration.ShineUpgradeMigration;
import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** After a 1.x config is migrated, the title screen's notice panel takes clicks; its Settings button opens the studio. */
class TitleUpgradeNoticeScreenTest {
	@TempDir
	static Path gameDir;

	@Test
	void noticeSettingsButtonDismissesTheNoticeAndOpensTheStudio() throws Exception {
		Files.createDirectories(gameDir.resolve("config"));
		Files.writeString(gameDir.resolve("config/shine.json"), "{\"strength\": 1.7}");
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		if (host.client.gui.screen() instanceof ConfirmScreen) {
			host.click("shine.vulkan_onboarding.keep_current");
		}
		assertInstanceOf(TitleScreen.class, host.client.gui.screen());
		assertTrue(ShineUpgradeMigration.shouldShowClassicModeNotice());
		// The panel sits 12 from the bottom-right corner (262x86); an empty spot in it is consumed
		// and leaves the screen as it is, the Settings button (96 wide, left of OK) opens the studio.
		int width = host.client.gui.screen().width;
		int height = host.client.gui.screen().height;
		host.clickAt(width - 12 - 250, height - 12 - 80);
		assertInstanceOf(TitleScreen.class, host.client.gui.screen());
		assertTrue(ShineUpgradeMigration.shouldShowClassicModeNotice());
		host.clickAt(width - 12 - 10 - 42 - 6 - 48, height - 12 - 8 - 9);
		assertFalse(ShineUpgradeMigration.shouldShowClassicModeNotice());
		assertEquals("shine.menu_acknowledgement.title", host.client.gui.screen().getTitle().getString());
	}
}
