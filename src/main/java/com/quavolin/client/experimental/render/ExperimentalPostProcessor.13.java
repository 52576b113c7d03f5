package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.render.BloomSourceRenderer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Per-frame biome visuals held as floats, so a profile can be blended toward another one step at a
 * time.
 */
public final class ExperimentalPostProcessor {

    /**
     * Field order matters. from, lerpTo and closeTo all build or compare this record positionally,
     * so a new field must go into each of them at the same position. Otherwise values silently
     * shift into the wrong slots.
     */
    private record BiomeVisualRuntimeProfile(
            float cloudLayerEnabled,
            float groundFogEnabled,
            float groundFogDayR,
            float groundFogDayG,
            float groundFogDayB,
            float groundFogNightR,
            float groundFogNightG,
            float groundFogNightB,
            float groundFogOpacity,
            float groundFogDensity,
            float groundFogStartDistance,
            float groundFogEndDistance,
            float groundFogVerticalOffset,
            float groundFogThickness,
            float groundFogEdgeSoftness,
            float groundFogHeightFollowDelay,
            float groundFogHeightLagStrength,
            float fogColorR,
            float fogColorG,
            float fogColorB,
            float skyHorizonColorR,
            float skyHorizonColorG,
            float skyHorizonColorB,
            float skyZenithColorR,
            float skyZenithColorG,
            float skyZenithColorB,
            float skyTwilightSunColorR,
            float skyTwilightSunColorG,
            float skyTwilightSunColorB,
            float skyTwilightZenithColorR,
            float skyTwilightZenithColorG,
            float skyTwilightZenithColorB,
            float skyTwilightMoonColorR,
            float skyTwilightMoonColorG,
            float skyTwilightMoonColorB,
            float gradientTopColorR,
            float gradientTopColorG,
            float gradientTopColorB,
            float gradientBottomColorR,
            float gradientBottomColorG,
            float gradientBottomColorB,
            float skyIntensityScale,
            float gradientIntensityScale
    ) {
        // Flattens a config profile into the float record. Each packed colour becomes three 0..1
        // channels, and each flag becomes 1.0 or 0.0.
        private static BiomeVisualRuntimeProfile from(ExperimentalConfig.BiomeVisualProfile profile) {
            // A null profile falls back to the sanitized defaults. A non-null profile is used
            // exactly as given and is not sanitized here.
            ExperimentalConfig.BiomeVisualProfile safe = profile == null
                    ? ExperimentalConfig.BiomeVisualProfile.defaults().sanitized()
                    : profile;
            // Flags are stored as 1.0/0.0 rather than booleans so they can be interpolated. While
            // a blend is in progress they hold fractional values such as 0.5.
            return new BiomeVisualRuntimeProfile(
                    safe.cloudLayerEnabled ? 1.0F : 0.0F,
                    safe.groundFogEnabled ? 1.0F : 0.0F,
                    rgbComponent(safe.groundFogDayColor, 16),
                    rgbComponent(safe.groundFogDayColor, 8),
                    rgbComponent(safe.groundFogDayColor, 0),
                    rgbComponent(safe.groundFogNightColor, 16),
                    rgbComponent(safe.groundFogNightColor, 8),
                    rgbComponent(safe.groundFogNightColor, 0),
                    (float) safe.groundFogOpacity,
                    (float) safe.groundFogDensity,
                    (float) safe.groundFogStartDistance,
                    (float) safe.groundFogEndDistance,
                    (float) safe.groundFogVerticalOffset,
                    (float) safe.groundFogThickness,
                    (float) safe.groundFogEdgeSoftness,
                    (float) safe.groundFogHeightFollowDelay,
                    (float) safe.groundFogHeightLagStrength,
                    rgbComponent(safe.fogColor, 16),
                    rgbComponent(safe.fogColor, 8),
                    rgbComponent(safe.fogColor, 0),
                    rgbComponent(safe.skyHorizonColor, 16),
                    rgbComponent(safe.skyHorizonColor, 8),
                    rgbComponent(safe.skyHorizonColor, 0),
                    rgbComponent(safe.skyZenithColor, 16),
                    rgbComponent(safe.skyZenithColor, 8),
                    rgbComponent(safe.skyZenithColor, 0),
                    rgbComponent(safe.skyTwilightSunColor, 16),
                    rgbComponent(safe.skyTwilightSunColor, 8),
                    rgbComponent(safe.skyTwilightSunColor, 0),
                    rgbComponent(safe.skyTwilightZenithColor, 16),
                    rgbComponent(safe.skyTwilightZenithColor, 8),
                    rgbComponent(safe.skyTwilightZenithColor, 0),
                    rgbComponent(safe.skyTwilightMoonColor, 16),
                    rgbComponent(safe.skyTwilightMoonColor, 8),
                    rgbComponent(safe.skyTwilightMoonColor, 0),
                    rgbComponent(safe.gradientTopColor, 16),
                    rgbComponent(safe.gradientTopColor, 8),
                    rgbComponent(safe.gradientTopColor, 0),
                    rgbComponent(safe.gradientBottomColor, 16),
                    rgbComponent(safe.gradientBottomColor, 8),
                    rgbComponent(safe.gradientBottomColor, 0),
                    (float) safe.skyIntensityScale,
                    (float) safe.gradientIntensityScale
            );
        }

        // Returns a new profile part way from this one toward target. Neither input is modified.
        private BiomeVisualRuntimeProfile lerpTo(BiomeVisualRuntimeProfile target, float factor) {
            // Clamping keeps the result between the two endpoints. A factor of 0 yields this
            // profile's values, and 1 (or anything above 1) yields target's. For example, opacity
            // 0.2 blended toward 0.6 with factor 0.25 gives 0.2 + 0.25 * 0.4 = 0.3.
            float t = clamp(factor, 0.0F, 1.0F);
            return new BiomeVisualRuntimeProfile(
                    Mth.lerp(t, cloudLayerEnabled, target.cloudLayerEnabled),
                    Mth.lerp(t, groundFogEnabled, target.groundFogEnabled),
                    Mth.lerp(t, groundFogDayR, target.groundFogDayR),
                    Mth.lerp(t, groundFogDayG, target.groundFogDayG),
                    Mth.lerp(t, groundFogDayB, target.groundFogDayB),
                    Mth.lerp(t, groundFogNightR, target.groundFogNightR),
                    Mth.lerp(t, groundFogNightG, target.groundFogNightG),
                    Mth.lerp(t, groundFogNightB, target.groundFogNightB),
                    Mth.lerp(t, groundFogOpacity, target.groundFogOpacity),
                    Mth.lerp(t, groundFogDensity, target.groundFogDensity),
                    Mth.lerp(t, groundFogStartDistance, target.groundFogStartDistance),
                    Mth.lerp(t, groundFogEndDistance, target.groundFogEndDistance),
                    Mth.lerp(t, groundFogVerticalOffset, target.groundFogVerticalOffset),
                    Mth.lerp(t, groundFogThickness, target.groundFogThickness),
                    Mth.lerp(t, groundFogEdgeSoftness, target.groundFogEdgeSoftness),
                    Mth.lerp(t, groundFogHeightFollowDelay, target.groundFogHeightFollowDelay),
                    Mth.lerp(t, groundFogHeightLagStrength, target.groundFogHeightLagStrength),
                    Mth.lerp(t, fogColorR, target.fogColorR),
                    Mth.lerp(t, fogColorG, target.fogColorG),
                    Mth.lerp(t, fogColorB, target.fogColorB),
                    Mth.lerp(t, skyHorizonColorR, target.skyHorizonColorR),
                    Mth.lerp(t, skyHorizonColorG, target.skyHorizonColorG),
                    Mth.lerp(t, skyHorizonColorB, target.skyHorizonColorB),
                    Mth.lerp(t, skyZenithColorR, target.skyZenithColorR),
                    Mth.lerp(t, skyZenithColorG, target.skyZenithColorG),
                    Mth.lerp(t, skyZenithColorB, target.skyZenithColorB),
                    Mth.lerp(t, skyTwilightSunColorR, target.skyTwilightSunColorR),
                    Mth.lerp(t, skyTwilightSunColorG, target.skyTwilightSunColorG),
                    Mth.lerp(t, skyTwilightSunColorB, target.skyTwilightSunColorB),
                    Mth.lerp(t, skyTwilightZenithColorR, target.skyTwilightZenithColorR),
                    Mth.lerp(t, skyTwilightZenithColorG, target.skyTwilightZenithColorG),
                    Mth.lerp(t, skyTwilightZenithColorB, target.skyTwilightZenithColorB),
                    Mth.lerp(t, skyTwilightMoonColorR, target.skyTwilightMoonColorR),
                    Mth.lerp(t, skyTwilightMoonColorG, target.skyTwilightMoonColorG),
                    Mth.lerp(t, skyTwilightMoonColorB, target.skyTwilightMoonColorB),
                    Mth.lerp(t, gradientTopColorR, target.gradientTopColorR),
                    Mth.lerp(t, gradientTopColorG, target.gradientTopColorG),
                    Mth.lerp(t, gradientTopColorB, target.gradientTopColorB),
                    Mth.lerp(t, gradientBottomColorR, target.gradientBottomColorR),
                    Mth.lerp(t, gradientBottomColorG, target.gradientBottomColorG),
                    Mth.lerp(t, gradientBottomColorB, target.gradientBottomColorB),
                    Mth.lerp(t, skyIntensityScale, target.skyIntensityScale),
                    Mth.lerp(t, gradientIntensityScale, target.gradientIntensityScale)
            );
        }

        // True only when every field is within 0.0001 of target. The tolerance is absolute, so it
        // applies the same way to 0..1 colour channels and to distance fields measured on a larger
        // scale.
        private boolean closeTo(BiomeVisualRuntimeProfile target) {
            return Math.abs(cloudLayerEnabled - target.cloudLayerEnabled) < 0.0001F
                    && Math.abs(groundFogEnabled - target.groundFogEnabled) < 0.0001F
                    && Math.abs(groundFogDayR - target.groundFogDayR) < 0.0001F
                    && Math.abs(groundFogDayG - target.groundFogDayG) < 0.0001F
                    && Math.abs(groundFogDayB - target.groundFogDayB) < 0.0001F
                    && Math.abs(groundFogNightR - target.groundFogNightR) < 0.0001F
                    && Math.abs(groundFogNightG - target.groundFogNightG) < 0.0001F
                    && Math.abs(groundFogNightB - target.groundFogNightB) < 0.0001F
                    && Math.abs(groundFogOpacity - target.groundFogOpacity) < 0.0001F
                    && Math.abs(groundFogDensity - target.groundFogDensity) < 0.0001F
                    && Math.abs(groundFogStartDistance - target.groundFogStartDistance) < 0.0001F
                    && Math.abs(groundFogEndDistance - target.groundFogEndDistance) < 0.0001F
                    && Math.abs(groundFogVerticalOffset - target.groundFogVerticalOffset) < 0.0001F
                    && Math.abs(groundFogThickness - target.groundFogThickness) < 0.0001F
                    && Math.abs(groundFogEdgeSoftness - target.groundFogEdgeSoftness) < 0.0001F
                    && Math.abs(groundFogHeightFollowDelay - target.groundFogHeightFollowDelay) < 0.0001F
                    && Math.abs(groundFogHeightLagStrength - target.groundFogHeightLagStrength) < 0.0001F
                    && Math.abs(fogColorR - target.fogColorR) < 0.0001F
                    && Math.abs(fogColorG - target.fogColorG) < 0.0001F
                    && Math.abs(fogColorB - target.fogColorB) < 0.0001F
                    && Math.abs(skyHorizonColorR - target.skyHorizonColorR) < 0.0001F
                    && Math.abs(skyHorizonColorG - target.skyHorizonColorG) < 0.0001F
                    && Math.abs(skyHorizonColorB - target.skyHorizonColorB) < 0.0001F
                    && Math.abs(skyZenithColorR - target.skyZenithColorR) < 0.0001F
                    && Math.abs(skyZenithColorG - target.skyZenithColorG) < 0.0001F
                    && Math.abs(skyZenithColorB - target.skyZenithColorB) < 0.0001F
                    && Math.abs(skyTwilightSunColorR - target.skyTwilightSunColorR) < 0.0001F
                    && Math.abs(skyTwilightSunColorG - target.skyTwilightSunColorG) < 0.0001F
                    && Math.abs(skyTwilightSunColorB - target.skyTwilightSunColorB) < 0.0001F
                    && Math.abs(skyTwilightZenithColorR - target.skyTwilightZenithColorR) < 0.0001F
                    && Math.abs(skyTwilightZenithColorG - target.skyTwilightZenithColorG) < 0.0001F
                    && Math.abs(skyTwilightZenithColorB - target.skyTwilightZenithColorB) < 0.0001F
                    && Math.abs(skyTwilightMoonColorR - target.skyTwilightMoonColorR) < 0.0001F
                    && Math.abs(skyTwilightMoonColorG - target.skyTwilightMoonColorG) < 0.0001F
                    && Math.abs(skyTwilightMoonColorB - target.skyTwilightMoonColorB) < 0.0001F
                    && Math.abs(gradientTopColorR - target.gradientTopColorR) < 0.0001F
                    && Math.abs(gradientTopColorG - target.gradientTopColorG) < 0.0001F
                    && Math.abs(gradientTopColorB - target.gradientTopColorB) < 0.0001F
                    && Math.abs(gradientBottomColorR - target.gradientBottomColorR) < 0.0001F
                    && Math.abs(gradientBottomColorG - target.gradientBottomColorG) < 0.0001F
                    && Math.abs(gradientBottomColorB - target.gradientBottomColorB) < 0.0001F
                    && Math.abs(skyIntensityScale - target.skyIntensityScale) < 0.0001F
                    && Math.abs(gradientIntensityScale - target.gradientIntensityScale) < 0.0001F;
        }

        // Extracts one 8-bit channel from a packed RGB int and maps it to 0..1. Shift 16 selects
        // red, 8 green and 0 blue. For example, 0x3366CC with shift 8 gives 0x66 = 102, and 102 /
        // 255 = 0.4. The mask drops any higher bits, including sign bits from the arithmetic
        // shift, so alpha never leaks into a channel.
        private static float rgbComponent(int color, int shift) {
            // Dividing by 255.0F rather than 255 keeps the result fractional instead of truncating
            // it to 0 or 1.
            return ((color >> shift) & 0xFF) / 255.0F;
        }
    }

