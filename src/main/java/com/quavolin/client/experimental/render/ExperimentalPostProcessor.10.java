package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Vector3f;

public final class ExperimentalPostProcessor {
    private static BiomeVisualRuntimeProfile smoothedBiomeProfile = null;
    private static String smoothedBiomeId = "minecraft:plains";
    private static boolean refractionBiomeBlendPrimed = false;
    private static float heatBiomeBlend = 0.0F;
    private static float layeredAtmosphereBiomeBlend = 0.0F;
    private static float coldRefractionBiomeBlend = 0.0F;
    private static float chromaticRefractionBiomeBlend = 0.0F;
    private static float psychedelicRefractionBiomeBlend = 0.0F;
    private static ColorGradeRuntimeProfile smoothedColorGradeProfile = null;
    private static final ColorGradeRuntimeProfile colorGradeBlendTarget = new ColorGradeRuntimeProfile();
    private static final ColorGradeAccumulator colorGradeAccumulator = new ColorGradeAccumulator();
    private static final Map<String, ColorGradeRuntimeProfile> colorGradeProfileCache = new HashMap<>();
    private static ExperimentalConfig colorGradeProfileCacheConfig = null;
    private static DimensionParams colorGradeProfileCacheDimension = null;
    private static long colorGradeProfileCacheVersion = Long.MIN_VALUE;

    private static float capturedGodRaySunAngle = 0.0F;
    private static float capturedGodRayMoonAngle = 0.0F;
    private static Vec3 skyVolumetricPreviousCameraPosition = null;
    private static Vec3 skyVolumetricLatticeAnchor = null;
    private static boolean godRayCelestialAnglesCaptured = false;

    private static final Vector3f skyVolumetricPreviousForward = new Vector3f(0.0F, 0.0F, 1.0F);
    private static final Vector3f skyVolumetricPreviousUp = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f skyVolumetricPreviousLeft = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f skyVolumetricPreviousLightDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private static boolean skyVolumetricPreviousLightDirectionValid = false;
    private static boolean skyVolumetricPreviousLightBasisUsesZ = false;
    private static boolean skyVolumetricPreviousLightBasisValid = false;
    private static float skyVolumetricPreviousTanHalfFov = 1.0F;
    private static float skyVolumetricPreviousAspect = 1.7777778F;
    private static float skyVolumetricPreviousNearPlane = 0.05F;
    private static float skyVolumetricPreviousFarPlane = 128.0F;
    private static boolean skyVolumetricHistoryValid = false;
    private static boolean skyVolumetricPreviouslyEnabled = false;
    private static float skyVolumetricPreviousVolumeDistance = Float.NaN;
    private static int skyVolumetricPreviousSampleCount = -1;
    private static int skyVolumetricFrameIndex = 0;

    private record DimensionParams(
            float saturationMultiplier,
            float warmthOffset,
            float heatMultiplier,
            float dimensionId
    ) {
    }

    private record RefractionBiomeBlend(
            float heat,
            float layeredAtmosphere,
            float cold,
            float chromatic,
            float psychedelic
    ) {
    }

    /**
     * uv is the light's 0..1 screen position and may lie outside 0..1 inside the fade margin. fade
     * runs 0..1 and visible is 0 or 1.
     */
    private record LightScreenData(float uvX, float uvY, float fade, float visible) {
    }

