package com.quavolin.client.experimental.render;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.sound.PsychedelicHallucinationSoundController;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds the post chains and per-frame state as static fields, so every method assumes one caller
 * on the render thread.
 */
public final class ExperimentalPostProcessor {
    private static PostChain runtimeChain;
    private static PostChain prewarmedAfterimageChain;
    /**
     * -1 never equals a real framebuffer size, so the next size check always sees a mismatch.
     */
    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    private static PostTopology runtimeTopology;
    private static PostTopology prewarmedAfterimageTopology;
    private static int lastWorldIdentity;
    private static boolean forceRecreate = true;
    private static boolean inactiveResourcesReleased = true;
    private static final Matrix4f godRaysFrustumMatrix = new Matrix4f();
    private static final Matrix4f godRaysProjectionMatrix = new Matrix4f();
    private static final Matrix4f godRaysSkyModelViewMatrix = new Matrix4f();
    private static boolean godRaysMatricesCaptured;
    private static boolean godRaysSkyModelViewCaptured;
    private static LightScreenData smoothedGodRaySunLight;
    private static LightScreenData smoothedGodRayMoonLight;
    /**
     * Capture time in seconds for each of the 12 echo slots. A reset fills them with negative
     * infinity, which marks a slot empty.
     */
    private static final double[] psychedelicAfterimageEchoCaptureTimes = new double[12];
    private static double psychedelicAfterimageLastCaptureTime = Double.NEGATIVE_INFINITY;
    /**
     * NaN means no cycle has been seen yet, so the first update always counts as a cycle change.
     */
    private static double psychedelicAfterimageLastCycle = Double.NaN;
    private static Level psychedelicAfterimagePrewarmLevel;
    private static ExperimentalConfig psychedelicAfterimagePrewarmConfig;
    /**
     * Long.MIN_VALUE marks the nearby check as never run.
     */
    private static long psychedelicAfterimagePrewarmCheckTick = Long.MIN_VALUE;
    private static boolean psychedelicAfterimagePrewarmNearby;

    /**
     * capture() and weight() return 0 for any slot outside the arrays instead of throwing.
     */
    private record AfterimageEchoRuntime(float enabled, float[] captures, float[] weights) {
        private static AfterimageEchoRuntime inactive() {
            return new AfterimageEchoRuntime(0.0F, new float[12], new float[12]);
        }

        private float capture(int slot) {
            return slot >= 0 && slot < this.captures.length ? this.captures[slot] : 0.0F;
        }

        private float weight(int slot) {
            return slot >= 0 && slot < this.weights.length ? this.weights[slot] : 0.0F;
        }
    }

    /**
     * uvX and uvY are screen coordinates in 0..1. visible is 1 or 0. A hidden light comes back as
     * (0.5, 0.5, 0, 0).
     */
    private record LightScreenData(float uvX, float uvY, float fade, float visible) {}

    private record BlendedBiomeProfile(String biomeId, ExperimentalConfig.BiomeVisualProfile profile) {}

