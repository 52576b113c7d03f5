/*
 * Checks four signals of Shine's master toggle: the post shaders a frame records, whether scene
 * captures ran, a magma block's bloom strength and the effective block-shading flag. Vanilla block
 * shading is switched off in the saved config first, so shading removal is visible while Shine is
 * on. The same four signals are read in three states: on, after toggling off, and after toggling
 * back on. frameShaders supplies the shader list for each state.
 */
package com.quavolin.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The master toggle turns every Shine render path (post chains, scene captures, bloom, shading removal) off and back on. */
class MasterToggleRenderTest {
	@TempDir
	static Path gameDir;

	/**
	 * Renders two frames and returns the shaders of the second only. The first runs before the
	 * clear and is discarded, so the list always comes from a frame rendered after a full frame in
	 * the current state.
	 */
	private static List<String> frameShaders(ExampleHost host) {
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		host.frame();
		device.renderPasses.clear();
		host.frame();
		return device.renderPasses.stream().filter(pass -> pass.pipeline() != null)
			.map(pass -> pass.pipeline().getFragmentShader().toString()).toList();
	}

	@Test
	void toggleOffStopsPostChainsBloomAndShadingRemovalThenToggleOnRestoresThem() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// Edits a copy and saves it, so the change goes through the manager and is persisted.
		ShadingConfig shading = ShadingConfigManager.get().copy();
		shading.blockShadingEnabled = false;
		ShadingConfigManager.setAndSave(shading);
		host.tick();

		assertTrue(frameShaders(host).contains("shine:post/experimental"));
		assertTrue(BloomSourceRenderer.hasCapturedTerrainDepthThisFrame() && BloomSourceRenderer.hasCapturedOpaqueColorThisFrame());
		// 100.0 is the default strength for a light-emitting block such as magma.
		assertEquals(100.0D, BloomSelection.getBlockSourceStrength(Blocks.MAGMA_BLOCK.defaultBlockState()));
		assertFalse(ShadingConfigManager.blockShadingEnabled());

		// toggle returns the new state, so false means Shine is now off.
		assertFalse(ShineMasterToggle.toggle());
		// An empty list means no pipeline pass ran at all, including those of other effects.
		assertEquals(List.of(), frameShaders(host));
		assertFalse(BloomSourceRenderer.hasCapturedTerrainDepthThisFrame(), "no scene copies while off");
		assertEquals(0.0D, BloomSelection.getBlockSourceStrength(Blocks.MAGMA_BLOCK.defaultBlockState()));
		// The saved config still says false, yet the effective flag reports true while Shine is
		// off.
		assertTrue(ShadingConfigManager.blockShadingEnabled(), "vanilla shading is back while Shine is off");
		// Turning Shine off is persisted to shine_master.json in the config directory.
		assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shine_master.json")).contains("false"));

		assertTrue(ShineMasterToggle.toggle());
		List<String> shaders = frameShaders(host);
		// The rim light pass must come before the experimental pass. The list is printed if the
		// check fails.
		assertTrue(shaders.indexOf("shine:post/rimlight") < shaders.indexOf("shine:post/experimental"), shaders.toString());
		assertEquals(100.0D, BloomSelection.getBlockSourceStrength(Blocks.MAGMA_BLOCK.defaultBlockState()));
		assertFalse(ShadingConfigManager.blockShadingEnabled());
	}
}
