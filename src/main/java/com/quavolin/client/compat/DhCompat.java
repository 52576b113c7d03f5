/*
 * Counts nested terrain renders per thread; each entry and each exit also narrows any bound
 * non-default framebuffer to colour attachment 0, and other code reads the count.
 */
package com.quavolin.client.compat;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class DhCompat {

	private static final ThreadLocal<Integer> DH_RENDER_DEPTH = ThreadLocal.withInitial(() -> 0);


	private DhCompat() {}

	public static void enterTerrainRender() {
		DH_RENDER_DEPTH.set(DH_RENDER_DEPTH.get() + 1);
		forceMainColorDrawBuffer();
	}

	public static void exitTerrainRender() {
		// Clamped at zero so an unmatched exit cannot drive the count negative.
		int depth = Math.max(0, DH_RENDER_DEPTH.get() - 1);
		DH_RENDER_DEPTH.set(depth);
		forceMainColorDrawBuffer();
	}

	public static boolean isTerrainRenderActive() {
		return DH_RENDER_DEPTH.get() > 0;
	}

	public static void forceMainColorDrawBuffer() {
		if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != 0) {
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
		}
	}
}
