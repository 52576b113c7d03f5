/*
 * Spawns, moves and draws a layer of small camera-facing dust quads around the camera while a
 * Nether storm is active. tick runs per client tick: it clears state on a level change, removes
 * expired particles and spawns new ones from fractional per-tick accumulators scaled by storm
 * intensity. render recomputes every particle's position from its spawn time and the current
 * nanoTime, sorts them, groups them by texture and draws one quad mesh per texture into the main
 * colour and depth targets. Both entry points share the static particle list and accumulators, and
 * each checks the same config and dimension gate before doing any work.
 */
package com.quavolin.client.experimental.weather;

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
 * Small Nether-storm fire dust layer. Uses one dust texture per batch with
 * camera-facing, individually rotated quads.
 */
public final class NetherStormFireDustRenderer {
    /**
     * Straight alpha blending (source by alpha, destination by one minus alpha), so the result
     * depends on draw order, which is why render sorts particles before batching.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath(
            "shine", "core/end_portal_glow_dust");
    private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath(
            "shine", "core/end_portal_glow_dust");
    /**
     * Indices 0 to 5 are the small dust variants picked at random per particle; the last entry is
     * used only by large particles.
     */
    private static final Identifier[] TEXTURES = new Identifier[] {
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_01.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_02.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_03.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_04.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_05.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_06.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/netherstorm/netherstorm_dust_32x32.png")
    };
    /**
     * Must stay the last index of TEXTURES: small particles draw nextInt(LARGE_TEXTURE_INDEX),
     * giving 0 to 5, so they never pick this texture.
     */
    private static final int LARGE_TEXTURE_INDEX = 6;
    /**
     * Quads carry position, UV and colour; the depth test uses GREATER_THAN_OR_EQUAL against the
     * main depth target and culling is off, so a quad rotated in any direction stays visible from
     * the camera side.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/nether_storm_fire_dust"))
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
     * Shared by tick (which adds and expires) and render (which sorts, draws and expires); holds
     * particles only for the current level.
     */
    private static final List<FireDustParticle> PARTICLES = new ArrayList<>();
    /**
     * Scratch flags, one per texture, cleared at the start of each render so each texture is
     * queued at most once per frame.
     */
    private static final boolean[] QUEUED_TEXTURES = new boolean[TEXTURES.length];
    /**
     * Filled in the order textures first appear in the sorted particle list; only the first
     * textureCount entries are valid in a frame.
     */
    private static final int[] TEXTURE_ORDER = new int[TEXTURES.length];
    /**
     * Identity hash of the last ClientLevel seen by tick; reset sets it to 0 so the next tick
     * records the current level again.
     */
    private static int lastLevelIdentity;
    /**
     * Fractional spawn credit carried between ticks so densities below one particle per tick still
     * spawn over time.
     */
    private static double smallSpawnAccumulator;
    private static double largeSpawnAccumulator;
    /**
     * Once set, later render failures are swallowed without logging, so a repeating error logs one
     * warning only.
     */
    private static boolean loggedRenderFailure;

    private NetherStormFireDustRenderer() {
    }

