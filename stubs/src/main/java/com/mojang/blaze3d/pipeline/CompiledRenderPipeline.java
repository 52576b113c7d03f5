// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.CompiledRenderPipeline (not served): only the members this mod uses.
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
	boolean isValid();
}
