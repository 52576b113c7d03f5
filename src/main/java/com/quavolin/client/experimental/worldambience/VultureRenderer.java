/*
 * Simulates and draws ambient birds that circle a point high above the overworld surface in
 * daytime fair weather, then leave along their last heading and shrink away. tick advances the
 * shared static list VULTURES once per client tick: it resets on a world change, moves each bird,
 * trims natural birds to the cap and spawns a new one after a cooldown, while spawnForced and
 * despawnAll add or clear birds directly. render reads the same list each frame, sorts it back to
 * front and builds three textured quads per visible bird (two hinged wings and a body) from
 * interpolated state. It submits them in one indexed draw through its own alpha-blended pipeline.
 * Forced birds skip the enable switches, the cap and removal by distance, but still orbit, fly off
 * and get removed like natural ones.
 */
package com.quavolin.client.experimental.worldambience;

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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class VultureRenderer {
    /**
     * Standard alpha blending; the per-vertex alpha from appendVulture drives fade-in and
     * fade-out.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/particle/world_ambience/vulture/vulture_01.png");
    /**
     * The depth test runs but depth is not written, so overlapping translucent birds do not hide
     * one another and draw order comes from the back-to-front sort in render; culling is off so
     * quads also show from below.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_vulture"))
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
     * Shared by spawn placement and every new bird's random orbit parameters.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Holds natural and forced birds together; list order matters because removeLastNatural drops
     * the newest natural bird first.
     */
    private static final List<Vulture> VULTURES = new ArrayList<>();

    /**
     * Ticks left before the next spawn attempt; zero means try on the next eligible tick.
     */
    private static int spawnCooldown;
    /**
     * Identity hash of the last ClientLevel seen by tick; reset sets it to zero so the next tick
     * records the current level again.
     */
    private static int lastLevelIdentity;
    /**
     * Makes render log only its first draw failure instead of one per frame.
     */
    private static boolean loggedRenderFailure;

    private VultureRenderer() {
    }

    /**
     * Adds a forced bird whose orbit centre lies ahead of the player and above them, and returns
     * false only when there is no level or player. Example: orbit radius 40 gives a spawn distance
     * of max(18, 34) = 34 blocks; radius 10 gives the floor of 18.
     */
    public static boolean spawnForced(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            return false;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            config = ExperimentalConfig.defaults();
        }
        Vec3 look = client.player.getLookAngle();
        // Normalises the look vector in the horizontal plane; when looking almost straight up or
        // down the fallback direction is +Z.
        double horizontal = Math.sqrt(look.x() * look.x() + look.z() * look.z());
        double dx = horizontal > 0.001 ? look.x() / horizontal : 0.0;
        double dz = horizontal > 0.001 ? look.z() / horizontal : 1.0;
        double radius = Mth.clamp(config.worldAmbienceVultureOrbitRadius, 6.0, 64.0);
        double spawnDistance = Math.max(18.0, radius * 0.85);
        double height = Mth.clamp(config.worldAmbienceVultureFlightHeight, 10.0, 120.0);
        Vulture forcedVulture = new Vulture(
                client.player.getX() + dx * spawnDistance,
                client.player.getY() + height,
                client.player.getZ() + dz * spawnDistance,
                config,
                true);
        VULTURES.add(forcedVulture);
        return true;
    }

    /**
     * Counts forced birds too, and clears the cooldown so natural spawning may try again at once.
     */
    public static int despawnAll() {
        int removed = VULTURES.size();
        VULTURES.clear();
        spawnCooldown = 0;
        return removed;
    }

    /**
     * Order per tick: handle a missing world, pause, or world change, then move birds, trim to the
     * cap, and only then consider spawning.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            reset();
            return;
        }
        // While paused nothing moves, so previous and current positions stay as they were and
        // rendering stays still.
        if (client.isPaused()) {
            return;
        }
        ClientLevel level = client.level;
        // A new ClientLevel object, such as after changing dimension or server, drops every bird,
        // forced ones included.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            // Without a config all birds go, unlike the disabled path below, which keeps forced
            // ones.
            VULTURES.clear();
            spawnCooldown = 0;
            return;
        }

        boolean canRun = config.enabled
                && config.worldAmbienceVulturesEnabled
                && level.dimension().equals(Level.OVERWORLD);
        if (!canRun) {
            // Disabled or outside the overworld: natural birds vanish at once, forced birds keep
            // flying until they finish.
            VULTURES.removeIf(vulture -> !vulture.forced);
            spawnCooldown = 0;
        }

        tickVultures(client.player, config);

        // The cap is clamped to 0..8; lowering it from 5 to 2 removes the three most recently
        // added natural birds.
        int cap = Mth.clamp(config.worldAmbienceVultureCap, 0, 8);
        while (naturalCount() > cap) {
            removeLastNatural();
        }
        // Spawning also waits for daytime with low rain and thunder, and while it waits the
        // cooldown does not count down.
        if (!canRun || cap <= 0 || naturalCount() >= cap || !isSoaringWeather(level)) {
            return;
        }
        if (spawnCooldown > 0) {
            spawnCooldown--;
            return;
        }
        // A successful trySpawn sets its own cooldown; after 18 failed placements it retries in 80
        // ticks, four seconds at 20 ticks per second.
        if (!trySpawn(level, client.player, config)) {
            spawnCooldown = 80;
        }
    }

    /**
     * Draws every bird in VULTURES in one pass, provided the main target, the texture and the
     * config are available.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || VULTURES.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null
                || client.gameRenderer == null
                || client.getTextureManager() == null) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Draws when the feature is enabled, or when it is disabled but at least one forced bird
        // exists.
        if (config == null || (!config.enabled || !config.worldAmbienceVulturesEnabled) && !hasForced()) {
            return;
        }
        RenderTarget target = client.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }
        AbstractTexture texture = client.getTextureManager().getTexture(TEXTURE);
        if (texture == null || texture.getTextureView() == null) {
            return;
        }

        // Uses the same interpolation factor for sorting, culling and geometry so the three agree
        // within a frame.
        float partialTick = Mth.clamp(client.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        Camera camera = client.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // Render distance is clamped to 32..256; for example 128 hides birds beyond 128 blocks
        // from the camera, while tickVultures removes natural ones only beyond 172.8 blocks from
        // the player.
        double renderDistance = Mth.clamp(config.worldAmbienceVultureRenderDistance, 32.0, 256.0);
        double renderDistanceSq = renderDistance * renderDistance;
        // Sorting far to near is what makes blending correct here, since the pipeline does not
        // write depth.
        TransparencySorting.backToFront(VULTURES, vulture -> vulture.distanceToSqr(cameraPos, partialTick));

        BufferBuilder builder = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int quads = 0;
        for (Vulture vulture : VULTURES) {
            if (vulture.distanceToSqr(cameraPos, partialTick) <= renderDistanceSq) {
                quads += appendVulture(builder, cameraPos, vulture, partialTick, config);
            }
        }
        // When every bird was culled or fully transparent, the builder is still finished and any
        // mesh closed before returning.
        if (quads <= 0) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                mesh.close();
            }
            return;
        }
        MeshData mesh = null;
        // A draw failure is logged once and swallowed; the finally block closes the mesh on every
        // path.
        try {
            mesh = builder.build();
            if (mesh != null) {
                drawMesh(target, mesh, texture);
            }
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine ambient vultures", exception);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Ticks every bird, then removes it once it has finished flying away, or when it is natural
     * and farther than 1.35 times the render distance from the player.
     */
    private static void tickVultures(LocalPlayer player, ExperimentalConfig config) {
        double removeDistance = Mth.clamp(config.worldAmbienceVultureRenderDistance, 32.0, 256.0) * 1.35;
        double removeDistanceSq = removeDistance * removeDistance;
        Iterator<Vulture> iterator = VULTURES.iterator();
        while (iterator.hasNext()) {
            Vulture vulture = iterator.next();
            vulture.tick(config);
            if (vulture.removed || !vulture.forced && player.distanceToSqr(vulture.x, vulture.y, vulture.z) > removeDistanceSq) {
                iterator.remove();
            }
        }
    }

    /**
     * Tries up to 18 random horizontal spots around the player and places at most one natural bird
     * over the first spot that has a loaded, in-range surface, an enabled biome profile and no
     * orbit centre nearby.
     */
    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double min = Mth.clamp(config.worldAmbienceVultureSpawnRange, 16.0, 192.0);
        // The minimum distance never exceeds the spawn range, so the ring is never inverted.
        double minDistance = Math.min(min, Mth.clamp(config.worldAmbienceVultureMinDistance, 0.0, 128.0));
        for (int attempt = 0; attempt < 18; attempt++) {
            // The square root spreads points evenly by area rather than bunching them at the inner
            // edge. Example: range 96 and minimum 32 with a random value of 0.25 give 32 + 0.5 *
            // 64 = 64 blocks.
            double distance = minDistance + Math.sqrt(RANDOM.nextDouble()) * Math.max(1.0, min - minDistance);
            double angle = RANDOM.nextDouble() * 6.2831854820251465;
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            // The heightmap gives the first free Y above the surface ignoring leaves; the block
            // below it is used for chunk and biome lookups.
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos surface = new BlockPos(x, surfaceY - 1, z);
            // Rejects spots at the world bottom, within four blocks of the top, or in an unloaded
            // chunk.
            if (surfaceY <= level.getMinY() || surfaceY >= level.getMaxY() - 4 || !level.hasChunkAt(surface)) {
                continue;
            }
            // An unregistered biome yields an empty key string, which is still passed to the
            // profile lookup.
            String biome = level.getBiome(surface).unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("");
            ExperimentalConfig.WorldAmbienceVultureProfile profile = config.resolvedWorldAmbienceVultureProfile(biome);
            if (!profile.enabled || profile.frequency <= 0.0) {
                continue;
            }
            double orbitRadius = Mth.clamp(config.worldAmbienceVultureOrbitRadius, 6.0, 64.0);
            // Keeps new orbit centres at least 1.4 orbit radii apart from any existing centre;
            // radius 24 requires 33.6 blocks.
            if (hasNearbyOrbit(x, z, orbitRadius * 1.4)) {
                continue;
            }
            double height = Mth.clamp(config.worldAmbienceVultureFlightHeight, 10.0, 120.0);
            // Flight height is the surface plus the configured height with up to 4 blocks of
            // jitter either way, capped six blocks under the world top.
            double flightY = Math.min(level.getMaxY() - 6.0, surfaceY + height + (RANDOM.nextDouble() - 0.5) * 8.0);
            VULTURES.add(new Vulture(x + 0.5, flightY, z + 0.5, config, false));
            spawnCooldown = nextSpawnCooldown(config, profile.frequency);
            return true;
        }
        return false;
    }

    /**
     * Compares horizontal distance between orbit centres, not the birds' current positions.
     */
    private static boolean hasNearbyOrbit(double x, double z, double minimumDistance) {
        double minimumSq = minimumDistance * minimumDistance;
        for (Vulture vulture : VULTURES) {
            double dx = vulture.centerX - x;
            double dz = vulture.centerZ - z;
            if (dx * dx + dz * dz < minimumSq) {
                return true;
            }
        }
        return false;
    }

    private static int naturalCount() {
        int count = 0;
        for (Vulture vulture : VULTURES) {
            if (!vulture.forced) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans from the end so the newest natural bird goes first and forced birds stay.
     */
    private static void removeLastNatural() {
        for (int i = VULTURES.size() - 1; i >= 0; i--) {
            if (!VULTURES.get(i).forced) {
                VULTURES.remove(i);
                return;
            }
        }
    }

    private static boolean hasForced() {
        for (Vulture vulture : VULTURES) {
            if (vulture.forced) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 60 to 180 seconds with a random value of 0.5 gives 120 s; at frequency 2 that is
     * 120 * 20 / 2 = 1200 ticks. Frequency is floored at 0.05 and the result is at least 20 ticks.
     */
    private static int nextSpawnCooldown(ExperimentalConfig config, double frequency) {
        double min = Mth.clamp(config.worldAmbienceVultureMinSeconds, 5.0, 900.0);
        double max = Math.max(min, Mth.clamp(config.worldAmbienceVultureMaxSeconds, 5.0, 900.0));
        double seconds = min + RANDOM.nextDouble() * (max - min);
        return Math.max(20, Mth.floor(seconds * 20.0 / Math.max(0.05, frequency)));
    }

    private static boolean isSoaringWeather(ClientLevel level) {
        // floorMod keeps the time of day in 0..23999 even for negative clock values; birds appear
        // between 500 and 12500 only.
        long day = Math.floorMod(level.getOverworldClockTime(), 24_000L);
        return day >= 500L
                && day <= 12_500L
                && level.getRainLevel(1.0F) < 0.35F
                && level.getThunderLevel(1.0F) < 0.2F;
    }

    /**
     * Adds the bird's three quads and returns 3, or returns 0 without adding anything when it is
     * nearly invisible.
     */
    private static int appendVulture(BufferBuilder builder, Vec3 cameraPos, Vulture vulture, float partialTick, ExperimentalConfig config) {
        double x = Mth.lerp(partialTick, vulture.previousX, vulture.x);
        double y = Mth.lerp(partialTick, vulture.previousY, vulture.y);
        double z = Mth.lerp(partialTick, vulture.previousZ, vulture.z);
        float alpha = vulture.alpha(partialTick);
        if (alpha <= 0.002F) {
            return 0;
        }

        double size = Mth.clamp(config.worldAmbienceVultureSize, 0.5, 8.0);
        double squash = vulture.squash(partialTick);
        // At full squash the width shrinks to 8% and the length to 48%, so the bird collapses as
        // it fades.
        double lateralScale = 1.0 - 0.92 * squash;
        double forwardScale = 1.0 - 0.52 * squash;
        double forwardX = vulture.headingX;
        double forwardZ = vulture.headingZ;
        // Right is the heading turned a quarter turn in the horizontal plane; the heading is a
        // unit vector, so the basis stays orthonormal.
        double rightX = forwardZ;
        double rightZ = -forwardX;
        // Banking rolls the right and up axes about the forward axis and flattens out as the bird
        // squashes.
        double roll = Math.toRadians(vulture.bankDegrees(config) * (1.0 - squash));
        double cosRoll = Math.cos(roll);
        double sinRoll = Math.sin(roll);
        Basis basis = new Basis(
                rightX * cosRoll, sinRoll, rightZ * cosRoll,
                -rightX * sinRoll, cosRoll, -rightZ * sinRoll,
                forwardX, 0.0, forwardZ);
        // Each texture pixel becomes size/30 blocks; size 3 gives 0.1, making the 32-pixel
        // wingspan 3.2 blocks.
        ModelPose pose = new ModelPose(x, y, z, size / 30.0, lateralScale, forwardScale, Math.toRadians(vulture.interpolatedWingAngle(partialTick)), basis);

        // White vertex colour with alpha in the top byte; alpha 0.5 rounds to 128, giving
        // 0x80FFFFFF.
        int color = (Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24) | 0xFFFFFF;
        // Texture columns 0..15 and 17..32 are the wings and 13..19 the body, all over rows
        // 11..30; the body overlaps the wing roots.
        appendWing(builder, cameraPos, pose, 0.0, 15.0, 11.0, 30.0, -1.0, color);
        appendWing(builder, cameraPos, pose, 17.0, 32.0, 11.0, 30.0, 1.0, color);
        appendBody(builder, cameraPos, pose, 13.0, 19.0, 11.0, 30.0, color);
        return 3;
    }

    private static void appendWing(BufferBuilder builder, Vec3 cameraPos, ModelPose pose, double x0, double x1, double y0, double y1, double direction, int color) {
        // Each wing rotates about its inner texture column, 15 for the left and 17 for the right.
        double hingeX = direction < 0.0 ? 15.0 : 17.0;
        Point topLeft = pose.wingPoint(x0, y1, hingeX, direction);
        Point bottomLeft = pose.wingPoint(x0, y0, hingeX, direction);
        Point bottomRight = pose.wingPoint(x1, y0, hingeX, direction);
        Point topRight = pose.wingPoint(x1, y1, hingeX, direction);
        appendQuad(builder, cameraPos, topLeft, bottomLeft, bottomRight, topRight,
                (float) (x0 / 32.0), (float) (y0 / 32.0), (float) (x1 / 32.0), (float) (y1 / 32.0), color);
    }

    private static void appendBody(BufferBuilder builder, Vec3 cameraPos, ModelPose pose, double x0, double x1, double y0, double y1, int color) {
        Point topLeft = pose.bodyPoint(x0, y1);
        Point bottomLeft = pose.bodyPoint(x0, y0);
        Point bottomRight = pose.bodyPoint(x1, y0);
        Point topRight = pose.bodyPoint(x1, y1);
        appendQuad(builder, cameraPos, topLeft, bottomLeft, bottomRight, topRight,
                (float) (x0 / 32.0), (float) (y0 / 32.0), (float) (x1 / 32.0), (float) (y1 / 32.0), color);
    }

    /**
     * Each corner's UV equals its own texture pixel divided by 32, since top holds y0/32 and the
     * top-left corner sits at row y1.
     */
    private static void appendQuad(BufferBuilder builder, Vec3 cameraPos, Point topLeft, Point bottomLeft, Point bottomRight, Point topRight, float left, float top, float right, float bottom, int color) {
        vertex(builder, cameraPos, topLeft, left, bottom, color);
        vertex(builder, cameraPos, bottomLeft, left, top, color);
        vertex(builder, cameraPos, bottomRight, right, top, color);
        vertex(builder, cameraPos, topRight, right, bottom, color);
    }

    /**
     * Positions are made camera-relative before the float cast, which keeps precision far from the
     * world origin.
     */
    private static void vertex(BufferBuilder builder, Vec3 cameraPos, Point point, float u, float v, int color) {
        VertexConsumer vertex = builder.addVertex(
                (float) (point.x - cameraPos.x()),
                (float) (point.y - cameraPos.y()),
                (float) (point.z - cameraPos.z()));
        vertex.setUv(u, v);
        vertex.setColor(color);
    }

    /**
     * Uploads the mesh and draws it into the main colour and depth targets without clearing
     * either.
     */
    private static void drawMesh(RenderTarget target, MeshData mesh, AbstractTexture texture) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }
        GpuBuffer vertexBuffer = TransientMeshArena.upload("ambient_vultures", mesh.vertexBuffer());
        // Quads are drawn through a shared sequential index buffer sized to this mesh's index
        // count.
        RenderSystem.AutoStorageIndexBuffer indexBufferCache = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indexBufferCache.getBuffer(indexCount);
        // Current model-view matrix, white colour modulator, zero offset and identity texture
        // matrix, because vertices already carry camera-relative world positions.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f()
        );
        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(() -> "shine_ambient_vultures", colorAttachment, Optional.empty(), depthAttachment, OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.setUniform("Fog", RenderSystem.getShaderFog());
            // Nearest filtering with clamp to edge keeps the pixel-art edges sharp and stops UVs
            // at the texture border from wrapping.
            pass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setVertexBuffer(0, vertexBuffer.slice());
            pass.setIndexBuffer(indexBuffer, indexBufferCache.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    private static void reset() {
        VULTURES.clear();
        spawnCooldown = 0;
        lastLevelIdentity = 0;
    }

    /**
     * 3x² − 2x³ on input clamped to 0..1; 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static double smoothstep(double value) {
        double x = Mth.clamp(value, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * One bird: it orbits a fixed centre until it has turned orbitRadians in total, then flies
     * straight along its last tangent and is marked removed after flyAwayTicks.
     */
    private static final class Vulture {
        private final boolean forced;
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        /**
         * The configured orbit radius randomised to 88%..112%.
         */
        private final double radius;
        /**
         * +1 or −1, setting the orbit direction and the sign of the bank.
         */
        private final double turn;
        /**
         * Total orbit angle before leaving; 1.5 configured circles is 3π.
         */
        private final double orbitRadians;
        private final int flyAwayTicks;
        /**
         * Never longer than flyAwayTicks, so shrinking happens within the fly-away phase.
         */
        private final int squishTicks;
        private final double bobPhase;

        private double angle;
        private double traveledRadians;
        private double x;
        private double y;
        private double z;
        /**
         * Values from the previous tick, used with partialTick for smooth motion between ticks.
         */
        private double previousX;
        private double previousY;
        private double previousZ;
        /**
         * Unit horizontal direction of travel; frozen once the bird starts flying away.
         */
        private double headingX;
        private double headingZ;
        private double flySpeed;
        private int age;
        private int flyAge;
        private boolean flyingAway;
        private boolean removed;
        private boolean flapping;
        /**
         * Fraction of flaps done in the current burst; it rises by one per flap.
         */
        private double flapCycle;
        private int glideTicks;
        private double wingAngle;
        private double previousWingAngle;
        /**
         * The wing angle follows a damped spring toward the target angle that tickWings sets.
         */
        private double wingVelocity;

        /**
         * Places the bird on its orbit right away and copies that position into the previous
         * fields, so the first frame does not interpolate from the origin.
         */
        private Vulture(double centerX, double centerY, double centerZ, ExperimentalConfig config, boolean forced) {
            this.forced = forced;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.radius = Mth.clamp(config.worldAmbienceVultureOrbitRadius, 6.0, 64.0) * (0.88 + RANDOM.nextDouble() * 0.24);
            this.turn = RANDOM.nextBoolean() ? 1.0 : -1.0;
            this.orbitRadians = 6.2831854820251465 * Mth.clamp(config.worldAmbienceVultureOrbitCircles, 0.25, 4.0);
            this.flyAwayTicks = Math.max(1, Mth.floor(config.worldAmbienceVultureFlyAwaySeconds * 20.0));
            this.squishTicks = Math.min(flyAwayTicks, Math.max(1, Mth.floor(config.worldAmbienceVultureSquishSeconds * 20.0)));
            this.angle = RANDOM.nextDouble() * 6.2831854820251465;
            this.bobPhase = RANDOM.nextDouble() * 6.2831854820251465;
            this.glideTicks = Mth.floor(RANDOM.nextDouble() * 30.0);
            updateOrbitPosition(config);
            previousX = x;
            previousY = y;
            previousZ = z;
        }

        /**
         * Example: orbit speed 0.3 advances 0.015 rad per tick, so one full circle takes about 419
         * ticks. On leaving, the speed carries on from the tangential speed, radius × 0.015, with
         * a floor of 0.18 blocks per tick, and the bird climbs 0.025 + 0.025 × speed each tick.
         */
        private void tick(ExperimentalConfig config) {
            previousX = x;
            previousY = y;
            previousZ = z;
            previousWingAngle = wingAngle;
            age++;
            if (!flyingAway) {
                double delta = turn * Mth.clamp(config.worldAmbienceVultureOrbitSpeed, 0.03, 0.75) / 20.0;
                angle += delta;
                traveledRadians += Math.abs(delta);
                updateOrbitPosition(config);
                if (traveledRadians >= orbitRadians) {
                    flyingAway = true;
                    flySpeed = Math.max(0.18, radius * Math.abs(delta));
                }
            } else {
                flyAge++;
                x += headingX * flySpeed;
                z += headingZ * flySpeed;
                y += 0.025 + flySpeed * 0.025;
                if (flyAge >= flyAwayTicks) {
                    removed = true;
                }
            }
            tickWings(config);
        }

        /**
         * The heading is the derivative of the orbit point, (−sin, cos) times turn, so it is
         * tangent in the travel direction; Y bobs by up to 0.45 blocks.
         */
        private void updateOrbitPosition(ExperimentalConfig config) {
            x = centerX + Math.cos(angle) * radius;
            z = centerZ + Math.sin(angle) * radius;
            y = centerY + Math.sin(age * 0.055 + bobPhase) * 0.45;
            headingX = -Math.sin(angle) * turn;
            headingZ = Math.cos(angle) * turn;
        }

        /**
         * Cycles between gliding and flap bursts. Each flap eases down to −strength in its first
         * half, then back up, overshooting to +0.12 × strength; at 30 degrees a flap ends aiming
         * at 3.6. When the burst count is reached the target returns to 0 and a new glide starts.
         */
        private void tickWings(ExperimentalConfig config) {
            double desired = 0.0;
            if (flapping) {
                double speed = Mth.clamp(config.worldAmbienceVultureFlapSpeed, 0.2, 4.0);
                // At flap speed 1, a flap takes about 14.8 ticks.
                flapCycle += speed * 1.35 / 20.0;
                double phase = flapCycle - Math.floor(flapCycle);
                double strength = Mth.clamp(config.worldAmbienceVultureFlapDegrees, 5.0, 60.0);
                if (phase < 0.5) {
                    desired = -strength * smoothstep(phase * 2.0);
                } else {
                    desired = -strength + strength * 1.12 * smoothstep((phase - 0.5) * 2.0);
                }
                if (flapCycle >= Mth.clamp(config.worldAmbienceVultureFlapsPerBurst, 1, 5)) {
                    flapping = false;
                    flapCycle = 0.0;
                    glideTicks = nextGlideTicks(config);
                    desired = 0.0;
                }
            } else if (glideTicks > 0) {
                glideTicks--;
            } else {
                flapping = true;
            }
            // The spring pulls toward the target by 0.22 of the gap and keeps 72% of its velocity,
            // so the wings lag and ease instead of snapping.
            wingVelocity += (desired - wingAngle) * 0.22;
            wingVelocity *= 0.72;
            wingAngle += wingVelocity;
        }

        /**
         * Example: a glide of 2..6 s with a random value of 0.5 gives 4 s, or 80 ticks.
         */
        private static int nextGlideTicks(ExperimentalConfig config) {
            double min = Mth.clamp(config.worldAmbienceVultureGlideMinSeconds, 1.0, 20.0);
            double max = Math.max(min, Mth.clamp(config.worldAmbienceVultureGlideMaxSeconds, 1.0, 20.0));
            return Mth.floor((min + RANDOM.nextDouble() * (max - min)) * 20.0);
        }

        private float alpha(float partialTick) {
            // Fades in over the first 20 ticks after the first tick; age 11 at partialTick 0 gives
            // smoothstep(0.5) = 0.5. The result is then multiplied by the fade-out from squash.
            double fadeIn = smoothstep((age - 1.0 + partialTick) / 20.0);
            return (float) Mth.clamp(fadeIn * (1.0 - squash(partialTick)), 0.0, 1.0);
        }

        /**
         * Zero while orbiting; during fly-away it stays zero until the last squishTicks, then
         * eases to 1. Example: 100 fly-away ticks with 40 squish ticks start at 60, and flyAge 80
         * gives 0.5.
         */
        private double squash(float partialTick) {
            if (!flyingAway) {
                return 0.0;
            }
            double start = flyAwayTicks - squishTicks;
            return smoothstep((flyAge + partialTick - start) / Math.max(1.0, squishTicks));
        }

        /**
         * Banks into the turn while orbiting and levels out linearly over the first 30 fly-away
         * ticks; half the bank remains at flyAge 15.
         */
        private double bankDegrees(ExperimentalConfig config) {
            double bank = Mth.clamp(config.worldAmbienceVultureBankDegrees, 0.0, 35.0);
            if (!flyingAway) {
                return turn * bank;
            }
            return turn * bank * Math.max(0.0, 1.0 - flyAge / 30.0);
        }

        private double interpolatedWingAngle(float partialTick) {
            return Mth.lerp(partialTick, previousWingAngle, wingAngle);
        }

        /**
         * Squared distance from the camera to the interpolated position, used by both the sort and
         * the cull so they match.
         */
        private double distanceToSqr(Vec3 cameraPos, float partialTick) {
            double px = Mth.lerp(partialTick, previousX, x);
            double py = Mth.lerp(partialTick, previousY, y);
            double pz = Mth.lerp(partialTick, previousZ, z);
            double dx = px - cameraPos.x();
            double dy = py - cameraPos.y();
            double dz = pz - cameraPos.z();
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Maps texture-pixel coordinates to world positions: column 16 is the bird's centreline, and
     * lower rows lie farther forward. Row 11 is 5 pixels ahead of centre and row 30 is 14 behind.
     */
    private record ModelPose(double x, double y, double z, double pixelScale, double lateralScale, double forwardScale, double wingAngle, Basis basis) {
        private Point bodyPoint(double px, double py) {
            double lateral = (px - 16.0) * pixelScale * lateralScale;
            double forward = (16.0 - py) * pixelScale * forwardScale;
            return transform(lateral, 0.0, forward);
        }

        /**
         * Rotates the part of a wing outboard of its hinge by wingAngle. Both wings use the
         * absolute span, so a negative angle lowers both tips together. The extra 0.006 lifts the
         * wings slightly off the body's plane where they overlap.
         */
        private Point wingPoint(double px, double py, double hingePx, double direction) {
            double hingeDistance = (hingePx - 16.0) * pixelScale * lateralScale;
            double spanDistance = (px - hingePx) * pixelScale * lateralScale;
            double forward = (16.0 - py) * pixelScale * forwardScale;
            double localUp = Math.abs(spanDistance) * Math.sin(wingAngle) + 0.006;
            double lateral = hingeDistance + spanDistance * Math.cos(wingAngle);
            return transform(lateral, localUp, forward);
        }

        /**
         * Combines the three basis axes weighted by the local offsets, around the bird's position.
         */
        private Point transform(double lateral, double up, double forward) {
            return new Point(
                    x + basis.rightX * lateral + basis.upX * up + basis.forwardX * forward,
                    y + basis.rightY * lateral + basis.upY * up + basis.forwardY * forward,
                    z + basis.rightZ * lateral + basis.upZ * up + basis.forwardZ * forward);
        }
    }

    /**
     * Right, up and forward unit axes of a bird in world space.
     */
    private record Basis(double rightX, double rightY, double rightZ, double upX, double upY, double upZ, double forwardX, double forwardY, double forwardZ) {
    }

    private record Point(double x, double y, double z) {
    }
}
