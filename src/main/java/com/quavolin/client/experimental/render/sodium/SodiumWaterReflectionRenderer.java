/*
 * Draws Sodium's solid and cutout terrain into a water reflection capture target by building its
 * own chunk render lists and driving Sodium's chunk renderer directly. render checks the request
 * and Sodium's internals, reached through accessor mixins, clears the target, marks
 * TerrainCaptureState as a water reflection capture while drawing, and in a finally block restores
 * Sodium's uniform data, its updated-this-frame flag and region batch caches, plus cull, front
 * face, framebuffers and viewport when raw OpenGL is usable. buildRenderLists keeps only sections
 * near the camera and the water plane that hold solid or cutout geometry.
 */
package com.quavolin.client.experimental.render.sodium;

import com.quavolin.client.experimental.render.TerrainCaptureState;
import com.quavolin.client.experimental.render.WaterReflectionRenderer;
import com.quavolin.client.render.ShineRenderBackend;
import com.quavolin.mixin.client.sodium.SodiumUniformBufferManagerAccessor;
import com.quavolin.mixin.client.sodium.SodiumWorldRendererAccessor;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.client.Minecraft;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Renders Sodium terrain into the shared water reflection target.
 */
public final class SodiumWaterReflectionRenderer {
    private SodiumWaterReflectionRenderer() {}

    /**
     * Returns the water reflection shader status.
     *
     * @return shader status reported by the shader bridge
     */
    public static int shaderStatus() {
        // render accepts only status 1; any other value makes it return false without drawing.
        return WaterReflectionShaderBridge.shaderStatus();
    }