    private static Vector3f resolveSkyVolumetricLightDirection(float sunAngle, ExperimentalConfig config) {
        Vector3f sunDir = new Vector3f(
                -(float) Math.sin(sunAngle),
                (float) Math.cos(sunAngle),
                0.0F
        );
        float elevation = sunDir.y;
        // A sun below the horizon is flipped to the opposite point, so sunRayDirection always has
        // y >= 0 and points at whichever body is above the horizon.
        float pointSign = elevation >= 0.0F ? 1.0F : -1.0F;
        Vector3f sunRayDirection = new Vector3f(sunDir).mul(pointSign).normalize();

        // Near the horizon the broad sky direction leans upward; the sky threshold
        // adds a further upward bias before the source mode picks a direction.
        float horizon = Mth.clamp(Math.abs(elevation) / 0.25F, 0.0F, 1.0F);
        // Smoothstep of |elevation| / 0.25. For example, elevation 0.125 gives 0.5 and 0.5. At the
        // horizon this is 0, so augmentedSky becomes straight up (0, 1, 0).
        horizon = horizon * horizon * (3.0F - 2.0F * horizon);
        Vector3f augmentedSky = new Vector3f(
                sunDir.x * pointSign * horizon,
                Math.abs(elevation) + (1.0F - horizon),
                0.0F
        );
        // Maps the config value onto 0.30..2.50. A value of 0 gives 0.30, 0.5 gives 1.40 and 1
        // gives 2.50. The value is not clamped, so values outside 0..1 extrapolate.
        float skyThreshold = Mth.lerp(
                (float) config.skyVolumetricRaysSkyThreshold,
                0.30F,
                2.50F
        );
        augmentedSky.add(0.0F, skyThreshold, 0.0F).normalize();

        // Mode 0 uses the pure sun ray and mode 2 blends by skyVolumetricRaysSourceBlend. Every
        // other value, including 1, uses the augmented sky direction.
        return switch (config.skyVolumetricRaysSourceMode) {
            case 0 -> sunRayDirection;
            case 2 -> new Vector3f(sunRayDirection)
                    .lerp(augmentedSky, (float) config.skyVolumetricRaysSourceBlend)
                    .normalize();
            default -> augmentedSky;
        };
    }

    private static float resolveSkyVolumetricSkyExposure(Minecraft mc) {
        if (mc == null || mc.level == null || mc.gameRenderer == null) {
            return 0.0F;
        }

        BlockPos origin = mc.gameRenderer.mainCamera().blockPosition();
        int center = mc.level.getBrightness(LightLayer.SKY, origin);
        int east = mc.level.getBrightness(LightLayer.SKY, origin.offset(4, 1, 0));
        int west = mc.level.getBrightness(LightLayer.SKY, origin.offset(-4, 1, 0));
        int south = mc.level.getBrightness(LightLayer.SKY, origin.offset(0, 1, 4));
        int north = mc.level.getBrightness(LightLayer.SKY, origin.offset(0, 1, -4));
        // The center counts twice and each neighbour is sampled 4 blocks away and one block up, so
        // the weights total 6. For example, center 15 with all four neighbours at 0 gives 30 / 6 =
        // 5, which is about 0.33 exposure.
        float weightedSkyLight = (center * 2.0F + east + west + south + north) / 6.0F;
        return Mth.clamp(weightedSkyLight / 15.0F, 0.0F, 1.0F);
    }

    private static float wrapSkyVolumetricCoordinate(double coordinate) {
        // Java % keeps the sign of the dividend, so -1 stays -1 until the fix below turns it into
        // 4095. The result lies in [0, 4096), which keeps fractional precision after the cast to
        // float at large world coordinates.
        double wrapped = coordinate % 4096.0D;
        if (wrapped < 0.0D) {
            wrapped += 4096.0D;
        }
        return (float) wrapped;
    }

    /**
     * Restores every sky volumetric field to its field initializer. Keep the two in step when
     * adding state.
     */
    private static void resetSkyVolumetricRuntimeState() {
        skyVolumetricPreviousCameraPosition = null;
        skyVolumetricLatticeAnchor = null;
        skyVolumetricPreviousForward.set(0.0F, 0.0F, 1.0F);
        skyVolumetricPreviousUp.set(0.0F, 1.0F, 0.0F);
        skyVolumetricPreviousLeft.set(1.0F, 0.0F, 0.0F);
        skyVolumetricPreviousLightDirection.set(0.0F, 1.0F, 0.0F);
        skyVolumetricPreviousLightDirectionValid = false;
        skyVolumetricPreviousLightBasisUsesZ = false;
        skyVolumetricPreviousLightBasisValid = false;
        skyVolumetricPreviousTanHalfFov = 1.0F;
        skyVolumetricPreviousAspect = 1.7777778F;
        skyVolumetricPreviousNearPlane = 0.05F;
        skyVolumetricPreviousFarPlane = 128.0F;
        skyVolumetricHistoryValid = false;
        skyVolumetricPreviouslyEnabled = false;
        skyVolumetricPreviousVolumeDistance = Float.NaN;
        skyVolumetricPreviousSampleCount = -1;
        skyVolumetricFrameIndex = 0;
    }

