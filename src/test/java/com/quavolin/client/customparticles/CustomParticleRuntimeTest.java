package com.quavolin.client.customparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client tick spawns and ages the user's particle definitions, each within its own cap and the shared cap. */
class CustomParticleRuntimeTest {
	@TempDir
	static Path gameDir;

	static CustomParticleDefinition ambient(String name, String texture, int cap) {
		CustomParticleDefinition definition = CustomParticleDefinition.create(CustomParticleDefinition.AMBIENT_AIR);
		definition.name = name;
		definition.textureFile = texture;
		definition.density = 40.0;
		definition.particleCap = cap;
		definition.lifetimeTicks = 30;
		return definition;
	}

	@Test
	void definitionsSpawnWithinTheirCapsWhereTheirConditionsHoldAndExpire() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		Path png = gameDir.resolve("spark.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
		String texture = CustomParticleManager.importTexture(png, "spark");

		CustomParticleDefinition sparks = ambient("Sparks", texture, 5);
		CustomParticleDefinition motes = ambient("Motes", texture, 500);
		CustomParticleDefinition nether = ambient("Nether Only", texture, 50);
		nether.dimension = "nether";
		CustomParticleDefinition untextured = ambient("No Texture", "", 50);
		CustomParticleManager.replaceAndSave(List.of(sparks, motes, nether, untextured), 12);
		assertEquals(4, CustomParticleManager.definitions().size());

		for (int i = 0; i < 10; i++) {
			host.tick();
		}
		assertEquals(0, CustomParticleRuntime.activeCount(), "the feature is off by default");

		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.customParticlesEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		for (int i = 0; i < 20; i++) {
			host.tick();
			assertTrue(CustomParticleRuntime.activeCount() <= 12, "shared cap");
		}
		// The frame's translucent pass draws them with the imported texture, registered as a dynamic texture.
		host.frame();
		assertTrue(host.client.getTextureManager().hasTexture(net.minecraft.resources.Identifier.fromNamespaceAndPath("shine",
			"dynamic/custom_particle_" + CustomParticleManager.definitions().getFirst().id)));
		Map<String, Integer> counts = CustomParticleRuntime.activeCountsByName();
		// Sparks stop at their own cap of 5, Motes fill the rest of the shared 12; the nether and untextured ones never show.
		assertEquals(Map.of("Sparks", 5, "Motes", 7), counts);

		// Particles of a removed definition go on the next tick.
		CustomParticleManager.replaceAndSave(List.of(), 12);
		host.tick();
		assertEquals(0, CustomParticleRuntime.activeCount());

		// Falling particles drip from the leaves near the player; far from them, none come from the leaves left behind.
		CustomParticleDefinition drips = CustomParticleDefinition.create(CustomParticleDefinition.FALLING_FROM_BLOCKS);
		drips.textureFile = texture;
		drips.density = 40.0;
		// A short range keeps the random scan box small, so it finds the leaves within the 20 ticks.
		drips.spawnRange = 8.0;
		drips.blockIds.add("minecraft:oak_leaves");
		CustomParticleManager.replaceAndSave(List.of(drips), 12);
		for (BlockPos leaf : BlockPos.betweenClosed(-3, 70, -3, 3, 70, 3)) {
			host.client.level.setBlock(leaf.immutable(), Blocks.OAK_LEAVES.defaultBlockState(), 3);
		}
		for (int i = 0; i < 20; i++) {
			host.tick();
		}
		assertTrue(CustomParticleRuntime.activeCount() > 0);
		host.client.player.setPos(100.5, 64.0, 0.5);
		for (int i = 0; i < 5; i++) {
			host.tick();
		}
		assertEquals(0, CustomParticleRuntime.activeCount());
	}
}
