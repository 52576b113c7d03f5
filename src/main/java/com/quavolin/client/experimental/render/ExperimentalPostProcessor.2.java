package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import com.quavolin.client.render.PostProcessingSupport;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;

/**
 * Holds all runtime state for the experimental post chain in static fields, so it is meant for the
 * render thread only. renderIfEnabled runs once per frame, and the capture methods feed it sky
 * data taken earlier in the same frame.
 */
public final class ExperimentalPostProcessor {

    private static PostChain runtimeChain;
    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    /**
     * Compared against System.identityHashCode of the current level. A change counts as a new
     * world and resets the chain and all temporal state.
     */
    private static int lastWorldIdentity = 0;
    /**
     * Starts true so that the first active frame always builds the chain.
     */
    private static boolean forceRecreate = true;
    private static boolean compatibilityDisabled = false;
    private static String compatibilityMessage = null;
    /**
     * Starts true because nothing is allocated yet. renderIfEnabled clears it once it runs with a
     * level and the config enabled.
     */
    private static boolean inactiveResourcesReleased = true;
    private static double heatCameraAnchorY;
    private static final Matrix4f godRaysSkyModelViewMatrix = new Matrix4f();
    private static boolean godRaysSkyModelViewCaptured = false;
    private static float capturedGodRaySunAngle = 0.0f;
    private static float capturedGodRayMoonAngle = 0.0f;
    private static boolean godRayCelestialAnglesCaptured = false;
    private static LightScreenData capturedGodRaySunLight = null;
    private static LightScreenData capturedGodRayMoonLight = null;
    private static boolean godRaySunLightCaptured = false;
    private static boolean godRayMoonLightCaptured = false;
    /**
     * Screen-centre UV (0.5, 0.5) with zero fade and visibility. Used whenever no sun or moon
     * projection is needed this frame.
     */
    private static final LightScreenData INACTIVE_LIGHT_SCREEN_DATA = new LightScreenData(0.5f, 0.5f, 0.0f, 0.0f);
    private static float depthOfFieldCurrentFade = 0.0f;
    private static boolean depthOfFieldFocusCaptured;
    private static float motionBlurCurrentX = 0.0f;
    private static float motionBlurCurrentY = 0.0f;
    private static boolean motionBlurCameraCaptured = false;
    private static boolean motionBlurHistoryReady = false;
    private static int psychedelicAfterimageCaptureMask = 0;

    private record AdaptivePaletteRuntime(boolean ready, int colorCount, float[][] colors) {}

    private record AdaptivePaletteReadbackRequest(int slotIndex, long requestNanos) {}

    private record VignetteRuntime(float darkness, float worldBorder) {
        private static VignetteRuntime inactive() {
            return new VignetteRuntime(0.0f, 0.0f);
        }
    }

    private record RefractionBiomeBlend(float heat, float layeredAtmosphere, float cold, float chromatic,
        float psychedelic) {}

    private record DepthOfFieldRuntime(float focusDistance, float fade) {
        private static DepthOfFieldRuntime inactive() {
            return new DepthOfFieldRuntime(0.0f, 0.0f);
        }
    }

    private record MotionBlurRuntime(float vectorX, float vectorY) {
        private static MotionBlurRuntime inactive() {
            return new MotionBlurRuntime(0.0f, 0.0f);
        }
    }

    /**
     * Non-finite angles, or no feature needing them, clear both captured flags. A null matrix
     * leaves the previously stored matrix and its flag as they were, while the angles are still
     * stored.
     */
    public static void captureGodRayCelestialAngles(Matrix4f modelViewMatrix, float sunAngle, float moonAngle) {
        if (!needsCelestialAngles()
            || !Float.isFinite(sunAngle)
            || !Float.isFinite(moonAngle)) {
            godRaysSkyModelViewCaptured = false;
            godRayCelestialAnglesCaptured = false;
            return;
        }
        if (modelViewMatrix != null) {
            godRaysSkyModelViewMatrix.set(modelViewMatrix);
            godRaysSkyModelViewCaptured = true;
        }
        capturedGodRaySunAngle = sunAngle;
        capturedGodRayMoonAngle = moonAngle;
        godRayCelestialAnglesCaptured = true;
    }

