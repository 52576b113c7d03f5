/*
 * Simulates and draws camera-facing dust sprites that drift away from sculk blocks near the
 * camera. tick runs once per game tick and follows a fixed order: it resets state when the level
 * changes or the feature is off, rescans for emitter blocks, drops particles that expired or moved
 * into a collision shape, then spawns new ones. render runs per frame: it drops expired particles,
 * sorts the rest back to front and draws them all in one quad batch through a dedicated
 * alpha-blended pipeline. A particle stores only its spawn parameters, and its position at any
 * moment is computed from elapsed nanoseconds, so tick and render share only the static lists and
 * counters.
 */
package com.quavolin.client.experimental.sculkdust;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.index.ClientSectionFeatureIndex;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * All state lives in static fields, so the client has one shared particle set. The private
 * constructor prevents instances.
 */
public final class SculkDustRenderer {
    /**
     * Standard non-premultiplied blending: output = source * sourceAlpha + destination * (1 -
     * sourceAlpha).
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
    private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "shine",
            "textures/particle/nether_lava_dust/blooming_particle.png"
    );

    /**
     * Depth testing passes when the fragment depth is greater than or equal to the stored depth.
     * Depth writes are off, so overlapping sprites never hide each other; that is why render sorts
     * back to front. Culling is off, so a quad shows whatever its winding.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/sculk_dust"))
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

    /**
     * A scan sets the cooldown to this value, and the next ten ticks only decrement it. Scans
     * therefore run on every eleventh tick.
     */
    private static final int EMITTER_SCAN_INTERVAL_TICKS = 10;
    /**
     * A scan stops sampling once this many distinct sculk positions are found.
     */
    private static final int MAX_EMITTERS = 512;
    /**
     * Bounds for the per-scan sample count derived from spawn range times height range times 2.
     * For example, range 16 and height 8 give 256 attempts.
     */
    private static final int MIN_SCAN_ATTEMPTS = 160;
    private static final int MAX_SCAN_ATTEMPTS = 1400;
    /**
     * Spacing in blocks between collision samples along a path, so a 1.0-block move is tested at 5
     * points.
     */
    private static final double COLLISION_SAMPLE_STEP = 0.2D;
    /**
     * Upper bound on collision samples per particle per check, however far the particle moved.
     */
    private static final int MAX_COLLISION_SAMPLES = 64;
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Live particles: spawnParticles appends them, the remove methods and reset delete them, and
     * render reorders them by distance.
     */
    private static final List<DustParticle> PARTICLES = new ArrayList<>();
    /**
     * Rebuilt from scratch on every scan; spawnParticles picks from it at random.
     */
    private static final List<BlockPos> EMITTERS = new ArrayList<>();
    /**
     * Identity hash of the last seen level, compared each tick to detect a level switch. Zero
     * means none has been seen yet.
     */
    private static int lastLevelIdentity;
    private static int emitterScanCooldown;
    /**
     * Time of the previous collision check. Zero makes the next check start at the current time.
     */
    private static long lastCollisionCheckNanos;
    /**
     * Fractional spawn budget carried across ticks, so low densities still spawn now and then.
     */
    private static double spawnAccumulator;
    /**
     * Makes render failures log only once; reset does not clear it.
     */
    private static boolean loggedRenderFailure;

    private SculkDustRenderer() {
    }

