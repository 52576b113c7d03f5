/*
 * Checks two effects of the shading settings on a booted host. In the first test both configs are
 * saved first and applyChangesBetween is then called directly, so its effects are measured apart
 * from the save. A block-shading change must mark the player's section column dirty without
 * reloading resources. An entity-shading change must reload resources once and leave the sections
 * clean. The second test compares face shade through ShadingRenderContext with block shading off,
 * inside and outside a GUI block preview, and then with it back on.
 */
package com.quavolin.client.shading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.LevelExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Turning vanilla shading off rebuilds the chunks around the player; an entity change reloads resources instead.
 * The level's face shade (ClientLevelShadingMixin) is flat while block shading is off, except in a GUI block preview.
 */
class ShadingRebuildTest {
	@TempDir
	static Path gameDir;

	@Test
	void blockShadingChangeMarksSectionsDirtyAndEntityChangeReloadsResources() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// before and after differ only in blockShadingEnabled.
		ShadingConfig before = ShadingConfigManager.get().copy();
		ShadingConfig after = before.copy();
		after.blockShadingEnabled = !before.blockShadingEnabled;
		ShadingConfigManager.setAndSave(after);
		// The dirty set is cleared after the save, so only sections marked by applyChangesBetween
		// are counted.
		host.client.levelExtractor.dirtySections().clear();
		// The reload counter is recorded here, so any reload caused by applying the change shows
		// up as a difference.
		int reloads = host.client.getResourceReloadCount();

		ShadingConfigManager.applyChangesBetween(before, after);
		assertEquals(after.blockShadingEnabled, ShadingConfigManager.blockShadingEnabled());
		// The player stands in section (0, 3, 0): that column is rebuilt over the level's height.
		assertTrue(host.client.levelExtractor.dirtySections().contains(new LevelExtractor.Section(0, 3, 0)));
		// Section y -4 lies far below the player's section y 3, which shows the whole column is
		// marked and not just the player's section.
		assertTrue(host.client.levelExtractor.dirtySections().contains(new LevelExtractor.Section(0, -4, 0)));
		assertEquals(reloads, host.client.getResourceReloadCount());

		host.client.levelExtractor.dirtySections().clear();
		ShadingConfig entityOff = after.copy();
		entityOff.entityShadingEnabled = !after.entityShadingEnabled;
		// Both fields flip here. The entity change wins: one reload and no section marks, even
		// though block shading changed too.
		entityOff.blockShadingEnabled = !after.blockShadingEnabled;
		ShadingConfigManager.applyChangesBetween(after, entityOff);
		assertEquals(reloads + 1, host.client.getResourceReloadCount());
		assertFalse(host.client.levelExtractor.dirtySections().contains(new LevelExtractor.Section(0, 3, 0)));
	}

	@Test
	void blockShadingOffGivesFlatFacesExceptInAGuiBlockPreview() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ClientLevel level = ExampleHost.boot(System.out).client.level;
		ShadingConfig config = ShadingConfigManager.get().copy();
		config.blockShadingEnabled = false;
		ShadingConfigManager.setAndSave(config);
		// With block shading off, the downward face returns a flat 1.0 instead of vanilla's darker
		// value.
		assertEquals(1.0F, ShadingRenderContext.blockShade(level.getShade(Direction.DOWN, true)));
		ShadingRenderContext.enterGuiBlockPreview();
		// Inside a GUI block preview, vanilla's 0.5 for the downward face comes through unchanged.
		assertEquals(0.5F, ShadingRenderContext.blockShade(level.getShade(Direction.DOWN, true)));
		// Exiting before re-enabling shading keeps the last check outside the preview.
		ShadingRenderContext.exitGuiBlockPreview();
		config.blockShadingEnabled = true;
		ShadingConfigManager.setAndSave(config);
		// With block shading on, the east face returns vanilla's 0.6.
		assertEquals(0.6F, ShadingRenderContext.blockShade(level.getShade(Direction.EAST, true)));
	}
}
