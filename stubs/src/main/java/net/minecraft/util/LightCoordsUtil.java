// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil (not served): only the members this mod uses.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** Packed light coordinates: block light in bits 4-7, sky light in bits 20-23. */
public final class LightCoordsUtil {
	public static final int FULL_BRIGHT = pack(15, 15);

	private LightCoordsUtil() {
	}

	public static int pack(int block, int sky) {
		return block << 4 | sky << 20;
	}

	public static int block(int packed) {
		return packed >>> 4 & 0xF;
	}

	public static int sky(int packed) {
		return packed >>> 20 & 0xF;
	}

	/** The light at a position: sky and block light of the level, at least the block's own emission. */
	public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
		int sky = level.getBrightness(LightLayer.SKY, pos);
		int block = level.getBrightness(LightLayer.BLOCK, pos);
		int emission = level.getBlockState(pos).getLightEmission();
		return pack(Math.max(block, emission), sky);
	}
}
