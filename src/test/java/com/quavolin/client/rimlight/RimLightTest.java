/*
 * Boots the example host twice, once per test. save writes a config with a given rim mode and at
 * most one block override. The first test checks which blocks RimLightSelection includes under
 * modes 0, 1 and 2 with and without overrides. It also checks whether a frame records the rimlight
 * pass and what the settings texture holds. The second test checks that the shine_rim_mask pass
 * appears only once a block in view is excluded, and then with a single draw.
 */
package com.quavolin.client.rimlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which blocks take rim light per mode and override, and the rim pass with its settings texture; the rim mask
 * blackens the faces of the blocks the selection leaves out, and only those.
 */
class RimLightTest {
	@TempDir
	static Path gameDir;

	/**
	 * Clears the override map on every call, so an override from an earlier step never carries
	 * into the next. A null blockId leaves the map empty. A true override forces a block in and
	 * false forces it out.
	 */
	private static void save(int mode, String blockId, Boolean override) {
		RimLightConfig config = RimLightConfigManager.get().copy();
		config.ENABLE_RIM_LIGHT = mode;
		config.blockInclusionOverrides.clear();
		if (blockId != null) {
			config.blockInclusionOverrides.put(blockId, override);
		}
		RimLightConfigManager.setAndSave(config);
	}

	@Test
	void modesAndOverridesPickBlocksAndTheFrameRunsTheRimPassWithItsSettings() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);

		save(1, null, null);
		assertTrue(RimLightSelection.isBlockIncluded(Blocks.STONE.defaultBlockState()));
		// Mode 1 leaves out plants such as the firefly bush.
		assertFalse(RimLightSelection.isBlockIncluded(Blocks.FIREFLY_BUSH.defaultBlockState()), "plants are left out in mode 1");
		assertTrue(RimLightSelection.isBlockIncluded(Blocks.GRASS_BLOCK.defaultBlockState()), "a grass block is no plant");
		// Mode 2 includes every block, but a false override on stone takes precedence.
		save(2, "minecraft:stone", false);
		assertTrue(RimLightSelection.isBlockIncluded(Blocks.FIREFLY_BUSH.defaultBlockState()), "mode 2 takes every block");
		assertFalse(RimLightSelection.isBlockIncluded(Blocks.STONE.defaultBlockState()), "an override excludes");
		// Under mode 1 a true override brings back a plant that the mode alone would exclude.
		save(1, "minecraft:firefly_bush", true);
		assertTrue(RimLightSelection.isBlockIncluded(Blocks.FIREFLY_BUSH.defaultBlockState()), "an override includes");

		GlDevice device = (GlDevice) RenderSystem.getDevice();
		device.renderPasses.clear();
		host.frame();
		assertTrue(device.renderPasses.stream().anyMatch(pass -> pass.pipeline() != null
			&& pass.pipeline().getFragmentShader().toString().equals("shine:post/rimlight")));
		// The cast holds only if the texture registered under this id is a DynamicTexture, which
		// the rim pass's settings are written into.
		DynamicTexture settings = (DynamicTexture) host.client.getTextureManager()
			.getTexture(Identifier.fromNamespaceAndPath("shine", "textures/effect/rim_settings.png"));
		// The check reads the lowest byte of the pixel at (0, 0), and 128 out of 255 is the byte
		// for about one half.
		assertEquals(128, settings.getPixels().getPixel(0, 0) & 0xFF, "mode 1 packs to 0.5");

		// Mode 0 turns rim light off, so stone is excluded and the frame must not record the
		// rimlight pass.
		save(0, null, null);
		assertFalse(RimLightSelection.isBlockIncluded(Blocks.STONE.defaultBlockState()));
		device.renderPasses.clear();
		host.frame();
		assertTrue(device.renderPasses.stream().noneMatch(pass -> pass.pipeline() != null
			&& pass.pipeline().getFragmentShader().toString().equals("shine:post/rimlight")));
	}

	@Test
	void theMaskBlackensOnlyTheBlocksTheSelectionLeavesOut() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		// The example world's floor is grass blocks; mode 2 takes every block, so nothing is blackened.
		save(2, null, null);
		device.renderPasses.clear();
		host.frame();
		// With every block included, no mask pass is recorded at all, not even an empty one.
		assertTrue(device.renderPasses.stream().noneMatch(pass -> "shine_rim_mask".equals(pass.label())));
		// Excluding grass blocks excludes the world's floor, so exactly one mask pass with one
		// draw must appear.
		save(2, "minecraft:grass_block", false);
		device.renderPasses.clear();
		host.frame();
		assertEquals(1, device.renderPasses.stream().filter(pass -> "shine_rim_mask".equals(pass.label()) && pass.drawCount() == 1).count());
	}
}