    /**
     * Called once per client tick. Missing client, level or player clears everything; a paused
     * game skips spawning, but render still expires particles because ages come from nanoTime
     * rather than ticks.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            reset();
            return;
        }
        if (client.isPaused()) {
            return;
        }

        // A new ClientLevel object normally gives a different identity hash, which drops particles
        // that belong to the previous world.
        int levelId = System.identityHashCode(client.level);
        if (levelId != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelId;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // When the feature is off or the player is outside the Nether, particles and spawn credit
        // are dropped, but lastLevelIdentity is kept.
        if (config == null
                || !config.enabled
                || !config.netherStormEnabled
                || !config.netherStormFireDustEnabled
                || !client.level.dimension().equals(Level.NETHER)) {
            PARTICLES.clear();
            smallSpawnAccumulator = 0.0;
            largeSpawnAccumulator = 0.0;
            return;
        }

        long now = System.nanoTime();
        removeExpired(now);
        float intensity = NetherStormController.intensity(client.level);
        // When the storm has died down, no new particles spawn and existing ones live out their
        // lifetimes; the accumulators are zeroed only after the last particle expires.
        if (intensity <= 0.001F) {
            if (PARTICLES.isEmpty()) {
                smallSpawnAccumulator = 0.0;
                largeSpawnAccumulator = 0.0;
            }
            return;
        }

        spawnParticles(client, config, now, intensity);
    }

    /**
     * Draws the current particles. The particle list is mutated here too: expired entries are
     * removed and the rest are re-sorted every frame.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || PARTICLES.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Any missing renderer part is treated like leaving the world: all particles and spawn
        // state are cleared.
        if (client.level == null || client.gameRenderer == null || client.getTextureManager() == null) {
            reset();
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.netherStormEnabled
                || !config.netherStormFireDustEnabled
                || !client.level.dimension().equals(Level.NETHER)) {
            PARTICLES.clear();
            smallSpawnAccumulator = 0.0;
            largeSpawnAccumulator = 0.0;
            return;
        }
        // Intensity at or below the threshold hides the dust for this frame but keeps the
        // particles; tick decides whether to clear them.
        float intensity = NetherStormController.intensity(client.level);
        if (intensity <= 0.001F) {
            return;
        }

        RenderTarget mainTarget = client.gameRenderer.mainRenderTarget();
        if (mainTarget == null || mainTarget.getColorTextureView() == null
                || mainTarget.getDepthTextureView() == null) {
            return;
        }

        Camera camera = client.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // The camera rotation is copied so the quaternion can be used freely; right and up are the
        // camera's screen axes in world space and define the billboard plane.
        Quaternionf cameraRot = new Quaternionf(camera.rotation());
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRot);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRot);
        long now = System.nanoTime();
        removeExpired(now);
        // Ordered with each particle's current squared distance, computed by the same motion
        // formula appendParticle uses, as the key.
        TransparencySorting.backToFront(PARTICLES, particle -> particle.distanceSquared(cameraPos, now));

        // Collects the distinct texture indices in order of first appearance, so for sorted
        // indices [3, 1, 3, 6] the batches are 3, then 1, then 6. The sort order holds only within
        // a batch.
        Arrays.fill(QUEUED_TEXTURES, false);
        int textureCount = 0;
        for (FireDustParticle particle : PARTICLES) {
            int textureIndex = particle.textureIndex;
            if (textureIndex < 0 || textureIndex >= TEXTURES.length || QUEUED_TEXTURES[textureIndex]) {
                continue;
            }
            QUEUED_TEXTURES[textureIndex] = true;
            TEXTURE_ORDER[textureCount++] = textureIndex;
        }
        for (int i = 0; i < textureCount; i++) {
            int textureIndex = TEXTURE_ORDER[i];
            // A texture that is not loaded, or has no view, skips its whole batch for this frame;
            // its particles are not removed.
            AbstractTexture texture = client.getTextureManager().getTexture(TEXTURES[textureIndex]);
            if (texture == null || texture.getTextureView() == null) {
                continue;
            }
            renderTextureBatch(client, mainTarget, texture, textureIndex, cameraPos, right, up, now, config, intensity);
        }
        removeExpired(now);
    }

    /**
     * Converts per-second densities into whole particles for this tick. Example: density 30 at
     * intensity 0.5 is 15 per second, adding 0.75 per tick; the accumulator goes 0.75, then 1.5,
     * spawning 1 and keeping 0.5.
     */
    private static void spawnParticles(Minecraft client, ExperimentalConfig config, long now, float intensity) {
        // The cap is clamped to 0..4096; a cap of 0 disables spawning entirely.
        int cap = Mth.clamp(config.netherStormFireDustParticleCap, 0, 4096);
        if (cap <= 0 || PARTICLES.size() >= cap) {
            return;
        }
        double smallDensity = Mth.clamp(config.netherStormFireDustDensity, 0.0, 300.0) * intensity;
        double largeDensity = config.netherStormFireDustLargeEnabled
                ? Mth.clamp(config.netherStormFireDustLargeDensity, 0.0, 120.0) * intensity
                : 0.0;
        smallSpawnAccumulator += smallDensity / 20.0;
        largeSpawnAccumulator += largeDensity / 20.0;
        int remaining = cap - PARTICLES.size();

        // Small particles are capped at 48 per tick and take free slots first; large ones get at
        // most 12 of what is left. Credit that is not spent because of these limits stays in the
        // accumulator.
        int smallToSpawn = Math.min(Mth.floor(smallSpawnAccumulator), Math.min(48, remaining));
        smallSpawnAccumulator -= smallToSpawn;
        remaining -= smallToSpawn;
        int largeToSpawn = Math.min(Mth.floor(largeSpawnAccumulator), Math.min(12, remaining));
        largeSpawnAccumulator -= largeToSpawn;
        if (smallToSpawn <= 0 && largeToSpawn <= 0) {
            return;
        }

        Camera camera = client.gameRenderer.mainCamera();
        // Spawns around the camera when it exists, otherwise around the player.
        Vec3 center = camera == null ? client.player.position() : camera.position();
        // Every config value is clamped to a fixed range here, so out-of-range settings cannot
        // produce extreme sizes, speeds or lifetimes.
        double range = Mth.clamp(config.netherStormFireDustSpawnRange, 4.0, 128.0);
        double height = Mth.clamp(config.netherStormFireDustHeightRange, 1.0, 96.0);
        float smallSize = (float) Mth.clamp(config.netherStormFireDustSize, 0.02, 2.0);
        float largeSize = (float) Mth.clamp(config.netherStormFireDustLargeSize, 0.05, 5.0);
        float smallOpacity = (float) Mth.clamp(config.netherStormFireDustOpacity, 0.0, 2.0);
        float largeOpacity = (float) Mth.clamp(config.netherStormFireDustLargeOpacity, 0.0, 2.0);
        double lifetime = Mth.clamp(config.netherStormFireDustLifetimeSeconds, 0.25, 12.0);
        double speed = Mth.clamp(config.netherStormFireDustSpeed, 0.0, 12.0);
        double verticalSpeed = Mth.clamp(config.netherStormFireDustVerticalSpeed, -6.0, 6.0);
        double speedVariation = Mth.clamp(config.netherStormFireDustSpeedVariation, 0.0, 1.0);
        double directionDegrees = Mth.clamp(config.netherStormFireDustDirectionDegrees, 0.0, 360.0);
        double directionRandomness = Mth.clamp(config.netherStormFireDustDirectionRandomness, 0.0, 1.0);
        float wiggleAmplitude = (float) Mth.clamp(config.netherStormFireDustWiggleAmplitude, 0.0, 2.5);
        float wiggleFrequency = (float) Mth.clamp(config.netherStormFireDustWiggleFrequency, 0.0, 10.0);
        float rotationSpeed = (float) Mth.clamp(config.netherStormFireDustRotationSpeed, 0.0, 10.0);
        double baseDirection = Math.toRadians(directionDegrees);
        for (int i = 0; i < smallToSpawn; i++) {
            addParticle(client, config, now, center, range, height, smallSize, smallOpacity,
                    lifetime, speed, verticalSpeed, speedVariation, baseDirection, directionRandomness,
                    wiggleAmplitude, wiggleFrequency, rotationSpeed, false);
        }
        for (int i = 0; i < largeToSpawn; i++) {
            addParticle(client, config, now, center, range, height, largeSize, largeOpacity,
                    lifetime, speed, verticalSpeed, speedVariation, baseDirection, directionRandomness,
                    wiggleAmplitude, wiggleFrequency, rotationSpeed, true);
        }
    }

