// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** The level's frame passes and extracted state; the passes draw nothing. */
public class LevelRenderer implements AutoCloseable {
	private final LevelTargetBundle targets = new LevelTargetBundle();
	private final LevelRenderState levelRenderState = new LevelRenderState();
	private int rebuildRequests;

	public LevelTargetBundle targets() {
		return this.targets;
	}

	public LevelRenderState levelRenderState() {
		return this.levelRenderState;
	}

	public int rebuildRequests() {
		return this.rebuildRequests;
	}

	private void addWeatherPass(FrameGraphBuilder frameGraphBuilder, GpuBufferSlice fogBuffer) {
		FramePass pass = frameGraphBuilder.addPass("weather");
		if (this.targets.weather != null) {
			this.targets.weather = pass.readsAndWrites(this.targets.weather);
		} else if (this.targets.main != null) {
			this.targets.main = pass.readsAndWrites(this.targets.main);
		}
		pass.executes(() -> {
		});
	}

	private void addAlwaysOnTopPass(FrameGraphBuilder frameGraphBuilder, FeatureRenderDispatcher.PreparedFrame preparedFrame, GpuBufferSlice fogBuffer) {
		FramePass pass = frameGraphBuilder.addPass("always_on_top");
		if (this.targets.main != null) {
			this.targets.main = pass.readsAndWrites(this.targets.main);
		}
		pass.executes(() -> {
		});
	}

	/**
	 * Frees nothing in this stub, unlike Minecraft, whose level renderer releases its GPU
	 * resources when closed.
	 */
	@Override
	public void close() {
	}
}