    /**
     * Pausing skips simulation but keeps particles. Their progress is wall-clock based, so they
     * keep aging and may expire while paused.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }

        int levelIdentity = System.identityHashCode(minecraft.level);
        // reset zeroes lastLevelIdentity, so the new identity is stored after calling it.
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.sculkDustEnabled) {
            reset();
            return;
        }

        // Emitters are refreshed before spawning so new particles use the latest scan. Removal
        // runs before spawning so the cap counts only surviving particles.
        updateEmitters(minecraft, config);
        long now = System.nanoTime();
        removeExpiredOrBlocked(minecraft.level, now);
        spawnParticles(minecraft, config, now);
    }

    public static void render(LevelRenderContext context) {
        // Returning early on an empty list skips texture and target lookups on frames with nothing
        // to draw.
        if (context == null || PARTICLES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            reset();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.sculkDustEnabled) {
            reset();
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }
        AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURE);
        if (texture == null || texture.getTextureView() == null) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // A copy of the camera rotation turns the unit X and Y axes into the world-space right and
        // up vectors. The quads are built from these, so they always face the camera.
        Quaternionf cameraRotation = new Quaternionf(camera.rotation());
        Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f baseUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
        long now = System.nanoTime();
        // Expired particles are removed before sorting so they are neither sorted nor iterated.
        // The sort and the batch use the same now, so sort order matches drawn positions.
        removeExpired(now);
        TransparencySorting.backToFront(PARTICLES, particle -> particle.distanceSquared(cameraPos, now));
        renderBatch(minecraft, target, texture, cameraPos, baseRight, baseUp, now, config);
        removeExpired(now);
    }

    private static void updateEmitters(Minecraft minecraft, ExperimentalConfig config) {
        // Cooldown ticks return immediately, leaving the previous emitter list in use.
        if (emitterScanCooldown > 0) {
            emitterScanCooldown--;
            return;
        }
        emitterScanCooldown = EMITTER_SCAN_INTERVAL_TICKS;
        EMITTERS.clear();

        ClientLevel level = minecraft.level;
        Camera camera = minecraft.gameRenderer == null ? null : minecraft.gameRenderer.mainCamera();
        // The camera position is preferred. The player position is used only when no game renderer
        // exists.
        Vec3 origin = camera == null ? minecraft.player.position() : camera.position();
        double spawnRange = Mth.clamp(config.sculkDustSpawnRange, 4.0D, 96.0D);
        double heightRange = Mth.clamp(config.sculkDustHeightRange, 1.0D, 48.0D);
        // Example: range 24 and height 12 give round(24 * 12 * 2) = 576 attempts, inside the
        // 160–1400 bounds.
        int attempts = Mth.clamp((int) Math.round(spawnRange * heightRange * 2.0D), MIN_SCAN_ATTEMPTS, MAX_SCAN_ATTEMPTS);
        // Random samples often hit the same block. The set removes duplicates and keeps discovery
        // order.
        Set<BlockPos> found = new LinkedHashSet<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Random samples spread evenly over a vertical cylinder around the camera.
        for (int i = 0; i < attempts && found.size() < MAX_EMITTERS; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Height sampling below spans from half the height range under the origin to half
            // above it.
            double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            int x = Mth.floor(origin.x() + Math.cos(angle) * radius);
            int y = Mth.floor(origin.y() - heightRange * 0.5D + RANDOM.nextDouble() * heightRange);
            int z = Mth.floor(origin.z() + Math.sin(angle) * radius);
            mutable.set(x, y, z);
            if (ClientSectionFeatureIndex.isSculkAt(level, mutable)) {
                // The mutable position is reused by the next sample, so an immutable copy is
                // stored.
                found.add(mutable.immutable());
            }
        }
        EMITTERS.addAll(found);
    }

    private static void spawnParticles(Minecraft minecraft, ExperimentalConfig config, long now) {
        // A cap of 0 disables spawning entirely.
        int cap = Mth.clamp(config.sculkDustParticleCap, 0, 4096);
        if (cap <= 0 || PARTICLES.size() >= cap) {
            return;
        }
        if (EMITTERS.isEmpty()) {
            // With no emitters the budget is held at 1 or less, so a large backlog cannot burst
            // out once emitters appear.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.sculkDustDensity, 0.0D, 1000.0D);
        // Density is treated as particles per second and divided by 20 ticks per second. Example:
        // density 30 adds 1.5 per tick; tick one spawns 1 and keeps 0.5, tick two reaches 2.0 and
        // spawns 2.
        spawnAccumulator += density / 20.0D;
        // At most 64 spawn per tick, and never more than the room left under the cap.
        int count = Math.min(Mth.floor(spawnAccumulator), Math.min(64, cap - PARTICLES.size()));
        if (count <= 0) {
            return;
        }
        // Only the spawned amount is subtracted, so any capped remainder carries to later ticks.
        spawnAccumulator -= count;

        ClientLevel level = minecraft.level;
        float size = (float) Mth.clamp(config.sculkDustSize, 0.02D, 1.0D);
        float opacity = (float) Mth.clamp(config.sculkDustOpacity, 0.0D, 2.0D);
        double lifetimeSeconds = Mth.clamp(config.sculkDustLifetimeSeconds, 0.25D, 12.0D);
        double driftSpeed = Mth.clamp(config.sculkDustDriftSpeed, 0.0D, 6.0D);
        double upwardSpeed = Mth.clamp(config.sculkDustUpwardSpeed, -2.0D, 6.0D);
        double speedVariation = Mth.clamp(config.sculkDustSpeedVariation, 0.0D, 1.0D);
        double baseDirection = Math.toRadians(Mth.clamp(config.sculkDustDirectionDegrees, 0.0D, 360.0D));
        double directionRandomness = Mth.clamp(config.sculkDustDirectionRandomness, 0.0D, 1.0D);
        float wiggleAmplitude = (float) Mth.clamp(config.sculkDustWiggleAmplitude, 0.0D, 1.5D);
        float wiggleFrequency = (float) Mth.clamp(config.sculkDustWiggleFrequency, 0.0D, 8.0D);
        boolean emissive = config.sculkDustEmissive;
        // The mask keeps the RGB bytes and drops any alpha in the configured value.
        int color = config.sculkDustColor & 0xFFFFFF;

        for (int i = 0; i < count; i++) {
            BlockPos emitter = EMITTERS.get(RANDOM.nextInt(EMITTERS.size()));
            Direction face = randomOpenFace(level, emitter);
            SpawnPoint spawn = spawnPoint(emitter, face);
            // Randomness 0 keeps the base direction. Randomness 1 allows any angle within ±π of
            // it.
            double moveAngle = baseDirection + ((RANDOM.nextDouble() * 2.0D) - 1.0D) * Math.PI * directionRandomness;
            double speed = speedMultiplier(speedVariation);
            // Both speed components get an independent factor in [0.65, 1.35).
            double horizontal = driftSpeed * speed * (0.65D + RANDOM.nextDouble() * 0.7D);
            double vertical = upwardSpeed * speed * (0.65D + RANDOM.nextDouble() * 0.7D);
            // A small push away from the chosen face keeps the particle from starting against the
            // block.
            double normalBoost = 0.025D + RANDOM.nextDouble() * 0.035D;
            double wiggleAngle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Each lifetime is scaled by a factor in [0.82, 1.18). Example: 4 seconds becomes
            // between 3.28 and 4.72 seconds.
            double particleLifetime = lifetimeSeconds * (0.82D + RANDOM.nextDouble() * 0.36D);
            // The vertical term keeps only an upward face push, so a DOWN face adds 0 instead of
            // pushing down. The wiggle direction (cos, sin) is a unit vector in the XZ plane. The
            // lifetime is at least 1 nanosecond so progress never divides by zero.
            PARTICLES.add(new DustParticle(
                    spawn.x,
                    spawn.y,
                    spawn.z,
                    Math.cos(moveAngle) * horizontal + face.getStepX() * normalBoost,
                    vertical + Math.max(0.0D, face.getStepY() * normalBoost),
                    Math.sin(moveAngle) * horizontal + face.getStepZ() * normalBoost,
                    size * (0.72F + RANDOM.nextFloat() * 0.56F),
                    opacity * (0.70F + RANDOM.nextFloat() * 0.30F),
                    color,
                    now,
                    Math.max(1L, Math.round(particleLifetime * 1_000_000_000.0D)),
                    Math.cos(wiggleAngle),
                    Math.sin(wiggleAngle),
                    RANDOM.nextFloat() * (float) Math.PI * 2.0F,
                    wiggleAmplitude * (0.65F + RANDOM.nextFloat() * 0.55F),
                    wiggleFrequency * (0.82F + RANDOM.nextFloat() * 0.36F),
                    emissive
            ));
        }
    }

    private static void renderBatch(
            Minecraft minecraft,
            RenderTarget target,
            AbstractTexture texture,
            Vec3 cameraPos,
            Vector3f baseRight,
            Vector3f baseUp,
            long now,
            ExperimentalConfig config
    ) {
        // One buffer collects every visible particle, so the whole set draws with a single indexed
        // call.
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );
        int quads = 0;
        for (DustParticle particle : PARTICLES) {
            float progress = particle.progress(now);
            // Particles can expire between the removal in render and this loop, so finished ones
            // are skipped here.
            if (progress >= 1.0F) {
                continue;
            }
            if (appendParticle(minecraft.level, buffer, cameraPos, baseRight, baseUp, particle, progress, config)) {
                quads++;
            }
        }

        // Even with no quads the builder is finished and any resulting mesh is closed, so the
        // buffer is released before the next frame.
        if (quads <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }

        // The mesh is closed in finally, so its memory is released even when the draw throws.
        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawMesh(minecraft, target, mesh, texture);
            }
        } catch (RuntimeException exception) {
            // Only the first failure is logged, which keeps a per-frame error from flooding the
            // log.
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine Sculk Dust", exception);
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
            ExperimentalConfig config
    ) {
        // Position uses the same straight-line-plus-wiggle formula as particleX and particleZ, so
        // the drawn position matches the collision and sorting positions.
        double seconds = particle.ageSeconds(progress);
        double x = particle.x + particle.vx * seconds;
        double y = particle.y + particle.vy * seconds;
        double z = particle.z + particle.vz * seconds;
        if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
            // smoothStep(progress) makes the sideways wiggle grow from zero at spawn instead of
            // jumping in.
            double wiggle = particle.wiggleAmplitude * smoothStep(progress)
                    * Math.sin(particle.wigglePhase + seconds * particle.wiggleFrequency * Math.PI * 2.0D);
            x += particle.wiggleX * wiggle;
            z += particle.wiggleZ * wiggle;
        }

        double cameraDx = x - cameraPos.x();
        double cameraDy = y - cameraPos.y();
        double cameraDz = z - cameraPos.z();
        // The distance feeds only the near-camera fade, not the sort order.
        float distance = (float) Math.sqrt(cameraDx * cameraDx + cameraDy * cameraDy + cameraDz * cameraDz);
        float nearFadeDistance = (float) Mth.clamp(config.sculkDustNearFadeDistance, 0.0D, 24.0D);
        float alpha = Mth.clamp(
                particle.opacity * fade(progress) * nearFadeFactor(distance, nearFadeDistance),
                0.0F,
                1.0F
        );
        // Nearly invisible quads are skipped. The return value tells renderBatch not to count
        // them.
        if (alpha <= 0.002F) {
            return false;
        }

        // Near the end of its life the particle flattens, more vertically than horizontally.
        float squish = (float) Mth.clamp(config.sculkDustSquish, 0.0D, 1.0D);
        // The squish factor stays 0 until 62% of the lifetime and reaches 1 at the end. Example:
        // progress 0.81 gives 0.5, cubed to 0.125; with squish 1, width becomes 0.944 and height
        // 0.881 of full size. At the very end they are 0.55 and 0.05.
        float disappear = Mth.clamp((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
        float easedShrink = disappear * disappear * disappear;
        float widthScale = 1.0F - 0.45F * squish * easedShrink;
        float heightScale = 1.0F - 0.95F * squish * easedShrink;
        float halfWidth = particle.size * widthScale * 0.5F;
        float halfHeight = particle.size * heightScale * 0.5F;
        ColorChannels color = shadeColor(level, particle, alpha);

        // Corners run bottom-left, bottom-right, top-right, top-left. v goes from 1 at the bottom
        // to 0 at the top.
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
            ColorChannels color
    ) {
        // Offsets from the camera are formed in double before the float cast, so vertex
        // coordinates stay small and precise even far from the world origin. The camera-space
        // right and up vectors then place the corner.
        float worldX = (float) (x - cameraPos.x()) + right.x * localX + up.x * localY;
        float worldY = (float) (y - cameraPos.y()) + right.y * localX + up.y * localY;
        float worldZ = (float) (z - cameraPos.z()) + right.z * localX + up.z * localY;
        VertexConsumer vertex = buffer.addVertex(worldX, worldY, worldZ);
        vertex.setUv(u, v);
        vertex.setColor(color.red, color.green, color.blue, color.alpha);
    }

    private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, AbstractTexture texture) {
        // An empty draw state returns before any upload or render pass.
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        // Vertices go through the shared transient arena. Indices come from the shared sequential
        // quad index buffer, sized to this mesh's index count.
        GpuBuffer vertexBuffer = TransientMeshArena.upload("sculk_dust", mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
        // The transform uses a copy of the current model-view matrix, a white color multiplier and
        // identity values for the other slots, so vertices already relative to the camera are
        // drawn as given.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f()
        );

        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The empty optionals mean neither the color target nor the depth target is cleared. Dust
        // is layered over the already rendered scene.
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_sculk_dust",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            // Nearest filtering with clamp-to-edge keeps texel edges sharp and stops the sprite
            // from wrapping at its borders.
            renderPass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    private static Direction randomOpenFace(ClientLevel level, BlockPos pos) {
        // Scanning starts at a random direction and wraps around, returning the first neighbour
        // that is air.
        int offset = RANDOM.nextInt(DIRECTIONS.length);
        for (int i = 0; i < DIRECTIONS.length; i++) {
            Direction direction = DIRECTIONS[(offset + i) % DIRECTIONS.length];
            if (level.getBlockState(pos.relative(direction)).isAir()) {
                return direction;
            }
        }
        // A block enclosed on all six sides still emits, from its top face.
        return Direction.UP;
    }

    private static SpawnPoint spawnPoint(BlockPos pos, Direction face) {
        // The two coordinates along the face are drawn from the inner 0.15–0.85 of the block. The
        // face-normal coordinate is replaced below with one 0.035 outside the face. Example: a
        // block at y = 64 with face UP spawns at y = 65.035.
        double x = pos.getX() + 0.15D + RANDOM.nextDouble() * 0.70D;
        double y = pos.getY() + 0.15D + RANDOM.nextDouble() * 0.70D;
        double z = pos.getZ() + 0.15D + RANDOM.nextDouble() * 0.70D;
        double offset = 0.035D;
        return switch (face) {
            case UP -> new SpawnPoint(x, pos.getY() + 1.0D + offset, z);
            case DOWN -> new SpawnPoint(x, pos.getY() - offset, z);
            case NORTH -> new SpawnPoint(x, y, pos.getZ() - offset);
            case SOUTH -> new SpawnPoint(x, y, pos.getZ() + 1.0D + offset);
            case WEST -> new SpawnPoint(pos.getX() - offset, y, z);
            case EAST -> new SpawnPoint(pos.getX() + 1.0D + offset, y, z);
        };
    }

    private static ColorChannels shadeColor(ClientLevel level, DustParticle particle, float alpha) {
        // Emissive particles ignore level light. Others are darkened by the light sampled at their
        // spawn point, not their current position.
        float light = particle.emissive ? 1.0F : lightFactor(level, particle);
        int red = Mth.clamp(Math.round(((particle.color >> 16) & 255) * light), 0, 255);
        int green = Mth.clamp(Math.round(((particle.color >> 8) & 255) * light), 0, 255);
        int blue = Mth.clamp(Math.round((particle.color & 255) * light), 0, 255);
        // Alpha in [0, 1] maps to a byte. Example: 0.5 rounds to 128.
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return new ColorChannels(red, green, blue, a);
    }

    private static float lightFactor(ClientLevel level, DustParticle particle) {
        if (level == null) {
            return 1.0F;
        }
        // The light level is sampled at the spawn coordinates.
        BlockPos pos = BlockPos.containing(particle.x, particle.y, particle.z);
        int packed = LightCoordsUtil.getLightCoords(level, pos);
        float block = LightCoordsUtil.block(packed) / 15.0F;
        float sky = LightCoordsUtil.sky(packed) / 15.0F;
        // The brighter of block light and sky light is used, each scaled from 0–15, with a floor
        // of 0.25 so dust never turns black. Example: block 6 and sky 0 give 0.4.
        return Mth.clamp(Math.max(block, sky), 0.25F, 1.0F);
    }

    private static float fade(float progress) {
        // Fade-in is linear over the first 10% of life. Fade-out follows a smoothstep from 68% to
        // 100%. Example: progress 0.05 gives 0.5 × 1 = 0.5.
        float fadeIn = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
        float fadeOut = 1.0F - smoothStep(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
        return fadeIn * fadeOut;
    }

    private static float nearFadeFactor(float distance, float nearFadeDistance) {
        // A distance of 0 turns the near fade off.
        if (nearFadeDistance <= 0.0F) {
            return 1.0F;
        }
        // Alpha rises from 0 at the camera to 1 at the fade distance. Example: distance 1 with a
        // fade distance of 2 gives smoothStep(0.5) = 0.5.
        return smoothStep(distance / nearFadeDistance);
    }

    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        // Cubic ease 3t² − 2t³ with zero slope at both ends. Example: 0.25 gives 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    private static double speedMultiplier(double variation) {
        if (variation <= 0.0D) {
            return 1.0D;
        }
        // Uniform in [1 − variation, 1 + variation), floored at 0.05 so that with variation 1 a
        // particle never stalls or reverses.
        return Math.max(0.05D, 1.0D + ((RANDOM.nextDouble() * 2.0D) - 1.0D) * variation);
    }

    private static void removeExpired(long now) {
        PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F);
    }

    private static void removeExpiredOrBlocked(ClientLevel level, long now) {
        // The path checked for each particle starts at the later of the previous check and its
        // creation, so no stretch is tested twice.
        long previousCheck = lastCollisionCheckNanos == 0L ? now : lastCollisionCheckNanos;
        lastCollisionCheckNanos = now;
        // One mutable position is shared by every sample in this pass to avoid allocating per
        // sample.
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F
                || enteredCollisionShape(level, particle, Math.max(previousCheck, particle.createdNanos), now, mutable));
    }

    // Samples the path travelled between two times so fast particles cannot pass through thin blocks unnoticed.
    private static boolean enteredCollisionShape(
            ClientLevel level,
            DustParticle particle,
            long fromNanos,
            long toNanos,
            BlockPos.MutableBlockPos mutable
    ) {
        // A particle not yet alive at the end time has moved nowhere.
        if (level == null || toNanos <= particle.createdNanos) {
            return false;
        }

        float fromProgress = particle.progress(fromNanos);
        float toProgress = particle.progress(toNanos);
        double fromSeconds = particle.ageSeconds(fromProgress);
        double toSeconds = particle.ageSeconds(toProgress);
        // The endpoints include the XZ wiggle. The vertical coordinate has no wiggle term,
        // matching how positions are drawn.
        double fromX = particleX(particle, fromSeconds, fromProgress);
        double fromY = particle.y + particle.vy * fromSeconds;
        double fromZ = particleZ(particle, fromSeconds, fromProgress);
        double toX = particleX(particle, toSeconds, toProgress);
        double toY = particle.y + particle.vy * toSeconds;
        double toZ = particleZ(particle, toSeconds, toProgress);
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        // Example: a move of 0.5 blocks gives ceil(2.5) = 3 samples. Sampling starts at index 1
        // because the start point was the end point of the previous check.
        int samples = Mth.clamp((int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / COLLISION_SAMPLE_STEP), 1, MAX_COLLISION_SAMPLES);

        for (int sample = 1; sample <= samples; sample++) {
            double fraction = (double) sample / samples;
            // Interpolating progress, not position, means each sample follows the curved wiggle
            // path instead of a straight chord.
            float progress = Mth.lerp((float) fraction, fromProgress, toProgress);
            double seconds = particle.ageSeconds(progress);
            double x = particleX(particle, seconds, progress);
            double y = particle.y + particle.vy * seconds;
            double z = particleZ(particle, seconds, progress);
            if (isInsideCollisionShape(level, x, y, z, mutable)) {
                return true;
            }
        }
        return false;
    }

    private static double particleX(DustParticle particle, double seconds, float progress) {
        // Matches the X computation in appendParticle. It is also used for sorting and collision.
        double x = particle.x + particle.vx * seconds;
        if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
            double wiggle = particle.wiggleAmplitude * smoothStep(progress)
                    * Math.sin(particle.wigglePhase + seconds * particle.wiggleFrequency * Math.PI * 2.0D);
            x += particle.wiggleX * wiggle;
        }
        return x;
    }

    private static double particleZ(DustParticle particle, double seconds, float progress) {
        // Z counterpart of particleX, using the same wiggle term along wiggleZ.
        double z = particle.z + particle.vz * seconds;
        if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
            double wiggle = particle.wiggleAmplitude * smoothStep(progress)
                    * Math.sin(particle.wigglePhase + seconds * particle.wiggleFrequency * Math.PI * 2.0D);
            z += particle.wiggleZ * wiggle;
        }
        return z;
    }

    private static boolean isInsideCollisionShape(ClientLevel level, double x, double y, double z, BlockPos.MutableBlockPos mutable) {
        mutable.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        BlockState state = level.getBlockState(mutable);
        // Shapes with no collision, such as air, let particles pass.
        VoxelShape shape = state.getCollisionShape(level, mutable);
        if (shape.isEmpty()) {
            return false;
        }

        // Collision boxes are in block-local coordinates, so the point is moved into the 0–1 frame
        // of its block before the containment test.
        double localX = x - mutable.getX();
        double localY = y - mutable.getY();
        double localZ = z - mutable.getZ();
        for (AABB bounds : shape.toAabbs()) {
            if (bounds.contains(localX, localY, localZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the simulation state so the next tick starts fresh. The log-once flag is left
     * untouched.
     */
    private static void reset() {
        PARTICLES.clear();
        EMITTERS.clear();
        lastLevelIdentity = 0;
        emitterScanCooldown = 0;
        lastCollisionCheckNanos = 0L;
        spawnAccumulator = 0.0D;
    }