    /**
     * The captured flag is true only when the projection returned data. Otherwise renderIfEnabled
     * computes the sun position itself.
     */
    public static void captureGodRaySunLight(
        Matrix4f skyPoseMatrix,
        Matrix4f renderedModelViewMatrix,
        float alpha
    ) {
        if (!needsSunProjection()) {
            capturedGodRaySunLight = null;
            godRaySunLightCaptured = false;
            return;
        }
        capturedGodRaySunLight = projectGodRaySkyLight(
            skyPoseMatrix,
            renderedModelViewMatrix,
            alpha
        );
        godRaySunLightCaptured = capturedGodRaySunLight != null;
    }

    /**
     * The moon projection passes no rendered model-view matrix, unlike the sun.
     */
    public static void captureGodRayMoonLight(
        Matrix4f skyPoseMatrix,
        float alpha
    ) {
        if (!needsMoonProjection()) {
            capturedGodRayMoonLight = null;
            godRayMoonLightCaptured = false;
            return;
        }
        capturedGodRayMoonLight = projectGodRaySkyLight(
            skyPoseMatrix,
            null,
            alpha
        );
        godRayMoonLightCaptured = capturedGodRayMoonLight != null;
    }

    /**
     * True if god rays, sky volumetric rays (only where the occlusion renderer is supported) or
     * the lens flare projection are on. All of these need the overworld with the config enabled.
     */
    private static boolean needsCelestialMatrices() {
        ExperimentalConfig config = activeOverworldConfig();
        return config != null
            && (config.godRaysEnabled
            || (SkyLightOcclusionRenderer.isSupported() && config.skyVolumetricRaysEnabled)
            || lensFlareProjectionEnabled(config));
    }

    private static boolean needsCelestialAngles() {
        return needsCelestialMatrices();
    }

    /**
     * The sun is needed by god rays and the lens flare. The moon at 151 is needed by god rays
     * only.
     */
    private static boolean needsSunProjection() {
        ExperimentalConfig config = activeOverworldConfig();
        return config != null && (config.godRaysEnabled || lensFlareProjectionEnabled(config));
    }

    private static boolean needsMoonProjection() {
        ExperimentalConfig config = activeOverworldConfig();
        return config != null && config.godRaysEnabled;
    }

    /**
     * Returns null without a level, outside the overworld, or when the config is missing or
     * disabled. Callers treat null as "nothing to capture".
     */
    private static ExperimentalConfig activeOverworldConfig() {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return minecraft.level != null
            && minecraft.level.dimension() == Level.OVERWORLD
            && config != null
            && config.enabled
            ? config
            : null;
    }

    /**
     * All four settings must hold, so a zero intensity or strength turns the projection off even
     * when both toggles are on.
     */
    private static boolean lensFlareProjectionEnabled(ExperimentalConfig config) {
        return config.worldAmbienceImportEnabled
            && config.worldAmbienceLensFlareEnabled
            && config.worldAmbienceImportIntensity > 0.0D
            && config.worldAmbienceLensFlareStrength > 0.0D;
    }

    /**
     * The world-border warning is computed only with both a level and a camera entity, otherwise
     * it is 0. The final choice, which also weighs whether a runtime chain currently exists, is
     * left to VignettePolicy.
     */
    public static boolean suppressesVanillaVignette(Entity cameraEntity) {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean shineControlsVignette = minecraft.level != null
            && ShineMasterToggle.enabled()
            && config.enabled
            && ShineInteropApi.isFeatureAllowed(ShineFeatures.VIGNETTE)
            && ShineCompatibilityApi.firstBlockReason(ShineSystem.EXPERIMENTAL_POST).isEmpty();
        float worldBorderWarning = minecraft.level != null && cameraEntity != null
            ? computeWorldBorderVignette(minecraft.level.getWorldBorder(), cameraEntity)
            : 0.0f;
        return VignettePolicy.suppressVanilla(
            shineControlsVignette,
            config.vignetteEnabled,
            runtimeChain != null,
            worldBorderWarning);
    }