    private static ColorGradeRuntimeProfile updateColorGradeProfile(
            ExperimentalConfig config,
            Minecraft mc,
            DimensionParams dimParams,
            float deltaTicks
    ) {
        // The returned target is the shared static colorGradeBlendTarget, which is overwritten on
        // every call. The smoothed profile therefore has to copy values from it with setFrom and
        // never keep the reference.
        ColorGradeRuntimeProfile target = resolveBlendedColorGrade(config, mc, dimParams);

        // The first update after a reset copies the target instead of fading in from defaults.
        if (smoothedColorGradeProfile == null) {
            smoothedColorGradeProfile = new ColorGradeRuntimeProfile();
            smoothedColorGradeProfile.setFrom(target);
            return smoothedColorGradeProfile;
        }

        // Speed is clamped to 0.02..2 and the step per update is deltaTicks * speed * 0.12. At
        // speed 1 and one tick, 12% of the remaining gap is closed. At speed 2 any deltaTicks
        // above about 4.17 snaps straight to the target.
        float speed = clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
        float lerpFactor = clamp(deltaTicks * speed * 0.12F, 0.0F, 1.0F);
        smoothedColorGradeProfile.lerpInPlace(target, lerpFactor);
        // Snap once close so the lerp, which only approaches the target, actually settles.
        if (smoothedColorGradeProfile.closeTo(target)) {
            smoothedColorGradeProfile.setFrom(target);
        }
        return smoothedColorGradeProfile;
    }

    private static ColorGradeRuntimeProfile resolveBlendedColorGrade(
            ExperimentalConfig config,
            Minecraft mc,
            DimensionParams dimParams
    ) {
        Entity camera = mc.getCameraEntity();
        if (camera == null) {
            camera = mc.player;
        }
        if (mc.level == null || camera == null) {
            colorGradeBlendTarget.setFrom(cachedColorGrade(config, "minecraft:plains", dimParams));
            return colorGradeBlendTarget;
        }

        WorldSkyRules.BiomeBlend blend = WorldSkyRules.biomeBlend(config, mc.level, camera.position());
        if (blend.size() == 0) {
            colorGradeBlendTarget.setFrom(cachedColorGrade(config, "minecraft:plains", dimParams));
            return colorGradeBlendTarget;
        }
        colorGradeAccumulator.reset();
        for (int i = 0; i < blend.size(); i++) {
            colorGradeAccumulator.add(
                    cachedColorGrade(config, blend.biomeId(i), dimParams),
                    blend.weight(i)
            );
        }
        colorGradeAccumulator.finishInto(colorGradeBlendTarget);
        return colorGradeBlendTarget;
    }

    private static ColorGradeRuntimeProfile cachedColorGrade(
            ExperimentalConfig config,
            String biomeId,
            DimensionParams dimParams
    ) {
        long configVersion = ExperimentalConfigManager.version();
        // The cache is keyed only by biome id, so every other input to resolveColorGrade must
        // force a clear here: the config instance, the manager version and the dimension
        // parameters. DimensionParams is a record, so Objects.equals compares its values.
        if (colorGradeProfileCacheConfig != config
                || colorGradeProfileCacheVersion != configVersion
                || !Objects.equals(colorGradeProfileCacheDimension, dimParams)) {
            colorGradeProfileCache.clear();
            colorGradeProfileCacheConfig = config;
            colorGradeProfileCacheVersion = configVersion;
            colorGradeProfileCacheDimension = dimParams;
        }

        // A null or blank biome id falls back to plains, both here and in
        // updateBiomeProfileTransition.
        String resolvedId = biomeId == null || biomeId.isBlank() ? "minecraft:plains" : biomeId;
        return colorGradeProfileCache.computeIfAbsent(
                resolvedId,
                id -> ColorGradeRuntimeProfile.fromSanitized(resolveColorGrade(config, id, dimParams))
        );
    }

    private static ExperimentalConfig.ColorGradeProfile resolveColorGrade(
            ExperimentalConfig config,
            String biomeId,
            DimensionParams dimParams
    ) {
        ExperimentalConfig.ColorGradeProfile source = config.resolvedColorGradeProfile(biomeId);
        // Work on a copy so the dimension tweaks below never alter the profile the config
        // returned.
        ExperimentalConfig.ColorGradeProfile grade = source.copy();
        // An override counts when the key is present, whatever value it maps to.
        boolean hasOverride = config.biomeColorGrades != null && config.biomeColorGrades.containsKey(biomeId);

        // Dimension tweaks apply only when neither a default grade nor a biome override is set.
        if (config.defaultColorGrade == null && !hasOverride && config.useDimensionTweaks) {
            grade.saturation *= dimParams.saturationMultiplier;
            grade.temperature += dimParams.warmthOffset;
        }

        return grade.sanitized();
    }