    /**
     * Unchecked, so it can propagate out of render code without being declared.
     */
    private static final class PipelineValidationException extends RuntimeException {
        private PipelineValidationException(String message) {
            super(message);
        }

        private PipelineValidationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Target bundle for the experimental post chain, covering exactly five slots: the main target,
     * the near and far sky-light occlusion targets, terrain depth and opaque colour. The handles
     * are mutable so the chain can swap them via replace.
     */
    private static final class ExperimentalTargetBundle implements PostChain.TargetBundle {
        private ResourceHandle<RenderTarget> main;
        private ResourceHandle<RenderTarget> skyLightOcclusion;
        private ResourceHandle<RenderTarget> farSkyLightOcclusion;
        private ResourceHandle<RenderTarget> terrainDepth;
        private ResourceHandle<RenderTarget> opaqueColor;

        private ExperimentalTargetBundle(
                ResourceHandle<RenderTarget> main,
                ResourceHandle<RenderTarget> skyLightOcclusion,
                ResourceHandle<RenderTarget> farSkyLightOcclusion,
                ResourceHandle<RenderTarget> terrainDepth,
                ResourceHandle<RenderTarget> opaqueColor
        ) {
            this.main = main;
            this.skyLightOcclusion = skyLightOcclusion;
            this.farSkyLightOcclusion = farSkyLightOcclusion;
            this.terrainDepth = terrainDepth;
            this.opaqueColor = opaqueColor;
        }

