/*
 * Simulates and draws a drifting field of camera-facing dust quads in the Nether. `tick` drops
 * expired particles and spawns new ones around the camera at a configured rate. `render` sorts the
 * live particles back to front, batches them into one quad mesh and draws it into the main render
 * target with its own blended pipeline. Both share the static particle list, the spawn accumulator
 * and the tracked level identity; leaving the level, the dimension or the enabled config clears
 * them. Each particle stores only its spawn point, velocity, timing and wiggle settings, so its
 * position is recomputed from elapsed time wherever it is needed.
 */
package com.quavolin.client.experimental.netherlavadust;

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
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds only static state and static methods; the private constructor prevents instances.
 */
public final class NetherLavaDustRenderer {
    /**
     * Standard non-premultiplied blending, so a quad's vertex alpha controls how much of the scene
     * behind it shows through.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
    private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");

    /**
     * Indexed by each particle's `textureIndex`, which is drawn from the range of this array's
     * length at spawn time.
     */
    private static final Identifier[] TEXTURES = new Identifier[] {
        Identifier.fromNamespaceAndPath("shine", "textures/particle/nether_lava_dust/blooming_particle.png")
    };

    /**
     * Registered once at class load. Quads are tested against the main depth buffer so terrain can
     * hide particles, and culling is off so a quad shows whichever way it faces.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
        RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/nether_lava_dust"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader(VERTEX_SHADER)
            .withFragmentShader(FRAGMENT_SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build()
    );

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Shared by `tick`, which adds and expires particles, and `render`, which sorts and draws
     * them; the sort reorders this list in place.
     */
    private static final List<DustParticle> PARTICLES = new ArrayList<>();

    /**
     * Zero after `reset`, so the first tick in any level always registers as a change.
     */
    private static int lastLevelIdentity;
    /**
     * Carries fractional spawns between ticks so that low densities still produce particles over
     * time.
     */
    private static double spawnAccumulator;
    /**
     * Set after the first render failure so the warning is logged once rather than every frame.
     */
    private static boolean loggedRenderFailure;

    private NetherLavaDustRenderer() {}