    /**
     * Builds one particle with its spawn point, velocity, wiggle, rotation and colour fixed at
     * creation; later frames derive its motion only from these values and the elapsed time.
     */
    private static void addParticle(Minecraft client, ExperimentalConfig config, long now, Vec3 center,
                                    double range, double height, float size, float opacity, double lifetime,
                                    double speed, double verticalSpeed, double speedVariation,
                                    double baseDirection, double directionRandomness,
                                    float wiggleAmplitude, float wiggleFrequency, float rotationSpeed,
                                    boolean large) {
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        // Taking the square root of a uniform value spreads points evenly over the disk area
        // instead of bunching them near the centre.
        double distance = Math.sqrt(RANDOM.nextDouble()) * range;
        double x = center.x() + Math.cos(angle) * distance;
        // The vertical band is offset below the centre: with height 20 it spans from 9 blocks
        // below to 11 blocks above.
        double y = center.y() - height * 0.45 + RANDOM.nextDouble() * height;
        double z = center.z() + Math.sin(angle) * distance;

        // The heading varies by up to plus or minus π times directionRandomness, so randomness 1
        // allows any direction and 0 keeps the configured one.
        double direction = baseDirection + (RANDOM.nextDouble() * 2.0 - 1.0) * Math.PI * directionRandomness;
        double speedMultiplier = speedMultiplier(speedVariation);
        // Horizontal and vertical speed each get an extra independent 0.70 to 1.30 factor on top
        // of the shared speedMultiplier.
        double horizontalSpeed = speed * speedMultiplier * (0.70 + RANDOM.nextDouble() * 0.60);
        double vy = verticalSpeed * speedMultiplier * (0.70 + RANDOM.nextDouble() * 0.60);
        double vx = Math.cos(direction) * horizontalSpeed;
        double vz = Math.sin(direction) * horizontalSpeed;

        double wiggleDirection = RANDOM.nextDouble() * Math.PI * 2.0;
        // Each lifetime varies from 82 to 118 percent of the configured value, so particles
        // spawned in one tick do not all expire together.
        double particleLifetime = lifetime * (0.82 + RANDOM.nextDouble() * 0.36);
        // The biome at the spawn point, as an identifier string (empty when the biome has no key),
        // selects the particle colour through the config.
        String biomePath = client.level.getBiome(BlockPos.containing(x, y, z)).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
        int color = config.resolvedNetherStormFireDustColor(biomePath);
        PARTICLES.add(new FireDustParticle(
                x, y, z,
                vx, vy, vz,
                size * (large ? 0.82F + RANDOM.nextFloat() * 0.36F : 0.78F + RANDOM.nextFloat() * 0.44F),
                opacity * (0.72F + RANDOM.nextFloat() * 0.28F),
                large ? LARGE_TEXTURE_INDEX : RANDOM.nextInt(LARGE_TEXTURE_INDEX),
                color,
                now,
                Math.max(1L, Math.round(particleLifetime * 1_000_000_000.0)),
                Math.cos(wiggleDirection),
                Math.sin(wiggleDirection),
                RANDOM.nextFloat() * (float) (Math.PI * 2.0),
                wiggleAmplitude * (0.7F + RANDOM.nextFloat() * 0.5F),
                wiggleFrequency * (0.85F + RANDOM.nextFloat() * 0.3F),
                RANDOM.nextFloat() * (float) (Math.PI * 2.0),
                rotationSpeed * (RANDOM.nextBoolean() ? 1.0F : -1.0F) * (0.75F + RANDOM.nextFloat() * 0.5F),
                config.netherStormFireDustEmissive
        ));
    }

