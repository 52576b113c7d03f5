/*
 * Boots the example host once for the class in a temporary game directory, enables the deep-dark
 * ambient loop in the experimental config and saves it. The test then ticks the host and checks
 * the loop sound: it must not start in the default overworld, and it must start once the biome is
 * deep dark and the player is placed. playedDuring looks only at sounds added to the played list
 * during its own ticks, so earlier plays never count.
 */
package com.quavolin.client.experimental.sound;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ambient sound controllers run by the client ticks. */
class AmbientSoundsTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		// Set before booting, so the host works in the temporary directory; JUnit shares this
		// static directory across the whole class.
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.deepDarkAmbientSoundEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	static boolean playedDuring(int ticks, String sound) {
		var played = host.client.getSoundManager().played;
		// The list's size before ticking marks where this call's plays begin; the sublist below
		// starts there.
		int from = played.size();
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		return played.subList(from, played.size()).stream().anyMatch(s -> s.getIdentifier().equals(Identifier.parse(sound)));
	}

	@Test
	void theDeepDarkLoopPlaysOnlyInTheDeepDark() {
		host.setDimension(Level.OVERWORLD);
		assertFalse(playedDuring(100, "shine:deep_dark_ambient"));
		host.handle("biome minecraft:deep_dark");
		host.handle("player 0.5 20 0.5");
		assertTrue(playedDuring(100, "shine:deep_dark_ambient"));
	}
}