    /**
     * Runs once per client tick. With no level or player it wipes all state; while paused it
     * leaves particles untouched so they do not expire in bulk.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }
        // An identity hash that differs from the last one means a different level object, so
        // particles from the old level are dropped.
        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.netherLavaDustEnabled
            || !minecraft.level.dimension().equals(Level.NETHER)) {
            PARTICLES.clear();
            spawnAccumulator = 0.0;
            return;
        }

        // One timestamp is used for both expiry and spawning, so new particles start at progress
        // zero against the same clock.
        long now = System.nanoTime();
        removeExpired(now);
        spawnParticles(minecraft, config, now);
    }

    /**
     * Called each frame. It repeats the config and dimension checks, so particles disappear as
     * soon as the feature turns off, even before the next tick.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || PARTICLES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            reset();
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.netherLavaDustEnabled
            || !minecraft.level.dimension().equals(Level.NETHER)) {
            PARTICLES.clear();
            spawnAccumulator = 0.0;
            return;
        }
        // Skips the frame without clearing particles when the main target lacks a colour or depth
        // view.
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // The camera's rotated X and Y axes become the billboard's right and up vectors, so every
        // quad faces the viewer.
        Quaternionf cameraRotation = new Quaternionf(camera.rotation());
        Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f baseUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
        long now = System.nanoTime();
        removeExpired(now);
        // Far particles are drawn first so the alpha blend of nearer ones layers over them
        // correctly.
        TransparencySorting.backToFront(PARTICLES, particle -> particle.distanceSquared(cameraPos, now));

        AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURES[0]);
        if (texture != null && texture.getTextureView() != null) {
            renderTextureBatch(minecraft, target, texture, 0, cameraPos, baseRight, baseUp, now, config);
        }
        removeExpired(now);
    }

    /**
     * Caps are clamped to 0–4096. Returning early at the cap also stops the accumulator from
     * building up a burst for later.
     */
    private static void spawnParticles(Minecraft minecraft, ExperimentalConfig config, long now) {
        int cap = Mth.clamp(config.netherLavaDustParticleCap, 0, 4096);
        if (cap <= 0 || PARTICLES.size() >= cap) {
            return;
        }

        // Density is particles per second; ticks run at 20 per second.
        double density = Mth.clamp(config.netherLavaDustDensity, 0.0, 200.0);
        // Example: a density of 30 adds 1.5 per tick. The first tick spawns 1 and keeps 0.5; the
        // next reaches 2.0 and spawns 2.
        spawnAccumulator += density / 20.0;
        // At most 24 per tick and never beyond the remaining room under the cap. Whatever is not
        // spawned stays in the accumulator.
        int toSpawn = Math.min(Mth.floor(spawnAccumulator), Math.min(24, cap - PARTICLES.size()));
        if (toSpawn <= 0) {
            return;
        }
        spawnAccumulator -= toSpawn;

        Camera camera = minecraft.gameRenderer.mainCamera();
        // Spawning centres on the camera when there is one, otherwise on the player.
        Vec3 origin = camera == null ? minecraft.player.position() : camera.position();
        double spawnRange = Mth.clamp(config.netherLavaDustSpawnRange, 4.0, 96.0);
        double heightRange = Mth.clamp(config.netherLavaDustHeightRange, 1.0, 48.0);
        float size = (float) Mth.clamp(config.netherLavaDustSize, 0.02, 1.0);
        float opacity = (float) Mth.clamp(config.netherLavaDustOpacity, 0.0, 2.0);
        double baseLifetimeSeconds = Mth.clamp(config.netherLavaDustLifetimeSeconds, 0.25, 12.0);
        double baseSpeed = Mth.clamp(config.netherLavaDustDriftSpeed, 0.0, 6.0);
        double upwardSpeed = Mth.clamp(config.netherLavaDustUpwardSpeed, -2.0, 6.0);
        double speedVariation = Mth.clamp(config.netherLavaDustSpeedVariation, 0.0, 1.0);
        double baseDirection = Math.toRadians(Mth.clamp(config.netherLavaDustDirectionDegrees, 0.0, 360.0));
        double randomDirection = Mth.clamp(config.netherLavaDustDirectionRandomness, 0.0, 1.0);
        float wiggleAmplitude = (float) Mth.clamp(config.netherLavaDustWiggleAmplitude, 0.0, 1.5);
        float wiggleFrequency = (float) Mth.clamp(config.netherLavaDustWiggleFrequency, 0.0, 8.0);
        boolean emissive = config.netherLavaDustEmissive;
        for (int i = 0; i < toSpawn; i++) {
            // Square root keeps the spawn points evenly spread over the disc.
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            double spawnX = origin.x() + Math.cos(angle) * distance;
            // The vertical spread is centred on the origin: a height range of 8 gives Y within ±4
            // of it.
            double spawnY = origin.y() - heightRange * 0.5 + RANDOM.nextDouble() * heightRange;
            double spawnZ = origin.z() + Math.sin(angle) * distance;

            // Randomness 0 keeps every particle on the base heading; 1 allows any heading within
            // ±180° of it.
            double direction = baseDirection + (RANDOM.nextDouble() * 2.0 - 1.0) * Math.PI * randomDirection;
            double speed = speedMultiplier(speedVariation);
            // Horizontal and vertical speeds each get their own 0.65–1.35 jitter on top of the
            // shared speed multiplier.
            double horizontal = baseSpeed * speed * (0.65 + RANDOM.nextDouble() * 0.70);
            double velocityY = upwardSpeed * speed * (0.65 + RANDOM.nextDouble() * 0.70);
            double velocityX = Math.cos(direction) * horizontal;
            double velocityZ = Math.sin(direction) * horizontal;
            double wiggleAngle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Lifetimes vary between 82% and 118% of the base, so particles from one tick do not
            // all fade out together.
            double lifetimeSeconds = baseLifetimeSeconds * (0.82 + RANDOM.nextDouble() * 0.36);

            BlockPos spawnPos = BlockPos.containing(spawnX, spawnY, spawnZ);
            // Biomes without a registry key resolve to an empty id, which is passed on to the
            // colour lookup unchanged.
            String biomeId = minecraft.level.getBiome(spawnPos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
            int color = config.resolvedNetherLavaDustColor(biomeId);
            // The lifetime is stored in nanoseconds and kept at least 1, so `progress` never
            // divides by zero.
            PARTICLES.add(new DustParticle(
                spawnX,
                spawnY,
                spawnZ,
                velocityX,
                velocityY,
                velocityZ,
                size * (0.72F + RANDOM.nextFloat() * 0.56F),
                opacity * (0.70F + RANDOM.nextFloat() * 0.30F),
                RANDOM.nextInt(TEXTURES.length),
                color,
                now,
                Math.max(1L, Math.round(lifetimeSeconds * 1_000_000_000.0)),
                Math.cos(wiggleAngle),
                Math.sin(wiggleAngle),
                RANDOM.nextFloat() * (float) (Math.PI * 2.0),
                wiggleAmplitude * (0.65F + RANDOM.nextFloat() * 0.55F),
                wiggleFrequency * (0.82F + RANDOM.nextFloat() * 0.36F),
                emissive
            ));
        }
    }

    /**
     * Appends every live particle that uses the given texture to one buffer, then issues a single
     * draw. Building and closing the mesh happens even when nothing was added, so the buffer is
     * always finished.
     */
    private static void renderTextureBatch(
        Minecraft minecraft,
        RenderTarget target,
        AbstractTexture texture,
        int textureIndex,
        Vec3 cameraPos,
        Vector3f baseRight,
        Vector3f baseUp,
        long now,
        ExperimentalConfig config
    ) {
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int quads = 0;
        for (DustParticle particle : PARTICLES) {
            if (particle.textureIndex != textureIndex) {
                continue;
            }
            // A particle can expire between the earlier removal and this point, so finished ones
            // are skipped here.
            float progress = particle.progress(now);
            if (progress >= 1.0F) {
                continue;
            }
            if (appendParticle(minecraft.level, buffer, cameraPos, baseRight, baseUp, particle, progress, config)) {
                quads++;
            }
        }
        if (quads <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }
        MeshData meshData = null;
        try {
            meshData = buffer.build();
            if (meshData != null) {
                drawMesh(minecraft, target, meshData, texture);
            }
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine Nether Lava Dust", exception);
            }
        } finally {
            // The mesh is closed whether or not drawing succeeded, releasing its vertex memory.
            if (meshData != null) {
                meshData.close();
            }
        }
    }

