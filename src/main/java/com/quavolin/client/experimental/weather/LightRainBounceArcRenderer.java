/*
 * Simulates and draws short bouncing droplet trails launched from given points. spawn adds a few
 * particles with randomized launch velocities to one shared list. tick advances each particle once
 * per game tick under gravity and horizontal drag, recording a trail of positions as it goes.
 * render smooths each trail into a curve, wraps it in a thin three-sided tube and draws every tube
 * in one alpha-blended pass over the main color and depth targets. The list is cleared whenever
 * the client level object changes or the feature is off, and a particle is dropped once its fade
 * has run out.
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
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class LightRainBounceArcRenderer {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    private static final Identifier POSITION_COLOR_SHADER = Identifier.withDefaultNamespace("core/position_color");
    /**
     * Built and registered once, when the class is first initialized.
     */
    private static final RenderPipeline PIPELINE = createPipeline();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Shared by spawn, tick and render. render reorders it in place each frame by distance from
     * the camera.
     */
    private static final ArrayList<Arc> ARCS = new ArrayList<>();
    /**
     * Three faces give each trail a triangular cross-section, so every trail segment costs three
     * quads.
     */
    private static final int TRAIL_FACES = 3;
    /**
     * Upper bound on recorded trail points per arc. The oldest points are dropped first.
     */
    private static final int MAX_POINTS = 24;
    /**
     * Minimum movement, in blocks, before a new trail point is recorded. The same threshold also
     * skips near-zero tube segments when drawing.
     */
    private static final double MIN_SEGMENT_LENGTH = 0.0025;
    /**
     * Vectors shorter than this are treated as degenerate, and normalized returns its fallback
     * instead of dividing by a near-zero length.
     */
    private static final double MIN_VECTOR_LENGTH = 1.0E-7;
    /**
     * Identity hash of the level that owns the current arcs. A value of 0 means no level has been
     * recorded since the last reset.
     */
    private static int lastLevelIdentity;
    /**
     * Ensures a draw failure is logged at most once instead of every frame.
     */
    private static boolean loggedRenderFailure;

    private LightRainBounceArcRenderer() {
    }

    /**
     * Adds between min and max droplets at the given impact point. It adds nothing when the
     * feature or the cap is off, or when the list already holds cap arcs.
     */
    public static void spawn(ClientLevel level, double x, double y, double z, ExperimentalConfig config) {
        if (level == null || config == null || !config.lightRainBounceDroplets) {
            return;
        }

        int cap = Mth.clamp(config.lightRainBounceArcCap, 0, 512);
        if (cap <= 0) {
            return;
        }

        int levelId = System.identityHashCode(level);
        // The zero check keeps the first spawn after a reset from clearing the list. Any later
        // change of level object discards arcs from the old level.
        if (lastLevelIdentity != 0 && levelId != lastLevelIdentity) {
            reset();
        }
        lastLevelIdentity = levelId;

        int minCount = Mth.clamp(config.lightRainBounceMinDroplets, 0, 4);
        // Clamping the lower bound to minCount guarantees max is never below min. For example, min
        // 3 and max 1 both become 3.
        int maxCount = Mth.clamp(config.lightRainBounceMaxDroplets, minCount, 4);
        // With min 1 and max 3, nextInt(3) yields 0 to 2, so 1 to 3 droplets are spawned.
        int spawnCount = minCount + (maxCount > minCount ? RANDOM.nextInt(maxCount - minCount + 1) : 0);
        double launch = Mth.clamp(config.lightRainBounceVerticalLaunch, 0.0, 0.2);
        double spread = Mth.clamp(config.lightRainBounceHorizontalLaunch, 0.0, 0.2);
        double variance = Mth.clamp(config.lightRainBounceLaunchRandomness, 0.0, 1.0);
        double gravity = Mth.clamp(config.lightRainBounceGravity, 0.002, 0.06);
        long nowNanos = System.nanoTime();

        // The cap is checked on every iteration, so a burst can be cut short partway through.
        for (int i = 0; i < spawnCount && ARCS.size() < cap; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The multiplier is uniform in 1 ± variance and floored at 0.05. With variance 0.5 it
            // falls between 0.5 and 1.5. With variance 1.0 it can drop to the 0.05 floor but never
            // to zero or below.
            double horizontalLaunch = spread * Math.max(0.05, 1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * variance);
            double upwardLaunch = launch * Math.max(0.05, 1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * variance);
            // Each droplet starts up to 0.025 blocks from the impact point, in the same direction
            // it is thrown.
            double radius = RANDOM.nextDouble() * 0.025;
            ARCS.add(new Arc(
                    x + Math.cos(angle) * radius,
                    y,
                    z + Math.sin(angle) * radius,
                    Math.cos(angle) * horizontalLaunch,
                    upwardLaunch,
                    Math.sin(angle) * horizontalLaunch,
                    gravity,
                    nowNanos
            ));
        }
    }

    /**
     * Runs once per game tick. It moves every arc one step, ages out old trail points and removes
     * arcs whose fade has finished.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // While paused, arcs are neither moved nor expired, so they stay frozen on screen.
        if (minecraft.isPaused()) {
            return;
        }

        int levelId = System.identityHashCode(minecraft.level);
        // Unlike spawn, this comparison also fires when lastLevelIdentity is 0. That only clears
        // an already empty list and records the current level.
        if (levelId != lastLevelIdentity) {
            reset();
            lastLevelIdentity = levelId;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.lightRainBounceDroplets) {
            ARCS.clear();
            return;
        }
        int cap = Mth.clamp(config.lightRainBounceArcCap, 0, 512);
        if (cap <= 0) {
            ARCS.clear();
            return;
        }

        long nowNanos = System.nanoTime();
        double gravity = Mth.clamp(config.lightRainBounceGravity, 0.002, 0.06);
        // Both durations are clamped to between 0.05 (or 0.02) and 0.8 seconds and converted to
        // nanoseconds. Because they are wall-clock times, trail length and fading do not depend on
        // the tick rate.
        long maxLifeNanos = secondsToNanos(config.lightRainBounceArcLengthSeconds, 0.05, 0.8);
        long fadeNanos = secondsToNanos(config.lightRainBounceFadeSeconds, 0.02, 0.8);

        Iterator<Arc> iterator = ARCS.iterator();
        while (iterator.hasNext()) {
            Arc arc = iterator.next();
            // Order matters here. The step adds a new point before trim removes the oldest ones,
            // and expiry is checked against the fade state that tick may have just started.
            arc.tick(gravity, nowNanos);
            arc.trim(nowNanos, maxLifeNanos);
            if (arc.expired(nowNanos, fadeNanos)) {
                iterator.remove();
            }
        }
    }

    /**
     * Draws all live arcs for the current frame. Positions are interpolated between the previous
     * and current tick using the partial tick.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || ARCS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.gameRenderer == null) {
            reset();
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.lightRainBounceDroplets) {
            return;
        }
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        long nowNanos = System.nanoTime();
        // Clamped to 0 to 1 so interpolation never extrapolates beyond the last two tick
        // positions.
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        float width = (float) Mth.clamp(config.lightRainBounceArcWidth, 0.005, 0.200);
        float globalOpacity = (float) Mth.clamp(config.lightRainBounceArcOpacity, 0.0, 1.0);
        int curveSteps = Mth.clamp(config.lightRainBounceCurveSmoothness, 1, 6);
        long fadeNanos = secondsToNanos(config.lightRainBounceFadeSeconds, 0.02, 0.8);
        // The range is the rain spawn range plus 8, kept between 12 and 72. For example, a range
        // of 20 gives 28 blocks, compared against 784 as a squared distance.
        double maxDistance = Mth.clamp(config.lightRainSpawnRange + 8.0, 12.0, 72.0);
        double maxDistanceSq = maxDistance * maxDistance;

        // Sorting back to front makes alpha blending composite distant arcs before nearer ones,
        // because depth is not written.
        TransparencySorting.backToFront(ARCS, arc -> TransparencySorting.distanceSquared(
                cameraPos,
                Mth.lerp(partialTick, arc.xo, arc.x),
                Mth.lerp(partialTick, arc.yo, arc.y),
                Mth.lerp(partialTick, arc.zo, arc.z)
        ));

        BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int quadCount = 0;
        for (Arc arc : ARCS) {
            // Culling uses the player position and the arc's current-tick position, not the
            // interpolated head or the camera.
            if (minecraft.player.distanceToSqr(arc.x, arc.y, arc.z) > maxDistanceSq) {
                continue;
            }
            Vec3 head = new Vec3(
                    Mth.lerp(partialTick, arc.xo, arc.x),
                    Mth.lerp(partialTick, arc.yo, arc.y),
                    Mth.lerp(partialTick, arc.zo, arc.z)
            );
            List<SamplePoint> samples = sampleArc(arc, head, curveSteps);
            // Per-arc opacity is the global opacity times the arc's fade. An arc whose combined
            // opacity is 0.002 or less contributes no quads.
            quadCount += appendTube(buffer, cameraPos, samples, width, globalOpacity * arc.fade(nowNanos, fadeNanos));
        }

        // When no quads were emitted, the builder is still finished, and any mesh it returns is
        // closed before leaving.
        if (quadCount <= 0) {
            MeshData emptyMesh = buffer.build();
            if (emptyMesh != null) {
                emptyMesh.close();
            }
            return;
        }

        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                drawMesh(mesh, target);
            }
        } catch (RuntimeException e) {
            // Only the first failure is logged. Later failures are swallowed silently, and the
            // finally block still frees the mesh.
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Light Rain bounce arcs", e);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Emits TRAIL_FACES quads for each sufficiently long pair of consecutive samples and returns
     * the number of quads written. render uses that count to decide whether to draw.
     */
    private static int appendTube(
            BufferBuilder buffer,
            Vec3 cameraPos,
            List<SamplePoint> samples,
            float width,
            float opacity
    ) {
        if (samples.size() < 2 || opacity <= 0.002F) {
            return 0;
        }

        TrailFrame[] frames = trailFrames(samples);
        int quads = 0;
        for (int i = 1; i < samples.size(); i++) {
            SamplePoint a = samples.get(i - 1);
            SamplePoint b = samples.get(i);
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double dz = b.z - a.z;
            // Short segments are skipped, but the frames still advance over every sample, so the
            // next segment joins using its own two frames.
            if (dx * dx + dy * dy + dz * dz <= MIN_SEGMENT_LENGTH * MIN_SEGMENT_LENGTH) {
                continue;
            }

            // Alpha rises from 30% of the opacity at the tail to 100% at the head. A trailFactor
            // of 0.5 gives smoothStep 0.5 and therefore 0.65 of the opacity.
            float aAlpha = opacity * (0.30F + smoothStep(a.trailFactor) * 0.70F);
            float bAlpha = opacity * (0.30F + smoothStep(b.trailFactor) * 0.70F);
            // Rings are computed at half the configured width, so the tube's corners sit at radius
            // width/2 from the curve.
            Vec3[] prevRing = ringOffsets(frames[i - 1], width * 0.5F);
            Vec3[] currentRing = ringOffsets(frames[i], width * 0.5F);

            // Each face joins ring corner face to the next corner, wrapping so that face 2
            // connects back to corner 0 and the prism is closed.
            for (int face = 0; face < TRAIL_FACES; face++) {
                int nextFace = (face + 1) % TRAIL_FACES;
                vertex(buffer, cameraPos, b.x + currentRing[nextFace].x(), b.y + currentRing[nextFace].y(), b.z + currentRing[nextFace].z(), bAlpha);
                vertex(buffer, cameraPos, a.x + prevRing[nextFace].x(), a.y + prevRing[nextFace].y(), a.z + prevRing[nextFace].z(), aAlpha);
                vertex(buffer, cameraPos, a.x + prevRing[face].x(), a.y + prevRing[face].y(), a.z + prevRing[face].z(), aAlpha);
                vertex(buffer, cameraPos, b.x + currentRing[face].x(), b.y + currentRing[face].y(), b.z + currentRing[face].z(), bAlpha);
                quads++;
            }
        }
        return quads;
    }

    /**
     * Turns an arc's recorded points into a Catmull-Rom curve with curveSteps samples per span.
     * The result has (points - 1) * curveSteps + 1 samples. For example, 3 points at 4 steps give
     * 9 samples. An empty list is returned for fewer than two points.
     */
    private static List<SamplePoint> sampleArc(Arc arc, Vec3 head, int curveSteps) {
        int controlCount = arc.points.size();
        if (controlCount < 2) {
            return List.of();
        }

        ArrayList<ArcPoint> controls = new ArrayList<>(arc.points);
        // The newest point is replaced by the interpolated head so the trail ends exactly at the
        // drawn droplet position rather than at the last tick position.
        if (head != null) {
            ArcPoint lastControl = controls.get(controls.size() - 1);
            controls.set(controls.size() - 1, new ArcPoint(head.x(), head.y(), head.z(), lastControl.createdAtNanos));
        }

        ArrayList<SamplePoint> samples = new ArrayList<>((controlCount - 1) * curveSteps + 1);
        for (int segment = 0; segment < controlCount - 1; segment++) {
            // At the first and last spans the neighbouring control point is clamped to the end
            // point. This duplicates the endpoint so the curve still starts at the first point and
            // ends at the last.
            ArcPoint p0 = controls.get(Math.max(0, segment - 1));
            ArcPoint p1 = controls.get(segment);
            ArcPoint p2 = controls.get(segment + 1);
            ArcPoint p3 = controls.get(Math.min(controlCount - 1, segment + 2));

            for (int step = 0; step < curveSteps; step++) {
                double t = step / (double) curveSteps;
                // trailFactor runs from 0 at the oldest point to 1 at the newest. With 3 points
                // and 4 steps, span 1 at t = 0.5 gives 1.5 / 2 = 0.75.
                float trailFactor = (float) ((segment + t) / (controlCount - 1.0));
                samples.add(catmullSample(p0, p1, p2, p3, t, trailFactor));
            }
        }

        // The loop stops short of t = 1 on each span, so the final point is appended explicitly
        // with a full trailFactor.
        ArcPoint last = controls.get(controlCount - 1);
        samples.add(new SamplePoint(last.x, last.y, last.z, 1.0F));
        return samples;
    }

    private static SamplePoint catmullSample(ArcPoint p0, ArcPoint p1, ArcPoint p2, ArcPoint p3, double t, float trailFactor) {
        return new SamplePoint(
                catmull(p0.x, p1.x, p2.x, p3.x, t),
                catmull(p0.y, p1.y, p2.y, p3.y, t),
                catmull(p0.z, p1.z, p2.z, p3.z, t),
                Mth.clamp(trailFactor, 0.0F, 1.0F)
        );
    }

    /**
     * This is the uniform Catmull-Rom polynomial. It returns p1 at t = 0 and p2 at t = 1, so the
     * curve passes through every control point.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * ((2.0 * p1)
                + (-p0 + p2) * t
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3);
    }

    // Carries the previous normal along the curve so the tube cross-section does not twist between samples.
    private static TrailFrame[] trailFrames(List<SamplePoint> samples) {
        // There is one frame per sample, and appendTube indexes them in step with the samples.
        TrailFrame[] frames = new TrailFrame[samples.size()];
        Vec3 tangent0 = tangent(samples, 0);
        Vec3 normal = initialNormal(tangent0);
        // When the tangent and normal are parallel and the cross product collapses, the binormal
        // falls back to +Z.
        Vec3 binormal = normalized(cross(tangent0, normal), new Vec3(0.0, 0.0, 1.0));
        frames[0] = new TrailFrame(normal, binormal);

        for (int i = 1; i < samples.size(); i++) {
            Vec3 tangent = tangent(samples, i);
            Vec3 previousNormal = frames[i - 1].normalA;
            // Removing the tangent component from the previous normal keeps it perpendicular to
            // the new tangent while changing it as little as possible.
            Vec3 projected = previousNormal.subtract(tangent.scale(dot(previousNormal, tangent)));
            normal = normalized(projected, initialNormal(tangent));
            // When the cross product degenerates, the previous binormal is reused, so the ring
            // keeps its orientation.
            binormal = normalized(cross(tangent, normal), frames[i - 1].normalB);
            frames[i] = new TrailFrame(normal, binormal);
        }
        return frames;
    }

    /**
     * Uses a central difference through the neighbouring samples, and a one-sided difference at
     * either end. The fallback is straight up when both neighbours coincide.
     */
    private static Vec3 tangent(List<SamplePoint> samples, int index) {
        SamplePoint before = samples.get(Math.max(0, index - 1));
        SamplePoint after = samples.get(Math.min(samples.size() - 1, index + 1));
        return normalized(new Vec3(after.x - before.x, after.y - before.y, after.z - before.z), new Vec3(0.0, 1.0, 0.0));
    }

    private static Vec3 initialNormal(Vec3 tangent) {
        // A helper axis is picked that is not nearly parallel to the tangent. The tangent is unit
        // length, so once |y| reaches 0.92 the X axis is used instead of up, keeping the cross
        // product well conditioned.
        Vec3 up = Math.abs(tangent.y()) < 0.92 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        return normalized(cross(tangent, up), new Vec3(1.0, 0.0, 0.0));
    }

    /**
     * Places the corners at 0°, 120° and 240° in the plane spanned by the frame's two normals,
     * each at the given radius from the curve.
     */
    private static Vec3[] ringOffsets(TrailFrame frame, double radius) {
        Vec3[] offsets = new Vec3[TRAIL_FACES];
        for (int i = 0; i < TRAIL_FACES; i++) {
            double angle = Math.PI * 2.0 * i / TRAIL_FACES;
            offsets[i] = frame.normalA.scale(Math.cos(angle) * radius)
                    .add(frame.normalB.scale(Math.sin(angle) * radius));
        }
        return offsets;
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
     * Vertices are written relative to the camera so that the float positions stay small and
     * precise far from the world origin.
     */
    private static void vertex(BufferBuilder buffer, Vec3 cameraPos, double x, double y, double z, float alpha) {
        VertexConsumer vertex = buffer.addVertex(
                (float) (x - cameraPos.x()),
                (float) (y - cameraPos.y()),
                (float) (z - cameraPos.z())
        );
        // The color is always white. Only the alpha varies, clamped to 0 to 1 and scaled to a
        // byte, so 0.65 becomes 166.
        int alphaByte = Mth.clamp(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0, 255);
        vertex.setColor(255, 255, 255, alphaByte);
    }

    /**
     * Uploads the built quads and draws them in a single render pass into the main target. The
     * call returns without drawing when the mesh has no indices.
     */
    private static void drawMesh(MeshData mesh, RenderTarget target) {
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        // The vertex bytes are copied into a transient GPU buffer, because the mesh is closed
        // right after this call returns.
        GpuBuffer vertexBuffer = TransientMeshArena.upload("light_rain_bounce_arcs", mesh.vertexBuffer());
        // This is the shared sequential index buffer for quads, sized to the mesh's index count,
        // so no per-mesh index data is built.
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indices.getBuffer(indexCount);
        // Only the current model-view matrix is supplied, with a white color modulator and
        // identity texture matrix. Vertices are already camera-relative.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f()
        );

        GpuTextureView colorTextureView = target.getColorTextureView();
        GpuTextureView depthTextureView = target.getDepthTextureView();
        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        // Empty clear values mean the existing color and depth contents are kept and drawn over.
        try (RenderPass renderPass = commandEncoder.createRenderPass(
                () -> "shine_light_rain_bounce_arcs",
                colorTextureView,
                Optional.empty(),
                depthTextureView,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, indices.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * The depth test compares greater-or-equal and depth writes are off. Arcs are hidden by scene
     * depth but never hide each other, and culling is off so every tube face shows from any side.
     */
    private static RenderPipeline createPipeline() {
        return RenderPipelines.register(RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/light_rain_bounce_arcs"))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withVertexShader(POSITION_COLOR_SHADER)
                .withFragmentShader(POSITION_COLOR_SHADER)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build());
    }

    /**
     * The result is at least 1 nanosecond, which keeps the division in fade away from zero. For
     * example, 0.3 seconds becomes 300,000,000.
     */
    private static long secondsToNanos(double seconds, double min, double max) {
        return Math.max(1L, (long) (Mth.clamp(seconds, min, max) * 1_000_000_000.0));
    }

    /**
     * This is the cubic 3x² − 2x³ on an input clamped to 0 to 1. For example, 0.25 maps to 0.15625
     * and 0.5 maps to 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Also forgets the recorded level, so the next spawn does not treat the current level as a
     * change.
     */
    private static void reset() {
        ARCS.clear();
        lastLevelIdentity = 0;
    }

    /**
     * One droplet. It holds its simulated position and velocity, the previous tick position used
     * for interpolation, its trail of recorded points and its fade state.
     */
    private static final class Arc {
        private final ArrayList<ArcPoint> points = new ArrayList<>();
        private double x;
        private double y;
        private double z;
        /**
         * These hold the position from before the latest tick. render interpolates from here to x,
         * y, z.
         */
        private double xo;
        private double yo;
        private double zo;
        private double velocityX;
        private double velocityY;
        private double velocityZ;
        private int ageTicks;
        private final int fadeDelayTicks;
        private boolean fading;
        /**
         * Set once, at the tick where fading begins. fade and expired measure elapsed time from
         * it.
         */
        private long fadeStartedAtNanos;

        private Arc(double x, double y, double z, double velocityX, double velocityY, double velocityZ, double gravity, long nowNanos) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xo = x;
            this.yo = y;
            this.zo = z;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            // This is about the number of ticks the droplet takes to rise and fall back to its
            // launch height. For example, upward speed 0.1 with gravity 0.02 gives 10 ticks, and
            // it is never fewer than 2.
            this.fadeDelayTicks = Math.max(2, (int) Math.ceil((2.0 * Math.max(0.0, velocityY)) / Math.max(1.0E-6, gravity)));
            this.points.add(new ArcPoint(x, y, z, nowNanos));
        }

        /**
         * The position moves by the current velocity before gravity and drag are applied, so the
         * first tick uses the full launch velocity.
         */
        private void tick(double gravity, long nowNanos) {
            xo = x;
            yo = y;
            zo = z;
            ageTicks++;
            x += velocityX;
            y += velocityY;
            z += velocityZ;
            addPoint(nowNanos);
            velocityY -= gravity;
            // Horizontal drag of 1.4% per tick. After 10 ticks about 87% of the horizontal speed
            // remains.
            velocityX *= 0.986;
            velocityZ *= 0.986;
            if (!fading && ageTicks >= fadeDelayTicks) {
                fading = true;
                fadeStartedAtNanos = nowNanos;
            }
        }

        /**
         * A point is recorded only after the droplet has moved more than MIN_SEGMENT_LENGTH since
         * the last one. When the trail exceeds MAX_POINTS, the oldest points are removed.
         */
        private void addPoint(long nowNanos) {
            if (!points.isEmpty()) {
                ArcPoint last = points.get(points.size() - 1);
                double dx = x - last.x;
                double dy = y - last.y;
                double dz = z - last.z;
                if (dx * dx + dy * dy + dz * dz <= MIN_SEGMENT_LENGTH * MIN_SEGMENT_LENGTH) {
                    return;
                }
            }
            points.add(new ArcPoint(x, y, z, nowNanos));
            while (points.size() > MAX_POINTS) {
                points.remove(0);
            }
        }

        /**
         * Drops points older than maxLifeNanos from the tail but always keeps at least two, so
         * sampleArc can still build a curve.
         */
        private void trim(long nowNanos, long maxLifeNanos) {
            while (points.size() > 2 && nowNanos - points.get(0).createdAtNanos > maxLifeNanos) {
                points.remove(0);
            }
        }

        /**
         * Fading arcs are only removed after the full fade time has passed since fading began.
         */
        private boolean expired(long nowNanos, long fadeNanos) {
            return fading && nowNanos - fadeStartedAtNanos >= fadeNanos;
        }

        /**
         * Opacity stays at 1 until fading starts, then eases to 0 over fadeNanos. Halfway through
         * the fade, the opacity is 0.5.
         */
        private float fade(long nowNanos, long fadeNanos) {
            if (!fading) {
                return 1.0F;
            }
            float progress = (float) Mth.clamp((nowNanos - fadeStartedAtNanos) / (double) fadeNanos, 0.0, 1.0);
            return 1.0F - smoothStep(progress);
        }
    }

    /**
     * A recorded trail position and when it was recorded, which trim uses to age points out.
     */
    private record ArcPoint(double x, double y, double z, long createdAtNanos) {
    }

    /**
     * A point on the smoothed curve. trailFactor runs from 0 at the tail to 1 at the head and
     * drives alpha.
     */
    private record SamplePoint(double x, double y, double z, float trailFactor) {
    }

    /**
     * Two unit vectors perpendicular to the curve at one sample. They span the plane in which the
     * tube's ring corners are placed.
     */
    private record TrailFrame(Vec3 normalA, Vec3 normalB) {
    }
}