        /**
         * Swaps the handle for one of the five known ids. Any other id throws
         * IllegalArgumentException, so a pass that writes to an unlisted target fails at once
         * instead of being ignored.
         */
        @Override
        public void replace(Identifier identifier, ResourceHandle<RenderTarget> handle) {
            if (identifier.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
                this.main = handle;
                return;
            }
            if (identifier.equals(SkyLightOcclusionRenderer.SHADOW_TARGET_ID)) {
                this.skyLightOcclusion = handle;
                return;
            }
            if (identifier.equals(SkyLightOcclusionRenderer.FAR_SHADOW_TARGET_ID)) {
                this.farSkyLightOcclusion = handle;
                return;
            }
            if (identifier.equals(BloomSourceRenderer.TERRAIN_DEPTH_TARGET_ID)) {
                this.terrainDepth = handle;
                return;
            }
            if (identifier.equals(BloomSourceRenderer.OPAQUE_COLOR_TARGET_ID)) {
                this.opaqueColor = handle;
                return;
            }
            // The message carries the identifier so the unknown target can be found from the error
            // alone.
            throw new IllegalArgumentException("No target with id " + identifier);
        }

        /**
         * Looks up a handle by id. Unlike replace, an unknown id does not throw here.
         */
        @Override
        public ResourceHandle<RenderTarget> get(Identifier identifier) {
            if (identifier.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
                return this.main;
            }
            if (identifier.equals(SkyLightOcclusionRenderer.SHADOW_TARGET_ID)) {
                return this.skyLightOcclusion;
            }
            if (identifier.equals(SkyLightOcclusionRenderer.FAR_SHADOW_TARGET_ID)) {
                return this.farSkyLightOcclusion;
            }
            if (identifier.equals(BloomSourceRenderer.TERRAIN_DEPTH_TARGET_ID)) {
                return this.terrainDepth;
            }
            if (identifier.equals(BloomSourceRenderer.OPAQUE_COLOR_TARGET_ID)) {
                return this.opaqueColor;
            }
            // An unknown id yields null, so callers must check the result before using it.
            return null;
        }
    }
}
