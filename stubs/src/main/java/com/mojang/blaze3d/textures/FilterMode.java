// Stand-in for Minecraft's com.mojang.blaze3d.textures.FilterMode (not served): only the members this mod uses.
package com.mojang.blaze3d.textures;

public enum FilterMode {
	NEAREST, LINEAR;
}