    private static BiomeVisualRuntimeProfile updateBiomeProfileTransition(ExperimentalConfig.BiomeVisualProfile targetSource,
                                                                           String currentBiomeId,
                                                                           ExperimentalConfig config,
                                                                           float deltaTicks) {
        BiomeVisualRuntimeProfile target = BiomeVisualRuntimeProfile.from(targetSource);
        String targetBiomeId = currentBiomeId == null || currentBiomeId.isBlank() ? "minecraft:plains" : currentBiomeId;
        if (smoothedBiomeProfile == null) {
            smoothedBiomeProfile = target;
            smoothedBiomeId = targetBiomeId;
            return target;
        }
        if (!targetBiomeId.equals(smoothedBiomeId)) {
            smoothedBiomeId = targetBiomeId;
        }
        float speed = clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
        float lerpFactor = clamp(deltaTicks * speed * 0.12F, 0.0F, 1.0F);
        smoothedBiomeProfile = smoothedBiomeProfile.lerpTo(target, lerpFactor);
        if (smoothedBiomeProfile.closeTo(target)) {
            smoothedBiomeProfile = target;
        }
        return smoothedBiomeProfile;
    }

    private static RefractionBiomeBlend updateRefractionBiomeBlend(ExperimentalConfig config,
                                                                    float deltaTicks,
                                                                    boolean targetHeatBiome,
                                                                    boolean targetLayeredAtmosphereBiome,
                                                                    boolean targetColdRefractionBiome,
                                                                    boolean targetChromaticBiome,
                                                                    boolean targetPsychedelicBiome) {
        float heatTarget = targetHeatBiome ? 1.0F : 0.0F;
        float layeredAtmosphereTarget = targetLayeredAtmosphereBiome ? 1.0F : 0.0F;
        float coldRefractionTarget = targetColdRefractionBiome ? 1.0F : 0.0F;
        float chromaticTarget = targetChromaticBiome ? 1.0F : 0.0F;
        float psychedelicTarget = targetPsychedelicBiome ? 1.0F : 0.0F;

        // The first call after a reset jumps straight to the targets, so loading into a biome does
        // not fade its effects in from 0.
        if (!refractionBiomeBlendPrimed) {
            heatBiomeBlend = heatTarget;
            layeredAtmosphereBiomeBlend = layeredAtmosphereTarget;
            coldRefractionBiomeBlend = coldRefractionTarget;
            chromaticRefractionBiomeBlend = chromaticTarget;
            psychedelicRefractionBiomeBlend = psychedelicTarget;
            refractionBiomeBlendPrimed = true;
        } else {
            float speed = clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
            float lerpFactor = clamp(deltaTicks * speed * 0.12F, 0.0F, 1.0F);
            heatBiomeBlend = approachBiomeBlend(heatBiomeBlend, heatTarget, lerpFactor);
            layeredAtmosphereBiomeBlend = approachBiomeBlend(layeredAtmosphereBiomeBlend, layeredAtmosphereTarget, lerpFactor);
            coldRefractionBiomeBlend = approachBiomeBlend(coldRefractionBiomeBlend, coldRefractionTarget, lerpFactor);
            chromaticRefractionBiomeBlend = approachBiomeBlend(chromaticRefractionBiomeBlend, chromaticTarget, lerpFactor);
            psychedelicRefractionBiomeBlend = approachBiomeBlend(psychedelicRefractionBiomeBlend, psychedelicTarget, lerpFactor);
        }

        return new RefractionBiomeBlend(
                heatBiomeBlend,
                layeredAtmosphereBiomeBlend,
                coldRefractionBiomeBlend,
                chromaticRefractionBiomeBlend,
                psychedelicRefractionBiomeBlend
        );
    }

    private static float approachBiomeBlend(float current, float target, float lerpFactor) {
        float next = Mth.lerp(lerpFactor, current, target);
        // Mth.lerp only approaches the target. Snapping inside 0.0001 lets a blend reach exactly 0
        // or 1.
        return Math.abs(next - target) < 0.0001F ? target : next;
    }