    /**
     * Writes one quad for a particle and reports whether it did. Particles whose final alpha is
     * nearly zero are skipped and not counted.
     */
    private static boolean appendParticle(
        ClientLevel level,
        BufferBuilder buffer,
        Vec3 cameraPos,
        Vector3f baseRight,
        Vector3f baseUp,
        DustParticle particle,
        float progress,
        ExperimentalConfig config
    ) {
        double age = particle.ageSeconds(progress);
        double px = particle.x + particle.vx * age;
        double py = particle.y + particle.vy * age;
        double pz = particle.z + particle.vz * age;
        if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
            // The wiggle grows in with progress, so a new particle starts on its straight path and
            // sways more as it ages.
            double wiggleScale = particle.wiggleAmplitude * smoothStep(progress);
            double wiggle = wiggleScale * Math.sin(
                particle.wigglePhase + age * particle.wiggleFrequency * Math.PI * 2.0
            );
            px += particle.wiggleX * wiggle;
            pz += particle.wiggleZ * wiggle;
        }
        double dx = px - cameraPos.x();
        double dy = py - cameraPos.y();
        double dz = pz - cameraPos.z();
        // The distance uses the wiggled position, so the near fade matches where the quad is
        // actually drawn.
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float nearFadeDistance = (float) Mth.clamp(config.netherLavaDustNearFadeDistance, 0.0, 24.0);
        float distanceFade = nearFadeFactor(distance, nearFadeDistance);
        // Opacity above 1 from config is possible, but the clamp here caps the product at fully
        // opaque.
        float alpha = Mth.clamp(particle.opacity * fade(progress) * distanceFade, 0.0F, 1.0F);
        if (alpha <= 0.002F) {
            return false;
        }

