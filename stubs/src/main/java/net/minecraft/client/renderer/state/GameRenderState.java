// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
	public LevelRenderState levelRenderState = new LevelRenderState();
}
