/*
 * Spawns and draws short-lived glowing motes that rise from end portal blocks near the player.
 * tick, run once per client tick, refreshes a list of nearby portal block positions, drops expired
 * motes and spawns new ones at a configured rate. render, run during level rendering, sorts the
 * live motes back to front from the camera and builds one camera-facing quad per visible mote into
 * a single buffer, which it draws in its own render pass over the main target. Both methods share
 * the static mote list, the portal block list and the spawn accumulator. A mote stores only its
 * spawn parameters; its position is recomputed from its age every frame.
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
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Iterator;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class EndPortalGlowDustRenderer {
    /**
     * Packed RGB tint given to every spawned mote; shadeColor reads its red, green and blue bytes
     * with shifts of 16, 8 and 0.
     */
    private static final int COLOR = 9681316;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
    private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "shine",
            "textures/particle/world_ambience/firefly/firefly_00.png"
    );
    /**
     * Depth is tested with GREATER_THAN_OR_EQUAL but never written, so motes never hide one
     * another and their order comes only from the back-to-front sort. Culling is off so a quad
     * shows whatever its winding. QUADS here must match the topology used by renderBatch's builder
     * and by drawMesh's sequential index buffer.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/end_portal_glow_dust"))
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
     * Live motes. render reorders this list when it sorts; motes leave it on expiry, on reset, or
     * when the feature is disabled.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    /**
     * Packed BlockPos longs, refilled by EndPortalBlockCache.collect each tick; spawnMotes picks
     * its spawn sources from here.
     */
    private static final LongArrayList PORTAL_BLOCKS = new LongArrayList();
    /**
     * Identity hash of the level last seen by tick; reset sets it to 0, so the next tick stores
     * the current level's hash.
     */
    private static int lastLevelIdentity;
    /**
     * Motes owed but not yet spawned; the fractional remainder carries from one tick to the next.
     */
    private static double spawnAccumulator;
    /**
     * Limits the render failure warning to the first failure.
     */
    private static boolean loggedRenderFailure;

    private EndPortalGlowDustRenderer() {
    }

    /**
     * Returns the largest squared camera distance among unexpired motes, which gives one sort key
     * for the whole batch, or negative infinity when no mote is live.
     */
    static double renderOrderDistanceSquared(Vec3 cameraPos, long now) {
        double farthest = Double.NEGATIVE_INFINITY;
        for (Mote mote : MOTES) {
            if (mote.progress(now) < 1.0F) {
                farthest = Math.max(farthest, mote.distanceSquared(cameraPos, now));
            }
        }
        return farthest;
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // Paused ticks neither spawn nor remove motes, but age comes from System.nanoTime, so
        // motes keep ageing while the game is paused.
        if (minecraft.isPaused()) {
            return;
        }

        // A different level instance means the motes and cached portal blocks belong to another world.
        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A disabled feature clears the lists and the accumulator but keeps lastLevelIdentity, so
        // re-enabling it in the same level does not trigger a reset.
        if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalFirefliesEnabled) {
            MOTES.clear();
            PORTAL_BLOCKS.clear();
            spawnAccumulator = 0.0D;
            return;
        }

        // Expired motes are removed first so the cap check in spawnMotes counts only live ones;
        // portal blocks are collected before spawning so new motes come from the current set.
        long now = System.nanoTime();
        removeExpired(now);
        collectPortalBlocks(minecraft.level, minecraft.player, config);
        spawnMotes(config, now);
    }

    public static void render(LevelRenderContext context) {
        // With no motes there is nothing to draw, so even the config check is skipped.
        if (context == null || MOTES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            reset();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalFirefliesEnabled) {
            // Only motes are cleared here; tick clears the portal blocks on its next run.
            MOTES.clear();
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        // Missing attachments skip this frame but leave the motes for the next frame.
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // Camera right and up vectors in world space; every quad is spanned by them so it faces
        // the camera.
        Quaternionf cameraRotation = new Quaternionf(camera.rotation());
        Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f baseUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
        long now = System.nanoTime();
        removeExpired(now);
        // Sorting uses the same now as the draw, so each mote's sort distance matches the position
        // it is drawn at.
        TransparencySorting.backToFront(MOTES, mote -> mote.distanceSquared(cameraPos, now));
        AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURE);
        if (texture != null && texture.getTextureView() != null) {
            renderBatch(minecraft, target, texture, cameraPos, baseRight, baseUp, now);
        }
        removeExpired(now);
    }

    private static void collectPortalBlocks(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // The spawn search radius is clamped to 4–96 blocks before the cache scans for portal
        // blocks.
        double range = Mth.clamp(config.endPortalFireflySpawnRange, 4.0D, 96.0D);
        EndPortalBlockCache.collect(level, player, config, range, PORTAL_BLOCKS);
    }

    /**
     * Spawns at most 16 motes per tick and never past the configured cap. Worked case: density 30
     * per second adds 1.5 per tick; the first tick spawns 1 and keeps 0.5, and the second reaches
     * 2.0, spawns 2 and keeps 0. Any amount held back by the 16-per-tick limit or by the room left
     * under the cap stays in the accumulator.
     */
    private static void spawnMotes(ExperimentalConfig config, long now) {
        if (PORTAL_BLOCKS.isEmpty()) {
            spawnAccumulator = 0.0D;
            return;
        }
        int cap = Mth.clamp(config.endPortalFireflyParticleCap, 0, 2048);
        if (cap <= 0 || MOTES.size() >= cap) {
            return;
        }

        // Density is motes per second; the fractional part carries over between ticks.
        double density = Mth.clamp(config.endPortalFireflyDensity, 0.0D, 200.0D);
        // Divides by the game's 20 ticks per second.
        spawnAccumulator += density / 20.0D;
        int count = Math.min(Mth.floor(spawnAccumulator), Math.min(16, cap - MOTES.size()));
        if (count <= 0) {
            return;
        }
        spawnAccumulator -= count;

        float size = (float) Mth.clamp(config.endPortalFireflySize, 0.02D, 1.0D);
        float opacity = (float) Mth.clamp(config.endPortalFireflyOpacity, 0.0D, 2.0D);
        double lifetimeSeconds = Mth.clamp(config.endPortalFireflyLifetimeSeconds, 0.25D, 12.0D);
        // Kept at least 1 so Mote.progress never divides by zero; 2.5 s becomes 2_500_000_000 ns.
        long lifetimeNanos = Math.max(1L, Math.round(lifetimeSeconds * 1_000_000_000.0D));
        double initialRiseSpeed = Mth.clamp(config.endPortalFireflyInitialRiseSpeed, 0.0D, 6.0D);
        double riseSpeed = Mth.clamp(config.endPortalFireflyRiseSpeed, 0.0D, 6.0D);
        double speedVariation = Mth.clamp(config.endPortalFireflySpeedVariation, 0.0D, 1.0D);
        double spread = Mth.clamp(config.endPortalFireflySpawnSpread, 0.0D, 1.0D);
        float wiggleAmplitude = (float) Mth.clamp(config.endPortalFireflyWiggleAmplitude, 0.0D, 1.5D);
        float wiggleFrequency = (float) Mth.clamp(config.endPortalFireflyWiggleFrequency, 0.0D, 8.0D);
        boolean emissive = config.endPortalFirefliesEmissive;
        for (int i = 0; i < count; i++) {
            // A source block is chosen uniformly from the cached list for each mote.
            BlockPos source = BlockPos.of(PORTAL_BLOCKS.getLong(RANDOM.nextInt(PORTAL_BLOCKS.size())));
            // The horizontal offset lies within ±spread/2 of the block centre; height starts
            // 0.06–0.12 above the block's base.
            double x = source.getX() + 0.5D + (RANDOM.nextDouble() - 0.5D) * spread;
            double y = source.getY() + 0.06D + RANDOM.nextDouble() * 0.06D;
            double z = source.getZ() + 0.5D + (RANDOM.nextDouble() - 0.5D) * spread;
            // A random horizontal unit vector (cos, sin) is the axis along which this mote will
            // sway.
            double wiggleAngle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Per-mote random scales: size 0.70–1.25×, opacity 0.72–1.00×, wiggle amplitude
            // 0.70–1.15×, wiggle frequency 0.82–1.18×, and a phase of 0–2π.
            MOTES.add(new Mote(
                    x,
                    y,
                    z,
                    initialRiseSpeed * speedMultiplier(speedVariation),
                    riseSpeed * speedMultiplier(speedVariation),
                    size * (0.70F + RANDOM.nextFloat() * 0.55F),
                    opacity * (0.72F + RANDOM.nextFloat() * 0.28F),
                    COLOR,
                    now,
                    lifetimeNanos,
                    Math.cos(wiggleAngle),
                    Math.sin(wiggleAngle),
                    RANDOM.nextFloat() * (float) Math.PI * 2.0F,
                    wiggleAmplitude * (0.70F + RANDOM.nextFloat() * 0.45F),
                    wiggleFrequency * (0.82F + RANDOM.nextFloat() * 0.36F),
                    emissive
            ));
        }
    }

    /**
     * Writes every drawable mote into one quad buffer and issues a single draw call. Motes that
     * expire at this frame's time are removed during the loop.
     */
    private static void renderBatch(
            Minecraft minecraft,
            RenderTarget target,
            AbstractTexture texture,
            Vec3 cameraPos,
            Vector3f baseRight,
            Vector3f baseUp,
            long now
    ) {
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );
        int quads = 0;
        Iterator<Mote> iterator = MOTES.iterator();
        while (iterator.hasNext()) {
            Mote mote = iterator.next();
            float progress = mote.progress(now);
            if (progress >= 1.0F) {
                iterator.remove();
                continue;
            }
            if (appendMote(minecraft.level, buffer, cameraPos, baseRight, baseUp, mote, progress)) {
                quads++;
            }
        }

        // With no quads the builder is still finished, and any result is closed, so the begun
        // buffer is not left open.
        if (quads <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }

        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawMesh(minecraft, target, mesh, texture);
            }
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine end portal glow dust", exception);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Returns false, adding no vertices, when fade and opacity leave the mote almost fully
     * transparent.
     */
    private static boolean appendMote(
            ClientLevel level,
            BufferBuilder buffer,
            Vec3 cameraPos,
            Vector3f baseRight,
            Vector3f baseUp,
            Mote mote,
            float progress
    ) {
        float alpha = Mth.clamp(mote.opacity * fade(progress), 0.0F, 1.0F);
        if (alpha <= 0.002F) {
            return false;
        }

        // The initial rise decays exponentially while riseSpeed adds a steady climb.
        double seconds = mote.ageSeconds(progress);
        double boostDrag = 4.2D;
        // This is the integral of e^(-4.2t): with an initial speed of 2, one second of age gives
        // about 0.235 × 2 ≈ 0.47 blocks of boost, approaching the limit 2/4.2 ≈ 0.476.
        double boostTravel = (1.0D - Math.exp(-boostDrag * seconds)) / boostDrag;
        double x = mote.x;
        double y = mote.y + mote.initialRiseSpeed * boostTravel + mote.riseSpeed * seconds;
        double z = mote.z;
        // The sway is scaled by smoothStep(progress) so it starts at zero and widens over the
        // mote's life. This placement is repeated in Mote.distanceSquared, and the two must stay
        // identical or the sort order will no longer match the drawn positions.
        if (mote.wiggleAmplitude > 0.0F && mote.wiggleFrequency > 0.0F) {
            double wiggle = mote.wiggleAmplitude
                    * smoothStep(progress)
                    * Math.sin(mote.wigglePhase + seconds * mote.wiggleFrequency * Math.PI * 2.0D);
            x += mote.wiggleX * wiggle;
            z += mote.wiggleZ * wiggle;
        }
        // The quad spans size in both directions around the mote centre.
        float half = mote.size * 0.5F;
        ColorChannels color = shadeColor(level, mote, alpha);

        // UV v is 1 at the lower corners and 0 at the upper ones, which keeps the sprite upright.
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, -half, -half, 0.0F, 1.0F, color);
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, half, -half, 1.0F, 1.0F, color);
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, half, half, 1.0F, 0.0F, color);
        vertex(buffer, cameraPos, x, y, z, baseRight, baseUp, -half, half, 0.0F, 0.0F, color);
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
            ColorChannels color
    ) {
        // Positions are made camera-relative in double before the cast to float, so precision
        // holds far from the world origin.
        float worldX = (float) (x - cameraPos.x()) + right.x * localX + up.x * localY;
        float worldY = (float) (y - cameraPos.y()) + right.y * localX + up.y * localY;
        float worldZ = (float) (z - cameraPos.z()) + right.z * localX + up.z * localY;
        VertexConsumer vertex = buffer.addVertex(worldX, worldY, worldZ);
        vertex.setUv(u, v);
        vertex.setColor(color.red, color.green, color.blue, color.alpha);
    }

    /**
     * Uploads the finished vertices and draws them as indexed quads into the main target's colour
     * and depth views. The model-view matrix comes from RenderSystem, with a white colour
     * modulator, zero offset and an identity texture matrix.
     */
    private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, AbstractTexture texture) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        GpuBuffer vertexBuffer = TransientMeshArena.upload("end_portal_glow_dust", mesh.vertexBuffer());
        // A shared sequential index buffer supplies quad indices for indexCount, so no per-mesh
        // index data is built.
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
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // No clear colour or depth is given, so the pass draws over the scene already in the
        // target.
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_end_portal_glow_dust",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            // Clamp-to-edge sampling keeps the sprite's borders from wrapping across the quad;
            // linear filtering smooths it when scaled.
            renderPass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Scales each colour byte by the light factor and converts alpha to 0–255. Worked case: light
     * 0.5 halves each channel, and alpha 0.6 becomes 153.
     */
    private static ColorChannels shadeColor(ClientLevel level, Mote mote, float alpha) {
        float light = mote.emissive ? 1.0F : lightFactor(level, mote);
        int red = Mth.clamp(Math.round(((mote.color >> 16) & 0xFF) * light), 0, 255);
        int green = Mth.clamp(Math.round(((mote.color >> 8) & 0xFF) * light), 0, 255);
        int blue = Mth.clamp(Math.round((mote.color & 0xFF) * light), 0, 255);
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return new ColorChannels(red, green, blue, a);
    }

    /**
     * Light is sampled at the mote's spawn position, not at its risen position. The brighter of
     * block and sky light is taken, as a fraction of 15, and never drops below 0.22: block 7 with
     * sky 0 gives about 0.467, and full darkness gives 0.22.
     */
    private static float lightFactor(ClientLevel level, Mote mote) {
        if (level == null) {
            return 1.0F;
        }
        BlockPos pos = BlockPos.containing(mote.x, mote.y, mote.z);
        int packed = LightCoordsUtil.getLightCoords(level, pos);
        float block = LightCoordsUtil.block(packed) / 15.0F;
        float sky = LightCoordsUtil.sky(packed) / 15.0F;
        return Mth.clamp(Math.max(block, sky), 0.22F, 1.0F);
    }

    /**
     * Fades in linearly over the first 10% of life and fades out with a smoothstep over the last
     * 32%. Worked case: progress 0.84 maps to 0.5, whose smoothstep is 0.5, so fadeOut is 0.5.
     */
    private static float fade(float progress) {
        float fadeIn = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
        float fadeOut = 1.0F - smoothStep(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
        return fadeIn * fadeOut;
    }

    /**
     * Computes 3t² − 2t³ on the clamped input, rising from 0 to 1 with zero slope at both ends.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Returns a uniform factor in [1 − variation, 1 + variation], floored at 0.05 so speed never
     * drops to zero or reverses; variation 1 gives 0.05 to 2.0.
     */
    private static double speedMultiplier(double variation) {
        if (variation <= 0.0D) {
            return 1.0D;
        }
        return Math.max(0.05D, 1.0D + (RANDOM.nextDouble() * 2.0D - 1.0D) * variation);
    }

    private static void removeExpired(long now) {
        MOTES.removeIf(mote -> mote.progress(now) >= 1.0F);
    }

    /**
     * Clears all shared state; a lastLevelIdentity of 0 makes the next tick treat the current
     * level as new.
     */
    private static void reset() {
        MOTES.clear();
        PORTAL_BLOCKS.clear();
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0D;
    }

    /**
     * Immutable spawn parameters of one mote. Its position, fade and sway are computed from the
     * current time, so the record never needs updating.
     */
    private record Mote(
            double x,
            double y,
            double z,
            double initialRiseSpeed,
            double riseSpeed,
            float size,
            float opacity,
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
         * The fraction of lifetime elapsed, clamped to 0–1; 1 marks the mote as expired.
         */
        float progress(long now) {
            return Mth.clamp((float) (now - createdNanos) / lifetimeNanos, 0.0F, 1.0F);
        }

        /**
         * Derived from the clamped progress, so the computed age stops at the lifetime.
         */
        double ageSeconds(float progress) {
            return progress * (lifetimeNanos / 1_000_000_000.0D);
        }

        /**
         * Recomputes the same rendered position as appendMote, for use as the back-to-front sort
         * key.
         */
        double distanceSquared(Vec3 cameraPos, long now) {
            float progress = progress(now);
            double seconds = ageSeconds(progress);
            double boostTravel = (1.0D - Math.exp(-4.2D * seconds)) / 4.2D;
            double renderX = x;
            double renderY = y + initialRiseSpeed * boostTravel + riseSpeed * seconds;
            double renderZ = z;
            if (wiggleAmplitude > 0.0F && wiggleFrequency > 0.0F) {
                double wiggle = wiggleAmplitude
                        * smoothStep(progress)
                        * Math.sin(wigglePhase + seconds * wiggleFrequency * Math.PI * 2.0D);
                renderX += wiggleX * wiggle;
                renderZ += wiggleZ * wiggle;
            }
            return TransparencySorting.distanceSquared(cameraPos.x(), cameraPos.y(), cameraPos.z(), renderX, renderY, renderZ);
        }
    }

    /**
     * Colour and alpha channels, each already clamped to 0–255 for setColor.
     */
    private record ColorChannels(int red, int green, int blue, int alpha) {
    }
}
