/*
 * Draws world haze as a unit cylinder of 128 height bands by 88 angular panels that is built once
 * and kept in a GPU vertex buffer. The profile's colors, densities, heights and radius reach the
 * shader in a five-vec4 uniform buffer, with one buffer slot each for the base and accent layers.
 * draw first skips disabled layers, then finds the contiguous range of bands whose edge alpha is
 * visible, makes sure the cylinder buffer exists, writes the uniform, and issues one indexed draw
 * covering only that range. close releases every buffer, and the next draw rebuilds them lazily.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws Shine world haze as a normalized cylinder mesh through Minecraft's
 * RenderPipeline system.
 *
 * Only the range of bands whose alpha is visible at either edge is drawn.
 */
public final class ShineWorldHazeMesh {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier WORLD_HAZE_SHADER = Identifier.fromNamespaceAndPath("shine", "core/world_haze");
    /**
     * ALWAYS_PASS with depth writes off draws the haze over whatever is already in the frame
     * without changing depth. Vertex and fragment stages share one shader location, and vertices
     * carry position only.
     */
    private static final RenderPipeline WORLD_HAZE_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_haze_mesh"))
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayout.builder()
            .withUniform("ShineWorldHaze", UniformType.UNIFORM_BUFFER)
            .build())
        .withVertexShader(WORLD_HAZE_SHADER)
        .withFragmentShader(WORLD_HAZE_SHADER)
        .withVertexBinding(0, DefaultVertexFormat.POSITION)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
        .withCull(false)
        .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
        .build());
    /**
     * 88 panels times 4 vertices gives 352 vertices per band. At 6 indices per quad a band uses
     * 528 indices, so all 128 bands use 67,584.
     */
    private static final int ANGULAR_PANELS = 88;
    private static final int VERTICAL_PANELS = 128;
    private static final int VERTICES_PER_QUAD = 4;
    private static final int INDICES_PER_QUAD = 6;
    private static final int INDICES_PER_BAND = ANGULAR_PANELS * INDICES_PER_QUAD;
    private static final int TOTAL_INDEX_COUNT = INDICES_PER_BAND * VERTICAL_PANELS;
    // Five std140 vec4 values.
    private static final int PROFILE_UNIFORM_SIZE = 80;
    private static final int DYNAMIC_UNIFORM_USAGE = 130;
    private static final int CYLINDER_VERTEX_USAGE = 40;

    /**
     * Slot 0 holds the base profile and slot 1 the accent profile, so writing one layer's uniform
     * never overwrites the other's buffer.
     */
    private static final GpuBuffer[] PROFILE_UNIFORM_BUFFERS = new GpuBuffer[2];
    /**
     * Built on first use and reused until it is closed, by close or externally.
     */
    private static GpuBuffer normalizedCylinderVertexBuffer;
    /**
     * Set once and never cleared, not even by close, so a build failure is logged at most once per
     * run.
     */
    private static boolean loggedBuildFailure;

    private ShineWorldHazeMesh() {
    }

    public static void draw(ShineWorldHazeProfile profile, boolean accent) {
        // A null profile or a disabled layer returns before any GPU work or buffer allocation.
        if (profile == null || !(accent ? profile.hasAccentLayer() : profile.hasBaseLayer())) {
            return;
        }

        BandRange bandRange = visibleBandRange(profile, accent);
        // A profile with no visible band skips the draw even when the layer is enabled.
        if (bandRange.indexCount() <= 0) {
            return;
        }

        GpuBuffer vertexBuffer = normalizedCylinderVertexBuffer();
        if (vertexBuffer == null) {
            return;
        }

        String debugName = accent ? "Shine world haze accent mesh" : "Shine world haze base mesh";
        // The uniform is written only after the vertex buffer is known to exist, so a failed build
        // leaves the uniform buffers untouched.
        drawMesh(vertexBuffer, writeProfileUniform(profile, accent), bandRange, debugName);
    }

    /**
     * Nulls each field after closing it so later draws see it as missing and recreate it.
     */
    public static void close() {
        if (normalizedCylinderVertexBuffer != null) {
            normalizedCylinderVertexBuffer.close();
            normalizedCylinderVertexBuffer = null;
        }
        for (int index = 0; index < PROFILE_UNIFORM_BUFFERS.length; index++) {
            GpuBuffer buffer = PROFILE_UNIFORM_BUFFERS[index];
            if (buffer != null) {
                buffer.close();
                PROFILE_UNIFORM_BUFFERS[index] = null;
            }
        }
    }

    /**
     * Looks up the shared sequential quad index buffer at the full mesh size so every band range
     * fits, then draws only the chosen index span from vertex 0. Returns without drawing if there
     * is no Minecraft instance.
     */
    private static void drawMesh(GpuBuffer vertexBuffer, GpuBufferSlice profileUniform, BandRange bandRange, String debugName) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(TOTAL_INDEX_COUNT);
        // Supplies a copy of the current model-view matrix along with an all-ones vector, a zero
        // vector and an identity matrix as the remaining transform inputs.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
            new Vector3f(),
            new Matrix4f()
        );

        RenderTarget framebuffer = minecraft.gameRenderer.mainRenderTarget();
        GpuTextureView colorAttachment = framebuffer.getColorTextureView();
        GpuTextureView depthAttachment = framebuffer.getDepthTextureView();

        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        // Both clear values are empty, so the pass draws over the existing color and depth
        // contents of the main target.
        try (RenderPass renderPass = commandEncoder.createRenderPass(
            () -> debugName,
            colorAttachment,
            Optional.empty(),
            depthAttachment,
            OptionalDouble.empty()
        )) {
            renderPass.setPipeline(WORLD_HAZE_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setUniform("ShineWorldHaze", profileUniform);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            // The index offset selects the first visible band. For example, visible bands 10 to 20
            // start at index 5,280 and draw 11 × 528 = 5,808 indices.
            renderPass.drawIndexed(bandRange.indexCount(), 1, bandRange.firstIndex(), 0, 0);
        }
    }

    private static GpuBuffer normalizedCylinderVertexBuffer() {
        // A buffer that was closed elsewhere is treated as missing and rebuilt.
        if (normalizedCylinderVertexBuffer != null && !normalizedCylinderVertexBuffer.isClosed()) {
            return normalizedCylinderVertexBuffer;
        }
        normalizedCylinderVertexBuffer = null;

        MeshData mesh = null;
        VertexFormat format = DefaultVertexFormat.POSITION;
        // 128 × 88 × 4 = 45,056 vertices, and the builder is sized exactly for that many position
        // vertices.
        int vertexCount = VERTICAL_PANELS * ANGULAR_PANELS * VERTICES_PER_QUAD;
        try (ByteBufferBuilder allocator =
                ByteBufferBuilder.exactlySized(vertexCount * format.getVertexSize())) {
            BufferBuilder buffer = new BufferBuilder(allocator, PrimitiveTopology.QUADS, format);
            appendNormalizedCylinder(buffer);
            mesh = buffer.build();
            // Demands the full index count so any band range computed later stays inside the mesh.
            // A mismatch returns null without logging, and the build is retried on the next draw.
            if (mesh == null || mesh.drawState().indexCount() != TOTAL_INDEX_COUNT) {
                return null;
            }

            normalizedCylinderVertexBuffer = RenderSystem.getDevice().createBuffer(
                () -> "Shine normalized world haze cylinder", CYLINDER_VERTEX_USAGE, mesh.vertexBuffer());
            return normalizedCylinderVertexBuffer;
        } catch (RuntimeException exception) {
            if (!loggedBuildFailure) {
                loggedBuildFailure = true;
                BloomMod.LOGGER.warn("Failed to build the persistent normalized world haze cylinder", exception);
            }
            return null;
        } finally {
            // The CPU-side mesh is released whether the upload succeeded, returned early, or
            // threw.
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Emits a unit-radius ring per band with y running from 0 to 1. For example, band 64 spans y =
     * 0.5 to 0.5078125. Each quad is emitted bottom-left, bottom-right, top-right, top-left to
     * match the sequential quad indices.
     */
    private static void appendNormalizedCylinder(BufferBuilder buffer) {
        for (int band = 0; band < VERTICAL_PANELS; band++) {
            float t0 = (float) band / (float) VERTICAL_PANELS;
            float t1 = (float) (band + 1) / (float) VERTICAL_PANELS;
            for (int panel = 0; panel < ANGULAR_PANELS; panel++) {
                float angle0 = ((float) panel / (float) ANGULAR_PANELS) * Mth.TWO_PI;
                // The last panel reuses angle 0 exactly, so its closing edge matches the first
                // panel's vertices instead of a rounded 2π.
                float angle1 = panel + 1 == ANGULAR_PANELS
                    ? 0.0F
                    : ((float) (panel + 1) / (float) ANGULAR_PANELS) * Mth.TWO_PI;
                float x0 = Mth.cos(angle0);
                float z0 = Mth.sin(angle0);
                float x1 = Mth.cos(angle1);
                float z1 = Mth.sin(angle1);
                buffer.addVertex(x0, t0, z0);
                buffer.addVertex(x1, t0, z1);
                buffer.addVertex(x1, t1, z1);
                buffer.addVertex(x0, t1, z0);
            }
        }
    }

    private static GpuBufferSlice writeProfileUniform(ShineWorldHazeProfile profile, boolean accent) {
        int bufferIndex = accent ? 1 : 0;
        GpuBuffer buffer = PROFILE_UNIFORM_BUFFERS[bufferIndex];
        // Creates a new buffer when the slot is empty, closed or smaller than 80 bytes. An open
        // but undersized buffer is closed before it is replaced.
        if (buffer == null || buffer.isClosed() || buffer.size() < PROFILE_UNIFORM_SIZE) {
            if (buffer != null && !buffer.isClosed()) {
                buffer.close();
            }
            buffer = RenderSystem.getDevice().createBuffer(
                () -> accent ? "Shine world haze accent profile" : "Shine world haze base profile",
                DYNAMIC_UNIFORM_USAGE,
                (long) PROFILE_UNIFORM_SIZE
            );
            PROFILE_UNIFORM_BUFFERS[bufferIndex] = buffer;
        }

        // Maps the whole buffer for writing only. clear rewinds the view so the std140 writes
        // start at offset 0.
        try (GpuBufferSlice.MappedView mappedView = buffer.slice().map(false, true)) {
            ByteBuffer data = mappedView.data();
            data.clear();
            Std140Builder builder = Std140Builder.intoBuffer(data);
            // Writes five vec4s in order: lower color with density, middle color with falloff,
            // upper color with accent density, accent color with the accent flag, and heights with
            // radius.
            builder.putVec4(
                profile.lowerR(),
                profile.lowerG(),
                profile.lowerB(),
                profile.density()
            );
            builder.putVec4(
                profile.middleR(),
                profile.middleG(),
                profile.middleB(),
                profile.falloff()
            );
            builder.putVec4(
                profile.upperR(),
                profile.upperG(),
                profile.upperB(),
                profile.accentDensity()
            );
            builder.putVec4(
                profile.accentR(),
                profile.accentG(),
                profile.accentB(),
                accent ? 1.0F : 0.0F
            );
            // The cylinder mesh has no world size of its own, so the heights and radius sent here
            // are the only placement data the shader receives.
            builder.putVec4(
                profile.bottomY(),
                profile.middleY(),
                profile.topY(),
                profile.radius()
            );
        }
        return buffer.slice();
    }

    /**
     * Keeps a band when the alpha at either edge quantizes to at least 1/255. The range spans from
     * the first such band to the last, including any invisible bands in between. For example,
     * visible bands 3 and 5 yield first index 1,584 and 3 × 528 = 1,584 indices.
     */
    private static BandRange visibleBandRange(ShineWorldHazeProfile profile, boolean accent) {
        int firstBand = -1;
        int lastBand = -1;
        for (int band = 0; band < VERTICAL_PANELS; band++) {
            float t0 = (float) band / (float) VERTICAL_PANELS;
            float t1 = (float) (band + 1) / (float) VERTICAL_PANELS;
            if (alpha(profile.alphaAt(t0, accent)) > 0 || alpha(profile.alphaAt(t1, accent)) > 0) {
                if (firstBand < 0) {
                    firstBand = band;
                }
                lastBand = band;
            }
        }

        if (firstBand < 0) {
            return BandRange.EMPTY;
        }
        return new BandRange(firstBand * INDICES_PER_BAND, (lastBand - firstBand + 1) * INDICES_PER_BAND);
    }

    /**
     * Clamps to [0, 1] before scaling and rounding, so an alpha below about 0.00196 rounds to 0
     * and counts as invisible.
     */
    private static int alpha(float value) {
        return Mth.clamp(Math.round(Mth.clamp(value, 0.0F, 1.0F) * 255.0F), 0, 255);
    }

    /**
     * Holds index offsets and counts rather than band numbers. EMPTY is shared for profiles with
     * no visible band.
     */
    private record BandRange(int firstIndex, int indexCount) {
        private static final BandRange EMPTY = new BandRange(0, 0);
    }
}
