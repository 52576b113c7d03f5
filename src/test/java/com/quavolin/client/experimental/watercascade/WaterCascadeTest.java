package com.quavolin.client.experimental.watercascade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.Particle;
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

	/** Spray that drifts off the pool over solid ground bounces on the ground instead of vanishing into it. */
	@Test
	void sprayFallingOntoSolidGroundBounces() {
		host.setDimension(Level.OVERWORLD);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		double gravity = config.waterCascadeGravity;
		// Strong gravity brings most of the spray, just above the grass at y 64, below it in one tick.
		config.waterCascadeGravity = 4.0;
		ExperimentalConfigManager.setAndSave(config);
		List<Particle> spray = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			spray.add(host.client.particleEngine.createParticle(BloomMod.WATER_CASCADE_PARTICLE, 0.5, 64.03, 0.5, 0.0, 0.0, 0.0));
		}
		// The engine takes new particles in at the end of a tick and moves them from the next one.
		host.tick();
		host.tick();
		config.waterCascadeGravity = gravity;
		ExperimentalConfigManager.setAndSave(config);
		assertTrue(spray.stream().allMatch(Particle::isAlive));
	}
}