    /**
     * Returns null until matrices are captured. A given rendered model-view matrix is used as is,
     * and its origin is taken as the light position.
     */
    private static LightScreenData projectGodRaySkyLight(Matrix4f skyPoseMatrix, Matrix4f renderedModelViewMatrix, float alpha) {
        if (!godRaysMatricesCaptured || skyPoseMatrix == null) {
            return null;
        }

        Vector4f skyCenter = new Vector4f(0.0F, 100.0F, 0.0F, 1.0F);
        skyPoseMatrix.transform(skyCenter);
        // Maps the transformed sky height to a fade that ramps from -0.08 to 0.12. For example, y
        // = 0 gives 0.08 / 0.20 = 0.4, and y = 12 or more gives 1.
        float horizonFade = Mth.clamp((skyCenter.y() / 100.0F + 0.08F) / 0.20F, 0.0F, 1.0F);
        float alphaFade = Mth.clamp(alpha, 0.0F, 1.0F);
        if (horizonFade <= 0.0001F || alphaFade <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        Vector4f clip;
        if (renderedModelViewMatrix != null) {
            clip = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
            renderedModelViewMatrix.transform(clip);
        } else {
            Matrix4f modelViewMatrix = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
            clip = new Vector4f(0.0F, 100.0F, 0.0F, 1.0F);
            modelViewMatrix.mul(skyPoseMatrix).transform(clip);
        }
        godRaysProjectionMatrix.transform(clip);
        // A w near or below zero means the point is behind the camera, so the light is hidden
        // rather than divided into a mirrored position.
        if (clip.w() <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        float invW = 1.0F / clip.w();
        // Maps NDC -1..1 to UV 0..1. For example, clip x = 0.5 with w = 1 gives uvX = 0.75.
        float uvX = clip.x() * invW * 0.5F + 0.5F;
        float uvY = clip.y() * invW * 0.5F + 0.5F;
        float fade = computeGodRayScreenFade(uvX, uvY) * horizonFade * alphaFade;
        float visible = isGodRayLightOnScreen(uvX, uvY) ? 1.0F : 0.0F;
        return new LightScreenData(uvX, uvY, fade, visible);
    }

    private static LightScreenData computeLightScreenDataFromCapturedMatrices(float angle) {
        if (!godRaysMatricesCaptured) {
            return null;
        }

        Vector3f lightDir = computeGodRayLightDirection(angle);
        float horizonFade = computeGodRayHorizonFade(lightDir);
        if (horizonFade <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        // Prefers the captured sky model-view and falls back to the frustum matrix. The light
        // direction is scaled to the same 100-unit distance as the sky center.
        Matrix4f modelViewMatrix = godRaysSkyModelViewCaptured ? godRaysSkyModelViewMatrix : godRaysFrustumMatrix;
        Vector4f clip = new Vector4f(lightDir.x() * 100.0F, lightDir.y() * 100.0F, lightDir.z() * 100.0F, 1.0F);
        modelViewMatrix.transform(clip);
        godRaysProjectionMatrix.transform(clip);
        if (clip.w() <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        float invW = 1.0F / clip.w();
        float uvX = clip.x() * invW * 0.5F + 0.5F;
        float uvY = clip.y() * invW * 0.5F + 0.5F;
        float fade = computeGodRayScreenFade(uvX, uvY) * horizonFade;
        float visible = isGodRayLightOnScreen(uvX, uvY) ? 1.0F : 0.0F;
        return new LightScreenData(uvX, uvY, fade, visible);
    }

    /**
     * The shift can only hide a light, never show one. The fade is rebuilt from the edge fade at
     * the new position.
     */
    private static LightScreenData offsetGodRayLight(LightScreenData light, float yOffset) {
        if (light == null || Math.abs(yOffset) < 0.00001F) {
            return light;
        }

        float uvY = light.uvY + yOffset;
        float oldEdgeFade = computeGodRayScreenFade(light.uvX, light.uvY);
        float newEdgeFade = computeGodRayScreenFade(light.uvX, uvY);
        // Strip the old edge fade before applying the one for the shifted position.
        float baseFade = oldEdgeFade > 0.0001F ? light.fade / oldEdgeFade : light.fade;
        float fade = baseFade * newEdgeFade;
        float visible = light.visible > 0.5F && isGodRayLightOnScreen(light.uvX, uvY) ? 1.0F : 0.0F;
        return new LightScreenData(light.uvX, uvY, fade, visible);
    }

    /**
     * Null or hidden input is still stored, so the next visible frame starts fresh instead of
     * blending from a stale fade.
     */
    private static LightScreenData stabilizeGodRayLight(LightScreenData current, boolean moon, float deltaTicks) {
        if (current == null || current.visible <= 0.0F || current.fade <= 0.0F) {
            if (moon) {
                smoothedGodRayMoonLight = current;
            } else {
                smoothedGodRaySunLight = current;
            }
            return current;
        }

        LightScreenData previous = moon ? smoothedGodRayMoonLight : smoothedGodRaySunLight;
        if (previous == null || previous.visible <= 0.0F || previous.fade <= 0.0F) {
            if (moon) {
                smoothedGodRayMoonLight = current;
            } else {
                smoothedGodRaySunLight = current;
            }
            return current;
        }

        // The squared distance is compared with 0.16, which is a UV distance of 0.4 with no square
        // root needed.
        float dx = current.uvX - previous.uvX;
        float dy = current.uvY - previous.uvY;
        // Large jumps snap instead of being smoothed.
        if (dx * dx + dy * dy > 0.16F) {
            if (moon) {
                smoothedGodRayMoonLight = current;
            } else {
                smoothedGodRaySunLight = current;
            }
            return current;
        }

        // Only the fade is smoothed, and the position always follows the current frame. For
        // example, 1 tick gives 0.75, which is clamped to 0.60.
        float fadeFactor = Mth.clamp(deltaTicks * 0.75F, 0.15F, 0.60F);
        LightScreenData smoothed = new LightScreenData(
                current.uvX,
                current.uvY,
                Mth.lerp(fadeFactor, previous.fade, current.fade),
                current.visible);
        if (moon) {
            smoothedGodRayMoonLight = smoothed;
        } else {
            smoothedGodRaySunLight = smoothed;
        }
        return smoothed;
    }

    static float computeDayFactor(Minecraft minecraft, ExperimentalConfig config) {
        // floorMod keeps negative clock values inside 0..23999.
        long dayTime = Math.floorMod(minecraft.level.getOverworldClockTime(), 24000L);
        float normalized = dayTime / 24000.0F;
        // The phase is shifted so time 6000 gives cos(0) = 1, full day, and time 18000 gives 0.
        float shifted = (normalized - 0.25F) * ((float) Math.PI * 2.0F);
        float sun = (float) (0.5D + Math.cos(shifted) * 0.5D);
        float vanillaDay = clamp(sun, 0.0F, 1.0F);
        float eveningNight = computeEveningNightBlend(dayTime, config);
        // The evening blend can only darken the vanilla curve, never brighten it.
        return Math.min(vanillaDay, 1.0F - eveningNight);
    }

    private static float computeEveningNightBlend(long dayTime, ExperimentalConfig config) {
        if (config == null) {
            return 0.0F;
        }

        // Start is capped at 23900 so that end, which must be at least start + 100, still fits
        // within 24000.
        float start = clamp((float) config.skyNightFallStart, 0.0F, 23_900.0F);
        float end = clamp((float) config.skyNightFallEnd, start + 100.0F, 24_000.0F);
        float time = dayTime;
        if (time < start) {
            return 0.0F;
        }
        if (time < end) {
            return smoothstep(start, end, time);
        }
        // Night holds at full strength until 22000, then fades to zero by 24000.
        if (time < 22_000.0F) {
            return 1.0F;
        }
        if (time < 24_000.0F) {
            return 1.0F - smoothstep(22_000.0F, 24_000.0F, time);
        }
        return 0.0F;
    }

    private static AfterimageEchoRuntime updatePsychedelicAfterimageRuntime(
            ExperimentalConfig config,
            ExperimentalConfig.PsychedelicRefractionProfile profile,
            boolean enabled,
            double timeSeconds) {
        boolean override = profile != null && profile.afterimageOverride;
        double strength = override ? profile.afterimageStrength : config.psychedelicAfterimageStrength;
        double chanceSetting = override ? profile.afterimageChance : config.psychedelicAfterimageChance;
        double intervalSetting = override ? profile.afterimageIntervalSeconds : config.psychedelicAfterimageIntervalSeconds;
        double durationSetting = override ? profile.afterimageDurationSeconds : config.psychedelicAfterimageDurationSeconds;
        double captureIntervalSetting = override ? profile.afterimageCaptureIntervalSeconds : config.psychedelicAfterimageCaptureIntervalSeconds;
        if (!enabled || config == null || strength <= 0.0D || chanceSetting <= 0.0D) {
            resetPsychedelicAfterimageRuntimeState();
            return AfterimageEchoRuntime.inactive();
        }

        // The interval is at least 0.25 s and the duration fits inside it. For example, with a 4 s
        // interval, t = 10.5 gives cycle 2 and localTime 2.5.
        double interval = Math.max(0.25D, intervalSetting);
        float duration = clamp((float) durationSetting, 0.05F, (float) interval);
        double cycle = Math.floor(timeSeconds / interval);
        double localTime = timeSeconds - cycle * interval;
        boolean cycleChanged = Double.isNaN(psychedelicAfterimageLastCycle)
                || psychedelicAfterimageLastCycle != cycle;
        if (cycleChanged) {
            psychedelicAfterimageLastCycle = cycle;
            // A new cycle clears the last capture time, so its first active frame captures at
            // once.
            psychedelicAfterimageLastCaptureTime = Double.NEGATIVE_INFINITY;
        }
        float chance = clamp((float) chanceSetting, 0.0F, 1.0F);
        // Each cycle is deterministically allowed or skipped based on its index.
        boolean cycleAllowed = hash01(cycle + 19.73D) <= chance;
        boolean active = cycleAllowed && localTime < duration;
        // The pulse fires only on the frame where the cycle index changes. If that frame is
        // already past the duration, the cycle plays no sound.
        if (cycleChanged && active) {
            boolean soundEnabled = override
                    ? profile.afterimageSoundEnabled
                    : config.psychedelicAfterimageSoundEnabled;
            double soundVolume = override
                    ? profile.afterimageSoundVolume
                    : config.psychedelicAfterimageSoundVolume;
            double soundPan = override
                    ? profile.afterimageSoundPan
                    : config.psychedelicAfterimageSoundPan;
            double soundPitchRandom = override
                    ? profile.afterimageSoundPitchRandom
                    : config.psychedelicAfterimageSoundPitchRandom;
            PsychedelicHallucinationSoundController.playPulse(
                    config,
                    soundEnabled,
                    soundVolume,
                    soundPan,
                    soundPitchRandom,
                    cycle);
        }

        float captureInterval = clamp((float) captureIntervalSetting, 0.05F, 2.0F);
        float capture = 0.0F;
        float[] captures = new float[12];
        // Captures are spaced by the capture interval, clamped to 0.05..2 s. An infinite last time
        // means no capture has happened yet in this cycle.
        if (active
                && (Double.isInfinite(psychedelicAfterimageLastCaptureTime)
                || timeSeconds - psychedelicAfterimageLastCaptureTime >= captureInterval)) {
            int slot = findAvailablePsychedelicAfterimageEchoSlot(config, profile, timeSeconds);
            // -1 means every slot in use is still visible, so this frame skips the capture.
            if (slot >= 0) {
                psychedelicAfterimageEchoCaptureTimes[slot] = timeSeconds;
                psychedelicAfterimageLastCaptureTime = timeSeconds;
                captures[slot] = 1.0F;
                capture = 1.0F;
            }
        }

        float[] weights = computePsychedelicAfterimageEchoWeights(config, profile, timeSeconds);
        float enabledAmount = 0.0F;
        for (float weight : weights) {
            enabledAmount = Math.max(enabledAmount, weight);
        }

        // This stays enabled while any echo still has weight, so echoes fade out after the active
        // window closes.
        return new AfterimageEchoRuntime(enabledAmount > 0.0001F || capture > 0.5F ? 1.0F : 0.0F, captures, weights);
    }

    private static int findAvailablePsychedelicAfterimageEchoSlot(
            ExperimentalConfig config,
            ExperimentalConfig.PsychedelicRefractionProfile profile,
            double timeSeconds) {
        float[] weights = computePsychedelicAfterimageEchoWeights(config, profile, timeSeconds);
        boolean override = profile != null && profile.afterimageOverride;
        double echoCountSetting = override ? profile.afterimageEchoCount : config.psychedelicAfterimageEchoCount;
        // Rounded and clamped to 1..12 to match the fixed slot arrays.
        int echoCount = Mth.clamp((int) Math.round(echoCountSetting), 1, 12);
        int oldestExpiredSlot = -1;
        double oldestExpiredTime = Double.POSITIVE_INFINITY;
        for (int slot = 0; slot < echoCount; slot++) {
            double captureTime = psychedelicAfterimageEchoCaptureTimes[slot];
            // An empty slot wins straight away. Otherwise the oldest slot whose weight has faded
            // below 0.001 is reused.
            if (Double.isInfinite(captureTime) || captureTime < 0.0D) {
                return slot;
            }
            if (weights[slot] <= 0.001F && captureTime < oldestExpiredTime) {
                oldestExpiredTime = captureTime;
                oldestExpiredSlot = slot;
            }
        }
        return oldestExpiredSlot;
    }

    private static float[] computePsychedelicAfterimageEchoWeights(
            ExperimentalConfig config,
            ExperimentalConfig.PsychedelicRefractionProfile profile,
            double timeSeconds) {
        boolean override = profile != null && profile.afterimageOverride;
        double echoCountSetting = override ? profile.afterimageEchoCount : config.psychedelicAfterimageEchoCount;
        double fadeInSetting = override ? profile.afterimageFadeInSeconds : config.psychedelicAfterimageFadeInSeconds;
        double fadeOutSetting = override ? profile.afterimageFadeOutSeconds : config.psychedelicAfterimageFadeOutSeconds;
        int echoCount = Mth.clamp((int) Math.round(echoCountSetting), 1, 12);
        float fadeInSeconds = clamp((float) fadeInSetting, 0.0F, 5.0F);
        float fadeOutSeconds = clamp((float) fadeOutSetting, 0.0F, 5.0F);
        float[] weights = new float[12];
        for (int slot = 0; slot < 12; slot++) {
            // Slots at or beyond the echo count get zero weight even if they hold an old capture.
            if (slot >= echoCount || psychedelicAfterimageEchoCaptureTimes[slot] < 0.0D
                    || Double.isInfinite(psychedelicAfterimageEchoCaptureTimes[slot])) {
                continue;
            }
            float age = (float) Math.max(0.0D, timeSeconds - psychedelicAfterimageEchoCaptureTimes[slot]);
            // Both fades are measured from capture age. For example, with fade-in 0.5, fade-out 2
            // and age 0.25, the weight is 0.5 × (1 − 0.043) ≈ 0.48. A zero fade-out keeps the
            // weight at 1, so that echo never counts as expired.
            float echoFadeIn = fadeInSeconds <= 0.0001F ? 1.0F : smoothstep(0.0F, fadeInSeconds, age);
            float echoFadeOut = fadeOutSeconds <= 0.0001F ? 1.0F : 1.0F - smoothstep(0.0F, fadeOutSeconds, age);
            weights[slot] = clamp(echoFadeIn * echoFadeOut, 0.0F, 1.0F);
        }
        return weights;
    }

    private static void resetPsychedelicAfterimageRuntimeState() {
        Arrays.fill(psychedelicAfterimageEchoCaptureTimes, Double.NEGATIVE_INFINITY);
        psychedelicAfterimageLastCaptureTime = Double.NEGATIVE_INFINITY;
        psychedelicAfterimageLastCycle = Double.NaN;
        PsychedelicHallucinationSoundController.reset();
    }

    // Cheap pseudo-random value in [0, 1) derived from the input.
    private static float hash01(double value) {
        double sine = Math.sin(value * 127.1D) * 43758.5453123D;
        return (float) (sine - Math.floor(sine));
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Degenerate edges turn into a hard step at edge0.
        if (edge1 <= edge0) {
            return value < edge0 ? 0.0F : 1.0F;
        }
        float t = clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Hermite curve 3t² − 2t³. For example, t = 0.5 gives 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Falls back to plains with a default profile when there is no level or no camera entity.
     */
    private static BlendedBiomeProfile resolveBlendedBiomeProfile(ExperimentalConfig config, Minecraft minecraft) {
        if (minecraft.level == null) {
            return new BlendedBiomeProfile("minecraft:plains", WorldSkyRules.toProfile(null));
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }
        if (cameraEntity == null) {
            return new BlendedBiomeProfile("minecraft:plains", WorldSkyRules.toProfile(null));
        }

        WorldSkyRules.EnvironmentSample sample = WorldSkyRules.styledSample(config, minecraft.level, cameraEntity.position());
        ExperimentalConfig.BiomeVisualProfile blended = WorldSkyRules.toProfile(sample);
        ExperimentalConfig.BiomeVisualProfile source = WorldSkyRules.sanitizedBiomeProfile(config, minecraft.level, sample.biomeId());
        // Must follow toProfile. Ground fog and cloud settings come unblended from the biome's own
        // profile and overwrite the blended values.
        copyGroundFogProfile(source, blended);
        return new BlendedBiomeProfile(sample.biomeId(), blended);
    }

    private static void copyGroundFogProfile(ExperimentalConfig.BiomeVisualProfile source, ExperimentalConfig.BiomeVisualProfile target) {
        target.cloudLayerEnabled = source.cloudLayerEnabled;
        target.groundFogEnabled = source.groundFogEnabled;
        target.groundFogDayColor = source.groundFogDayColor;
        target.groundFogNightColor = source.groundFogNightColor;
        target.groundFogOpacity = source.groundFogOpacity;
        target.groundFogDensity = source.groundFogDensity;
        target.groundFogStartDistance = source.groundFogStartDistance;
        target.groundFogEndDistance = source.groundFogEndDistance;
        target.groundFogVerticalOffset = source.groundFogVerticalOffset;
        target.groundFogThickness = source.groundFogThickness;
        target.groundFogEdgeSoftness = source.groundFogEdgeSoftness;
        target.groundFogHeightFollowDelay = source.groundFogHeightFollowDelay;
        target.groundFogHeightLagStrength = source.groundFogHeightLagStrength;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Result lies in [-180, 180). For example, 190 becomes -170, and -540 becomes -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void closeRuntimeChain() {
        if (runtimeChain != null) {
            runtimeChain.close();
            runtimeChain = null;
        }
        // The topology is cleared even when no chain exists, so the next build never reuses stale
        // layout data.
        runtimeTopology = null;
    }

    private static void closePrewarmedAfterimageChain() {
        if (prewarmedAfterimageChain != null) {
            prewarmedAfterimageChain.close();
            prewarmedAfterimageChain = null;
        }
        prewarmedAfterimageTopology = null;
    }

    private static void resetPsychedelicAfterimagePrewarmDetection() {
        psychedelicAfterimagePrewarmLevel = null;
        psychedelicAfterimagePrewarmConfig = null;
        psychedelicAfterimagePrewarmCheckTick = Long.MIN_VALUE;
        psychedelicAfterimagePrewarmNearby = false;
    }

    private static void releaseInactiveRuntimeResources() {
        // The flag makes repeated calls cheap. It is set only after every reset, so the release
        // runs once per inactive period.
        if (inactiveResourcesReleased) {
            return;
        }

        closeRuntimeChain();
        closePrewarmedAfterimageChain();
        closeAdaptivePaletteReadbackBuffer();
        SkyLightOcclusionRenderer.shutdown();
        runtimeChainWidth = -1;
        runtimeChainHeight = -1;
        lastWorldIdentity = 0;
        // Together with the -1 sizes, this forces a full chain rebuild the next time the effects
        // activate.
        forceRecreate = true;
        resetHeatAnimationClock();
        resetHeatCameraAnchor();
        resetBiomeTransitionState();
        resetGodRaysRuntimeState();
        resetDepthOfFieldRuntimeState();
        resetGroundFogHeightRuntimeState();
        resetMotionBlurRuntimeState();
        resetPsychedelicAfterimageRuntimeState();
        resetPsychedelicAfterimagePrewarmDetection();
        resetSkyVolumetricRuntimeState();
        resetAdaptivePaletteRuntimeState();
        resetVignetteRuntimeState();
        inactiveResourcesReleased = true;
    }
}
