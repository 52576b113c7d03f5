// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a terrain-stage level render listener can read. */
public interface LevelTerrainRenderContext {
	LevelRenderState levelState();
}
