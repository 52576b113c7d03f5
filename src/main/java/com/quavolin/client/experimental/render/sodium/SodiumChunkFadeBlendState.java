/*
 * Switches Sodium's non-translucent terrain passes to alpha blending for chunk fading and then
 * puts the earlier blend state back. enable reads draw buffer 0's blend enable flag and the four
 * separate blend factors into static fields before changing them. restore writes those saved
 * values back only while active is set, so each restore undoes the most recent enable, and a
 * restore with no preceding enable does nothing.
 */
package com.quavolin.client.experimental.render.sodium;

import com.quavolin.client.experimental.render.ChunksFadeRenderer;
import com.quavolin.client.render.ShineRenderBackend;
import com.mojang.blaze3d.opengl.GlStateManager;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class SodiumChunkFadeBlendState {
    /**
     * Set only after enable has actually changed GL state; restore checks it and clears it, so a
     * second restore does nothing.
     */
    private static boolean active;
    private static boolean previousColorBlendEnabled;
    /**
     * These are GL's default factors, used only as starting values before the first save.
     */
    private static int previousBlendSourceRgb = GL11.GL_ONE;
    private static int previousBlendDestinationRgb = GL11.GL_ZERO;
    private static int previousBlendSourceAlpha = GL11.GL_ONE;
    private static int previousBlendDestinationAlpha = GL11.GL_ZERO;

    private SodiumChunkFadeBlendState() {
    }

    /**
     * Leaves GL state and active untouched for a null or translucent pass, when raw OpenGL is
     * unavailable, or when smooth alpha fading is off.
     */
    public static void enable(TerrainRenderPass pass) {
        if (!ShineRenderBackend.canUseRawOpenGl() || pass == null || pass.isTranslucent()
                || !ChunksFadeRenderer.shouldUseSodiumSmoothAlpha()) {
            return;
        }

        // All five values are read before any change, so restore can return to exactly this state.
        previousColorBlendEnabled = GL30.glIsEnabledi(GL11.GL_BLEND, 0);
        previousBlendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        previousBlendDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        previousBlendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        previousBlendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

        // Blend opaque terrain by fragment alpha so fading sections can fade in smoothly.
        GL30.glEnablei(GL11.GL_BLEND, 0);
        // Colour uses SRC_ALPHA/ONE_MINUS_SRC_ALPHA. Alpha uses ONE/ONE_MINUS_SRC_ALPHA, so the
        // target alpha becomes srcA + dstA·(1−srcA).
        GlStateManager._blendFuncSeparate(
                GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE,
                GL11.GL_ONE_MINUS_SRC_ALPHA
        );
        active = true;
    }

    public static void restore() {
        if (!ShineRenderBackend.canUseRawOpenGl() || !active) {
            return;
        }
        // Both the factors and the enable flag come from the values captured by the last
        // successful enable.
        GlStateManager._blendFuncSeparate(
                previousBlendSourceRgb,
                previousBlendDestinationRgb,
                previousBlendSourceAlpha,
                previousBlendDestinationAlpha
        );
        if (previousColorBlendEnabled) {
            GL30.glEnablei(GL11.GL_BLEND, 0);
        } else {
            GL30.glDisablei(GL11.GL_BLEND, 0);
        }
        active = false;
    }
}
