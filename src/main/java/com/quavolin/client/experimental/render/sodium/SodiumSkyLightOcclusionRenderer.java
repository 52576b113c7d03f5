/*
 * Renders terrain depth from the sky light's point of view into two orthographic cascades for
 * volumetric sky rays in the Overworld when Sodium draws the terrain. render checks config and
 * world state, caches by game tick, stabilizes the light direction, builds a light basis with
 * grid-snapped anchors, and collects nearby Sodium sections with solid or cutout geometry into its
 * own render lists. captureCascade draws those lists into the near and far targets from
 * SkyLightOcclusionRenderer, borrowing Sodium's chunk renderer and uniform buffers and restoring
 * their state afterwards. Only after both captures finish is a snapshot of matrices, eyes, extents
 * and biases published. Static fields carry the last world, last tick and stabilized direction
 * between calls.
 */
package com.quavolin.client.experimental.render.sodium;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.experimental.render.SkyLightOcclusionRenderer;
import com.quavolin.client.experimental.render.TerrainCaptureState;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SodiumSkyLightOcclusionRenderer {
    /**
     * Grid step in blocks for snapping the anchor along the light direction, used by both
     * cascades.
     */
    private static final double ANCHOR_GRID = 16.0D;
    /**
     * Long.MIN_VALUE means nothing has been rendered yet and forces the next supported call to
     * capture.
     */
    private static long lastRenderedGameTime = Long.MIN_VALUE;
    /**
     * Identity hash of the last level seen; a change resets the tick cache and the stabilized
     * direction.
     */
    private static int lastWorldIdentity;
    /**
     * Last accepted light direction. Only stabilizedDirection writes it, and it is used only while
     * stabilizedLightDirectionValid is true.
     */
    private static final Vector3f stabilizedLightDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private static boolean stabilizedLightDirectionValid;

    private SodiumSkyLightOcclusionRenderer() {
    }

    public static void render() {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean volumetricRaysEnabled = config.enabled
                && config.skyVolumetricRaysEnabled;
        // In every unsupported case the published data is invalidated, and per-world state is
        // reset if the level is gone or has changed.
        if (minecraft.level == null
                || minecraft.gameRenderer == null
                || !SkyLightOcclusionRenderer.isSupported()
                || !volumetricRaysEnabled
                || minecraft.level.dimension() != Level.OVERWORLD) {
            resetIfWorldMissing(minecraft);
            SkyLightOcclusionRenderer.invalidate();
            return;
        }

        // A new level object restarts the tick cache and the direction history, so nothing carries
        // over from the previous world.
        int worldIdentity = System.identityHashCode(minecraft.level);
        if (worldIdentity != lastWorldIdentity) {
            lastWorldIdentity = worldIdentity;
            lastRenderedGameTime = Long.MIN_VALUE;
            stabilizedLightDirectionValid = false;
            SkyLightOcclusionRenderer.invalidate();
        }
        long gameTime = minecraft.level.getGameTime();
        // Captures at most once per game tick. A later frame in the same tick returns early unless
        // the snapshot has been invalidated in the meantime.
        if (gameTime == lastRenderedGameTime && SkyLightOcclusionRenderer.snapshot().valid()) {
            return;
        }

        SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) {
            SkyLightOcclusionRenderer.invalidate();
            return;
        }

        RenderSectionManager sections = ((SodiumWorldRendererAccessor) renderer).shine$getRenderSectionManager();
        if (sections == null) {
            SkyLightOcclusionRenderer.invalidate();
            return;
        }

        Vec3 cameraPosition = minecraft.gameRenderer.mainCamera().position();
        Vector3f requestedLightDirection = ExperimentalPostProcessor.currentSkyVolumetricLightDirection(minecraft, config);
        // Null, non-finite and near-zero vectors are rejected before normalize, so normalize never
        // divides by a length close to zero.
        if (requestedLightDirection == null
                || !Float.isFinite(requestedLightDirection.lengthSquared())
                || requestedLightDirection.lengthSquared() < 1.0e-6F) {
            SkyLightOcclusionRenderer.invalidate();
            return;
        }
        requestedLightDirection.normalize();
        // The dead zone may hand back the previous direction instead of the requested one, and
        // every later vector is derived from this result.
        Vector3f lightDirection = stabilizedDirection(requestedLightDirection, config);
        Vector3f lightLook = new Vector3f(lightDirection).negate();
        // When the look vector is within about 20 degrees of vertical (|y| > 0.94), world Y is
        // nearly parallel to it and the cross product would degenerate, so world Z is used as the
        // up hint instead.
        Vector3f up = Math.abs(lightLook.y()) > 0.94F ? new Vector3f(0.0F, 0.0F, 1.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        // Together with lightDirection, lightRight and lightUp form an orthonormal basis used to
        // project the camera position onto light-space axes.
        Vector3f lightRight = new Vector3f(up).cross(lightDirection).normalize();
        Vector3f lightUp = new Vector3f(lightDirection).cross(lightRight).normalize();
        // The view is placed at the origin, so it holds only the rotation. The eye position
        // reaches Sodium separately through the CameraTransform built from lightEyeX/Y/Z.
        Matrix4f lightView = new Matrix4f().lookAt(
                0.0F, 0.0F, 0.0F,
                lightLook.x(), lightLook.y(), lightLook.z(),
                up.x(), up.y(), up.z()
        );
        UniformBufferManager uniformBuffers =
                ((SodiumWorldRendererAccessor) renderer).shine$getUniformBufferManager();
        // Sections are chosen from all loaded regions rather than from Sodium's render lists for
        // the player's camera.
        Collection<RenderRegion> regions = sections.regions.getLoadedRegions();
        ChunkRenderer chunkRenderer = sections.getChunkRenderer();
        if (chunkRenderer == null || uniformBuffers == null || regions == null || regions.isEmpty()) {
            SkyLightOcclusionRenderer.invalidate();
            return;
        }
        // Near cascade half-width in blocks is the volume distance ×1.2 + 12, clamped to 32..288.
        // A distance of 100 gives 132, so eyeDistance is 132×1.7+96 = 320.4 and farPlane is
        // 320.4+316.8+64 = 701.2.
        float extent = Math.max(32.0F, Math.min(288.0F, (float) config.skyVolumetricRaysVolumeDistance * 1.2F + 12.0F));
        float eyeDistance = extent * 1.7F + 96.0F;
        float farPlane = eyeDistance + extent * 2.4F + 64.0F;
        // The bias scales with extent but is clamped to 0.00065..0.0025. At extent 132 the raw
        // value 132/1024×0.0035 ≈ 0.00045 is raised to 0.00065.
        float depthBias = Math.max(0.00065F, Math.min(0.0025F, extent / 1024.0F * 0.0035F));
        // One texel of a 1024-wide target spans 2·extent/1024 blocks. Lateral snapping uses at
        // least one block, so at extent 132 (about 0.26-block texels) the grid is 1.
        double texelWorldSize = extent * 2.0D / 1024.0D;
        double lateralAnchorGrid = Math.max(1.0D, texelWorldSize);
        // The camera is projected onto the light axes and each coordinate is snapped, so the
        // anchor moves only in whole grid steps while the camera moves.
        double originLateralRight = snapToGrid(dot(cameraPosition, lightRight), lateralAnchorGrid);
        double originLateralUp = snapToGrid(dot(cameraPosition, lightUp), lateralAnchorGrid);
        double originAlongDirection = snapToGrid(dot(cameraPosition, lightDirection), ANCHOR_GRID);
        // Rebuilds a world position from the snapped light-space coordinates. Because the basis is
        // orthonormal, this is the camera position rounded in light space.
        double baseAnchorX = lightRight.x() * originLateralRight
                + lightUp.x() * originLateralUp
                + lightDirection.x() * originAlongDirection;
        double baseAnchorY = lightRight.y() * originLateralRight
                + lightUp.y() * originLateralUp
                + lightDirection.y() * originAlongDirection;
        double baseAnchorZ = lightRight.z() * originLateralRight
                + lightUp.z() * originLateralUp
                + lightDirection.z() * originAlongDirection;
        // The eye sits eyeDistance back along the light direction from the anchor, which places
        // the anchor well inside the 0.1..farPlane depth range.
        double lightEyeX = baseAnchorX + lightDirection.x() * eyeDistance;
        double lightEyeY = baseAnchorY + lightDirection.y() * eyeDistance;
        double lightEyeZ = baseAnchorZ + lightDirection.z() * eyeDistance;
        Matrix4f projection = new Matrix4f().ortho(-extent, extent, -extent, extent, 0.1F, farPlane);
        Matrix4f lightViewProjection = new Matrix4f(projection).mul(lightView);
        // Each cascade selects sections around its own anchor and extent. A null list for either
        // one means there is nothing to draw, and the snapshot is invalidated.
        ChunkRenderListIterable renderLists = buildRenderLists(regions, baseAnchorX, baseAnchorY, baseAnchorZ, extent, gameTime);
        FarCaptureLayout farLayout = buildFarCaptureLayout(
                regions,
                cameraPosition,
                lightDirection,
                lightRight,
                lightUp,
                lightView,
                extent,
                gameTime
        );
        if (renderLists == null || farLayout == null || farLayout.renderLists() == null) {
            SkyLightOcclusionRenderer.invalidate();
            return;
        }

        RenderTarget target = SkyLightOcclusionRenderer.getTarget();
        RenderTarget farTarget = SkyLightOcclusionRenderer.getFarTarget();
        // A single command encoder serves both cascades for the target clears.
        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        // The finally block ends sky-light capture mode even if a cascade throws, and sets the
        // viewport back to the full main render target.
        try {
            captureCascade(
                    commandEncoder,
                    target,
                    chunkRenderer,
                    uniformBuffers,
                    new ChunkRenderMatrices(projection, lightView),
                    renderLists,
                    new CameraTransform(lightEyeX, lightEyeY, lightEyeZ)
            );
            captureCascade(
                    commandEncoder,
                    farTarget,
                    chunkRenderer,
                    uniformBuffers,
                    new ChunkRenderMatrices(farLayout.projection(), lightView),
                    farLayout.renderLists(),
                    new CameraTransform(farLayout.lightEyeX(), farLayout.lightEyeY(), farLayout.lightEyeZ())
            );
        } finally {
            TerrainCaptureState.end(TerrainCaptureState.Mode.SKY_LIGHT);
            if (ShineRenderBackend.canUseRawOpenGl()) {
                RenderTarget mainTarget = minecraft.gameRenderer.mainRenderTarget();
                if (mainTarget != null) {
                    GlStateManager._viewport(0, 0, mainTarget.width, mainTarget.height);
                }
            }
        }
        // Reached only after both captures complete. lastRenderedGameTime is written after
        // publishing, so an early return or an exception leaves the tick uncached and the next
        // frame tries again.
        SkyLightOcclusionRenderer.publishSnapshot(
                lightViewProjection,
                lightEyeX,
                lightEyeY,
                lightEyeZ,
                lightDirection.x(),
                lightDirection.y(),
                lightDirection.z(),
                extent,
                depthBias,
                farLayout.lightViewProjection(),
                farLayout.lightEyeX(),
                farLayout.lightEyeY(),
                farLayout.lightEyeZ(),
                farLayout.extent(),
                farLayout.depthBias()
        );
        lastRenderedGameTime = gameTime;
    }

    /**
     * Draws one cascade: clears colour to zero and depth to 1.0, then renders the SOLID and CUTOUT
     * passes of the given lists with fog off and a nearest clamp-to-edge sampler. Translucent
     * terrain is not drawn.
     */
    private static void captureCascade(
            CommandEncoder commandEncoder,
            RenderTarget target,
            ChunkRenderer chunkRenderer,
            UniformBufferManager uniformBuffers,
            ChunkRenderMatrices matrices,
            ChunkRenderListIterable renderLists,
            CameraTransform lightCamera
    ) {
        // Sodium's uniform buffer manager is also used by its own terrain rendering, so its
        // current uniform slice and per-frame update flag are saved here and written back in
        // finally.
        SodiumUniformBufferManagerAccessor uniformAccess =
                (SodiumUniformBufferManagerAccessor) uniformBuffers;
        GpuBufferSlice previousUniformData = uniformAccess.shine$getUniformData();
        boolean previouslyUpdated = uniformAccess.shine$hasUpdatedThisFrame();
        commandEncoder.clearColorAndDepthTextures(target.getColorTexture(),
                new Vector4f(),
                target.getDepthTexture(),
                1.0D
        );
        // Each region's cached SOLID and CUTOUT batches are dropped before and after drawing, so
        // neither this capture nor the next main-view render works from a batch built for a
        // different list.
        clearCachedBatches(renderLists);
        TerrainCaptureState.beginSkyLight(target);
        try {
            // prepareFrame and update load the light matrices into the uniform buffer before
            // either pass reads it.
            uniformBuffers.prepareFrame();
            uniformBuffers.update(matrices, FogParameters.NONE);
            chunkRenderer.render(
                    matrices,
                    renderLists,
                    DefaultTerrainRenderPasses.SOLID,
                    lightCamera,
                    FogParameters.NONE,
                    false,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                    uniformBuffers.getUniformBuffer(),
                    uniformBuffers.getSectionTimeInfo()
            );
            chunkRenderer.render(
                    matrices,
                    renderLists,
                    DefaultTerrainRenderPasses.CUTOUT,
                    lightCamera,
                    FogParameters.NONE,
                    false,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                    uniformBuffers.getUniformBuffer(),
                    uniformBuffers.getSectionTimeInfo()
            );
        } finally {
            uniformAccess.shine$setUniformData(previousUniformData);
            uniformAccess.shine$setUpdatedThisFrame(previouslyUpdated);
            TerrainCaptureState.end(TerrainCaptureState.Mode.SKY_LIGHT);
            clearCachedBatches(renderLists);
        }
    }

    private static void clearCachedBatches(ChunkRenderListIterable renderLists) {
        if (renderLists == null) {
            return;
        }
        // Uses forward order and skips null lists and lists without a region.
        Iterator<ChunkRenderList> regions = renderLists.iterator(false);
        while (regions.hasNext()) {
            ChunkRenderList list = regions.next();
            if (list != null && list.getRegion() != null) {
                list.getRegion().clearCachedBatchFor(DefaultTerrainRenderPasses.SOLID);
                list.getRegion().clearCachedBatchFor(DefaultTerrainRenderPasses.CUTOUT);
            }
        }
    }

    /**
     * Builds the far cascade the same way as the near one at a larger scale, with farExtent =
     * max(72, 2.5×near). With near 132 this gives 330, 0.64-block texels used directly as the
     * lateral grid, eyeDistance 657, farPlane 1513, and a bias of 330/1024×0.0035 ≈ 0.00113,
     * inside the 0.00065..0.0045 clamp.
     */
    private static FarCaptureLayout buildFarCaptureLayout(
            Collection<RenderRegion> regions,
            Vec3 cameraPosition,
            Vector3f lightDirection,
            Vector3f lightRight,
            Vector3f lightUp,
            Matrix4f lightView,
            float nearExtent,
            long gameTime
    ) {
        float farExtent = Math.max(72.0F, nearExtent * 2.5F);
        // Unlike the near cascade, this lateral grid is not raised to at least one block.
        double farTexelWorldSize = farExtent * 2.0D / 1024.0D;
        double originLateralRight = snapToGrid(dot(cameraPosition, lightRight), farTexelWorldSize);
        double originLateralUp = snapToGrid(dot(cameraPosition, lightUp), farTexelWorldSize);
        double originAlongDirection = snapToGrid(dot(cameraPosition, lightDirection), ANCHOR_GRID);
        double anchorX = lightRight.x() * originLateralRight
                + lightUp.x() * originLateralUp
                + lightDirection.x() * originAlongDirection;
        double anchorY = lightRight.y() * originLateralRight
                + lightUp.y() * originLateralUp
                + lightDirection.y() * originAlongDirection;
        double anchorZ = lightRight.z() * originLateralRight
                + lightUp.z() * originLateralUp
                + lightDirection.z() * originAlongDirection;
        float eyeDistance = farExtent * 1.7F + 96.0F;
        double lightEyeX = anchorX + lightDirection.x() * eyeDistance;
        double lightEyeY = anchorY + lightDirection.y() * eyeDistance;
        double lightEyeZ = anchorZ + lightDirection.z() * eyeDistance;
        float farPlane = eyeDistance + farExtent * 2.4F + 64.0F;
        Matrix4f projection = new Matrix4f().ortho(-farExtent, farExtent, -farExtent, farExtent, 0.1F, farPlane);
        Matrix4f lightViewProjection = new Matrix4f(projection).mul(lightView);
        float depthBias = Math.max(0.00065F, Math.min(0.0045F, farExtent / 1024.0F * 0.0035F));
        ChunkRenderListIterable renderLists = buildRenderLists(regions, anchorX, anchorY, anchorZ, farExtent, gameTime);
        return new FarCaptureLayout(
                projection,
                lightViewProjection,
                lightEyeX,
                lightEyeY,
                lightEyeZ,
                farExtent,
                depthBias,
                renderLists
        );
    }

    /**
     * Selects sections inside a cube whose half-size is extent×1.58+32 blocks; at extent 132 that
     * is about 240.6.
     */
    private static ChunkRenderListIterable buildRenderLists(
            Collection<RenderRegion> regions,
            double anchorX,
            double anchorY,
            double anchorZ,
            float extent,
            long gameTime
    ) {
        double collectionRadius = extent * 1.58D + 32.0D;
        return buildRenderLists(regions, anchorX, anchorY, anchorZ, collectionRadius, gameTime);
    }

    private static ChunkRenderListIterable buildAllRenderLists(Collection<RenderRegion> regions, long gameTime) {
        return buildRenderLists(regions, 0.0D, 0.0D, 0.0D, Double.POSITIVE_INFINITY, gameTime);
    }

    /**
     * Builds one ChunkRenderList per region. Each list holds the sections whose centres lie within
     * collectionRadius of the anchor on every axis and that have solid or cutout geometry. Returns
     * null when there are no regions or no matching sections.
     */
    private static ChunkRenderListIterable buildRenderLists(
            Collection<RenderRegion> regions,
            double anchorX,
            double anchorY,
            double anchorZ,
            double collectionRadius,
            long gameTime
    ) {
        if (regions == null || regions.isEmpty()) {
            return null;
        }

        List<ChunkRenderList> lists = new ArrayList<>();
        // Masking off the sign bit turns the game time into a non-negative int frame number for
        // reset.
        int frame = (int) (gameTime & Integer.MAX_VALUE);
        for (RenderRegion region : regions) {
            if (region == null) {
                continue;
            }
            ChunkRenderList list = new ChunkRenderList(region);
            list.reset(frame);
            // Each region is scanned over 256 local indices. Unpacking an index and adding the
            // region origin gives section coordinates, and ×16+8 gives the block centre, e.g.
            // section x 3 gives 56.
            for (int sectionIndex = 0; sectionIndex < 256; sectionIndex++) {
                int x = region.getChunkX() + LocalSectionIndex.unpackX(sectionIndex);
                int y = region.getChunkY() + LocalSectionIndex.unpackY(sectionIndex);
                int z = region.getChunkZ() + LocalSectionIndex.unpackZ(sectionIndex);
                double centerX = x * 16.0D + 8.0D;
                double centerY = y * 16.0D + 8.0D;
                double centerZ = z * 16.0D + 8.0D;
                // The test is per axis, so the selected volume is a cube around the anchor rather
                // than a sphere.
                if (Math.abs(centerX - anchorX) > collectionRadius
                        || Math.abs(centerY - anchorY) > collectionRadius
                        || Math.abs(centerZ - anchorZ) > collectionRadius) {
                    continue;
                }
                if (!hasCaptureGeometry(region, sectionIndex)) {
                    continue;
                }
                list.add(sectionIndex);
            }
            // Regions with no selected section are left out entirely.
            if (list.size() > 0) {
                lists.add(list);
            }
        }
        if (lists.isEmpty()) {
            return null;
        }
        // The returned iterable ignores its reverse flag and always yields regions in the order
        // they were added.
        return reverse -> lists.iterator();
    }

    /**
     * A section counts if either the solid or the cutout storage has geometry for it, matching the
     * two passes that captureCascade draws.
     */
    private static boolean hasCaptureGeometry(RenderRegion region, int sectionIndex) {
        return hasGeometry(region.getStorage(DefaultTerrainRenderPasses.SOLID), sectionIndex)
                || hasGeometry(region.getStorage(DefaultTerrainRenderPasses.CUTOUT), sectionIndex);
    }

    /**
     * A nonzero slice mask at the section's data pointer means at least one slice holds geometry.
     * A region with no storage for the pass counts as empty.
     */
    private static boolean hasGeometry(SectionRenderDataStorage storage, int sectionIndex) {
        return storage != null && SectionRenderDataUnsafe.getSliceMask(storage.getDataPointer(sectionIndex)) != 0;
    }

    private record FarCaptureLayout(
            Matrix4f projection,
            Matrix4f lightViewProjection,
            double lightEyeX,
            double lightEyeY,
            double lightEyeZ,
            float extent,
            float depthBias,
            ChunkRenderListIterable renderLists
    ) {
    }

    /**
     * Keeps the direction fixed until the requested one is at least the dead-zone angle away. With
     * a 2-degree dead zone and (0,1,0) stored, a request 1 degree off returns the stored vector,
     * while one 3 degrees off replaces it. A dead zone of 0.0001 degrees or less, or no stored
     * direction, accepts the request as is.
     */
    private static Vector3f stabilizedDirection(Vector3f requested, ExperimentalConfig config) {
        float deadZoneDegrees = Math.max(0.0F, (float) config.skyVolumetricRaysSourceDeadZoneDegrees);
        if (!stabilizedLightDirectionValid || deadZoneDegrees <= 0.0001F) {
            stabilizedLightDirection.set(requested);
            stabilizedLightDirectionValid = true;
            return new Vector3f(stabilizedLightDirection);
        }

        // Clamping the dot product to -1..1 keeps acos defined despite rounding, and a non-finite
        // angle still replaces the stored direction.
        float agreement = Math.max(-1.0F, Math.min(1.0F, stabilizedLightDirection.dot(requested)));
        float angleDegrees = (float) Math.toDegrees(Math.acos(agreement));
        if (!Float.isFinite(angleDegrees) || angleDegrees >= deadZoneDegrees) {
            stabilizedLightDirection.set(requested);
        }
        // Returns a copy, so callers can change the vector without affecting the stored state.
        return new Vector3f(stabilizedLightDirection);
    }

    private static double dot(Vec3 position, Vector3f axis) {
        return position.x * axis.x()
                + position.y * axis.y()
                + position.z * axis.z();
    }

    /**
     * Rounds to the nearest multiple of gridSize: 37.4 on a 16 grid gives floor(2.84) = 2, so 32.
     * A non-finite or near-zero grid leaves the value unchanged.
     */
    private static double snapToGrid(double coordinate, double gridSize) {
        if (!Double.isFinite(gridSize) || gridSize <= 1.0e-6D) {
            return coordinate;
        }
        return Math.floor(coordinate / gridSize + 0.5D) * gridSize;
    }

    /**
     * Resets the tick cache and the direction history when the level is gone or has changed. A
     * missing level stores identity 0, so the next level compares against that.
     */
    private static void resetIfWorldMissing(Minecraft minecraft) {
        if (minecraft.level == null || System.identityHashCode(minecraft.level) != lastWorldIdentity) {
            lastWorldIdentity = minecraft.level == null ? 0 : System.identityHashCode(minecraft.level);
            lastRenderedGameTime = Long.MIN_VALUE;
            stabilizedLightDirectionValid = false;
        }
    }
}