    /**
     * Appends every live particle that uses this texture to one quad buffer, then builds and draws
     * it. Any MeshData that is built is closed, whether or not drawing succeeds.
     */
    private static void renderTextureBatch(Minecraft client, RenderTarget mainTarget, AbstractTexture texture,
                                           int textureIndex, Vec3 cameraPos, Vector3f right, Vector3f up,
                                           long now, ExperimentalConfig config, float intensity) {
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        int quads = 0;
        for (FireDustParticle particle : PARTICLES) {
            if (particle.textureIndex != textureIndex) {
                continue;
            }
            float progress = particle.progress(now);
            if (progress >= 1.0F) {
                continue;
            }
            if (appendParticle(client.level, buffer, cameraPos, right, up, particle, progress, config, intensity)) {
                quads++;
            }
        }
        // The builder is still built and any resulting mesh closed when no quads were added, so
        // the buffer ends in the same state as on the draw path.
        if (quads <= 0) {
            MeshData discarded = buffer.build();
            if (discarded != null) {
                discarded.close();
            }
            return;
        }

        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawMesh(client, mainTarget, mesh, texture);
            }
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine Nether Storm Fire Dust", exception);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Returns false without writing a vertex when the particle would be effectively invisible.
     * Position is spawn point plus velocity times age, plus a horizontal wiggle whose amplitude
     * ramps up with smoothStep(progress) over the whole lifetime.
     */
    private static boolean appendParticle(ClientLevel level, BufferBuilder buffer, Vec3 cameraPos,
                                          Vector3f right, Vector3f up, FireDustParticle particle,
                                          float progress, ExperimentalConfig config, float intensity) {
        double age = particle.ageSeconds(progress);
        double x = particle.x + particle.vx * age;
        double y = particle.y + particle.vy * age;
        double z = particle.z + particle.vz * age;
        if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
            double wiggle = particle.wiggleAmplitude * smoothStep(progress)
                    * Math.sin(particle.wigglePhase + age * particle.wiggleFrequency * Math.PI * 2.0);
            x += particle.wiggleX * wiggle;
            z += particle.wiggleZ * wiggle;
        }

