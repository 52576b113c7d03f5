// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Formats here carry only element names and a total size, not element objects. Each size must
 * equal BufferBuilder's fixed per-name widths, e.g. NEW_ENTITY 12+4+8+4+4+4 = 36.
 */
public final class DefaultVertexFormat {
	public static final VertexFormat EMPTY = new VertexFormat("EMPTY", List.of(), 0);
	public static final VertexFormat POSITION = new VertexFormat("POSITION", List.of("Position"), 12);
	public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", List.of("Position", "Color"), 16);
	public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", List.of("Position", "UV0"), 20);
	public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", List.of("Position", "UV0", "Color"), 24);
	public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("POSITION_COLOR_LIGHTMAP", List.of("Position", "Color", "UV2"), 20);
	public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", List.of("Position", "Color", "UV0", "UV2"), 28);
	public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", List.of("Position", "UV0", "Color", "UV2"), 28);
	public static final VertexFormat BLOCK = new VertexFormat("BLOCK", List.of("Position", "Color", "UV0", "UV2", "Normal"), 32);
	public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"), 36);

	private DefaultVertexFormat() {
	}
}
