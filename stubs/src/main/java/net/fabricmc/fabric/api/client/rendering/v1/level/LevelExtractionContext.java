// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a listener at the end of render-state extraction can read. */
public interface LevelExtractionContext {
	LevelRenderState levelState();
}
