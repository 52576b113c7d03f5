// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher (not served): only the members this mod uses.
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.List;

/** Runs the feature renderers of a frame. */
public class FeatureRenderDispatcher {
	private final List<Runnable> preparedDraws = new ArrayList<>();

	public PreparedFrame prepare() {
		return new PreparedFrame(List.copyOf(this.preparedDraws));
	}

	/** The features of one frame, prepared for drawing. */
	public record PreparedFrame(List<Runnable> draws) {
		public void execute() {
			this.draws.forEach(Runnable::run);
		}
	}
}
