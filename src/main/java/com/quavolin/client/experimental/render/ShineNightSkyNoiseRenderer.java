/*
 * Draws a procedural noise layer on a sphere of radius 515 around the camera: in the overworld it
 * fades in with night and dims with rain, and in the End it is drawn at full alpha. render gates
 * on config and dimension and builds a NoiseProfile, taking overworld colors from the environment
 * sample when one exists. It then eases the colors toward that profile, fetches the cached vertex
 * mesh, writes the uniform and draws. Noise is computed on the CPU once per vertex and packed into
 * vertex colors. Colors and opacity travel in a separate uniform, so changing them never rebuilds
 * the mesh. All state is static and shared, and reset releases both GPU buffers and restarts color
 * smoothing.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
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
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Stateless entry points over static caches, so it is never instantiated.
 */
public final class ShineNightSkyNoiseRenderer {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA
    );

    private static final Identifier NIGHT_SKY_NOISE_SHADER = Identifier.fromNamespaceAndPath("shine", "core/night_sky_noise");

    /**
     * Depth testing always passes and depth is never written, so the layer draws over whatever sky
     * is already present without hiding later geometry. Culling is off because the camera sits
     * inside the sphere and sees its inner faces. The custom bind group holds the
     * ShineNightSkyNoise uniform that draw binds from writeProfileUniform.
     */
    private static final RenderPipeline NIGHT_SKY_NOISE_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/night_sky_noise"))
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withUniform("ShineNightSkyNoise", UniformType.UNIFORM_BUFFER)
                            .build())
                    .withVertexShader(NIGHT_SKY_NOISE_SHADER)
                    .withFragmentShader(NIGHT_SKY_NOISE_SHADER)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build()
    );

    /**
     * Latitude covers the full 0 to pi range, so the mesh is a whole sphere rather than an upper
     * dome: 72 * 144 = 10368 quads, or 41472 vertices.
     */
    private static final int LATITUDE_BANDS = 72;
    private static final int LONGITUDE_BANDS = 144;
    private static final float SKY_RADIUS = 515.0F;
    // Two std140 vec4 values: base color + opacity, accent color + padding.
    private static final int PROFILE_UNIFORM_SIZE = 32;
    /**
     * Passed as the usage argument when the profile uniform buffer is created.
     */
    private static final int DYNAMIC_UNIFORM_USAGE = 130;

    /**
     * vertexBuffer and indexCount describe the same mesh. configHash is the hash of the profile it
     * was built from, and Integer.MIN_VALUE marks that no mesh is built.
     */
    private static GpuBuffer vertexBuffer;
    private static GpuBuffer profileUniformBuffer;
    private static int indexCount;
    private static int configHash = Integer.MIN_VALUE;
    /**
     * Level whose colors are being smoothed; a different level instance makes the colors snap
     * instead of fade.
     */
    private static Level smoothedColorLevel;
    private static boolean smoothedColorsPrimed;
    private static float smoothedBaseRed;
    private static float smoothedBaseGreen;
    private static float smoothedBaseBlue;
    private static float smoothedAccentRed;
    private static float smoothedAccentGreen;
    private static float smoothedAccentBlue;
    /**
     * Each flag limits its warning to one log entry per session; reset does not clear them.
     */
    private static boolean loggedBuildFailure;
    private static boolean loggedRenderFailure;

    private ShineNightSkyNoiseRenderer() {
    }

    /**
     * Cheap checks run before any GPU work, and every early return skips drawing for this frame
     * only. Colors are smoothed before the mesh check, so they keep advancing even when the mesh
     * cannot be built.
     */
    public static void render(PoseStack matrices, float rainGradient) {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (minecraft == null
                || minecraft.level == null
                || matrices == null
                || config == null
                || !config.enabled) {
            return;
        }

        // Only the overworld and the End draw the layer; other dimensions return here.
        boolean overworld = minecraft.level.dimension().equals(Level.OVERWORLD);
        boolean end = minecraft.level.dimension().equals(Level.END);
        if (!overworld && !end) {
            return;
        }

        NoiseProfile profile = overworld ? overworldProfile(minecraft, config) : endProfile(config);
        // Opacity has already been clamped to 0..1 by NoiseProfile, so values at or below 0.001
        // count as invisible.
        if (profile == null || profile.opacity() <= 0.001F) {
            return;
        }

        float alpha = end
                ? 1.0F
                : overworldAlpha(config, minecraft, rainGradient);
        if (alpha <= 0.001F) {
            return;
        }

        SmoothedColors colors = updateSmoothedColors(minecraft, config, profile);
        GpuBuffer buffer = getOrCreateBuffer(profile);
        if (buffer == null || indexCount <= 0) {
            return;
        }

        // The uniform is rewritten every frame because the smoothed colors change from frame to
        // frame.
        draw(minecraft, matrices, buffer, indexCount, writeProfileUniform(profile, colors), alpha);
    }

    /**
     * Returns 0 in daylight so render can skip drawing. Example: night 0.8 with full rain gives
     * 0.8 * (1 - 0.35) = 0.52.
     */
    private static float overworldAlpha(ExperimentalConfig config, Minecraft minecraft, float rainGradient) {
        float night = WorldSkyRules.nightBlend(config, minecraft.level.getOverworldClockTime());
        if (night <= 0.001F) {
            return 0.0F;
        }

        // Rain partially dims the noise layer.
        float weatherFade = Mth.clamp(1.0F - rainGradient * 0.35F, 0.0F, 1.0F);
        return Mth.clamp(night * weatherFade, 0.0F, 1.0F);
    }

    private static NoiseProfile overworldProfile(Minecraft minecraft, ExperimentalConfig config) {
        if (!config.nightSkyNoiseEnabled) {
            return null;
        }

        // With no camera entity or player the sample is null, and the fixed config colors are used
        // instead.
        WorldSkyRules.EnvironmentSample environment = currentEnvironmentSample(minecraft, config);
        int baseColor = environment == null ? config.nightSkyNoiseBaseColor : environment.nightSkyNoiseBaseColor();
        int accentColor = environment == null ? config.nightSkyNoiseAccentColor : environment.nightSkyNoiseAccentColor();
        return new NoiseProfile(
                config.nightSkyNoiseOpacity,
                config.nightSkyNoiseSize,
                config.nightSkyNoiseContrast,
                config.nightSkyNoiseSoftness,
                config.nightSkyNoiseDetail,
                config.nightSkyNoiseHorizonFade,
                config.nightSkyNoiseSeed,
                baseColor,
                accentColor
        );
    }

    private static NoiseProfile endProfile(ExperimentalConfig config) {
        if (!config.endSkyNoiseEnabled) {
            return null;
        }
        return new NoiseProfile(
                config.endSkyNoiseOpacity,
                config.endSkyNoiseSize,
                config.endSkyNoiseContrast,
                config.endSkyNoiseSoftness,
                config.endSkyNoiseDetail,
                config.endSkyNoiseHorizonFade,
                config.endSkyNoiseSeed,
                config.endSkyNoiseBaseColor,
                config.endSkyNoiseAccentColor
        );
    }

    /**
     * Releases both GPU buffers and clears smoothing, so the next render rebuilds the mesh and
     * snaps colors straight to their targets.
     */
    public static void reset() {
        closeVertexBuffer();
        if (profileUniformBuffer != null) {
            profileUniformBuffer.close();
            profileUniformBuffer = null;
        }
        smoothedColorLevel = null;
        smoothedColorsPrimed = false;
        smoothedBaseRed = 0.0F;
        smoothedBaseGreen = 0.0F;
        smoothedBaseBlue = 0.0F;
        smoothedAccentRed = 0.0F;
        smoothedAccentGreen = 0.0F;
        smoothedAccentBlue = 0.0F;
    }

    /**
     * Resetting configHash makes the next getOrCreateBuffer rebuild even if the profile is
     * unchanged.
     */
    private static void closeVertexBuffer() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        indexCount = 0;
        configHash = Integer.MIN_VALUE;
    }

    /**
     * Falls back from the camera entity to the player, so colors follow whichever viewpoint is
     * available.
     */
    private static WorldSkyRules.EnvironmentSample currentEnvironmentSample(Minecraft minecraft, ExperimentalConfig config) {
        if (minecraft == null || minecraft.level == null || config == null) {
            return null;
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }
        if (cameraEntity == null) {
            return null;
        }
        return WorldSkyRules.styledSample(config, minecraft.level, cameraEntity.position());
    }

    /**
     * Returns the cached mesh while the shape hash matches; otherwise it frees the old buffer and
     * builds a new one. When the build yields no mesh or no indices, vertexBuffer stays null, so
     * the next call tries again.
     */
    private static GpuBuffer getOrCreateBuffer(NoiseProfile profile) {
        int hash = hash(profile);
        if (vertexBuffer != null && configHash == hash) {
            return vertexBuffer;
        }

        closeVertexBuffer();
        configHash = hash;

        MeshData mesh = null;
        ByteBufferBuilder allocator = null;
        try {
            VertexFormat format = DefaultVertexFormat.POSITION_COLOR;
            int quadCount = LATITUDE_BANDS * LONGITUDE_BANDS;
            // Sized to hold exactly 4 vertices for each of the 10368 quads.
            allocator = ByteBufferBuilder.exactlySized(quadCount * 4 * format.getVertexSize());
            BufferBuilder buffer = new BufferBuilder(
                    allocator,
                    PrimitiveTopology.QUADS,
                    format
            );

            buildDome(buffer, profile);
            mesh = buffer.build();
            if (mesh == null) {
                return null;
            }

            // indexCount comes from the mesh's draw state and is what draw passes to drawIndexed
            // and to the sequential quad index buffer.
            indexCount = mesh.drawState().indexCount();
            if (indexCount <= 0) {
                return null;
            }

            // The mesh and its allocator are closed in the finally block after this call.
            vertexBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "Shine night sky noise",
                    40,
                    mesh.vertexBuffer()
            );
            return vertexBuffer;
        } catch (RuntimeException e) {
            if (!loggedBuildFailure) {
                loggedBuildFailure = true;
                BloomMod.LOGGER.warn("Failed to build night sky noise dome", e);
            }
            // On failure reset also restores configHash to the sentinel, so the next frame retries
            // the build.
            reset();
            return null;
        } finally {
            if (mesh != null) {
                mesh.close();
            }
            if (allocator != null) {
                allocator.close();
            }
        }
    }

    /**
     * Theta runs from the top of the sphere (0, y = 1) to the bottom (pi, y = -1), and phi goes
     * once around the vertical axis. For lat = 0, theta0 = 0 and theta1 = pi/72 (2.5 degrees). At
     * both poles sinTheta is 0, so two corners of each quad meet and the quad collapses to a
     * triangle.
     */
    private static void buildDome(BufferBuilder buffer, NoiseProfile profile) {
        for (int lat = 0; lat < LATITUDE_BANDS; ++lat) {
            float theta0 = (float) lat / LATITUDE_BANDS * Mth.PI;
            float theta1 = (float) (lat + 1) / LATITUDE_BANDS * Mth.PI;

            for (int lon = 0; lon < LONGITUDE_BANDS; ++lon) {
                float phi0 = (float) lon / LONGITUDE_BANDS * Mth.TWO_PI;
                float phi1 = (float) (lon + 1) / LONGITUDE_BANDS * Mth.TWO_PI;

                vertex(buffer, profile, theta0, phi0);
                vertex(buffer, profile, theta1, phi0);
                vertex(buffer, profile, theta1, phi1);
                vertex(buffer, profile, theta0, phi1);
            }
        }
    }

    /**
     * Noise is sampled at the unit-sphere position and only then scaled by SKY_RADIUS, so the
     * pattern does not depend on the radius. Red carries accent, green carries broad, blue carries
     * horizon, and alpha is fixed at 255.
     */
    private static void vertex(BufferBuilder buffer, NoiseProfile profile, float theta, float phi) {
        float sinTheta = Mth.sin(theta);
        float x = Mth.cos(phi) * sinTheta;
        float y = Mth.cos(theta);
        float z = Mth.sin(phi) * sinTheta;

        PatternSample sample = samplePattern(profile, x, y, z);
        VertexConsumer vertex = buffer.addVertex(x * SKY_RADIUS, y * SKY_RADIUS, z * SKY_RADIUS);
        vertex.setColor(
                toByte(sample.accent()),
                toByte(sample.broad()),
                toByte(sample.horizon()),
                255
        );
    }

    /**
     * Every parameter is clamped before use. frequency is 2.45 / size: size 1 gives 2.45, size 8
     * gives about 0.31 (large blobs), and size 0.25 gives 9.8. base and broad use different seed
     * offsets, and broad runs at 0.42 times that frequency with 0.25 more detail.
     */
    private static PatternSample samplePattern(NoiseProfile profile, float x, float y, float z) {
        double size = Mth.clamp(profile.size(), 0.25D, 8.0D);
        double contrast = Mth.clamp(profile.contrast(), 0.25D, 4.0D);
        double softness = Mth.clamp(profile.softness(), 0.0D, 1.0D);
        double detail = Mth.clamp(profile.detail(), 0.0D, 1.0D);
        double horizonFade = Mth.clamp(profile.horizonFade(), 0.0D, 1.0D);
        // Seeds outside 0..9999 collapse to an end value here, but hash still uses the raw seed.
        int seed = Mth.clamp(profile.seed(), 0, 9999);

        double frequency = 2.45D / Math.max(0.25D, size);
        double base = fbm(seed + 31, x * frequency + seed * 0.013D, y * frequency - seed * 0.007D, z * frequency + seed * 0.017D, detail);
        double broad = fbm(seed + 409, x * frequency * 0.42D, y * frequency * 0.42D, z * frequency * 0.42D, Math.min(1.0D, detail + 0.25D));
        // Stretches base around 0.5: base 0.7 with contrast 2 gives 0.9.
        double shaped = Mth.clamp(0.5D + (base - 0.5D) * contrast, 0.0D, 1.0D);
        // Softness narrows the smoothstep window from 0.12..0.94 at softness 0 to 0.32..0.78 at
        // softness 1.
        double airy = smoothstep(0.12D + softness * 0.20D, 0.94D - softness * 0.16D, shaped);
        // Blends up to 45% of the smoothed value into shaped, then scales by 0.82 to 1.10
        // depending on broad, and clamps to 0..1.
        double accent = Mth.clamp(Mth.lerp(softness * 0.45D, shaped, airy) * (0.82D + broad * 0.28D), 0.0D, 1.0D);
        // With horizonFade 1, the value is 0 at y <= -0.18 and rises to 1 at y >= 0.76. Smaller
        // fades lower the upper edge and blend toward 1.
        double horizon = horizonFade <= 0.001D
                ? 1.0D
                : Mth.lerp(horizonFade, 1.0D, smoothstep(-0.18D, 0.28D + horizonFade * 0.48D, y));

        return new PatternSample((float) accent, (float) broad, (float) horizon);
    }

    /**
     * Maps 0..1 to 0..255 with rounding, so 0.5 becomes 128.
     */
    private static int toByte(float value) {
        return Mth.clamp(Math.round(Mth.clamp(value, 0.0F, 1.0F) * 255.0F), 0, 255);
    }

    /**
     * The caller's pose is multiplied onto the global model-view stack for this draw only. Alpha
     * goes in as the fourth component of the color vector passed with the transform.
     */
    private static void draw(Minecraft minecraft, PoseStack matrices, GpuBuffer buffer, int count, GpuBufferSlice profileUniform, float alpha) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        // Returns before pushMatrix, so no pop is owed on this path.
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(matrices.last().pose());

        try {
            GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                    modelView,
                    new Vector4f(1.0F, 1.0F, 1.0F, alpha),
                    new Vector3f(),
                    new Matrix4f()
            );
            // Quads are drawn through a shared sequential index buffer sized for count, so the
            // vertex mesh needs no index buffer of its own.
            RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            GpuBuffer indexBuffer = sequentialBuffer.getBuffer(count);
            GpuTextureView colorAttachment = target.getColorTextureView();
            GpuTextureView depthAttachment = target.getDepthTextureView();

            CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
            // Both empty options mean the pass clears neither color nor depth, so the noise blends
            // over the existing frame.
            try (RenderPass renderPass = commandEncoder.createRenderPass(
                    () -> "shine_night_sky_noise",
                    colorAttachment,
                    Optional.empty(),
                    depthAttachment,
                    OptionalDouble.empty()
            )) {
                renderPass.setPipeline(NIGHT_SKY_NOISE_PIPELINE);
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.setUniform("DynamicTransforms", dynamicTransforms);
                renderPass.setUniform("ShineNightSkyNoise", profileUniform);
                renderPass.setVertexBuffer(0, buffer.slice());
                renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
                renderPass.drawIndexed(count, 1, 0, 0, 0);
            }
        } catch (RuntimeException e) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render night sky noise", e);
            }
        } finally {
            // The pop runs even after a failure, keeping the shared model-view stack balanced.
            modelView.popMatrix();
        }
    }

    /**
     * Covers only the shape parameters that are baked into vertices, each rounded to thousandths:
     * sizes 1.2344 and 1.2341 both become 1234. Opacity and colors are left out because they reach
     * the GPU through the uniform.
     */
    private static int hash(NoiseProfile profile) {
        return Objects.hash(
                round(profile.size(), 1000.0D),
                round(profile.contrast(), 1000.0D),
                round(profile.softness(), 1000.0D),
                round(profile.detail(), 1000.0D),
                round(profile.horizonFade(), 1000.0D),
                profile.seed()
        );
    }

    private static int round(double value, double scale) {
        return (int) Math.round(value * scale);
    }

    /**
     * Snaps to the targets on first use or when the level changes; otherwise it eases by factor =
     * deltaTicks * speed * 0.12. Example: speed 1 and one tick give a 12% step, and factor is
     * capped at 1 so large frame gaps land exactly on the target.
     */
    private static SmoothedColors updateSmoothedColors(Minecraft minecraft, ExperimentalConfig config, NoiseProfile profile) {
        float targetBaseRed = colorChannel(profile.baseColor(), 16);
        float targetBaseGreen = colorChannel(profile.baseColor(), 8);
        float targetBaseBlue = colorChannel(profile.baseColor(), 0);
        float targetAccentRed = colorChannel(profile.accentColor(), 16);
        float targetAccentGreen = colorChannel(profile.accentColor(), 8);
        float targetAccentBlue = colorChannel(profile.accentColor(), 0);

        if (!smoothedColorsPrimed || smoothedColorLevel != minecraft.level) {
            smoothedBaseRed = targetBaseRed;
            smoothedBaseGreen = targetBaseGreen;
            smoothedBaseBlue = targetBaseBlue;
            smoothedAccentRed = targetAccentRed;
            smoothedAccentGreen = targetAccentGreen;
            smoothedAccentBlue = targetAccentBlue;
            smoothedColorLevel = minecraft.level;
            smoothedColorsPrimed = true;
        } else {
            float speed = Mth.clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
            float deltaTicks = minecraft.getDeltaTracker().getGameTimeDeltaTicks();
            float factor = Mth.clamp(deltaTicks * speed * 0.12F, 0.0F, 1.0F);

            smoothedBaseRed = approach(smoothedBaseRed, targetBaseRed, factor);
            smoothedBaseGreen = approach(smoothedBaseGreen, targetBaseGreen, factor);
            smoothedBaseBlue = approach(smoothedBaseBlue, targetBaseBlue, factor);
            smoothedAccentRed = approach(smoothedAccentRed, targetAccentRed, factor);
            smoothedAccentGreen = approach(smoothedAccentGreen, targetAccentGreen, factor);
            smoothedAccentBlue = approach(smoothedAccentBlue, targetAccentBlue, factor);
        }

        return new SmoothedColors(
                smoothedBaseRed,
                smoothedBaseGreen,
                smoothedBaseBlue,
                smoothedAccentRed,
                smoothedAccentGreen,
                smoothedAccentBlue
        );
    }

    /**
     * Once within 0.00001 the value snaps to the target, so the ease settles on the target instead
     * of converging forever.
     */
    private static float approach(float current, float target, float factor) {
        float value = Mth.lerp(factor, current, target);
        return Math.abs(value - target) < 0.00001F ? target : value;
    }

    /**
     * Reads one byte of a 0xRRGGBB int: 0x3366CC with shift 8 gives 0x66 = 102, which becomes 0.4.
     */
    private static float colorChannel(int color, int shift) {
        return ((color >> shift) & 0xFF) / 255.0F;
    }

    /**
     * Creates the buffer when it is missing, closed or too small, then rewrites it in place each
     * frame. The first vec4 holds the base color and opacity, and the second holds the accent
     * color and zero padding.
     */
    private static GpuBufferSlice writeProfileUniform(NoiseProfile profile, SmoothedColors colors) {
        if (profileUniformBuffer == null || profileUniformBuffer.isClosed() || profileUniformBuffer.size() < PROFILE_UNIFORM_SIZE) {
            if (profileUniformBuffer != null && !profileUniformBuffer.isClosed()) {
                profileUniformBuffer.close();
            }
            profileUniformBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "Shine night sky noise profile",
                    DYNAMIC_UNIFORM_USAGE,
                    PROFILE_UNIFORM_SIZE
            );
        }

        try (GpuBufferSlice.MappedView mappedView = profileUniformBuffer.slice().map(false, true)) {
            ByteBuffer data = mappedView.data();
            // Resets the position to 0, so the builder writes from the start of the mapped region.
            data.clear();
            Std140Builder builder = Std140Builder.intoBuffer(data);
            builder.putVec4(
                    colors.baseRed(),
                    colors.baseGreen(),
                    colors.baseBlue(),
                    (float) profile.opacity()
            );
            builder.putVec4(
                    colors.accentRed(),
                    colors.accentGreen(),
                    colors.accentBlue(),
                    0.0F
            );
        }
        return profileUniformBuffer.slice();
    }

    /**
     * Sums five octaves of value noise, each with its own seed offset, doubling frequency by 2.03
     * and scaling amplitude by persistence. Dividing by the total weight keeps the result within
     * valueNoise's 0..1 range. At detail 0 (persistence 0.24) the first octave carries about 76%
     * of the weight; at detail 1 (persistence 0.58) it carries about 45%.
     */
    private static double fbm(int seed, double x, double y, double z, double detail) {
        double total = 0.0D;
        double amplitude = 0.58D;
        double frequency = 1.0D;
        double weight = 0.0D;
        double persistence = Mth.lerp(Mth.clamp(detail, 0.0D, 1.0D), 0.24D, 0.58D);

        for (int octave = 0; octave < 5; ++octave) {
            total += valueNoise(seed + octave * 1619, x * frequency, y * frequency, z * frequency) * amplitude;
            weight += amplitude;
            amplitude *= persistence;
            frequency *= 2.03D;
        }

        return weight <= 0.0D ? 0.0D : total / weight;
    }

    /**
     * Trilinear interpolation of hashed lattice corner values, eased by fade. Mth.floor keeps
     * negative coordinates correct: x = -0.3 gives x0 = -1 and a fraction of 0.7.
     */
    private static double valueNoise(int seed, double x, double y, double z) {
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        int z0 = Mth.floor(z);
        double tx = fade(x - x0);
        double ty = fade(y - y0);
        double tz = fade(z - z0);

        double c00 = Mth.lerp(tx, hash(seed, x0, y0, z0), hash(seed, x0 + 1, y0, z0));
        double c10 = Mth.lerp(tx, hash(seed, x0, y0 + 1, z0), hash(seed, x0 + 1, y0 + 1, z0));
        double c01 = Mth.lerp(tx, hash(seed, x0, y0, z0 + 1), hash(seed, x0 + 1, y0, z0 + 1));
        double c11 = Mth.lerp(tx, hash(seed, x0, y0 + 1, z0 + 1), hash(seed, x0 + 1, y0 + 1, z0 + 1));

        return Mth.lerp(tz, Mth.lerp(ty, c00, c10), Mth.lerp(ty, c01, c11));
    }

    /**
     * Coordinates and seed are promoted to long, multiplied and xored together, then mixed with
     * shifts and multiplies. The top 53 bits are scaled into [0, 1), so each lattice point gets a
     * value that is the same on every call.
     */
    private static double hash(int seed, int x, int y, int z) {
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= x * 0xBF58476D1CE4E5B9L;
        h ^= y * 0x94D049BB133111EBL;
        h ^= z * 0xD6E8FEB86659FD93L;
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return ((h >>> 11) * (1.0D / (1L << 53)));
    }

    /**
     * Quintic ease 6t^5 - 15t^4 + 10t^3, which is flat at 0 and 1 so the lattice cells do not show
     * as creases; 0.5 maps to 0.5.
     */
    private static double fade(double value) {
        double t = Mth.clamp(value, 0.0D, 1.0D);
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    /**
     * The 1e-6 floor on the width avoids dividing by zero when the edges are equal or reversed.
     * Example: edges 0 and 1 with value 0.25 give 0.15625.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Mth.clamp((value - edge0) / Math.max(1.0E-6D, edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Opacity is clamped and the colors are masked to 24 bits here. The other fields are clamped
     * only in samplePattern, so the hash sees their raw values.
     */
    private record NoiseProfile(
            double opacity,
            double size,
            double contrast,
            double softness,
            double detail,
            double horizonFade,
            int seed,
            int baseColor,
            int accentColor
    ) {
        private NoiseProfile {
            opacity = Mth.clamp(opacity, 0.0D, 1.0D);
            baseColor &= 0xFFFFFF;
            accentColor &= 0xFFFFFF;
        }
    }

    /**
     * Per-vertex channels written as red, green and blue by vertex, each within 0..1.
     */
    private record PatternSample(float accent, float broad, float horizon) {
    }

    /**
     * Snapshot of the eased base and accent colors, each channel in 0..1, for one frame's uniform
     * write.
     */
    private record SmoothedColors(
            float baseRed,
            float baseGreen,
            float baseBlue,
            float accentRed,
            float accentGreen,
            float accentBlue
    ) {
    }
}