    /**
     * Spawn position just outside a block face.
     */
    private record SpawnPoint(double x, double y, double z) {
    }

    /**
     * Channel bytes in 0–255 passed straight to the vertex color.
     */
    private record ColorChannels(int red, int green, int blue, int alpha) {
    }

    /**
     * Holds only spawn-time values. Its position at a given moment comes from elapsed time, so
     * nothing changes after creation.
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
        float progress(long now) {
            // Times before creation clamp to 0 and times past the lifetime clamp to 1. Removal
            // uses 1 as the expiry test.
            return Mth.clamp((float) (now - createdNanos) / lifetimeNanos, 0.0F, 1.0F);
        }

        double ageSeconds(float progress) {
            // Because progress is clamped, age stops growing at the full lifetime.
            return progress * (lifetimeNanos / 1_000_000_000.0D);
        }

        /**
         * The sort key for back-to-front ordering, computed at the same position the batch will
         * draw.
         */
        double distanceSquared(Vec3 cameraPos, long now) {
            float progress = progress(now);
            double seconds = ageSeconds(progress);
            return TransparencySorting.distanceSquared(
                    cameraPos,
                    particleX(this, seconds, progress),
                    y + vy * seconds,
                    particleZ(this, seconds, progress)
            );
        }
    }
}
