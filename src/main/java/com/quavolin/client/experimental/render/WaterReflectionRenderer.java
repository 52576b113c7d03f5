/*
 * Chooses one water surface height in view and keeps a reflection render target and a wake-field
 * target for that height, publishing the result as an immutable Snapshot for other renderers to
 * read. Each call to render checks the config and the availability of a Sodium backend that is
 * loaded by reflection. It then rescans the view with ray casts from time to time, scores the
 * water heights it hits, switches planes only after they win over several scans, and eases a fade
 * value. Finally it has ReactiveWaterRenderer draw the wake field and asks the backend to draw
 * into the reflection target. All state is static and shared, and render does nothing useful until
 * captureLevelRenderState has stored matrices that are not null.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.IrisCompat;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.reactivewater.ReactiveWaterRenderer;
import com.quavolin.client.render.ShineRenderBackend;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WaterReflectionRenderer {
    /**
     * Looked up by name through Class.forName, so this class can load and report "unavailable"
     * when the backend class cannot be found; resolveBackend does the lookup.
     */
    private static final String SODIUM_BACKEND = "com.quavolin.client.experimental.render.sodium.SodiumWaterReflectionRenderer";
    /**
     * Together with SCAN_ROWS this gives a 9 by 5 grid, so each scan casts at most 45 rays, spread
     * evenly from -1 to 1 in both screen axes.
     */
    private static final int SCAN_COLUMNS = 9;
    private static final int SCAN_ROWS = 5;
    /**
     * Frames between routine rescans; render scans sooner when no plane is focused or the camera
     * has moved or turned enough.
     */
    private static final int SCAN_INTERVAL_FRAMES = 4;
    // Number of scans the focused plane is kept after it stops being hit.
    private static final int MISSING_PLANE_HOLD_SCANS = 3;
    /**
     * Fade change per rendered frame, so a full fade from 0 to 1 or back takes 8 frames.
     */
    private static final float FADE_STEP = 0.125F;
    /**
     * Squared distance, so a camera move of 2 blocks or more since the last scan counts as
     * significant.
     */
    private static final double SIGNIFICANT_CAMERA_DISTANCE_SQUARED = 4.0D;
    /**
     * Lowest allowed dot product between the unit forward vector at the last scan and the current
     * one; a smaller value triggers a rescan.
     */
    private static final float SIGNIFICANT_CAMERA_AGREEMENT = 0.9961947F;

    /**
     * Both targets are created by ensureTargets and freed only through releaseTargets; either may
     * be null whenever reflections are off or the backend has failed.
     */
    private static TextureTarget reflectionTarget;
    private static TextureTarget wakeTarget;
    private static Method sodiumRenderMethod;
    private static Method sodiumShaderStatusMethod;
    /**
     * Set once a lookup has been tried, so a failed lookup is not retried every frame; only
     * retryAfterResourceReload and shutdown clear it.
     */
    private static boolean backendResolved;
    /**
     * Latched by any exception from the backend, which makes isAvailable return false until
     * retryAfterResourceReload or shutdown.
     */
    private static boolean backendRuntimeFailed;
    /**
     * Limits backend log warnings to one until a call succeeds or the state is reset.
     */
    private static boolean warnedBackendFailure;
    private static String backendFailureReason;

    private static final Matrix4f capturedModelView = new Matrix4f();
    private static final Matrix4f capturedProjection = new Matrix4f();
    /**
     * Stays true after one successful capture; only a null argument or shutdown clears it.
     */
    private static boolean levelMatricesCaptured;

    /**
     * Identity hash of the current client level; a different value resets all focus state, and 0
     * means no level is tracked.
     */
    private static int worldIdentity;
    private static long frameIndex;
    /**
     * Long.MIN_VALUE means no scan yet since the last reset, which forces a scan.
     */
    private static long lastScanFrame = Long.MIN_VALUE;
    /**
     * NaN means no plane is focused; otherwise a height snapped to a multiple of 1/16 block.
     */
    private static double focusedPlaneY = Double.NaN;
    private static double focusedPlaneScore;
    /**
     * Height that is currently outscoring the focused plane, with challengerScans counting the
     * scans it has done so in a row.
     */
    private static double challengerPlaneY = Double.NaN;
    private static int challengerScans;
    private static int missingPlaneScans;
    private static float terrainFade;
    /**
     * When true, the next frame with a usable plane recaptures even if the update interval has not
     * come round.
     */
    private static boolean forceCapture = true;
    private static boolean targetValid;
    /**
     * NaN so that the first observed FOV sets a baseline instead of counting as a change.
     */
    private static float lastObservedFov = Float.NaN;
    private static Vec3 lastScanCameraPosition;
    private static final Vector3f lastScanForward = new Vector3f();
    private static boolean lastScanForwardValid;
    /**
     * Matrix, camera position, range and game time from the last successful backend capture.
     * Snapshots carry these rather than the current frame's values, so they match what the target
     * actually holds.
     */
    private static final Matrix4f capturedViewProjection = new Matrix4f();
    private static double capturedCameraX;
    private static double capturedCameraY;
    private static double capturedCameraZ;
    private static int capturedRange;
    private static long capturedGameTime;
    private static boolean opaqueDepthValid;
    /**
     * Replaced as a whole and never modified in place; snapshot() hands out copies.
     */
    private static Snapshot snapshot = Snapshot.invalid();

    private WaterReflectionRenderer() {
    }

    /**
     * Copies the matrices into fields owned by this class; passing a null matrix clears the flag
     * so that render invalidates until valid matrices arrive again.
     */
    public static void captureLevelRenderState(Matrix4f modelView, Matrix4f projection) {
        if (modelView == null || projection == null) {
            levelMatricesCaptured = false;
            return;
        }
        capturedModelView.set(modelView);
        capturedProjection.set(projection);
        levelMatricesCaptured = true;
    }

    /**
     * Runs once per level frame. Disabled config or an unavailable backend frees the targets and
     * focus; a camera under water, missing matrices or a missing main target only invalidate, so
     * the plane and targets survive.
     */
    public static void render(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (client == null || client.level == null || client.gameRenderer == null
            || config == null || !config.enabled || !config.waterReflectionsEnabled) {
            deactivate(true);
            return;
        }
        if (!isAvailable()) {
            deactivate(true);
            return;
        }

        Camera camera = client.gameRenderer.mainCamera();
        // Under water the state is only invalidated, so the focused plane is kept for when the
        // camera surfaces.
        if (!camera.isInitialized() || camera.getFluidInCamera() == FogType.WATER || !levelMatricesCaptured) {
            invalidate();
            return;
        }

        // A new level object gives a different identity hash, and planes from the old world must
        // not carry over.
        int level = System.identityHashCode(client.level);
        if (level != worldIdentity) resetFocus(level);
        frameIndex++;

        RenderTarget main = client.gameRenderer.mainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) {
            invalidate();
            return;
        }
        // May free and recreate both targets when the capture resolution, the window aspect or the
        // backend mode changes, which also forces a capture.
        ensureTargets(config.waterReflectionCaptureResolution, main.width, main.height);
        if (reflectionTarget == null || wakeTarget == null) {
            invalidate();
            return;
        }

        float configuredFov = currentConfiguredFov(client);
        // FOV changes alter the projection, so the reflection is recaptured; the 0.001 tolerance
        // ignores float noise.
        if (Float.isFinite(lastObservedFov) && Math.abs(configuredFov - lastObservedFov) > 0.001F) {
            forceCapture = true;
        }
        lastObservedFov = configuredFov;

        boolean cameraSignificantlyMoved = cameraChangedSignificantly(camera);
        // Scans when there is no plane, the camera moved or turned, no scan has run yet, or 4
        // frames have passed; for example, a last scan at frame 10 means the next routine scan is
        // at frame 14.
        boolean scanDue = !Double.isFinite(focusedPlaneY) || cameraSignificantlyMoved
            || lastScanFrame == Long.MIN_VALUE || frameIndex - lastScanFrame >= SCAN_INTERVAL_FRAMES;
        if (scanDue) {
            long selectionStart = ShineFpsDiagnostics.beginCpu("Water reflection plane selection");
            boolean focusChanged = updateFocusedPlane(client, camera, config);
            ShineFpsDiagnostics.endCpu("Water reflection plane selection", selectionStart);
            lastScanFrame = frameIndex;
            rememberScanCamera(camera);
            // A new plane makes the old texture wrong, so it is dropped and the fade restarts from
            // 0 instead of crossfading.
            if (focusChanged) {
                targetValid = false;
                forceCapture = true;
                terrainFade = 0.0F;
            }
        }

        // With a hold of 3, a plane can go unseen for up to 3 scans and still count; on the 4th
        // scan without a hit it starts fading out.
        boolean hasUsablePlane = Double.isFinite(focusedPlaneY) && missingPlaneScans <= MISSING_PLANE_HOLD_SCANS;
        // Fade in while a plane is held, fade out once it has been missing for too long.
        float requestedFade = hasUsablePlane ? 1.0F : 0.0F;
        terrainFade = approach(terrainFade, requestedFade, FADE_STEP);
        // Nothing is drawn without a focused plane; the targets are kept for reuse.
        if (!Double.isFinite(focusedPlaneY)) {
            invalidateSnapshotOnly();
            return;
        }

        long wakeStart = ShineFpsDiagnostics.beginCpu("Water reflection wake field");
        ShineFpsDiagnostics.GpuToken wakeGpu = ShineFpsDiagnostics.beginGpu("Water reflection wake field GPU");
        // The wake field is drawn every frame that has a focused plane, even while it fades out;
        // its result decides whether the snapshot reports valid opaque depth.
        opaqueDepthValid = ReactiveWaterRenderer.renderReflectionField(context, wakeTarget, focusedPlaneY,
            config.waterReflectionHeightTolerance, config.waterReflectionRange,
            config.waterReflectionStyle == 1);
        ShineFpsDiagnostics.endGpu(wakeGpu);
        ShineFpsDiagnostics.endCpu("Water reflection wake field", wakeStart);

        int updateInterval = sanitizeUpdateInterval(config.waterReflectionUpdateInterval);
        // Snapped intervals are 1, 2 or 4; for example, a configured value of 3 becomes 2, so
        // routine captures happen on even frame numbers.
        if (hasUsablePlane && (forceCapture || !targetValid || frameIndex % updateInterval == 0L)) {
            // Fresh copies so the request cannot change the stored level matrices; the
            // view-projection is projection times model-view.
            Matrix4f modelView = new Matrix4f(capturedModelView);
            Matrix4f projection = new Matrix4f(capturedProjection);
            Matrix4f viewProjection = new Matrix4f(projection).mul(modelView);
            Vec3 cameraPos = camera.position();
            CaptureRequest request = new CaptureRequest(reflectionTarget, focusedPlaneY,
                cameraPos.x, cameraPos.y, cameraPos.z, Math.max(32, config.waterReflectionRange),
                modelView, projection, viewProjection, client.level.getGameTime());
            long replayStart = ShineFpsDiagnostics.beginCpu("Water reflection terrain replay");
            ShineFpsDiagnostics.GpuToken replayGpu = ShineFpsDiagnostics.beginGpu("Water reflection terrain replay GPU");
            boolean rendered = invokeBackend(request);
            ShineFpsDiagnostics.endGpu(replayGpu);
            ShineFpsDiagnostics.endCpu("Water reflection terrain replay", replayStart);
            // The stored capture values change only when the backend reports success, so the
            // snapshot never pairs a failed draw with new matrices.
            if (rendered) {
                targetValid = true;
                forceCapture = false;
                capturedViewProjection.set(viewProjection);
                capturedCameraX = cameraPos.x;
                capturedCameraY = cameraPos.y;
                capturedCameraZ = cameraPos.z;
                capturedRange = request.range();
                capturedGameTime = request.gameTime();
            } else {
                targetValid = false;
            }
        }

        // Once fully faded out, the texture is marked stale so that a plane that reappears is
        // recaptured at once.
        if (!hasUsablePlane && terrainFade <= 0.0001F) {
            targetValid = false;
            forceCapture = true;
        }
        publishSnapshot();
    }

    public static RenderTarget getTarget() {
        return reflectionTarget;
    }

    public static RenderTarget getWakeTarget() {
        return wakeTarget;
    }

    /**
     * Matches the checks at the start of render except for the client and level, so it can be
     * asked outside a frame.
     */
    public static boolean active() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config != null && config.enabled && config.waterReflectionsEnabled && isAvailable();
    }

    /**
     * Each check runs in order; the first call also resolves the backend, and a negative shader
     * status counts as unavailable.
     */
    public static boolean isAvailable() {
        if (!FabricLoader.getInstance().isModLoaded("sodium")) return false;
        if (IrisCompat.shouldDisableBloom()) return false;
        if (backendRuntimeFailed) return false;
        return resolveBackend() != null && backendShaderStatus() >= 0;
    }

    /**
     * Mirrors isAvailable check for check and gives the first reason that fails, or an empty
     * string when all pass.
     */
    public static String availabilityReason() {
        if (!FabricLoader.getInstance().isModLoaded("sodium")) return "Requires Sodium";
        if (IrisCompat.shouldDisableBloom()) return "Unavailable while an Iris shader pack is active";
        if (backendRuntimeFailed) return backendFailureReason == null
            ? "Sodium reflection backend failed"
            : backendFailureReason;
        if (resolveBackend() == null) return backendFailureReason == null
            ? "Sodium reflection backend is unavailable"
            : backendFailureReason;
        if (backendShaderStatus() < 0) return "Sodium water-reflection shader injection is unavailable";
        return "";
    }

    /**
     * Gives the caller its own matrix, so changing it cannot affect the stored snapshot or other
     * callers.
     */
    public static Snapshot snapshot() {
        Snapshot current = snapshot;
        return new Snapshot(current.valid, current.planeY, current.terrainFade,
            new Matrix4f(current.viewProjection), current.cameraX, current.cameraY, current.cameraZ,
            current.range, current.width, current.height, current.opaqueDepthValid,
            current.gameTime);
    }

    /**
     * Keeps the targets, backend state and focused plane, but forces a recapture and publishes an
     * invalid snapshot.
     */
    public static void invalidate() {
        TerrainCaptureState.end(TerrainCaptureState.Mode.WATER_REFLECTION);
        targetValid = false;
        forceCapture = true;
        invalidateSnapshotOnly();
    }

    /**
     * Clears the backend cache and failure latch so that the next availability check looks up the
     * backend class and methods again.
     */
    public static void retryAfterResourceReload() {
        backendRuntimeFailed = false;
        backendFailureReason = null;
        warnedBackendFailure = false;
        backendResolved = false;
        sodiumRenderMethod = null;
        sodiumShaderStatusMethod = null;
        invalidate();
    }

    /**
     * Frees everything and returns to the state before the first frame, except that capture state
     * is ended first so no capture mode stays open.
     */
    public static void shutdown() {
        TerrainCaptureState.end(TerrainCaptureState.Mode.WATER_REFLECTION);
        releaseTargets();
        resetFocus(0);
        levelMatricesCaptured = false;
        backendResolved = false;
        sodiumRenderMethod = null;
        sodiumShaderStatusMethod = null;
        backendRuntimeFailed = false;
        backendFailureReason = null;
        warnedBackendFailure = false;
    }

    /**
     * The snapshot is valid only with a successful capture, a fade above 0.0001 and targets of
     * nonzero size; otherwise the opaque-depth flag is cleared as well.
     */
    private static void publishSnapshot() {
        int width = reflectionTarget == null ? 0 : reflectionTarget.width;
        int height = reflectionTarget == null ? 0 : reflectionTarget.height;
        boolean valid = targetValid && terrainFade > 0.0001F && width > 0 && height > 0;
        if (valid) {
            snapshot = new Snapshot(true, focusedPlaneY, terrainFade, new Matrix4f(capturedViewProjection),
                capturedCameraX, capturedCameraY, capturedCameraZ, capturedRange, width, height,
                opaqueDepthValid, capturedGameTime);
        } else {
            opaqueDepthValid = false;
            snapshot = Snapshot.invalid();
        }
    }

    /**
     * Any result other than Boolean true counts as not rendered. An exception ends capture mode,
     * logs once using the underlying cause, latches the failure and frees the targets, so the next
     * render sees the backend as unavailable and deactivates.
     */
    private static boolean invokeBackend(CaptureRequest request) {
        Method method = resolveBackend();
        if (method == null) return false;
        try {
            Object result = method.invoke(null, request);
            // A successful call re-arms the one-time warning and clears any leftover reason text.
            warnedBackendFailure = false;
            backendFailureReason = null;
            return result instanceof Boolean rendered && rendered;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            TerrainCaptureState.end(TerrainCaptureState.Mode.WATER_REFLECTION);
            if (!warnedBackendFailure) {
                Throwable cause = exception instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : exception;
                BloomMod.LOGGER.warn("Shine could not update the rasterized water reflection.", cause);
                warnedBackendFailure = true;
            }
            backendRuntimeFailed = true;
            backendFailureReason = "Sodium reflection backend failed";
            releaseTargets();
            return false;
        }
    }

    /**
     * Tries the lookup only once; on failure sodiumRenderMethod stays null. If render is found but
     * shaderStatus is not, backendShaderStatus returns -1.
     */
    private static Method resolveBackend() {
        if (backendResolved) return sodiumRenderMethod;
        backendResolved = true;
        try {
            Class<?> backend = Class.forName(SODIUM_BACKEND);
            sodiumRenderMethod = backend.getMethod("render", CaptureRequest.class);
            sodiumShaderStatusMethod = backend.getMethod("shaderStatus");
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            backendFailureReason = "Sodium reflection backend is unavailable";
            if (!warnedBackendFailure) {
                BloomMod.LOGGER.warn("Shine's Sodium water-reflection backend is unavailable.", exception);
                warnedBackendFailure = true;
            }
        }
        return sodiumRenderMethod;
    }

    /**
     * Returns -1 when the method is missing, its result is not a Number, or the call throws; a
     * throw also latches the failure and frees the targets, as in invokeBackend.
     */
    private static int backendShaderStatus() {
        if (resolveBackend() == null || sodiumShaderStatusMethod == null) return -1;
        try {
            Object value = sodiumShaderStatusMethod.invoke(null);
            return value instanceof Number number ? number.intValue() : -1;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            if (!warnedBackendFailure) {
                BloomMod.LOGGER.warn("Shine could not verify its Sodium water-reflection shader.", exception);
                warnedBackendFailure = true;
            }
            backendRuntimeFailed = true;
            backendFailureReason = "Sodium reflection backend failed";
            releaseTargets();
            return -1;
        }
    }

    /**
     * The longer side gets the snapped resolution and the other follows the window aspect. For
     * example, 600 snaps to 512, and a 1920 by 1080 window gives 512 by 288, while 1080 by 1920
     * gives 288 by 512.
     */
    private static void ensureTargets(int preferred, int mainWidth, int mainHeight) {
        int desired = sanitizeResolution(preferred);
        float aspect = (float) Math.max(1, mainWidth) / Math.max(1, mainHeight);
        int width;
        int height;
        if (aspect >= 1.0F) {
            width = desired;
            height = Math.max(1, Math.round(desired / aspect));
        } else {
            height = desired;
            width = Math.max(1, Math.round(desired * aspect));
        }
        // On Vulkan the wake field is rendered at scene resolution; otherwise it matches the reflection target.
        int desiredWakeWidth = ShineRenderBackend.isVulkan() ? Math.max(1, mainWidth) : width;
        int desiredWakeHeight = ShineRenderBackend.isVulkan() ? Math.max(1, mainHeight) : height;
        // Recreates only when some size differs, since new targets discard the current reflection.
        if (reflectionTarget != null && wakeTarget != null
            && reflectionTarget.width == width && reflectionTarget.height == height
            && wakeTarget.width == desiredWakeWidth && wakeTarget.height == desiredWakeHeight) {
            return;
        }
        releaseTargets();
        reflectionTarget = new TextureTarget("Shine rasterized water reflection", width, height,
            true, GpuFormat.RGBA8_UNORM);
        wakeTarget = new TextureTarget("Shine water reflection wake field", desiredWakeWidth,
            desiredWakeHeight, true, GpuFormat.RGBA8_UNORM);
        // New targets are empty, so the next frame with a plane must capture.
        targetValid = false;
        forceCapture = true;
    }

    /**
     * Snaps to 256 for values up to 384, 512 up to 768 and 1024 above, so any config value maps to
     * one of three sizes.
     */
    private static int sanitizeResolution(int value) {
        return value <= 384 ? 256 : value <= 768 ? 512 : 1024;
    }

    /**
     * Maps values of 1 or less to 1, 2 and 3 to 2, and 4 or more to 4.
     */
    private static int sanitizeUpdateInterval(int value) {
        return value <= 1 ? 1 : value <= 3 ? 2 : 4;
    }

    /**
     * Returns true only when the focused height changes to a different plane. Scans are grouped by
     * 1/16-block buckets, and the best summed score must beat the current plane by a factor set by
     * stability for enough scans in a row.
     */
    private static boolean updateFocusedPlane(Minecraft client, Camera camera, ExperimentalConfig config) {
        Map<Long, PlaneCandidate> candidates = scanVisibleWater(client, camera,
            config.waterReflectionRange);
        // Computes the bucket the same way as the scan; Long.MIN_VALUE stands in when no plane is
        // focused.
        long focusedBucket = Double.isFinite(focusedPlaneY)
            ? Math.round(focusedPlaneY * 16.0D) : Long.MIN_VALUE;
        PlaneCandidate focused = candidates.get(focusedBucket);
        PlaneCandidate best = null;
        for (PlaneCandidate candidate : candidates.values()) {
            if (best == null || candidate.score > best.score) best = candidate;
        }

        // With no plane yet, the best candidate wins at once with no hysteresis.
        if (!Double.isFinite(focusedPlaneY)) {
            if (best == null) {
                missingPlaneScans++;
                return false;
            }
            return switchFocusedPlane(best);
        }

        if (focused != null) {
            missingPlaneScans = 0;
            focusedPlaneScore = focused.score;
        } else {
            // Keep the current plane for a few scans in which it was not hit.
            missingPlaneScans++;
            if (missingPlaneScans <= MISSING_PLANE_HOLD_SCANS) {
                resetChallenger();
                return false;
            }
        }
        // The current plane is still best, or nothing was hit, so any pending challenger is
        // dropped.
        if (best == null || best.bucket == focusedBucket) {
            resetChallenger();
            return false;
        }

        // Stability 0.75 gives an advantage of 1.25 and 3 required scans; stability 0 gives 1.0
        // and 1 scan, so any higher score wins at once.
        double stability = Mth.clamp(config.waterReflectionFocusStability, 0.0D, 1.0D);
        double requiredAdvantage = 1.0D + stability / 3.0D;
        // After the hold runs out, focused is null, so the best candidate skips the advantage test
        // and only needs the scan count.
        if (focused != null && best.score < focused.score * requiredAdvantage) {
            resetChallenger();
            return false;
        }
        // A challenger at a different height restarts the count at 1, so the required scans must
        // be by the same plane in a row.
        if (!samePlane(challengerPlaneY, best.planeY)) {
            challengerPlaneY = best.planeY;
            challengerScans = 1;
        } else {
            challengerScans++;
        }
        int requiredScans = Math.max(1, (int) Math.ceil(stability * 4.0D));
        return challengerScans >= requiredScans && switchFocusedPlane(best);
    }

    /**
     * Casts rays from the camera through a grid over the view frustum and sums scores per
     * water-height bucket; an empty map means nothing was hit, or there is no camera entity or
     * level.
     */
    private static Map<Long, PlaneCandidate> scanVisibleWater(Minecraft client, Camera camera, int configuredRange) {
        Map<Long, PlaneCandidate> candidates = new HashMap<>();
        Entity cameraEntity = camera.entity();
        if (cameraEntity == null || client.level == null) return candidates;
        double range = Math.max(32, configuredRange);
        float fov = currentConfiguredFov(client);
        // Half the vertical FOV as a tangent, with the FOV clamped to 30 to 110 degrees so extreme
        // settings keep the grid inside the view.
        float tangent = (float) Math.tan(Math.toRadians(Mth.clamp(fov, 30.0F, 110.0F) * 0.5F));
        float aspect = (float) Math.max(1, client.getWindow().getWidth())
            / Math.max(1, client.getWindow().getHeight());
        Vec3 start = camera.position();
        Vector3f forward = new Vector3f(camera.forwardVector());
        Vector3f left = new Vector3f(camera.leftVector());
        Vector3f up = new Vector3f(camera.upVector());

        for (int row = 0; row < SCAN_ROWS; row++) {
            // Row 0 is the top of the screen (ndcY 1) and column 0 the left edge (ndcX -1).
            float ndcY = 1.0F - (2.0F * row / (SCAN_ROWS - 1));
            for (int column = 0; column < SCAN_COLUMNS; column++) {
                float ndcX = -1.0F + (2.0F * column / (SCAN_COLUMNS - 1));
                // The left vector is scaled by -ndcX, so positive ndcX points right; the
                // horizontal spread is widened by the window aspect.
                Vector3f direction = new Vector3f(forward)
                    .add(new Vector3f(left).mul(-ndcX * tangent * aspect))
                    .add(new Vector3f(up).mul(ndcY * tangent));
                if (direction.lengthSquared() <= 1.0E-8F) continue;
                direction.normalize();
                Vec3 end = start.add(direction.x() * range, direction.y() * range, direction.z() * range);
                BlockHitResult hit = client.level.clip(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, cameraEntity));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                BlockPos position = hit.getBlockPos();
                FluidState fluid = client.level.getFluidState(position);
                // Only the top surface of water counts: the hit block must hold water with no
                // fluid above it.
                if (!fluid.is(FluidTags.WATER) || !client.level.getFluidState(position.above()).isEmpty()) {
                    continue;
                }
                // Height is snapped to 1/16 block, so a surface at 62.89 gives bucket 1006 and
                // plane height 62.875.
                double planeY = position.getY() + fluid.getHeight(client.level, position);
                long bucket = Math.round(planeY * 16.0D);
                double planeYLocked = bucket / 16.0D;
                double distance = start.distanceTo(hit.getLocation());
                double radial = Math.sqrt(ndcX * ndcX + ndcY * ndcY) / Math.sqrt(2.0D);
                // Weights run from 2.5 at the screen centre down to 1.0 at the corners; proximity
                // runs from 1.0 at the camera to 0.35 at full range, and facing from 0.65 to 1.0.
                double center = 1.0D + 1.5D * (1.0D - Mth.clamp(radial, 0.0D, 1.0D));
                double proximity = 1.0D - 0.65D * Mth.clamp(distance / range, 0.0D, 1.0D);
                double facing = 0.65D + 0.35D * Math.max(0.0F, forward.dot(direction));
                // For example, the centre ray hitting at half range scores 2.5 × 0.675 × 1.0 =
                // 1.6875.
                double score = center * proximity * facing;
                // Hits in the same bucket add their scores, so a surface hit by many rays beats a
                // single strong hit; the first hit sets the stored height.
                candidates.compute(bucket, (key, existing) -> existing == null
                    ? new PlaneCandidate(bucket, planeYLocked, score, 1)
                    : new PlaneCandidate(bucket, existing.planeY, existing.score + score,
                        existing.hits + 1));
            }
        }
        return candidates;
    }

    /**
     * Falls back to 70 when the options are missing or the value is null or not finite.
     */
    private static float currentConfiguredFov(Minecraft client) {
        if (client == null || client.options == null) return 70.0F;
        Number value = client.options.fov().get();
        return value != null && Float.isFinite(value.floatValue()) ? value.floatValue() : 70.0F;
    }

    /**
     * Always moves focus and clears the miss count and challenger, but reports a change only when
     * the new height differs from the old by 1/32 block or more.
     */
    private static boolean switchFocusedPlane(PlaneCandidate candidate) {
        if (candidate == null) return false;
        boolean changed = !samePlane(focusedPlaneY, candidate.planeY);
        focusedPlaneY = candidate.planeY;
        focusedPlaneScore = candidate.score;
        missingPlaneScans = 0;
        resetChallenger();
        return changed;
    }

    /**
     * Counts as moved when no scan has been recorded; a zero-length current forward vector counts
     * as not turned.
     */
    private static boolean cameraChangedSignificantly(Camera camera) {
        if (lastScanCameraPosition == null || !lastScanForwardValid) return true;
        if (camera.position().distanceToSqr(lastScanCameraPosition) >= SIGNIFICANT_CAMERA_DISTANCE_SQUARED) {
            return true;
        }
        Vector3f current = new Vector3f(camera.forwardVector());
        return current.lengthSquared() > 1.0E-8F
            && lastScanForward.dot(current.normalize()) < SIGNIFICANT_CAMERA_AGREEMENT;
    }

    /**
     * Stores a unit forward vector; a zero-length one is marked invalid so the next check forces a
     * scan.
     */
    private static void rememberScanCamera(Camera camera) {
        lastScanCameraPosition = camera.position();
        lastScanForward.set(camera.forwardVector());
        lastScanForwardValid = lastScanForward.lengthSquared() > 1.0E-8F;
        if (lastScanForwardValid) lastScanForward.normalize();
    }

    /**
     * NaN never matches anything, so an empty challenger always restarts its count.
     */
    private static boolean samePlane(double first, double second) {
        return Double.isFinite(first) && Double.isFinite(second)
            && Math.abs(first - second) < 1.0D / 32.0D;
    }

    /**
     * Moves toward the target by at most the step and never overshoots; for example, 0.5 toward 0
     * with step 0.125 gives 0.375.
     */
    private static float approach(float value, float target, float maximumStep) {
        if (value < target) return Math.min(target, value + maximumStep);
        return Math.max(target, value - maximumStep);
    }

    private static void resetChallenger() {
        challengerPlaneY = Double.NaN;
        challengerScans = 0;
    }

    /**
     * Identity 0 is used by deactivate and shutdown to mean no level; the targets themselves are
     * not freed here.
     */
    private static void resetFocus(int newWorldIdentity) {
        worldIdentity = newWorldIdentity;
        frameIndex = 0L;
        lastScanFrame = Long.MIN_VALUE;
        focusedPlaneY = Double.NaN;
        focusedPlaneScore = 0.0D;
        missingPlaneScans = 0;
        terrainFade = 0.0F;
        lastObservedFov = Float.NaN;
        lastScanCameraPosition = null;
        lastScanForwardValid = false;
        resetChallenger();
        targetValid = false;
        forceCapture = true;
        opaqueDepthValid = false;
        invalidateSnapshotOnly();
    }

    /**
     * When nothing is focused, tracked or valid, only the snapshot is cleared, so repeated calls
     * while disabled stay cheap.
     */
    private static void deactivate(boolean destroyTargets) {
        TerrainCaptureState.end(TerrainCaptureState.Mode.WATER_REFLECTION);
        if (destroyTargets) releaseTargets();
        if (worldIdentity != 0 || targetValid || Double.isFinite(focusedPlaneY)) {
            resetFocus(0);
        } else {
            invalidateSnapshotOnly();
        }
    }

    /**
     * Freed targets mean any later capture must wait for ensureTargets to recreate them.
     */
    private static void releaseTargets() {
        if (reflectionTarget != null) {
            reflectionTarget.destroyBuffers();
            reflectionTarget = null;
        }
        if (wakeTarget != null) {
            wakeTarget.destroyBuffers();
            wakeTarget = null;
        }
        targetValid = false;
        opaqueDepthValid = false;
    }

    /**
     * Leaves targets, focus and backend state alone, so the next good frame can publish again
     * without a rescan.
     */
    private static void invalidateSnapshotOnly() {
        opaqueDepthValid = false;
        snapshot = Snapshot.invalid();
    }

    /**
     * bucket is the 1/16-block key, planeY its snapped height, and score the sum over all rays
     * that hit it.
     */
    private record PlaneCandidate(long bucket, double planeY, double score, int hits) {
    }

    /**
     * Passed to the backend by reflection; the constructor and accessors copy each matrix, so
     * neither side can change the other's matrices.
     */
    public record CaptureRequest(RenderTarget target, double planeY, double cameraX, double cameraY,
                                 double cameraZ, int range, Matrix4f modelView, Matrix4f projection,
                                 Matrix4f viewProjection, long gameTime) {
        public CaptureRequest {
            modelView = new Matrix4f(modelView);
            projection = new Matrix4f(projection);
            viewProjection = new Matrix4f(viewProjection);
        }

        public Matrix4f modelView() {
            return new Matrix4f(modelView);
        }

        public Matrix4f projection() {
            return new Matrix4f(projection);
        }

        public Matrix4f viewProjection() {
            return new Matrix4f(viewProjection);
        }
    }

    /**
     * The constructor and accessor copy the matrix, so a Snapshot never changes after it is built.
     */
    public record Snapshot(boolean valid, double planeY, float terrainFade, Matrix4f viewProjection,
                           double cameraX, double cameraY, double cameraZ, int range,
                           int width, int height, boolean opaqueDepthValid, long gameTime) {
        public Snapshot {
            viewProjection = new Matrix4f(viewProjection);
        }

        public Matrix4f viewProjection() {
            return new Matrix4f(viewProjection);
        }

        /**
         * Zero size and an identity matrix, with valid and opaqueDepthValid both false.
         */
        private static Snapshot invalid() {
            return new Snapshot(false, 0.0D, 0.0F, new Matrix4f(), 0.0D, 0.0D, 0.0D,
                0, 0, 0, false, 0L);
        }
    }
}
