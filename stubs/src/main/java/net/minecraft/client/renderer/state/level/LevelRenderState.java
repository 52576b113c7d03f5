// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
	public CameraRenderState cameraRenderState = new CameraRenderState();
	public WeatherRenderState weatherRenderState = new WeatherRenderState();
}
