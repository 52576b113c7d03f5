// Stand-in for Minecraft's com.mojang.blaze3d.GpuFormat (not served): only the members this mod uses.
package com.mojang.blaze3d;

public enum GpuFormat {
	RGBA8_UNORM, RGBA16_FLOAT, DEPTH32_FLOAT;
}
