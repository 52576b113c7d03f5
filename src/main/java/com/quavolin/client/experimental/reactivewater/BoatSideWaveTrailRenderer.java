/*
 * Keeps a trail of points along the water path of the boat the local player rides, and draws two
 * wavy, fading, translucent triangular tubes, one on each side of that path. tick advances the
 * trail once per game tick: it resets on a level change or when the feature is off, starts a new
 * trail for a new boat or after a tracking gap, drops aged points, and appends the boat's current
 * anchor. render reads the same static trail each frame. It replaces the head with a partial-tick
 * anchor, smooths the points with Catmull-Rom, and pushes them sideways with a travelling sine
 * wave. It then builds camera-relative quads and draws them through a dedicated pipeline. render
 * only draws once tick has stored at least two points.
 */
package com.quavolin.client.experimental.reactivewater;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class BoatSideWaveTrailRenderer {
    /**
     * Standard source-alpha blending, so the per-vertex alpha computed by sampleAlpha fades the
     * tubes over the scene behind them.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    private static final Identifier POSITION_COLOR_SHADER = Identifier.withDefaultNamespace("core/position_color");
    /**
     * Registered once, when the class initializes, and reused by every drawMesh call.
     */
    private static final RenderPipeline PIPELINE = createPipeline();
    /**
     * A single static trail, so only one boat's path is tracked at any time; tick writes it and
     * render reads it.
     */
    private static final Trail TRAIL = new Trail();
    /**
     * Oldest points are dropped past this count; at the nominal 0.10 spacing that is about 28.8
     * blocks of path.
     */
    private static final int MAX_POINTS = 288;
    /**
     * Caps interpolated points per tick: a 2-block move gives ceil(2 / 0.10) = 20 steps, clamped
     * to 8 points 0.25 apart.
     */
    private static final int MAX_INSERTED_POINTS_PER_TICK = 8;
    /**
     * Catmull-Rom subdivisions per stored segment; N stored points yield (N - 1) * 2 + 1 samples.
     */
    private static final int CURVE_STEPS = 2;
    /**
     * Tube cross-section is a triangle, so each segment of each tube emits three quads.
     */
    private static final int TRAIL_FACES = 3;
    /**
     * If the boat starts moving again more than this many player ticks after the last tracked
     * anchor, the old trail is cleared rather than bridged.
     */
    private static final int STALE_TRACKING_TICKS = 4;
    private static final double POINT_SPACING = 0.10;
    private static final double MIN_SEGMENT_LENGTH = 0.004;
    /**
     * An anchor more than 4 blocks from the stored head restarts the trail instead of joining
     * across the gap.
     */
    private static final double MAX_CONTINUITY_DISTANCE = 4.0;
    private static final double WAVE_LENGTH_BLOCKS = 1.35;
    private static final double MIN_VECTOR_LENGTH = 1.0E-6;
    private static final double TAU = Math.PI * 2.0;
    /**
     * Identity hash of the last seen ClientLevel; 0 after reset, so the next tick records the
     * current level.
     */
    private static int lastLevelIdentity;
    /**
     * Entity id of the boat the trail belongs to; Integer.MIN_VALUE means no boat is tracked.
     */
    private static int activeBoatId = Integer.MIN_VALUE;
    private static int lastTrackingTick = Integer.MIN_VALUE;
    /**
     * Only the first render exception is logged, so a failure that repeats every frame does not
     * flood the log.
     */
    private static boolean loggedRenderFailure;

    private BoatSideWaveTrailRenderer() {
    }

    /**
     * Order matters: level and config checks run before any trail mutation, and expiry runs before
     * the new anchor is appended.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }

        // While paused nothing changes, so points neither expire nor move.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        int levelIdentity = System.identityHashCode(level);
        // A different ClientLevel instance, such as after a dimension change, discards the trail
        // because its coordinates belong to the old world.
        if (levelIdentity != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelIdentity;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.boatSideWaveTrailsEnabled) {
            reset();
            return;
        }

        long now = System.nanoTime();
        double lifetimeNanos = lifetimeNanos(config);
        AbstractBoat boat = occupiedBoat(minecraft.player);
        // With no ridden boat, tracking is forgotten and keepActiveTrail is false, so every point
        // may age out and the trail fades away instead of vanishing.
        if (boat == null) {
            activeBoatId = Integer.MIN_VALUE;
            lastTrackingTick = Integer.MIN_VALUE;
            TRAIL.removeExpired(now, lifetimeNanos, false);
            return;
        }

        double speed = horizontalSpeed(boat);
        double threshold = Mth.clamp(config.boatTrailSplashSpeedThreshold, 0.0, 0.45);
        int tick = minecraft.player.tickCount;
        boolean moving = speed > threshold;
        // Example: last tracked tick 100, current tick 106 gives 6 > 4, which is stale.
        boolean stale = lastTrackingTick != Integer.MIN_VALUE && tick - lastTrackingTick > STALE_TRACKING_TICKS;
        if (activeBoatId != boat.getId() || (moving && stale)) {
            TRAIL.clear();
            activeBoatId = boat.getId();
        }

        // While moving, at least two points are kept even if old, so the trail never drops below
        // one drawable segment.
        TRAIL.removeExpired(now, lifetimeNanos, moving);
        if (!moving) {
            return;
        }
        // Partial tick 1.0 samples the boat's current tick position and yaw rather than a
        // mid-frame blend.
        Anchor anchor = boatAnchor(level, boat, config, 1.0F);
        TRAIL.add(anchor, now);
        lastTrackingTick = tick;
    }

    public static void render(LevelRenderContext context) {
        // One point cannot form a segment, so nothing is drawn until tick has stored two.
        if (context == null || TRAIL.size() < 2) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.gameRenderer == null) {
            // Losing the world also clears the trail state, like tick does.
            reset();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.boatSideWaveTrailsEnabled) {
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        float opacity = (float) Mth.clamp(config.boatSideWaveTrailOpacity, 0.0, 1.0);
        float width = (float) Mth.clamp(config.boatSideWaveTrailWidth, 0.01, 0.10);
        if (opacity <= 0.001F || width <= 0.001F) {
            return;
        }

        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        // The head follows the boat between ticks; null makes sampleTrail use the stored head
        // unchanged.
        TrailPoint renderHead = renderHead(minecraft, config, partialTick);
        List<SamplePoint> centerSamples = sampleTrail(TRAIL, renderHead);
        if (centerSamples.size() < 2) {
            return;
        }
        double sideDistance = Mth.clamp(config.boatSideWaveTrailDistance, 0.7, 1.2);
        double amplitude = Mth.clamp(config.boatSideWaveTrailAmplitude, 0.0, 0.6);
        double frequency = Mth.clamp(config.boatSideWaveTrailFrequency, 0.0, 8.0);

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        long now = System.nanoTime();
        // Game ticks plus the partial tick, divided by 20, give seconds; times TAU * frequency
        // gives radians. For example, frequency 1 advances one full wave cycle every 20 ticks.
        double wavePhase = (minecraft.level.getGameTime() + partialTick) * TAU * frequency / 20.0;
        List<SamplePoint> leftSamples = sideSamples(centerSamples, 1.0, sideDistance, amplitude, wavePhase);
        List<SamplePoint> rightSamples = sideSamples(centerSamples, -1.0, sideDistance, amplitude, wavePhase);
        double lifetimeNanos = lifetimeNanos(config);

        BufferBuilder buffer = ExperimentalBufferBuilders.begin(
            PrimitiveTopology.QUADS,
            DefaultVertexFormat.POSITION_COLOR
        );
        int quads = 0;
        // Both tubes are translucent and unsorted, so the side whose middle sample is farther from
        // the camera is drawn first and the nearer side blends over it.
        if (representativeDistanceSquared(leftSamples, cameraPos) >= representativeDistanceSquared(rightSamples, cameraPos)) {
            quads += appendTrail(buffer, cameraPos, leftSamples, now, lifetimeNanos, width, opacity);
            quads += appendTrail(buffer, cameraPos, rightSamples, now, lifetimeNanos, width, opacity);
        } else {
            quads += appendTrail(buffer, cameraPos, rightSamples, now, lifetimeNanos, width, opacity);
            quads += appendTrail(buffer, cameraPos, leftSamples, now, lifetimeNanos, width, opacity);
        }

        // Even with no quads the builder is finished and any mesh closed, so each begin is matched
        // by a build.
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
                drawMesh(mesh, target);
            }
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine boat side wave trails", exception);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Returns null unless the same boat tick is tracking is still ridden and above the speed
     * threshold, so a stopped or swapped boat does not stretch the trail tip.
     */
    private static TrailPoint renderHead(Minecraft minecraft, ExperimentalConfig config, float partialTick) {
        AbstractBoat boat = occupiedBoat(minecraft.player);
        if (boat == null || boat.getId() != activeBoatId) {
            return null;
        }
        double threshold = Mth.clamp(config.boatTrailSplashSpeedThreshold, 0.0, 0.45);
        if (horizontalSpeed(boat) <= threshold) {
            return null;
        }
        return TRAIL.renderHead(boatAnchor(minecraft.level, boat, config, partialTick));
    }

    private static double representativeDistanceSquared(List<SamplePoint> samples, Vec3 cameraPos) {
        if (samples.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        SamplePoint sample = samples.get(samples.size() >>> 1);
        double dx = sample.x - cameraPos.x();
        double dy = sample.y - cameraPos.y();
        double dz = sample.z - cameraPos.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Spectators never produce a trail; the vehicle must be a live, non-removed boat currently in
     * water.
     */
    private static AbstractBoat occupiedBoat(LocalPlayer player) {
        if (player == null || player.isSpectator()) {
            return null;
        }
        Entity vehicle = player.getVehicle();
        return vehicle instanceof AbstractBoat boat && boat.isAlive() && !boat.isRemoved() && boat.isInWater() ? boat : null;
    }

    private static double horizontalSpeed(AbstractBoat boat) {
        Vec3 movement = boat.getDeltaMovement();
        return Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());
    }

    /**
     * rotLerp interpolates yaw across the ±180° wrap. Forward is (-sin, cos) and side is forward
     * turned 90° in the horizontal plane; at yaw 0, forward is (0, 1) and side is (-1, 0). Height
     * is the water surface plus max(0.05, width * 1.2), so a width of 0.10 lifts it 0.12 and a
     * width of 0.03 lifts it 0.05.
     */
    private static Anchor boatAnchor(ClientLevel level, AbstractBoat boat, ExperimentalConfig config, float partialTick) {
        Vec3 position = boat.getPosition(partialTick);
        double yawRadians = Mth.rotLerp(partialTick, boat.yRotO, boat.getYRot()) * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin((float) yawRadians);
        double forwardZ = Mth.cos((float) yawRadians);
        double sideX = -forwardZ;
        double sideZ = forwardX;
        double surfaceY = waterSurfaceY(level, boat, position.x(), position.z());
        double width = Mth.clamp(config.boatSideWaveTrailWidth, 0.01, 0.10);
        return new Anchor(position.x(), surfaceY + Math.max(0.05, width * 1.2), position.z(), sideX, sideZ);
    }

    /**
     * Scans from two blocks above the boat's block row down to two below and uses the first water
     * block found. Its surface is block Y plus the fluid height. If no water is found, the boat's
     * Y plus 0.08 is used.
     */
    private static double waterSurfaceY(ClientLevel level, AbstractBoat boat, double x, double z) {
        int baseY = Mth.floor(boat.getY());
        for (int offset = 2; offset >= -2; offset--) {
            BlockPos pos = BlockPos.containing(x, baseY + offset, z);
            FluidState state = level.getFluidState(pos);
            if (state.is(FluidTags.WATER)) {
                return pos.getY() + state.getHeight(level, pos);
            }
        }
        return boat.getY() + 0.08;
    }

    /**
     * Each side gets two tubes over the same samples: a faint halo at 2.3 times the width and 20%
     * of the opacity, then the core at full settings. Returns the total quads added.
     */
    private static int appendTrail(
        BufferBuilder buffer,
        Vec3 cameraPos,
        List<SamplePoint> samples,
        long now,
        double lifetimeNanos,
        float width,
        float opacity
    ) {
        int quads = 0;
        quads += appendTube(buffer, cameraPos, samples, now, lifetimeNanos, width * 2.30F, opacity * 0.20F);
        quads += appendTube(buffer, cameraPos, samples, now, lifetimeNanos, width, opacity);
        return quads;
    }

    /**
     * Frames are computed once for the whole sample list, so ring orientation stays continuous
     * from segment to segment.
     */
    private static int appendTube(
        BufferBuilder buffer,
        Vec3 cameraPos,
        List<SamplePoint> samples,
        long now,
        double lifetimeNanos,
        float width,
        float opacity
    ) {
        int quads = 0;
        TrailFrame[] frames = trailFrames(samples);
        for (int i = 1; i < samples.size(); i++) {
            SamplePoint a = samples.get(i - 1);
            SamplePoint b = samples.get(i);
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double dz = b.z - a.z;
            // Squared length 1.6E-5 is 0.004 blocks, the same as MIN_SEGMENT_LENGTH; shorter
            // segments are skipped.
            if (dx * dx + dy * dy + dz * dz <= 1.6E-5) {
                continue;
            }

            float alphaA = sampleAlpha(a, now, lifetimeNanos, opacity);
            float alphaB = sampleAlpha(b, now, lifetimeNanos, opacity);
            // Segments whose two ends are both nearly transparent are skipped to save quads.
            if (Math.max(alphaA, alphaB) <= 0.003F) {
                continue;
            }

            Vec3[] ringA = ringOffsets(frames[i - 1], width * widthScale(a) * 0.5F);
            Vec3[] ringB = ringOffsets(frames[i], width * widthScale(b) * 0.5F);
            // Each face joins ring corner face to corner next at both ends; the modulo closes the
            // triangle, so face 2 wraps to corner 0.
            for (int face = 0; face < TRAIL_FACES; face++) {
                int next = (face + 1) % TRAIL_FACES;
                vertex(buffer, cameraPos, b.x + ringB[next].x(), b.y + ringB[next].y(), b.z + ringB[next].z(), alphaB);
                vertex(buffer, cameraPos, a.x + ringA[next].x(), a.y + ringA[next].y(), a.z + ringA[next].z(), alphaA);
                vertex(buffer, cameraPos, a.x + ringA[face].x(), a.y + ringA[face].y(), a.z + ringA[face].z(), alphaA);
                vertex(buffer, cameraPos, b.x + ringB[face].x(), b.y + ringB[face].y(), b.z + ringB[face].z(), alphaB);
                quads++;
            }
        }
        return quads;
    }

    /**
     * Builds control points from the stored trail, replacing the last one with the render head. It
     * then emits CURVE_STEPS Catmull-Rom samples per segment plus the exact endpoint.
     */
    private static List<SamplePoint> sampleTrail(Trail trail, TrailPoint renderHead) {
        int count = trail.size();
        if (count <= 0) {
            return List.of();
        }
        if (count == 1) {
            TrailPoint point = trail.point(0);
            return List.of(new SamplePoint(
                point.x,
                point.y,
                point.z,
                point.sideX,
                point.sideZ,
                point.pathDistance,
                point.createdAtNanos,
                1.0F
            ));
        }

        ArrayList<TrailPoint> controls = new ArrayList<>(count);
        for (int i = 0; i < count - 1; i++) {
            controls.add(trail.point(i));
        }
        TrailPoint storedHead = trail.point(count - 1);
        // The interpolated head keeps the stored head's timestamp, so its age fade does not jump
        // from frame to frame.
        controls.add(renderHead == null ? storedHead : renderHead.withCreatedAt(storedHead.createdAtNanos));

        ArrayList<SamplePoint> samples = new ArrayList<>((count - 1) * CURVE_STEPS + 1);
        for (int i = 0; i < count - 1; i++) {
            // Neighbour indices are clamped at both ends, so the first and last segments reuse
            // their endpoint as the missing control point.
            TrailPoint p0 = controls.get(Math.max(0, i - 1));
            TrailPoint p1 = controls.get(i);
            TrailPoint p2 = controls.get(i + 1);
            TrailPoint p3 = controls.get(Math.min(count - 1, i + 2));
            for (int step = 0; step < CURVE_STEPS; step++) {
                double t = step / (double) CURVE_STEPS;
                // trailFactor runs from 0 at the oldest point to 1 at the head. With 3 stored
                // points the samples get 0, 0.25, 0.5, 0.75, and the appended end gets 1.0.
                samples.add(catmullSample(p0, p1, p2, p3, t, (float) ((i + t) / (double) (count - 1))));
            }
        }
        TrailPoint last = controls.get(count - 1);
        samples.add(new SamplePoint(
            last.x,
            last.y,
            last.z,
            last.sideX,
            last.sideZ,
            last.pathDistance,
            last.createdAtNanos,
            1.0F
        ));
        return samples;
    }

    private static SamplePoint catmullSample(
        TrailPoint p0,
        TrailPoint p1,
        TrailPoint p2,
        TrailPoint p3,
        double t,
        float trailFactor
    ) {
        double x = catmull(p0.x, p1.x, p2.x, p3.x, t);
        // Only x and z use the curve; y and the other values are linear between p1 and p2, so
        // height stays within the two stored heights.
        double y = Mth.lerp(t, p1.y, p2.y);
        double z = catmull(p0.z, p1.z, p2.z, p3.z, t);
        double sideX = Mth.lerp(t, p1.sideX, p2.sideX);
        double sideZ = Mth.lerp(t, p1.sideZ, p2.sideZ);
        double sideLength = Math.sqrt(sideX * sideX + sideZ * sideZ);
        // Side vectors lerped from nearly opposite directions can cancel out; in that case p1's
        // side is kept instead of normalizing a near-zero vector.
        if (sideLength > MIN_VECTOR_LENGTH) {
            sideX /= sideLength;
            sideZ /= sideLength;
        } else {
            sideX = p1.sideX;
            sideZ = p1.sideZ;
        }
        double pathDistance = Mth.lerp(t, p1.pathDistance, p2.pathDistance);
        // The timestamp is interpolated in double and truncated to long, so intermediate samples
        // fade between their neighbours' ages.
        long createdAt = (long) Mth.lerp(t, p1.createdAtNanos, p2.createdAtNanos);
        return new SamplePoint(x, y, z, sideX, sideZ, pathDistance, createdAt, Mth.clamp(trailFactor, 0.0F, 1.0F));
    }

    /**
     * sideSign is +1 or -1 and selects which side of the path the samples are pushed to, along
     * each center's unit side vector.
     */
    private static List<SamplePoint> sideSamples(
        List<SamplePoint> centers,
        double sideSign,
        double sideDistance,
        double amplitude,
        double wavePhase
    ) {
        double headDistance = centers.get(centers.size() - 1).pathDistance;
        ArrayList<SamplePoint> result = new ArrayList<>(centers.size());
        for (SamplePoint center : centers) {
            double distanceFromHead = Math.max(0.0, headDistance - center.pathDistance);
            // Envelope rises from 0 at the head to 1 at 0.65 blocks behind it, via smoothstep, so
            // the wave grows in behind the boat.
            double waveEnvelope = smoothStep((float) Mth.clamp(distanceFromHead / 0.65, 0.0, 1.0));
            // The wave term lies in [0, amplitude] and is scaled by the envelope, so it only
            // pushes outward. Subtracting the phase makes crests move toward larger pathDistance
            // over time. Example: amplitude 0.4, sine 1, envelope 1 gives an offset of
            // sideDistance + 0.4.
            double wave = (0.5 + 0.5 * Math.sin(center.pathDistance * TAU / WAVE_LENGTH_BLOCKS - wavePhase))
                * amplitude
                * waveEnvelope;
            double offset = sideSign * (sideDistance + wave);
            result.add(new SamplePoint(
                center.x + center.sideX * offset,
                center.y,
                center.z + center.sideZ * offset,
                center.sideX,
                center.sideZ,
                center.pathDistance,
                center.createdAtNanos,
                center.trailFactor
            ));
        }
        return result;
    }

    /**
     * Uniform Catmull-Rom: returns p1 at t = 0 and p2 at t = 1, passing through every control
     * point.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * (
            (2.0 * p1)
                + (-p0 + p2) * t
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3
        );
    }

    /**
     * Central difference of the neighbouring samples, clamped at the ends; a near-zero result
     * falls back to +Z.
     */
    private static Vec3 tangent(List<SamplePoint> samples, int index) {
        SamplePoint previous = samples.get(Math.max(0, index - 1));
        SamplePoint next = samples.get(Math.min(samples.size() - 1, index + 1));
        Vec3 tangent = new Vec3(next.x - previous.x, next.y - previous.y, next.z - previous.z);
        double length = tangent.length();
        return length <= MIN_VECTOR_LENGTH ? new Vec3(0.0, 0.0, 1.0) : tangent.scale(1.0 / length);
    }

    /**
     * Transports the first frame along the samples. Each step removes the current tangent's
     * component from the previous normal and renormalizes it, so the tube cross-section does not
     * twist abruptly between samples. normalB completes the pair and falls back to the previous
     * normalB when degenerate.
     */
    private static TrailFrame[] trailFrames(List<SamplePoint> samples) {
        TrailFrame[] frames = new TrailFrame[samples.size()];
        Vec3 firstTangent = tangent(samples, 0);
        Vec3 normalA = initialNormal(firstTangent);
        Vec3 normalB = normalized(cross(firstTangent, normalA), new Vec3(0.0, 0.0, 1.0));
        frames[0] = new TrailFrame(normalA, normalB);

        for (int i = 1; i < samples.size(); i++) {
            Vec3 currentTangent = tangent(samples, i);
            Vec3 previousNormal = frames[i - 1].normalA();
            Vec3 transported = previousNormal.subtract(currentTangent.scale(dot(previousNormal, currentTangent)));
            normalA = normalized(transported, initialNormal(currentTangent));
            normalB = normalized(cross(currentTangent, normalA), frames[i - 1].normalB());
            frames[i] = new TrailFrame(normalA, normalB);
        }
        return frames;
    }

    /**
     * Crosses the tangent with world up unless the tangent is within about 23° of vertical (|y| >=
     * 0.92). For a +Z tangent this gives (-1, 0, 0), a horizontal normal.
     */
    private static Vec3 initialNormal(Vec3 tangent) {
        Vec3 reference = Math.abs(tangent.y()) < 0.92 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        return normalized(cross(tangent, reference), new Vec3(1.0, 0.0, 0.0));
    }

    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        double length = vector.length();
        return length <= MIN_VECTOR_LENGTH ? fallback : vector.scale(1.0 / length);
    }

    private static double dot(Vec3 a, Vec3 b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    private static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(
            a.y() * b.z() - a.z() * b.y(),
            a.z() * b.x() - a.x() * b.z(),
            a.x() * b.y() - a.y() * b.x()
        );
    }

    /**
     * Places TRAIL_FACES corners at 0°, 120° and 240° around the tangent, in the plane of the
     * frame's two normals, at the given radius.
     */
    private static Vec3[] ringOffsets(TrailFrame frame, double radius) {
        Vec3[] offsets = new Vec3[TRAIL_FACES];
        for (int i = 0; i < TRAIL_FACES; i++) {
            double angle = TAU * i / TRAIL_FACES;
            double cos = Math.cos(angle) * radius;
            double sin = Math.sin(angle) * radius;
            offsets[i] = frame.normalA().scale(cos).add(frame.normalB().scale(sin));
        }
        return offsets;
    }

    /**
     * Positions are made camera-relative in double before the float cast, so precision holds far
     * from the world origin. Colour is white and only alpha varies, from 0 to 255.
     */
    private static void vertex(BufferBuilder buffer, Vec3 cameraPos, double x, double y, double z, float alpha) {
        VertexConsumer vertex = buffer.addVertex(
            (float) (x - cameraPos.x()),
            (float) (y - cameraPos.y()),
            (float) (z - cameraPos.z())
        );
        vertex.setColor(255, 255, 255, Mth.clamp(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0, 255));
    }

    /**
     * Age progress 0..1 over the lifetime drives (1 - smoothstep(progress))^0.72; progress 0.5
     * gives 0.5^0.72 ≈ 0.61. Tail fade reaches 1 once trailFactor * 1.3 hits 1, at about 0.77, so
     * the head end is not dimmed by it.
     */
    private static float sampleAlpha(SamplePoint point, long now, double lifetimeNanos, float opacity) {
        float progress = (float) Mth.clamp((now - point.createdAtNanos) / lifetimeNanos, 0.0, 1.0);
        float ageFade = (float) Math.pow(Math.max(0.0F, 1.0F - smoothStep(progress)), 0.72F);
        float tailFade = smoothStep(Mth.clamp(point.trailFactor * 1.30F, 0.0F, 1.0F));
        return Mth.clamp(opacity * ageFade * tailFade, 0.0F, 1.0F);
    }

    /**
     * Width scale runs from 0.15 at the tail (factor 0) to 1.0 at the head (factor 1); the 0.64
     * exponent widens it quickly near the tail.
     */
    private static float widthScale(SamplePoint point) {
        return Mth.clamp(0.15F + (float) Math.pow(Math.max(0.0F, point.trailFactor), 0.64) * 0.85F, 0.04F, 1.0F);
    }

    /**
     * Uploads the vertices through TransientMeshArena and reuses the shared sequential quad index
     * buffer, sized to indexCount. The current model-view matrix goes into DynamicTransforms. The
     * draw goes straight into the main colour and depth targets, with no clear values passed.
     */
    private static void drawMesh(MeshData mesh, RenderTarget target) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        GpuBuffer vertexBuffer = TransientMeshArena.upload("boat_side_wave_trails", mesh.vertexBuffer());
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
            () -> "shine_boat_side_wave_trails",
            colorAttachment,
            Optional.empty(),
            depthAttachment,
            OptionalDouble.empty()
        )) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * Position-colour shaders with culling off, so all three faces of the tube show whichever way
     * their winding faces the camera.
     */
    private static RenderPipeline createPipeline() {
        return RenderPipelines.register(
            RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/boat_side_wave_trails"))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withVertexShader(POSITION_COLOR_SHADER)
                .withFragmentShader(POSITION_COLOR_SHADER)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        );
    }

    /**
     * Seconds are clamped to 0.2..4 and converted to nanoseconds; 1.5 s gives 1.5e9.
     */
    private static double lifetimeNanos(ExperimentalConfig config) {
        return Mth.clamp(config.boatSideWaveTrailLifetimeSeconds, 0.2, 4.0) * 1_000_000_000.0;
    }

    /**
     * Cubic 3t² - 2t³ on the clamped input: 0 maps to 0, 0.5 to 0.5, and 1 to 1, with zero slope
     * at both ends.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Zeroing lastLevelIdentity makes the next tick record whatever level is current.
     */
    private static void reset() {
        TRAIL.clear();
        lastLevelIdentity = 0;
        activeBoatId = Integer.MIN_VALUE;
        lastTrackingTick = Integer.MIN_VALUE;
    }

    /**
     * Boat position on the water surface plus the unit horizontal side direction from boatAnchor.
     */
    private record Anchor(double x, double y, double z, double sideX, double sideZ) {
    }

    private record SamplePoint(
        double x,
        double y,
        double z,
        double sideX,
        double sideZ,
        double pathDistance,
        long createdAtNanos,
        float trailFactor
    ) {
    }

    /**
     * Two unit vectors perpendicular to the local tangent and to each other, used as the axes of
     * the cross-section ring.
     */
    private record TrailFrame(Vec3 normalA, Vec3 normalB) {
    }

    /**
     * Points are kept oldest first with the head last; pathDistance grows toward the head and
     * timestamps do not decrease, which removeExpired relies on to stop at the first young point.
     */
    private static final class Trail {
        private final ArrayList<TrailPoint> points = new ArrayList<>();

        private int size() {
            return points.size();
        }

        private TrailPoint point(int index) {
            return points.get(index);
        }

        private void clear() {
            points.clear();
        }

        /**
         * The first point starts pathDistance at 0.
         */
        private void add(Anchor anchor, long now) {
            if (points.isEmpty()) {
                points.add(new TrailPoint(
                    anchor.x,
                    anchor.y,
                    anchor.z,
                    anchor.sideX,
                    anchor.sideZ,
                    0.0,
                    now
                ));
                return;
            }

            TrailPoint last = points.get(points.size() - 1);
            double sideDot = last.sideX * anchor.sideX + last.sideZ * anchor.sideZ;
            // A side direction turned more than about 101.5° (dot < -0.20) means the heading
            // reversed, so the trail restarts.
            if (sideDot < -0.20) {
                clear();
                points.add(new TrailPoint(anchor.x, anchor.y, anchor.z, anchor.sideX, anchor.sideZ, 0.0, now));
                return;
            }

            double dx = anchor.x - last.x;
            double dy = anchor.y - last.y;
            double dz = anchor.z - last.z;
            double distanceFromHead = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distanceFromHead > MAX_CONTINUITY_DISTANCE) {
                clear();
                points.add(new TrailPoint(anchor.x, anchor.y, anchor.z, anchor.sideX, anchor.sideZ, 0.0, now));
                return;
            }

            // With a single point, a second point is added only once the head has moved more than
            // 0.004 blocks; until then the lone point just follows the anchor.
            if (points.size() == 1) {
                if (distanceFromHead > MIN_SEGMENT_LENGTH) {
                    points.add(new TrailPoint(
                        anchor.x,
                        anchor.y,
                        anchor.z,
                        anchor.sideX,
                        anchor.sideZ,
                        distanceFromHead,
                        now
                    ));
                } else {
                    last.set(anchor, last.pathDistance, now);
                }
                return;
            }

            TrailPoint previous = points.get(points.size() - 2);
            double anchorDx = anchor.x - previous.x;
            double anchorDy = anchor.y - previous.y;
            double anchorDz = anchor.z - previous.z;
            double accumulatedDistance = Math.sqrt(anchorDx * anchorDx + anchorDy * anchorDy + anchorDz * anchorDz);
            // Distance is measured from the second-to-last point. While within 0.10, the head
            // point slides to the anchor instead of adding points, so spacing stays near
            // POINT_SPACING.
            if (accumulatedDistance < POINT_SPACING) {
                last.set(anchor, previous.pathDistance + accumulatedDistance, now);
                return;
            }

            // Inserts evenly spaced points from the old head to the anchor. Example: 0.25 blocks
            // gives ceil(2.5) = 3 points at t = 1/3, 2/3 and 1, with timestamps blended from the
            // old head's time to now.
            int steps = Mth.clamp((int) Math.ceil(distanceFromHead / POINT_SPACING), 1, MAX_INSERTED_POINTS_PER_TICK);
            double startX = last.x;
            double startY = last.y;
            double startZ = last.z;
            double startSideX = last.sideX;
            double startSideZ = last.sideZ;
            double startDistance = last.pathDistance;
            long startTime = last.createdAtNanos;
            for (int i = 1; i <= steps; i++) {
                double t = i / (double) steps;
                double sideX = Mth.lerp(t, startSideX, anchor.sideX);
                double sideZ = Mth.lerp(t, startSideZ, anchor.sideZ);
                double sideLength = Math.sqrt(sideX * sideX + sideZ * sideZ);
                if (sideLength > MIN_VECTOR_LENGTH) {
                    sideX /= sideLength;
                    sideZ /= sideLength;
                }
                points.add(new TrailPoint(
                    Mth.lerp(t, startX, anchor.x),
                    Mth.lerp(t, startY, anchor.y),
                    Mth.lerp(t, startZ, anchor.z),
                    sideX,
                    sideZ,
                    startDistance + distanceFromHead * t,
                    (long) Mth.lerp(t, startTime, now)
                ));
            }

            // Overflow is trimmed from the oldest end.
            while (points.size() > MAX_POINTS) {
                points.remove(0);
            }
        }

        /**
         * Builds a head at the frame's anchor without storing it, extending the stored path
         * distance by the straight-line gap and keeping the stored timestamp.
         */
        private TrailPoint renderHead(Anchor anchor) {
            if (points.isEmpty()) {
                return null;
            }

            TrailPoint storedHead = points.get(points.size() - 1);
            double dx = anchor.x - storedHead.x;
            double dy = anchor.y - storedHead.y;
            double dz = anchor.z - storedHead.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            return new TrailPoint(
                anchor.x,
                anchor.y,
                anchor.z,
                anchor.sideX,
                anchor.sideZ,
                storedHead.pathDistance + distance,
                storedHead.createdAtNanos
            );
        }

        /**
         * Drops points older than the lifetime from the front and stops at the first young one.
         * While active, at least two points, or the only one, are kept. A lone survivor gets its
         * timestamp refreshed to now.
         */
        private void removeExpired(long now, double lifetimeNanos, boolean keepActiveTrail) {
            int minimumPoints = keepActiveTrail ? Math.min(2, points.size()) : 0;
            while (points.size() > minimumPoints) {
                TrailPoint first = points.get(0);
                if (now - first.createdAtNanos <= lifetimeNanos) {
                    break;
                }
                points.remove(0);
            }
            if (keepActiveTrail && points.size() == 1) {
                points.get(0).createdAtNanos = now;
            }
        }
    }

    /**
     * Mutable, so add can slide the head in place through set; withCreatedAt makes a copy for the
     * render head.
     */
    private static final class TrailPoint {
        private double x;
        private double y;
        private double z;
        private double sideX;
        private double sideZ;
        private double pathDistance;
        private long createdAtNanos;

        private TrailPoint(
            double x,
            double y,
            double z,
            double sideX,
            double sideZ,
            double pathDistance,
            long createdAtNanos
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.sideX = sideX;
            this.sideZ = sideZ;
            this.pathDistance = pathDistance;
            this.createdAtNanos = createdAtNanos;
        }

        private void set(Anchor anchor, double pathDistance, long createdAtNanos) {
            this.x = anchor.x;
            this.y = anchor.y;
            this.z = anchor.z;
            this.sideX = anchor.sideX;
            this.sideZ = anchor.sideZ;
            this.pathDistance = pathDistance;
            this.createdAtNanos = createdAtNanos;
        }

        private TrailPoint withCreatedAt(long createdAtNanos) {
            return new TrailPoint(x, y, z, sideX, sideZ, pathDistance, createdAtNanos);
        }
    }
}
