/*
 * Checks the water reactions to player and boat motion by reading two outputs: the render pass
 * labels one frame draws, and the particles the level records or the engine still holds. Boot
 * turns on reactive water, trailer splashes and both boat effects. Each test builds a lake, moves
 * an entity with moveFor, which mimics an entity tick, then inspects frame passes or particle
 * counts. settle() runs after every test and idles 60 still ticks.
 */
package com.quavolin.client.experimental.reactivewater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ripples, entry splashes and boat splashes and trails, run by the client ticks from the player's and boat's motion. */
class ReactiveWaterTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.reactiveWaterEnabled = true;
		config.reactiveWaterTrailerSplashEnabled = true;
		config.boatTrailSplashesEnabled = true;
		config.boatSideWaveTrailsEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	/** A fresh world with the ground at y 63 turned into a lake two blocks deep. */
	static void lake() {
		host.setDimension(Level.OVERWORLD);
		for (int x = -16; x < 16; x++) {
			for (int z = -16; z < 16; z++) {
				// Both layers are replaced, so water fills y 62 and 63 over the 32 by 32 area from
				// -16 to 15.
				host.client.level.setBlock(new BlockPos(x, 62, z), Blocks.WATER.defaultBlockState(), 3);
				host.client.level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
			}
		}
	}

	/** Ticks while the entity moves by (dx, dy, dz) each tick, as the game's entity tick would move it. */
	static void moveFor(Entity entity, int ticks, double dx, double dy, double dz) {
		for (int i = 0; i < ticks; i++) {
			// Old coordinates are saved before moving, so each tick the previous and current
			// positions differ by exactly (dx, dy, dz), matching the delta set below.
			entity.xo = entity.getX();
			entity.yo = entity.getY();
			entity.zo = entity.getZ();
			entity.setPos(entity.getX() + dx, entity.getY() + dy, entity.getZ() + dz);
			entity.setDeltaMovement(dx, dy, dz);
			host.tick();
		}
	}

	/** The labels of the render passes one frame draws. */
	static List<String> framePasses() {
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		// Clearing first leaves only the passes of the next frame in the list.
		device.renderPasses.clear();
		host.frame();
		return device.renderPasses.stream().map(pass -> pass.label()).toList();
	}

	static long count(List<String> particlePaths, String path) {
		return particlePaths.stream().filter(path::equals).count();
	}

	static long liveTrailerSplashes() {
		// Counts live particles in the engine, not spawn records, so both splash types are counted
		// only while they still exist.
		return host.client.particleEngine.getParticles().stream()
			.filter(p -> p instanceof TrailerSplashParticle || p instanceof TrailerSplashBandParticle).count();
	}

	/** Off the boat, the splashes of the last test die out before the next one changes the level. */
	@AfterEach
	void settle() {
		host.client.player.vehicle = null;
		moveFor(host.client.player, 60, 0.0, 0.0, 0.0);
	}

	@Test
	void aWadingPlayerRipplesTheWaterAndAStillOneDoesNot() {
		lake();
		// y 63.2 puts the player inside the top water block, which spans 63 to 64.
		host.client.player.setPos(0.5, 63.2, 0.5);
		// Twenty still ticks must draw no ripple pass; twenty ticks at 0.2 blocks per tick along x
		// must then add it.
		moveFor(host.client.player, 20, 0.0, 0.0, 0.0);
		assertFalse(framePasses().contains("shine_reactive_water"));

		moveFor(host.client.player, 20, 0.2, 0.0, 0.0);
		assertTrue(framePasses().contains("shine_reactive_water"));
	}

	@Test
	void fallingIntoWaterSplashesAndLandingOnGrassDoesNot() {
		host.setDimension(Level.OVERWORLD);
		host.client.player.setPos(0.5, 70.2, 0.5);
		// Seven falls of 1 block take the player from 70.2 to 63.2, then ten still ticks pass; on
		// the plain ground no trailer splash may be alive.
		moveFor(host.client.player, 7, 0.0, -1.0, 0.0);
		moveFor(host.client.player, 10, 0.0, 0.0, 0.0);
		assertEquals(0, liveTrailerSplashes());

		// The same drop, now into the lake, must leave trailer splashes alive.
		lake();
		host.client.player.setPos(0.5, 70.2, 0.5);
		moveFor(host.client.player, 7, 0.0, -1.0, 0.0);
		moveFor(host.client.player, 10, 0.0, 0.0, 0.0);
		assertTrue(liveTrailerSplashes() > 0);
	}

	@Test
	void aMovingBoatSplashesAtTheBowAndLeavesATrailAndAStillOneDoesNot() {
		lake();
		// An empty anonymous subclass, because AbstractBoat is abstract.
		AbstractBoat boat = new AbstractBoat(EntityType.OAK_BOAT, host.client.level) {
		};
		boat.setPos(0.5, 63.5, 0.5);
		host.client.level.addEntity(boat);
		// The vehicle field is set directly, so the player counts as riding this boat.
		host.client.player.vehicle = boat;

		int from = host.client.level.addedParticles.size();
		// A still boat must add no particles of any kind and draw no side-wave pass.
		moveFor(boat, 20, 0.0, 0.0, 0.0);
		assertEquals(from, host.client.level.addedParticles.size());
		assertFalse(framePasses().contains("shine_boat_side_wave_trails"));

		// Yaw -90 faces +x, so the 0.3 per tick motion below moves the boat forward and splashes
		// form at the bow.
		boat.setYRot(-90.0F);
		moveFor(boat, 20, 0.3, 0.0, 0.0);
		var added = host.client.level.addedParticles;
		List<String> spawned = added.subList(from, added.size()).stream()
			.map(p -> net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType()).getPath()).toList();
		assertTrue(count(spawned, "boat_splash") > 0, spawned::toString);
		assertTrue(spawned.stream().anyMatch(path -> path.startsWith("boat_trail")), spawned::toString);
		List<String> passes = framePasses();
		assertTrue(passes.contains("shine_boat_side_wave_trails"), passes::toString);
		assertTrue(passes.contains("shine_reactive_water"), passes::toString);
	}

	@Test
	void boatSplashesStayUnderTheCapAndNeedTheSpeedThreshold() {
		// A copy is restored in finally, so the tighter cap, density and threshold do not leak
		// into later tests on the shared config.
		ExperimentalConfig before = ExperimentalConfigManager.get().copy();
		ExperimentalConfig config = before.copy();
		config.reactiveWaterBoatSplashParticleCap = 6;
		config.reactiveWaterBoatSplashDensity = 2.0;
		config.reactiveWaterBoatSplashSpeedThreshold = 0.25;
		ExperimentalConfigManager.setAndSave(config);
		try {
			lake();
			AbstractBoat boat = new AbstractBoat(EntityType.OAK_BOAT, host.client.level) {
			};
			boat.setPos(0.5, 63.5, 0.5);
			host.client.level.addEntity(boat);
			host.client.player.vehicle = boat;

			// 0.2 per tick is under the 0.25 threshold, so no splash may be live. Each later tick
			// at 0.4 is over it, and after every one of those ticks the live count is checked
			// against the cap of 6.
			moveFor(boat, 20, 0.2, 0.0, 0.0);
			assertEquals(0, BoatSplashParticle.activeCount());
			for (int i = 0; i < 20; i++) {
				moveFor(boat, 1, 0.4, 0.0, 0.0);
				assertTrue(BoatSplashParticle.activeCount() <= 6, () -> "live " + BoatSplashParticle.activeCount());
			}
			assertTrue(BoatSplashParticle.activeCount() > 0);
		} finally {
			ExperimentalConfigManager.setAndSave(before);
		}
	}
}
