/*
 * Boots the example host in a temporary game directory, then renders frames under several bloom
 * settings and checks which fragment shaders the device recorded and what the bloom passes'
 * uniform buffers hold. frameWith is the one path for a settings change: it edits a copy of the
 * current config, installs it, notifies the processor, clears the recorded passes and renders one
 * frame. The returned list therefore covers only that frame. uniform reads from the chain the
 * processor holds, so it is meaningful only after frameWith has run. Settings carry over from step
 * to step, because each change starts from the config as it stands.
 */
package com.quavolin.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.example.ExampleHost;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import net.minecraft.client.renderer.PostPass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item 11: the bloom chain runs first in the post passes, built and fed from BloomConfig, and not at all while bloom is off or blocked. */
class BloomPostChainTest {
	/**
	 * JUnit fills this static field once for the class, so the test's config files land in a fresh
	 * directory.
	 */
	@TempDir
	static Path gameDir;

	/**
	 * Returns the fragment shader ids of one frame's passes in the order the device recorded them.
	 * Passes without a pipeline are dropped, so the indices match the post passes.
	 */
	private static List<String> frameWith(ExampleHost host, Consumer<BloomConfig.Data> change) {
		BloomConfig.Data bloom = BloomConfig.copy();
		change.accept(bloom);
		BloomConfig.set(bloom);
		// Called after set, so it sees the new values before the frame is built.
		BloomPostProcessor.onConfigSaved();
		GlDevice device = (GlDevice) RenderSystem.getDevice();
		// Without this clear, passes from earlier frames would shift the indices the test
		// compares.
		device.renderPasses.clear();
		host.frame();
		return device.renderPasses.stream().filter(pass -> pass.pipeline() != null)
			.map(pass -> pass.pipeline().getFragmentShader().toString()).toList();
	}

	/**
	 * Reads one float from a pass's named custom uniform block. Each value takes four bytes, so
	 * index 0 reads bytes 0 to 3. A ByteBuffer reads big-endian by default, so the order is
	 * switched to native before reading.
	 */
	private static float uniform(int pass, String block, int index) {
		PostPass postPass = ((PostChainAccessor) BloomPostProcessor.runtimeChain).bloom$getPasses().get(pass);
		try (GpuBufferSlice.MappedView view = postPass.bloom$getCustomUniforms().get(block).map(true, false)) {
			return view.data().order(ByteOrder.nativeOrder()).getFloat(index * 4);
		}
	}

	@Test
	void blurPassesAndUniformsFollowBloomConfigAndBloomOffOrBlockedRunsNoPass() {
		// Must be set before boot so the host resolves its game directory to the temporary one.
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		host.tick();

		List<String> shaders = frameWith(host, bloom -> {
			bloom.enabled = true;
			bloom.blurPassCount = 3;
			bloom.threshold = 1.25D;
			bloom.strength = 2.5D;
		});
		// One blur pass per blurPassCount sits between the bright pass and the composite pass.
		// Only the first six ids are compared, because the rest belong to other effects.
		assertEquals(List.of("shine:post/bloom_bright", "shine:post/bloom_blur", "shine:post/bloom_blur", "shine:post/bloom_blur",
			"shine:post/bloom_composite", "minecraft:post/blit"), shaders.subList(0, 6), "bloom comes before Shine's other passes");
		// 1.25 is exact in both double and float, so exact equality holds after narrowing.
		assertEquals(1.25F, uniform(0, "BloomBright", 0));
		assertEquals(2.5F, uniform(4, "BloomComposite", 0));
		// Pass 1 is the first blur and pass 3 the third. If the first holds a step s, the third
		// must hold exactly 3s.
		assertTrue(uniform(1, "BloomBlur", 0) > 0.0F && uniform(3, "BloomBlur", 0) == 3.0F * uniform(1, "BloomBlur", 0),
			"each blur pass steps farther");

		assertEquals(1, frameWith(host, bloom -> bloom.blurPassCount = 1).stream().filter("shine:post/bloom_blur"::equals).count());
		assertTrue(frameWith(host, bloom -> bloom.enabled = false).stream().noneMatch(shader -> shader.startsWith("shine:post/bloom_")));

		AtomicBoolean blocked = new AtomicBoolean(true);
		// The blocker's condition reads the AtomicBoolean, so the block can be lifted later
		// without unregistering it.
		ShineCompatibilityApi.registerBlocker("bloom_test", ShineSystem.BLOOM, blocked::get, () -> "Another bloom is active");
		// Bloom is enabled here, so only the blocker can keep the bloom passes out.
		assertTrue(frameWith(host, bloom -> bloom.enabled = true).stream().noneMatch(shader -> shader.startsWith("shine:post/bloom_")));
		blocked.set(false);
		host.tick();
		// An empty change leaves bloom enabled from the blocked step, so the composite pass must
		// come back.
		assertTrue(frameWith(host, bloom -> { }).contains("shine:post/bloom_composite"));
	}
}
