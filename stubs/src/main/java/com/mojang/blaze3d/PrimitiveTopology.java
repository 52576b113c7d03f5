// Stand-in for Minecraft's com.mojang.blaze3d.PrimitiveTopology (not served): only the members this mod uses.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
	POINTS, LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS;
}
