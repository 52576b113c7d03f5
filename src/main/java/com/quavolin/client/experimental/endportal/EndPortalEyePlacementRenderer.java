/*
 * Keeps a static list of short-lived cage effects at world positions, drops them once their
 * lifetime runs out, and draws the rest each frame as four textured, alpha-blended wall quads
 * around each position. spawn adds cages if the config toggles allow it and a clamped cap is not
 * reached. tick clears the list when the level object changes or the effect is switched off.
 * render prunes the list, reorders it by camera distance, builds one camera-relative quad mesh and
 * submits it in a single render pass. All state is in static fields with no locking.
 */
package com.quavolin.client.experimental.endportal;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.experimental.render.TransparencySorting;
import com.quavolin.client.render.TransientMeshArena;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/// Draws short-lived, shrinking cage outlines where ender eyes are placed into End portal frames.
public final class EndPortalEyePlacementRenderer {
    /**
     * Standard source-over blending, so each vertex's alpha byte sets how strongly the cage covers
     * the scene behind it.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/endereye_place.png");
    /**
     * These are RGB values with no alpha; shadeColor scales them by light and packs alpha into the
     * top byte. Upper vertices get TOP_COLOR and lower vertices BOTTOM_COLOR, so each wall has a
     * vertical gradient.
     */
    private static final int TOP_COLOR = 0x659B7D;
    private static final int BOTTOM_COLOR = 0x1E4835;

    /**
     * Depth writes are off, so overlapping translucent walls do not hide one another. Culling is
     * off because each wall is one quad and must show from both sides.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
        RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/end_portal_eye_placement"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build()
    );

    /**
     * Ordered list that render re-sorts in place; an entry is removed once its progress reaches 1.
     */
    private static final List<Cage> CAGES = new ArrayList<>();

    /**
     * Identity hash of the level last seen by tick; reset sets it back to 0.
     */
    private static int lastLevelIdentity;
    /**
     * Never cleared, so the render failure warning is logged at most once.
     */
    private static boolean loggedRenderFailure;

    private EndPortalEyePlacementRenderer() {}

    /**
     * Values are clamped once here and stored in the cage, so later config edits do not change
     * live cages; only turning a toggle off clears them. Expired cages are pruned before the cap
     * check so finished ones do not count. A cap of 0 blocks every spawn, and with a cap of 3 and
     * three live cages a fourth call does nothing.
     */
    public static void spawn(ClientLevel level, double x, double y, double z) {
        if (level == null) return;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalEyePlacementEnabled) return;

        int cap = Mth.clamp(config.endPortalEyePlacementParticleCap, 0, 256);
        removeExpired(System.nanoTime());
        if (cap <= 0 || CAGES.size() >= cap) return;

