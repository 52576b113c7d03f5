/*
 * Drives the colored light lists through the example host. A configured color for stone makes a
 * placed stone block emit client light, and removing the block clears it. Holding magma gives
 * light near the camera, and turning off dynamic held lights clears that light again.
 * DynamicHeldLightManager.emissionAt is the single read point for both lists.
 */
package com.quavolin.client.coloredlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Configured block lights found by the frame scan, held-item lights, and both lists emptied again. */
class ColoredLightListsTest {
	@TempDir
	static Path gameDir;

	@Test
	void scannedBlockLightsAndHeldItemLightGiveClientEmissionUntilRemoved() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// The live config is copied, changed and then passed to setAndSave, instead of being
		// edited in place.
		ColoredLightConfig config = ColoredLightConfigManager.get().copy();
		config.enabled = true;
		ColoredLightConfig.BlockLight light = new ColoredLightConfig.BlockLight();
		light.color = 0x3366FF;
		config.blockLights.put("minecraft:stone", light);
		ColoredLightConfigManager.setAndSave(config);

		BlockPos lamp = new BlockPos(3, 64, 2);
		host.client.level.setBlock(lamp, Blocks.STONE.defaultBlockState(), 3);
		// markDirty asks for a rescan. The loop then runs at most 20 tick-and-frame pairs,
		// stopping as soon as the block emits.
		ColoredLightRenderer.markDirty();
		for (int i = 0; i < 20 && DynamicHeldLightManager.emissionAt(lamp.asLong()) == 0; i++) {
			host.tick();
			host.frame();
		}
		assertTrue(DynamicHeldLightManager.emissionAt(lamp.asLong()) > 0, "a coloured block without vanilla light gets client light");

		host.client.level.setBlock(lamp, Blocks.AIR.defaultBlockState(), 3);
		// setBlock alone does not notify the renderer here, so the change is reported explicitly
		// before the emission is expected to be 0.
		ColoredLightRenderer.onBlockChanged(lamp, Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState());
		assertEquals(0, DynamicHeldLightManager.emissionAt(lamp.asLong()));

		host.client.player.setItemInHand(InteractionHand.MAIN_HAND,
			new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("magma_block"))));
		host.frame();
		// The light is looked up at the block containing a point 0.2 below the camera.
		long hand = BlockPos.containing(host.client.gameRenderer.mainCamera().position().add(0.0D, -0.2D, 0.0D)).asLong();
		// Vanilla magma blocks have light level 3, so the held light equals the block's own level.
		assertEquals(3, DynamicHeldLightManager.emissionAt(hand), "magma's own light level follows the player");

		config = ColoredLightConfigManager.get().copy();
		config.dynamicHeldLightsEnabled = false;
		ColoredLightConfigManager.setAndSave(config);
		// A single frame after saving is enough for the held light to disappear.
		host.frame();
		assertEquals(0, DynamicHeldLightManager.emissionAt(hand));
	}
}
