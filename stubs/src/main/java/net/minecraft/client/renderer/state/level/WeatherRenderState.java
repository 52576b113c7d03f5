// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.WeatherRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** The rain and snow columns to draw this frame. */
public class WeatherRenderState {
	public final List<Column> rainColumns = new ArrayList<>();
	public final List<Column> snowColumns = new ArrayList<>();
	public float intensity;
	public int radius;

	public void reset() {
		this.rainColumns.clear();
		this.snowColumns.clear();
		this.intensity = 0.0F;
		this.radius = 0;
	}

	public record Column(int x, int z, int bottomY, int topY, float uOffset, float vOffset, int lightCoords) {
		public BlockPos bottom() {
			return new BlockPos(this.x, this.bottomY, this.z);
		}
	}
}
