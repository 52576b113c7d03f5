package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ExperimentalPostProcessor {
    /**
     * State lives in static fields and carries across frames. Each reset method restores one group
     * of these fields.
     */
    private static float shimmerCurrentIntensity;
    private static float shimmerCurrentSpeed;
    private static float shimmerCurrentMinDistance;
    private static float shimmerCurrentMaxDistance;
    private static double heatAnimationTimeSeconds;
    private static boolean heatAnimationClockPrimed;
    private static double heatCameraAnchorX;
    private static double heatCameraAnchorY;
    private static float heatCameraLastYaw;
    private static float heatCameraLastPitch;
    private static boolean heatCameraYawCaptured;
    private static boolean heatCameraPitchCaptured;
    private static boolean godRaysSkyModelViewCaptured;
    private static boolean godRayCelestialAnglesCaptured;
    private static LightScreenData capturedGodRaySunLight;
    private static LightScreenData capturedGodRayMoonLight;
    private static boolean godRaySunLightCaptured;
    private static boolean godRayMoonLightCaptured;
    private static LightScreenData smoothedGodRaySunLight;
    private static LightScreenData smoothedGodRayMoonLight;
    private static Vec3 motionBlurLastCameraPosition;
    private static float motionBlurLastYaw;
    private static float motionBlurLastPitch;
    private static float motionBlurCurrentX;
    private static float motionBlurCurrentY;
    private static boolean motionBlurCameraCaptured;
    private static boolean motionBlurHistoryReady;
    private static Level psychedelicAfterimagePrewarmLevel;
    private static ExperimentalConfig psychedelicAfterimagePrewarmConfig;
    /**
     * `Long.MIN_VALUE` marks that no prewarm check has been run yet.
     */
    private static long psychedelicAfterimagePrewarmCheckTick = Long.MIN_VALUE;
    private static boolean psychedelicAfterimagePrewarmNearby;
    private static ExperimentalConfig psychedelicAfterimageSlotCapacityConfig;
    private static int psychedelicAfterimageSlotCapacity;

    private record DimensionParams(
        float saturationMultiplier,
        float warmthOffset,
        float heatMultiplier,
        float dimensionId
    ) {}
    private record HeatShimmerRuntime(
        float intensity,
        float speed,
        float minDistance,
        float maxDistance
    ) {}
    private record MotionBlurRuntime(
        float vectorX,
        float vectorY
    ) {
        private static MotionBlurRuntime inactive() {
            return new MotionBlurRuntime(0.0f, 0.0f);
        }
    }

    private static MotionBlurRuntime updateMotionBlurRuntime(
        final Minecraft minecraft,
        final ExperimentalConfig config,
        final float deltaTicks
    ) {
        if (minecraft == null || minecraft.gameRenderer == null) {
            resetMotionBlurRuntimeState();
            return MotionBlurRuntime.inactive();
        }
        final Camera camera = minecraft.gameRenderer.mainCamera();
        if (camera == null) {
            resetMotionBlurRuntimeState();
            return MotionBlurRuntime.inactive();
        }

        final Vec3 currentPosition = camera.position();
        final float currentYaw = camera.yRot();
        final float currentPitch = camera.xRot();
        if (currentPosition == null || !Float.isFinite(currentYaw) || !Float.isFinite(currentPitch)) {
            resetMotionBlurRuntimeState();
            return MotionBlurRuntime.inactive();
        }
        // The first frame after a reset only records a baseline; the blur is inactive until there
        // is a previous pose.
        if (!motionBlurCameraCaptured) {
            motionBlurLastCameraPosition = currentPosition;
            motionBlurLastYaw = currentYaw;
            motionBlurLastPitch = currentPitch;
            motionBlurCameraCaptured = true;
            return MotionBlurRuntime.inactive();
        }

        // A large jump (teleport, respawn) resets the blur instead of smearing across it
        final double cameraDelta = motionBlurLastCameraPosition == null ? 0.0 : currentPosition.distanceTo(motionBlurLastCameraPosition);
        // A non-finite distance is also treated as a jump. The capture flag stays set, so the next
        // frame measures against this position.
        if (!Double.isFinite(cameraDelta) || cameraDelta > 12.0) {
            motionBlurLastCameraPosition = currentPosition;
            motionBlurLastYaw = currentYaw;
            motionBlurLastPitch = currentPitch;
            motionBlurCurrentX = 0.0f;
            motionBlurCurrentY = 0.0f;
            return MotionBlurRuntime.inactive();
        }

        final float cameraScale = (float) config.motionBlurCameraScale;
        // Yaw is negated and pitch is not. At scale 1, a 10 degree yaw change gives -0.5 before
        // clamping. Yaw saturates at 20 degrees and pitch at about 16.7 degrees per frame.
        final float targetX = clamp(
            (-wrapDegrees(currentYaw - motionBlurLastYaw)) * 0.05f * cameraScale,
            -1.0f,
            1.0f
        );
        final float targetY = clamp(
            (currentPitch - motionBlurLastPitch) * 0.06f * cameraScale,
            -1.0f,
            1.0f
        );
        // The smoothing factor grows with frame time. A delta of 1 tick gives 0.5, and 2 or more
        // ticks jumps straight to the target. Zero or negative deltas use the 0.14 floor, so the
        // blur still settles when ticks are not advancing.
        final float alpha = Mth.clamp(Math.max(deltaTicks, 0.0f) * 0.5f, 0.14f, 1.0f);
        motionBlurCurrentX += (targetX - motionBlurCurrentX) * alpha;
        motionBlurCurrentY += (targetY - motionBlurCurrentY) * alpha;

        // Exponential smoothing never reaches zero exactly, so tiny residues are snapped to zero
        // once the camera stops.
        if (Math.abs(motionBlurCurrentX) < 0.0001f) {
            motionBlurCurrentX = 0.0f;
        }
        if (Math.abs(motionBlurCurrentY) < 0.0001f) {
            motionBlurCurrentY = 0.0f;
        }

        motionBlurLastCameraPosition = currentPosition;
        motionBlurLastYaw = currentYaw;
        motionBlurLastPitch = currentPitch;
        return new MotionBlurRuntime(motionBlurCurrentX, motionBlurCurrentY);
    }

    /**
     * Also clears `motionBlurHistoryReady`, so consumers start from no blur history.
     */
    private static void resetMotionBlurRuntimeState() {
        motionBlurLastCameraPosition = null;
        motionBlurLastYaw = 0.0f;
        motionBlurLastPitch = 0.0f;
        motionBlurCurrentX = 0.0f;
        motionBlurCurrentY = 0.0f;
        motionBlurCameraCaptured = false;
        motionBlurHistoryReady = false;
    }

    /**
     * Dimensions are matched by reference against the vanilla keys. Any other dimension gets the
     * overworld values with id 0. The id is a float, 0, 1 or 2, for the Overworld, Nether and End.
     */
    private static DimensionParams resolveDimensionParams(
        final ExperimentalConfig config,
        final ResourceKey<Level> dimensionKey
    ) {
        if (dimensionKey == Level.NETHER) {
            return new DimensionParams(
                (float) config.netherSaturation,
                (float) config.netherWarmth,
                (float) config.heatHazeNetherMultiplier,
                1.0f
            );
        }
        if (dimensionKey == Level.END) {
            return new DimensionParams(
                (float) config.endSaturation,
                (float) config.endWarmth,
                (float) config.heatHazeEndMultiplier,
                2.0f
            );
        }
        return new DimensionParams(
            (float) config.overworldSaturation,
            (float) config.overworldWarmth,
            (float) config.heatHazeOverworldMultiplier,
            0.0f
        );
    }

    /**
     * Cave context always blocks. A null or empty biome list means the Nether only; otherwise the
     * biome id must match exactly.
     */
    private static boolean isHeatDistortionAllowed(
        final ClientLevel level,
        final ExperimentalConfig config,
        final String biomeId,
        final boolean caveContext
    ) {
        if (level == null || caveContext) {
            return false;
        }
        final List<String> allowedBiomes = config.heatHazeBiomeIds;
        if (allowedBiomes == null || allowedBiomes.isEmpty()) {
            return level.dimension() == Level.NETHER;
        }
        return allowedBiomes.contains(biomeId);
    }

    private static boolean isLayeredAtmosphereAllowed(
        final ExperimentalConfig config,
        final String biomeId,
        final boolean caveContext
    ) {
        return listedDistortionAllowed(config.layeredAtmosphereBiomeIds, biomeId, caveContext);
    }

    private static boolean isColdRefractionAllowed(
        final ExperimentalConfig config,
        final String biomeId,
        final boolean caveContext
    ) {
        return listedDistortionAllowed(config.coldRefractionBiomeIds, biomeId, caveContext);
    }

    private static boolean isChromaticRefractionAllowed(
        final ExperimentalConfig config,
        final String biomeId,
        final boolean caveContext
    ) {
        return listedDistortionAllowed(config.chromaticRefractionBiomeIds, biomeId, caveContext);
    }

    private static boolean isPsychedelicRefractionAllowed(
        final ExperimentalConfig config,
        final String biomeId,
        final boolean genericCaveContext
    ) {
        return listedDistortionAllowed(config.psychedelicRefractionBiomeIds, biomeId, genericCaveContext);
    }

    /**
     * Falls back to the player when there is no camera entity; returns null when neither exists.
     */
    private static BlockPos currentCameraBlockPosition(final Minecraft minecraft) {
        if (minecraft == null) {
            return null;
        }
        final Entity cameraEntity = minecraft.getCameraEntity() != null
            ? minecraft.getCameraEntity()
            : minecraft.player;
        return cameraEntity == null ? null : cameraEntity.blockPosition();
    }

    /**
     * Returns an empty string when there is no level or position, or when the biome has no
     * registry key.
     */
    private static String biomeIdAt(final ClientLevel level, final BlockPos pos) {
        if (level == null || pos == null) {
            return "";
        }
        return level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("");
    }

    /**
     * A null or empty list allows no biome. This differs from heat distortion, which falls back to
     * the Nether.
     */
    static boolean listedDistortionAllowed(final List<String> allowedBiomeIds, final String biomeId, final boolean caveBlocked) {
        return !caveBlocked && allowedBiomeIds != null && !allowedBiomeIds.isEmpty() && allowedBiomeIds.contains(biomeId);
    }

    private static boolean shouldPrewarmPsychedelicAfterimages(final Minecraft minecraft, final ExperimentalConfig config) {
        final ClientLevel level = minecraft.level;
        final List<String> allowedBiomes = config.psychedelicRefractionBiomeIds;
        if (!hasAnyPsychedelicAfterimageBiome(config) || level == null || allowedBiomes == null || allowedBiomes.isEmpty()) {
            return false;
        }
        final Entity cameraEntity = minecraft.getCameraEntity() != null
            ? minecraft.getCameraEntity()
            : minecraft.player;
        if (cameraEntity == null) {
            return false;
        }
        final long gameTime = level.getGameTime();
        // Reuse the cached result for a few ticks
        if (psychedelicAfterimagePrewarmLevel == level
            && psychedelicAfterimagePrewarmConfig == config
            && gameTime >= psychedelicAfterimagePrewarmCheckTick
            && gameTime - psychedelicAfterimagePrewarmCheckTick < 10L) {
            return psychedelicAfterimagePrewarmNearby;
        }

        final BlockPos center = cameraEntity.blockPosition();
        boolean nearby = false;
        // Samples 8 points on each of two square rings, at offsets of 16 and 32 blocks, at the
        // camera's Y. That is at most 16 biome lookups, and the search stops at the first allowed
        // point.
        for (int radius = 16; radius <= 32 && !nearby; radius += 16) {
            for (int x = -radius; x <= radius && !nearby; x += radius) {
                for (int z = -radius; z <= radius; z += radius) {
                    if ((x == 0 && z == 0)
                        || !psychedelicAfterimageAllowedAt(level, center.offset(x, 0, z), config, allowedBiomes)) {
                        continue;
                    }
                    nearby = true;
                    break;
                }
            }
        }
        psychedelicAfterimagePrewarmLevel = level;
        psychedelicAfterimagePrewarmConfig = config;
        psychedelicAfterimagePrewarmCheckTick = gameTime;
        psychedelicAfterimagePrewarmNearby = nearby;
        return nearby;
    }

    /**
     * Global enablement returns true without looking at biomes. Otherwise at least one listed
     * biome must both override and enable afterimages.
     */
    private static boolean hasAnyPsychedelicAfterimageBiome(final ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        if (config.psychedelicAfterimageEnabled) {
            return true;
        }
        if (config.psychedelicRefractionBiomes == null || config.psychedelicRefractionBiomeIds == null) {
            return false;
        }
        for (final String biomeId : config.psychedelicRefractionBiomeIds) {
            final ExperimentalConfig.PsychedelicRefractionProfile profile = config.psychedelicRefractionBiomes.get(biomeId);
            if (profile != null && profile.afterimageOverride && profile.afterimageEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * The capacity is the largest echo count among the global setting and every per-biome override
     * that is enabled. Each count is rounded and clamped to 1..12. For example, if global is off
     * and one biome asks for 3.6, the capacity is 4. The result is 0 when nothing is enabled, and
     * it is cached per config instance.
     */
    private static int psychedelicAfterimageSlotCapacity(final ExperimentalConfig config) {
        if (config == null) {
            return 0;
        }
        if (psychedelicAfterimageSlotCapacityConfig == config) {
            return psychedelicAfterimageSlotCapacity;
        }
        int slots = config.psychedelicAfterimageEnabled
            ? Mth.clamp((int) Math.round(config.psychedelicAfterimageEchoCount), 1, 12)
            : 0;
        if (config.psychedelicRefractionBiomes != null && config.psychedelicRefractionBiomeIds != null) {
            for (final String biomeId : config.psychedelicRefractionBiomeIds) {
                final ExperimentalConfig.PsychedelicRefractionProfile profile = config.psychedelicRefractionBiomes.get(biomeId);
                if (profile != null && profile.afterimageOverride && profile.afterimageEnabled) {
                    slots = Math.max(slots, Mth.clamp((int) Math.round(profile.afterimageEchoCount), 1, 12));
                }
            }
        }
        psychedelicAfterimageSlotCapacityConfig = config;
        psychedelicAfterimageSlotCapacity = slots;
        return slots;
    }

    /**
     * Expects non-null level, position and list. Cave context always blocks. A per-biome override,
     * when present, takes precedence over the global afterimage flag.
     */
    private static boolean psychedelicAfterimageAllowedAt(
        final ClientLevel level,
        final BlockPos pos,
        final ExperimentalConfig config,
        final List<String> allowedBiomes
    ) {
        if (FogFxProfileResolver.isGenericCaveContext(level, pos, config)) {
            return false;
        }
        final String biomeId = level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("");
        if (!allowedBiomes.contains(biomeId)) {
            return false;
        }
        final ExperimentalConfig.PsychedelicRefractionProfile profile = config.psychedelicRefractionBiomes == null
            ? null
            : config.psychedelicRefractionBiomes.get(biomeId);
        return profile != null && profile.afterimageOverride
            ? profile.afterimageEnabled
            : config.psychedelicAfterimageEnabled;
    }

    /**
     * Non-zero only in the End, and only when every chromatic and flash-boost flag is on. The
     * result is limited to 0..1.
     */
    private static float computeChromaticEndFlashAmount(
        final Minecraft minecraft,
        final ExperimentalConfig config,
        final boolean chromaticRefractionAllowed,
        final float partialTick
    ) {
        if (minecraft.level == null
            || !config.chromaticRefractionEnabled
            || !chromaticRefractionAllowed
            || !config.chromaticRefractionEndFlashBoostEnabled
            || !Level.END.equals(minecraft.level.dimension())) {
            return 0.0f;
        }
        return Mth.clamp(minecraft.level.endFlashState().getIntensity(partialTick), 0.0f, 1.0f);
    }

    private static HeatShimmerRuntime updateHeatShimmerRuntime(
        final Minecraft minecraft,
        final ExperimentalConfig config,
        final DimensionParams dimensionParams,
        final boolean heatDistortionAllowed
    ) {
        final Level level = minecraft.level;
        // When disabled, intensity drops to zero at once, while speed and distances snap to the
        // configured values. Re-enabling then fades intensity in from zero.
        if (level == null || !heatDistortionAllowed || !config.heatUseShimmerStyle || !config.heatHazeEnabled) {
            shimmerCurrentIntensity = 0.0f;
            shimmerCurrentSpeed = (float) config.heatHazeSpeed;
            shimmerCurrentMinDistance = (float) config.heatShimmerMinDistance;
            shimmerCurrentMaxDistance = (float) config.heatHazeDistance;
            return new HeatShimmerRuntime(shimmerCurrentIntensity, shimmerCurrentSpeed, shimmerCurrentMinDistance, shimmerCurrentMaxDistance);
        }

        final float targetSpeed = (float) config.heatHazeSpeed;
        final float targetMinDistance = (float) config.heatShimmerMinDistance;
        final float targetMaxDistance = (float) config.heatHazeDistance;
        final float dimensionMultiplier = config.useDimensionTweaks ? dimensionParams.heatMultiplier : 1.0f;
        final float targetIntensity = (float) config.heatHazeStrength * dimensionMultiplier;

        final float deltaTicks = minecraft.getDeltaTracker().getGameTimeDeltaTicks();
        // The factor scales with game-time delta. For example, smoothing 0.1 at 1 tick per frame
        // closes 10% of the gap each frame. It is limited to 0..1 so a long frame cannot
        // overshoot.
        final float lerpFactor = clamp(deltaTicks * (float) config.heatShimmerSmoothing, 0.0f, 1.0f);
        shimmerCurrentIntensity = Mth.lerp(lerpFactor, shimmerCurrentIntensity, targetIntensity);
        shimmerCurrentSpeed = Mth.lerp(lerpFactor, shimmerCurrentSpeed, targetSpeed);
        shimmerCurrentMinDistance = Mth.lerp(lerpFactor, shimmerCurrentMinDistance, targetMinDistance);
        shimmerCurrentMaxDistance = Mth.lerp(lerpFactor, shimmerCurrentMaxDistance, targetMaxDistance);
        final float epsilon = 0.0001f;
        // Intensity is snapped only when the target is zero; a non-zero target is reached through
        // the lerp alone.
        if (targetIntensity == 0.0f && Math.abs(shimmerCurrentIntensity) < epsilon) {
            shimmerCurrentIntensity = 0.0f;
        }
        if (Math.abs(shimmerCurrentSpeed - targetSpeed) < epsilon) {
            shimmerCurrentSpeed = targetSpeed;
        }
        if (Math.abs(shimmerCurrentMinDistance - targetMinDistance) < epsilon) {
            shimmerCurrentMinDistance = targetMinDistance;
        }
        if (Math.abs(shimmerCurrentMaxDistance - targetMaxDistance) < epsilon) {
            shimmerCurrentMaxDistance = targetMaxDistance;
        }
        return new HeatShimmerRuntime(shimmerCurrentIntensity, shimmerCurrentSpeed, shimmerCurrentMinDistance, shimmerCurrentMaxDistance);
    }

    /**
     * Unlike the disabled path, this zeroes speed and distances too, so the next enabled frame
     * lerps them up from zero.
     */
    private static void resetHeatShimmerRuntimeState() {
        shimmerCurrentIntensity = 0.0f;
        shimmerCurrentSpeed = 0.0f;
        shimmerCurrentMinDistance = 0.0f;
        shimmerCurrentMaxDistance = 0.0f;
    }

    private static float updateHeatAnimationClock(final Minecraft minecraft) {
        final float deltaTicks = minecraft.getDeltaTracker().getRealtimeDeltaTicks();
        // The first frame only primes the clock and does not advance it
        if (!heatAnimationClockPrimed) {
            heatAnimationClockPrimed = true;
            return (float) heatAnimationTimeSeconds;
        }
        // Frames longer than 2 ticks are skipped entirely rather than clamped, and pausing freezes
        // the animation. Dividing by 20 ticks per second turns ticks into seconds: at 60 fps,
        // about 0.333 ticks adds 1/60 s.
        if (minecraft.isPaused() || !Float.isFinite(deltaTicks) || deltaTicks < 0.0f || deltaTicks > 2.0f) {
            return (float) heatAnimationTimeSeconds;
        }
        heatAnimationTimeSeconds += deltaTicks / 20.0;
        return (float) heatAnimationTimeSeconds;
    }

    private static void resetHeatAnimationClock() {
        heatAnimationTimeSeconds = 0.0;
        heatAnimationClockPrimed = false;
    }

    /**
     * Only the X anchor is returned. The Y anchor builds up in `heatCameraAnchorY`. When both
     * angles are non-finite, the anchor is kept as it is rather than reset.
     */
    private static float updateHeatCameraAnchor(final Minecraft minecraft, final boolean heatCameraAnchorNeeded) {
        if (minecraft.level == null || !heatCameraAnchorNeeded || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
            resetHeatCameraAnchor();
            return 0.0f;
        }

        final float yaw = minecraft.gameRenderer.mainCamera().yRot();
        final float pitch = minecraft.gameRenderer.mainCamera().xRot();
        final boolean yawFinite = Float.isFinite(yaw);
        final boolean pitchFinite = Float.isFinite(pitch);
        if (!yawFinite && !pitchFinite) {
            return (float) heatCameraAnchorX;
        }

        // Yaw and pitch are captured separately, so one finite axis can start tracking while the
        // other is invalid. On the capture frame the delta below is zero.
        if (yawFinite && !heatCameraYawCaptured) {
            heatCameraLastYaw = yaw;
            heatCameraYawCaptured = true;
        }
        if (pitchFinite && !heatCameraPitchCaptured) {
            heatCameraLastPitch = pitch;
            heatCameraPitchCaptured = true;
        }

        // The option value is read as a `Number`. A non-finite value falls back to 70 degrees.
        final Number fovOption = (Number) minecraft.options.fov().get();
        float verticalFovDegrees = fovOption.floatValue();
        if (!Float.isFinite(verticalFovDegrees)) {
            verticalFovDegrees = 70.0f;
        }
        // The height is at least 1, so a minimized window does not divide by zero.
        final float aspect = minecraft.getWindow().getWidth() / Math.max(1.0f, (float) minecraft.getWindow().getHeight());
        final double verticalFovRadians = Math.toRadians(verticalFovDegrees);
        // Horizontal FOV comes from the vertical FOV and the aspect ratio. For example, 70 degrees
        // vertical at 16:9 gives about 1.79 rad (roughly 102 degrees) horizontally.
        final double horizontalFovRadians = 2.0 * Math.atan(Math.tan(verticalFovRadians * 0.5) * aspect);

        // Shift the anchor by the camera rotation in screen units so the haze stays fixed in the world
        if (yawFinite && heatCameraYawCaptured) {
            final float yawDeltaRadians = (float) Math.toRadians(wrapDegrees(yaw - heatCameraLastYaw));
            heatCameraLastYaw = yaw;
            if (Math.abs(yawDeltaRadians) > 1.0e-6f) {
                // The anchor is measured in screen units: the full horizontal FOV spans `aspect`
                // units and the vertical FOV spans 1 unit. At 70 degrees and 16:9, one radian of
                // yaw moves the anchor about 0.995 units.
                final double screenUnitsPerRadian = aspect / Math.max(horizontalFovRadians, 1.0e-4);
                heatCameraAnchorX += yawDeltaRadians * screenUnitsPerRadian;
            }
        }

        if (pitchFinite && heatCameraPitchCaptured) {
            final float pitchDeltaRadians = (float) Math.toRadians(wrapDegrees(pitch - heatCameraLastPitch));
            heatCameraLastPitch = pitch;
            if (Math.abs(pitchDeltaRadians) > 1.0e-6f) {
                final double screenUnitsPerRadian = 1.0 / Math.max(verticalFovRadians, 1.0e-4);
                heatCameraAnchorY += pitchDeltaRadians * screenUnitsPerRadian;
            }
        }
        return (float) heatCameraAnchorX;
    }

    private static void resetHeatCameraAnchor() {
        heatCameraAnchorX = 0.0;
        heatCameraAnchorY = 0.0;
        heatCameraLastYaw = 0.0f;
        heatCameraLastPitch = 0.0f;
        heatCameraYawCaptured = false;
        heatCameraPitchCaptured = false;
    }

    /**
     * Clears both the captured and the smoothed light data, so the next frame does not smooth from
     * stale positions.
     */
    private static void resetGodRaysRuntimeState() {
        godRaysSkyModelViewCaptured = false;
        godRayCelestialAnglesCaptured = false;
        capturedGodRaySunLight = null;
        capturedGodRayMoonLight = null;
        godRaySunLightCaptured = false;
        godRayMoonLightCaptured = false;
        smoothedGodRaySunLight = null;
        smoothedGodRayMoonLight = null;
    }

    /**
     * Returns straight up, (0, 1, 0), when there is no client, level or config.
     */
    public static Vector3f currentSkyVolumetricLightDirection(final Minecraft minecraft, final ExperimentalConfig config) {
        if (minecraft == null || minecraft.level == null || config == null) {
            return new Vector3f(0.0f, 1.0f, 0.0f);
        }
        final float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        return resolveSkyVolumetricLightDirection(resolveGodRaySunAngle(minecraft, partialTick), config);
    }
}
