/*
 * Drives leaf litter through a booted example host and checks its particles and sounds. Boot
 * enables litter once; each test then sets the near-trees-only flag, resets the overworld and
 * ticks, counting particles and sounds added after a recorded start index. The contact tests seed
 * the static random sources of the spawner and sound controller, and the particle engine's own
 * random, through reflection. They then walk the player along x in 0.25-block steps, setting both
 * position and delta movement each tick.
 */
package com.quavolin.client.experimental.leaflitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.lang.reflect.Field;
import java.nio.file.Path;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Leaf litter on the ground around the player and its answer to contact, run by the client ticks. */
class LeafLitterTest {
	@TempDir
	static Path gameDir;
	static ExampleHost host;

	@BeforeAll
	static void boot() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.leafLitterEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
	}

	/**
	 * Writes only this flag and saves; the rest of the shared config stays as earlier tests left
	 * it.
	 */
	static void nearTreesOnly(boolean only) {
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.leafLitterNearTreesOnly = only;
		ExperimentalConfigManager.setAndSave(config);
	}

	/**
	 * Compares full namespaced registry ids, unlike the path checks elsewhere. The start index
	 * excludes particles added before the call.
	 */
	static long spawnedDuring(int ticks, String particle) {
		int from = host.client.level.addedParticles.size();
		for (int i = 0; i < ticks; i++) {
			host.tick();
		}
		var added = host.client.level.addedParticles;
		return added.subList(from, added.size()).stream()
			.filter(p -> BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType()).equals(Identifier.parse(particle))).count();
	}

	@Test
	void litterLiesOnlyUnderTreesWhenAskedTo() {
		nearTreesOnly(true);
		host.setDimension(Level.OVERWORLD);
		// With trees required and no leaves placed yet, 100 ticks must add no litter.
		assertEquals(0, spawnedDuring(100, "shine:leaf_litter"));

		for (int x = -6; x <= 6; x++) {
			for (int z = -6; z <= 6; z++) {
				// A 13 by 13 sheet of oak leaves at y 69 over x and z -6 to 6 puts leaves near the
				// player for the trees-only rule.
				host.client.level.setBlock(new BlockPos(x, 69, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
			}
		}
		assertTrue(spawnedDuring(100, "shine:leaf_litter") > 0);
		assertTrue(LeafLitterParticle.activeCount() > 0);
	}

	/** Seeds a random source a job draws from, so its outcome is the same on every run. */
	static void seed(Class<?> type, Object owner, String field, long seed) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on that exact class; owner is null when the
		// field is static.
		Field random = type.getDeclaredField(field);
		// Needed because the random fields read here are not public.
		random.setAccessible(true);
		((RandomSource) random.get(owner)).setSeed(seed);
	}

	@Test
	void walkingThroughLitterKicksItUpWithASound() throws ReflectiveOperationException {
		nearTreesOnly(false);
		host.setDimension(Level.OVERWORLD);
		// Where litter lies, whether a contact kicks it up and the sound's cooldown are drawn from
		// these; the level's particle engine is new with the level.
		seed(LeafLitterSpawner.class, null, "RANDOM", 1L);
		seed(ParticleEngine.class, host.client.particleEngine, "random", 100L);
		seed(LeafLitterSoundController.class, null, "RANDOM", 3L);
		// Before any movement, 200 ticks lay litter but must add no kick-up particles.
		assertEquals(0, spawnedDuring(200, "shine:leaf_litter_kickup"));

		var played = host.client.getSoundManager().played;
		// Start indices for sounds and particles, so only what the walk produces is checked.
		int sounds = played.size();
		int from = host.client.level.addedParticles.size();
		var player = host.client.player;
		for (int i = 0; i < 80; i++) {
			Vec3 step = new Vec3(0.25, 0.0, 0.0);
			player.setDeltaMovement(step);
			// Past x 10 the player is moved back to x -10, so the 80 steps keep crossing the same
			// stretch; for example, a player at 10.25 jumps to -10 instead of stepping to 10.5.
			player.setPos(player.getX() > 10.0 ? new Vec3(-10.0, player.getY(), player.getZ()) : player.position().add(step));
			host.tick();
		}
		assertTrue(host.client.level.addedParticles.subList(from, host.client.level.addedParticles.size()).stream()
			.anyMatch(p -> BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType()).getPath().equals("leaf_litter_kickup")));
		assertTrue(played.subList(sounds, played.size()).stream()
			.anyMatch(s -> s.getIdentifier().equals(Identifier.parse("shine:leaf_litter_contact"))));
	}

	@Test
	void walkingThroughLitterRustlesAgainAfterALevelChange() throws ReflectiveOperationException {
		nearTreesOnly(false);
		var sounds = host.client.getSoundManager();
		// The second round's stop ends the first round's sounds, so an active rustle after the
		// loop must have started after the second level change.
		for (int change = 0; change < 2; change++) {
			// The game stops every sound when it changes levels.
			sounds.stop();
			host.setDimension(Level.OVERWORLD);
			seed(LeafLitterSpawner.class, null, "RANDOM", 1L);
			seed(ParticleEngine.class, host.client.particleEngine, "random", 100L);
			// The count is ignored; these ticks only lay litter before the walk.
			spawnedDuring(200, "shine:leaf_litter");
			var player = host.client.player;
			for (int i = 0; i < 40; i++) {
				player.setDeltaMovement(new Vec3(0.25, 0.0, 0.0));
				player.setPos(player.position().add(0.25, 0.0, 0.0));
				host.tick();
			}
		}
		assertTrue(sounds.played.stream().anyMatch(s -> s.getIdentifier().equals(Identifier.parse("shine:leaf_litter_rustle")) && sounds.isActive(s)));
	}
}