    public static void renderIfEnabled() {
        if (shouldSkipForCompatibility()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (minecraft.level == null || !config.enabled) {
            releaseInactiveRuntimeResources();
            return;
        }
        // Marks resources as held, so the next frame without a level or with the config disabled
        // releases them again.
        inactiveResourcesReleased = false;

        RenderTarget mainTarget = minecraft.gameRenderer.mainRenderTarget();
        // Returns before the size bookkeeping below, so a zero-sized target never becomes the
        // recorded chain size.
        if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) {
            return;
        }
        BlockPos currentCameraPos = currentCameraBlockPosition(minecraft);
        String currentCameraBiomeId = biomeIdAt(minecraft.level, currentCameraPos);
        boolean surfaceDistortionCaveContext =
            currentCameraPos != null && FogFxProfileResolver.isCaveContext(minecraft.level, currentCameraPos);
        boolean genericDistortionCaveContext = surfaceDistortionCaveContext
            && FogFxProfileResolver.isGenericCaveContext(minecraft.level, currentCameraPos, config);
        ExperimentalConfig.PsychedelicRefractionProfile currentPsychedelicProfile =
            config.psychedelicRefractionBiomes == null
                ? null
                : config.psychedelicRefractionBiomes.get(currentCameraBiomeId);
        boolean psychedelicRefractionAllowed =
            isPsychedelicRefractionAllowed(config, currentCameraBiomeId, genericDistortionCaveContext);
        // A per-biome afterimage override takes precedence over the global afterimage setting.
        boolean psychedelicAfterimageEnabledForBiome =
            currentPsychedelicProfile != null && currentPsychedelicProfile.afterimageOverride
                ? currentPsychedelicProfile.afterimageEnabled
                : config.psychedelicAfterimageEnabled;
        boolean psychedelicAfterimageEligible =
            psychedelicAfterimageEnabledForBiome && psychedelicRefractionAllowed;
        int worldIdentity = System.identityHashCode(minecraft.level);
        boolean worldChanged = worldIdentity != lastWorldIdentity;
        // A resize or a new world forces the chain to be rebuilt and clears all temporal state.
        // The heat clock and camera anchor reset only on a world change, so a resize keeps the
        // heat animation continuous.
        if (mainTarget.width != runtimeChainWidth || mainTarget.height != runtimeChainHeight || worldChanged) {
            runtimeChainWidth = mainTarget.width;
            runtimeChainHeight = mainTarget.height;
            lastWorldIdentity = worldIdentity;
            forceRecreate = true;
            if (worldChanged) {
                resetHeatAnimationClock();
                resetHeatCameraAnchor();
            }
            resetBiomeTransitionState();
            resetGodRaysRuntimeState();
            resetDepthOfFieldRuntimeState();
            resetGroundFogHeightRuntimeState();
            resetMotionBlurRuntimeState();
            resetPsychedelicAfterimageRuntimeState();
            resetSkyVolumetricRuntimeState();
            resetAdaptivePaletteRuntimeState();
            resetVignetteRuntimeState();
        }

        PostTopology topology = PostTopology.from(config, psychedelicAfterimageEligible);
        PostChain chain = ensureRuntimeChain(mainTarget.width, mainTarget.height, topology);
        // No chain means nothing to draw this frame. The reset flags above stay in effect for the
        // next attempt.
        if (chain == null) {
            return;
        }
        // While the live topology has no afterimage pass, a chain built with afterimage enabled
        // can be kept ready. It is closed in generic caves, when prewarming is not wanted, or once
        // the live chain already includes afterimages.
        if (topology.afterimage()
            || genericDistortionCaveContext
            || !shouldPrewarmPsychedelicAfterimages(minecraft, config)) {
            closePrewarmedAfterimageChain();
        } else {
            prewarmAfterimageChain(
                mainTarget.width,
                mainTarget.height,
                PostTopology.from(config, true));
        }

        DimensionParams dimensionParams = resolveDimensionParams(config, minecraft.level.dimension());
        BlendedBiomeProfile blendedProfile = resolveBlendedBiomeProfile(config, minecraft);
        float deltaTicks = minecraft.getDeltaTracker().getGameTimeDeltaTicks();
        BiomeVisualRuntimeProfile biomeProfile = updateBiomeProfileTransition(
            blendedProfile.profile(),
            blendedProfile.biomeId(),
            config,
            deltaTicks);
        ColorGradeRuntimeProfile colorGradeProfile = updateColorGradeProfile(config, minecraft, dimensionParams, deltaTicks);
        float groundFogHeightLagOffset = updateGroundFogHeightLag(minecraft, biomeProfile, deltaTicks);
        // Ticks to seconds at 20 ticks per second, capped so a stall cannot jump the animations.
        // For example, 1 tick gives 0.05 s, and 10 ticks give 0.5 s, capped to 0.25 s.
        float frameDeltaSeconds = Mth.clamp(deltaTicks / 20.0f, 0.0f, 0.25f);
        AdaptivePaletteRuntime adaptivePaletteRuntime = updateAdaptivePaletteRuntime(config, dimensionParams, frameDeltaSeconds);
        VignetteRuntime vignetteRuntime = updateVignetteRuntime(minecraft, config, deltaTicks);
        float dayFactor = computeDayFactor(minecraft, config);
        float rainFactor = minecraft.level.isRaining() ? 1.0f : 0.0f;
        // Rain scales twilight by 1 - 0.85, leaving 15% of it while raining.
        float twilightFactor = WorldSkyRules.twilightBlend(minecraft.level.getOverworldClockTime())
            * (1.0f - rainFactor * 0.85f);
        // Day fraction in [0, 1). For example, game time 30000 gives 6000 / 24000 = 0.25.
        float time = (minecraft.level.getGameTime() % 24000L) / 24000.0f;
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float timeInSeconds = updateHeatAnimationClock(minecraft);
        boolean heatDistortionAllowed =
            isHeatDistortionAllowed(minecraft.level, config, currentCameraBiomeId, surfaceDistortionCaveContext);
        boolean layeredAtmosphereAllowed =
            isLayeredAtmosphereAllowed(config, currentCameraBiomeId, surfaceDistortionCaveContext);
        boolean coldRefractionAllowed =
            isColdRefractionAllowed(config, currentCameraBiomeId, surfaceDistortionCaveContext);
        boolean chromaticRefractionAllowed =
            isChromaticRefractionAllowed(config, currentCameraBiomeId, surfaceDistortionCaveContext);
        RefractionBiomeBlend refractionBiomeBlend = updateRefractionBiomeBlend(
            config,
            deltaTicks,
            heatDistortionAllowed,
            layeredAtmosphereAllowed,
            coldRefractionAllowed,
            chromaticRefractionAllowed,
            psychedelicRefractionAllowed);
        float layeredAtmosphereAmount = config.layeredAtmosphereEnabled && !surfaceDistortionCaveContext
            ? refractionBiomeBlend.layeredAtmosphere()
            : 0.0f;
        float heatDistortionAmount = surfaceDistortionCaveContext ? 0.0f : refractionBiomeBlend.heat();
        // Unless told to combine them, layered atmosphere crowds out classic heat. For example, a
        // layered amount of 0.75 leaves 25% of the heat distortion.
        if (config.layeredAtmosphereEnabled && !config.layeredAtmosphereCombineClassicHeat) {
            heatDistortionAmount *= 1.0f - layeredAtmosphereAmount;
        }
        float coldRefractionAmount = surfaceDistortionCaveContext ? 0.0f : refractionBiomeBlend.cold();
        float chromaticRefractionAmount = surfaceDistortionCaveContext ? 0.0f : refractionBiomeBlend.chromatic();
        // Psychedelic refraction is cut only in generic caves, whereas the other distortions are
        // cut in any cave context.
        float psychedelicRefractionAmount = genericDistortionCaveContext
            ? 0.0f
            : refractionBiomeBlend.psychedelic();
        float chromaticEndFlashAmount = computeChromaticEndFlashAmount(
            minecraft,
            config,
            chromaticRefractionAmount > 0.0001f,
            partialTick);
        // The 0.0001 threshold treats near-zero blend leftovers as off, so the anchor is not held
        // for an effect that is fading out.
        boolean heatCameraAnchorNeeded =
            (config.heatHazeEnabled && heatDistortionAmount > 0.0001f)
                || layeredAtmosphereAmount > 0.0001f
                || (config.coldRefractionEnabled && coldRefractionAmount > 0.0001f)
                || (config.chromaticRefractionEnabled && chromaticRefractionAmount > 0.0001f)
                || ((config.psychedelicRefractionEnabled || psychedelicAfterimageEnabledForBiome)
                && psychedelicRefractionAmount > 0.0001f);
        float heatCameraAnchor = updateHeatCameraAnchor(minecraft, heatCameraAnchorNeeded);
        // This local shadows the static field of the same name, hence the qualified read. It is
        // taken after updateHeatCameraAnchor has run.
        float heatCameraAnchorY = (float) ExperimentalPostProcessor.heatCameraAnchorY;
        float farPlane = currentCameraFarPlane(minecraft);
        DepthOfFieldRuntime depthOfFieldRuntime = DepthOfFieldRuntime.inactive();
        if (config.depthOfFieldEnabled && config.depthOfFieldIntensity > 0.0D) {
            depthOfFieldRuntime = updateDepthOfFieldRuntime(
                config,
                resolveDepthOfFieldHitFocusDistance(minecraft, farPlane),
                deltaTicks);
        } else if (depthOfFieldFocusCaptured || depthOfFieldCurrentFade > 0.0f) {
            resetDepthOfFieldRuntimeState();
        }
        MotionBlurRuntime motionBlurRuntime = MotionBlurRuntime.inactive();
        if (config.motionBlurEnabled && config.motionBlurStrength > 0.0D) {
            motionBlurRuntime = updateMotionBlurRuntime(minecraft, config, deltaTicks);
        } else if (motionBlurCameraCaptured
            || motionBlurCurrentX != 0.0f
            || motionBlurCurrentY != 0.0f) {
            resetMotionBlurRuntimeState();
        }
        float underwaterFlag = minecraft.gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER ? 1.0f : 0.0f;
        // Projections run only when dimensionId is 0.
        boolean godRayProjectionEnabled = config.godRaysEnabled && dimensionParams.dimensionId == 0.0f;
        boolean lensFlareProjectionEnabled = dimensionParams.dimensionId == 0.0f
            && lensFlareProjectionEnabled(config);
        boolean sunProjectionNeeded = godRayProjectionEnabled || lensFlareProjectionEnabled;
        // Sky volumetric rays need the sun angle even when nothing is projected. Otherwise the
        // angle stays 0.
        boolean sunAngleNeeded = sunProjectionNeeded || topology.skyVolumetric();
        float sunAngle = sunAngleNeeded ? resolveGodRaySunAngle(minecraft, partialTick) : 0.0f;
        LightScreenData sunLight = INACTIVE_LIGHT_SCREEN_DATA;
        LightScreenData moonLight = INACTIVE_LIGHT_SCREEN_DATA;
        float sunOcclusionVisibility = 0.0f;
        if (sunProjectionNeeded) {
            // Sky-pass captures are preferred over recomputing the position here. The
            // line-of-sight test uses this raw position, while the uniforms get the offset,
            // stabilized one.
            LightScreenData rawSunLight = godRaySunLightCaptured
                ? capturedGodRaySunLight
                : computeLightScreenData(minecraft, sunAngle, partialTick);
            sunLight = stabilizeGodRayLight(
                offsetGodRayLight(rawSunLight, (float) config.godRaysSourceYOffset),
                false,
                deltaTicks);
            if (godRayProjectionEnabled) {
                sunOcclusionVisibility = hasProjectedSunLineOfSight(minecraft, rawSunLight, farPlane) ? 1.0f : 0.0f;
                float moonAngle = resolveGodRayMoonAngle(minecraft, partialTick, sunAngle);
                LightScreenData rawMoonLight = godRayMoonLightCaptured
                    ? capturedGodRayMoonLight
                    : computeLightScreenData(minecraft, moonAngle, partialTick);
                moonLight = stabilizeGodRayLight(
                    offsetGodRayLight(rawMoonLight, (float) config.godRaysSourceYOffset),
                    true,
                    deltaTicks);
            }
        }
        HeatShimmerRuntime shimmerRuntime = updateHeatShimmerRuntime(minecraft, config, dimensionParams, heatDistortionAmount > 0.0001f);
        // Cleared before uniforms and the chain run, so no capture bits carry over from the
        // previous frame.
        psychedelicAfterimageCaptureMask = 0;

        // Try-with-resources closes the upload batch even if applyUniforms throws.
        try (PostProcessingSupport.UniformUploadBatch ignored = PostProcessingSupport.beginUniformUploads()) {
            applyUniforms(chain, topology, config, dimensionParams, biomeProfile, colorGradeProfile, shimmerRuntime, heatDistortionAmount, layeredAtmosphereAmount,
                coldRefractionAmount, chromaticRefractionAmount, psychedelicRefractionAmount,
                chromaticEndFlashAmount,
                dayFactor, twilightFactor, rainFactor, time, timeInSeconds, frameDeltaSeconds,
                heatCameraAnchor, heatCameraAnchorY, farPlane, depthOfFieldRuntime.focusDistance, depthOfFieldRuntime.fade,
                motionBlurRuntime,
                adaptivePaletteRuntime,
                vignetteRuntime,
                underwaterFlag, sunAngle, sunLight, sunOcclusionVisibility, moonLight, blendedProfile.biomeId(), groundFogHeightLagOffset);
        }
        ShineFpsDiagnostics.recordActiveRenderTargets("Experimental post", topology.internalTargetCount());
        // The readback request is prepared before the chain runs so processChain knows a readback
        // follows. Submitting afterwards receives the same request, which may be null.
        AdaptivePaletteReadbackRequest paletteReadback = prepareAdaptivePaletteReadback(config);
        processChain(chain, mainTarget, topology, paletteReadback != null);
        submitAdaptivePaletteReadback(chain, paletteReadback);
        // Set only after the chain has run, so the next frame knows a history frame exists. It is
        // false while motion blur is off.
        motionBlurHistoryReady =
            config.motionBlurEnabled && config.motionBlurStrength > 0.0;
    }

