/*
 * Client-side ground marks are kept here: brush strokes and wind streaks are painted into 16×16
 * mask grids, one SurfaceCanvas per surface block, stored in CANVASES under the packed block
 * position, and single-quad SurfaceImprint marks are kept in IMPRINTS. Each client tick ages,
 * checks, expires and caps both collections, and queues every changed block's 3×3 neighbourhood in
 * two pending sets. flushMarks then turns the pending block keys into fresh per-cell colour
 * snapshots, publishes them through canvasAt, and marks the pending chunk sections dirty. Each
 * frame, render batches the visible canvases into run-length quads textured from the block atlas
 * and draws them in an alpha-blended pass over the main render target. CANVASES, IMPRINTS and the
 * pending sets are plain unsynchronised collections. PUBLISHED_CANVASES is a volatile immutable
 * map that is replaced as a whole.
 */
package com.quavolin.client.experimental.surfaceimprints;

import com.quavolin.BloomMod;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.experimental.surfaceimprints.SurfaceImprintTracker.SurfaceMaterial;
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

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SurfaceImprintRenderer {

    /**
     * Standard "over" blending: the result is source × source alpha plus destination × (1 − source
     * alpha).
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier IMPRINT_SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
    private static final Identifier SOLID_TEXTURE =
            Identifier.fromNamespaceAndPath("shine", "textures/particle/surface_imprints/solid_0.png");
    private static final Identifier SNOW_SURFACE_SPRITE = Identifier.withDefaultNamespace("block/snow");
    private static final Identifier SAND_SURFACE_SPRITE = Identifier.withDefaultNamespace("block/sand");
    private static final Identifier RED_SAND_SURFACE_SPRITE = Identifier.withDefaultNamespace("block/red_sand");
    private static final Identifier MUD_SURFACE_SPRITE = Identifier.withDefaultNamespace("block/mud");
    private static final Identifier DIRT_SURFACE_SPRITE = Identifier.withDefaultNamespace("block/dirt");
    private static final Identifier GRASS_SURFACE_SPRITE = Identifier.withDefaultNamespace("block/grass_block_top");
    private static final Identifier[] ACCENT_TEXTURES = {
            Identifier.fromNamespaceAndPath("shine", "textures/particle/surface_imprints/footprint_0.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/surface_imprints/footprint_1.png"),
            Identifier.fromNamespaceAndPath("shine", "textures/particle/surface_imprints/scuff_0.png")
    };

    /**
     * Vertices are already camera-relative (see vertexWorld), so the pipeline takes the
     * projection, a dynamic transform, fog and one sampler. The depth test is
     * GREATER_THAN_OR_EQUAL with depth writes off, so overlapping marks never hide each other in
     * the depth buffer. Culling is off, so quad winding does not matter.
     */
    private static final RenderPipeline IMPRINT_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/surface_imprints"))
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayouts.FOG)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexShader(IMPRINT_SHADER)
                    .withFragmentShader(IMPRINT_SHADER)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build()
    );

    /**
     * One shared random source feeds canvas alpha, colour jitter, validation offsets and the
     * per-stroke noise seeds.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Kept in insertion order: cap trimming in tick removes index 0, which is the oldest entry.
     */
    private static final List<SurfaceImprint> IMPRINTS = new ArrayList<>();
    /**
     * Keys are BlockPos.asLong of the surface block. Insertion order lets cap trimming evict the
     * oldest-created canvas first. A put on an existing key, such as a canvas recreated for a new
     * material, keeps that key's original slot in the order.
     */
    private static final LinkedHashMap<Long, SurfaceCanvas> CANVASES = new LinkedHashMap<>();
    /**
     * Read by canvasAt. Each publish builds a new immutable map and assigns it in one write, so
     * readers never see a half-built map.
     */
    private static volatile Map<Long, SurfaceCanvasSnapshot> PUBLISHED_CANVASES = Map.of();
    /**
     * Packed SectionPos values queued by mark and drained by flushMarks. Being a set, it merges
     * repeated marks of the same section within one tick.
     */
    private static final LongOpenHashSet PENDING_REBUILD_SECTIONS = new LongOpenHashSet();
    /**
     * Packed BlockPos keys whose snapshot must be recomputed at the next publish, including
     * neighbours whose edge falloff reads a changed canvas.
     */
    private static final LongOpenHashSet PENDING_SNAPSHOT_CANVASES = new LongOpenHashSet();
    /**
     * Rain or thunder level must be above this for wind paint to be drawn. Below it, tick wipes
     * every wind layer.
     */
    private static final float WIND_STREAK_WEATHER_THRESHOLD = 0.02F;
    /**
     * Canvas strips are drawn this far above the surface height, which keeps them just off the
     * block face.
     */
    private static final double RENDER_LIFT = 0.0025;
    /**
     * Cells per block side, so each cell covers 1/16 of a block and each mask holds 256 entries
     * indexed z × 16 + x.
     */
    private static final int CANVAS_RESOLUTION = 16;
    /**
     * Mask cells hold 0..15. They are stored as bytes and always read back with & 255.
     */
    private static final int MAX_MASK_VALUE = 15;

    /**
     * Variants index ACCENT_TEXTURES: 0 and 1 are footprints, 2 is the scuff used for landings.
     */
    private static final int FIRST_FOOTPRINT_VARIANT = 0;
    private static final int VARIANT_FOOTPRINTS = 2;
    private static final int SCUFF_VARIANT = 2;

    /**
     * Identity hash of the last ticked level. reset sets it to 0, so the first tick after a reset
     * sees a mismatch, resets once more, and then records the level.
     */
    private static int lastLevelIdentity;
    /**
     * Raw bits of the last depth setting. The Long.MIN_VALUE start value makes the first enabled
     * tick mark every canvas, unless the depth is exactly -0.0, whose bits are equal to it.
     */
    private static long lastSnapshotDepthBits = Long.MIN_VALUE;
    /**
     * Limits the render-failure warning to one log entry. reset does not clear this flag.
     */
    private static boolean loggedRenderFailure;
    private static boolean initialized;

    private SurfaceImprintRenderer() {
    }

    /**
     * Idempotent: SurfaceImprintModel.init runs at most once, however often this is called.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        SurfaceImprintModel.init();
    }

    /**
     * Per-tick update. Order matters: config gates, then the depth-change check, then imprint
     * ageing, then canvas ageing and expiry, then cap trimming, and a single flushMarks at the end
     * so every mark made this tick is published and rebuilt together.
     */
    public static void tick(Minecraft minecraft) {
        // With no level or player, all state, including the published snapshots, is dropped.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }

        // Paused ticks skip ageing entirely, so fades and lifetimes freeze.
        if (minecraft.isPaused()) {
            return;
        }

        // A different level object (world or dimension switch) drops every canvas and imprint,
        // because their positions belong to the old level.
        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // markAll must run before the clear, since it iterates CANVASES. The flush that follows
        // then finds CANVASES empty, publishes an empty snapshot map and dirties the old sections
        // so their marks disappear.
        if (config == null || !config.enabled || !config.surfaceImprintsEnabled) {
            markAll(minecraft.level);
            IMPRINTS.clear();
            CANVASES.clear();
            flushMarks(minecraft.level);
            return;
        }

        // The cap is clamped to 0..2048 and applies separately to IMPRINTS and to CANVASES.
        int cap = Mth.clamp(config.surfaceImprintParticleCap, 0, 2048);
        if (cap <= 0) {
            markAll(minecraft.level);
            IMPRINTS.clear();
            CANVASES.clear();
            flushMarks(minecraft.level);
            return;
        }

        // Rim strength in cellColor depends on depth, so any change in the raw double bits
        // re-snapshots every canvas.
        long snapshotDepthBits = Double.doubleToLongBits(config.surfaceImprintDepth);
        if (snapshotDepthBits != lastSnapshotDepthBits) {
            lastSnapshotDepthBits = snapshotDepthBits;
            markAll(minecraft.level);
        }

        // When streaks are off or the weather is calm, wind layers are wiped at once rather than
        // faded out, and each wiped canvas is marked for rebuild.
        if (!windStreaksVisible(minecraft.level, config)) {
            clearWindStreakCanvases(minecraft.level);
        }

        // The range is clamped to 4..64 blocks plus an 8-block margin and compared squared. For
        // example, a range of 32 keeps marks within 40 blocks of the player.
        double maxDistance = Mth.clamp(config.surfaceImprintRange, 4.0, 64.0) + 8.0;
        Iterator<SurfaceImprint> iterator = IMPRINTS.iterator();
        while (iterator.hasNext()) {
            SurfaceImprint imprint = iterator.next();
            imprint.tick(minecraft.level, config);
            if (imprint.removed || imprint.age >= imprint.lifetime
                    || minecraft.player.distanceToSqr(imprint.x, imprint.y, imprint.z) > maxDistance * maxDistance) {
                iterator.remove();
            }
        }

        // A removed canvas is marked so its sections rebuild without it. A canvas still fading in
        // or out is marked every tick, so its snapshot follows the fade.
        Iterator<SurfaceCanvas> canvasIterator = CANVASES.values().iterator();
        while (canvasIterator.hasNext()) {
            SurfaceCanvas canvas = canvasIterator.next();
            canvas.tick(minecraft.level, config);
            if (canvas.removed || canvas.isExpired(config)
                    || minecraft.player.distanceToSqr(canvas.centerX(), canvas.y, canvas.centerZ()) > maxDistance * maxDistance) {
                canvasIterator.remove();
                mark(minecraft.level, canvas.pos);
            } else if (canvas.needsAnimatedRebuild(config)) {
                mark(minecraft.level, canvas.pos);
            }
        }

        // Oldest imprints are dropped first until the list fits the cap.
        while (IMPRINTS.size() > cap) {
            IMPRINTS.remove(0);
        }
        // The first entry in LinkedHashMap order is the oldest-inserted canvas. Each eviction is
        // marked so its sections are rebuilt.
        while (CANVASES.size() > cap) {
            Iterator<SurfaceCanvas> trimIterator = CANVASES.values().iterator();
            if (!trimIterator.hasNext()) {
                break;
            }
            SurfaceCanvas canvas = trimIterator.next();
            trimIterator.remove();
            mark(minecraft.level, canvas.pos);
        }

        flushMarks(minecraft.level);
    }

    /**
     * Per-frame draw. Only canvases are drawn here, in one batch. The partial tick is clamped to
     * 0..1 so fades interpolate between ticks.
     */
    public static void render(LevelRenderContext context) {
        // Returns before any buffer work when nothing is tracked.
        if (context == null || (IMPRINTS.isEmpty() && CANVASES.isEmpty())) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.surfaceImprintsEnabled) {
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        // Both colour and depth views are needed, because the pass draws into the colour target
        // and depth-tests against the existing depth.
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        renderCanvases(minecraft, target, cameraPos, partialTick, config);
    }

    /**
     * Landing marks scale the size by a landing multiplier clamped to 0..4, then the mark is
     * painted as a brush stroke. For example, sizeMultiplier 0.1 with landing multiplier 2 gives
     * max(0.15, 0.1) × 2 = 0.3. A landing multiplier of 0 gives 0, which addBrushImprint raises
     * back to 0.15.
     */
    public static void addImprint(
            ClientLevel level,
            double x,
            double y,
            double z,
            double yaw,
            SurfaceMaterial material,
            double sizeMultiplier,
            boolean landing,
            ExperimentalConfig config
    ) {
        if (level == null || material == null || config == null) {
            return;
        }

        // A zero cap drops the mark without creating anything.
        int cap = Mth.clamp(config.surfaceImprintParticleCap, 0, 2048);
        if (cap <= 0) {
            return;
        }

        double landingSize = landing ? Mth.clamp(config.surfaceImprintLandingSizeMultiplier, 0.0, 4.0) : 1.0;
        addBrushImprint(level, x, y, z, yaw, material, Math.max(0.15, sizeMultiplier) * landingSize, config);
    }

    /**
     * Paints a round brush onto every surface block the circle touches. The radius is size ×
     * max(0.15, multiplier) × 0.58, clamped to 0.035..1.2 blocks. For example, size 0.4 and
     * multiplier 1 give 0.232; a brush at x = 10.9 then spans floor(10.668) = 10 to floor(11.132)
     * = 11, which is two block columns.
     */
    public static void addBrushImprint(
            ClientLevel level,
            double x,
            double y,
            double z,
            double yaw,
            SurfaceMaterial material,
            double sizeMultiplier,
            ExperimentalConfig config
    ) {
        if (level == null || material == null || config == null) {
            return;
        }

        int cap = Mth.clamp(config.surfaceImprintParticleCap, 0, 2048);
        if (cap <= 0) {
            return;
        }

        double size = Mth.clamp(config.surfaceImprintSize, 0.06, 1.2);
        double radius = Mth.clamp(size * Math.max(0.15, sizeMultiplier) * 0.58, 0.035, 1.2);
        int minBlockX = Mth.floor(x - radius);
        int maxBlockX = Mth.floor(x + radius);
        int minBlockZ = Mth.floor(z - radius);
        int maxBlockZ = Mth.floor(z + radius);
        // Every block column in the bounding square is tried. paintBrushOnBlock rejects a column
        // whose nearest point lies outside the circle.
        for (int blockZ = minBlockZ; blockZ <= maxBlockZ; blockZ++) {
            for (int blockX = minBlockX; blockX <= maxBlockX; blockX++) {
                paintBrushOnBlock(level, blockX, blockZ, x, y, z, radius, config);
            }
        }

        // Painting can create new canvases, so the cap is enforced here too, evicting the oldest
        // canvases and marking them for rebuild.
        while (CANVASES.size() > cap) {
            Iterator<SurfaceCanvas> iterator = CANVASES.values().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            SurfaceCanvas canvas = iterator.next();
            iterator.remove();
            mark(level, canvas.pos);
        }
    }

    /**
     * Paints one straight, tapered streak segment. Non-positive opacity, length or width is
     * ignored. The search radius is the larger half-extent plus 0.1, bounded to 0.06..5 blocks.
     */
    public static void addWindStreakSegment(
            ClientLevel level,
            double x,
            double y,
            double z,
            double directionRadians,
            double halfLength,
            double halfWidth,
            double opacityScale,
            int lifetimeTicks,
            ExperimentalConfig config
    ) {
        if (level == null
                || config == null
                || opacityScale <= 0.0
                || halfLength <= 0.0
                || halfWidth <= 0.0) {
            return;
        }

        int cap = Mth.clamp(config.surfaceImprintParticleCap, 0, 2048);
        if (cap <= 0) {
            return;
        }

        double radius = Mth.clamp(Math.max(halfLength, halfWidth) + 0.1, 0.06, 5.0);
        int minBlockX = Mth.floor(x - radius);
        int maxBlockX = Mth.floor(x + radius);
        int minBlockZ = Mth.floor(z - radius);
        int maxBlockZ = Mth.floor(z + radius);
        for (int blockZ = minBlockZ; blockZ <= maxBlockZ; blockZ++) {
            for (int blockX = minBlockX; blockX <= maxBlockX; blockX++) {
                paintWindStreakOnBlock(
                        level,
                        blockX,
                        blockZ,
                        x,
                        y,
                        z,
                        directionRadians,
                        halfLength,
                        halfWidth,
                        opacityScale,
                        lifetimeTicks,
                        config
                );
            }
        }

        while (CANVASES.size() > cap) {
            Iterator<SurfaceCanvas> iterator = CANVASES.values().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            SurfaceCanvas canvas = iterator.next();
            iterator.remove();
            mark(level, canvas.pos);
        }
    }

    /**
     * The brush centre is clamped into this block column, inset by 0.001, to find the column's
     * nearest point. The surface lookup therefore samples inside this column and not on a shared
     * edge.
     */
    private static void paintBrushOnBlock(
            ClientLevel level,
            int blockX,
            int blockZ,
            double brushX,
            double brushY,
            double brushZ,
            double radius,
            ExperimentalConfig config
    ) {
        double nearestX = Mth.clamp(brushX, blockX + 0.001, blockX + 0.999);
        double nearestZ = Mth.clamp(brushZ, blockZ + 0.001, blockZ + 0.999);
        double dx = brushX - nearestX;
        double dz = brushZ - nearestZ;
        if (dx * dx + dz * dz > radius * radius) {
            return;
        }

        // The lookup starts 0.35 above the brush height.
        SurfaceImprintTracker.Surface surface = SurfaceImprintTracker.findSurfaceAt(level, nearestX, brushY + 0.35, nearestZ, config);
        if (surface == null) {
            return;
        }

        BlockPos pos = surface.pos();
        long key = pos.asLong();

        SurfaceCanvas canvas = CANVASES.get(key);
        // A missing, removed or different-material canvas is replaced by a new one, so paint of
        // the old material is discarded at that position.
        if (canvas == null || canvas.removed || canvas.material != surface.material()) {
            canvas = new SurfaceCanvas(pos, surface.renderY(), surface.material(), config, RANDOM);
            CANVASES.put(key, canvas);
        }
        // Local coordinates are relative to the block corner. They fall outside 0..1 when the
        // brush centre lies in a neighbouring column; paint clips its cell range to the grid.
        canvas.paint(brushX - pos.getX(), brushZ - pos.getZ(), radius, config, RANDOM);
        mark(level, canvas.pos);
    }

    /**
     * Mirrors paintBrushOnBlock but uses the wind-streak surface lookup, which takes no config. A
     * new canvas gets the streak's own lifetime rather than the configured one.
     */
    private static void paintWindStreakOnBlock(
            ClientLevel level,
            int blockX,
            int blockZ,
            double brushX,
            double brushY,
            double brushZ,
            double directionRadians,
            double halfLength,
            double halfWidth,
            double opacityScale,
            int lifetimeTicks,
            ExperimentalConfig config
    ) {
        double radius = Math.max(halfLength, halfWidth) + 0.1;
        double nearestX = Mth.clamp(brushX, blockX + 0.001, blockX + 0.999);
        double nearestZ = Mth.clamp(brushZ, blockZ + 0.001, blockZ + 0.999);
        double dx = brushX - nearestX;
        double dz = brushZ - nearestZ;
        if (dx * dx + dz * dz > radius * radius) {
            return;
        }

        SurfaceImprintTracker.Surface surface = SurfaceImprintTracker.findWindStreakSurfaceAt(level, nearestX, brushY + 0.35, nearestZ);
        if (surface == null) {
            return;
        }

        BlockPos pos = surface.pos();
        long key = pos.asLong();

        SurfaceCanvas canvas = CANVASES.get(key);
        if (canvas == null || canvas.removed || canvas.material != surface.material()) {
            canvas = new SurfaceCanvas(pos, surface.renderY(), surface.material(), config, RANDOM, lifetimeTicks);
            CANVASES.put(key, canvas);
        }
        // The direction angle becomes a unit vector, (cos, sin) in the x/z plane, which
        // paintStreak normalises again.
        canvas.paintStreak(
                brushX - pos.getX(),
                brushZ - pos.getZ(),
                Math.cos(directionRadians),
                Math.sin(directionRadians),
                halfLength,
                halfWidth,
                opacityScale,
                lifetimeTicks,
                config,
                RANDOM
        );
        mark(level, canvas.pos);
    }

    /**
     * Imprints plus canvases. A canvas counts once, however many strokes it holds.
     */
    public static int activeCount() {
        return IMPRINTS.size() + CANVASES.size();
    }

    /**
     * Used for spacing checks: true when an imprint within 0.12 vertically overlaps the given
     * circle. Radii add up; for example, radius 0.2 and an imprint of size 0.5 (spacing 0.18)
     * match any imprint within 0.38 horizontally. The loop runs backwards so that removing null or
     * removed entries does not skip the next one.
     */
    public static boolean hasNearby(double x, double y, double z, double radius) {
        for (int i = IMPRINTS.size() - 1; i >= 0; i--) {
            SurfaceImprint imprint = IMPRINTS.get(i);
            if (imprint == null || imprint.removed) {
                IMPRINTS.remove(i);
                continue;
            }
            if (Math.abs(imprint.y - y) > 0.12) {
                continue;
            }
            double dx = imprint.x - x;
            double dz = imprint.z - z;
            double combinedRadius = radius + imprint.spacingRadius();
            if (dx * dx + dz * dz <= combinedRadius * combinedRadius) {
                return true;
            }
        }
        return false;
    }

    static int canvasResolution() {
        return CANVAS_RESOLUTION;
    }

    /**
     * Reads the last published snapshot. Null means no renderable canvas has been published at
     * that position.
     */
    static SurfaceCanvasSnapshot canvasAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        return PUBLISHED_CANVASES.get(pos.asLong());
    }

    /**
     * Drops all state and restores the sentinels. No sections are queued for rebuild here.
     */
    public static void reset() {
        IMPRINTS.clear();
        CANVASES.clear();
        PUBLISHED_CANVASES = Map.of();
        PENDING_REBUILD_SECTIONS.clear();
        PENDING_SNAPSHOT_CANVASES.clear();
        lastLevelIdentity = 0;
        lastSnapshotDepthBits = Long.MIN_VALUE;
    }

    /**
     * Sampled at partial tick 1.0, i.e. the current tick's weather level.
     */
    private static boolean windStreaksVisible(ClientLevel level, ExperimentalConfig config) {
        if (level == null || config == null || !config.surfaceImprintWindStreaksEnabled) {
            return false;
        }
        return level.getRainLevel(1.0F) > WIND_STREAK_WEATHER_THRESHOLD
                || level.getThunderLevel(1.0F) > WIND_STREAK_WEATHER_THRESHOLD;
    }

    /**
     * Marks only canvases that actually held wind paint, since clearWindPaint returns false
     * otherwise.
     */
    private static void clearWindStreakCanvases(ClientLevel level) {
        if (level == null || CANVASES.isEmpty()) {
            return;
        }
        for (SurfaceCanvas canvas : CANVASES.values()) {
            if (canvas != null && canvas.clearWindPaint()) {
                mark(level, canvas.pos);
            }
        }
    }

    private static void markAll(ClientLevel level) {
        if (level == null || CANVASES.isEmpty()) {
            return;
        }

        for (SurfaceCanvas canvas : CANVASES.values()) {
            if (canvas != null) {
                mark(level, canvas.pos);
            }
        }
    }

    /**
     * Queues snapshot refresh for the 3×3 block neighbourhood at the same y, and section rebuilds
     * for every section touched by the block ±1 on each axis. A block at (20, 70, 20) queues one
     * section; a block at (16, 64, 31) straddles borders on all three axes and queues 2 × 2 × 2 =
     * 8 sections.
     */
    private static void mark(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        // Neighbouring canvases sample this one for their edge falloff, so their snapshots are refreshed too.
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                PENDING_SNAPSHOT_CANVASES.add(BlockPos.asLong(pos.getX() + x, pos.getY(), pos.getZ() + z));
            }
        }

        int minSectionX = SectionPos.blockToSectionCoord(pos.getX() - 1);
        int maxSectionX = SectionPos.blockToSectionCoord(pos.getX() + 1);
        int minSectionY = SectionPos.blockToSectionCoord(pos.getY() - 1);
        int maxSectionY = SectionPos.blockToSectionCoord(pos.getY() + 1);
        int minSectionZ = SectionPos.blockToSectionCoord(pos.getZ() - 1);
        int maxSectionZ = SectionPos.blockToSectionCoord(pos.getZ() + 1);

        for (int sectionZ = minSectionZ; sectionZ <= maxSectionZ; sectionZ++) {
            for (int sectionX = minSectionX; sectionX <= maxSectionX; sectionX++) {
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    PENDING_REBUILD_SECTIONS.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
                }
            }
        }
    }

    /**
     * Pending sections are the trigger: mark always queues both sets, so snapshots are only
     * republished when some section is pending.
     */
    private static void flushMarks(ClientLevel level) {
        if (PENDING_REBUILD_SECTIONS.isEmpty()) {
            return;
        }

        // Snapshots are published before sections are dirtied, so sections rebuilt after being
        // marked read the new snapshots.
        publishCanvasSnapshots(ExperimentalConfigManager.fastConfig());
        Minecraft minecraft = Minecraft.getInstance();
        // When the level has changed or the renderer is missing, pending sections are discarded
        // rather than applied to another level.
        if (minecraft == null || minecraft.levelRenderer == null || level == null || minecraft.level != level) {
            PENDING_REBUILD_SECTIONS.clear();
            return;
        }

        LongIterator iterator = PENDING_REBUILD_SECTIONS.iterator();
        while (iterator.hasNext()) {
            long packedSection = iterator.nextLong();
            minecraft.levelExtractor.setSectionDirty(
                    SectionPos.x(packedSection),
                    SectionPos.y(packedSection),
                    SectionPos.z(packedSection)
            );
            ShineFpsDiagnostics.recordSectionInvalidation("Surface imprints");
        }
        PENDING_REBUILD_SECTIONS.clear();
    }

    /**
     * Copy-on-write publish: starts from the previous map and recomputes only pending keys. A key
     * whose canvas is gone or not renderable is removed. Colours are computed at partial tick 0
     * with wind counted as visible. A cell with no tint holds -1.
     */
    private static void publishCanvasSnapshots(ExperimentalConfig config) {
        if (config == null || CANVASES.isEmpty()) {
            PUBLISHED_CANVASES = Map.of();
            PENDING_SNAPSHOT_CANVASES.clear();
            return;
        }

        Map<Long, SurfaceCanvasSnapshot> snapshots = new HashMap<>(PUBLISHED_CANVASES);
        LongIterator iterator = PENDING_SNAPSHOT_CANVASES.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            SurfaceCanvas canvas = CANVASES.get(key);
            if (canvas == null || canvas.removed || !canvas.canRender(config)) {
                snapshots.remove(key);
                continue;
            }

            float fade = canvas.fadeForRender(config);
            // A fresh array for each snapshot, so published colour arrays are never written after
            // they are published.
            int[] colors = new int[CANVAS_RESOLUTION * CANVAS_RESOLUTION];
            for (int z = 0; z < CANVAS_RESOLUTION; z++) {
                for (int x = 0; x < CANVAS_RESOLUTION; x++) {
                    colors[z * CANVAS_RESOLUTION + x] = canvas.cellColor(x, z, fade, config);
                }
            }
            snapshots.put(key, new SurfaceCanvasSnapshot(fade, colors));
        }
        // An empty result becomes the shared empty map. Otherwise an immutable copy is assigned in
        // one write.
        PUBLISHED_CANVASES = snapshots.isEmpty() ? Map.of() : Map.copyOf(snapshots);
        PENDING_SNAPSHOT_CANVASES.clear();
    }

    /**
     * All canvases go into one quad buffer and one draw call, textured from the block atlas.
     */
    private static void renderCanvases(Minecraft minecraft, RenderTarget target, Vec3 cameraPos, float partialTick, ExperimentalConfig config) {
        if (CANVASES.isEmpty()) {
            return;
        }

        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int quadCount = 0;
        for (SurfaceCanvas canvas : CANVASES.values()) {
            if (canvas.removed) {
                continue;
            }
            quadCount += appendCanvas(buffer, canvas, cameraPos, partialTick, config);
        }
        drawIfNeeded(minecraft, target, buffer, quadCount, TextureAtlas.LOCATION_BLOCKS);
    }

    /**
     * Batches every live imprint of one variant into one buffer, drawn with that variant's accent
     * texture.
     */
    private static void renderAccentVariant(Minecraft minecraft, RenderTarget target, Vec3 cameraPos, float partialTick, ExperimentalConfig config, int variant) {
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int quadCount = 0;
        for (SurfaceImprint imprint : IMPRINTS) {
            if (imprint.variant == variant && !imprint.removed && appendImprint(buffer, imprint, cameraPos, partialTick, config)) {
                quadCount++;
            }
        }
        drawIfNeeded(minecraft, target, buffer, quadCount, ACCENT_TEXTURES[variant]);
    }

    /**
     * An empty builder is still built and closed so the builder is finished before the next begin.
     * Render exceptions are caught and logged once, and the mesh is closed in finally, even when
     * drawing fails.
     */
    private static void drawIfNeeded(Minecraft minecraft, RenderTarget target, BufferBuilder buffer, int quadCount, Identifier texture) {
        if (quadCount <= 0) {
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
        } catch (RuntimeException e) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine surface imprints", e);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Returns the number of quads added. Each row is scanned with a run-length pass; the column
     * loop runs one past the end with a 0 sentinel so the last run is flushed. For example, a row
     * 0 0 5 5 5 0… starts a run at column 2 and, on the change back to 0 at column 5, emits one
     * strip covering columns 2..4.
     */
    private static int appendCanvas(BufferBuilder buffer, SurfaceCanvas canvas, Vec3 cameraPos, float partialTick, ExperimentalConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean windVisible = windStreaksVisible(minecraft == null ? null : minecraft.level, config);
        // Skips the whole canvas when neither layer is visible at this partial tick, for example
        // wind-only paint in calm weather.
        if (!canvas.hasVisiblePaint(partialTick, config, windVisible)) {
            return 0;
        }

        TextureAtlasSprite sprite = surfaceSprite(minecraft, canvas.material);
        if (sprite == null) {
            return 0;
        }
        // Light is read once per canvas and shared by all of its strips.
        int surfaceLight = surfaceLight(minecraft == null ? null : minecraft.level, canvas);

        // Each row is emitted as horizontal strips of cells sharing the same mask value.
        int quads = 0;
        int size = CANVAS_RESOLUTION;
        for (int row = 0; row < size; row++) {
            int start = -1;
            int value = 0;
            for (int col = 0; col <= size; col++) {
                int next = col < size ? canvas.renderValue(row * size + col, partialTick, config, windVisible) : 0;
                if (next != value) {
                    if (value > 0 && start >= 0) {
                        // Strength is baseAlpha × value / 15 × 0.92, capped at 0.86. The quad
                        // stays opaque, and the sprite is darkened by shade = light × (1 −
                        // strength). For example, baseAlpha 0.6, value 15 and full light give
                        // strength 0.552 and shade round(255 × 0.448) = 114.
                        float strength = Mth.clamp(canvas.baseAlpha * value / (float) MAX_MASK_VALUE * 0.92F, 0.0F, 0.86F);
                        // Runs too faint to see are dropped, and no quad is counted for them.
                        if (strength > 0.012F) {
                            int shade = Mth.clamp(Math.round(surfaceLight * (1.0F - strength)), 0, 255);
                            appendCellStrip(buffer, canvas, start, row, col, row + 1, cameraPos, sprite, shade, shade, shade, 255);
                            quads++;
                        }
                    }
                    start = col;
                    value = next;
                }
            }
        }
        return quads;
    }

    /**
     * Converts cell bounds to world coordinates within the block, and maps the same fractions into
     * the sprite's UV range. Each strip therefore shows the matching texels of the block texture,
     * for example cells 4..8 use the sprite's 0.25..0.5 span.
     */
    private static void appendCellStrip(BufferBuilder buffer, SurfaceCanvas canvas, int x0Cell, int z0Cell, int x1Cell, int z1Cell, Vec3 cameraPos, TextureAtlasSprite sprite, int red, int green, int blue, int alpha) {
        double inv = 1.0 / CANVAS_RESOLUTION;
        double x0 = canvas.pos.getX() + x0Cell * inv;
        double x1 = canvas.pos.getX() + x1Cell * inv;
        double z0 = canvas.pos.getZ() + z0Cell * inv;
        double z1 = canvas.pos.getZ() + z1Cell * inv;
        double y = canvas.y + RENDER_LIFT;
        float u0 = sprite.getU(x0Cell / (float) CANVAS_RESOLUTION);
        float u1 = sprite.getU(x1Cell / (float) CANVAS_RESOLUTION);
        float v0 = sprite.getV(z0Cell / (float) CANVAS_RESOLUTION);
        float v1 = sprite.getV(z1Cell / (float) CANVAS_RESOLUTION);

        vertexWorld(buffer, x0, y, z0, cameraPos, u0, v0, red, green, blue, alpha);
        vertexWorld(buffer, x1, y, z0, cameraPos, u1, v0, red, green, blue, alpha);
        vertexWorld(buffer, x1, y, z1, cameraPos, u1, v1, red, green, blue, alpha);
        vertexWorld(buffer, x0, y, z1, cameraPos, u0, v1, red, green, blue, alpha);
    }

    /**
     * Returns null when the block atlas is missing or the sprite resolves to the atlas's missing
     * sprite. appendCanvas then skips the canvas.
     */
    private static TextureAtlasSprite surfaceSprite(Minecraft minecraft, SurfaceMaterial material) {
        if (minecraft == null || minecraft.getTextureManager() == null || material == null) {
            return null;
        }
        if (minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas) {
            TextureAtlasSprite sprite = atlas.getSprite(surfaceSpriteId(material));
            return sprite == null || sprite == atlas.missingSprite() ? null : sprite;
        }
        return null;
    }

    /**
     * SAND, and any material without its own case, uses the sand texture.
     */
    private static Identifier surfaceSpriteId(SurfaceMaterial material) {
        return switch (material) {
            case SNOW -> SNOW_SURFACE_SPRITE;
            case RED_SAND -> RED_SAND_SURFACE_SPRITE;
            case MUD -> MUD_SURFACE_SPRITE;
            case DIRT -> DIRT_SURFACE_SPRITE;
            case GRASS -> GRASS_SURFACE_SPRITE;
            default -> SAND_SURFACE_SPRITE;
        };
    }

    /**
     * Samples light at the block above the surface, because the surface block itself is solid.
     * Block light comes from bits 4..15 of the low half and sky light from the high half. The
     * brighter of the two, out of 15, maps to 0.18..1.0. For example, sky 15 gives 255, and total
     * darkness gives round(0.18 × 255) = 46.
     */
    private static int surfaceLight(ClientLevel level, SurfaceCanvas canvas) {
        if (level == null || canvas == null) {
            return 255;
        }
        int packed = LightCoordsUtil.getLightCoords(level, canvas.pos.above());
        int block = (packed & 0xFFFF) >> 4;
        int sky = ((packed >>> 16) & 0xFFFF) >> 4;
        float raw = Mth.clamp(Math.max(block, sky) / 15.0F, 0.0F, 1.0F);
        float brightness = Mth.clamp(0.18F + raw * 0.82F, 0.18F, 1.0F);
        return Mth.clamp(Math.round(brightness * 255.0F), 0, 255);
    }

    /**
     * Builds one rotated quad centred on the imprint. Landing marks are wider than long (0.62 vs
     * 0.46 of size), steps the reverse (0.42 vs 0.58). The quad shrinks to 92% of size as it fades
     * out. Returns false when the fade or alpha rounds to nothing.
     */
    private static boolean appendImprint(BufferBuilder buffer, SurfaceImprint imprint, Vec3 cameraPos, float partialTick, ExperimentalConfig config) {
        float fade = imprint.fade(partialTick, config);
        if (fade <= 0.002F) {
            return false;
        }

        double x = imprint.x;
        double y = imprint.y + 0.00425;
        double z = imprint.z;
        double size = imprint.size * Mth.lerp(fade, 0.92F, 1.0F);
        double halfWidth = size * (imprint.landing ? 0.62 : 0.42);
        double halfLength = size * (imprint.landing ? 0.46 : 0.58);
        double cos = Math.cos(imprint.yaw);
        double sin = Math.sin(imprint.yaw);
        int alpha = Mth.clamp(Math.round(imprint.baseAlpha * fade * 255.0F), 0, 255);
        if (alpha <= 0) {
            return false;
        }

        int color = imprint.color;
        // Unpacks the 0xRRGGBB colour from materialColor.
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;

        vertex(buffer, x, y, z, -halfWidth, -halfLength, cos, sin, cameraPos, 0.0F, 0.0F, red, green, blue, alpha);
        vertex(buffer, x, y, z, halfWidth, -halfLength, cos, sin, cameraPos, 1.0F, 0.0F, red, green, blue, alpha);
        vertex(buffer, x, y, z, halfWidth, halfLength, cos, sin, cameraPos, 1.0F, 1.0F, red, green, blue, alpha);
        vertex(buffer, x, y, z, -halfWidth, halfLength, cos, sin, cameraPos, 0.0F, 1.0F, red, green, blue, alpha);
        return true;
    }

    /**
     * Rotates a local (x, z) offset by the yaw's cos/sin in the horizontal plane. At yaw 0 the
     * offset is added unchanged.
     */
    private static void vertex(
            BufferBuilder buffer,
            double centerX,
            double centerY,
            double centerZ,
            double localX,
            double localZ,
            double cos,
            double sin,
            Vec3 cameraPos,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        double worldX = centerX + localX * cos - localZ * sin;
        double worldZ = centerZ + localX * sin + localZ * cos;
        vertexWorld(buffer, worldX, centerY, worldZ, cameraPos, u, v, red, green, blue, alpha);
    }

    /**
     * Positions are sent relative to the camera as floats. Subtracting in double first keeps
     * precision far from the world origin.
     */
    private static void vertexWorld(
            BufferBuilder buffer,
            double worldX,
            double worldY,
            double worldZ,
            Vec3 cameraPos,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        VertexConsumer vertex = buffer.addVertex(
                (float) (worldX - cameraPos.x()),
                (float) (worldY - cameraPos.y()),
                (float) (worldZ - cameraPos.z())
        );
        vertex.setUv(u, v);
        vertex.setColor(red, green, blue, alpha);
    }

    /**
     * Uploads the vertices through the transient arena and reuses the shared sequential quad index
     * buffer sized for indexCount. It then opens a render pass on the main colour and depth
     * targets. The texture is sampled with nearest filtering and clamp-to-edge, and the dynamic
     * transform carries the current model-view matrix with a white colour modulator.
     */
    private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, Identifier textureId) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        AbstractTexture texture = minecraft.getTextureManager().getTexture(textureId);
        if (texture == null || texture.getTextureView() == null) {
            return;
        }

        GpuBuffer vertexBuffer = TransientMeshArena.upload("surface_imprints", mesh.vertexBuffer());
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
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_surface_imprints",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(IMPRINT_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setUniform("Fog", RenderSystem.getShaderFog());
            renderPass.bindTexture(
                    "Sampler0",
                    texture.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
            );
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Configured lifetime: seconds clamped to 1..180, converted at 20 ticks per second and rounded
     * up. For example, 7.51 s gives ceil(150.2) = 151 ticks.
     */
    private static int randomLifetime(ExperimentalConfig config) {
        double seconds = Mth.clamp(config.surfaceImprintLifetimeSeconds, 1.0, 180.0);
        return Math.max(1, Mth.ceil(seconds * 20.0));
    }

    /**
     * Seconds clamped to 0.02..30 and converted to ticks, so the shortest fade is 0.4 ticks.
     */
    private static float fadeInTicks(ExperimentalConfig config) {
        return (float) (Mth.clamp(config.surfaceImprintFadeInSeconds, 0.02, 30.0) * 20.0);
    }

    private static float fadeOutTicks(ExperimentalConfig config) {
        return (float) (Mth.clamp(config.surfaceImprintFadeOutSeconds, 0.02, 30.0) * 20.0);
    }

    /**
     * Configured size × max(0.15, multiplier), jittered by a factor in 0.86..1.10.
     */
    private static float randomSize(ExperimentalConfig config, RandomSource random, double sizeMultiplier) {
        double size = Mth.clamp(config.surfaceImprintSize, 0.06, 1.2);
        return (float) (size * Math.max(0.15, sizeMultiplier) * (0.86F + random.nextFloat() * 0.24F));
    }

    /**
     * Configured opacity, times the landing multiplier for landings, times 0.68 on snow, jittered
     * by 0.82..1.04 and clamped to 0..1.
     */
    private static float randomAlpha(ExperimentalConfig config, RandomSource random, SurfaceMaterial material, boolean landing) {
        double opacity = Mth.clamp(config.surfaceImprintOpacity, 0.0, 1.0);
        double opacityMultiplier = landing ? Mth.clamp(config.surfaceImprintLandingOpacityMultiplier, 0.0, 4.0) : 1.0;
        float materialAlpha = material == SurfaceMaterial.SNOW ? 0.68F : 1.0F;
        return Mth.clamp((float) (opacity * opacityMultiplier) * materialAlpha * (0.82F + random.nextFloat() * 0.22F), 0.0F, 1.0F);
    }

    /**
     * Canvas alpha: opacity × 0.62, times 0.58 on snow, jittered by 0.88..1.04. Full opacity on a
     * non-snow surface therefore tops out near 0.645.
     */
    private static float randomBrushAlpha(ExperimentalConfig config, RandomSource random, SurfaceMaterial material) {
        double opacity = Mth.clamp(config.surfaceImprintOpacity, 0.0, 1.0);
        float materialAlpha = material == SurfaceMaterial.SNOW ? 0.58F : 1.0F;
        return Mth.clamp((float) opacity * 0.62F * materialAlpha * (0.88F + random.nextFloat() * 0.16F), 0.0F, 1.0F);
    }

    /**
     * Base colour for the material with one shared jitter factor in 0.90..1.08, so all three
     * channels scale together and the hue stays fixed.
     */
    private static int materialColor(SurfaceMaterial material, RandomSource random) {
        float jitter = 0.9F + random.nextFloat() * 0.18F;
        return switch (material) {
            case SNOW -> rgb(0.58F * jitter, 0.62F * jitter, 0.66F * jitter);
            case RED_SAND -> rgb(0.54F * jitter, 0.27F * jitter, 0.14F * jitter);
            case MUD -> rgb(0.18F * jitter, 0.13F * jitter, 0.09F * jitter);
            case DIRT -> rgb(0.24F * jitter, 0.18F * jitter, 0.12F * jitter);
            case GRASS -> rgb(0.16F * jitter, 0.19F * jitter, 0.09F * jitter);
            default -> rgb(0.50F * jitter, 0.40F * jitter, 0.24F * jitter);
        };
    }

    /**
     * Packs 0xRRGGBB with each channel clamped to 0..255, with no alpha byte.
     */
    private static int rgb(float red, float green, float blue) {
        int r = Mth.clamp(Math.round(red * 255.0F), 0, 255);
        int g = Mth.clamp(Math.round(green * 255.0F), 0, 255);
        int b = Mth.clamp(Math.round(blue * 255.0F), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Cubic Hermite ease, 3t² − 2t³; for example, t = 0.5 gives 0.5. When edge1 ≤ edge0 it becomes
     * a hard step at edge1, so a zero-length fade never divides by zero.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Immutable per-canvas result of a publish: the fade at snapshot time plus 256 ARGB tints,
     * with -1 for cells that carry no tint. Out-of-range coordinates also read as -1.
     */
    static final class SurfaceCanvasSnapshot {
        private final float fade;
        private final int[] colors;

        private SurfaceCanvasSnapshot(float fade, int[] colors) {
            this.fade = fade;
            this.colors = colors;
        }

        boolean canRender() {
            return fade > 0.002F;
        }

        float fadeForRender() {
            return fade;
        }

        int cellColor(int x, int z) {
            if (x < 0 || x >= CANVAS_RESOLUTION || z < 0 || z >= CANVAS_RESOLUTION) {
                return -1;
            }
            return colors[z * CANVAS_RESOLUTION + x];
        }
    }

    /**
     * One block's paint: a brush layer and a wind layer, each with its own lifetime and last-paint
     * age but sharing the fade-in and fade-out lengths. A layer clears itself after its idle time
     * reaches its lifetime, and the canvas expires when both are clear. Rendering takes, per cell,
     * the larger of the two faded values.
     */
    static final class SurfaceCanvas {

        private final BlockPos pos;
        /**
         * Surface height, re-read by validate every 12 ticks.
         */
        private double y;
        private final SurfaceMaterial material;
        private final byte[] values = new byte[CANVAS_RESOLUTION * CANVAS_RESOLUTION];
        private final byte[] windValues = new byte[CANVAS_RESOLUTION * CANVAS_RESOLUTION];
        private final float baseAlpha;
        private final int color;
        /**
         * Random 0..11 offset, so canvases created on the same tick do not all validate on the
         * same tick.
         */
        private final int validationOffset;
        private int lifetimeTicks;
        private int windLifetimeTicks;
        private float fadeInTicks;
        private float fadeOutTicks;
        /**
         * Ticks since creation. Fade-in is measured from creation, not from the last repaint.
         */
        private int age;
        private int lastPaintAge;
        private int lastWindPaintAge;
        private boolean hasBrushPaint;
        private boolean hasWindPaint;
        private boolean removed;

        /**
         * Uses the configured lifetime for both layers.
         */
        private SurfaceCanvas(BlockPos pos, double y, SurfaceMaterial material, ExperimentalConfig config, RandomSource random) {
            this(pos, y, material, config, random, randomLifetime(config));
        }

        /**
         * Both layer lifetimes start at the given value, with a minimum of 1 tick. Colour, alpha
         * and validation offset are fixed for the canvas's life.
         */
        private SurfaceCanvas(BlockPos pos, double y, SurfaceMaterial material, ExperimentalConfig config, RandomSource random, int lifetimeTicks) {
            this.pos = pos.immutable();
            this.y = y;
            this.material = material;
            this.baseAlpha = randomBrushAlpha(config, random, material);
            this.color = materialColor(material, random);
            this.validationOffset = random.nextInt(12);
            this.lifetimeTicks = Math.max(1, lifetimeTicks);
            this.windLifetimeTicks = Math.max(1, lifetimeTicks);
            this.fadeInTicks = fadeInTicks(config);
            this.fadeOutTicks = fadeOutTicks(config);
        }

        /**
         * Resets the brush idle time and extends the lifetime by max only. It converts block-local
         * coordinates to cells and paints a noisy-edged disc into the brush mask. For example,
         * local 0.5 with radius 0.232 gives centre 8 and radius 3.712 cells, and columns
         * floor(3.288) = 3 to ceil(12.712) = 13.
         */
        private void paint(double localX, double localZ, double radius, ExperimentalConfig config, RandomSource random) {
            this.lastPaintAge = this.age;
            this.hasBrushPaint = true;
            extendLifetime(randomLifetime(config), fadeInTicks(config), fadeOutTicks(config));
            double edgeNoise = Mth.clamp(config.surfaceImprintEdgeNoise, 0.0, 4.0);
            double centerX = localX * CANVAS_RESOLUTION;
            double centerZ = localZ * CANVAS_RESOLUTION;
            // The radius is at least one cell, so tiny brushes still paint.
            double radiusCells = Math.max(1.0, radius * CANVAS_RESOLUTION);
            int minX = Mth.clamp(Mth.floor(centerX - radiusCells - 1.0), 0, CANVAS_RESOLUTION - 1);
            int maxX = Mth.clamp(Mth.ceil(centerX + radiusCells + 1.0), 0, CANVAS_RESOLUTION - 1);
            int minZ = Mth.clamp(Mth.floor(centerZ - radiusCells - 1.0), 0, CANVAS_RESOLUTION - 1);
            int maxZ = Mth.clamp(Mth.ceil(centerZ + radiusCells + 1.0), 0, CANVAS_RESOLUTION - 1);
            // A fresh seed per stroke gives each stroke its own edge pattern.
            int noiseSeed = random.nextInt();

            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    double dx = x + 0.5 - centerX;
                    double dz = z + 0.5 - centerZ;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    double norm = dist / radiusCells;
                    double cellNoise = cellNoise(x, z, noiseSeed);
                    // Edge influence is 0 inside 42% of the radius, so edge noise only roughens
                    // the rim and leaves the centre intact.
                    double edgeInfluence = smoothstep(0.42F, 1.0F, (float) norm);
                    double warpedNorm = norm + (cellNoise - 0.5) * 2.0 * edgeNoise * 0.42 * edgeInfluence;
                    if (warpedNorm > 1.0) {
                        continue;
                    }
                    double coverage = 1.0 - smoothstep(0.58F, 1.0F, (float) warpedNorm);
                    double surfaceNoise = cellNoise * (0.18 + edgeNoise * edgeInfluence * 0.55);
                    double erosion = edgeNoise * edgeInfluence * (1.0 - cellNoise) * 2.2;
                    // Clamped to at least 1, so every cell inside the warped disc stays marked. At
                    // the centre, coverage 1 plus surface noise up to 0.18 with no erosion rounds
                    // to 15.
                    int next = Mth.clamp((int) Math.round(coverage * MAX_MASK_VALUE + surfaceNoise - erosion), 1, MAX_MASK_VALUE);
                    int index = z * CANVAS_RESOLUTION + x;
                    // Max-blend: repainting never lowers a cell.
                    if ((values[index] & 255) < next) {
                        values[index] = (byte) next;
                    }
                }
            }
        }

        /**
         * Paints a tapered, gapped stroke into the wind mask along a unit direction. For each
         * cell, the offset is projected onto the stroke axis (along) and its normal (cross), and
         * each is scaled by its half-extent to give an elliptical distance. Values are scaled by
         * opacity, and cells that round to 0 are skipped.
         */
        private void paintStreak(
                double localX,
                double localZ,
                double directionX,
                double directionZ,
                double halfLength,
                double halfWidth,
                double opacityScale,
                int lifetimeTicks,
                ExperimentalConfig config,
                RandomSource random
        ) {
            double opacity = Mth.clamp(opacityScale, 0.0, 1.0);
            if (opacity <= 0.0) {
                return;
            }

            double dirLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (dirLength <= 0.0001) {
                return;
            }

            // The age and lifetime update happens only after both early returns, so a rejected
            // streak does not refresh the layer.
            this.lastWindPaintAge = this.age;
            this.hasWindPaint = true;
            extendWindLifetime(lifetimeTicks, fadeInTicks(config), fadeOutTicks(config));

            double dirX = directionX / dirLength;
            double dirZ = directionZ / dirLength;
            double lineNoise = Mth.clamp(config.surfaceImprintWindStreakNoise, 0.0, 4.0);
            double centerX = localX * CANVAS_RESOLUTION;
            double centerZ = localZ * CANVAS_RESOLUTION;
            // Width is at least 0.55 cells, so very thin streaks still cover a cell row.
            double halfLengthCells = Math.max(1.0, halfLength * CANVAS_RESOLUTION);
            double halfWidthCells = Math.max(0.55, halfWidth * CANVAS_RESOLUTION);
            double extent = halfLengthCells + halfWidthCells + 1.0;
            int minX = Mth.clamp(Mth.floor(centerX - extent), 0, CANVAS_RESOLUTION - 1);
            int maxX = Mth.clamp(Mth.ceil(centerX + extent), 0, CANVAS_RESOLUTION - 1);
            int minZ = Mth.clamp(Mth.floor(centerZ - extent), 0, CANVAS_RESOLUTION - 1);
            int maxZ = Mth.clamp(Mth.ceil(centerZ + extent), 0, CANVAS_RESOLUTION - 1);
            int noiseSeed = random.nextInt();

            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    double dx = x + 0.5 - centerX;
                    double dz = z + 0.5 - centerZ;
                    double along = dx * dirX + dz * dirZ;
                    double cross = -dx * dirZ + dz * dirX;
                    double alongNorm = Math.abs(along) / halfLengthCells;
                    double crossNorm = Math.abs(cross) / halfWidthCells;
                    // Quick reject before the noise work. The small margin beyond 1.0 leaves room
                    // for noise warping, and the warped test below settles the edge.
                    if (alongNorm > 1.12 || crossNorm > 1.22) {
                        continue;
                    }

                    double norm = Math.sqrt(alongNorm * alongNorm + crossNorm * crossNorm);
                    double cellNoise = cellNoise(x, z, noiseSeed);
                    double edgeInfluence = smoothstep(0.35F, 1.0F, (float) norm);
                    double warpedNorm = norm + (cellNoise - 0.5) * 2.0 * lineNoise * 0.18 * edgeInfluence;
                    if (warpedNorm > 1.0) {
                        continue;
                    }

                    // Noise sampled in streak-aligned space breaks the streak into gaps along its length.
                    double streakNoise = cellNoise(Mth.floor(along * 0.72 + 128.0), Mth.floor(cross * 1.9 + 128.0), noiseSeed ^ 0x6a09e667);
                    if (streakNoise < lineNoise * 0.045) {
                        continue;
                    }

                    // Coverage tapers to 0 over the last 28% of the half-length at each end.
                    double taper = 1.0 - smoothstep(0.72F, 1.0F, (float) alongNorm);
                    double grain = 1.0 - lineNoise * 0.07 + cellNoise * lineNoise * 0.12;
                    double coverage = (1.0 - smoothstep(0.54F, 1.0F, (float) warpedNorm))
                            * taper
                            * (0.58 + cellNoise * 0.42)
                            * Mth.clamp(grain, 0.35, 1.45);
                    double surfaceNoise = cellNoise * (0.10 + lineNoise * edgeInfluence * 0.18);
                    // Opacity scales the final value. For example, full coverage at opacity 0.5
                    // gives about 8, not 15.
                    int next = Mth.clamp((int) Math.round((coverage + surfaceNoise * 0.16) * MAX_MASK_VALUE * opacity), 0, MAX_MASK_VALUE);
                    if (next <= 0) {
                        continue;
                    }

                    int index = z * CANVAS_RESOLUTION + x;
                    if ((windValues[index] & 255) < next) {
                        windValues[index] = (byte) next;
                    }
                }
            }
        }

        /**
         * Lifetime and fade lengths only ever grow, so a short stroke never shortens a canvas that
         * a longer one has already extended.
         */
        private void extendLifetime(int lifetimeTicks, float fadeInTicks, float fadeOutTicks) {
            this.lifetimeTicks = Math.max(this.lifetimeTicks, Math.max(1, lifetimeTicks));
            this.fadeInTicks = Math.max(this.fadeInTicks, fadeInTicks);
            this.fadeOutTicks = Math.max(this.fadeOutTicks, fadeOutTicks);
        }

        /**
         * The fade lengths are shared with the brush layer, so a wind stroke can also lengthen
         * brush fades.
         */
        private void extendWindLifetime(int lifetimeTicks, float fadeInTicks, float fadeOutTicks) {
            this.windLifetimeTicks = Math.max(this.windLifetimeTicks, Math.max(1, lifetimeTicks));
            this.fadeInTicks = Math.max(this.fadeInTicks, fadeInTicks);
            this.fadeOutTicks = Math.max(this.fadeOutTicks, fadeOutTicks);
        }

        // Integer hash of a cell and seed, mapped to [0, 1].
        private static double cellNoise(int x, int z, int seed) {
            int n = seed;
            n ^= x * 73428767;
            n ^= z * 91227113;
            n ^= n >>> 13;
            n *= 1274126177;
            n ^= n >>> 16;
            return (n & 65535) / 65535.0;
        }

        /**
         * Expired layers are cleared before validation, so a canvas can empty out and be reported
         * expired on the same tick.
         */
        private void tick(ClientLevel level, ExperimentalConfig config) {
            this.age++;
            clearExpiredLayers();
            if ((this.age + validationOffset) % 12 == 0) {
                validate(level, config);
            }
        }

        /**
         * Marks the canvas removed when the block below the centre is gone, has changed material,
         * or has moved more than 0.18 in height. Otherwise it follows small height changes.
         */
        private void validate(ClientLevel level, ExperimentalConfig config) {
            SurfaceImprintTracker.Surface surface = SurfaceImprintTracker.findSurfaceAt(
                    level,
                    centerX(),
                    this.y + 0.35,
                    centerZ(),
                    config
            );
            if (surface == null || surface.material() != this.material || Math.abs(surface.renderY() - this.y) > 0.18) {
                this.removed = true;
                return;
            }
            this.y = surface.renderY();
        }

        /**
         * A layer clears once its idle ticks reach its lifetime. The mask is zeroed so later paint
         * starts fresh.
         */
        private void clearExpiredLayers() {
            if (this.hasBrushPaint && this.age - this.lastPaintAge >= this.lifetimeTicks) {
                Arrays.fill(this.values, (byte) 0);
                this.hasBrushPaint = false;
            }
            if (this.hasWindPaint && this.age - this.lastWindPaintAge >= this.windLifetimeTicks) {
                clearWindPaint();
            }
        }

        /**
         * Returns whether anything was cleared, so callers mark only canvases that actually
         * changed.
         */
        private boolean clearWindPaint() {
            if (!this.hasWindPaint) {
                return false;
            }
            Arrays.fill(this.windValues, (byte) 0);
            this.hasWindPaint = false;
            return true;
        }

        /**
         * True when each layer is either absent or idle for its full lifetime.
         */
        private boolean isExpired(ExperimentalConfig config) {
            boolean brushExpired = !this.hasBrushPaint || this.age - this.lastPaintAge >= this.lifetimeTicks;
            boolean windExpired = !this.hasWindPaint || this.age - this.lastWindPaintAge >= this.windLifetimeTicks;
            return brushExpired && windExpired;
        }

        /**
         * Evaluated at partial tick 0 with wind counted as visible. Snapshots therefore include
         * wind paint regardless of weather, and tick wipes wind paint in calm weather.
         */
        boolean canRender(ExperimentalConfig config) {
            return !this.removed && hasVisiblePaint(0.0F, config, true);
        }

        /**
         * The stronger of the active layers' fades. An inactive layer contributes 0.
         */
        float fadeForRender(ExperimentalConfig config) {
            return Math.max(this.hasBrushPaint ? brushFade(0.0F) : 0.0F, this.hasWindPaint ? windFade(0.0F) : 0.0F);
        }

        private boolean hasVisiblePaint(float partialTick, ExperimentalConfig config, boolean windVisible) {
            return this.hasBrushPaint && brushFade(partialTick) > 0.002F
                    || windVisible && this.hasWindPaint && windFade(partialTick) > 0.002F;
        }

        /**
         * Each layer's raw value is scaled by its own fade, and the larger one is rounded. For
         * example, a brush value of 12 at fade 0.5 against no wind gives 6.
         */
        private int renderValue(int index, float partialTick, ExperimentalConfig config, boolean windVisible) {
            if (index < 0 || index >= this.values.length) {
                return 0;
            }
            float brush = this.hasBrushPaint ? (this.values[index] & 255) * brushFade(partialTick) : 0.0F;
            float wind = windVisible && this.hasWindPaint ? (this.windValues[index] & 255) * windFade(partialTick) : 0.0F;
            return Mth.clamp(Math.round(Math.max(brush, wind)), 0, MAX_MASK_VALUE);
        }

        /**
         * Colour of one cell: weak tint in the interior and stronger tint near unpainted edges,
         * scaled by alpha and fade, capped at 0.92. For example, baseAlpha 0.6, fade 1, coverage
         * 1, depth 1 and full rim give 0.6 × (0.18 + 0.36) = 0.324.
         */
        int cellColor(int x, int z, float fade, ExperimentalConfig config) {
            if (x < 0 || x >= CANVAS_RESOLUTION || z < 0 || z >= CANVAS_RESOLUTION) {
                return -1;
            }

            int value = renderValue(z * CANVAS_RESOLUTION + x, 0.0F, config, true);
            if (value <= 0 || fade <= 0.002F) {
                return -1;
            }

            float coverage = value / (float) MAX_MASK_VALUE;
            // Without config, depth falls back to 1.
            float depth = config == null ? 1.0F : (float) Mth.clamp(config.surfaceImprintDepth, 0.0, 4.0);
            float rim = inwardEdgeFalloff(x, z, depth);
            float centerStrength = coverage * 0.18F;
            float rimStrength = rim * (0.32F + depth * 0.04F) * Mth.clamp(coverage + 0.22F, 0.0F, 1.0F);
            float strength = Mth.clamp(this.baseAlpha * fade * (centerStrength + rimStrength), 0.0F, 0.92F);
            return materialTint(this.material, strength);
        }

        /**
         * Opaque ARGB blended from white toward the material's target colour. The tint is strength
         * × 1.65, so any strength from about 0.61 up gives the full target colour.
         */
        private static int materialTint(SurfaceMaterial material, float strength) {
            int target = switch (material) {
                case SNOW -> rgb(0.70F, 0.73F, 0.76F);
                case RED_SAND -> rgb(0.70F, 0.39F, 0.24F);
                case MUD -> rgb(0.30F, 0.22F, 0.16F);
                case DIRT -> rgb(0.46F, 0.34F, 0.22F);
                case GRASS -> rgb(0.30F, 0.34F, 0.18F);
                default -> rgb(0.78F, 0.61F, 0.38F);
            };
            float tint = Mth.clamp(strength * 1.65F, 0.0F, 1.0F);
            int red = Mth.lerpInt(tint, 255, (target >> 16) & 255);
            int green = Mth.lerpInt(tint, 255, (target >> 8) & 255);
            int blue = Mth.lerpInt(tint, 255, target & 255);
            return 0xFF000000 | (red << 16) | (green << 8) | blue;
        }

        // Rim strength from the distance to the nearest nearly unpainted cell within the edge width.
        private float inwardEdgeFalloff(int x, int z, float depth) {
            if (depth <= 0.001F) {
                return 0.0F;
            }

            float edgeWidth = 0.75F + depth * 2.0F;
            int radius = Mth.ceil(edgeWidth);
            float nearestOutside = edgeWidth + 1.0F;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    float distance = (float) Math.sqrt(dx * dx + dz * dz);
                    if (distance > edgeWidth || cellCoverage(x + dx, z + dz) > 0.03F) {
                        continue;
                    }
                    nearestOutside = Math.min(nearestOutside, distance);
                }
            }

            if (nearestOutside > edgeWidth) {
                return 0.0F;
            }
            return 1.0F - smoothstep(0.0F, edgeWidth, nearestOutside);
        }

        // Coordinates outside this canvas are read from the adjacent block's canvas.
        private float cellCoverage(int x, int z) {
            int localX = x;
            int localZ = z;
            BlockPos samplePos = this.pos;

            if (localX < 0) {
                samplePos = samplePos.west();
                localX += CANVAS_RESOLUTION;
            } else if (localX >= CANVAS_RESOLUTION) {
                samplePos = samplePos.east();
                localX -= CANVAS_RESOLUTION;
            }

            if (localZ < 0) {
                samplePos = samplePos.north();
                localZ += CANVAS_RESOLUTION;
            } else if (localZ >= CANVAS_RESOLUTION) {
                samplePos = samplePos.south();
                localZ -= CANVAS_RESOLUTION;
            }

            // Offsets more than one canvas away in any direction read as empty.
            if (localX < 0 || localX >= CANVAS_RESOLUTION || localZ < 0 || localZ >= CANVAS_RESOLUTION) {
                return 0.0F;
            }

            SurfaceCanvas canvas = samplePos.equals(this.pos) ? this : CANVASES.get(samplePos.asLong());
            if (canvas == null || canvas.removed || canvas.material != this.material) {
                return 0.0F;
            }
            int index = localZ * CANVAS_RESOLUTION + localX;
            return Math.max(canvas.values[index] & 255, canvas.windValues[index] & 255) / (float) MAX_MASK_VALUE;
        }

        /**
         * True while a layer is within one tick of its fade-in window after creation, or within
         * its fade-out window before expiry. For example, lifetime 200 and fade-out 20 report true
         * from 179 idle ticks on. tick marks such canvases every tick.
         */
        boolean needsAnimatedRebuild(ExperimentalConfig config) {
            boolean brushAnimating = this.hasBrushPaint
                    && (this.age <= this.fadeInTicks + 1.0F
                    || this.lifetimeTicks - (this.age - this.lastPaintAge) <= this.fadeOutTicks + 1.0F);
            boolean windAnimating = this.hasWindPaint
                    && (this.age <= this.fadeInTicks + 1.0F
                    || this.windLifetimeTicks - (this.age - this.lastWindPaintAge) <= this.fadeOutTicks + 1.0F);
            return brushAnimating || windAnimating;
        }

        /**
         * Fade-in runs on total age; fade-out runs on the ticks left before the idle time reaches
         * the lifetime. The lower of the two wins. For example, with a 10-tick fade-in at age 5
         * the fade is 0.5.
         */
        private float brushFade(float partialTick) {
            float life = this.age + partialTick;
            float idle = this.age - this.lastPaintAge + partialTick;
            float fadeIn = smoothstep(0.0F, this.fadeInTicks, life);
            float fadeOut = smoothstep(0.0F, this.fadeOutTicks, this.lifetimeTicks - idle);
            return Math.min(fadeIn, fadeOut);
        }

        /**
         * Same scheme as brushFade, using the wind layer's last-paint age and lifetime.
         */
        private float windFade(float partialTick) {
            float life = this.age + partialTick;
            float idle = this.age - this.lastWindPaintAge + partialTick;
            float fadeIn = smoothstep(0.0F, this.fadeInTicks, life);
            float fadeOut = smoothstep(0.0F, this.fadeOutTicks, this.windLifetimeTicks - idle);
            return Math.min(fadeIn, fadeOut);
        }

        private double centerX() {
            return this.pos.getX() + 0.5;
        }

        private double centerZ() {
            return this.pos.getZ() + 0.5;
        }
    }

    /**
     * A single oriented quad mark at a fixed x/z. Its height follows the surface, and it is
     * removed when the surface beneath it changes.
     */
    private static final class SurfaceImprint {

        private final double x;
        private double y;
        private final double z;
        private final double yaw;
        private final SurfaceMaterial material;
        private final float size;
        private final float baseAlpha;
        private final int color;
        private final int lifetime;
        private final int variant;
        private final int validationOffset;
        private final boolean landing;
        private int age;
        private boolean removed;

        private SurfaceImprint(
                ClientLevel level,
                double x,
                double y,
                double z,
                double yaw,
                SurfaceMaterial material,
                double sizeMultiplier,
                boolean landing,
                ExperimentalConfig config,
                RandomSource random
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Random yaw jitter: up to ±0.375 radians for landings, up to ±0.08 for steps.
            this.yaw = yaw + (landing ? (random.nextFloat() - 0.5F) * 0.75F : (random.nextFloat() - 0.5F) * 0.16F);
            this.material = material;
            this.landing = landing;
            this.size = randomSize(config, random, sizeMultiplier);
            this.baseAlpha = randomAlpha(config, random, material, landing);
            this.color = materialColor(material, random);
            this.lifetime = randomLifetime(config);
            // Landings use the scuff texture. Steps pick one of the two footprint textures at
            // random.
            this.variant = landing ? SCUFF_VARIANT : FIRST_FOOTPRINT_VARIANT + random.nextInt(VARIANT_FOOTPRINTS);
            this.validationOffset = random.nextInt(12);
            // Validates at once, so an imprint placed off a matching surface starts out removed
            // and is dropped on the next tick.
            validate(level, config);
        }

        private void tick(ClientLevel level, ExperimentalConfig config) {
            this.age++;
            if ((this.age + validationOffset) % 12 == 0) {
                validate(level, config);
            }
        }

        private void validate(ClientLevel level, ExperimentalConfig config) {
            SurfaceImprintTracker.Surface surface = SurfaceImprintTracker.findSurfaceAt(
                    level,
                    this.x,
                    this.y + 0.35,
                    this.z,
                    config
            );
            if (surface == null || surface.material() != this.material || Math.abs(surface.renderY() - this.y) > 0.18) {
                this.removed = true;
                return;
            }
            this.y = surface.renderY();
        }

        /**
         * Fade-in runs from creation and fade-out over the final fadeOutTicks of the fixed
         * lifetime. The config is read on every call, so changed fade settings apply to existing
         * imprints.
         */
        private float fade(float partialTick, ExperimentalConfig config) {
            float life = this.age + partialTick;
            float fadeInTicks = (float) (Mth.clamp(config.surfaceImprintFadeInSeconds, 0.02, 30.0) * 20.0);
            float fadeOutTicks = (float) (Mth.clamp(config.surfaceImprintFadeOutSeconds, 0.02, 30.0) * 20.0);
            float fadeIn = smoothstep(0.0F, fadeInTicks, life);
            float fadeOut = smoothstep(0.0F, fadeOutTicks, this.lifetime - life);
            return Math.min(fadeIn, fadeOut);
        }

        /**
         * Footprint spacing radius: 36% of size, at least 0.05, used by hasNearby.
         */
        private double spacingRadius() {
            return Math.max(0.05, this.size * 0.36);
        }
    }
}