        double dx = x - cameraPos.x();
        double dy = y - cameraPos.y();
        double dz = z - cameraPos.z();
        float cameraDistance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float nearFade = (float) Mth.clamp(config.netherStormFireDustNearFadeDistance, 0.0, 32.0);
        float fadeSeconds = (float) Mth.clamp(config.netherStormFireDustFadeSeconds, 0.0, 4.0);
        // Alpha multiplies opacity, storm intensity, lifetime fade and near-camera fade. For
        // example, with 1 s fade, 4 s lifetime and age 0.5 s, fade is 0.5 × 1; opacity 0.8 and
        // intensity 1 then give 0.4 before the near fade.
        float alpha = Mth.clamp(particle.opacity * intensity * fade(progress, particle.ageSeconds(progress),
                particle.lifetimeSeconds(), fadeSeconds) * nearFadeFactor(cameraDistance, nearFade), 0.0F, 1.0F);
        // Quads whose alpha rounds near zero are dropped so they add no vertices.
        if (alpha <= 0.002F) {
            return false;
        }

        float halfSize = particle.size * 0.5F;
        // rotationSpeed is in turns per second, so it is multiplied by 2π to get radians.
        float rotation = particle.rotation + (float) age * particle.rotationSpeed * (float) (Math.PI * 2.0);
        ColorChannels color = shadeColor(level, particle, alpha);
        // Four corners of a square around the particle, with v = 1 on the bottom edge and v = 0 on
        // the top edge of the quad.
        vertex(buffer, cameraPos, x, y, z, right, up, -halfSize, -halfSize, rotation, 0.0F, 1.0F, color);
        vertex(buffer, cameraPos, x, y, z, right, up, halfSize, -halfSize, rotation, 1.0F, 1.0F, color);
        vertex(buffer, cameraPos, x, y, z, right, up, halfSize, halfSize, rotation, 1.0F, 0.0F, color);
        vertex(buffer, cameraPos, x, y, z, right, up, -halfSize, halfSize, rotation, 0.0F, 0.0F, color);
        return true;
    }

    /**
     * Rotates the corner within the camera plane, then places it along the camera's right and up
     * axes. The world position is made camera-relative in double before the float cast, which
     * keeps precision at large coordinates.
     */
    private static void vertex(BufferBuilder buffer, Vec3 cameraPos, double x, double y, double z,
                               Vector3f right, Vector3f up, float localX, float localY, float rotation,
                               float u, float v, ColorChannels color) {
        float rotatedX = localX;
        float rotatedY = localY;
        if (rotation != 0.0F) {
            float cos = Mth.cos(rotation);
            float sin = Mth.sin(rotation);
            rotatedX = localX * cos - localY * sin;
            rotatedY = localX * sin + localY * cos;
        }
        float renderX = (float) (x - cameraPos.x()) + right.x * rotatedX + up.x * rotatedY;
        float renderY = (float) (y - cameraPos.y()) + right.y * rotatedX + up.y * rotatedY;
        float renderZ = (float) (z - cameraPos.z()) + right.z * rotatedX + up.z * rotatedY;
        VertexConsumer vertex = buffer.addVertex(renderX, renderY, renderZ);
        vertex.setUv(u, v);
        vertex.setColor(color.red, color.green, color.blue, color.alpha);
    }

    /**
     * Draws one batch into the existing main colour and depth targets without clearing them. Quad
     * indices come from the shared sequential index buffer, sized to this mesh's index count.
     */
    private static void drawMesh(Minecraft client, RenderTarget mainTarget, MeshData mesh,
                                 AbstractTexture texture) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }
        GpuBuffer vertexBuffer = TransientMeshArena.upload("nether_storm_fire_dust", mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer shapeIndexBuffer =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = shapeIndexBuffer.getBuffer(indexCount);
        // The transform uniform uses the current model-view matrix with a white colour, a zero
        // offset vector and an identity matrix; vertex positions are already camera-relative.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(RenderSystem.getModelViewMatrixCopy(), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                        new Vector3f(), new Matrix4f());

        GpuTextureView colorTexture = mainTarget.getColorTextureView();
        GpuTextureView depthTexture = mainTarget.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass renderPass = encoder.createRenderPass(() -> "shine_nether_storm_fire_dust",
                colorTexture, Optional.empty(), depthTexture, OptionalDouble.empty())) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            // Nearest filtering with clamp-to-edge keeps the pixelated dust sharp and stops texels
            // from the opposite edge showing at the quad border.
            renderPass.bindTexture("Sampler0", texture.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, shapeIndexBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Unpacks 0xRRGGBB and scales it by light. Example: 0xFF8040 at light 0.5 gives 128, 64, 32;
     * alpha 0.5 packs to 128.
     */
    private static ColorChannels shadeColor(ClientLevel level, FireDustParticle particle, float alpha) {
        float light = particle.emissive ? 1.0F : lightFactor(level, particle);
        int red = Mth.clamp(Math.round(((particle.color >> 16) & 0xFF) * light), 0, 255);
        int green = Mth.clamp(Math.round(((particle.color >> 8) & 0xFF) * light), 0, 255);
        int blue = Mth.clamp(Math.round((particle.color & 0xFF) * light), 0, 255);
        int packedAlpha = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return new ColorChannels(red, green, blue, packedAlpha);
    }

    /**
     * Samples light at the spawn block, not the drifted position. Takes the brighter of the block
     * and sky levels over 15, floored at 0.25: block 6, sky 0 gives 0.4, and complete darkness
     * gives 0.25.
     */
    private static float lightFactor(ClientLevel level, FireDustParticle particle) {
        if (level == null) {
            return 1.0F;
        }
        BlockPos pos = BlockPos.containing(particle.x, particle.y, particle.z);
        int packedLight = LightCoordsUtil.getLightCoords(level, pos);
        int blockLight = LightCoordsUtil.block(packedLight);
        int skyLight = LightCoordsUtil.sky(packedLight);
        float block = blockLight / 15.0F;
        float sky = skyLight / 15.0F;
        return Mth.clamp(Math.max(block, sky), 0.25F, 1.0F);
    }

    /**
     * Fades in over the first fadeSeconds and out over the last fadeSeconds of life; a fadeSeconds
     * of 0 disables both. If the lifetime is shorter than two fade spans, the two ramps overlap
     * and the peak stays below 1.
     */
    private static float fade(float progress, double age, double lifetime, float fadeSeconds) {
        if (fadeSeconds <= 0.0F) {
            return 1.0F;
        }
        float in = smoothStep((float) (age / Math.max(0.001, fadeSeconds)));
        float out = smoothStep((float) ((lifetime - age) / Math.max(0.001, fadeSeconds)));
        return Mth.clamp(in * out, 0.0F, 1.0F);
    }

    /**
     * Fades out particles close to the camera: at distance 2 with nearFade 4, t is 0.5 and the
     * factor is 0.5; at nearFade or beyond it is 1. A nearFade of 0 disables the fade.
     */
    private static float nearFadeFactor(float cameraDistance, float nearFade) {
        if (nearFade <= 0.0F) {
            return 1.0F;
        }
        float t = cameraDistance / nearFade;
        return smoothStep(t);
    }

    /**
     * Cubic ease 3t² − 2t³ on the input clamped to 0..1, so values outside that range return 0 or
     * 1.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Returns 1 ± variation, floored at 0.05 so no particle stops entirely: variation 1 gives 0.05
     * to 2.0.
     */
    private static double speedMultiplier(double variation) {
        if (variation <= 0.0) {
            return 1.0;
        }
        return Math.max(0.05, 1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * variation);
    }

    /**
     * Uses the same progress threshold as the batch loop, which skips any particle whose progress
     * has reached 1.
     */
    private static void removeExpired(long now) {
        PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F);
    }

    /**
     * Clears particles and spawn credit; zeroing lastLevelIdentity forces the next active tick to
     * record the current level again.
     */
    private static void reset() {
        PARTICLES.clear();
        lastLevelIdentity = 0;
        smallSpawnAccumulator = 0.0;
        largeSpawnAccumulator = 0.0;
    }

    /**
     * Immutable snapshot of a particle at spawn. Its per-frame position, age and rotation are
     * always derived from createdNanos and a supplied time.
     */
    private record FireDustParticle(double x, double y, double z,
                                    double vx, double vy, double vz,
                                    float size, float opacity, int textureIndex,
                                    int color, long createdNanos, long lifetimeNanos,
                                    double wiggleX, double wiggleZ, float wigglePhase,
                                    float wiggleAmplitude, float wiggleFrequency,
                                    float rotation, float rotationSpeed, boolean emissive) {
        /**
         * Fraction of the lifetime elapsed, clamped to 0..1. Example: 1.5 s after creation with a
         * 3 s lifetime gives 0.5.
         */
        float progress(long now) {
            return Mth.clamp((float) (now - createdNanos) / lifetimeNanos, 0.0F, 1.0F);
        }

        /**
         * Derived from the clamped progress, so the age never exceeds the lifetime.
         */
        double ageSeconds(float progress) {
            return progress * lifetimeSeconds();
        }

        double lifetimeSeconds() {
            return lifetimeNanos / 1_000_000_000.0;
        }

        /**
         * Repeats appendParticle's position formula; if either copy changes without the other, the
         * sort order no longer matches the drawn positions.
         */
        double distanceSquared(Vec3 cameraPos, long now) {
            float progress = progress(now);
            double age = ageSeconds(progress);
            double renderX = x + vx * age;
            double renderY = y + vy * age;
            double renderZ = z + vz * age;
            if (wiggleAmplitude > 0.0F && wiggleFrequency > 0.0F) {
                double wiggle = wiggleAmplitude * NetherStormFireDustRenderer.smoothStep(progress)
                        * Math.sin(wigglePhase + age * wiggleFrequency * Math.PI * 2.0);
                renderX += wiggleX * wiggle;
                renderZ += wiggleZ * wiggle;
            }
            return TransparencySorting.distanceSquared(cameraPos, renderX, renderY, renderZ);
        }
    }

    /**
     * Colour channels already scaled and clamped to 0..255, ready for setColor.
     */
    private record ColorChannels(int red, int green, int blue, int alpha) {
    }
}
