/*
 * Spawns, simulates and draws drifting algae patches on open water in the overworld near the local
 * player. tick runs once per client tick and keeps the shared static state: PATCHES, the spawn
 * accumulator and the last level identity. It clears that state when the level changes or the
 * feature is off. Otherwise it advances every AlgaePatch (surface following, contact holes, wind
 * waves, drift with friction) and then spawns new patches from a fractional budget. render reads
 * the same list later in the frame, sorts it back to front, meshes each patch as a grid of
 * camera-relative quads, and draws the mesh with a dedicated alpha-blended pipeline.
 */
package com.quavolin.client.experimental.algae;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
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

import java.awt.Color;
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
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Static-only holder; the private constructor below prevents instances, so all state lives in the
 * static fields.
 */
public final class SurfaceAlgaeFlecksRenderer {
    /**
     * Plain straight-alpha blending, so per-vertex alpha decides how strongly a fleck tints the
     * water behind it.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier LIT_POSITION_COLOR_SHADER = Identifier.fromNamespaceAndPath("shine", "core/reactive_water");
    /**
     * Position/color/lightmap quads drawn with the same shader for both stages. The depth test
     * runs but depth writes are off, so overlapping patches do not hide each other and draw order
     * matters. Culling is disabled, so both faces of each quad are drawn.
     */
    private static final RenderPipeline ALGAE_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/surface_algae_flecks"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
            .withVertexShader(LIT_POSITION_COLOR_SHADER)
            .withFragmentShader(LIT_POSITION_COLOR_SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_LIGHTMAP)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build()
    );

    /**
     * One shared generator for spawn search, jitter inside a block, patch seeds, sizes and colors.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Live patches. tick prunes and appends to this list, and render reorders it in place when
     * sorting by distance.
     */
    private static final List<AlgaePatch> PATCHES = new ArrayList<>();
    /**
     * Height placed above the fluid surface for the quads. Every block lookup subtracts it again,
     * so a patch's y maps back into its own water block.
     */
    private static final double SURFACE_OFFSET = 0.043D;
    /**
     * Accumulator gain per tick per unit of density. For example, density 4 adds 0.18 per tick,
     * which is about one spawn every 5.6 ticks.
     */
    private static final double BASE_SPAWN_RATE = 0.045D;
    /**
     * Extra reach for bodies that report a water interaction.
     */
    private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.4D;
    /**
     * Vertical tolerance handed to isNearLevel for bodies that are not in water.
     */
    private static final double PLAYER_LEVEL_TOLERANCE = 0.95D;
    /**
     * Cells per axis of each patch mesh, so one patch emits at most 11 × 11 = 121 quads.
     */
    private static final int PATCH_GRID = 11;
    /**
     * Once this many holes exist, the oldest-added hole is dropped before a new one is added.
     */
    private static final int MAX_HOLES_PER_PATCH = 24;
    /**
     * Ticks a patch's cached light value stays valid while the patch stays in the same block.
     */
    private static final long LIGHT_REFRESH_TICKS = 20L;
    /**
     * Fractional spawn budget: each whole unit allows one spawn attempt. It is capped at twice the
     * per-tick spawn limit.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the level seen last tick; a change means a different ClientLevel object and
     * triggers a clear.
     */
    private static int lastLevelIdentity;
    /**
     * Set after the first render failure, so later failures are swallowed without logging.
     */
    private static boolean loggedRenderFailure;

    private SurfaceAlgaeFlecksRenderer() {
    }

    /**
     * Missing client objects wipe everything. Pausing freezes patches without clearing them.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // Comparing identity hashes detects a new ClientLevel instance without keeping a reference
        // to the old one.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            PATCHES.clear();
            spawnAccumulator = 0.0D;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Disabling the feature or leaving the overworld drops all patches, but keeps
        // lastLevelIdentity so returning does not clear twice.
        if (config == null || !config.enabled || !config.algaeFlecksEnabled || !level.dimension().equals(Level.OVERWORLD)) {
            PATCHES.clear();
            spawnAccumulator = 0.0D;
            return;
        }

        // Ticking first prunes dead patches, so the cap check in spawnPatches sees the current
        // count. Patches spawned here are first ticked on the next call.
        tickPatches(level, minecraft.player, config);
        spawnPatches(level, minecraft.player, config);
    }

    /**
     * Does nothing when no patches exist or the feature is off at draw time. render only reorders
     * PATCHES and never adds or removes patches.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || PATCHES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.algaeFlecksEnabled) {
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        // Clamped so every lerp stays between a patch's previous and current tick values.
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // Sorted farthest first by squared distance to each patch center. Depth writes are off, so
        // alpha blending only composites correctly in this order.
        TransparencySorting.backToFront(PATCHES, patch -> TransparencySorting.distanceSquared(cameraPos, patch.x, patch.y, patch.z));

        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR_LIGHTMAP);
        int quadCount = 0;
        for (AlgaePatch patch : PATCHES) {
            quadCount += appendPatch(minecraft.level, buffer, patch, cameraPos, partialTick, config);
        }
        // With no quads, the builder is still built and the result closed to release it before
        // returning.
        if (quadCount <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }

        // The finally block closes the mesh even when drawing throws; the failure itself is logged
        // only once.
        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawMesh(mesh, target);
            }
        } catch (RuntimeException e) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render procedural surface algae", e);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * A zero identity makes the next tick with a level take the level-change branch.
     */
    private static void reset() {
        PATCHES.clear();
        spawnAccumulator = 0.0D;
        lastLevelIdentity = 0;
    }

    /**
     * Drops a patch when it flags itself removed, outlives its lifetime, or gets too far from the
     * player.
     */
    private static void tickPatches(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // Raw config values with a floor of 8. For example, spawn range 32 and patch size 3 give
        // 47 blocks, compared squared against the player distance.
        double maxDistance = Math.max(8.0D, config.algaeFlecksSpawnRange + config.algaeFlecksPatchSize + 12.0D);
        Iterator<AlgaePatch> iterator = PATCHES.iterator();
        while (iterator.hasNext()) {
            AlgaePatch patch = iterator.next();
            // The patch ticks before the removal test, so a patch that marks itself removed during
            // its tick is dropped in the same pass.
            patch.tick(level, player, config);
            if (patch.removed || patch.age >= patch.lifetime || player.distanceToSqr(patch.x, patch.y, patch.z) > maxDistance * maxDistance) {
                iterator.remove();
            }
        }
    }

    private static void spawnPatches(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (config.algaeFlecksDensity <= 0.0D || config.algaeFlecksPatchCap <= 0) {
            spawnAccumulator = 0.0D;
            return;
        }

        // Hard ceiling of 128 live patches, whatever the config says.
        int cap = Mth.clamp(config.algaeFlecksPatchCap, 0, 128);
        if (PATCHES.size() >= cap) {
            // At the cap, the budget is held to at most one unit. When a slot frees up, this
            // yields a single spawn instead of a burst.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.algaeFlecksDensity, 0.0D, 20.0D);
        // Per-tick spawn limit from density. Density 1 gives ceil(1.25) = 2; density 8 gives
        // ceil(3) = 3; larger densities stay at 3.
        int maxThisTick = Math.max(1, Math.min(3, (int) Math.ceil(1.0D + density * 0.25D)));
        // Adds BASE_SPAWN_RATE × density, capped at twice the limit. With limit 2, the budget
        // never exceeds 4.
        spawnAccumulator = Math.min((double) maxThisTick * 2.0D, spawnAccumulator + BASE_SPAWN_RATE * density);
        int spawned = 0;
        // Stops when the budget drops below one, the tick limit is reached, or the cap fills.
        while (spawnAccumulator >= 1.0D && spawned < maxThisTick && PATCHES.size() < cap) {
            if (!trySpawn(level, player, config)) {
                // A failed search costs 0.35 and ends this tick, which throttles repeated full
                // scans. A budget of 1.1 drops to 0.75 and needs more ticks of gain before the
                // next try.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
            spawned++;
        }
    }

    /**
     * Returns true after adding one patch, or false after every attempt is rejected.
     */
    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // Clamped inputs: range 4..96 blocks, 1..256 attempts, patch size 0.8..12.
        double range = Mth.clamp(config.algaeFlecksSpawnRange, 4.0D, 96.0D);
        int attempts = Mth.clamp(config.algaeFlecksScanAttempts, 1, 256);
        double size = Mth.clamp(config.algaeFlecksPatchSize, 0.8D, 12.0D);
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Taking the square root of a uniform value spreads candidates evenly over the disc's
            // area instead of bunching them near the player.
            double radius = Math.sqrt(RANDOM.nextDouble()) * range;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
            WaterPlacement placement = findWaterPlacement(level, x, Mth.floor(player.getY()), z);
            if (placement == null) {
                continue;
            }
            // Per-biome profile from config can turn algae off for the chosen biome.
            if (!config.resolvedAlgaeFlecksProfile(placement.biomeId()).enabled) {
                continue;
            }
            // Contextual interop rules are consulted only when any exist for this feature. They
            // receive the dimension, the biome and the water block's state.
            if (ShineInteropManager.hasContextualRules(ShineFeatures.ALGAE_FLECKS)) {
                // Subtracts the surface offset so the lookup lands in the water block under the
                // spawn point, not the air above.
                BlockPos waterPos = BlockPos.containing(placement.x(), placement.y() - SURFACE_OFFSET, placement.z());
                BlockState waterState = level.getBlockState(waterPos);
                ShineContext content = ShineContentContexts.blockAndFluid(waterState);
                String dimension = level.dimension().identifier().toString();
                if (!ShineInteropManager.isFeatureAllowed(
                        ShineFeatures.ALGAE_FLECKS,
                        dimension,
                        placement.biomeId(),
                        content
                )) {
                    continue;
                }
            }
            // Rejects spots within 3 blocks (9 squared) of the player.
            if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 9.0D) {
                continue;
            }
            // Minimum spacing between patches is max(1.2, 0.72 × size). Size 3 gives 2.16 blocks.
            if (hasNearbyPatch(placement.x(), placement.y(), placement.z(), Math.max(1.2D, size * 0.72D))) {
                continue;
            }
            PATCHES.add(new AlgaePatch(level, placement.x(), placement.y(), placement.z(), placement.biomeId(), config, RANDOM));
            return true;
        }
        return false;
    }

    /**
     * Checks a flat cylinder: only patches within 0.45 vertically count, then horizontal distance
     * is compared squared against the radius.
     */
    private static boolean hasNearbyPatch(double x, double y, double z, double radius) {
        double radiusSqr = radius * radius;
        for (AlgaePatch patch : PATCHES) {
            if (Math.abs(patch.y - y) > 0.45D) {
                continue;
            }
            double dx = patch.x - x;
            double dz = patch.z - z;
            if (dx * dx + dz * dz <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans one column top down, from 5 above to 8 below the player's block, clamped inside the
     * level's height range. Returns the first water block that has a non-water, open block above
     * it with sky light above zero, or null if none qualifies.
     */
    private static WaterPlacement findWaterPlacement(ClientLevel level, int x, int centerY, int z) {
        int maxY = Mth.clamp(centerY + 5, level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(centerY - 8, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);
        for (int y = maxY; y >= minY; y--) {
            mutable.set(x, y, z);
            BlockState state = level.getBlockState(mutable);
            if (!isWater(state)) {
                continue;
            }

            BlockState above = level.getBlockState(mutable.above());
            // The sky-light check keeps spawns off water under roofs, which the later per-tick
            // surface checks do not enforce.
            if (isWater(above) || !isOpenAboveWater(above) || level.getBrightness(LightLayer.SKY, mutable.above()) <= 0) {
                continue;
            }
            // Jitter stays within the central 0.64 of the block, so a new patch center never sits
            // right on a block edge.
            double spawnX = x + 0.18D + RANDOM.nextDouble() * 0.64D;
            // Uses the actual fluid height of that water state, so partial water levels get a
            // lower surface.
            double spawnY = mutable.getY() + state.getFluidState().getHeight(level, mutable) + SURFACE_OFFSET;
            double spawnZ = z + 0.18D + RANDOM.nextDouble() * 0.64D;
            // The biome key becomes its identifier string, or an empty string when the holder has
            // no key.
            String biomeId = level.getBiome(mutable).unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("");
            return new WaterPlacement(spawnX, spawnY, spawnZ, biomeId);
        }
        return null;
    }

    /**
     * Appends the visible quads of one patch and returns how many were written; zero means nothing
     * was added.
     */
    private static int appendPatch(
            ClientLevel level,
            BufferBuilder buffer,
            AlgaePatch patch,
            Vec3 cameraPos,
            float partialTick,
            ExperimentalConfig config
    ) {
        // Fully faded patches are skipped before any noise sampling.
        float fade = patch.fade(partialTick);
        if (fade <= 0.002F) {
            return 0;
        }

        // Position and rotation are interpolated between the previous and current tick for smooth
        // motion between ticks.
        double centerX = Mth.lerp(partialTick, patch.xo, patch.x);
        double centerY = Mth.lerp(partialTick, patch.yo, patch.y);
        double centerZ = Mth.lerp(partialTick, patch.zo, patch.z);
        double rotation = Mth.lerp(partialTick, patch.oRotation, patch.rotation);
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Each cell spans twice the radius divided by 11. For radiusX 1.5, that is 3 / 11 ≈ 0.273
        // blocks.
        double stepX = patch.radiusX * 2.0D / PATCH_GRID;
        double stepZ = patch.radiusZ * 2.0D / PATCH_GRID;
        // Light is sampled once per patch at its center, so the whole patch shares one lightmap
        // value.
        int packedLight = patch.packedLight(level);
        int quads = 0;

        for (int gx = 0; gx < PATCH_GRID; gx++) {
            // The grid covers the full bounding rectangle of the ellipse. Corners outside the
            // noisy edge come out with zero alpha and are skipped below.
            double localX0 = -patch.radiusX + gx * stepX;
            double localX1 = localX0 + stepX;
            for (int gz = 0; gz < PATCH_GRID; gz++) {
                double localZ0 = -patch.radiusZ + gz * stepZ;
                double localZ1 = localZ0 + stepZ;

                VertexSample v00 = patch.sample(localX0, localZ0, centerX, centerY, centerZ, cos, sin, fade, config);
                VertexSample v10 = patch.sample(localX1, localZ0, centerX, centerY, centerZ, cos, sin, fade, config);
                VertexSample v11 = patch.sample(localX1, localZ1, centerX, centerY, centerZ, cos, sin, fade, config);
                VertexSample v01 = patch.sample(localX0, localZ1, centerX, centerY, centerZ, cos, sin, fade, config);
                // Cells whose four corners are all near-transparent are dropped before the world
                // lookup.
                if (Math.max(Math.max(v00.alpha(), v10.alpha()), Math.max(v11.alpha(), v01.alpha())) <= 0.012F) {
                    continue;
                }

                // Skip cells whose center is not over an open water surface.
                double cellX = (v00.worldX() + v10.worldX() + v11.worldX() + v01.worldX()) * 0.25D;
                double cellZ = (v00.worldZ() + v10.worldZ() + v11.worldZ() + v01.worldZ()) * 0.25D;
                // All cells use the patch's center height, so a patch overhanging the shore drops
                // cells over land or under cover.
                if (!isRenderableWaterCell(level, cellX, centerY, cellZ)) {
                    continue;
                }

                // Corners go in the order v00, v10, v11, v01, which walks around the cell and
                // forms one quad.
                vertex(buffer, v00, cameraPos, patch.color, packedLight);
                vertex(buffer, v10, cameraPos, patch.color, packedLight);
                vertex(buffer, v11, cameraPos, patch.color, packedLight);
                vertex(buffer, v01, cameraPos, patch.color, packedLight);
                quads++;
            }
        }
        return quads;
    }

    /**
     * Uploads the mesh's vertex bytes and draws them in one indexed call, using the shared
     * sequential index buffer for quads.
     */
    private static void drawMesh(MeshData mesh, RenderTarget target) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }
        GpuBuffer vertexBuffer = TransientMeshArena.upload("surface_algae_flecks", mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
        // Vertices are camera-relative, so only the model-view matrix is applied. The color
        // modulator is white, the offset is zero and the texture matrix is identity.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f()
        );
        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // No clear color or clear depth is passed, so the pass draws over the existing scene and
        // tests against its depth.
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_surface_algae_flecks",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(ALGAE_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            // Binds the game lightmap as Sampler2, matching the SAMPLER2 layout declared on the
            // pipeline, so packed light values become brightness.
            renderPass.bindTexture(
                    "Sampler2",
                    Minecraft.getInstance().gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
            );
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Subtracting the camera position first keeps float coordinates small and precise even far
     * from the world origin.
     */
    private static void vertex(BufferBuilder buffer, VertexSample sample, Vec3 cameraPos, int color, int packedLight) {
        VertexConsumer vertex = buffer.addVertex(
                (float) (sample.worldX() - cameraPos.x()),
                (float) (sample.worldY() - cameraPos.y()),
                (float) (sample.worldZ() - cameraPos.z())
        );
        // Alpha is converted to a byte with rounding. For example, 0.5 becomes 128.
        int alpha = Mth.clamp(Math.round(sample.alpha() * 255.0F), 0, 255);
        // The patch color is packed as 0xRRGGBB; each channel is shifted out and masked.
        vertex.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
        vertex.setLight(packedLight);
    }

    /**
     * Same open-surface test as findSurfaceAt, but for a single block and without scanning.
     */
    private static boolean isRenderableWaterCell(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y - SURFACE_OFFSET, z);
        BlockState state = level.getBlockState(pos);
        if (!isWater(state)) {
            return false;
        }
        BlockState above = level.getBlockState(pos.above());
        return !isWater(above) && isOpenAboveWater(above);
    }

    /**
     * Checks the fluid state, so waterlogged blocks count as water too.
     */
    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    /**
     * The block above must have no fluid and be air, replaceable, or a lily pad.
     */
    private static boolean isOpenAboveWater(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced() || state.is(Blocks.LILY_PAD));
    }

    /**
     * Hermite smoothstep clamped to [0, 1]. For example, smoothstep(0, 8, 4) = 0.5.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Three octaves of value noise with amplitudes 0.55, 0.286 and 0.149 and frequency ×2.05 each
     * step. Dividing by the summed weight (≈0.985) keeps the result in [0, 1].
     */
    private static double fbm(int seed, double x, double z) {
        double total = 0.0D;
        double amplitude = 0.55D;
        double frequency = 1.0D;
        double weight = 0.0D;
        for (int octave = 0; octave < 3; octave++) {
            // Offsetting the seed per octave gives each octave its own lattice values.
            total += valueNoise(seed + octave * 1013, x * frequency, z * frequency) * amplitude;
            weight += amplitude;
            amplitude *= 0.52D;
            frequency *= 2.05D;
        }
        return weight <= 0.0D ? 0.0D : total / weight;
    }

    /**
     * Bilinear interpolation of the four hashed lattice corners, with smoothstep-eased fractions.
     * The result is continuous, so neighboring grid vertices vary smoothly.
     */
    private static double valueNoise(int seed, double x, double z) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        int x1 = x0 + 1;
        int z1 = z0 + 1;
        double fx = x - x0;
        double fz = z - z0;
        fx = fx * fx * (3.0D - 2.0D * fx);
        fz = fz * fz * (3.0D - 2.0D * fz);

        double v00 = hash01(seed, x0, z0);
        double v10 = hash01(seed, x1, z0);
        double v01 = hash01(seed, x0, z1);
        double v11 = hash01(seed, x1, z1);
        return Mth.lerp(fz, Mth.lerp(fx, v00, v10), Mth.lerp(fx, v01, v11));
    }

    // Integer hash of a lattice point, mapped to [0, 1].
    private static double hash01(int seed, int x, int z) {
        int h = seed;
        h ^= x * 0x632BE5AB;
        h ^= z * 0x85157AF5;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        // Keeps 24 bits, which a double represents exactly, and divides by their maximum, so both
        // 0 and 1 are reachable.
        return (h & 0x00FF_FFFF) / (double) 0x00FF_FFFF;
    }

    /**
     * Starts from the biome's averaged grass color at the patch. Saturation is scaled by 1.04–1.20
     * and brightness by 0.48–0.70, giving a darker, richer tint per patch.
     */
    private static int algaeColor(ClientLevel level, BlockPos pos, RandomSource random) {
        int color = BiomeColors.getAverageGrassColor(level, pos);
        float[] hsb = Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
        float saturation = Mth.clamp(hsb[1] * (1.04F + random.nextFloat() * 0.16F), 0.0F, 1.0F);
        float brightness = Mth.clamp(hsb[2] * (0.48F + random.nextFloat() * 0.22F), 0.0F, 1.0F);
        // The alpha byte from HSBtoRGB is masked off; per-vertex alpha is added later in vertex.
        return Color.HSBtoRGB(hsb[0], saturation, brightness) & 0x00FFFFFF;
    }

    /**
     * Surface point found by a scan; y already includes the fluid height plus SURFACE_OFFSET.
     */
    private record WaterPlacement(double x, double y, double z, String biomeId) {
    }

    /**
     * A transparent spot in world x/z coordinates that fades out part of a patch; its radius and
     * strength are raised when contacts merge into it.
     */
    private static final class Hole {
        private final double x;
        private final double z;
        /**
         * Each hole lives 900 ticks after its last merge, because addHole resets age to zero on a
         * merge.
         */
        private final int lifetime = 900;
        private double radius;
        private double strength;
        private int age;

        private Hole(double x, double z, double radius, double strength) {
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.strength = strength;
        }

        /**
         * Ramps from 0 to 1 over the first 8 ticks and back to 0 over the last 70. For example,
         * age 4 gives 0.5, and age 865 (35 ticks left) also gives 0.5.
         */
        private double liveStrength() {
            double fadeIn = smoothstep(0.0D, 8.0D, age);
            double fadeOut = smoothstep(0.0D, 70.0D, lifetime - age);
            return Math.min(fadeIn, fadeOut);
        }
    }

    private record VertexSample(double worldX, double worldY, double worldZ, float alpha) {
    }

    /**
     * One floating patch. It keeps current and previous position and rotation for interpolation,
     * plus a horizontal drift velocity, its holes and a cached light value.
     */
    private static final class AlgaePatch {
        private final List<Hole> holes = new ArrayList<>();
        private final String biomeId;
        private final int seed;
        private final int color;
        private final int lifetime;
        private final double radiusX;
        private final double radiusZ;
        /**
         * Block whose light is cached; compared each call to detect movement into another block.
         */
        private final BlockPos.MutableBlockPos cachedLightPos = new BlockPos.MutableBlockPos();
        private double x;
        private double y;
        private double z;
        private double xo;
        private double yo;
        private double zo;
        private double xd;
        private double zd;
        private double rotation;
        private double oRotation;
        private boolean removed;
        private int age;
        /**
         * Starts far in the past, so the first contact can add a hole immediately.
         */
        private int lastHoleTick = -100;
        /**
         * Sentinel meaning the light has never been sampled.
         */
        private long cachedLightGameTime = Long.MIN_VALUE;
        private int cachedPackedLight;

        /**
         * With size 3, radiusX falls in 1.32–2.16 and radiusZ in 1.08–1.86. Lifetime is 2600–4800
         * ticks, and each initial drift component lies within ±0.00125.
         */
        private AlgaePatch(ClientLevel level, double x, double y, double z, String biomeId, ExperimentalConfig config, RandomSource random) {
            double size = Mth.clamp(config.algaeFlecksPatchSize, 0.8D, 12.0D);
            this.x = x;
            this.y = y;
            this.z = z;
            this.xo = x;
            this.yo = y;
            this.zo = z;
            this.biomeId = biomeId;
            this.seed = random.nextInt();
            this.color = algaeColor(level, BlockPos.containing(x, y, z), random);
            this.radiusX = size * (0.44D + random.nextDouble() * 0.28D);
            this.radiusZ = size * (0.36D + random.nextDouble() * 0.26D);
            this.rotation = random.nextDouble() * Math.PI * 2.0D;
            this.oRotation = this.rotation;
            this.lifetime = 2600 + random.nextInt(2201);
            double drift = 0.0025D;
            this.xd = (random.nextDouble() - 0.5D) * drift;
            this.zd = (random.nextDouble() - 0.5D) * drift;
        }

        /**
         * Recomputes light when the patch moves to another block, when 20 ticks have passed, or
         * when game time runs backwards; otherwise it returns the cached value.
         */
        private int packedLight(ClientLevel level) {
            long gameTime = level.getGameTime();
            int lightX = Mth.floor(x);
            int lightY = Mth.floor(y + 0.05D);
            int lightZ = Mth.floor(z);
            boolean movedToAnotherBlock = cachedLightPos.getX() != lightX
                    || cachedLightPos.getY() != lightY
                    || cachedLightPos.getZ() != lightZ;
            boolean refreshExpired = cachedLightGameTime == Long.MIN_VALUE
                    || gameTime < cachedLightGameTime
                    || gameTime - cachedLightGameTime >= LIGHT_REFRESH_TICKS;
            if (movedToAnotherBlock || refreshExpired) {
                cachedLightPos.set(lightX, lightY, lightZ);
                cachedPackedLight = LightCoordsUtil.getLightCoords(level, cachedLightPos);
                cachedLightGameTime = gameTime;
            }
            return cachedPackedLight;
        }

        /**
         * Previous values are saved first so render can interpolate from them. The steps follow a
         * fixed order: surface check, contacts, wind, motion, hole aging.
         */
        private void tick(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
            xo = x;
            yo = y;
            zo = z;
            oRotation = rotation;
            age++;

            // Changing the biome's profile at runtime removes existing patches in that biome.
            if (!config.resolvedAlgaeFlecksProfile(biomeId).enabled) {
                removed = true;
                return;
            }

            // Losing the open water surface under the patch removes it.
            WaterPlacement surface = findSurfaceAt(level, x, y, z);
            if (surface == null) {
                removed = true;
                return;
            }
            y = surface.y();
            applyContacts(player, config);
            applyWindWave(player, config);
            stepMotion(level, config);
            tickHoles();
        }

        /**
         * Each nearby body can cut a hole and push the patch. The push points away from the body
         * and partly along the body's own horizontal movement.
         */
        private void applyContacts(LocalPlayer player, ExperimentalConfig config) {
            double baseRadius = Mth.clamp(config.algaeFlecksDisturbanceRadius, 0.2D, 4.0D);
            double strength = Mth.clamp(config.algaeFlecksDisturbanceStrength, 0.0D, 2.0D);
            if (baseRadius <= 0.0D || strength <= 0.0D) {
                return;
            }

            double patchRadius = Math.max(radiusX, radiusZ);
            for (InteractiveContactBody body : InteractiveContactBody.activeBodies(player, config)) {
                boolean waterInteraction = body.isWaterInteraction();
                // Bodies not in water must be near the surface height to count.
                if (!waterInteraction && !body.isNearLevel(y - SURFACE_OFFSET, PLAYER_LEVEL_TOLERANCE)) {
                    continue;
                }
                double radius = baseRadius * body.radiusMultiplier() * (waterInteraction ? WATER_REACTION_RADIUS_MULTIPLIER : 1.0D);
                double dx = x - body.x();
                double dz = z - body.z();
                double distanceSqr = dx * dx + dz * dz;
                double reach = patchRadius + radius;
                // Reach is the patch's larger radius plus the contact radius; anything farther is
                // ignored.
                if (distanceSqr > reach * reach) {
                    continue;
                }

                // Flooring the squared distance keeps the sqrt and the later divisions away from
                // zero.
                double distance = Math.sqrt(Math.max(1.0E-6D, distanceSqr));
                // Proximity runs from 1 at the center to 0 at reach. For example, distance 1.5
                // with reach 3 gives 0.5.
                double proximity = 1.0D - Mth.clamp(distance / reach, 0.0D, 1.0D);
                Vec3 movement = body.movement();
                double speed = Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());
                // A nearly still body only matters when it is inside 85% of the patch radius.
                if (speed < 0.003D && distance > patchRadius * 0.85D) {
                    continue;
                }

                // Holes are added at most every 2 ticks, unless the body moves faster than 0.035
                // per tick.
                if (age - lastHoleTick >= 2 || speed > 0.035D) {
                    // Hole radius grows with speed, from 0.68× up to 1.13× the contact radius.
                    // Speed 0.1 gives 0.98×.
                    addHole(body.x(), body.z(), radius * (0.68D + Math.min(0.45D, speed * 3.0D)), strength * body.pushMultiplier());
                    lastHoleTick = age;
                }

                // With proximity 0.5 and speed 0.1, push is 0.0065 × 0.5 × 1.2 ≈ 0.0039 times the
                // body's push multiplier.
                double push = 0.0065D * proximity * body.pushMultiplier() * (0.4D + Math.min(1.3D, speed * 8.0D));
                if (distance > 0.0001D) {
                    xd += dx / distance * push;
                    zd += dz / distance * push;
                }
                if (speed > 0.0001D) {
                    xd += movement.x() / speed * push * 0.55D;
                    zd += movement.z() / speed * push * 0.55D;
                }
            }
            capVelocity();
        }

        /**
         * Adds a wind or wave impulse along the sampled direction, scaled by the disturbance
         * strength; nothing happens when no wave is sampled here.
         */
        private void applyWindWave(LocalPlayer player, ExperimentalConfig config) {
            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, x, y, z);
            if (wave == null) {
                return;
            }

            double strength = Mth.clamp(config.algaeFlecksDisturbanceStrength, 0.0D, 2.0D) * wave.strength() * 0.006D;
            xd += wave.directionX() * strength;
            zd += wave.directionZ() * strength;
            capVelocity();
        }

        /**
         * Moves the patch one step. If the next column has no open surface, velocity is reversed
         * and cut to 22% and the move retried; if that also fails, the patch stays put. Only
         * losing its own column removes it.
         */
        private void stepMotion(ClientLevel level, ExperimentalConfig config) {
            double nextX = x + xd;
            double nextZ = z + zd;
            WaterPlacement nextSurface = findSurfaceAt(level, nextX, y, nextZ);
            if (nextSurface == null) {
                // Bounce back off the shore; stay in place if that fails too.
                xd *= -0.22D;
                zd *= -0.22D;
                nextX = x + xd;
                nextZ = z + zd;
                nextSurface = findSurfaceAt(level, nextX, y, nextZ);
                if (nextSurface == null) {
                    nextX = x;
                    nextZ = z;
                    nextSurface = findSurfaceAt(level, x, y, z);
                }
            }
            if (nextSurface == null) {
                removed = true;
                return;
            }

            x = nextX;
            y = nextSurface.y();
            z = nextZ;

            // Friction is clamped to 0.80..0.999 and applied per tick. For example, xd 0.01 at
            // 0.95 becomes 0.0095.
            double friction = Mth.clamp(config.algaeFlecksWaterFriction, 0.80D, 0.999D);
            xd *= friction;
            zd *= friction;
            // Tiny velocities are zeroed, so a resting patch stops fully instead of creeping.
            if (Math.abs(xd) < 0.00025D) {
                xd = 0.0D;
            }
            if (Math.abs(zd) < 0.00025D) {
                zd = 0.0D;
            }
            // Rotation turns slightly in proportion to the drift.
            rotation += (xd - zd) * 0.01D;
        }

        /**
         * A new hole merges into an existing one when it lies within about 0.42 of the new radius
         * (the squared radius times 0.18). The merge keeps the larger radius and strength and
         * resets age; otherwise the oldest-added hole is evicted at the limit before appending.
         */
        private void addHole(double x, double z, double radius, double strength) {
            for (Hole hole : holes) {
                double dx = hole.x - x;
                double dz = hole.z - z;
                if (dx * dx + dz * dz < radius * radius * 0.18D) {
                    hole.radius = Math.max(hole.radius, radius);
                    hole.strength = Math.max(hole.strength, strength);
                    hole.age = 0;
                    return;
                }
            }
            if (holes.size() >= MAX_HOLES_PER_PATCH) {
                holes.remove(0);
            }
            holes.add(new Hole(x, z, radius, strength));
        }

        /**
         * Ages every hole by one tick and drops holes whose age passes their lifetime.
         */
        private void tickHoles() {
            Iterator<Hole> iterator = holes.iterator();
            while (iterator.hasNext()) {
                Hole hole = iterator.next();
                hole.age++;
                if (hole.age > hole.lifetime) {
                    iterator.remove();
                }
            }
        }

        /**
         * Computes one grid corner: its world position and its alpha.
         */
        private VertexSample sample(double localX, double localZ, double centerX, double centerY, double centerZ, double cos, double sin, float fade, ExperimentalConfig config) {
            // Rotates the local offset by the patch angle around the interpolated center.
            double worldX = centerX + localX * cos - localZ * sin;
            double worldZ = centerZ + localX * sin + localZ * cos;
            double edgeSoftness = Mth.clamp(config.algaeFlecksEdgeSoftness, 0.04D, 0.80D);
            double noiseScale = Mth.clamp(config.algaeFlecksNoiseScale, 0.15D, 4.0D);
            // Noise is sampled in coordinates normalized to the patch radii, so the fleck pattern
            // scales with the patch and stays fixed to it while it drifts and turns.
            double nx = localX / Math.max(0.001D, radiusX) * noiseScale;
            double nz = localZ / Math.max(0.001D, radiusZ) * noiseScale;
            double noise = fbm(seed, nx * 2.2D + 15.0D, nz * 2.2D - 7.0D);
            // Elliptical radius: 0 at the center and 1 on the ellipse.
            double r = Math.sqrt((localX * localX) / (radiusX * radiusX) + (localZ * localZ) / (radiusZ * radiusZ));
            // Noise in [0, 1] moves the soft edge between 0.67 and 1.05 of the ellipse, giving an
            // irregular outline.
            double boundary = 0.86D + (noise - 0.5D) * 0.38D;
            double edge = 1.0D - smoothstep(boundary - edgeSoftness, boundary + edgeSoftness * 0.45D, r);
            // Flecks get denser toward the center, where (1 − r) × 0.36 lifts the noise over the
            // threshold.
            double fleck = smoothstep(0.24D, 0.68D, noise + (1.0D - r) * 0.36D);
            double alpha = edge * fleck * (0.55D + noise * 0.45D);

            for (Hole hole : holes) {
                double dx = worldX - hole.x;
                double dz = worldZ - hole.z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Full cut inside 46% of the hole radius, easing to none at the rim, scaled by the
                // hole's fade-in and fade-out.
                double cut = (1.0D - smoothstep(0.46D, 1.0D, distance / Math.max(0.001D, hole.radius))) * hole.liveStrength();
                alpha *= 1.0D - Mth.clamp(cut * hole.strength, 0.0D, 1.0D);
            }

            double opacity = Mth.clamp(config.algaeFlecksOpacity, 0.0D, 1.0D);
            return new VertexSample(worldX, centerY, worldZ, (float) Mth.clamp(alpha * opacity * fade, 0.0D, 1.0D));
        }

        /**
         * Smooth fade-in over 38 ticks and fade-out over the last 90, using partial ticks so it
         * does not step once per tick.
         */
        private float fade(float partialTick) {
            float smoothAge = age + partialTick;
            float fadeIn = (float) smoothstep(0.0D, 38.0D, smoothAge);
            float fadeOut = (float) smoothstep(0.0D, 90.0D, lifetime - smoothAge);
            return Math.min(fadeIn, fadeOut);
        }

        /**
         * Limits horizontal speed to 0.075 blocks per tick while keeping the direction.
         */
        private void capVelocity() {
            double speed = Math.sqrt(xd * xd + zd * zd);
            double cap = 0.075D;
            if (speed > cap) {
                double scale = cap / speed;
                xd *= scale;
                zd *= scale;
            }
        }
    }

    /**
     * Checks four blocks, from one above the offset-corrected y down to two below, skipping
     * heights outside the level. Returns the first water block with an open, non-water block
     * above. Keeps the given x and z and gives only the new surface height. Unlike the spawn scan,
     * it does not require sky light.
     */
    private static WaterPlacement findSurfaceAt(ClientLevel level, double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int startY = Mth.floor(y - SURFACE_OFFSET);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY + 1, blockZ);
        for (int checkY = startY + 1; checkY >= startY - 2; checkY--) {
            if (checkY < level.getMinY() || checkY >= level.getMaxY()) {
                continue;
            }
            mutable.set(blockX, checkY, blockZ);
            BlockState state = level.getBlockState(mutable);
            if (!isWater(state)) {
                continue;
            }
            BlockState above = level.getBlockState(mutable.above());
            if (isWater(above) || !isOpenAboveWater(above)) {
                continue;
            }
            String biomeId = level.getBiome(mutable).unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("");
            return new WaterPlacement(x, mutable.getY() + state.getFluidState().getHeight(level, mutable) + SURFACE_OFFSET, z, biomeId);
        }
        return null;
    }
}
