// Stand-in for Minecraft's net.minecraft.client.renderer.CloudRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import net.minecraft.client.CloudStatus;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Cloud layer state: the cell the camera is over and when the mesh needs a rebuild; draws do nothing. */
public class CloudRenderer implements AutoCloseable {
	private static final int UBO_SIZE = 48;
	private static final float CELL_SIZE = 12.0F;
	private static final float HEIGHT_IN_BLOCKS = 4.0F;

	private final MappableRingBuffer ubo = new MappableRingBuffer(() -> "Cloud UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, UBO_SIZE);
	private boolean needsRebuild = true;
	private int prevCellX = Integer.MIN_VALUE;
	private int prevCellZ = Integer.MIN_VALUE;
	private RelativeCameraPos prevRelativeCameraPos = RelativeCameraPos.INSIDE_CLOUDS;
	private CloudStatus prevCloudStatus;
	private int quadCount;
	private MappableRingBuffer utb;

	public void render(int color, CloudStatus cloudStatus, float bottomY, int range, Vec3 cameraPosition, long gameTime, float partialTicks) {
		float time = (float) (gameTime % ((long) CELL_SIZE * 4096L)) + partialTicks;
		double x = cameraPosition.x + time * 0.030000001F;
		double z = cameraPosition.z + 3.96F;
		int cellX = Mth.floor(x / CELL_SIZE);
		int cellZ = Mth.floor(z / CELL_SIZE);
		float relativeBottom = (float) (bottomY - cameraPosition.y);
		RelativeCameraPos relativeCameraPos = relativeBottom > -1.0F ? RelativeCameraPos.BELOW_CLOUDS
				: relativeBottom + HEIGHT_IN_BLOCKS < 0.0F ? RelativeCameraPos.ABOVE_CLOUDS : RelativeCameraPos.INSIDE_CLOUDS;
		if (this.needsRebuild || cellX != this.prevCellX || cellZ != this.prevCellZ
				|| relativeCameraPos != this.prevRelativeCameraPos || cloudStatus != this.prevCloudStatus) {
			this.prevCellX = cellX;
			this.prevCellZ = cellZ;
			this.prevRelativeCameraPos = relativeCameraPos;
			this.prevCloudStatus = cloudStatus;
			// Minecraft rebuilds the cloud mesh at this point and counts its quads; this stub
			// builds no mesh, so quadCount stays zero and nothing is uploaded.
			this.quadCount = 0;
			this.needsRebuild = false;
		}
		this.ubo.rotate();
	}

	public void markForRebuild() {
		this.needsRebuild = true;
	}

	public void endFrame() {
		if (this.utb != null) {
			this.utb.rotate();
		}
	}

	@Override
	public void close() {
		this.ubo.close();
		if (this.utb != null) {
			this.utb.close();
		}
	}

	public enum RelativeCameraPos {
		ABOVE_CLOUDS,
		INSIDE_CLOUDS,
		BELOW_CLOUDS
	}
}
