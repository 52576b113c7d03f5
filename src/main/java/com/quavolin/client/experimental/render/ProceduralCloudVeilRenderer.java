/*
 * Draws a translucent, noise-shaped cloud sheet at one height around the camera. renderSkyPass
 * checks the cloud setting, the config and the time of night, then calls render, which works out
 * opacity, layer height and color. appendVeil fills a 64 by 64 quad grid from seeded value-noise
 * fbm samples, and drawMesh submits the mesh with its own pipeline. The grid sample arrays are
 * static and shared between calls, so prepareGrid must fill them before appendVeil reads them, and
 * every call overwrites them.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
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
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ProceduralCloudVeilRenderer {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier POSITION_COLOR_SHADER = Identifier.withDefaultNamespace("core/position_color");
    // Alpha-blended, depth-ignoring, double-sided quad pipeline for the veil layer.
    private static final RenderPipeline VEIL_PIPELINE = RenderPipelines.register(
        RenderPipeline.builder(new RenderPipeline.Snippet[0])
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/procedural_cloud_veil"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader(POSITION_COLOR_SHADER)
            .withFragmentShader(POSITION_COLOR_SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build()
    );

    /**
     * Cells per side of the square grid; one more point than cells lies along each axis.
     */
    private static final int GRID = 64;
    private static final int GRID_POINTS = GRID + 1;
    private static final int GRID_SAMPLE_COUNT = GRID_POINTS * GRID_POINTS;
    /**
     * Grid half-width in world units when cloudRenderDistanceScale is 1; MIN_RADIUS is the
     * half-width when the scale is 0.
     */
    private static final double BASE_RADIUS = 1536.0;
    private static final double MIN_RADIUS = 768.0;
    private static final float VANILLA_OVERWORLD_CLOUD_HEIGHT = 192.0F;

    /**
     * Scratch tables reused by every frame; the per-point arrays are indexed by gridIndex, so each
     * holds 65 * 65 = 4225 entries.
     */
    private static final double[] GRID_X = new double[GRID_POINTS];
    private static final double[] GRID_Z = new double[GRID_POINTS];
    private static final double[] GRID_DISTANCE = new double[GRID_SAMPLE_COUNT];
    private static final float[] GRID_ALPHA = new float[GRID_SAMPLE_COUNT];
    private static final float[] GRID_SHADE = new float[GRID_SAMPLE_COUNT];
    /**
     * Tells whether alpha and shade at a point came from noise in this call, or are the fixed fill
     * for a point at or beyond edgeEnd.
     */
    private static final boolean[] GRID_NOISE_SAMPLED = new boolean[GRID_SAMPLE_COUNT];
    /**
     * Set after the first caught render failure, so later failures go unlogged.
     */
    private static boolean loggedRenderFailure;

    private ProceduralCloudVeilRenderer() {
    }

    /**
     * Wrapped in CPU timing, and the finally block closes the timing even on an early return.
     * Passing -1 as the color makes the base color white before styling.
     */
    public static void renderSkyPass(Minecraft minecraft) {
        long startedNanos = ShineFpsDiagnostics.beginCpu("Cloud veil render");
        try {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (!shouldRenderInSkyPass(minecraft, config)) {
                return;
            }

            Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
            // The partial tick is clamped so that render time never runs past the next tick.
            float tickProgress = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
            render(config, -1, skyPassCloudHeight(minecraft, config), cameraPos, minecraft.level.getGameTime(), tickProgress);
        } finally {
            ShineFpsDiagnostics.endCpu("Cloud veil render", startedNanos);
        }
    }

    /**
     * Only the RGB bits of cloudColor are used; its alpha is replaced with full opacity before
     * styling.
     */
    public static void render(
        ExperimentalConfig config,
        int cloudColor,
        float cloudHeight,
        Vec3 cameraPos,
        long ticks,
        float tickProgress
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || cameraPos == null) {
            return;
        }
        // Repeats the sky-pass config test because render is public and can be reached without
        // going through shouldRenderInSkyPass.
        if (config == null || !config.enabled || !config.cloudVeilEnabled || config.cloudVeilOpacity <= 0.001) {
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        float night = WorldSkyRules.nightBlend(config, minecraft.level.getOverworldClockTime());
        if (!isVisibleForTime(config, night)) {
            return;
        }

        // Example: opacity 0.8 with cloudVeilNightOnly and a night blend of 0.5 gives 0.4. Without
        // the night-only flag, and with both night flags off, the day visibility factor scales it
        // instead.
        float opacity = (float) Mth.clamp(config.cloudVeilOpacity, 0.0, 1.0);
        if (config.cloudVeilNightOnly) {
            opacity *= night;
        } else if (!config.cloudRenderNight && !config.cloudVeilRenderNight) {
            opacity *= WorldSkyRules.cloudDayVisibility(night);
        }
        if (opacity <= 0.001F) {
            return;
        }

        // The offset is clamped to -96..32, so with a height of 192 an offset of -200 still puts
        // the layer at 96.
        float layerY = cloudHeight + (float) Mth.clamp(config.cloudVeilHeightOffset, -96.0, 32.0);
        // Sub-tick progress is added so that drift moves smoothly between ticks.
        float renderTime = ticks + Mth.clamp(tickProgress, 0.0F, 1.0F);
        int styledColor = ShineEnvironmentVisualModel.cloudVeilColor(minecraft.level, cameraPos, 0xFF000000 | (cloudColor & 0x00FFFFFF));
        int baseRed = (styledColor >> 16) & 255;
        int baseGreen = (styledColor >> 8) & 255;
        int baseBlue = styledColor & 255;

        float radiusScale = (float) Mth.clamp(config.cloudRenderDistanceScale, 0.0, 1.0);
        // Example: a scale of 0.5 gives a radius of 1152 and a step of 2304 / 64 = 36 units per
        // cell.
        double radius = Mth.lerp(radiusScale, MIN_RADIUS, BASE_RADIUS);
        double step = radius * 2.0 / GRID;
        double centerX = cameraPos.x;
        double centerZ = cameraPos.z;
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int quads = appendVeil(buffer, config, cameraPos, centerX, centerZ, layerY, radius, step, renderTime, opacity, baseRed, baseGreen, baseBlue);
        // Even with no quads the builder is built and its mesh closed, so the builder is finished
        // before returning.
        if (quads <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }

        // The mesh is closed in finally whether or not the draw throws. Runtime failures are
        // logged once and then ignored, so a broken frame skips the veil without stopping
        // rendering.
        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                ShineFpsDiagnostics.GpuToken gpuToken = ShineFpsDiagnostics.beginGpu("Cloud veil GPU");
                try {
                    drawMesh(mesh, target);
                } finally {
                    ShineFpsDiagnostics.endGpu(gpuToken);
                }
            }
        } catch (RuntimeException e) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render procedural cloud veil", e);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Adds camera and cloud-status checks to the config test, so the sky pass does nothing while
     * clouds are set to OFF.
     */
    private static boolean shouldRenderInSkyPass(Minecraft minecraft, ExperimentalConfig config) {
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
            return false;
        }
        if (minecraft.options.getCloudStatus() == CloudStatus.OFF) {
            return false;
        }
        if (config == null || !config.enabled || !config.cloudVeilEnabled || config.cloudVeilOpacity <= 0.001) {
            return false;
        }
        return isVisibleForTime(config, WorldSkyRules.nightBlend(config, minecraft.level.getOverworldClockTime()));
    }

    /**
     * With night-only set, the veil needs some night; with any night flag set it is shown, and
     * otherwise day visibility must be above 0.001.
     */
    private static boolean isVisibleForTime(ExperimentalConfig config, float night) {
        if (config == null) {
            return false;
        }
        if (config.cloudVeilNightOnly && night <= 0.001F) {
            return false;
        }
        return config.cloudRenderNight
            || config.cloudVeilRenderNight
            || config.cloudVeilNightOnly
            || WorldSkyRules.cloudDayVisibility(night) > 0.001F;
    }

    /**
     * Example: a cloudLayerHeight of 100 is clamped to 64, which gives a height of 256.
     */
    private static float skyPassCloudHeight(Minecraft minecraft, ExperimentalConfig config) {
        float layerHeight = (float) Mth.clamp(config.cloudLayerHeight, -64.0, 64.0);
        return VANILLA_OVERWORLD_CLOUD_HEIGHT + layerHeight;
    }

    private static int appendVeil(
        BufferBuilder buffer,
        ExperimentalConfig config,
        Vec3 cameraPos,
        double centerX,
        double centerZ,
        float layerY,
        double radius,
        double step,
        float renderTime,
        float opacity,
        int baseRed,
        int baseGreen,
        int baseBlue
    ) {
        // Each knob is clamped before use, so config values outside the range cannot make the
        // noise degenerate.
        double scale = Mth.clamp(config.cloudVeilScale, 0.25, 8.0);
        double coverage = Mth.clamp(config.cloudVeilCoverage, 0.0, 1.0);
        double softness = Mth.clamp(config.cloudVeilSoftness, 0.02, 0.95);
        double contrast = Mth.clamp(config.cloudVeilContrast, 0.25, 4.0);
        double speed = Mth.clamp(config.cloudVeilSpeed, 0.0, 4.0);
        double depth = Mth.clamp(config.cloudVeilDepth, 0.0, 1.0);
        int seed = Mth.clamp(config.cloudVeilSeed, 0, 9999);
        // Example: with scale 1 the frequency is 1/165 per world unit, and a coverage of 0.7 gives
        // a threshold of 0.3. With a radius of 1536 the edge fade runs from 583.68 to 983.04.
        VeilParameters parameters = new VeilParameters(
            1.0 / Math.max(24.0, 165.0 * scale),
            renderTime * speed * 0.62,
            1.0 - coverage,
            Math.max(0.01, softness * 0.45),
            contrast,
            depth,
            seed,
            opacity,
            radius * 0.38,
            radius * 0.64
        );
        // Must run first, because the loop below reads the alpha, shade and distance tables it
        // fills.
        prepareGrid(centerX, centerZ, radius, step, parameters);

        int quads = 0;
        for (int gx = 0; gx < GRID; gx++) {
            double x0 = GRID_X[gx];
            double x1 = GRID_X[gx + 1];
            for (int gz = 0; gz < GRID; gz++) {
                double z0 = GRID_Z[gz];
                double z1 = GRID_Z[gz + 1];
                int i00 = gridIndex(gx, gz);
                int i10 = gridIndex(gx + 1, gz);
                int i11 = gridIndex(gx + 1, gz + 1);
                int i01 = gridIndex(gx, gz + 1);
                // A cell is skipped when all four corners are at most 0.003 alpha, which drops
                // every cell lying wholly in the faded outer ring.
                if (Math.max(Math.max(GRID_ALPHA[i00], GRID_ALPHA[i10]), Math.max(GRID_ALPHA[i11], GRID_ALPHA[i01])) <= 0.003F) {
                    continue;
                }

                // Corners beyond edgeEnd that border a drawn cell get a real noise shade here;
                // their alpha still comes out 0, because the edge fade is 0 there.
                ensureNoiseSample(i00, x0, z0, parameters);
                ensureNoiseSample(i10, x1, z0, parameters);
                ensureNoiseSample(i11, x1, z1, parameters);
                ensureNoiseSample(i01, x0, z1, parameters);

                // Corners are emitted around the cell in order, which is what the QUADS topology
                // expects; with culling off, the facing direction does not matter.
                vertex(buffer, cameraPos, x0, layerY, z0, GRID_ALPHA[i00], GRID_SHADE[i00], baseRed, baseGreen, baseBlue);
                vertex(buffer, cameraPos, x1, layerY, z0, GRID_ALPHA[i10], GRID_SHADE[i10], baseRed, baseGreen, baseBlue);
                vertex(buffer, cameraPos, x1, layerY, z1, GRID_ALPHA[i11], GRID_SHADE[i11], baseRed, baseGreen, baseBlue);
                vertex(buffer, cameraPos, x0, layerY, z1, GRID_ALPHA[i01], GRID_SHADE[i01], baseRed, baseGreen, baseBlue);
                quads++;
            }
        }

        return quads;
    }

    /**
     * Grid points are laid from center minus radius in equal steps, so point 32 of 64 sits on the
     * camera's X or Z.
     */
    private static void prepareGrid(double centerX, double centerZ, double radius, double step, VeilParameters parameters) {
        double minX = centerX - radius;
        double minZ = centerZ - radius;
        for (int point = 0; point < GRID_POINTS; point++) {
            GRID_X[point] = minX + point * step;
            GRID_Z[point] = minZ + point * step;
        }

        for (int gx = 0; gx < GRID_POINTS; gx++) {
            double dx = GRID_X[gx] - centerX;
            for (int gz = 0; gz < GRID_POINTS; gz++) {
                int index = gridIndex(gx, gz);
                double dz = GRID_Z[gz] - centerZ;
                double distance = Math.sqrt(dx * dx + dz * dz);
                GRID_DISTANCE[index] = distance;
                GRID_NOISE_SAMPLED[index] = false;
                // Points at or beyond edgeEnd skip the noise: they get alpha 0 and a neutral shade
                // of 1, and stay unsampled so that ensureNoiseSample can fill them in later.
                if (distance >= parameters.edgeEnd()) {
                    GRID_ALPHA[index] = 0.0F;
                    GRID_SHADE[index] = 1.0F;
                } else {
                    computeNoiseSample(index, GRID_X[gx], GRID_Z[gz], distance, parameters);
                }
            }
        }
    }

    private static void ensureNoiseSample(int index, double worldX, double worldZ, VeilParameters parameters) {
        if (!GRID_NOISE_SAMPLED[index]) {
            computeNoiseSample(index, worldX, worldZ, GRID_DISTANCE[index], parameters);
        }
    }

    /**
     * base sets coverage and detail adds finer variation. Example: with threshold 0.5 and
     * edgeWidth 0.225, a base of 0.5 gives alpha 0.5, and a contrast of 2 raises it to 0.5^0.5 ≈
     * 0.707.
     */
    private static void computeNoiseSample(int index, double worldX, double worldZ, double distance, VeilParameters parameters) {
        double u = worldX * parameters.frequency() + parameters.drift() * 0.73 + parameters.seed() * 0.019;
        double v = worldZ * parameters.frequency() + parameters.drift() * 0.31 - parameters.seed() * 0.011;
        double base = fbm(parameters.seed() + 17, u, v, 5);
        double detail = fbm(parameters.seed() + 991, u * 2.65 - parameters.drift() * 0.17, v * 2.65 + parameters.drift() * 0.22, 3);
        double alpha = smoothstep(parameters.threshold() - parameters.edgeWidth(), parameters.threshold() + parameters.edgeWidth(), base);
        alpha = Math.pow(Mth.clamp(alpha, 0.0, 1.0), 1.0 / Math.max(0.05, parameters.contrast()));
        // Detail can dim alpha by at most 20% at full depth. Example: depth 1 with detail 0.5
        // multiplies alpha by lerp(0.2, 1, 0.89) = 0.978.
        alpha *= Mth.lerp(parameters.depth() * 0.20, 1.0, 0.78 + detail * 0.22);

        // The fade is smoothstepped again and then squared, so alpha falls off softly toward
        // edgeEnd and reaches exactly 0 there.
        double edgeFade = 1.0 - smoothstep(parameters.edgeStart(), parameters.edgeEnd(), distance);
        edgeFade = smoothstep(0.0, 1.0, edgeFade);
        alpha *= edgeFade * edgeFade;

        // Base and detail both at 0.5 give shade 0.82. The shade is clamped to 0.58..1.15 and
        // scales the vertex color, so values above 1 brighten it.
        double shade = 0.82 + (base - 0.5) * parameters.depth() * 0.34 + (detail - 0.5) * parameters.depth() * 0.22;
        GRID_ALPHA[index] = (float) (parameters.opacity() * Mth.clamp(alpha, 0.0, 1.0));
        GRID_SHADE[index] = (float) Mth.clamp(shade, 0.58, 1.15);
        GRID_NOISE_SAMPLED[index] = true;
    }

    /**
     * Row-major by gx, with rows of GRID_POINTS entries.
     */
    private static int gridIndex(int gx, int gz) {
        return gx * GRID_POINTS + gz;
    }

    /**
     * Positions are written relative to the camera, so the floats stay small near the viewer.
     * Example: a base red of 200 with shade 1.15 gives 230, and values are clamped to 255.
     */
    private static void vertex(
        BufferBuilder buffer,
        Vec3 cameraPos,
        double worldX,
        float worldY,
        double worldZ,
        float sampleAlpha,
        float sampleShade,
        int baseRed,
        int baseGreen,
        int baseBlue
    ) {
        int alpha = Mth.clamp(Math.round(sampleAlpha * 255.0F), 0, 255);
        int red = Mth.clamp(Math.round(baseRed * sampleShade), 0, 255);
        int green = Mth.clamp(Math.round(baseGreen * sampleShade), 0, 255);
        int blue = Mth.clamp(Math.round(baseBlue * sampleShade), 0, 255);
        VertexConsumer vertex = buffer.addVertex(
            (float) (worldX - cameraPos.x),
            (float) (worldY - cameraPos.y),
            (float) (worldZ - cameraPos.z)
        );
        vertex.setColor(red, green, blue, alpha);
    }

    private static void drawMesh(MeshData mesh, RenderTarget target) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        // The vertex bytes are uploaded into a transient GPU buffer. The shared sequential index
        // buffer supplies the indices that the QUADS topology needs for indexCount.
        GpuBuffer vertexBuffer = TransientMeshArena.upload("procedural_cloud_veil", mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
        // Only the current model-view matrix is passed, with a white color modulator and an
        // identity texture matrix.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
            new Vector3f(),
            new Matrix4f()
        );
        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

        // No clear values are given, so the pass draws over the existing color and depth; the
        // pipeline neither tests nor writes depth.
        try (RenderPass renderPass = encoder.createRenderPass(
            () -> "shine_procedural_cloud_veil",
            colorAttachment,
            Optional.empty(),
            depthAttachment,
            OptionalDouble.empty()
        )) {
            renderPass.setPipeline(VEIL_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Each octave uses a different seed and 2.04 times the frequency, with 0.52 times the weight.
     * Dividing by the summed weights keeps the result in [0, 1), and zero octaves return 0.
     */
    private static double fbm(int seed, double x, double z, int octaves) {
        double total = 0.0;
        double amplitude = 0.56;
        double frequency = 1.0;
        double weight = 0.0;
        for (int octave = 0; octave < octaves; octave++) {
            total += valueNoise(seed + octave * 1297, x * frequency, z * frequency) * amplitude;
            weight += amplitude;
            amplitude *= 0.52;
            frequency *= 2.04;
        }
        return weight <= 0.0 ? 0.0 : total / weight;
    }

    /**
     * Hashes the four surrounding lattice corners and blends them bilinearly, with fade-eased
     * weights, giving continuous noise in [0, 1).
     */
    private static double valueNoise(int seed, double x, double z) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        double tx = fade(x - x0);
        double tz = fade(z - z0);
        double v00 = hash(seed, x0, z0);
        double v10 = hash(seed, x0 + 1, z0);
        double v01 = hash(seed, x0, z0 + 1);
        double v11 = hash(seed, x0 + 1, z0 + 1);
        return Mth.lerp(tz, Mth.lerp(tx, v00, v10), Mth.lerp(tx, v01, v11));
    }

    // Mixes seed and lattice coordinates into a pseudo-random value in [0, 1).
    private static double hash(int seed, int x, int z) {
        long h = seed * -7046029254386353131L;
        h ^= x * -4658895280553007687L;
        h ^= z * -7723592293110705685L;
        h ^= h >>> 30;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        h *= -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53;
    }

    /**
     * Quintic ease: 0 maps to 0, 1 maps to 1 and 0.5 maps to 0.5, with zero slope at both ends.
     */
    private static double fade(double value) {
        double t = Mth.clamp(value, 0.0, 1.0);
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /**
     * The 0.000001 floor on the width avoids division by zero when the edges coincide; a value
     * equal to edge0 then gives 0.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Mth.clamp((value - edge0) / Math.max(0.000001, edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Derived once per render in appendVeil and shared by every sample in that frame.
     */
    private record VeilParameters(
        double frequency,
        double drift,
        double threshold,
        double edgeWidth,
        double contrast,
        double depth,
        int seed,
        float opacity,
        double edgeStart,
        double edgeEnd
    ) {
    }
}
