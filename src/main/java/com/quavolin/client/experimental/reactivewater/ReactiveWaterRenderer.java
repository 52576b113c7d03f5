/*
 * Simulates and draws a ripple and foam overlay on open water surfaces near the local player. Each
 * tick, tick() steps a map of per-block WaterCell height grids with a damped wave equation and
 * foam diffusion. It then paints new energy into those grids from the player's landings, from
 * queued splash rings and from swimming or boat wakes, and sends falls of nearby living entities
 * to TrailerSplashController. render() rebuilds a camera-relative quad mesh from the cells and
 * rings and alpha-blends it into the main target. renderReflectionField() clears a separate field
 * target, copies the opaque depth into it and encodes slope, foam and distance there. All state is
 * static and shared between these entry points, and it is cleared when the level, the resolution
 * or the enable flags change.
 */
package com.quavolin.client.experimental.reactivewater;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.WaterContactDetector;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.experimental.render.TransparencySorting;
import com.quavolin.client.render.ShineRenderBackend;
import com.quavolin.client.render.TransientMeshArena;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Static-only holder: tick() is the only writer of the simulation state, while render() and
 * renderReflectionField() only read the cells and impulses it leaves behind.
 */
public final class ReactiveWaterRenderer {
    /**
     * Standard "over" blending: the result is src * srcAlpha + dst * (1 - srcAlpha). It is used
     * only by the main overlay pipeline.
     */
    private static final BlendFunction ALPHA_BLEND =
            new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);

    private static final Identifier REACTIVE_WATER_SHADER =
            Identifier.fromNamespaceAndPath("shine", "core/reactive_water");
    private static final Identifier REACTIVE_WATER_FIELD_SHADER =
            Identifier.fromNamespaceAndPath("shine", "core/reactive_water_field");

    /**
     * Main overlay pipeline: quads with position, color and lightmap coordinates, tested against
     * the depth already in the main target. Culling is off, so surface quads show from above and
     * below. It declares the SAMPLER2 bind group because drawMesh binds the game lightmap as
     * "Sampler2".
     */
    private static final RenderPipeline REACTIVE_WATER_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/reactive_water"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
            .withVertexShader(REACTIVE_WATER_SHADER)
            .withFragmentShader(REACTIVE_WATER_SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_LIGHTMAP)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build());

    /**
     * Reflection-field pipeline: position and color only, no lightmap sampler. Unlike the main
     * pipeline it does not set the alpha-blend color state, because drawReflectionFieldMesh writes
     * encoded data rather than visible color.
     */
    private static final RenderPipeline REACTIVE_WATER_FIELD_PIPELINE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/reactive_water_field"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader(REACTIVE_WATER_FIELD_SHADER)
            .withFragmentShader(REACTIVE_WATER_FIELD_SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build());

    /**
     * Live water cells keyed by the water block's position. LinkedHashMap keeps insertion order,
     * so tick iteration and the tie-break in removeQuietestCell follow the order in which cells
     * were created.
     */
    private static final Map<CellKey, WaterCell> CELLS = new LinkedHashMap<>();
    /**
     * Scratch list reused by render() so the cells can be sorted back to front without touching
     * the CELLS map.
     */
    private static final List<WaterCell> RENDER_CELLS = new ArrayList<>();
    /**
     * Scratch list of cells that survive the range and surface checks this tick, plus any border
     * cells grown from them. Reused each tick to avoid allocation.
     */
    private static final List<WaterCell> UPDATE_CELLS = new ArrayList<>();

    /**
     * Height added above the fluid's own surface height so the overlay quads sit slightly above
     * the water face instead of fighting it in depth.
     */
    private static final double SURFACE_OFFSET = 0.052;
    /**
     * Quads whose alpha is at or below this are skipped. 0.008 * 255 rounds to 2, so only
     * near-invisible texels are dropped.
     */
    private static final double MIN_VISIBLE_ALPHA = 0.008;

    /**
     * Palette pairs for the pixelated style: each band has a neutral and a colored variant, which
     * pixelBandColor blends by the colorfulness setting.
     */
    private static final int PIXEL_DARK_NEUTRAL = 5467256;
    private static final int PIXEL_DARK_COLORED = 2386052;
    private static final int PIXEL_MID_NEUTRAL = 8363431;
    private static final int PIXEL_MID_COLORED = 3644087;
    private static final int PIXEL_LIGHT_NEUTRAL = 11849169;
    private static final int PIXEL_LIGHT_COLORED = 7589077;
    private static final int PIXEL_HIGHLIGHT_NEUTRAL = 14281191;
    private static final int PIXEL_HIGHLIGHT_COLORED = 10874339;
    private static final int PIXEL_FOAM = 15268597;

    /**
     * Lifetime of a splash ring impulse in ticks. Ages 0 through 13 are drawn and painted, and age
     * 14 removes it.
     */
    private static final int SPLASH_IMPULSE_TICKS = 14;

    /**
     * Set after the first depth-capture warning so it is logged only once. A later successful copy
     * clears it, so a new failure is reported again.
     */
    private static boolean loggedReflectionDepthFailure;
    /**
     * Reference body size used by trailerSplashEntityScale. An entity exactly 0.6 wide and 1.8
     * tall gets scale 1.0.
     */
    private static final double TRAILER_SPLASH_BASE_ENTITY_WIDTH = 0.6;
    private static final double TRAILER_SPLASH_BASE_ENTITY_HEIGHT = 1.8;
    /**
     * Minimum horizontal half-width of the entity scan box. Even with the range setting at its
     * minimum of 8, entities up to 24 blocks away are tracked.
     */
    private static final double TRAILER_SPLASH_MIN_ENTITY_SCAN_RANGE = 24.0;
    private static final double TRAILER_SPLASH_ENTITY_VERTICAL_RANGE = 24.0;
    /**
     * A non-player entity may splash again only after more than 8 ticks, and the player after more
     * than 6 (see canTriggerPlayerSplash).
     */
    private static final long TRAILER_SPLASH_ENTITY_COOLDOWN_TICKS = 8L;
    /**
     * Per-entity state not seen in a scan for more than 80 ticks is dropped by
     * cleanupTrailerEntitySplashStates.
     */
    private static final long TRAILER_SPLASH_ENTITY_STALE_TICKS = 80L;
    /**
     * Hard cap on tracked entity states. trimTrailerEntitySplashStates evicts the oldest inserted
     * entries once it is exceeded.
     */
    private static final int MAX_TRAILER_SPLASH_ENTITY_STATES = 128;

    /**
     * Identity hash of the level and the grid resolution used to build CELLS. A change to either
     * clears all cells, since grids of different sizes cannot sample each other.
     */
    private static int lastLevelIdentity;
    private static int lastResolution;
    /**
     * Shared one-shot flag for both the overlay draw and the reflection-field draw, so the first
     * failure of either is logged and later ones are silent.
     */
    private static boolean loggedRenderFailure;
    /**
     * Active ring impulses, capped at 8 by addSplashImpulse. render() reorders this list by
     * distance, which is why the cap sorts by startTick before evicting.
     */
    private static final List<SplashImpulse> SPLASH_IMPULSES = new ArrayList<>();
    /**
     * Per-entity splash tracking keyed by entity id, in insertion order so trimming can evict the
     * oldest first.
     */
    private static final Map<Integer, TrailerEntitySplashState> TRAILER_ENTITY_SPLASH_STATES = new LinkedHashMap<>();
    /**
     * The splash* fields below track the local player between ticks: which level they belong to,
     * the last processed and last splash game tick, whether the feet touched water, the previous
     * vertical velocity and the largest fall speed since leaving the ground or water.
     */
    private static int splashLevelIdentity;
    /**
     * Long.MIN_VALUE means "never": for the update tick it forces a reseed in
     * paintPlayerEntrySplash, and for the event tick it lets the first splash pass the cooldown.
     */
    private static long splashLastUpdateTick = Long.MIN_VALUE;
    private static long splashLastEventTick = Long.MIN_VALUE;
    private static boolean splashWasInWater;
    private static double splashLastYVelocity;
    private static double splashFallSpeed;
    private static double splashLastFeetY = Double.NaN;


    private ReactiveWaterRenderer() {
    }

    /**
     * Per-client-tick entry point. Order matters: existing cells are simulated first, then new
     * energy is painted into `current`, so fresh splashes and wakes show at full strength in the
     * following render before they start to spread.
     */
    public static void tick(Minecraft minecraft) {
        // Without a level or player, everything is cleared, including TrailerSplashController, so
        // no stale cells survive into the next world.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // While paused nothing advances: cells, impulses and trackers stay frozen until play
        // resumes.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // TrailerSplashController is ticked before the enable checks, so its own effects keep
        // ageing even when reactive water is turned off.
        TrailerSplashController.tick(level);
        int resolution = sanitizedResolution(config);
        // identityHashCode serves as a cheap level identity. Joining a new level or changing the
        // resolution, for example from 16 to 24, wipes all cells because their arrays are sized
        // resolution squared.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity || resolution != lastResolution) {
            lastLevelIdentity = levelIdentity;
            lastResolution = resolution;
            CELLS.clear();
            SPLASH_IMPULSES.clear();
            TRAILER_ENTITY_SPLASH_STATES.clear();
            // Reseeding the player tracker from the current contact and velocity keeps the first
            // tick in the new level from reading as a water entry.
            resetSplashTracker(level, minecraft.player);
        }

        // When the feature is off, cells and impulses are dropped, but the player tracker keeps
        // following velocity and contact. This way turning it back on mid-fall does not fire a
        // splash from stale values.
        if (config == null || !config.enabled || !config.reactiveWaterEnabled) {
            CELLS.clear();
            SPLASH_IMPULSES.clear();
            TRAILER_ENTITY_SPLASH_STATES.clear();
            updateSplashTracker(level, minecraft.player);
            return;
        }

        // Stepping first, then painting: player landing, other entities, ring impulses, and last
        // the continuous wakes from moving bodies.
        tickCells(level, minecraft.player, config, resolution);
        paintPlayerEntrySplash(level, minecraft.player, config, resolution);
        trackLivingTrailerSplashes(level, minecraft.player, config);
        paintSplashImpulses(level, config, resolution);
        paintBodies(level, minecraft.player, config, resolution);
    }

    /**
     * Hook for a splash of any entity. It only proceeds for living entities in a client level
     * whose feet touch water while their eyes are still above it, so swimming underwater produces
     * nothing here.
     */
    public static void onVanillaWaterSplash(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(living.level() instanceof ClientLevel level)
                || living.isEyeInFluid(FluidTags.WATER)
                || !WaterContactDetector.hasFeetWaterContact(living)) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.reactiveWaterEnabled) {
            return;
        }
        // The ring overlay needs splash strength above zero. The trailer effect needs a particle
        // cap of at least 4 and a positive high or low opacity. If neither is possible, no surface
        // search is done.
        boolean ringEnabled = config.reactiveWaterSplashEnabled && config.reactiveWaterSplashStrength > 0.0;
        boolean trailerEnabled = config.reactiveWaterTrailerSplashEnabled
                && config.reactiveWaterTrailerSplashParticleCap >= 4
                && (config.reactiveWaterTrailerSplashOpacity > 0.0
                || config.reactiveWaterTrailerSplashLowOpacity > 0.0);
        if (!ringEnabled && !trailerEnabled) {
            return;
        }

        // Searches around the entity's footprint for an open water surface. Without a hit it
        // assumes the block above the feet, for example feet at y=62.3 give 62 + 1 + 0.052 =
        // 63.052.
        WaterPlacement placement = findSplashSurfaceAt(level, living);
        double surfaceY = placement == null
                ? Mth.floor(living.getY()) + 1.0 + SURFACE_OFFSET
                : placement.surfaceY();
        Vec3 velocity = living.getDeltaMovement();
        LocalPlayer player = living instanceof LocalPlayer localPlayer ? localPlayer : null;

        // Only the local player gets a ring impulse from this hook. Other entities may only
        // trigger the trailer effect below.
        if (ringEnabled && player != null) {
            double strength = Mth.clamp(config.reactiveWaterSplashStrength, 0.0, 4.0);
            double radius = Mth.clamp(config.reactiveWaterSplashRadius, 0.25, 4.0);
            // Horizontal speed counts at 0.2 weight, so vertical impact dominates. For velocity
            // (0.2, -0.8, 0): motion = sqrt(0.008 + 0.64) = 0.805, and impact = 0.85 + 0.805 *
            // 1.35 = 1.937, inside the 0.85..2.25 clamp. Radius and strength are both scaled by
            // that impact.
            double motion = Math.sqrt(velocity.x * velocity.x * 0.2D + velocity.y * velocity.y
                    + velocity.z * velocity.z * 0.2D);
            double impact = Mth.clamp(0.85D + motion * 1.35D, 0.85D, 2.25D);
            addSplashImpulse(level, player.getX(), surfaceY, player.getZ(), radius * impact, strength * impact);
        }

        if (trailerEnabled && living.isAlive() && !living.isSpectator() && !living.isPassenger()) {
            // Impact speed is the larger of the current downward speed and sqrt(fallDistance *
            // 0.1). For example, a 10-block fall distance gives 1.0. For the player, the tracker's
            // remembered fall speed and previous vertical velocity are included, because the
            // velocity may already be damped by water on this tick.
            double impactSpeed = Math.max(Math.max(0.0D, -velocity.y), Math.sqrt(Math.max(0.0D, living.fallDistance) * 0.1D));
            if (player != null) {
                impactSpeed = Math.max(impactSpeed, Math.max(splashFallSpeed, Math.max(0.0D, -splashLastYVelocity)));
            }
            double highMinFallSpeed = Mth.clamp(config.reactiveWaterTrailerSplashMinFallSpeed, 0.02, 3.0);
            double lowMinFallSpeed = Mth.clamp(config.reactiveWaterSplashMinFallSpeed, 0.02, 1.25);
            // High and low impacts are exclusive: high wins when the speed clears its threshold
            // and its opacity is positive. Low needs only the (usually smaller) ring threshold and
            // a positive low opacity.
            boolean highImpact = impactSpeed >= highMinFallSpeed
                    && config.reactiveWaterTrailerSplashOpacity > 0.0;
            boolean lowImpact = !highImpact
                    && impactSpeed >= lowMinFallSpeed
                    && config.reactiveWaterTrailerSplashLowOpacity > 0.0;
            long gameTime = level.getGameTime();
            // The player is gated by the shared 6-tick cooldown. Other entities go through
            // markTrailerEntitySplash, which checks and records their own 8-tick cooldown in one
            // step.
            if ((highImpact || lowImpact) && (player == null || canTriggerPlayerSplash(gameTime))) {
                if (player == null) {
                    if (!markTrailerEntitySplash(living, gameTime)) {
                        return;
                    }
                }
                if (highImpact) {
                    TrailerSplashController.trigger(level, living.getX(), surfaceY, living.getZ(), config,
                            trailerSplashEntityScale(living), impactSpeed);
                } else {
                    TrailerSplashController.triggerLow(level, living.getX(), surfaceY, living.getZ(), config,
                            trailerSplashEntityScale(living), impactSpeed);
                }
                // Only the player updates splashLastEventTick here. This shares the player
                // cooldown with paintPlayerEntrySplash, so the hook and the tick-based detector do
                // not both fire for one landing.
                if (player != null) {
                    splashLastEventTick = gameTime;
                }
            }
        }

    }

    /**
     * Builds and draws the overlay mesh for this frame. It returns early when there are no cells
     * and no impulses, or when the target lacks color or depth views.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || (CELLS.isEmpty() && SPLASH_IMPULSES.isEmpty())) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.reactiveWaterEnabled) {
            return;
        }
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // Partial tick is clamped to 0..1 and used only to interpolate ring impulse age between
        // ticks. Cell grids are drawn at their last ticked state.
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0f, 1.0f);
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR_LIGHTMAP);
        int quadCount = 0;

        // Cells are sorted back to front by the distance of their center at the water surface.
        // Farther translucent quads are written first so nearer ones blend over them correctly.
        RENDER_CELLS.clear();
        RENDER_CELLS.addAll(CELLS.values());
        TransparencySorting.backToFront(RENDER_CELLS, cell -> TransparencySorting.distanceSquared(
                cameraPos, cell.x + 0.5D, cell.surfaceY, cell.z + 0.5D));
        for (WaterCell cell : RENDER_CELLS) {
            quadCount += appendCell(minecraft.level, buffer, cell, cameraPos, config);
        }
        // Rings are sorted the same way. This reorders SPLASH_IMPULSES in place, which is harmless
        // because addSplashImpulse sorts by startTick again before evicting.
        TransparencySorting.backToFront(SPLASH_IMPULSES, impulse -> TransparencySorting.distanceSquared(
                cameraPos, impulse.x, impulse.y, impulse.z));
        quadCount += appendSplashRings(minecraft.level, buffer, cameraPos, config, partialTick);
        // Even when nothing is visible, the buffer is built and any result closed so the builder
        // ends in a finished state for its next use.
        if (quadCount <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) empty.close();
            return;
        }

        // The mesh is always closed in the finally block. A failing draw is logged once and then
        // ignored, so rendering errors never escape into the frame.
        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawMesh(mesh, target);
            }
        } catch (RuntimeException e) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render reactive water", e);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Fills the reflection field target. It always clears color to zero and depth to 1.0 first. It
     * returns true when the target then holds a valid opaque depth snapshot (with wake data drawn
     * over it if any cell is in range), and false when the target is unusable, nothing was
     * requested, or the depth copy failed.
     */
    public static boolean renderReflectionField(
            LevelRenderContext context,
            RenderTarget target,
            double focusedPlaneY,
            double heightTolerance,
            double reflectionRange,
            boolean captureOpticsDepth) {
        if (target == null
                || target.getColorTexture() == null
                || target.getDepthTexture() == null) {
            return false;
        }
        try {
            // Clearing before any other check means a field left from an earlier frame never
            // carries stale wake data when this frame draws none.
            CommandEncoder clearEncoder = RenderSystem.getDevice().createCommandEncoder();
            clearEncoder.clearColorAndDepthTextures(
                    target.getColorTexture(),
                    new Vector4f(),
                    target.getDepthTexture(),
                    1.0);
        } catch (RuntimeException exception) {
            if (!loggedReflectionDepthFailure) {
                BloomMod.LOGGER.warn(
                        "Failed to clear the reactive-water optics field",
                        exception);
                loggedReflectionDepthFailure = true;
            }
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The wake is drawn only when the feature is on, at least one cell exists and the focus
        // plane height is finite. Otherwise only the depth capture can still happen.
        boolean reactiveWaterReady = context != null
                && minecraft != null
                && minecraft.level != null
                && minecraft.gameRenderer != null
                && config != null
                && config.enabled
                && config.reactiveWaterEnabled
                && !CELLS.isEmpty()
                && Double.isFinite(focusedPlaneY);
        // Range is kept at 1 or more, so distance normalization never divides by zero or a
        // negative value.
        double safeRange = Math.max(1.0, reflectionRange);
        Vec3 cameraPos = reactiveWaterReady ? minecraft.gameRenderer.mainCamera().position() : null;
        boolean activeWake = reactiveWaterReady
                && hasDrawableReflectionCell(cameraPos, safeRange);
        // Nothing was requested and nothing would be drawn, so the cleared target is reported as
        // not valid.
        if (!captureOpticsDepth && !activeWake) {
            return false;
        }

        // Copy the opaque scene depth into the field target before drawing the wake.
        boolean opaqueDepthValid = copyOpaqueDepthSnapshot(target);
        // If the depth copy failed the caller gets false. With depth but no wake in range it gets
        // true and the zero-cleared color means "no wake" everywhere.
        if (!opaqueDepthValid || !activeWake) {
            return opaqueDepthValid;
        }
        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        int quadCount = 0;

        // Each visible cell in range encodes its slopes, foam and normalized
        // distance into the field target.
        for (WaterCell cell : CELLS.values()) {
            // Distances are measured from the cell center at surface height. The 1.5-block margin
            // keeps cells just beyond the range, for example centers up to 33.5 blocks away for a
            // range of 32. Their nearer texels can still fall inside.
            double dx = cell.x + 0.5D - cameraPos.x;
            double dy = cell.surfaceY - cameraPos.y;
            double dz = cell.z + 0.5D - cameraPos.z;
            double fieldRange = safeRange + 1.5D;
            if (!cell.visible || dx * dx + dy * dy + dz * dz > fieldRange * fieldRange) {
                continue;
            }
            quadCount += appendReflectionFieldCell(buffer, cell, cameraPos, safeRange);
        }

        // Depth was captured, so the target is valid even when every cell texel was too calm to
        // emit a quad.
        if (quadCount <= 0) {
            MeshData empty = buffer.build();
            if (empty != null) empty.close();
            return true;
        }

        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawReflectionFieldMesh(mesh, target);
            }
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render reactive-water reflection field", exception);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
        return true;
    }

    /**
     * Uses the same visibility and distance test as the drawing loop in renderReflectionField and
     * stops at the first match. A true result therefore means the loop has at least one cell to
     * try.
     */
    private static boolean hasDrawableReflectionCell(Vec3 cameraPos, double reflectionRange) {
        if (cameraPos == null) {
            return false;
        }
        double fieldRange = reflectionRange + 1.5D;
        double fieldRangeSqr = fieldRange * fieldRange;
        for (WaterCell cell : CELLS.values()) {
            double dx = cell.x + 0.5D - cameraPos.x;
            double dy = cell.surfaceY - cameraPos.y;
            double dz = cell.z + 0.5D - cameraPos.z;
            if (!cell.visible || dx * dx + dy * dy + dz * dz > fieldRangeSqr) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the main target's opaque depth into the field target. It uses the render target's
     * copy for non-OpenGL backends and a framebuffer blit for OpenGL. Any success clears the
     * one-shot log flag.
     */
    private static boolean copyOpaqueDepthSnapshot(RenderTarget target) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft == null ? null : minecraft.gameRenderer.mainRenderTarget();
        if (!ShineRenderBackend.isOpenGl()) {
            // Other backends copy depth through the render target, which needs matching sizes.
            if (mainTarget == null
                    || mainTarget.getDepthTexture() == null
                    || target == null
                    || target.getDepthTexture() == null) {
                if (!loggedReflectionDepthFailure) {
                    BloomMod.LOGGER.warn(
                            "Could not capture opaque depth for Vulkan water optics because a depth attachment is unavailable.");
                    loggedReflectionDepthFailure = true;
                }
                return false;
            }
            // Mismatched sizes are refused up front with a logged size pair instead of letting the
            // copy fail.
            if (mainTarget.width != target.width || mainTarget.height != target.height) {
                if (!loggedReflectionDepthFailure) {
                    BloomMod.LOGGER.warn(
                            "Could not capture opaque depth for Vulkan water optics because the source ({}x{}) and wake field ({}x{}) differ.",
                            mainTarget.width,
                            mainTarget.height,
                            target.width,
                            target.height);
                    loggedReflectionDepthFailure = true;
                }
                return false;
            }
            try {
                target.copyDepthFrom(mainTarget);
                loggedReflectionDepthFailure = false;
                return true;
            } catch (RuntimeException exception) {
                if (!loggedReflectionDepthFailure) {
                    BloomMod.LOGGER.warn(
                            "Failed to copy opaque depth into the Vulkan reactive-water reflection field",
                            exception);
                    loggedReflectionDepthFailure = true;
                }
                return false;
            }
        }
        // The OpenGL path needs the raw texture names, so both depth textures must be GlTexture
        // instances.
        if (mainTarget == null
                || !(mainTarget.getDepthTexture() instanceof GlTexture mainDepth)
                || !(target.getDepthTexture() instanceof GlTexture fieldDepth)) {
            if (!loggedReflectionDepthFailure) {
                BloomMod.LOGGER.warn(
                        "Could not capture opaque depth for water optics because a depth attachment is unavailable.");
                loggedReflectionDepthFailure = true;
            }
            return false;
        }

        // The current draw and read framebuffer bindings are saved so the finally block can
        // restore them, leaving the rest of the frame's GL state untouched.
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int readFramebuffer = 0;
        int drawFramebuffer = 0;
        try {
            readFramebuffer = GL30.glGenFramebuffers();
            drawFramebuffer = GL30.glGenFramebuffers();
            // A temporary read framebuffer wraps the main depth texture. No color attachment is
            // used, so the read buffer is set to NONE; otherwise the framebuffer would not be
            // complete for reading.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glFramebufferTexture2D(
                    GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D,
                    mainDepth.glId(),
                    0);
            GL11.glReadBuffer(GL11.GL_NONE);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Opaque depth read framebuffer is incomplete");
            }

            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            // Temporary depth-only framebuffer for the field target.
            GL30.glFramebufferTexture2D(
                    GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D,
                    fieldDepth.glId(),
                    0);
            // The draw buffer is set to NONE for the same reason on the depth-only destination
            // framebuffer.
            GL11.glDrawBuffer(GL11.GL_NONE);
            if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Wake-field depth framebuffer is incomplete");
            }
            // A depth-only blit from the full main size to the field size. OpenGL allows only
            // NEAREST filtering for depth blits, so when sizes differ, for example 1920x1080 into
            // 960x540, samples are picked rather than averaged.
            GL30.glBlitFramebuffer(
                    0,
                    0,
                    mainTarget.width,
                    mainTarget.height,
                    0,
                    0,
                    target.width,
                    target.height,
                    GL11.GL_DEPTH_BUFFER_BIT,
                    GL11.GL_NEAREST);
            loggedReflectionDepthFailure = false;
            return true;
        } catch (RuntimeException exception) {
            if (!loggedReflectionDepthFailure) {
                BloomMod.LOGGER.warn(
                        "Failed to copy opaque depth into the reactive-water reflection field",
                        exception);
                loggedReflectionDepthFailure = true;
            }
            return false;
        } finally {
            // When draw and read were bound to the same framebuffer, a single GL_FRAMEBUFFER bind
            // restores both. Otherwise each target is restored separately.
            if (previousDrawFramebuffer == previousReadFramebuffer) {
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousDrawFramebuffer);
            } else {
                GlStateManager._glBindFramebuffer(
                        GL30.GL_DRAW_FRAMEBUFFER,
                        previousDrawFramebuffer);
                GlStateManager._glBindFramebuffer(
                        GL30.GL_READ_FRAMEBUFFER,
                        previousReadFramebuffer);
            }
            // Zero means glGenFramebuffers was never reached, so only framebuffers that were
            // created are deleted.
            if (readFramebuffer != 0) {
                GL30.glDeleteFramebuffers(readFramebuffer);
            }
            if (drawFramebuffer != 0) {
                GL30.glDeleteFramebuffers(drawFramebuffer);
            }
        }
    }

    /**
     * Full teardown used when the client has no level or player. It also resets the splash
     * controller's own state.
     */
    private static void reset() {
        CELLS.clear();
        RENDER_CELLS.clear();
        UPDATE_CELLS.clear();
        lastLevelIdentity = 0;
        lastResolution = 0;
        splashLevelIdentity = 0;
        splashLastUpdateTick = Long.MIN_VALUE;
        splashLastEventTick = Long.MIN_VALUE;
        splashWasInWater = false;
        splashLastYVelocity = 0.0D;
        splashFallSpeed = 0.0D;
        splashLastFeetY = Double.NaN;
        SPLASH_IMPULSES.clear();
        TRAILER_ENTITY_SPLASH_STATES.clear();
        TrailerSplashController.reset();
    }

    /**
     * Steps every live cell one tick. The lifetime setting is turned into ticks, for example 2.0
     * seconds into 40 ticks; values are clamped to 0.35 through 12 seconds, so the smallest is
     * ceil(7) = 7, and never below 4.
     */
    private static void tickCells(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int resolution) {
        int maxInactiveTicks = Math.max(4, Mth.ceil(Mth.clamp(config.reactiveWaterCellLifetimeSeconds, 0.35, 12.0) * 20.0));
        double range = Mth.clamp(config.reactiveWaterRange, 8.0, 128.0);
        double rangeSqr = range * range;

        UPDATE_CELLS.clear();
        List<WaterCell> activeCells = UPDATE_CELLS;
        Iterator<Map.Entry<CellKey, WaterCell>> iterator = CELLS.entrySet().iterator();
        while (iterator.hasNext()) {
            WaterCell cell = iterator.next().getValue();
            // A cell is dropped when its block is no longer open water, or when its center is
            // outside the player's range. isStillWaterSurface also refreshes surfaceY as a side
            // effect, so moving water levels are followed.
            if (!cell.isStillWaterSurface(level) || player.distanceToSqr(cell.x + 0.5D, cell.surfaceY, cell.z + 0.5D) > rangeSqr) {
                iterator.remove();
            } else {
                activeCells.add(cell);
            }
        }

        // Neighbors are added before stepping so waves reaching a cell edge have somewhere to flow
        // on this very tick.
        growBorderCells(level, config, resolution, activeCells);

        // Two passes: every cell computes `next` from the unchanged `current` grids before any
        // swap. Neighbor samples across cell borders then all see the same tick, whatever the map
        // order.
        for (WaterCell cell : activeCells) {
            cell.computeNext(config, CELLS);
        }
        for (WaterCell cell : activeCells) {
            cell.commitTick();
        }

        // Stale cells are removed only after the swap, so removal uses the energy and inactivity
        // just computed. A cell must be both quiet (below 0.01) and idle past the lifetime.
        Iterator<Map.Entry<CellKey, WaterCell>> staleIterator = CELLS.entrySet().iterator();
        while (staleIterator.hasNext()) {
            WaterCell cell = staleIterator.next().getValue();
            if (cell.inactiveTicks > maxInactiveTicks && cell.maxEnergy < 0.01) {
                staleIterator.remove();
            }
        }
    }

    /**
     * Creates missing neighbor cells around cells whose border texels carry energy. Only the cells
     * present at entry are scanned, so growth spreads at most one block ring per tick.
     */
    private static void growBorderCells(ClientLevel level, ExperimentalConfig config, int resolution, List<WaterCell> activeCells) {
        int initialCount = activeCells.size();
        for (int i = 0; i < initialCount; i++) {
            WaterCell cell = activeCells.get(i);
            if (!cell.hasBorderEnergy()) {
                continue;
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    int neighborX = cell.x + dx;
                    int neighborZ = cell.z + dz;
                    // Neighbors at the same water block y are checked. Cells at other heights are
                    // separate keys and do not suppress creation.
                    if (CELLS.containsKey(new CellKey(neighborX, cell.y, neighborZ))) {
                        continue;
                    }
                    WaterPlacement placement = findSurfaceAt(level, neighborX + 0.5D, cell.y + 0.5D, neighborZ + 0.5D);
                    // The neighbor's surface must be within 0.2 of this cell's surface, the same
                    // tolerance neighborCell uses for sampling. Otherwise the new cell could never
                    // exchange energy.
                    if (placement == null || Math.abs(placement.surfaceY() - cell.surfaceY) > 0.2D) {
                        continue;
                    }
                    // getOrCreateCell may return null when the cell cap is reached. The contains
                    // check avoids stepping a cell twice in one tick.
                    WaterCell neighbor = getOrCreateCell(level, config, placement, resolution);
                    if (neighbor != null && !activeCells.contains(neighbor)) {
                        activeCells.add(neighbor);
                    }
                }
            }
        }
    }

    /**
     * Detects the local player landing in water, based on the state recorded on the previous tick.
     * It may add a ring impulse and trigger a high or low trailer splash.
     */
    private static void paintPlayerEntrySplash(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int resolution) {
        if (level == null || player == null || config == null) {
            return;
        }
        long gameTime = level.getGameTime();
        // Runs at most once per game tick, even if called again within the same tick.
        if (splashLastUpdateTick == gameTime) {
            return;
        }

        int levelIdentity = System.identityHashCode(level);
        // On the first call, or after a level change, it only seeds the tracker. There is no
        // previous tick yet to compare velocities with.
        if (splashLevelIdentity != levelIdentity || splashLastUpdateTick == Long.MIN_VALUE) {
            resetSplashTracker(level, player);
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        double yVelocity = velocity.y;
        double currentFallSpeed = Math.max(0.0D, -yVelocity);
        // While airborne, the peak downward speed is kept, so an impact still counts after water
        // has already slowed the player this tick.
        if (!splashWasInWater) {
            splashFallSpeed = Math.max(splashFallSpeed, currentFallSpeed);
        }
        WaterPlacement placement = findCenteredSplashSurfaceAt(level, player);
        // Water contact is judged at the feet.
        boolean waterContact = WaterContactDetector.hasFeetWaterContact(player);
        double impactSpeed = Math.max(splashFallSpeed, Math.max(0.0D, -splashLastYVelocity));
        double minFallSpeed = Mth.clamp(config.reactiveWaterSplashMinFallSpeed, 0.02, 1.25);
        double highMinFallSpeed = Mth.clamp(config.reactiveWaterTrailerSplashMinFallSpeed, 0.02, 3.0);
        // Detection uses the lower of the two thresholds so either kind of splash can be
        // recognized. Each kind then applies its own threshold to impactSpeed.
        double detectionMinFallSpeed = Math.min(minFallSpeed, highMinFallSpeed);
        boolean enteringWater = !splashWasInWater && waterContact;
        // Three landing signs: first feet contact, a fall faster than the threshold whose vertical
        // velocity rose by more than 0.012 while in water, or still touching water after such a
        // fall. The cooldown keeps the later two from repeating every tick.
        boolean slowingInWater = waterContact
                && splashLastYVelocity < -detectionMinFallSpeed
                && yVelocity > splashLastYVelocity + 0.012D;
        boolean downwardSurfaceContact = waterContact
                && splashLastYVelocity < -detectionMinFallSpeed;
        boolean validImpact = !player.isSpectator()
                && player.getVehicle() == null
                && (enteringWater || slowingInWater || downwardSurfaceContact)
                && canTriggerPlayerSplash(gameTime);
        boolean canSplash = validImpact
                && config.reactiveWaterSplashEnabled
                && config.reactiveWaterSplashStrength > 0.0
                && impactSpeed >= minFallSpeed;
        boolean canHighSplash = validImpact
                && config.reactiveWaterTrailerSplashEnabled
                && config.reactiveWaterTrailerSplashParticleCap >= 4
                && config.reactiveWaterTrailerSplashOpacity > 0.0
                && impactSpeed >= highMinFallSpeed;
        boolean canLowSplash = validImpact
                && !canHighSplash
                && config.reactiveWaterTrailerSplashEnabled
                && config.reactiveWaterTrailerSplashParticleCap >= 4
                && config.reactiveWaterTrailerSplashLowOpacity > 0.0
                && impactSpeed >= minFallSpeed;
        // All effects need an actual surface under the player. Without one, nothing fires and the
        // cooldown is not consumed.
        if ((canSplash || canHighSplash || canLowSplash) && placement != null) {
            if (canSplash) {
                double strength = Mth.clamp(config.reactiveWaterSplashStrength, 0.0, 4.0);
                double radius = Mth.clamp(config.reactiveWaterSplashRadius, 0.25, 4.0);
                // Impact is normalized above the threshold. With minFall 0.2 and impactSpeed 0.7:
                // (0.7 - 0.2) / max(0.12, 0.52) = 0.96. That gives scale = 0.84 + 0.96 * 0.28 =
                // 1.109 and strength factor 0.95 + 0.96 * 0.62 = 1.545.
                double impact = Mth.clamp((impactSpeed - minFallSpeed) / Math.max(0.12, 0.72 - minFallSpeed), 0.0, 1.8);
                double scale = 0.84 + impact * 0.28;
                addSplashImpulse(level, player.getX(), placement.surfaceY(), player.getZ(), radius * scale, strength * (0.95 + impact * 0.62));
            }
            if (canHighSplash) {
                TrailerSplashController.trigger(level, player.getX(), placement.surfaceY(), player.getZ(), config,
                        trailerSplashEntityScale(player), impactSpeed);
            } else if (canLowSplash) {
                TrailerSplashController.triggerLow(level, player.getX(), placement.surfaceY(), player.getZ(), config,
                        trailerSplashEntityScale(player), impactSpeed);
            }
            splashLastEventTick = gameTime;
        }

        // The tracker is stored for next tick. Fall speed is zeroed on water contact or ground so
        // the next fall starts fresh, and otherwise keeps its running peak.
        splashWasInWater = waterContact;
        splashLastYVelocity = yVelocity;
        splashFallSpeed = waterContact || player.onGround()
                ? 0.0D
                : Math.max(splashFallSpeed, currentFallSpeed);
        splashLastFeetY = player.getY();
        splashLastUpdateTick = gameTime;
    }

    /**
     * Runs the landing detector for every other living entity near the player. The trailer effect
     * must be possible (enabled, some opacity, cap of at least 4); otherwise all per-entity state
     * is discarded.
     */
    private static void trackLivingTrailerSplashes(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (level == null
                || player == null
                || config == null
                || !config.reactiveWaterTrailerSplashEnabled
                || (config.reactiveWaterTrailerSplashOpacity <= 0.0
                && config.reactiveWaterTrailerSplashLowOpacity <= 0.0)
                || config.reactiveWaterTrailerSplashParticleCap < 4) {
            TRAILER_ENTITY_SPLASH_STATES.clear();
            return;
        }

        long gameTime = level.getGameTime();
        double configuredRange = Mth.clamp(config.reactiveWaterRange, 8.0, 128.0);
        double horizontalRange = Math.max(TRAILER_SPLASH_MIN_ENTITY_SCAN_RANGE, configuredRange);
        // The scan box is centered on the player: twice the horizontal range wide in x and z, and
        // 48 blocks tall.
        AABB bounds = AABB.ofSize(
                new Vec3(player.getX(), player.getY(), player.getZ()),
                horizontalRange * 2.0,
                TRAILER_SPLASH_ENTITY_VERTICAL_RANGE * 2.0,
                horizontalRange * 2.0);

        // Ids seen this scan are exempt from stale cleanup. Alive, non-spectator, unmounted
        // entities are the only ones tracked.
        Set<Integer> seen = new HashSet<>();
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, bounds)) {
            if (living == player || !living.isAlive() || living.isSpectator() || living.isPassenger()) {
                continue;
            }
            seen.add(living.getId());
            updateLivingTrailerSplash(level, living, config, gameTime);
        }
        cleanupTrailerEntitySplashStates(gameTime, seen);
    }

    /**
     * Per-entity version of paintPlayerEntrySplash, with state kept in a TrailerEntitySplashState.
     * It adds the fallDistance term and gates on the entity's own cooldown.
     */
    private static void updateLivingTrailerSplash(
            ClientLevel level,
            LivingEntity living,
            ExperimentalConfig config,
            long gameTime) {
        TrailerEntitySplashState state = trailerEntitySplashState(living, gameTime);
        state.lastSeenTick = gameTime;

        Vec3 velocity = living.getDeltaMovement();
        double yVelocity = velocity.y;
        double currentFallSpeed = Math.max(0.0D, -yVelocity);
        // A submerged entity is marked as already in water with no fall speed and skipped. When it
        // surfaces, feet contact does not count as an entry.
        if (living.isEyeInFluid(FluidTags.WATER)) {
            state.wasInWater = true;
            state.lastYVelocity = yVelocity;
            state.fallSpeed = 0.0D;
            state.lastFeetY = living.getY();
            return;
        }
        if (!state.wasInWater) {
            state.fallSpeed = Math.max(state.fallSpeed, currentFallSpeed);
        }

        WaterPlacement placement = findCenteredSplashSurfaceAt(level, living);
        // Same feet-contact test as the local player.
        boolean waterContact = WaterContactDetector.hasFeetWaterContact(living);
        // The sqrt(fallDistance * 0.1) term covers falls whose velocity was already reduced, for
        // example a 10-block fall distance gives 1.0.
        double impactSpeed = Math.max(Math.max(state.fallSpeed, Math.max(0.0D, -state.lastYVelocity)),
                Math.sqrt(Math.max(0.0D, living.fallDistance) * 0.1D));
        double highMinFallSpeed = Mth.clamp(config.reactiveWaterTrailerSplashMinFallSpeed, 0.02, 3.0);
        double lowMinFallSpeed = Mth.clamp(config.reactiveWaterSplashMinFallSpeed, 0.02, 1.25);
        double detectionMinFallSpeed = Math.min(lowMinFallSpeed, highMinFallSpeed);
        boolean enteringWater = !state.wasInWater && waterContact;
        boolean slowingInWater = waterContact
                && state.lastYVelocity < -detectionMinFallSpeed
                && yVelocity > state.lastYVelocity + 0.012D;
        boolean downwardSurfaceContact = waterContact
                && state.lastYVelocity < -detectionMinFallSpeed;
        // Unlike the player path, the detection threshold is checked here before choosing high or
        // low, so an impact below both thresholds does nothing.
        boolean validImpact = placement != null
                && (enteringWater || slowingInWater || downwardSurfaceContact)
                && impactSpeed >= detectionMinFallSpeed
                && canTriggerTrailerEntitySplash(state, gameTime);
        if (validImpact) {
            boolean highImpact = impactSpeed >= highMinFallSpeed
                    && config.reactiveWaterTrailerSplashOpacity > 0.0;
            boolean lowImpact = !highImpact
                    && impactSpeed >= lowMinFallSpeed
                    && config.reactiveWaterTrailerSplashLowOpacity > 0.0;
            if (highImpact) {
                TrailerSplashController.trigger(level, living.getX(), placement.surfaceY(), living.getZ(), config,
                        trailerSplashEntityScale(living), impactSpeed);
            } else if (lowImpact) {
                TrailerSplashController.triggerLow(level, living.getX(), placement.surfaceY(), living.getZ(), config,
                        trailerSplashEntityScale(living), impactSpeed);
            }
            // The cooldown tick is recorded only when an effect actually fired, so a disabled
            // opacity does not block later splashes.
            if (highImpact || lowImpact) {
                state.lastSplashTick = gameTime;
            }
        }

        state.wasInWater = waterContact;
        state.lastYVelocity = yVelocity;
        state.fallSpeed = waterContact || living.onGround()
                ? 0.0D
                : Math.max(state.fallSpeed, currentFallSpeed);
        state.lastFeetY = living.getY();
    }

    /**
     * Gets or lazily creates an entity's state. A new state is seeded from current contact and
     * velocity, so the first sighting cannot look like a landing. The map is trimmed right after
     * insertion.
     */
    private static TrailerEntitySplashState trailerEntitySplashState(LivingEntity living, long gameTime) {
        int id = living.getId();
        TrailerEntitySplashState state = TRAILER_ENTITY_SPLASH_STATES.get(id);
        if (state == null) {
            state = new TrailerEntitySplashState();
            state.wasInWater = WaterContactDetector.hasFeetWaterContact(living);
            state.lastYVelocity = living.getDeltaMovement().y;
            state.fallSpeed = state.wasInWater || living.onGround()
                    ? 0.0D
                    : Math.max(0.0D, -state.lastYVelocity);
            state.lastFeetY = living.getY();
            state.lastSeenTick = gameTime;
            TRAILER_ENTITY_SPLASH_STATES.put(id, state);
            trimTrailerEntitySplashStates();
        }
        return state;
    }

    /**
     * Check-and-set cooldown used by the splash hook for non-player entities: it returns false
     * while cooling down, and otherwise records this tick as the splash.
     */
    private static boolean markTrailerEntitySplash(LivingEntity living, long gameTime) {
        TrailerEntitySplashState state = trailerEntitySplashState(living, gameTime);
        state.lastSeenTick = gameTime;
        if (!canTriggerTrailerEntitySplash(state, gameTime)) {
            return false;
        }
        state.lastSplashTick = gameTime;
        return true;
    }

    /**
     * Strictly greater than 8: after a splash at tick 100, tick 108 is refused and tick 109 is
     * allowed.
     */
    private static boolean canTriggerTrailerEntitySplash(TrailerEntitySplashState state, long gameTime) {
        return state.lastSplashTick == Long.MIN_VALUE
                || gameTime - state.lastSplashTick > TRAILER_SPLASH_ENTITY_COOLDOWN_TICKS;
    }

    /**
     * Strictly greater than 6: after a player splash at tick 100, the next may fire at tick 107.
     */
    private static boolean canTriggerPlayerSplash(long gameTime) {
        return splashLastEventTick == Long.MIN_VALUE
                || gameTime - splashLastEventTick > 6L;
    }

    /**
     * Only entities missing from this scan can be removed, and only once unseen for more than 80
     * ticks, so an entity briefly out of range keeps its fall history.
     */
    private static void cleanupTrailerEntitySplashStates(long gameTime, Set<Integer> seen) {
        Iterator<Map.Entry<Integer, TrailerEntitySplashState>> iterator =
                TRAILER_ENTITY_SPLASH_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, TrailerEntitySplashState> entry = iterator.next();
            if (seen.contains(entry.getKey())) {
                continue;
            }
            if (gameTime - entry.getValue().lastSeenTick > TRAILER_SPLASH_ENTITY_STALE_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Iteration order of the LinkedHashMap is insertion order, so the first key is the oldest
     * inserted entity. The loop repeats until the size is back at 128.
     */
    private static void trimTrailerEntitySplashStates() {
        while (TRAILER_ENTITY_SPLASH_STATES.size() > MAX_TRAILER_SPLASH_ENTITY_STATES) {
            Iterator<Integer> iterator = TRAILER_ENTITY_SPLASH_STATES.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Seeds the player tracker from current state and clears the cooldown. A null level sets the
     * update tick to the "never" sentinel, so the next paintPlayerEntrySplash reseeds again.
     */
    private static void resetSplashTracker(ClientLevel level, LocalPlayer player) {
        splashLevelIdentity = level == null ? 0 : System.identityHashCode(level);
        splashLastUpdateTick = level == null ? Long.MIN_VALUE : level.getGameTime();
        splashLastEventTick = Long.MIN_VALUE;
        splashWasInWater = player != null && WaterContactDetector.hasFeetWaterContact(player);
        splashLastYVelocity = player == null ? 0.0D : player.getDeltaMovement().y;
        splashFallSpeed = player == null || splashWasInWater ? 0.0D : Math.max(0.0D, -splashLastYVelocity);
        splashLastFeetY = player == null ? Double.NaN : player.getY();
    }

    /**
     * Keeps contact, velocity and fall speed current while the feature is disabled, without
     * touching the splash cooldown. Missing level or player falls back to a full reseed.
     */
    private static void updateSplashTracker(ClientLevel level, LocalPlayer player) {
        if (level == null || player == null) {
            resetSplashTracker(level, player);
            return;
        }
        splashLevelIdentity = System.identityHashCode(level);
        splashLastUpdateTick = level.getGameTime();
        splashWasInWater = WaterContactDetector.hasFeetWaterContact(player);
        splashLastYVelocity = player.getDeltaMovement().y;
        splashFallSpeed = splashWasInWater || player.onGround()
                ? 0.0D
                : Math.max(splashFallSpeed, Math.max(0.0D, -splashLastYVelocity));
        splashLastFeetY = player.getY();
    }

    /**
     * Queues a ring with radius at least 0.05 and strength at least zero. Past 8 entries the list
     * is sorted by start tick and the earliest is removed, because render may have reordered it by
     * distance.
     */
    private static void addSplashImpulse(ClientLevel level, double x, double y, double z, double radius, double strength) {
        if (level == null) {
            return;
        }
        SPLASH_IMPULSES.add(new SplashImpulse(x, y, z, Math.max(0.05, radius), Math.max(0.0, strength), level.getGameTime()));
        while (SPLASH_IMPULSES.size() > 8) {
            SPLASH_IMPULSES.sort(Comparator.comparingLong(SplashImpulse::startTick));
            SPLASH_IMPULSES.removeFirst();
        }
    }

    /**
     * Paints every live ring into the cell grids, expanding and fading over its lifetime, and
     * drops expired or future-dated ones. At age 6, t = 6/13 = 0.462: expand = 1 - 0.538^2.35 =
     * 0.767 gives radius factor 0.22 + 0.767 * 1.18 = 1.125, and fade = 0.538^1.35 = 0.434.
     */
    private static void paintSplashImpulses(ClientLevel level, ExperimentalConfig config, int resolution) {
        if (SPLASH_IMPULSES.isEmpty()) {
            return;
        }
        long gameTime = level.getGameTime();
        Iterator<SplashImpulse> iterator = SPLASH_IMPULSES.iterator();
        while (iterator.hasNext()) {
            SplashImpulse impulse = iterator.next();
            long age = gameTime - impulse.startTick();
            if (age < 0L || age >= SPLASH_IMPULSE_TICKS) {
                iterator.remove();
                continue;
            }
            double t = age / (double) Math.max(1, SPLASH_IMPULSE_TICKS - 1);
            double expand = 1.0D - Math.pow(1.0D - t, 2.35D);
            double fade = Math.pow(1.0D - t, 1.35D);
            double radius = impulse.radius() * (0.22D + expand * 1.18D);
            double strength = impulse.strength() * fade;
            paintSplashRing(level, config, resolution, impulse.x(), impulse.y(), impulse.z(), radius, strength);
        }
    }

    /**
     * Paints a ring as a circle of small brushes plus a weaker center dab. Sample count grows with
     * radius in texels, clamped to 24..96. For example radius 1 at resolution 16 gives ceil(112) =
     * 96, with a brush of 0.135 blocks.
     */
    private static void paintSplashRing(ClientLevel level, ExperimentalConfig config, int resolution, double x, double y, double z, double radius, double strength) {
        double ringRadius = Math.max(0.05, radius);
        int samples = Mth.clamp((int) Math.ceil(ringRadius * resolution * 7.0), 24, 96);
        double brushRadius = Mth.clamp(ringRadius * 0.135, 0.065, 0.34);
        double energy = Mth.clamp(strength * 0.95, 0.0, 4.5);
        double foam = Mth.clamp(strength * 1.75, 0.0, 6.0);
        for (int i = 0; i < samples; i++) {
            double angle = Math.PI * 2.0D * i / samples;
            // stableNoise is in [-1, 1], so pulse varies between 0.78 and 0.98 by sample index.
            // The noise is seeded by the ring's block, so its wobble stays the same from tick to
            // tick.
            double pulse = 0.88D + stableNoise(Mth.floor(x), Mth.floor(z), i, samples) * 0.1D;
            double sampleRadius = ringRadius * pulse;
            double sx = x + Math.cos(angle) * sampleRadius;
            double sz = z + Math.sin(angle) * sampleRadius;
            paintAt(level, config, resolution, sx, y, sz, brushRadius, energy * (0.72D + pulse * 0.28D), foam);
        }
        paintAt(level, config, resolution, x, y, z, Math.max(0.08D, brushRadius * 1.35D), energy * 0.2D, foam * 0.28D);
    }

    /**
     * Draws each live ring as a flat annulus of quads just above the surface. Age uses the partial
     * tick, so expansion is smooth between ticks. For radius 1.0: thickness = 0.075 + 0.12 = 0.195
     * and segments = ceil(42) = 42.
     */
    private static int appendSplashRings(ClientLevel level, BufferBuilder buffer, Vec3 cameraPos, ExperimentalConfig config, float partialTick) {
        if (level == null || SPLASH_IMPULSES.isEmpty()) {
            return 0;
        }
        double foamOpacity = Mth.clamp(config.reactiveWaterFoamOpacity, 0.0, 1.5);
        int quads = 0;
        long gameTime = level.getGameTime();
        for (SplashImpulse impulse : SPLASH_IMPULSES) {
            double age = gameTime - impulse.startTick() + partialTick;
            if (age < 0.0D || age >= SPLASH_IMPULSE_TICKS) {
                continue;
            }
            double t = age / Math.max(1.0D, SPLASH_IMPULSE_TICKS - 1.0D);
            double expand = 1.0D - Math.pow(1.0D - t, 2.2D);
            double fade = Math.pow(1.0D - t, 1.65D);
            double radius = impulse.radius() * (0.24D + expand * 1.22D);
            double thickness = Mth.clamp(0.075D + radius * 0.12D, 0.075D, 0.32D);
            // Alpha grows with foam opacity and fades with age, capped at 0.90. Rings this faint
            // are skipped entirely.
            double alpha = Mth.clamp(impulse.strength() * fade * (0.36D + foamOpacity * 0.48D), 0.0, 0.90D);
            if (alpha <= MIN_VISIBLE_ALPHA) {
                continue;
            }
            int color = config.reactiveWaterPixelatedStyle ? PIXEL_FOAM : 0xF4F8FF;
            // The small lift above the impulse height, which already includes SURFACE_OFFSET,
            // keeps rings above the cell quads drawn at surfaceY.
            double y = impulse.y() + 0.022D;
            // One light value is sampled at the ring center for every segment.
            int packedLight = LightCoordsUtil.getLightCoords(level, BlockPos.containing(impulse.x(), impulse.y(), impulse.z()));
            int segments = Mth.clamp((int) Math.ceil(radius * 42.0D), 28, 104);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                // Jitter of up to ±3.5% per segment edge. Segment i+1's start uses the same seed
                // as segment i's end, so neighboring quads share edge positions and the ring has
                // no gaps.
                double jitter0 = 1.0D + stableNoise(Mth.floor(impulse.x()), Mth.floor(impulse.z()), i, 19) * 0.035D;
                double jitter1 = 1.0D + stableNoise(Mth.floor(impulse.x()), Mth.floor(impulse.z()), i + 1, 19) * 0.035D;
                double outer0 = (radius + thickness) * jitter0;
                double outer1 = (radius + thickness) * jitter1;
                double inner0 = Math.max(0.01D, radius - thickness) * jitter0;
                double inner1 = Math.max(0.01D, radius - thickness) * jitter1;

                // Outer vertices use 82% of the alpha, so the ring fades a little toward its outer
                // edge.
                vertex(buffer, impulse.x() + Math.cos(a0) * outer0, y, impulse.z() + Math.sin(a0) * outer0, cameraPos, color, alpha * 0.82D, packedLight);
                vertex(buffer, impulse.x() + Math.cos(a1) * outer1, y, impulse.z() + Math.sin(a1) * outer1, cameraPos, color, alpha * 0.82D, packedLight);
                vertex(buffer, impulse.x() + Math.cos(a1) * inner1, y, impulse.z() + Math.sin(a1) * inner1, cameraPos, color, alpha, packedLight);
                vertex(buffer, impulse.x() + Math.cos(a0) * inner0, y, impulse.z() + Math.sin(a0) * inner0, cameraPos, color, alpha, packedLight);
                quads++;
            }
        }
        return quads;
    }

    /**
     * Looks for a surface straight below the entity, trying the vertical offsets nearest first.
     * The first hit wins.
     */
    private static WaterPlacement findCenteredSplashSurfaceAt(ClientLevel level, Entity entity) {
        if (level == null || entity == null) {
            return null;
        }
        double[] yOffsets = {0.0D, 1.0D, -1.0D, 2.5D, -2.0D};
        for (double yOffset : yOffsets) {
            WaterPlacement placement = findSurfaceAt(level, entity.getX(), entity.getY() + yOffset, entity.getZ());
            if (placement != null) {
                return placement;
            }
        }
        return null;
    }

    /**
     * Like findCenteredSplashSurfaceAt but also probes a ring of eight horizontal points around
     * the entity. All horizontal points are tried at one height before the next vertical offset.
     */
    private static WaterPlacement findSplashSurfaceAt(ClientLevel level, Entity entity) {
        if (level == null || entity == null) {
            return null;
        }
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        // Probe reach scales with body width: width 0.6 gives 0.33, which lies inside the
        // 0.32..1.35 clamp. Diagonals use 0.7 of the reach, close to a circle.
        double reach = Mth.clamp(entity.getBbWidth() * 0.55D, 0.32D, 1.35D);
        double diagonalReach = reach * 0.7D;
        double[][] offsets = {
                {0.0D, 0.0D},
                {reach, 0.0D},
                {-reach, 0.0D},
                {0.0D, reach},
                {0.0D, -reach},
                {diagonalReach, diagonalReach},
                {-diagonalReach, diagonalReach},
                {diagonalReach, -diagonalReach},
                {-diagonalReach, -diagonalReach}
        };
        double[] yOffsets = {0.0D, 1.0D, -1.0D, 2.5D, -2.0D};
        for (double yOffset : yOffsets) {
            for (double[] offset : offsets) {
                WaterPlacement placement = findSurfaceAt(level, x + offset[0], y + yOffset, z + offset[1]);
                if (placement != null) {
                    return placement;
                }
            }
        }
        return null;
    }

    /**
     * Size factor for the trailer effect: the larger of the width ratio and the square root of the
     * height ratio, clamped to 0.55..3.0. A body 1.4 wide and 0.9 tall gives max(2.333, 0.707) =
     * 2.333.
     */
    private static double trailerSplashEntityScale(LivingEntity entity) {
        if (entity == null) {
            return 1.0;
        }
        double widthScale = entity.getBbWidth() / TRAILER_SPLASH_BASE_ENTITY_WIDTH;
        double heightScale = Math.sqrt(entity.getBbHeight() / TRAILER_SPLASH_BASE_ENTITY_HEIGHT);
        return Mth.clamp(Math.max(widthScale, heightScale), 0.55, 3.0);
    }

    /**
     * Paints continuous wakes behind moving bodies that touch water, with boats handled by
     * paintBoatWake. Bodies at or below the speed threshold, or with a zero multiplier, leave no
     * wake.
     */
    private static void paintBodies(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int resolution) {
        if (player.isSpectator()) {
            return;
        }

        for (InteractiveContactBody body : InteractiveContactBody.activeBodies(player, config)) {
            if (!body.isWaterInteraction()) {
                continue;
            }

            double speed = body.horizontalSpeed();
            double threshold = Mth.clamp(config.reactiveWaterSpeedThreshold, 0.0, 0.7);
            if (speed <= threshold) {
                continue;
            }

            double multiplier = body.isBoat()
                    ? Mth.clamp(config.reactiveWaterBoatMultiplier, 0.0, 8.0)
                    : Mth.clamp(config.reactiveWaterSwimMultiplier, 0.0, 4.0);
            if (multiplier <= 0.0) {
                continue;
            }

            Vec3 movement = body.movement();
            // Dividing movement by the reported speed gives the travel direction. The lower bound
            // avoids division by zero for a body that barely moves.
            double invSpeed = 1.0D / Math.max(0.00001D, speed);
            double directionX = movement.x() * invSpeed;
            double directionZ = movement.z() * invSpeed;
            // The side vector is the direction turned by 90 degrees in the horizontal plane, used
            // to offset the side lobes left and right.
            double sideX = -directionZ;
            double sideZ = directionX;
            // Speed above the threshold, scaled into 0..2.5. With threshold 0.1 and speed 0.3:
            // (0.3 - 0.1) / max(0.04, 0.26) = 0.769.
            double normalizedSpeed = Mth.clamp((speed - threshold) / Math.max(0.04D, 0.36D - threshold), 0.0, 2.5);
            double wakeStrength = Mth.clamp(config.reactiveWaterWakeStrength, 0.0, 8.0);
            double foamStrength = Mth.clamp(config.reactiveWaterFoamStrength, 0.0, 8.0);
            double sideWakeStrength = Mth.clamp(config.reactiveWaterSideWakeStrength, 0.0, 2.5);
            double sideWakeWidth = Mth.clamp(config.reactiveWaterSideWakeWidth, 0.05, 2.0);

            if (body.isBoat()) {
                paintBoatWake(level, config, resolution, body, directionX, directionZ, sideX, sideZ, normalizedSpeed,
                        multiplier, wakeStrength, foamStrength, sideWakeStrength, sideWakeWidth);
                continue;
            }

            // Foam starts only once normalizedSpeed exceeds 0.18, so slow swimming makes ripples
            // without foam.
            double energy = wakeStrength * multiplier * (0.18D + normalizedSpeed * 0.34D);
            double foam = foamStrength * multiplier * Math.max(0.0, normalizedSpeed - 0.18D) * 0.25D;
            double radiusBlocks = (0.23D * Math.sqrt(multiplier)) * body.radiusMultiplier();
            // Samples are spread along 1.05 blocks behind the body. Faster bodies take more
            // samples, between 2 and 12, and energy tapers to 55% at the tail.
            int samples = Math.max(2, Math.min(12, (int) Math.ceil(speed * 22.0D + multiplier)));
            for (int i = 0; i < samples; i++) {
                double t = i / (double) Math.max(1, samples - 1);
                double trailing = t * 1.05D;
                double x = body.x() - directionX * trailing;
                double z = body.z() - directionZ * trailing;
                paintAt(level, config, resolution, x, body.y(), z, radiusBlocks, energy * (1.0D - t * 0.45D), foam * (1.0D - t * 0.25D));

                // With two samples the lobe would be zero at both ends, so side wakes need at
                // least three samples and a positive strength.
                if (sideWakeStrength <= 0.0 || samples <= 2) {
                    continue;
                }
                // sin(pi t) peaks mid-trail, and smoothstep sharpens it, so side lobes are
                // strongest in the middle and vanish at the body and the tail.
                double lobe = Math.sin(Math.PI * t);
                double shapedLobe = lobe * lobe * (3.0D - 2.0D * lobe);
                if (shapedLobe <= 0.015D) {
                    continue;
                }
                // Side lobes spread outward along the trail, and the curl offset shifts them back
                // or forward around t = 0.45.
                double sideOffset = sideWakeWidth * body.radiusMultiplier() * 0.54D * (0.55D + t * 0.75D);
                double curlOffset = (t - 0.45D) * 0.22D;
                double sideRadius = radiusBlocks * 0.78D * (0.85D + shapedLobe * 0.35D);
                double sideEnergy = energy * sideWakeStrength * shapedLobe * 0.58D;
                double sideFoam = foam * sideWakeStrength * shapedLobe * 0.52D;
                double curlX = x - directionX * curlOffset;
                double curlZ = z - directionZ * curlOffset;

                paintAt(level, config, resolution, curlX + sideX * sideOffset, body.y(), curlZ + sideZ * sideOffset, sideRadius, sideEnergy, sideFoam);
                paintAt(level, config, resolution, curlX - sideX * sideOffset, body.y(), curlZ - sideZ * sideOffset, sideRadius, sideEnergy, sideFoam);
            }
        }
    }

    /**
     * Boat version of the wake: a longer trail (2.15 blocks scaled by the length setting), a
     * larger radius scaled by the size setting, and weaker center foam.
     */
    private static void paintBoatWake(ClientLevel level, ExperimentalConfig config, int resolution, InteractiveContactBody body,
                                      double directionX, double directionZ, double sideX, double sideZ,
                                      double normalizedSpeed, double multiplier, double wakeStrength, double foamStrength,
                                      double sideWakeStrength, double sideWakeWidth) {
        double sizeScale = Mth.clamp(config.reactiveWaterBoatWakeSize, 0.2, 1.25);
        double lengthScale = Mth.clamp(config.reactiveWaterBoatWakeLength, 0.3, 1.5);
        double energy = wakeStrength * multiplier * (0.18D + normalizedSpeed * 0.34D);
        double foam = foamStrength * multiplier * Math.max(0.0, normalizedSpeed - 0.18D) * 0.25D * 0.42D;
        double baseRadius = (0.44D * Math.sqrt(multiplier)) * body.radiusMultiplier() * sizeScale;
        double trailDistance = 2.15D * lengthScale;
        int movementSamples = (int) Math.ceil(body.horizontalSpeed() * 22.0D + multiplier);
        // Take enough samples that consecutive brushes overlap along the whole trail.
        double connectedSpacing = Math.max(0.18D, baseRadius * 0.52D * 1.55D);
        // Example with multiplier 1, radius multiplier 1 and size 1: baseRadius = 0.44, spacing =
        // max(0.18, 0.44 * 0.806) = 0.355, so continuity = 1 + ceil(2.15 / 0.355) = 8. The final
        // count is clamped to 3..18.
        int continuitySamples = 1 + (int) Math.ceil(trailDistance / connectedSpacing);
        int samples = Math.max(3, Math.min(18, Math.max(movementSamples, continuitySamples)));

        for (int i = 0; i < samples; i++) {
            double t = i / (double) Math.max(1, samples - 1);
            double trailing = t * trailDistance;
            double x = body.x() - directionX * trailing;
            double z = body.z() - directionZ * trailing;
            // The center stripe weakens toward the tail (to 44%) and narrows slightly, from 0.62
            // to 0.52 of the base radius.
            double centerEnvelope = 1.0D - t * 0.56D;
            double centerRadius = baseRadius * (0.52D + (1.0D - t) * 0.10D);
            paintAt(level, config, resolution, x, body.y(), z, centerRadius, energy * centerEnvelope * 0.72D, foam * centerEnvelope * 0.38D);

            if (sideWakeStrength <= 0.0 || samples <= 2) {
                continue;
            }
            // The lane envelope is zero at both trail ends. The 0.68 exponent widens its middle,
            // so side lanes stay strong across most of the trail.
            double laneEnvelope = Math.pow(Math.max(0.0D, Math.sin(Math.PI * t)), 0.68D);
            if (laneEnvelope <= 0.012D) {
                continue;
            }
            double sideOffset = sideWakeWidth * body.radiusMultiplier() * 0.78D * (0.44D + t * 0.48D) * sizeScale;
            double curlOffset = (t - 0.45D) * 0.22D * lengthScale;
            double sideRadius = baseRadius * (0.28D + laneEnvelope * 0.12D);
            double sideEnergy = energy * sideWakeStrength * laneEnvelope * 0.88D;
            double sideFoam = foam * sideWakeStrength * laneEnvelope * 0.62D;
            double curlX = x - directionX * curlOffset;
            double curlZ = z - directionZ * curlOffset;

            paintAt(level, config, resolution, curlX + sideX * sideOffset, body.y(), curlZ + sideZ * sideOffset,
                    sideRadius, sideEnergy, sideFoam);
            paintAt(level, config, resolution, curlX - sideX * sideOffset, body.y(), curlZ - sideZ * sideOffset,
                    sideRadius, sideEnergy, sideFoam);
        }
    }

    /**
     * Splits a circular brush across every block column its bounding square touches. Each column
     * is then tested and painted separately, so one brush can feed several cells.
     */
    private static void paintAt(ClientLevel level, ExperimentalConfig config, int resolution, double x, double y, double z, double radiusBlocks, double energy, double foam) {
        double radius = Math.max(0.001D, radiusBlocks);
        int minBlockX = Mth.floor(x - radius);
        int maxBlockX = Mth.floor(x + radius);
        int minBlockZ = Mth.floor(z - radius);
        int maxBlockZ = Mth.floor(z + radius);
        for (int blockZ = minBlockZ; blockZ <= maxBlockZ; blockZ++) {
            for (int blockX = minBlockX; blockX <= maxBlockX; blockX++) {
                paintAtBlock(level, config, resolution, blockX, blockZ, x, y, z, radius, energy, foam);
            }
        }
    }

    /**
     * Paints one block column if the brush circle reaches it. The nearest point is clamped to just
     * inside the block so its floor is still this block, and the circle test is against that
     * point.
     */
    private static void paintAtBlock(ClientLevel level, ExperimentalConfig config, int resolution, int blockX, int blockZ, double x, double y, double z, double radiusBlocks, double energy, double foam) {
        double nearestX = Mth.clamp(x, blockX + 0.001D, blockX + 0.999D);
        double nearestZ = Mth.clamp(z, blockZ + 0.001D, blockZ + 0.999D);
        double dx = x - nearestX;
        double dz = z - nearestZ;
        if (dx * dx + dz * dz > radiusBlocks * radiusBlocks) {
            return;
        }

        // The surface is searched at the block's nearest point. A column without open water, for
        // example a shoreline block, receives nothing.
        WaterPlacement placement = findSurfaceAt(level, nearestX, y, nearestZ);
        if (placement == null || placement.x() != blockX || placement.z() != blockZ) {
            return;
        }

        WaterCell cell = getOrCreateCell(level, config, placement, resolution);
        if (cell == null) {
            return;
        }
        // Local coordinates are in texels relative to this block and may lie outside
        // 0..resolution. For example at resolution 16 a brush centered at x = 10.9 painted into
        // block 11 has localX = -1.6, and paint only touches its in-range texels.
        double localX = (x - placement.x()) * resolution;
        double localZ = (z - placement.z()) * resolution;
        // The radius is kept at least one texel so very small brushes still mark a texel.
        cell.paint(localX, localZ, Math.max(1.0, radiusBlocks * resolution), energy, foam);
    }

    /**
     * Returns the existing cell for this water block, or creates one. A cap of 0 disables cells.
     * At the cap, the quietest cell is evicted first, and null is returned if that frees nothing.
     */
    private static WaterCell getOrCreateCell(ClientLevel level, ExperimentalConfig config, WaterPlacement placement, int resolution) {
        int cap = Mth.clamp(config.reactiveWaterCellCap, 0, 4096);
        if (cap <= 0) {
            return null;
        }

        CellKey key = new CellKey(placement.x(), placement.y(), placement.z());
        WaterCell existing = CELLS.get(key);
        if (existing != null) {
            return existing;
        }

        if (CELLS.size() >= cap) {
            removeQuietestCell();
            if (CELLS.size() >= cap) {
                return null;
            }
        }

        WaterCell cell = new WaterCell(level, placement, resolution);
        CELLS.put(key, cell);
        return cell;
    }

    /**
     * Eviction score is peak energy plus a small bonus for recent activity: a silent cell inactive
     * for 0 ticks scores 0.032, and one inactive for 80 or more scores 0. Ties keep the first in
     * insertion order.
     */
    private static void removeQuietestCell() {
        CellKey quietestKey = null;
        double quietestScore = Double.MAX_VALUE;
        for (Map.Entry<CellKey, WaterCell> entry : CELLS.entrySet()) {
            WaterCell cell = entry.getValue();
            double score = cell.maxEnergy + Math.max(0, 80 - cell.inactiveTicks) * 0.0004D;
            if (score < quietestScore) {
                quietestScore = score;
                quietestKey = entry.getKey();
            }
        }
        if (quietestKey != null) {
            CELLS.remove(quietestKey);
        }
    }

    /**
     * Emits one quad per texel whose sample is visible, all flat at the cell's surface height. It
     * returns the quad count so render can tell whether anything was drawn.
     */
    private static int appendCell(ClientLevel level, BufferBuilder buffer, WaterCell cell, Vec3 cameraPos, ExperimentalConfig config) {
        if (!cell.visible) {
            return 0;
        }

        double step = 1.0D / cell.resolution;
        double rippleOpacity = Mth.clamp(config.reactiveWaterOpacity, 0.0, 1.5);
        double foamOpacity = Mth.clamp(config.reactiveWaterFoamOpacity, 0.0, 1.5);
        double renderBlur = Mth.clamp(config.reactiveWaterRenderBlur, 0.0, 1.0);
        int waterColor = cell.waterColor;
        // Light is sampled once per cell at the water block, so all texels of a cell share it.
        int packedLight = LightCoordsUtil.getLightCoords(level, new BlockPos(cell.x, cell.y, cell.z));
        int quads = 0;

        for (int z = 0; z < cell.resolution; z++) {
            double z0 = cell.z + z * step;
            double z1 = z0 + step;
            for (int x = 0; x < cell.resolution; x++) {
                // Ripple magnitude drives opacity, while the signed value is kept for the
                // pixelated style, which treats troughs differently.
                double signedRipple = cell.renderWave(CELLS, x, z, renderBlur);
                double ripple = Math.abs(signedRipple);
                double foam = cell.renderFoam(CELLS, x, z, renderBlur);
                RenderSample sample = config.reactiveWaterPixelatedStyle
                        ? pixelatedSample(cell, waterColor, x, z, signedRipple, ripple, foam, rippleOpacity, foamOpacity, config)
                        : smoothSample(waterColor, ripple, foam, rippleOpacity, foamOpacity);
                double alpha = sample.alpha();
                if (alpha <= MIN_VISIBLE_ALPHA) {
                    continue;
                }

                double x0 = cell.x + x * step;
                double x1 = x0 + step;

                vertex(buffer, x0, cell.surfaceY, z0, cameraPos, sample.color(), alpha, packedLight);
                vertex(buffer, x0, cell.surfaceY, z1, cameraPos, sample.color(), alpha, packedLight);
                vertex(buffer, x1, cell.surfaceY, z1, cameraPos, sample.color(), alpha, packedLight);
                vertex(buffer, x1, cell.surfaceY, z0, cameraPos, sample.color(), alpha, packedLight);
                quads++;
            }
        }
        return quads;
    }

    /**
     * Encodes per texel: red and green hold the x and z slopes biased into 0..255, blue holds
     * foam, and alpha holds distance divided by range. Alpha is at least 1, so a drawn texel is
     * always distinct from the zero-cleared "no wake" color.
     */
    private static int appendReflectionFieldCell(
            BufferBuilder buffer,
            WaterCell cell,
            Vec3 cameraPos,
            double range) {
        double step = 1.0D / cell.resolution;
        int quads = 0;

        for (int z = 0; z < cell.resolution; z++) {
            double z0 = cell.z + z * step;
            double z1 = z0 + step;
            for (int x = 0; x < cell.resolution; x++) {
                // Neighbors missing across a cell border fall back to the center value, which
                // gives zero slope at open edges instead of a false cliff.
                double center = cell.sampleCurrent(CELLS, x, z, 0.0D);
                double left = cell.sampleCurrent(CELLS, x - 1, z, center);
                double right = cell.sampleCurrent(CELLS, x + 1, z, center);
                double up = cell.sampleCurrent(CELLS, x, z - 1, center);
                double down = cell.sampleCurrent(CELLS, x, z + 1, center);
                // Central difference halved, clamped to ±1.5 and scaled into -1..1. A flat texel
                // gives (0 * 0.5 + 0.5) * 255 = 127.5, which rounds to 128.
                double slopeX = Mth.clamp((right - left) * 0.5D, -1.5D, 1.5D) / 1.5D;
                double slopeZ = Mth.clamp((down - up) * 0.5D, -1.5D, 1.5D) / 1.5D;
                double foam = Mth.clamp(cell.renderFoam(CELLS, x, z, 0.0D), 0.0D, 1.0D);
                // Calm texels, where neither slope, height nor foam exceeds 0.004, are skipped and
                // keep the cleared value.
                double energy = Math.max(Math.max(Math.abs(slopeX), Math.abs(slopeZ)),
                        Math.max(Math.abs(center) * 0.4D, foam));
                if (energy <= 0.004D) {
                    continue;
                }

                double x0 = cell.x + x * step;
                double x1 = x0 + step;
                double centerX = (x0 + x1) * 0.5D;
                double centerZ = (z0 + z1) * 0.5D;
                double dx = centerX - cameraPos.x();
                double dy = cell.surfaceY - cameraPos.y();
                double dz = centerZ - cameraPos.z();
                // Distance is clamped to 1/255..1. Texels beyond the range store full alpha, and
                // the nearest store at least 1/255.
                double normalizedDepth = Mth.clamp(Math.sqrt(dx * dx + dy * dy + dz * dz) / range,
                        1.0D / 255.0D, 1.0D);

                int red = Mth.clamp((int) Math.round((slopeX * 0.5D + 0.5D) * 255.0D), 0, 255);
                int green = Mth.clamp((int) Math.round((slopeZ * 0.5D + 0.5D) * 255.0D), 0, 255);
                int blue = Mth.clamp((int) Math.round(foam * 255.0D), 0, 255);
                int alpha = Mth.clamp((int) Math.round(normalizedDepth * 255.0D), 1, 255);
                fieldVertex(buffer, x0, cell.surfaceY, z0, cameraPos, red, green, blue, alpha);
                fieldVertex(buffer, x0, cell.surfaceY, z1, cameraPos, red, green, blue, alpha);
                fieldVertex(buffer, x1, cell.surfaceY, z1, cameraPos, red, green, blue, alpha);
                fieldVertex(buffer, x1, cell.surfaceY, z0, cameraPos, red, green, blue, alpha);
                quads++;
            }
        }
        return quads;
    }

    /**
     * Smooth style: opacity comes from ripple height plus foam, and foam counts more on crests.
     * With ripple 0.3, no foam and opacity 1: smoothstep gives 0.540, rippleAlpha = 0.540 * 0.72 =
     * 0.389, and alpha = 0.389 * 0.68 = 0.264.
     */
    private static RenderSample smoothSample(int waterColor, double ripple, double foam, double rippleOpacity, double foamOpacity) {
        double rippleAlpha = smoothstep(0.022D, 0.55D, ripple) * rippleOpacity * 0.72D;
        double foamSignal = smoothstep(0.065D, 1.05D, foam);
        double crestPresence = smoothstep(0.18D, 0.72D, ripple);
        double foamAlpha = foamSignal * (0.38D + crestPresence * 0.62D) * foamOpacity * 0.72D;
        double alpha = Mth.clamp(rippleAlpha * 0.68D + foamAlpha, 0.0, 0.88D);
        int waterBase = wakeWaterColor(waterColor, 0.52D);
        int foamColor = mixColor(wakeWaterColor(waterColor, 0.78D), PIXEL_FOAM, 0.34D + crestPresence * 0.20D);
        // Foam's share of the final alpha picks how far the color moves from tinted water toward
        // foam, capped at 70%.
        int color = mixColor(waterBase, foamColor, Mth.clamp(foamAlpha / Math.max(0.001D, alpha), 0.0, 0.70D));
        return new RenderSample(color, alpha);
    }

    /**
     * Pixelated style: the signal is quantized into bands, with per-texel noise for dithering and
     * foam breakup. Hardness blends smooth and stepped values: with 4 bands, smoothBand 0.6, no
     * dither and hardness 1, floor(0.6 * 4) / 3 = 0.667.
     */
    private static RenderSample pixelatedSample(WaterCell cell, int waterColor, int x, int z, double signedRipple, double ripple, double foam, double rippleOpacity, double foamOpacity, ExperimentalConfig config) {
        int bands = Mth.clamp(config.reactiveWaterBandCount, 2, 9);
        double hardness = Mth.clamp(config.reactiveWaterBandHardness, 0.0, 1.0);
        double foamThreshold = Mth.clamp(config.reactiveWaterFoamThreshold, 0.02, 1.0);
        double waterTint = Mth.clamp(config.reactiveWaterWaterTintMix, 0.0, 1.0);
        double colorfulness = Mth.clamp(config.reactiveWaterColorfulness, 0.0, 1.0);
        // The noise is seeded by cell and texel, so the dither pattern is fixed in world space and
        // does not shimmer over time.
        double detailNoise = stableNoise(cell.x, cell.z, x, z);
        double dither = detailNoise * Mth.clamp(config.reactiveWaterDither, 0.0, 0.35);
        double foamBreakup = Mth.clamp(0.74D + detailNoise * 0.20D + Math.abs(signedRipple) * 0.08D, 0.48, 1.0);
        double detailedFoam = foam * foamBreakup;
        double rawValue = Mth.clamp(ripple + detailedFoam * 0.16D + dither * 0.18D, 0.0, 1.25);
        double smoothBand = smoothstep(0.02D, 0.72D, rawValue);
        double quantized = Math.floor(Mth.clamp(smoothBand + dither * 0.70D, 0.0, 0.999D) * bands) / Math.max(1.0, bands - 1.0);
        double bandValue = Mth.clamp(Mth.lerp(hardness, smoothBand, quantized), 0.0, 1.0);
        // The outline band rises between ripple 0.016 and 0.08 and falls away between 0.15 and
        // 0.38, so it outlines only faint ripples.
        double outlineBand = smoothstep(0.016D, 0.08D, ripple) * (1.0D - smoothstep(0.15D, 0.38D, ripple));
        double crestPresence = smoothstep(0.08D, 0.62D, ripple);
        double foamValue = smoothstep(foamThreshold * 0.70D, foamThreshold * 2.75D + 0.16D, detailedFoam * 0.62D + ripple * 0.22D + dither * 0.10D);
        double foamDisplay = Mth.clamp(foamValue * (0.28D + crestPresence * 0.72D) * (0.82D + detailNoise * 0.10D) + bandValue * 0.035D, 0.0, 0.78D);
        double whitePeak = smoothstep(0.58D, 0.94D, foamDisplay * 0.92D + bandValue * 0.22D + detailNoise * 0.05D);
        double alphaBase = outlineBand * rippleOpacity * 0.34D
                + bandValue * rippleOpacity * 0.46D
                + foamDisplay * foamOpacity * 0.74D
                + whitePeak * foamOpacity * 0.08D;
        double alpha = Mth.clamp(alphaBase, 0.0, 0.92D);
        double colorBand = Math.max(bandValue, outlineBand * 0.18D);
        int color = pixelBandColor(waterColor, colorBand, signedRipple, foamDisplay, waterTint, colorfulness, detailNoise);
        return new RenderSample(color, alpha);
    }

    /**
     * Draws the overlay into the main target's color and depth. The vertex data is uploaded to a
     * transient buffer and indexed with the shared sequential quad index buffer. Vertices are
     * already camera-relative, so only the current model-view matrix is supplied.
     */
    private static void drawMesh(MeshData mesh, RenderTarget target) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        GpuBuffer vertexBuffer = TransientMeshArena.upload("reactive_water", mesh.vertexBuffer());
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
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_reactive_water",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty())) {
            renderPass.setPipeline(REACTIVE_WATER_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            // The game lightmap is bound with linear clamp sampling so the shader can shade quads
            // by the packed light stored in each vertex.
            renderPass.bindTexture("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Same draw setup for the reflection field, but into the field target's own color and depth,
     * which now hold the copied opaque depth. No lightmap is bound because field vertices carry no
     * light.
     */
    private static void drawReflectionFieldMesh(MeshData mesh, RenderTarget target) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) return;

        GpuBuffer vertexBuffer = TransientMeshArena.upload("reactive_water_reflection_field", mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f());
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_reactive_water_reflection_field",
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty())) {
            renderPass.setPipeline(REACTIVE_WATER_FIELD_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Positions are made camera-relative in double before the float cast, which keeps precision
     * far from the world origin. Alpha 0..1 becomes a 0..255 byte, and the color's top byte is
     * ignored.
     */
    private static void vertex(BufferBuilder buffer, double x, double y, double z, Vec3 cameraPos, int color, double alpha, int packedLight) {
        VertexConsumer vertex = buffer.addVertex((float) (x - cameraPos.x()), (float) (y - cameraPos.y()), (float) (z - cameraPos.z()));
        int a = Mth.clamp((int) Math.round(alpha * 255.0), 0, 255);
        vertex.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, a);
        vertex.setLight(packedLight);
    }

    private static void fieldVertex(
            BufferBuilder buffer,
            double x,
            double y,
            double z,
            Vec3 cameraPos,
            int red,
            int green,
            int blue,
            int alpha) {
        buffer.addVertex((float) (x - cameraPos.x()), (float) (y - cameraPos.y()), (float) (z - cameraPos.z()))
                .setColor(red, green, blue, alpha);
    }

    /**
     * Scans a block column downward from floor(y + 1.75) to floor(y - 2.5), clamped inside the
     * world height. It returns the first water block with open, non-fluid space above. For y =
     * 62.3 it checks y = 64 down to 59.
     */
    private static WaterPlacement findSurfaceAt(ClientLevel level, double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int maxY = Mth.clamp(Mth.floor(y + 1.75D), level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(Mth.floor(y - 2.5D), level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, maxY, blockZ);

        for (int checkY = maxY; checkY >= minY; checkY--) {
            mutable.set(blockX, checkY, blockZ);
            BlockState state = level.getBlockState(mutable);
            if (!isWater(state)) {
                continue;
            }
            BlockState above = level.getBlockState(mutable.above());
            // Water above means this is not the top of the water column. Solid or non-replaceable
            // blocks above mean there is no open surface to draw on.
            if (isWater(above) || !isOpenAboveWater(above)) {
                continue;
            }
            // The surface height follows the fluid's own height, so lower flowing water places the
            // overlay lower than a full block.
            double surfaceY = mutable.getY() + state.getFluidState().getHeight(level, mutable) + SURFACE_OFFSET;
            return new WaterPlacement(blockX, mutable.getY(), blockZ, surfaceY);
        }
        return null;
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isOpenAboveWater(BlockState state) {
        // Open means no fluid at all, and the block is either air or replaceable.
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /**
     * Grid texels per block edge: 16 without a config, otherwise clamped to 8..32, so each cell
     * array holds 64 to 1024 values.
     */
    private static int sanitizedResolution(ExperimentalConfig config) {
        if (config == null) {
            return 16;
        }
        return Mth.clamp(config.reactiveWaterResolution, 8, 32);
    }

    /**
     * Hermite smoothstep: 0 below edge0, 1 above edge1, and the smooth 3t² - 2t³ curve in between.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Blends the biome water color between a darkened and a brightened version of itself (each
     * mixed with a fixed color). A lightness of 0 gives the dark one and 1 the bright one.
     */
    private static int wakeWaterColor(int waterColor, double lightness) {
        int deepWater = mixColor(waterColor, 1059908, 0.38D);
        int brightWater = mixColor(waterColor, 12380138, 0.55D);
        return mixColor(deepWater, brightWater, Mth.clamp(lightness, 0.0, 1.0));
    }

    /**
     * Per-channel linear mix of two RGB colors, with amount clamped to 0..1. Any alpha byte in the
     * inputs is dropped from the result.
     */
    private static int mixColor(int a, int b, double amount) {
        double t = Mth.clamp(amount, 0.0, 1.0);
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int r = (int) Math.round(Mth.lerp(t, ar, br));
        int g = (int) Math.round(Mth.lerp(t, ag, bg));
        int bl = (int) Math.round(Mth.lerp(t, ab, bb));
        return (r << 16) | (g << 8) | bl;
    }

    private static int pixelBandColor(int waterColor, double bandValue, double signedRipple, double foamValue, double waterTint, double colorfulness, double detailNoise) {
        double clampedTint = Mth.clamp(waterTint, 0.0, 1.0);
        // The tint weight eases out: 1 - (1 - t)². A tint setting of 0.5 gives 0.75 influence, so
        // small settings already tint strongly.
        double tintInfluence = 1.0D - (1.0D - clampedTint) * (1.0D - clampedTint);

        // Strong foam or the top band uses a separate foam color, blended toward white peaks and
        // then toward lighter biome water by the tint weight.
        if (foamValue > 0.66D || bandValue > 0.89D) {
            double foamDetail = Mth.clamp(foamValue * 0.78D + bandValue * 0.18D + detailNoise * 0.10D, 0.0, 1.0);
            double whitePeak = smoothstep(0.56D, 0.94D, foamValue * 0.96D + bandValue * 0.18D + detailNoise * 0.06D);
            int neutralFoam = mixColor(PIXEL_LIGHT_NEUTRAL, PIXEL_HIGHLIGHT_NEUTRAL, Mth.clamp(foamDetail * 1.10D, 0.0, 1.0));
            int coloredFoam = mixColor(PIXEL_LIGHT_COLORED, PIXEL_HIGHLIGHT_COLORED, Mth.clamp(foamDetail * 1.10D, 0.0, 1.0));
            int foamBase = mixColor(neutralFoam, coloredFoam, colorfulness * (0.42D - whitePeak * 0.16D));
            int tintedCrest = mixColor(wakeWaterColor(waterColor, 0.78D), PIXEL_FOAM, 0.30D + whitePeak * 0.28D);
            int foamColor = mixColor(foamBase, tintedCrest, 0.45D + whitePeak * 0.30D);
            return mixColor(foamColor, wakeWaterColor(waterColor, 0.72D), tintInfluence * 0.52D);
        }

        int neutral;
        int colored;
        // Troughs, meaning negative ripple with a band above 0.12, get the dark pair. Other texels
        // pick mid, light or highlight by band value.
        if (signedRipple < -0.018D && bandValue > 0.12D) {
            neutral = PIXEL_DARK_NEUTRAL;
            colored = PIXEL_DARK_COLORED;
        } else if (bandValue < 0.28D) {
            neutral = PIXEL_MID_NEUTRAL;
            colored = PIXEL_MID_COLORED;
        } else if (bandValue < 0.62D) {
            neutral = PIXEL_LIGHT_NEUTRAL;
            colored = PIXEL_LIGHT_COLORED;
        } else {
            neutral = PIXEL_HIGHLIGHT_NEUTRAL;
            colored = PIXEL_HIGHLIGHT_COLORED;
        }
        int bandColor = mixColor(neutral, colored, colorfulness);
        int tintedBand = wakeWaterColor(waterColor, 0.18D + bandValue * 0.72D);
        return mixColor(bandColor, tintedBand, tintInfluence);
    }

    /**
     * Deterministic integer hash mapped to -1..1. The same four inputs always give the same value,
     * so noise-driven detail stays fixed between frames.
     */
    private static double stableNoise(int cellX, int cellZ, int x, int z) {
        int h = cellX * 73428767 ^ cellZ * 912931 ^ x * 42349 ^ z * 11717;
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        h *= 0x846ca68b;
        h ^= h >>> 16;
        return ((h & 0xFFFF) / 32767.5D) - 1.0D;
    }

    /**
     * Ripple state for one water block: a resolution by resolution grid in row-major order. Three
     * height buffers (previous, current, next) feed the second-order wave step, and two foam
     * buffers hold the current and next foam. Buffers are swapped rather than copied each tick.
     */
    private static final class WaterCell {
        private final int x;
        private final int y;
        private final int z;
        private final int resolution;
        private final int waterColor;
        private double surfaceY;
        private double[] previous;
        private double[] current;
        private double[] next;
        private double[] foam;
        private double[] nextFoam;
        /**
         * Peak absolute height or foam from the last step, the number of consecutive steps below
         * 0.02, and whether anything exceeds the draw threshold.
         */
        private double maxEnergy;
        private int inactiveTicks;
        private boolean visible;

        private WaterCell(ClientLevel level, WaterPlacement placement, int resolution) {
            this.x = placement.x();
            this.y = placement.y();
            this.z = placement.z();
            this.surfaceY = placement.surfaceY();
            this.resolution = resolution;
            // The biome water color is sampled once at creation and kept for the cell's lifetime.
            this.waterColor = BiomeColors.getAverageWaterColor(level, new BlockPos(x, y, z));
            int size = resolution * resolution;
            this.previous = new double[size];
            this.current = new double[size];
            this.next = new double[size];
            this.foam = new double[size];
            this.nextFoam = new double[size];
        }

        /**
         * Adds a radial bump of energy and raises foam to at least the brush value. The loop box
         * is widened by one texel and clamped to the grid. Falloff is smoothstep(1 - d²/r²): at
         * radius 2 texels and distance 1, falloff = 0.75 and shaped = 0.844.
         */
        private void paint(double centerX, double centerZ, double radius, double energy, double foamEnergy) {
            int minX = Mth.clamp(Mth.floor(centerX - radius - 1.0), 0, resolution - 1);
            int maxX = Mth.clamp(Mth.ceil(centerX + radius + 1.0), 0, resolution - 1);
            int minZ = Mth.clamp(Mth.floor(centerZ - radius - 1.0), 0, resolution - 1);
            int maxZ = Mth.clamp(Mth.ceil(centerZ + radius + 1.0), 0, resolution - 1);
            double radiusSqr = Math.max(0.001D, radius * radius);

            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    double dx = x + 0.5D - centerX;
                    double dz = z + 0.5D - centerZ;
                    double falloff = 1.0D - Mth.clamp((dx * dx + dz * dz) / radiusSqr, 0.0, 1.0);
                    if (falloff <= 0.0) {
                        continue;
                    }
                    double shaped = falloff * falloff * (3.0D - 2.0D * falloff);
                    int index = index(x, z);
                    // Height is clamped to ±2.5, so repeated painting saturates instead of growing
                    // without bound.
                    current[index] = Mth.clamp(current[index] + energy * shaped, -2.5D, 2.5D);
                    // Foam takes the maximum rather than a sum, so overlapping brushes do not
                    // stack foam.
                    foam[index] = Math.max(foam[index], foamEnergy * shaped);
                }
            }
            // Any paint marks the cell as active and visible at once, even before the next step
            // measures its energy.
            this.inactiveTicks = 0;
            this.visible = true;
        }

        /**
         * One damped wave step: next = (2c - previous + spread * laplacian) * decay, clamped to
         * ±2.5. For c = 1, previous 0, flat neighbors, spread 0.3 and decay 0.95: laplacian = -4,
         * so next = (2 - 1.2) * 0.95 = 0.76.
         */
        private void computeNext(ExperimentalConfig config, Map<CellKey, WaterCell> cells) {
            double spread = Mth.clamp(config.reactiveWaterSpread, 0.0, 0.42);
            double decay = Mth.clamp(config.reactiveWaterDecay, 0.7, 0.995);
            double max = 0.0;

            for (int z = 0; z < resolution; z++) {
                for (int x = 0; x < resolution; x++) {
                    int index = index(x, z);
                    double c = current[index];
                    // Texels on a cell edge read across into neighboring cells. A missing neighbor
                    // returns the center value, so its laplacian term is zero and the edge acts
                    // closed instead of draining energy.
                    double left = sampleCurrent(cells, x - 1, z, c);
                    double right = sampleCurrent(cells, x + 1, z, c);
                    double up = sampleCurrent(cells, x, z - 1, c);
                    double down = sampleCurrent(cells, x, z + 1, c);
                    double laplace = left + right + up + down - c * 4.0D;
                    double value = (2.0D * c - previous[index] + laplace * spread) * decay;
                    next[index] = Mth.clamp(value, -2.5D, 2.5D);

                    // Foam spreads slightly to neighbors and loses 12.5% per step.
                    double foamValue = sampleFoam(cells, x, z, foam[index]);
                    nextFoam[index] = foamValue;
                    max = Math.max(max, Math.max(Math.abs(next[index]), foamValue));
                }
            }

            this.maxEnergy = max;
            // Cells are drawn while peak energy exceeds 0.006. Inactivity is counted only below
            // 0.02 and resets otherwise, which drives stale removal in tickCells.
            this.visible = max > 0.006;
            if (max < 0.02) {
                inactiveTicks++;
            } else {
                inactiveTicks = 0;
            }
        }

        /**
         * Rotates the height buffers: current becomes previous, next becomes current, and the old
         * previous array is reused as next, which computeNext fully overwrites. Foam buffers swap
         * the same way.
         */
        private void commitTick() {
            double[] oldPrevious = previous;
            previous = current;
            current = next;
            next = oldPrevious;

            double[] oldFoam = foam;
            foam = nextFoam;
            nextFoam = oldFoam;
        }

        /**
         * True if any texel on the four grid edges has height or foam above 0.01. Only such cells
         * cause growBorderCells to create neighbors.
         */
        private boolean hasBorderEnergy() {
            double threshold = 0.01D;
            int last = resolution - 1;
            for (int i = 0; i < resolution; i++) {
                if (edgeValue(i, 0) > threshold || edgeValue(i, last) > threshold || edgeValue(0, i) > threshold || edgeValue(last, i) > threshold) {
                    return true;
                }
            }
            return false;
        }

        private double edgeValue(int x, int z) {
            int index = index(x, z);
            return Math.max(Math.abs(current[index]), foam[index]);
        }

        /**
         * Optional display blur: the center is weighted twice against its four neighbors (total
         * weight 6), then blended with the raw value by the blur amount. A blur of 0 returns the
         * raw value.
         */
        private double renderWave(Map<CellKey, WaterCell> cells, int x, int z, double blur) {
            double centerRaw = current[index(x, z)];
            if (blur <= 0.0) {
                return centerRaw;
            }

            double left = sampleCurrent(cells, x - 1, z, centerRaw);
            double right = sampleCurrent(cells, x + 1, z, centerRaw);
            double up = sampleCurrent(cells, x, z - 1, centerRaw);
            double down = sampleCurrent(cells, x, z + 1, centerRaw);
            double blurred = (centerRaw * 2.0D + left + right + up + down) / 6.0D;
            return Mth.lerp(blur, centerRaw, blurred);
        }

        /**
         * Same weighted blur for foam. Missing neighbors fall back to the center, so edges do not
         * darken.
         */
        private double renderFoam(Map<CellKey, WaterCell> cells, int x, int z, double blur) {
            double center = foam[index(x, z)];
            if (blur <= 0.0) {
                return center;
            }

            double left = sampleFoamAt(cells, x - 1, z, center);
            double right = sampleFoamAt(cells, x + 1, z, center);
            double up = sampleFoamAt(cells, x, z - 1, center);
            double down = sampleFoamAt(cells, x, z + 1, center);
            double blurred = (center * 2.0D + left + right + up + down) / 6.0D;
            return Mth.lerp(blur, center, blurred);
        }

        /**
         * Foam step: diffusion at 0.055 of the laplacian, then 0.875 decay, floored at zero.
         * Center 1 with empty neighbors: (1 - 0.22) * 0.875 = 0.6825.
         */
        private double sampleFoam(Map<CellKey, WaterCell> cells, int x, int z, double fallback) {
            double center = fallback;
            double left = sampleFoamAt(cells, x - 1, z, center);
            double right = sampleFoamAt(cells, x + 1, z, center);
            double up = sampleFoamAt(cells, x, z - 1, center);
            double down = sampleFoamAt(cells, x, z + 1, center);
            double diffusion = (left + right + up + down - center * 4.0D) * 0.055D;
            return Math.max(0.0D, (center + diffusion) * 0.875D);
        }

        /**
         * Reads a height at grid coordinates that may lie one texel outside the grid. In that case
         * it uses the matching texel of the adjacent cell. At resolution 16, x = -1 maps to the
         * left neighbor's column 15 via floorMod.
         */
        private double sampleCurrent(Map<CellKey, WaterCell> cells, int sampleX, int sampleZ, double fallback) {
            if (sampleX >= 0 && sampleX < resolution && sampleZ >= 0 && sampleZ < resolution) {
                return current[index(sampleX, sampleZ)];
            }
            WaterCell neighbor = neighborCell(cells, sampleX, sampleZ);
            if (neighbor == null) {
                return fallback;
            }
            int localX = Math.floorMod(sampleX, resolution);
            int localZ = Math.floorMod(sampleZ, resolution);
            return neighbor.current[neighbor.index(localX, localZ)];
        }

        private double sampleFoamAt(Map<CellKey, WaterCell> cells, int sampleX, int sampleZ, double fallback) {
            if (sampleX >= 0 && sampleX < resolution && sampleZ >= 0 && sampleZ < resolution) {
                return foam[index(sampleX, sampleZ)];
            }
            WaterCell neighbor = neighborCell(cells, sampleX, sampleZ);
            if (neighbor == null) {
                return fallback;
            }
            int localX = Math.floorMod(sampleX, resolution);
            int localZ = Math.floorMod(sampleZ, resolution);
            return neighbor.foam[neighbor.index(localX, localZ)];
        }

        /**
         * Picks the adjacent cell by which side the sample left the grid, and a diagonal one when
         * both axes are out. Cells with a different resolution, or a surface more than 0.2 away,
         * count as absent.
         */
        private WaterCell neighborCell(Map<CellKey, WaterCell> cells, int sampleX, int sampleZ) {
            int neighborX = x;
            int neighborZ = z;
            if (sampleX < 0) {
                neighborX--;
            } else if (sampleX >= resolution) {
                neighborX++;
            }
            if (sampleZ < 0) {
                neighborZ--;
            } else if (sampleZ >= resolution) {
                neighborZ++;
            }
            WaterCell neighbor = cells.get(new CellKey(neighborX, y, neighborZ));
            if (neighbor == null || neighbor.resolution != resolution || Math.abs(neighbor.surfaceY - surfaceY) > 0.2D) {
                return null;
            }
            return neighbor;
        }

        /**
         * Rechecks that the block is still top-level water under open space. It also updates
         * surfaceY to the current fluid height, which tickCells relies on.
         */
        private boolean isStillWaterSurface(ClientLevel level) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!isWater(state)) {
                return false;
            }
            BlockState above = level.getBlockState(pos.above());
            if (isWater(above) || !isOpenAboveWater(above)) {
                return false;
            }
            this.surfaceY = y + state.getFluidState().getHeight(level, pos) + SURFACE_OFFSET;
            return true;
        }

        /**
         * Row-major index: z picks the row, x the column.
         */
        private int index(int x, int z) {
            return z * resolution + x;
        }
    }

    /**
     * Map key for a cell. It uses the water block's y, so cells stacked at different heights in
     * one column stay distinct.
     */
    private record CellKey(int x, int y, int z) {
    }

    /**
     * Color and alpha for one overlay texel.
     */
    private record RenderSample(int color, double alpha) {
    }

    /**
     * A found surface: the water block's coordinates and the overlay height above it.
     */
    private record WaterPlacement(int x, int y, int z, double surfaceY) {
    }

    /**
     * A splash ring: its center at surface height, base radius, strength and the game tick it
     * began on, used for ageing and eviction order.
     */
    private record SplashImpulse(double x, double y, double z, double radius, double strength, long startTick) {
    }

    /**
     * Per-entity landing state kept between scans, the same as the splash* fields kept for the
     * player. Long.MIN_VALUE in the tick fields means "never".
     */
    private static final class TrailerEntitySplashState {
        private boolean wasInWater;
        private double lastYVelocity;
        private double fallSpeed;
        private double lastFeetY = Double.NaN;
        private long lastSplashTick = Long.MIN_VALUE;
        private long lastSeenTick = Long.MIN_VALUE;
    }
}