    /**
     * Clearing the smoothed profiles and the primed flag makes the next update snap to its target.
     * The color grade cache is not cleared here.
     */
    private static void resetBiomeTransitionState() {
        smoothedBiomeProfile = null;
        smoothedBiomeId = "minecraft:plains";
        smoothedColorGradeProfile = null;
        refractionBiomeBlendPrimed = false;
        heatBiomeBlend = 0.0F;
        layeredAtmosphereBiomeBlend = 0.0F;
        coldRefractionBiomeBlend = 0.0F;
        chromaticRefractionBiomeBlend = 0.0F;
        psychedelicRefractionBiomeBlend = 0.0F;
    }

    private static float computeSunAngle(Minecraft mc, float partialTick) {
        // floorMod keeps negative clock values inside 0..23999. For example, 6000 gives 0.25 of a
        // turn, or pi/2. Angle 0 puts the light direction straight up, and pi/2 puts it at (-1, 0,
        // 0) on the horizon.
        long dayTime = Math.floorMod(mc.level.getOverworldClockTime(), 24000L);
        float timeOfDay = (dayTime + partialTick) / 24000.0F;
        return timeOfDay * 6.2831855F;
    }

    private static float resolveGodRaySunAngle(Minecraft mc, float partialTick) {
        return godRayCelestialAnglesCaptured ? capturedGodRaySunAngle : computeSunAngle(mc, partialTick);
    }

    private static float resolveGodRayMoonAngle(Minecraft mc, float partialTick, float resolvedSunAngle) {
        // Once captured, the stored angles win. Otherwise the moon sits exactly opposite the sun.
        return godRayCelestialAnglesCaptured ? capturedGodRayMoonAngle : resolvedSunAngle + 3.1415927F;
    }

    private static Vector3f computeGodRayLightDirection(float angle) {
        return new Vector3f(
                -(float) Math.sin(angle),
                (float) Math.cos(angle),
                0.0F
        );
    }

    private static boolean hasProjectedSunLineOfSight(Minecraft mc, LightScreenData lightData, float farPlane) {
        // Any missing client piece, or a light that is invisible or fully faded, counts as
        // blocked.
        if (mc == null || mc.level == null || mc.gameRenderer == null || lightData == null || lightData.visible <= 0.0F || lightData.fade <= 0.0F) {
            return false;
        }

        Entity tracerOrigin = mc.getCameraEntity();
        if (tracerOrigin == null) {
            return false;
        }

        Camera activeCamera = mc.gameRenderer.mainCamera();
        float fovDegrees = ((Number) mc.options.fov().get()).floatValue();
        if (!Float.isFinite(fovDegrees)) {
            fovDegrees = 70.0F;
        }
        // The field of view is clamped to 30..110 degrees before the tangent is taken here.
        float tanHalf = (float) Math.tan(Math.toRadians(Mth.clamp(fovDegrees, 30.0F, 110.0F) * 0.5F));
        float aspect = mc.getWindow().getWidth() / Math.max(1.0F, (float) mc.getWindow().getHeight());

        // Converts the 0..1 screen position to -1..1 and offsets the forward vector along the view
        // plane. Left is negated because positive ndcX is to the right.
        float ndcX = lightData.uvX * 2.0F - 1.0F;
        float ndcY = lightData.uvY * 2.0F - 1.0F;
        Vector3f rayDir = new Vector3f(activeCamera.forwardVector());
        rayDir.add(new Vector3f(activeCamera.leftVector()).mul(-ndcX * tanHalf * aspect));
        rayDir.add(new Vector3f(activeCamera.upVector()).mul(ndcY * tanHalf));
        if (rayDir.lengthSquared() <= 1.0E-8F) {
            return false;
        }
        rayDir.normalize();

        Vec3 start = activeCamera.position();
        // The trace runs at least 64 blocks and otherwise 16 blocks past the far plane.
        double traceDistance = Math.max(64.0D, farPlane + 16.0F);
        Vec3 end = start.add(
                rayDir.x() * traceDistance,
                rayDir.y() * traceDistance,
                rayDir.z() * traceDistance
        );

        ClipContext clipContext = new ClipContext(
                start,
                end,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                tracerOrigin
        );

        // Leaves do not block the line of sight; any other hit shape does.
        return (Boolean) BlockGetter.traverseBlocks(start, end, clipContext, (context, blockPos) -> {
            BlockState state = mc.level.getBlockState(blockPos);
            if (state.is(BlockTags.LEAVES)) {
                return null;
            }
            VoxelShape shape = context.getBlockShape(state, mc.level, blockPos);
            // traverseBlocks stops at the first non-null result. A blocking hit ends the trace
            // with FALSE, and the second lambda supplies TRUE when no block stopped the ray.
            // Fluids are ignored because of Fluid.NONE.
            return shape.clip(start, end, blockPos) == null ? null : Boolean.FALSE;
        }, context -> Boolean.TRUE);
    }