    /**
     * Renders Sodium terrain into a water reflection request.
     *
     * @param request reflection capture request
     * @return whether rendering completed
     */
    public static boolean render(WaterReflectionRenderer.CaptureRequest request) {
        Minecraft minecraft = Minecraft.getInstance();
        // A false return means nothing was drawn. A mode other than NONE means another terrain
        // capture is already active, so captures never nest.
        if (request == null || request.target() == null
                || request.target().getColorTexture() == null || request.target().getDepthTexture() == null
                || minecraft.level == null || minecraft.gameRenderer == null
                || !Double.isFinite(request.planeY())
                || TerrainCaptureState.mode() != TerrainCaptureState.Mode.NONE
                || WaterReflectionShaderBridge.shaderStatus() != 1) {
            return false;
        }

        SodiumWorldRenderer worldRenderer = SodiumWorldRenderer.instanceNullable();
        if (worldRenderer == null) {
            return false;
        }

        SodiumWorldRendererAccessor worldAccess = (SodiumWorldRendererAccessor) worldRenderer;
        RenderSectionManager sectionManager = worldAccess.shine$getRenderSectionManager();
        UniformBufferManager uniformBuffers = worldAccess.shine$getUniformBufferManager();
        if (sectionManager == null || uniformBuffers == null) {
            return false;
        }
        Collection<RenderRegion> regions = sectionManager.regions.getLoadedRegions();
        ChunkRenderer chunkRenderer = sectionManager.getChunkRenderer();
        if (chunkRenderer == null || regions == null || regions.isEmpty()) {
            return false;
        }

        // A null result means no loaded section in range has solid or cutout geometry.
        ChunkRenderListIterable renderLists = buildRenderLists(regions, request);
        if (renderLists == null) {
            return false;
        }

        RenderTarget target = request.target();
        SodiumUniformBufferManagerAccessor uniformAccess = (SodiumUniformBufferManagerAccessor) uniformBuffers;
        // Saved before prepareFrame and update overwrite them with reflection data, so the finally
        // block can put back what Sodium's normal passes expect.
        GpuBufferSlice previousUniformData = uniformAccess.shine$getUniformData();
        boolean previouslyUpdated = uniformAccess.shine$hasUpdatedThisFrame();
        boolean rawOpenGl = ShineRenderBackend.canUseRawOpenGl();
        // GL state is only queried when raw OpenGL is usable; otherwise these hold placeholders
        // and the matching restore in finally is skipped under the same flag.
        int previousDrawFramebuffer = rawOpenGl ? GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) : 0;
        int previousReadFramebuffer = rawOpenGl ? GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) : 0;
        int[] previousViewport = new int[4];
        if (rawOpenGl) {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

        // The zero vector clears color to transparent black and depth 1.0 is the far plane, so
        // nothing from an earlier capture stays in the target.
        encoder.clearColorAndDepthTextures(target.getColorTexture(), new Vector4f(),
                target.getDepthTexture(), 1.0D);
        // Without raw OpenGL these are never applied, so the defaults only keep the variables
        // assigned.
        boolean cullWasEnabled = rawOpenGl && GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int previousFrontFace = rawOpenGl ? GL11.glGetInteger(GL11.GL_FRONT_FACE) : GL11.GL_CCW;
        try {
            // Cached batches for these regions are dropped before and after drawing, so batches
            // built from other lists are not reused here and the reflection's own batches are not
            // left behind.
            clearCachedBatches(renderLists);
            if (rawOpenGl) {
                // Culling is off and clockwise is the front face only for this capture; both are
                // restored in finally.
                GlStateManager._disableCull();
                GL11.glFrontFace(GL11.GL_CW);
            }

            // Entering the capture mode here pairs with end in finally, so the mode is cleared
            // even if chunk rendering throws.
            TerrainCaptureState.beginWaterReflection(target, request.planeY(),
                    request.cameraX(), request.cameraY(), request.cameraZ(),
                    request.viewProjection());
            ChunkRenderMatrices matrices = new ChunkRenderMatrices(request.projection(), request.modelView());
            CameraTransform camera = new CameraTransform(request.cameraX(), request.cameraY(), request.cameraZ());

            // The reflection matrices are written with no fog; these are the values the finally
            // block rolls back.
            uniformBuffers.prepareFrame();
            uniformBuffers.update(matrices, FogParameters.NONE);
            // Only the SOLID and CUTOUT passes are drawn; no translucent pass runs, and textures
            // are sampled nearest with clamp-to-edge.
            chunkRenderer.render(matrices, renderLists, DefaultTerrainRenderPasses.SOLID, camera,
                    FogParameters.NONE, false, RenderSystem.getSamplerCache().getClampToEdge(
                            FilterMode.NEAREST), uniformBuffers.getUniformBuffer(),
                    uniformBuffers.getSectionTimeInfo());
            chunkRenderer.render(matrices, renderLists, DefaultTerrainRenderPasses.CUTOUT, camera,
                    FogParameters.NONE, false, RenderSystem.getSamplerCache().getClampToEdge(
                            FilterMode.NEAREST), uniformBuffers.getUniformBuffer(),
                    uniformBuffers.getSectionTimeInfo());
            return true;
        } finally {
            // Reflection uniforms must not replace the normal Sodium chunk passes.
            uniformAccess.shine$setUniformData(previousUniformData);
            uniformAccess.shine$setUpdatedThisFrame(previouslyUpdated);
            TerrainCaptureState.end(TerrainCaptureState.Mode.WATER_REFLECTION);
            clearCachedBatches(renderLists);
            if (rawOpenGl) {
                GL11.glFrontFace(previousFrontFace);
                if (cullWasEnabled) {
                    GlStateManager._enableCull();
                } else {
                    GlStateManager._disableCull();
                }
                // When draw and read were bound to the same framebuffer, one GL_FRAMEBUFFER bind
                // restores both; otherwise each target is rebound on its own.
                if (previousDrawFramebuffer == previousReadFramebuffer) {
                    GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousDrawFramebuffer);
                } else {
                    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                }
                GlStateManager._viewport(previousViewport[0], previousViewport[1],
                        previousViewport[2], previousViewport[3]);
            }
        }
    }

    /**
     * Keeps a section when its center lies within a square around the camera and within a vertical
     * band from 16 below the plane to range plus 32 above it. Example: range 10 is raised to 32,
     * giving a horizontal radius of 64; with planeY 62 centers from 46 to 126 qualify.
     */
    private static ChunkRenderListIterable buildRenderLists(Collection<RenderRegion> regions,
                                                            WaterReflectionRenderer.CaptureRequest request) {
        double range = Math.max(32.0D, request.range());
        double horizontalRadius = range + 32.0D;
        double minimumCenterY = request.planeY() - 16.0D;
        double maximumCenterY = request.planeY() + range + 32.0D;
        List<ChunkRenderList> lists = new ArrayList<>();
        // The game time is masked to a non-negative int used as the list frame; for example
        // 0x1_0000_0005 becomes 5.
        int frame = (int) (request.gameTime() & 0x7FFF_FFFFL);
        for (RenderRegion region : regions) {
            if (region == null) {
                continue;
            }
            ChunkRenderList list = new ChunkRenderList(region);
            list.reset(frame);
            // Each region holds 256 local sections; their unpacked offsets are added to the
            // region's origin, and a section's center is its coordinate times 16 plus 8, so
            // section X 3 has center 56.
            for (int sectionIndex = 0; sectionIndex < 256; sectionIndex++) {
                int sectionX = region.getChunkX() + LocalSectionIndex.unpackX(sectionIndex);
                int sectionY = region.getChunkY() + LocalSectionIndex.unpackY(sectionIndex);
                int sectionZ = region.getChunkZ() + LocalSectionIndex.unpackZ(sectionIndex);
                double centerX = sectionX * 16.0D + 8.0D;
                double centerY = sectionY * 16.0D + 8.0D;
                double centerZ = sectionZ * 16.0D + 8.0D;
                if (Math.abs(centerX - request.cameraX()) > horizontalRadius
                        || Math.abs(centerZ - request.cameraZ()) > horizontalRadius
                        || centerY < minimumCenterY
                        || centerY > maximumCenterY
                        || !hasCaptureGeometry(region, sectionIndex)) {
                    continue;
                }
                list.add(sectionIndex);
            }
            // Regions with no kept sections are left out, and a null result replaces an empty
            // iterable.
            if (list.size() > 0) {
                lists.add(list);
            }
        }
        if (lists.isEmpty()) {
            return null;
        }
        // The reverse flag is ignored, so lists come back in region order; each call yields a new
        // iterator, letting clearCachedBatches and the chunk renderer each walk all lists.
        return reverse -> lists.iterator();
    }

    private static boolean hasCaptureGeometry(RenderRegion region, int sectionIndex) {
        return hasGeometry(region.getStorage(DefaultTerrainRenderPasses.SOLID), sectionIndex)
                || hasGeometry(region.getStorage(DefaultTerrainRenderPasses.CUTOUT), sectionIndex);
    }

    /**
     * A null storage means the region has no data for that pass; a nonzero slice mask means the
     * section has at least one geometry slice in it.
     */
    private static boolean hasGeometry(SectionRenderDataStorage storage, int sectionIndex) {
        return storage != null
                && SectionRenderDataUnsafe.getSliceMask(storage.getDataPointer(sectionIndex)) != 0;
    }

    /**
     * Null input, null lists and lists without a region are skipped, so this can run in a finally
     * block after a partial setup.
     */
    private static void clearCachedBatches(ChunkRenderListIterable renderLists) {
        if (renderLists == null) {
            return;
        }
        Iterator<ChunkRenderList> iterator = renderLists.iterator(false);
        while (iterator.hasNext()) {
            ChunkRenderList list = iterator.next();
            if (list == null || list.getRegion() == null) {
                continue;
            }
            list.getRegion().clearCachedBatchFor(DefaultTerrainRenderPasses.SOLID);
            list.getRegion().clearCachedBatchFor(DefaultTerrainRenderPasses.CUTOUT);
        }
    }
}
