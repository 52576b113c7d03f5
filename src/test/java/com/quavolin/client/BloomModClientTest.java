/*
 * Boots the example host in an empty temporary game directory and checks three things: the loader
 * lists BloomModClient as a client entrypoint, all five Shine config files now exist in the
 * loader's config directory, and the /shine command root is registered.
 */
package com.quavolin.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BloomModClientTest {
	@TempDir
	static Path gameDir;

	@Test
	void loaderRunsTheClientEntrypointWhichLoadsTheConfigsAndRegistersCommands() {
		// Set before boot, so that the config directory lands inside the temporary directory, as
		// checked at the assertion below.
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		assertTrue(FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).stream()
			.anyMatch(entrypoint -> entrypoint instanceof BloomModClient));
		Path config = FabricLoader.getInstance().getConfigDir();
		assertTrue(config.startsWith(gameDir));
		// The directory starts empty, so each of these files must have been written during boot.
		for (String file : new String[] {"shine_master.json", "shine.json", "rimlight.json", "colored_lighting.json", "shine_shading.json"}) {
			assertTrue(Files.isRegularFile(config.resolve(file)), file);
		}
		assertNotNull(host.commands.getRoot().getChild("shine"));
		host.tick();
	}
}
