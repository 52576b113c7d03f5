package com.quavolin.client.render;

import com.quavolin.BloomMod;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Frame copies of the opaque scene for effects drawn later in the frame: the terrain depth (soft
 * particles, sky volumetrics) and the opaque colour before translucent terrain (volumetric
 * compositing). Post chains import them under {@link #TERRAIN_DEPTH_TARGET_ID} and
 * {@link #OPAQUE_COLOR_TARGET_ID}.
 *
 * <p>Per frame: {@link #beginFrame()} when the main pass starts, {@link #captureTerrainDepth()}
 * after opaque terrain, {@link #captureOpaqueColor()} before translucent terrain. A capture counts
 * for its own frame and the next one, because particles choose their layers while the next frame
 * is extracted, before that frame captures again. Render thread only.
 */
public final class BloomSourceRenderer {
    public static final Identifier TERRAIN_DEPTH_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "terrain_depth");
    public static final Identifier OPAQUE_COLOR_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "opaque_color");

    private static RenderTarget terrainDepthTarget;
    private static RenderTarget opaqueColorTarget;
    private static long frame;
    /**
     * Frame stamps of the last captures; MIN_VALUE means never.
     */
    private static long terrainDepthFrame = Long.MIN_VALUE;
    private static long opaqueColorFrame = Long.MIN_VALUE;
    private static boolean warnedCaptureFailure;

    private BloomSourceRenderer() {
    }

    public static RenderTarget getTerrainDepthTarget() {
        return hasCapturedTerrainDepthThisFrame() ? terrainDepthTarget : null;
    }

    public static RenderTarget getOpaqueColorTarget() {
        return hasCapturedOpaqueColorThisFrame() ? opaqueColorTarget : null;
    }

    public static boolean hasCapturedTerrainDepthThisFrame() {
        return terrainDepthTarget != null && terrainDepthFrame != Long.MIN_VALUE && terrainDepthFrame >= frame - 1L;
    }

    public static boolean hasCapturedOpaqueColorThisFrame() {
        return opaqueColorTarget != null && opaqueColorFrame != Long.MIN_VALUE && opaqueColorFrame >= frame - 1L;
    }

    /**
     * Per-frame hook: start of the main level pass.
     */
    public static void beginFrame() {
        frame++;
    }

    /**
     * Per-frame hook: after opaque terrain. Copies the main depth into the terrain depth target.
     */
    public static void captureTerrainDepth() {
        RenderTarget main = captureSource();
        if (main == null || main.getDepthTexture() == null) {
            return;
        }
        try {
            terrainDepthTarget = ensureTarget(terrainDepthTarget, "Shine terrain depth", main, true);
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    main.getDepthTexture(), terrainDepthTarget.getDepthTexture(), 0, 0, 0, 0, 0, main.width, main.height);
            terrainDepthFrame = frame;
            warnedCaptureFailure = false;
        } catch (RuntimeException exception) {
            warnCaptureFailure("terrain depth", exception);
        }
    }

    /**
     * Per-frame hook: before translucent terrain. Copies the main colour into the opaque colour
     * target.
     */
    public static void captureOpaqueColor() {
        RenderTarget main = captureSource();
        if (main == null || main.getColorTexture() == null) {
            return;
        }
        try {
            opaqueColorTarget = ensureTarget(opaqueColorTarget, "Shine opaque color", main, false);
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.copyTextureToTexture(main.getColorTexture(), opaqueColorTarget.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
            opaqueColorFrame = frame;
            warnedCaptureFailure = false;
        } catch (RuntimeException exception) {
            warnCaptureFailure("opaque color", exception);
        }
    }

    /**
     * Called for every particle group the feature renderer draws, to re-draw it into the bloom
     * source. This build has no bloom composite that samples a bloom source target (particle
     * strength reaches the shaders through the encoded particle light), so there is nothing to
     * re-draw into and the group is left as drawn.
     */
    public static void replayParticleFeatureGroup(
            StagedVertexBuffer stagedVertexBuffer,
            Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> layers,
            TextureManager textureManager,
            Lightmap lightmap,
            GpuBufferSlice dynamicTransforms,
            boolean translucent
    ) {
    }

    /**
     * Releases both copies; the next capture creates them again.
     */
    public static void close() {
        if (terrainDepthTarget != null) {
            terrainDepthTarget.destroyBuffers();
            terrainDepthTarget = null;
        }
        if (opaqueColorTarget != null) {
            opaqueColorTarget.destroyBuffers();
            opaqueColorTarget = null;
        }
        terrainDepthFrame = Long.MIN_VALUE;
        opaqueColorFrame = Long.MIN_VALUE;
    }

    /**
     * The main target, while Shine is on and an experimental effect may read the copies.
     */
    private static RenderTarget captureSource() {
        if (!ShineMasterToggle.enabled()) {
            return null;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null) {
            return null;
        }
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        return main == null || main.width <= 0 || main.height <= 0 ? null : main;
    }

    /**
     * Keeps the copy at the main target's size, recreating it after a resize.
     */
    private static RenderTarget ensureTarget(RenderTarget current, String label, RenderTarget main, boolean depth) {
        if (current != null && current.width == main.width && current.height == main.height) {
            return current;
        }
        if (current != null) {
            current.destroyBuffers();
        }
        return new TextureTarget(label, main.width, main.height, depth, GpuFormat.RGBA8_UNORM);
    }

    private static void warnCaptureFailure(String what, RuntimeException exception) {
        if (!warnedCaptureFailure) {
            BloomMod.LOGGER.warn("Shine could not capture the {} copy.", what, exception);
            warnedCaptureFailure = true;
        }
    }
}