        float squish = (float) Mth.clamp(config.netherLavaDustSquish, 0.0, 1.0);
        // Shrinking starts at 62% of the lifetime and is cubed to ease in. At progress 0.81 the
        // ratio is 0.5, cubed 0.125; with squish 1 the width scale is 0.944 and the height scale
        // 0.881.
        float deflate = Mth.clamp((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
        deflate = deflate * deflate * deflate;
        float widthScale = 1.0F - 0.45F * squish * deflate;
        float heightScale = 1.0F - 0.95F * squish * deflate;
        float halfWidth = particle.size * widthScale * 0.5F;
        float halfHeight = particle.size * heightScale * 0.5F;
        ColorChannels color = shadeColor(level, particle, alpha);
        // Corners run bottom-left, bottom-right, top-right, top-left, with V flipped so the
        // texture's top row sits at the top of the quad.
        vertex(buffer, cameraPos, px, py, pz, baseRight, baseUp, -halfWidth, -halfHeight, 0.0F, 1.0F, color);
        vertex(buffer, cameraPos, px, py, pz, baseRight, baseUp, halfWidth, -halfHeight, 1.0F, 1.0F, color);
        vertex(buffer, cameraPos, px, py, pz, baseRight, baseUp, halfWidth, halfHeight, 1.0F, 0.0F, color);
        vertex(buffer, cameraPos, px, py, pz, baseRight, baseUp, -halfWidth, halfHeight, 0.0F, 0.0F, color);
        return true;
    }

    /**
     * Positions are written relative to the camera, which keeps float precision near the viewer at
     * large world coordinates.
     */
    private static void vertex(
        BufferBuilder buffer,
        Vec3 cameraPos,
        double x,
        double y,
        double z,
        Vector3f baseRight,
        Vector3f baseUp,
        float rightAmount,
        float upAmount,
        float u,
        float v,
        ColorChannels color
    ) {
        float localX = (float) (x - cameraPos.x()) + baseRight.x * rightAmount + baseUp.x * upAmount;
        float localY = (float) (y - cameraPos.y()) + baseRight.y * rightAmount + baseUp.y * upAmount;
        float localZ = (float) (z - cameraPos.z()) + baseRight.z * rightAmount + baseUp.z * upAmount;
        VertexConsumer vertex = buffer.addVertex(localX, localY, localZ);
        vertex.setUv(u, v);
        vertex.setColor(color.red, color.green, color.blue, color.alpha);
    }

    /**
     * Uploads the finished vertices and draws them with a shared sequential index buffer that
     * turns each four vertices into a quad.
     */
    private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData meshData, AbstractTexture texture) {
        int indexCount = meshData.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }
        GpuBuffer vertexBuffer = TransientMeshArena.upload("nether_lava_dust", meshData.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequential.getBuffer(indexCount);
        // White colour modulation and identity texture matrix, so only the current model-view
        // matrix affects the vertices.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
            new Vector3f(),
            new Matrix4f()
        );

        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Neither attachment gets a clear value, so the pass draws over the existing scene colour
        // and depth.
        try (RenderPass renderPass = encoder.createRenderPass(
            () -> "shine_nether_lava_dust",
            colorAttachment,
            Optional.empty(),
            depthAttachment,
            OptionalDouble.empty()
        )) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            // Nearest filtering and clamp-to-edge keep the particle texture's pixels sharp and
            // stop edge texels from wrapping.
            renderPass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequential.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Scales each RGB channel by the light factor and converts alpha to 0–255. Example: a red
     * channel of 200 at light 0.5 becomes 100.
     */
    private static ColorChannels shadeColor(ClientLevel level, DustParticle particle, float alpha) {
        float light = particle.emissive ? 1.0F : lightFactor(level, particle);
        int red = Mth.clamp(Math.round(((particle.color >> 16) & 255) * light), 0, 255);
        int green = Mth.clamp(Math.round(((particle.color >> 8) & 255) * light), 0, 255);
        int blue = Mth.clamp(Math.round((particle.color & 255) * light), 0, 255);
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return new ColorChannels(red, green, blue, a);
    }

