package com.quavolin.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The frame's terrain draws (START_MAIN to AFTER_OPAQUE_TERRAIN, BEFORE_ to AFTER_TRANSLUCENT_TERRAIN) are the
 * terrain pass in which a bound program takes the terrain uniforms (GlStateManagerTerrainUniformsMixin) and a render
 * pass the grass sampler (GlRenderPassTerrainSamplerMixin); the mod's other draws fall outside it.
 */
class TerrainPassTest {
	@TempDir
	static Path gameDir;

	@Test
	void terrainPassSpansTheTerrainDrawsOfTheFrame() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		List<Boolean> seen = new ArrayList<>();
		LevelRenderEvents.START_MAIN.register(context -> seen.add(TerrainRenderContext.isTerrainPassActive()));
		LevelRenderEvents.COLLECT_SUBMITS.register(context -> seen.add(TerrainRenderContext.isTerrainPassActive()));
		LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(context -> seen.add(TerrainRenderContext.isTerrainPassActive()));
		LevelRenderEvents.END_MAIN.register(context -> seen.add(TerrainRenderContext.isTerrainPassActive()));
		host.frame();
		host.frame();
		assertEquals(List.of(true, false, true, false, true, false, true, false), seen);
	}
}
