/*
 * Counts nested sub-level renders per thread, the same way as the terrain counter beside it; entry
 * and exit both narrow a bound non-default framebuffer to colour attachment 0.
 */
package com.quavolin.client.compat;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class SableCompat {

	private static final ThreadLocal<Integer> SUB_LEVEL_RENDER_DEPTH = ThreadLocal.withInitial(() -> 0);


	private SableCompat() {}

	public static void enterSubLevelRender() {
		SUB_LEVEL_RENDER_DEPTH.set(SUB_LEVEL_RENDER_DEPTH.get() + 1);
		forceMainColorDrawBuffer();
	}

	public static void exitSubLevelRender() {
		int depth = Math.max(0, SUB_LEVEL_RENDER_DEPTH.get() - 1);
		SUB_LEVEL_RENDER_DEPTH.set(depth);
		forceMainColorDrawBuffer();
	}

	public static boolean isSubLevelRenderActive() {
		return SUB_LEVEL_RENDER_DEPTH.get() > 0;
	}

	public static void forceMainColorDrawBuffer() {
		// Framebuffer 0 is the default framebuffer, which takes no colour attachment names, so it
		// is skipped.
		if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != 0) {
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
		}
	}
}
