package com.quavolin.client.experimental.watercascade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Falling water landing in a pool foams and roars, run by the client ticks. */
class WaterCascadeTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.waterCascadesEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	/** The spawner hands its particles straight to the particle engine; this counts the live ones after the ticks. */
	static long liveCascadeParticlesAfter(int ticks) {
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		return host.client.particleEngine.getParticles().stream().filter(p -> p instanceof WaterCascadeParticle).count();
	}

	static boolean loopPlaying() {
		return host.client.getSoundManager().played.stream().anyMatch(s -> s.getIdentifier().equals(Identifier.parse("shine:water_cascade_loop")));
	}

	/** A 5x5 pool two blocks deep at x 2..6, z -2..2. */
	static void pool() {
		for (int x = 2; x <= 6; x++) {
			for (int z = -2; z <= 2; z++) {
				host.client.level.setBlock(new BlockPos(x, 62, z), Blocks.WATER.defaultBlockState(), 3);
				host.client.level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
			}
		}
	}

	@Test
	void aFallingColumnIntoAPoolFoamsAndAStillPoolDoesNot() {
		host.setDimension(Level.OVERWORLD);
		pool();
		assertEquals(0, liveCascadeParticlesAfter(100));
		assertFalse(loopPlaying());

		host.setDimension(Level.OVERWORLD);
		pool();
		for (int y = 64; y <= 68; y++) {
			host.client.level.setBlock(new BlockPos(4, y, 0), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 8), 3);
		}
		assertTrue(liveCascadeParticlesAfter(100) > 0);
		assertTrue(loopPlaying());

		// The game stops every sound when it changes levels; back at the same waterfall, it roars again.
		host.client.getSoundManager().stop();
		host.setDimension(Level.OVERWORLD);
		pool();
		for (int y = 64; y <= 68; y++) {
			host.client.level.setBlock(new BlockPos(4, y, 0), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 8), 3);
		}
		liveCascadeParticlesAfter(100);
		assertTrue(host.client.getSoundManager().played.stream().anyMatch(s -> s.getIdentifier().equals(Identifier.parse("shine:water_cascade_loop"))
			&& host.client.getSoundManager().isActive(s)));
	}
}
