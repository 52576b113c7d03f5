package com.quavolin.client.rimlight.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.render.TransientMeshArena;
import com.quavolin.client.rimlight.RimLightSelection;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The rim mask the rim light pass reads as "RimMask": white where rim light may apply. It is kept
 * at the main target's size and redrawn every frame: white, then the visible faces of the blocks
 * near the camera that RimLightSelection leaves out (its rim mode, overrides and the interop rim
 * sources) in black, tested against the scene depth. Render thread only.
 */
public final class RimLightMaskRenderer {
    public static final Identifier MASK_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "rim_mask");
    private static final Vector4f MASK_INCLUDED = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
    /** Left-out block faces, drawn black where they are the visible surface (depth is never written). */
    private static final RenderPipeline EXCLUDED_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/rim_mask_excluded"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build());
    /** Blocks scanned around the camera, at most; farther ones stay marked. */
    private static final int MAX_SCAN_RADIUS = 32;
    /** The face mesh is rebuilt once the camera moves this far from where it was built, or a second passed. */
    private static final double REBUILD_DISTANCE = 4.0D;
    private static final long REBUILD_TICKS = 20L;
    /** Faces sit this far out of their block, so they win the depth test over the block's own surface. */
    private static final float FACE_OUTSET = 0.002F;

    private static ByteBuffer excludedFaces;
    private static int excludedFaceCount;
    private static ClientLevel meshLevel;
    private static BlockPos meshOrigin;
    private static long meshVersion;
    private static long meshGameTime;

    private static RenderTarget maskTarget;
    /**
     * True once the mask was drawn this frame; {@link #beginFrame()} clears it.
     */
    private static boolean prepared;
    private static boolean warnedPrepareFailure;

    private RimLightMaskRenderer() {
    }

    /**
     * The prepared mask, or null when none is ready.
     */
    public static RenderTarget getMaskTarget() {
        return prepared ? maskTarget : null;
    }

    /** Per-frame hook: start of the main level pass. The mask follows the camera, so it is drawn again. */
    public static void beginFrame() {
        prepared = false;
    }

    /**
     * True when the mask is prepared this frame and still matches the main target's size.
     */
    public static boolean hasPreparedMaskThisFrame() {
        if (!prepared || maskTarget == null) {
            return false;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        return main != null && main.width == maskTarget.width && main.height == maskTarget.height;
    }

    /**
     * Creates or resizes the mask to the main target and draws it, while rim light is on.
     */
    public static void prepareIfEnabled() {
        if (RimLightConfigManager.fastMode() <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) {
            return;
        }
        try {
            if (maskTarget == null || maskTarget.width != main.width || maskTarget.height != main.height) {
                if (maskTarget != null) {
                    maskTarget.destroyBuffers();
                }
                prepared = false;
                maskTarget = new TextureTarget("Shine rim light mask", main.width, main.height, true, GpuFormat.RGBA8_UNORM);
            }
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.clearColorTexture(maskTarget.getColorTexture(), MASK_INCLUDED);
            if (main.getDepthTexture() != null && minecraft.level != null) {
                encoder.copyTextureToTexture(main.getDepthTexture(), maskTarget.getDepthTexture(), 0, 0, 0, 0, 0, main.width, main.height);
                markExcludedBlocks(minecraft, encoder);
            }
            prepared = true;
            warnedPrepareFailure = false;
        } catch (RuntimeException exception) {
            prepared = false;
            if (!warnedPrepareFailure) {
                BloomMod.LOGGER.warn("Shine could not prepare the rim light mask.", exception);
                warnedPrepareFailure = true;
            }
        }
    }

    private static void markExcludedBlocks(Minecraft minecraft, CommandEncoder encoder) {
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        long version = RimLightConfigManager.version() * 31L + ShineInteropManager.ruleVersion();
        if (minecraft.level != meshLevel || meshOrigin == null || version != meshVersion
                || meshOrigin.distToCenterSqr(camera.x, camera.y, camera.z) > REBUILD_DISTANCE * REBUILD_DISTANCE
                || Math.abs(minecraft.level.getGameTime() - meshGameTime) >= REBUILD_TICKS) {
            buildExcludedFaces(minecraft.level, BlockPos.containing(camera), version);
        }
        if (excludedFaceCount <= 0) {
            return;
        }
        GpuBuffer vertexBuffer = TransientMeshArena.upload("rim_mask_excluded", excludedFaces);
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        int indexCount = excludedFaceCount * 6;
        Matrix4f modelView = RenderSystem.getModelViewMatrixCopy().translate((float) (meshOrigin.getX() - camera.x),
                (float) (meshOrigin.getY() - camera.y), (float) (meshOrigin.getZ() - camera.z));
        try (RenderPass pass = encoder.createRenderPass(() -> "shine_rim_mask", maskTarget.getColorTextureView(), Optional.empty(),
                maskTarget.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(EXCLUDED_PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(modelView,
                    new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f()));
            pass.setVertexBuffer(0, vertexBuffer.slice());
            pass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /** Collects the open faces of the left-out blocks within the rim distance (capped) of origin, relative to it. */
    private static void buildExcludedFaces(ClientLevel level, BlockPos origin, long version) {
        meshLevel = level;
        meshOrigin = origin;
        meshVersion = version;
        meshGameTime = level.getGameTime();
        int radius = Math.min(MAX_SCAN_RADIUS, (int) RimLightConfigManager.fastConfig().RIM_MAX_DISTANCE);
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int faces = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.max(level.getMinY(), origin.getY() - radius); y <= Math.min(level.getMaxY(), origin.getY() + radius); y++) {
            for (int x = origin.getX() - radius; x <= origin.getX() + radius; x++) {
                for (int z = origin.getZ() - radius; z <= origin.getZ() + radius; z++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir() || RimLightSelection.isBlockIncluded(state)) {
                        continue;
                    }
                    for (Direction face : Direction.values()) {
                        if (!level.getBlockState(pos.relative(face)).isSolidRender()) {
                            appendFace(buffer, x - origin.getX(), y - origin.getY(), z - origin.getZ(), face);
                            faces++;
                        }
                    }
                }
            }
        }
        excludedFaceCount = 0;
        try (MeshData mesh = buffer.build()) {
            if (mesh != null) {
                excludedFaces = ByteBuffer.allocateDirect(mesh.vertexBuffer().remaining()).put(mesh.vertexBuffer()).flip();
                excludedFaceCount = faces;
            }
        }
    }

    private static void appendFace(BufferBuilder buffer, int x, int y, int z, Direction face) {
        float[] min = {x - FACE_OUTSET, y - FACE_OUTSET, z - FACE_OUTSET};
        float[] max = {x + 1 + FACE_OUTSET, y + 1 + FACE_OUTSET, z + 1 + FACE_OUTSET};
        int axis = face.getAxis().ordinal();
        int u = (axis + 1) % 3;
        int v = (axis + 2) % 3;
        float[] corner = new float[3];
        corner[axis] = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? max[axis] : min[axis];
        for (int i = 0; i < 4; i++) {
            corner[u] = i == 1 || i == 2 ? max[u] : min[u];
            corner[v] = i >= 2 ? max[v] : min[v];
            buffer.addVertex(corner[0], corner[1], corner[2]).setColor(0xFF000000);
        }
    }

    /**
     * Drops the mask; the next preparation creates it again.
     */
    public static void reset() {
        prepared = false;
        meshOrigin = null;
        if (maskTarget != null) {
            maskTarget.destroyBuffers();
            maskTarget = null;
        }
    }
}