    /**
     * Logs once per distinct block reason and releases resources when first blocked or when the
     * reason changes. Clearing is logged once when the blockers disappear.
     */
    private static boolean shouldSkipForCompatibility() {
        Optional<String> reason = ShineCompatibilityApi.firstBlockReason(ShineSystem.EXPERIMENTAL_POST);
        if (reason.isEmpty()) {
            if (compatibilityDisabled) {
                BloomMod.LOGGER.info("Shine experimental post-processing re-enabled: compatibility blockers cleared.");
                compatibilityDisabled = false;
                compatibilityMessage = null;
            }
            return false;
        }
        String message = "Shine experimental post-processing disabled: " + reason.get();
        if (!compatibilityDisabled || !Objects.equals(message, compatibilityMessage)) {
            BloomMod.LOGGER.info(message);
            compatibilityDisabled = true;
            compatibilityMessage = message;
            releaseInactiveRuntimeResources();
        }
        return true;
    }

    private record DimensionParams(
        float saturationMultiplier,
        float warmthOffset,
        float heatMultiplier,
        float dimensionId
    ) {}

    private record BlendedBiomeProfile(String biomeId, ExperimentalConfig.BiomeVisualProfile profile) {}

    private record HeatShimmerRuntime(float intensity, float speed, float minDistance, float maxDistance) {}

    /**
     * Screen-space UV of a sky light plus its fade and visibility factors.
     */
    private record LightScreenData(
        float uvX,
        float uvY,
        float fade,
        float visible
    ) {
    }
}