        CAGES.add(new Cage(
            x,
            y,
            z,
            System.nanoTime(),
            lifetimeNanos(config),
            (float) baseSize(config),
            (float) Mth.clamp(config.endPortalEyePlacementSpread, 0.10D, 1.25D),
            (float) Mth.clamp(baseOpacity(config), 0.0D, 1.0D),
            config.endPortalEyePlacementEmissive
        ));
    }

    /**
     * Prunes first, so the count covers only cages that have not expired.
     */
    public static int activeCount() {
        removeExpired(System.nanoTime());
        return CAGES.size();
    }

    /// Squared distance from the camera to the farthest active cage.
    static double renderOrderDistanceSquared(Vec3 cameraPos) {
        double farthest = Double.NEGATIVE_INFINITY;
        for (Cage cage : CAGES) {
            farthest = Math.max(farthest, TransparencySorting.distanceSquared(cameraPos, cage.x, cage.y, cage.z));
        }
        return farthest;
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            reset();
            return;
        }

        // A different level object, such as after a world or dimension change, clears all cages;
        // the pruning step is skipped on that tick.
        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalEyePlacementEnabled) {
            CAGES.clear();
            return;
        }
        removeExpired(System.nanoTime());
    }

    /**
     * Called per frame; any missing client part clears everything, while a missing render target
     * or texture only skips this frame and keeps the cages.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || CAGES.isEmpty()) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            reset();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalEyePlacementEnabled) {
            CAGES.clear();
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) return;

        AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURE);
        if (texture == null || texture.getTextureView() == null) return;

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        long now = System.nanoTime();
        removeExpired(now);
        // Reordered by squared camera distance before any vertex is emitted, because blended quads
        // without depth writes layer in submission order.
        TransparencySorting.backToFront(
            CAGES,
            cage -> TransparencySorting.distanceSquared(cameraPos.x(), cameraPos.y(), cameraPos.z(), cage.x, cage.y, cage.z)
        );

        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int quads = 0;

        // Uses the same now as removeExpired, so a cage at progress 1.0 is dropped here instead of
        // being drawn.
        var iterator = CAGES.iterator();
        while (iterator.hasNext()) {
            Cage cage = iterator.next();
            float progress = cage.progress(now);
            if (progress >= 1.0F) {
                iterator.remove();
                continue;
            }
            quads += appendCage(minecraft.level, buffer, cameraPos, cage, progress);
        }

        // quads can be 0 when every cage's alpha is at or below the threshold; the builder is
        // still finished and any returned mesh closed.
        if (quads <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) empty.close();
            return;
        }

        MeshData mesh = null;
        // Errors are caught so a rendering failure does not escape the level render callback, and
        // the finally block closes the mesh on every path.
        try {
            mesh = buffer.build();
            if (mesh != null) drawMesh(minecraft, target, mesh, texture);
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine end portal eye placement cage", exception);
            }
        } finally {
            if (mesh != null) mesh.close();
        }
    }

    /**
     * Only the four vertical walls are emitted, with no top or bottom face. The bottom edge y0
     * stays fixed while the top sinks. Example: opacity 0.58 at progress 0.5 gives smoothStep 0.5,
     * fade 0.5, alpha 0.29, and a height scale of 0.81. Returns the number of quads added, which
     * render uses to detect an empty mesh.
     */
    private static int appendCage(ClientLevel level, BufferBuilder buffer, Vec3 cameraPos, Cage cage, float progress) {
        float alpha = Mth.clamp(cage.opacity * fadeOut(progress), 0.0F, 1.0F);
        if (alpha <= 0.002F) return 0;

        // Example: baseSize 0.34 and spread 0.5 give 0.34 * (0.58 + 0.35) = 0.3162.
        float half = cage.halfExtent();
        float yScale = cageYScale(progress);
        double x0 = cage.x - half;
        double x1 = cage.x + half;
        double z0 = cage.z - half;
        double z1 = cage.z + half;
        double y0 = cage.y - half;
        double y1 = y0 + half * 2.0D * yScale;
        int top = shadeColor(level, cage, alpha, TOP_COLOR);
        int bottom = shadeColor(level, cage, alpha, BOTTOM_COLOR);

        // Each wall lists its corners bottom, top, top, bottom, which appendQuad relies on for
        // color and UV placement.
        appendQuad(buffer, cameraPos, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, bottom, top);
        appendQuad(buffer, cameraPos, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, bottom, top);
        appendQuad(buffer, cameraPos, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, bottom, top);
        appendQuad(buffer, cameraPos, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, bottom, top);
        return 4;
    }

    /**
     * v is 1 at the bottom corners and 0 at the top, and u runs from 1 to 0 across the wall, so
     * the texture spans each wall once.
     */
    private static void appendQuad(
        BufferBuilder buffer,
        Vec3 cameraPos,
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1,
        double x2,
        double y2,
        double z2,
        double x3,
        double y3,
        double z3,
        int bottomColor,
        int topColor
    ) {
        vertex(buffer, cameraPos, x0, y0, z0, 1.0F, 1.0F, bottomColor);
        vertex(buffer, cameraPos, x1, y1, z1, 1.0F, 0.0F, topColor);
        vertex(buffer, cameraPos, x2, y2, z2, 0.0F, 0.0F, topColor);
        vertex(buffer, cameraPos, x3, y3, z3, 0.0F, 1.0F, bottomColor);
    }

    /**
     * The camera offset is subtracted in double before the cast to float, which keeps precision
     * far from the world origin.
     */
    private static void vertex(BufferBuilder buffer, Vec3 cameraPos, double x, double y, double z, float u, float v, int color) {
        var vertex = buffer.addVertex((float) (x - cameraPos.x()), (float) (y - cameraPos.y()), (float) (z - cameraPos.z()));
        vertex.setUv(u, v);
        vertex.setColor(color);
    }

    /**
     * Quads are indexed through the shared sequential quad index buffer, sized to the mesh's index
     * count. The transform slice carries a copy of the current model-view matrix, a white color, a
     * zero vector and an identity matrix. The pass writes into the existing color and depth
     * attachments without clearing them, and samples the texture with nearest filtering clamped to
     * its edges.
     */
    private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, AbstractTexture texture) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) return;

        GpuBuffer vertexBuffer = TransientMeshArena.upload("end_portal_eye_placement", mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
            new Vector3f(),
            new Matrix4f()
        );
        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();

        // try-with-resources ends the render pass even if a draw call throws.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass renderPass = encoder.createRenderPass(
            () -> "shine_end_portal_eye_placement",
            colorAttachment,
            Optional.empty(),
            depthAttachment,
            OptionalDouble.empty()
        )) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setUniform("Fog", RenderSystem.getShaderFog());
            renderPass.bindTexture(
                "Sampler0",
                texture.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
            );
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Emissive cages skip the light lookup. Example: TOP_COLOR red 0x65 = 101 at light 0.5 gives
     * round(50.5) = 51, and alpha 0.29 gives round(73.95) = 74.
     */
    private static int shadeColor(ClientLevel level, Cage cage, float alpha, int color) {
        float light = cage.emissive ? 1.0F : lightFactor(level, cage);
        int red = Mth.clamp(Math.round(((color >> 16) & 0xFF) * light), 0, 255);
        int green = Mth.clamp(Math.round(((color >> 8) & 0xFF) * light), 0, 255);
        int blue = Mth.clamp(Math.round((color & 0xFF) * light), 0, 255);
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (a << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Takes the brighter of block and sky light, each scaled to 0..1, with a floor of 0.22 so
     * cages in the dark stay visible. Example: block 3 and sky 0 give 0.2, which is raised to
     * 0.22.
     */
    private static float lightFactor(ClientLevel level, Cage cage) {
        if (level == null) return 1.0F;
        BlockPos pos = BlockPos.containing(cage.x, cage.y, cage.z);
        int packed = LightCoordsUtil.getLightCoords(level, pos);
        float block = LightCoordsUtil.block(packed) / 15.0F;
        float sky = LightCoordsUtil.sky(packed) / 15.0F;
        return Mth.clamp(Math.max(block, sky), 0.22F, 1.0F);
    }

    private static void removeExpired(long now) {
        CAGES.removeIf(cage -> cage.progress(now) >= 1.0F);
    }

    /**
     * Zeroing the identity makes the next tick that has a level treat it as new.
     */
    private static void reset() {
        CAGES.clear();
        lastLevelIdentity = 0;
    }

    /**
     * The 1 ns floor keeps progress from dividing by zero. Example: 2.0 seconds gives
     * 2,000,000,000.
     */
    private static long lifetimeNanos(ExperimentalConfig config) {
        return Math.max(1L, Math.round(lifetimeSeconds(config) * 1_000_000_000.0D));
    }

    /**
     * The null fallbacks apply only when no config is passed; spawn always passes a non-null one.
     */
    private static double lifetimeSeconds(ExperimentalConfig config) {
        return config == null ? 2.0D : Mth.clamp(config.endPortalEyePlacementLifetimeSeconds, 0.25D, 8.0D);
    }

    private static double baseSize(ExperimentalConfig config) {
        return config == null ? 0.34D : Mth.clamp(config.endPortalEyePlacementSize, 0.05D, 1.0D);
    }

    /**
     * The upper bound of 2.0 has no effect on stored cages, because spawn clamps the result again
     * to 0..1.
     */
    private static double baseOpacity(ExperimentalConfig config) {
        return config == null ? 0.58D : Mth.clamp(config.endPortalEyePlacementOpacity, 0.0D, 2.0D);
    }

    private static float fadeOut(float progress) {
        return 1.0F - smoothStep(progress);
    }

    /**
     * Height scale falls from 1.0 to 0.62 along the same eased curve as the fade.
     */
    private static float cageYScale(float progress) {
        return Mth.lerp(smoothStep(progress), 1.0F, 0.62F);
    }

    /**
     * Smoothstep 3t² - 2t³ on the clamped input. Example: t = 0.25 gives 0.0625 * 2.5 = 0.15625.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * One placement effect, with its spawn position, timing and clamped look settings fixed at
     * creation.
     */
    private record Cage(
        double x,
        double y,
        double z,
        long createdNanos,
        long lifetimeNanos,
        float baseSize,
        float spread,
        float opacity,
        boolean emissive
    ) {
        /**
         * Elapsed time over lifetime, clamped to 0..1 and computed in float. Example: 1 s into a 2
         * s lifetime gives 0.5.
         */
        float progress(long now) {
            return Mth.clamp((float) (now - createdNanos) / (float) lifetimeNanos, 0.0F, 1.0F);
        }

        /**
         * Example of the upper clamp: baseSize 1.0 and spread 1.25 give 1.0 * (0.58 + 0.875) =
         * 1.455, which is cut to 1.35.
         */
        float halfExtent() {
            return Mth.clamp(baseSize * (0.58F + spread * 0.70F), 0.04F, 1.35F);
        }
    }
}
