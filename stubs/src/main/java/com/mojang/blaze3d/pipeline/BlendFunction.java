// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.BlendFunction (not served): only the members this mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;

public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
	public static final BlendFunction LIGHTNING = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
	public static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);
	public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
			BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);

	public BlendFunction(BlendFactor source, BlendFactor dest) {
		this(source, dest, source, dest);
	}
}
