/*
 * Boots the example host in a temporary game directory and turns grass wind sounds on at chance 1,
 * saving the config. It then places dirt two blocks under a short grass block. Finally it calls
 * the wind sound handler directly and checks which sounds the client's sound manager recorded
 * during that call.
 */
package com.quavolin.mixin.client.experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.sound.GrassAmbientWindSoundHandler;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The block animation tick (GrassAmbientDryGrassSoundMixin hands it to GrassAmbientWindSoundHandler)
 * plays the grass wind sound for short grass on a grass block over dirt; the level plays it at the player.
 */
class GrassWindSoundTest {
	@TempDir
	static Path gameDir;

	@Test
	void shortGrassOnGrassOverDirtPlaysTheWindSound() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// The copy is edited and then handed to setAndSave, so the change takes effect only
		// through that call.
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.grassAmbientWindSoundsEnabled = true;
		// A chance of 1 together with the fixed seed passed below keeps the handler's roll
		// repeatable.
		config.grassAmbientWindSoundChance = 1;
		ExperimentalConfigManager.setAndSave(config);
		host.handle("block 4 62 4 minecraft:dirt");
		host.handle("block 4 64 4 minecraft:short_grass");
		// Counts the sounds played so far, so the assertion looks only at what maybePlay adds.
		int before = host.client.getSoundManager().played.size();

		BlockPos grass = new BlockPos(4, 64, 4);
		GrassAmbientWindSoundHandler.maybePlay(host.client.level.getBlockState(grass), host.client.level, grass, RandomSource.create(1L));
		// Exactly one new sound with this id must appear; a missing or extra sound fails the list
		// comparison.
		assertEquals(List.of(Identifier.withDefaultNamespace("block.dry_grass.ambient")), host.client.getSoundManager().played
			.subList(before, host.client.getSoundManager().played.size()).stream().map(sound -> sound.getIdentifier()).toList());
	}
}
