/*
 * Spawns, animates and draws small rising, swaying dust sprites around the camera while the player
 * is in the End, spawning more of them when there is open void below and around the player. tick
 * drives the simulation: it resets state when the world or player is missing or the level changes,
 * clears everything when the feature is off, drops expired particles, resamples the void fraction
 * every ten ticks and spawns through a fractional accumulator. render uses the same static
 * particle list: it sorts it back to front, groups it by sprite texture and draws one quad batch
 * per texture through a custom pipeline. Positions are never stepped per tick; each is recomputed
 * from creation time and System.nanoTime.
 */
package com.quavolin.client.experimental.enddust;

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
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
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

public final class EndDustRenderer {
    /**
     * Packed 0xRRGGBB tint, split into 8-bit channels in shadeColor and scaled by light there.
     */
    private static final int COLOR = 0x9B6AD6;
    /**
     * Evenly spaced columns on a ring around the player; with the column under the player, every
     * void sample takes 19 columns.
     */
    private static final int VOID_SAMPLE_COLUMNS = 18;
    /**
     * A column is scanned at most this many blocks below the player's block height, and never
     * below the world's minimum Y.
     */
    private static final int VOID_SAMPLE_DROP = 48;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA);
    /**
     * Vertex and fragment stages load the same shader resource id.
     */
    private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath(
            "shine",
            "core/end_portal_glow_dust");
    private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath(
            "shine",
            "core/end_portal_glow_dust");
    /**
     * Each particle picks one of these sprites at random, and render issues a separate draw per
     * sprite used.
     */
    private static final Identifier[] TEXTURES = {
            Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_01.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_02.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_03.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_04.png")
    };
    /**
     * Depth is tested (GREATER_THAN_OR_EQUAL) but never written, so overlapping translucent quads
     * do not hide each other; culling is off so billboards show from either side, and QUADS
     * matches the sequential quad index buffer used in drawMesh.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/end_dust"))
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
                    .build());
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Shared by tick and render: spawnParticles appends, removeExpired prunes and render reorders
     * it in place by sorting.
     */
    private static final List<DustParticle> PARTICLES = new ArrayList<>();
    /**
     * Scratch arrays reused every frame to record which sprite indices occur and in what order,
     * without allocating.
     */
    private static final boolean[] QUEUED_TEXTURES = new boolean[TEXTURES.length];
    private static final int[] TEXTURE_ORDER = new int[TEXTURES.length];

    /**
     * Identity hash of the last seen ClientLevel; reset sets it to 0, so the next tick records the
     * current level again.
     */
    private static int lastLevelIdentity;
    /**
     * Ticks left before the next void sample; because reset sets it to 0 and tick pre-decrements,
     * the first active tick samples at once.
     */
    private static int voidSampleCooldown;
    /**
     * Fraction 0..1 of sampled columns with no collidable block below, reused between samples.
     */
    private static double cachedVoidFactor;
    /**
     * Fractional spawn count carried between ticks so low rates still spawn, e.g. 0.3 per tick
     * gives one particle every third or fourth tick.
     */
    private static double spawnAccumulator;
    /**
     * Keeps render failures to one warning; reset never clears it.
     */
    private static boolean loggedRenderFailure;

    private EndDustRenderer() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // Nothing changes while paused, but ages come from nanoTime, so particles that outlived
        // the pause are dropped on the next active tick.
        if (minecraft.isPaused()) {
            return;
        }

        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Turning the feature off or leaving the End clears particles and the accumulator but
        // keeps the level identity and cached void factor.
        if (config == null || !config.enabled || !config.endDustEnabled || !minecraft.level.dimension().equals(Level.END)) {
            PARTICLES.clear();
            spawnAccumulator = 0.0;
            return;
        }

        long now = System.nanoTime();
        removeExpired(now);
        if (--voidSampleCooldown <= 0) {
            cachedVoidFactor = sampleVoidFactor(minecraft.level, minecraft.player, config);
            voidSampleCooldown = 10;
        }
        spawnParticles(minecraft, config, now);
    }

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
        if (config == null || !config.enabled || !config.endDustEnabled || !minecraft.level.dimension().equals(Level.END)) {
            PARTICLES.clear();
            spawnAccumulator = 0.0;
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        Quaternionf cameraRotation = new Quaternionf(camera.rotation());
        Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f baseUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);

        long now = System.nanoTime();
        removeExpired(now);
        // Sort keys use the current drawn position, including rise and sway, not the spawn
        // position.
        TransparencySorting.backToFront(PARTICLES, particle -> particle.distanceSquared(cameraPos, now));

        // Collects each distinct sprite index in order of first appearance in the sorted list, so
        // batches are drawn starting with the texture of the farthest particle; back-to-front
        // order holds only inside each batch.
        Arrays.fill(QUEUED_TEXTURES, false);
        int queuedTextureCount = 0;
        for (DustParticle particle : PARTICLES) {
            int textureIndex = particle.textureIndex;
            // Out-of-range indices are skipped so the lookups into TEXTURES and the scratch arrays
            // stay in bounds.
            if (textureIndex < 0 || textureIndex >= TEXTURES.length || QUEUED_TEXTURES[textureIndex]) {
                continue;
            }
            QUEUED_TEXTURES[textureIndex] = true;
            TEXTURE_ORDER[queuedTextureCount++] = textureIndex;
        }

        for (int orderIndex = 0; orderIndex < queuedTextureCount; orderIndex++) {
            int textureIndex = TEXTURE_ORDER[orderIndex];
            AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURES[textureIndex]);
            // Sprites whose texture or view is not available yet are skipped for this frame.
            if (texture == null || texture.getTextureView() == null) {
                continue;
            }
            renderTextureBatch(minecraft, target, texture, textureIndex, cameraPos, baseRight, baseUp, now, config);
        }
        removeExpired(now);
    }

    private static void spawnParticles(Minecraft minecraft, ExperimentalConfig config, long now) {
        // A cap of 0 turns spawning off; a full list returns before the accumulator grows.
        int cap = Mth.clamp(config.endDustParticleCap, 0, 4096);
        if (cap <= 0 || PARTICLES.size() >= cap) {
            return;
        }

        double density = Mth.clamp(config.endDustDensity, 0.0, 200.0);
        double voidBoost = Mth.clamp(config.endDustVoidDensityBoost, 0.0, 5.0);
        // Rate per tick is density per second over 20 ticks, raised by the void share; e.g.
        // density 40, void factor 0.5, boost 2 gives 40 × (1 + 1) / 20 = 4 per tick.
        spawnAccumulator += density * (1.0 + cachedVoidFactor * voidBoost) / 20.0;

        // Only whole particles are spawned, at most 24 per tick and never past the cap; e.g.
        // accumulator 4.7 with room for 3 spawns 3 and keeps 1.7.
        int count = Math.min(Mth.floor(spawnAccumulator), Math.min(24, cap - PARTICLES.size()));
        if (count <= 0) {
            return;
        }
        spawnAccumulator -= count;

        Camera camera = minecraft.gameRenderer.mainCamera();
        // Spawns centre on the camera when there is one, otherwise on the player.
        Vec3 origin = camera == null ? minecraft.player.position() : camera.position();
        double spawnRange = Mth.clamp(config.endDustSpawnRange, 4.0, 96.0);
        double heightRange = Mth.clamp(config.endDustHeightRange, 1.0, 48.0);
        float size = (float) Mth.clamp(config.endDustSize, 0.02, 1.0);
        float opacity = (float) Mth.clamp(config.endDustOpacity, 0.0, 2.0);
        double lifetimeSeconds = Mth.clamp(config.endDustLifetimeSeconds, 0.25, 12.0);
        double riseSpeed = Mth.clamp(config.endDustRiseSpeed, 0.0, 6.0);
        double speedVariation = Mth.clamp(config.endDustSpeedVariation, 0.0, 1.0);
        float wiggleAmplitude = (float) Mth.clamp(config.endDustWiggleAmplitude, 0.0, 1.5);
        float wiggleFrequency = (float) Mth.clamp(config.endDustWiggleFrequency, 0.0, 8.0);
        boolean emissive = config.endDustEmissive;

        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Square root of a uniform value spreads spawns evenly over the disc's area instead of
            // bunching them at the centre.
            double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            double x = origin.x() + Math.cos(angle) * radius;
            // Height falls in a band from 0.55 × heightRange below the origin to 0.45 ×
            // heightRange above it.
            double y = origin.y() - heightRange * 0.55 + RANDOM.nextDouble() * heightRange;
            double z = origin.z() + Math.sin(angle) * radius;
            double wiggleAngle = RANDOM.nextDouble() * Math.PI * 2.0;
            double particleLifetime = lifetimeSeconds * (0.82 + RANDOM.nextDouble() * 0.36);
            // Per-particle jitter: lifetime 0.82–1.18×, size 0.72–1.28×, opacity 0.7–1.0×, sway
            // amplitude 0.65–1.2× and frequency 0.82–1.18× of the config values; lifetime is at
            // least 1 ns so progress never divides by zero.
            PARTICLES.add(new DustParticle(
                    x,
                    y,
                    z,
                    riseSpeed * speedMultiplier(speedVariation),
                    size * (0.72F + RANDOM.nextFloat() * 0.56F),
                    opacity * (0.7F + RANDOM.nextFloat() * 0.3F),
                    RANDOM.nextInt(TEXTURES.length),
                    now,
                    Math.max(1L, Math.round(particleLifetime * 1_000_000_000.0)),
                    Math.cos(wiggleAngle),
                    Math.sin(wiggleAngle),
                    RANDOM.nextFloat() * (float) (Math.PI * 2.0),
                    wiggleAmplitude * (0.65F + RANDOM.nextFloat() * 0.55F),
                    wiggleFrequency * (0.82F + RANDOM.nextFloat() * 0.36F),
                    emissive));
        }
    }

    /**
     * Returns voidColumns over 19 samples; e.g. 7 void columns gives about 0.37.
     */
    private static double sampleVoidFactor(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double range = Mth.clamp(config.endDustSpawnRange, 4.0, 96.0);
        // Ring radius is 0.68 of the spawn range, kept within 8..32 blocks; e.g. range 32 gives
        // 21.76.
        double radius = Mth.clamp(range * 0.68, 8.0, 32.0);
        int voidColumns = isVoidBelow(level, player.getX(), player.getZ(), player.blockPosition().getY()) ? 1 : 0;
        int samples = 1;
        for (int i = 0; i < VOID_SAMPLE_COLUMNS; i++) {
            double angle = i / (double) VOID_SAMPLE_COLUMNS * Math.PI * 2.0;
            double x = player.getX() + Math.cos(angle) * radius;
            double z = player.getZ() + Math.sin(angle) * radius;
            if (isVoidBelow(level, x, z, player.blockPosition().getY())) {
                voidColumns++;
            }
            samples++;
        }
        return samples <= 0 ? 0.0 : Mth.clamp(voidColumns / (double) samples, 0.0, 1.0);
    }

    /**
     * Returns false at the first block with a non-empty collision shape between y (capped at maxY
     * − 1) and the drop limit; blocks with no collision shape count as open, and an empty scan
     * range returns true.
     */
    private static boolean isVoidBelow(ClientLevel level, double x, double z, int y) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int minY = Math.max(level.getMinY(), y - VOID_SAMPLE_DROP);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int sampleY = Math.min(y, level.getMaxY() - 1); sampleY >= minY; sampleY--) {
            pos.set(blockX, sampleY, blockZ);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static void renderTextureBatch(
            Minecraft minecraft,
            RenderTarget target,
            AbstractTexture texture,
            int textureIndex,
            Vec3 cameraPos,
            Vector3f baseRight,
            Vector3f baseUp,
            long now,
            ExperimentalConfig config) {
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        int quads = 0;
        for (DustParticle particle : PARTICLES) {
            if (particle.textureIndex != textureIndex) {
                continue;
            }
            float progress = particle.progress(now);
            if (progress >= 1.0F) {
                continue;
            }
            if (appendParticle(minecraft.level, buffer, cameraPos, baseRight, baseUp, particle, progress, config)) {
                quads++;
            }
        }
        // An empty batch is still built and its result closed before returning.
        if (quads <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }

        MeshData mesh = null;
        // Runtime errors from building or drawing are swallowed after one warning, and the mesh is
        // closed in finally on every path.
        try {
            mesh = buffer.build();
            if (mesh == null) {
                return;
            }
            drawMesh(minecraft, target, mesh, texture);
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine End Dust", exception);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    private static boolean appendParticle(
            ClientLevel level,
            BufferBuilder buffer,
            Vec3 cameraPos,
            Vector3f baseRight,
            Vector3f baseUp,
            DustParticle particle,
            float progress,
            ExperimentalConfig config) {
        // Near-invisible particles add no quad and are not counted in the batch.
        float alpha = Mth.clamp(particle.opacity * fade(progress), 0.0F, 1.0F);
        if (alpha <= 0.002F) {
            return false;
        }

        double seconds = particle.ageSeconds(progress);
        double x = particle.x;
        // Rise is linear in age; sway moves along the particle's fixed XZ direction and starts at
        // zero because smoothStep(progress) scales it.
        double y = particle.y + particle.riseSpeed * seconds;
        double z = particle.z;
        if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
            double wiggle = particle.wiggleAmplitude
                    * smoothStep(progress)
                    * Math.sin(particle.wigglePhase + seconds * particle.wiggleFrequency * Math.PI * 2.0);
            x += particle.wiggleX * wiggle;
            z += particle.wiggleZ * wiggle;
        }

        float squish = (float) Mth.clamp(config.endDustSquish, 0.0, 1.0);
        // Shrinking starts at 62% of life and eases in cubically; e.g. progress 0.81 with squish 1
        // gives eased 0.125, so width 0.944 and height 0.881 of the size, and at the end 0.55 and
        // 0.05.
        float disappear = Mth.clamp((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
        float easedShrink = disappear * disappear * disappear;
        float widthScale = 1.0F - 0.45F * squish * easedShrink;
        float heightScale = 1.0F - 0.95F * squish * easedShrink;
        float halfWidth = particle.size * widthScale * 0.5F;
        float halfHeight = particle.size * heightScale * 0.5F;
        ColorChannels color = shadeColor(level, particle, alpha);

        // Corners go bottom-left, bottom-right, top-right, top-left, with v = 1 at the bottom so
        // the sprite is not upside down.
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, -halfWidth, -halfHeight, 0.0F, 1.0F, color);
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, halfWidth, -halfHeight, 1.0F, 1.0F, color);
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, halfWidth, halfHeight, 1.0F, 0.0F, color);
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, -halfWidth, halfHeight, 0.0F, 0.0F, color);
        return true;
    }

    private static void vertex(
            BufferBuilder buffer,
            Vec3 cameraPos,
            double x,
            double y,
            double z,
            Vector3f right,
            Vector3f up,
            float localX,
            float localY,
            float u,
            float v,
            ColorChannels color) {
        // The camera-relative centre is taken in double before the float cast, so far coordinates
        // keep precision; the billboard axes then offset each corner.
        float worldX = (float) (x - cameraPos.x()) + right.x * localX + up.x * localY;
        float worldY = (float) (y - cameraPos.y()) + right.y * localX + up.y * localY;
        float worldZ = (float) (z - cameraPos.z()) + right.z * localX + up.z * localY;
        VertexConsumer vertex = buffer.addVertex(worldX, worldY, worldZ);
        vertex.setUv(u, v);
        vertex.setColor(color.red, color.green, color.blue, color.alpha);
    }

    private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, AbstractTexture texture) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        GpuBuffer vertexBuffer = TransientMeshArena.upload("end_dust", mesh.vertexBuffer());
        // The shared sequential quad index buffer is sized to this mesh's index count, so no index
        // data is built per batch.
        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f());

        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // No clear values are given, so the pass draws over the existing main color and depth
        // targets.
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_end_dust",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty())) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            // Sprites are sampled with nearest filtering and clamp-to-edge.
            renderPass.bindTexture(
                    "Sampler0",
                    texture.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    private static ColorChannels shadeColor(ClientLevel level, DustParticle particle, float alpha) {
        // Emissive particles keep full color; others scale each channel by local light.
        float light = particle.emissive ? 1.0F : lightFactor(level, particle);
        int red = Mth.clamp(Math.round(((COLOR >> 16) & 255) * light), 0, 255);
        int green = Mth.clamp(Math.round(((COLOR >> 8) & 255) * light), 0, 255);
        int blue = Mth.clamp(Math.round((COLOR & 255) * light), 0, 255);
        int alphaChannel = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return new ColorChannels(red, green, blue, alphaChannel);
    }

    private static float lightFactor(ClientLevel level, DustParticle particle) {
        if (level == null) {
            return 1.0F;
        }
        // Light is read at the spawn position, not the risen or swayed one.
        BlockPos pos = BlockPos.containing(particle.x, particle.y, particle.z);
        int packed = LightCoordsUtil.getLightCoords(level, pos);
        float block = LightCoordsUtil.block(packed) / 15.0F;
        float sky = LightCoordsUtil.sky(packed) / 15.0F;
        // Brighter of block and sky light, never below 0.25; e.g. block 6, sky 0 gives 0.4.
        return Mth.clamp(Math.max(block, sky), 0.25F, 1.0F);
    }

    /**
     * Fades in linearly over the first 10% and out with a smooth curve over the last 32%; e.g.
     * progress 0.84 gives 1 × (1 − smoothStep(0.5)) = 0.5.
     */
    private static float fade(float progress) {
        float fadeIn = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
        float fadeOut = 1.0F - smoothStep(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
        return fadeIn * fadeOut;
    }

    /**
     * Cubic ease 3t² − 2t³ on t clamped to 0..1, flat at both ends.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Uniform factor in [1 − variation, 1 + variation], floored at 0.05; e.g. variation 1 gives
     * 0.05..2.
     */
    private static double speedMultiplier(double variation) {
        if (variation <= 0.0) {
            return 1.0;
        }
        return Math.max(0.05, 1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * variation);
    }

    private static void removeExpired(long now) {
        PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F);
    }

    /**
     * loggedRenderFailure is kept, so a logged failure stays logged.
     */
    private static void reset() {
        PARTICLES.clear();
        lastLevelIdentity = 0;
        voidSampleCooldown = 0;
        cachedVoidFactor = 0.0;
        spawnAccumulator = 0.0;
    }

    /**
     * Immutable spawn snapshot; every drawn property comes from these fields plus the current
     * time.
     */
    private record DustParticle(
            double x,
            double y,
            double z,
            double riseSpeed,
            float size,
            float opacity,
            int textureIndex,
            long createdNanos,
            long lifetimeNanos,
            double wiggleX,
            double wiggleZ,
            float wigglePhase,
            float wiggleAmplitude,
            float wiggleFrequency,
            boolean emissive) {
        float progress(long now) {
            // Before creation this clamps to 0; at or past the lifetime it is 1, the expiry test.
            return Mth.clamp((now - createdNanos) / (float) lifetimeNanos, 0.0F, 1.0F);
        }

        double ageSeconds(float progress) {
            // Converts clamped progress back to seconds, so age stops at the lifetime.
            return progress * (lifetimeNanos / 1_000_000_000.0);
        }

        /**
         * Repeats appendParticle's position formula; both must change together or sort order will
         * not match what is drawn.
         */
        double distanceSquared(Vec3 cameraPos, long now) {
            float progress = progress(now);
            double seconds = ageSeconds(progress);
            double renderX = x;
            double renderY = y + riseSpeed * seconds;
            double renderZ = z;
            if (wiggleAmplitude > 0.0F && wiggleFrequency > 0.0F) {
                double wiggle = wiggleAmplitude
                        * smoothStep(progress)
                        * Math.sin(wigglePhase + seconds * wiggleFrequency * Math.PI * 2.0);
                renderX += wiggleX * wiggle;
                renderZ += wiggleZ * wiggle;
            }
            return TransparencySorting.distanceSquared(cameraPos, renderX, renderY, renderZ);
        }
    }

    /**
     * Channel values in 0..255, ready for setColor.
     */
    private record ColorChannels(int red, int green, int blue, int alpha) {
    }
}
