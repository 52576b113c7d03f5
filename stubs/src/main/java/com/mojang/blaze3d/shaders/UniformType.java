// Stand-in for Minecraft's com.mojang.blaze3d.shaders.UniformType (not served): only the members this mod uses.
package com.mojang.blaze3d.shaders;

public enum UniformType {
	UNIFORM_BUFFER, TEXEL_BUFFER;
}
