package com.quavolin.client.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.example.ExampleHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;

/** What the studio screen tests share: boot the example in a test's own game folder and act as its user. */
final class StudioHostSupport {
	private StudioHostSupport() {
	}

	/** Boots the example in gameDir and answers the first-run Vulkan prompt with "keep", which leaves the title screen. */
	static ExampleHost boot(Path gameDir) {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		if (host.client.gui.screen() instanceof ConfirmScreen) {
			host.click("shine.vulkan_onboarding.keep_current");
		}
		return host;
	}

	/**
	 * From the title screen: the Shine button, then Continue on the one-time acknowledgement if it
	 * shows; the studio reopens on the page last visited, which is closed back to the studio.
	 */
	static ShineConfigScreen openStudio(ExampleHost host) {
		host.click("shine.menu_button.settings");
		host.click("shine.menu_acknowledgement.continue");
		if (!screen(host).getTitle().getString().equals("Shine")) {
			screen(host).onClose();
		}
		frames(host, 60);
		return (ShineConfigScreen) screen(host);
	}

	static Screen screen(ExampleHost host) {
		return host.client.gui.screen();
	}

	/** Frames let the screens' entrance animations finish, so cards are drawn and can be found by their text. */
	static void frames(ExampleHost host, int count) {
		for (int i = 0; i < count; i++) {
			host.frame();
		}
	}

	static void click(ExampleHost host, String label) {
		if (!host.click(label)) {
			throw new AssertionError("no widget \"" + label + "\" on " + host.describeScreen());
		}
	}

	static JsonObject config(String file) {
		try {
			return JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir().resolve(file))).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