    private static float computeGodRayHorizonFade(Vector3f lightDir) {
        // Fades from 0 at y = -0.08 to 1 at y = 0.12. For example, y = 0.02 gives 0.5.
        return Mth.clamp((lightDir.y() + 0.08F) / 0.2F, 0.0F, 1.0F);
    }

    private static float computeGodRayScreenFade(float lightU, float lightV) {
        // Each edge fades over a 0.35 margin outside the 0..1 screen range, and the weakest edge
        // decides the result.
        float fadeLeft = smoothstep(-0.35F, 0.0F, lightU);
        float fadeRight = 1.0F - smoothstep(1.0F, 1.35F, lightU);
        float fadeBottom = smoothstep(-0.35F, 0.0F, lightV);
        float fadeTop = 1.0F - smoothstep(1.0F, 1.35F, lightV);
        return Math.min(Math.min(fadeLeft, fadeRight), Math.min(fadeBottom, fadeTop));
    }

    private static boolean isGodRayLightOnScreen(float lightU, float lightV) {
        // Uses the same 0.35 margin as computeGodRayScreenFade, so visible is 1 wherever the fade
        // can be non-zero.
        return lightU >= -0.35F && lightU <= 1.35F && lightV >= -0.35F && lightV <= 1.35F;
    }

    private static LightScreenData computeLightScreenData(Minecraft mc, float lightAngle, float partialTick) {
        // Light positions from captured matrices take precedence. The code below rebuilds the
        // position from the camera vectors.
        LightScreenData captured = computeLightScreenDataFromCapturedMatrices(lightAngle);
        if (captured != null) {
            return captured;
        }
        if (mc.gameRenderer == null || mc.gameRenderer.mainCamera() == null) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        Vector3f camForward = new Vector3f(mc.gameRenderer.mainCamera().forwardVector());
        Vector3f camUp = new Vector3f(mc.gameRenderer.mainCamera().upVector());
        Vector3f camLeft = new Vector3f(mc.gameRenderer.mainCamera().leftVector());
        // JOML mul changes the vector it is called on. After this line camLeft and camRight are
        // the same object, and that object points right.
        Vector3f camRight = camLeft.mul(-1.0F);

        Vector3f lightDir = computeGodRayLightDirection(lightAngle);
        float horizonFade = computeGodRayHorizonFade(lightDir);
        if (horizonFade <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        float forwardDot = camForward.dot(lightDir);
        // A light at or behind the camera plane would project mirrored or divide by about zero, so
        // it reports nothing.
        if (forwardDot <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        float fovDegrees = ((Number) mc.options.fov().get()).floatValue();
        if (!Float.isFinite(fovDegrees)) {
            fovDegrees = 70.0F;
        }
        float tanHalfFov = (float) Math.tan(Math.toRadians(fovDegrees * 0.5F));
        float aspect = mc.getWindow().getWidth() / Math.max(1.0F, (float) mc.getWindow().getHeight());

        float xView = camRight.dot(lightDir);
        float yView = camUp.dot(lightDir);
        // Perspective divide: the view-space offset over depth times the half-extent of the
        // frustum. A light straight ahead gives ndc 0 and u = v = 0.5. The 0.0001 floor guards the
        // division.
        float ndcX = xView / Math.max(forwardDot * tanHalfFov * aspect, 0.0001F);
        float ndcY = yView / Math.max(forwardDot * tanHalfFov, 0.0001F);

        float u = ndcX * 0.5F + 0.5F;
        float v = ndcY * 0.5F + 0.5F;
        float baseScreenFade = computeGodRayScreenFade(u, v);
        float fade = baseScreenFade * horizonFade;
        float visible = isGodRayLightOnScreen(u, v) ? 1.0F : 0.0F;
        return new LightScreenData(u, v, fade, visible);
    }

}
