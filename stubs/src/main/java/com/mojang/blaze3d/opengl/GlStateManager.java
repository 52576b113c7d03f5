// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlStateManager (not served): only the members this mod uses.
package com.mojang.blaze3d.opengl;

/** Keeps the GL state the mod sets; no GL calls are made. */
public final class GlStateManager {
	private static final int[] TEXTURES = new int[12];
	private static int activeTexture;
	private static int program;
	private static boolean cull;
	private static int readFramebuffer;
	private static int drawFramebuffer;
	private static final int[] VIEWPORT = new int[4];
	private static final int[] BLEND_FUNC = new int[4];

	private GlStateManager() {
	}

	public static void _activeTexture(int texture) {
		activeTexture = texture - 0x84C0;
	}

	public static void _bindTexture(int texture) {
		if (activeTexture >= 0 && activeTexture < TEXTURES.length) {
			TEXTURES[activeTexture] = texture;
		}
	}

	/** Binds the program the next draws use. */
	public static void _glUseProgram(int program) {
		GlStateManager.program = program;
	}

	public static void _enableCull() {
		cull = true;
	}

	public static void _disableCull() {
		cull = false;
	}

	public static void _glBindFramebuffer(int target, int framebuffer) {
		// GL_READ_FRAMEBUFFER = 0x8CA8, GL_DRAW_FRAMEBUFFER = 0x8CA9, GL_FRAMEBUFFER = 0x8D40 (both).
		if (target == 0x8CA8 || target == 0x8D40) {
			readFramebuffer = framebuffer;
		}
		if (target == 0x8CA9 || target == 0x8D40) {
			drawFramebuffer = framebuffer;
		}
	}

	public static int readFramebuffer() {
		return readFramebuffer;
	}

	public static int drawFramebuffer() {
		return drawFramebuffer;
	}

	public static void _viewport(int x, int y, int width, int height) {
		VIEWPORT[0] = x;
		VIEWPORT[1] = y;
		VIEWPORT[2] = width;
		VIEWPORT[3] = height;
	}

	public static int[] viewport() {
		return VIEWPORT.clone();
	}

	public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
		BLEND_FUNC[0] = srcRgb;
		BLEND_FUNC[1] = dstRgb;
		BLEND_FUNC[2] = srcAlpha;
		BLEND_FUNC[3] = dstAlpha;
	}
}
