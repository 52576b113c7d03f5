/*
 * Checks that the sky diagnostics property switches off single sky layers. With sky and gradient
 * enabled, the haze pass is drawn and the sky colour differs from the vanilla value passed in. The
 * no-haze mode removes only that pass, and the no-sky-color mode keeps the haze but hands the
 * vanilla colour back unchanged.
 */
package com.quavolin.client.experimental.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -Dshine.skyDiagnosticsMode: a skip flag hides its layer (the world haze, Shine's sky colour). */
class SkyDiagnosticsTest {
	@TempDir
	static Path gameDir;

	@AfterEach
	void clearMode() {
		// System properties are JVM-wide, so the mode is cleared after each test to keep it out of
		// later ones.
		System.clearProperty("shine.skyDiagnosticsMode");
	}

	private static boolean hazeDrawn(ExampleHost host) {
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		device.renderPasses.clear();
		host.frame();
		// Passes without a pipeline are skipped before their fragment shader is read.
		return device.renderPasses.stream().anyMatch(pass -> pass.pipeline() != null
			&& pass.pipeline().getFragmentShader().toString().equals("shine:core/world_haze"));
	}

	@Test
	void skipFlagsHideTheHazeAndTheSkyColour() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		host.tick();
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.skyEnabled = true;
		config.gradientEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		Vec3 pos = new Vec3(0.5, 70.0, 0.5);
		int vanillaSky = 0x78A7FF;

		assertTrue(hazeDrawn(host));
		assertNotEquals(vanillaSky, ShineEnvironmentVisualModel.skyColor(host.client.level, pos, vanillaSky));

		// The mode is changed between frames on the same host with no reboot, so it has to be read
		// each time.
		System.setProperty("shine.skyDiagnosticsMode", ShineSkyDiagnostics.NO_WORLD_HAZE);
		assertFalse(hazeDrawn(host));
		System.setProperty("shine.skyDiagnosticsMode", ShineSkyDiagnostics.NO_SKY_COLOR);
		assertTrue(hazeDrawn(host));
		assertEquals(vanillaSky, ShineEnvironmentVisualModel.skyColor(host.client.level, pos, vanillaSky));
	}
}
