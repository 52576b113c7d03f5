package com.quavolin.client.experimental.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The post chain is built from the enabled effects and run once per frame after the
 * rim light, the sky haze is drawn before it, and the passes of disabled effects are left out.
 */
class ExperimentalPostChainTest {
	@TempDir
	static Path gameDir;

	private static List<String> frameWith(ExampleHost host, Consumer<ExperimentalConfig> change) {
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		change.accept(config);
		ExperimentalConfigManager.setAndSave(config);
		ExperimentalPostProcessor.onConfigSaved();
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		host.frame();
		device.renderPasses.clear();
		host.frame();
		return device.renderPasses.stream()
			.map(pass -> pass.pipeline() == null ? pass.label() : pass.pipeline().getFragmentShader().toString()).toList();
	}

	@Test
	void enabledEffectsAddTheirPassesInFrameOrderAndDisabledOnesLeaveThem() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		host.tick();
		// The bloom chain, which runs before these passes, has its own test.
		BloomConfig.Data bloom = BloomConfig.copy();
		bloom.enabled = false;
		BloomConfig.set(bloom);

		List<String> plain = frameWith(host, config -> {
			config.vignetteEnabled = true;
			config.godRaysEnabled = true;
			config.depthOfFieldEnabled = true;
		});
		// Camera and colour effects share the one experimental pass, which ends in the blit back to main. The example
		// floor (grass blocks) takes rim light in the default mode, so no rim mask pass blackens it.
		assertEquals(List.of("shine:post/rimlight", "minecraft:post/blit", "shine:post/experimental", "minecraft:post/blit"), plain);

		List<String> full = frameWith(host, config -> {
			config.skyEnabled = true;
			config.gradientEnabled = true;
			config.motionBlurEnabled = true;
			config.adaptivePaletteEnabled = true;
			config.skyVolumetricRaysEnabled = true;
		});
		int haze = full.indexOf("shine:core/world_haze");
		int rim = full.indexOf("shine:post/rimlight");
		int depth = full.indexOf("shine:post/sky_volumetric_depth");
		int composite = full.indexOf("shine:post/sky_volumetric_composite");
		int experimental = full.indexOf("shine:post/experimental");
		assertTrue(haze >= 0 && haze < rim && rim < depth && depth < composite && composite < experimental, full.toString());
		// The palette sampled on the first frame; the second comes within its one-second interval, so
		// its sample pass is gated out of the frame. Motion blur keeps a history copy after the main pass.
		assertEquals("shine:post/sky_volumetric_composite", full.get(experimental - 1));
		assertEquals(2, Collections.frequency(full.subList(experimental, full.size()), "minecraft:post/blit"), full.toString());
		// A saved config starts the palette over, so the next frame samples: the pass runs between the volumetrics and the main pass.
		ExperimentalPostProcessor.onConfigSaved();
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		device.renderPasses.clear();
		host.frame();
		List<String> sampled = device.renderPasses.stream()
			.map(pass -> pass.pipeline() == null ? pass.label() : pass.pipeline().getFragmentShader().toString()).toList();
		assertEquals("minecraft:post/blit", sampled.get(sampled.indexOf("shine:post/experimental") - 1), sampled.toString());

		List<String> off = frameWith(host, config -> config.enabled = false);
		assertEquals(List.of("shine:post/rimlight", "minecraft:post/blit"), off);
	}
}