    /**
     * Uses the brighter of block and sky light at the particle's spawn position, floored at 0.25.
     * Example: block light 6 gives 0.4; block light 2 gives 0.13, raised to 0.25.
     */
    private static float lightFactor(ClientLevel level, DustParticle particle) {
        if (level == null) {
            return 1.0F;
        }
        BlockPos pos = BlockPos.containing(particle.x, particle.y, particle.z);
        int packedLight = LightCoordsUtil.getLightCoords(level, pos);
        float blockLight = LightCoordsUtil.block(packedLight) / 15.0F;
        float skyLight = LightCoordsUtil.sky(packedLight) / 15.0F;
        return Mth.clamp(Math.max(blockLight, skyLight), 0.25F, 1.0F);
    }

    /**
     * Fades in over the first 10% of life and eases out over the last 32%. Example: progress 0.05
     * gives 0.5; progress 0.84 gives 1 × (1 − 0.5) = 0.5.
     */
    private static float fade(float progress) {
        float in = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
        float out = 1.0F - smoothStep(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
        return in * out;
    }

    /**
     * A distance of 0 disables the fade. Otherwise particles are invisible at the camera and reach
     * full alpha at that distance; 3 blocks with a setting of 6 gives 0.5.
     */
    private static float nearFadeFactor(float distance, float nearFadeDistance) {
        if (nearFadeDistance <= 0.0F) {
            return 1.0F;
        }
        return smoothStep(distance / nearFadeDistance);
    }

    /**
     * Clamps the input to 0–1 and applies the cubic 3t² − 2t³, whose slope is zero at both ends.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Variation 0.5 gives a multiplier in 0.5–1.5. Variation 1 could reach 0, so the result is
     * floored at 0.05 to keep every particle moving.
     */
    private static double speedMultiplier(double speedVariation) {
        if (speedVariation <= 0.0) {
            return 1.0;
        }
        return Math.max(0.05, 1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * speedVariation);
    }

    /**
     * Shares the expiry rule with `renderTextureBatch`: a particle is gone once its clamped
     * progress reaches 1.
     */
    private static void removeExpired(long now) {
        PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F);
    }

    /**
     * Clears every piece of shared state; `tick` calls it when a level change is detected, before
     * storing the new identity.
     */
    private static void reset() {
        PARTICLES.clear();
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0;
    }

    private record ColorChannels(int red, int green, int blue, int alpha) {}

    /**
     * Immutable per-particle spawn data. Current position, fade and size are all derived from
     * these fields and the time.
     */
    private record DustParticle(
        double x,
        double y,
        double z,
        double vx,
        double vy,
        double vz,
        float size,
        float opacity,
        int textureIndex,
        int color,
        long createdNanos,
        long lifetimeNanos,
        double wiggleX,
        double wiggleZ,
        float wigglePhase,
        float wiggleAmplitude,
        float wiggleFrequency,
        boolean emissive
    ) {
        /**
         * Elapsed time over lifetime, clamped to 0–1. Example: 1 s elapsed of a 2 s lifetime gives
         * 0.5.
         */
        float progress(long now) {
            return Mth.clamp((now - createdNanos) / (float) lifetimeNanos, 0.0F, 1.0F);
        }

        /**
         * Converts progress back to seconds, so a clamped progress also stops the motion at the
         * particle's end position.
         */
        double ageSeconds(float progress) {
            return progress * (lifetimeNanos / 1_000_000_000.0);
        }

        /**
         * Repeats the position maths of `appendParticle`, including the wiggle, so sorting uses
         * the same point that is drawn.
         */
        double distanceSquared(Vec3 cameraPos, long now) {
            float progress = progress(now);
            double age = ageSeconds(progress);
            double px = x + vx * age;
            double py = y + vy * age;
            double pz = z + vz * age;
            if (wiggleAmplitude > 0.0F && wiggleFrequency > 0.0F) {
                double wiggle = wiggleAmplitude * smoothStep(progress)
                    * Math.sin(wigglePhase + age * wiggleFrequency * Math.PI * 2.0);
                px += wiggleX * wiggle;
                pz += wiggleZ * wiggle;
            }
            return TransparencySorting.distanceSquared(cameraPos, px, py, pz);
        }
    }
}
