package com.quavolin.client.experimental.render;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.render.BloomSourceRenderer;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import com.mojang.blaze3d.buffers.Std140Builder;
import java.util.List;
import java.util.Objects;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ExperimentalPostProcessor {


	/**
	 * Starts at -1, meaning not yet known; divided by the height floored at 1 for the fallback
	 * aspect.
	 */
	private static int runtimeChainWidth = -1;
	private static int runtimeChainHeight = -1;
	private static final Matrix4f godRaysFrustumMatrix = new Matrix4f();
	private static final Matrix4f godRaysProjectionMatrix = new Matrix4f();
	/**
	 * The two matrices above are read only while this is true.
	 */
	private static boolean godRaysMatricesCaptured;
	private static boolean motionBlurHistoryReady;
	private static String psychedelicAfterimageRuntimeBiomeId = "";
	/**
	 * One bit per afterimage slot, 12 slots in all.
	 */
	private static int psychedelicAfterimageCaptureMask;
	private static Vec3 skyVolumetricPreviousCameraPosition;
	private static Vec3 skyVolumetricLatticeAnchor;
	private static final Vector3f skyVolumetricPreviousForward = new Vector3f(0.0F, 0.0F, 1.0F);
	private static final Vector3f skyVolumetricPreviousUp = new Vector3f(0.0F, 1.0F, 0.0F);
	private static final Vector3f skyVolumetricPreviousLeft = new Vector3f(1.0F, 0.0F, 0.0F);
	private static final Vector3f skyVolumetricPreviousLightDirection = new Vector3f(0.0F, 1.0F, 0.0F);
	private static boolean skyVolumetricPreviousLightDirectionValid;
	private static boolean skyVolumetricPreviousLightBasisUsesZ;
	private static boolean skyVolumetricPreviousLightBasisValid;
	private static float skyVolumetricPreviousTanHalfFov = 1.0F;
	private static float skyVolumetricPreviousAspect = 16.0F / 9.0F;
	private static float skyVolumetricPreviousNearPlane = 0.05F;
	private static float skyVolumetricPreviousFarPlane = 128.0F;
	private static boolean skyVolumetricHistoryValid;
	private static boolean skyVolumetricPreviouslyEnabled;
	/**
	 * NaN makes the first volume-distance comparison false, so the first enabled frame starts
	 * without history.
	 */
	private static float skyVolumetricPreviousVolumeDistance = Float.NaN;
	/**
	 * -1 never equals a sample count clamped to 1..64, so it forces a history reset.
	 */
	private static int skyVolumetricPreviousSampleCount = -1;
	/**
	 * Kept in 0..1023 by the wrap on update.
	 */
	private static int skyVolumetricFrameIndex;

	/**
	 * Fills one std140 uniform block. The order of puts is the block layout.
	 */
	@FunctionalInterface
	private interface UniformWriter {
		void write(Std140Builder builder);
	}

	/**
	 * colors is read as 32 rows regardless of colorCount.
	 */
	private record AdaptivePaletteRuntime(boolean ready, int colorCount, float[][] colors) {
	}

	private record VignetteRuntime(float darkness, float worldBorder) {
		private static VignetteRuntime inactive() {
			return new VignetteRuntime(0.0F, 0.0F);
		}
	}

	private record DimensionParams(
			float saturationMultiplier,
			float warmthOffset,
			float heatMultiplier,
			float dimensionId) {
	}

	private record HeatShimmerRuntime(
			float intensity,
			float speed,
			float minDistance,
			float maxDistance) {
	}

	private record MotionBlurRuntime(float vectorX, float vectorY) {
		private static MotionBlurRuntime inactive() {
			return new MotionBlurRuntime(0.0F, 0.0F);
		}
	}

	/**
	 * Both arrays hold 12 slots. The accessors return 0 for out-of-range slots instead of
	 * throwing.
	 */
	private record AfterimageEchoRuntime(float enabled, float[] captures, float[] weights) {
		private static AfterimageEchoRuntime inactive() {
			// A disabled runtime with 12 zero captures and 12 zero weights, so callers can read
			// any slot without null checks.
			return new AfterimageEchoRuntime(0.0F, new float[12], new float[12]);
		}

		private float capture(int slot) {
			return slot >= 0 && slot < captures.length ? captures[slot] : 0.0F;
		}

		private float weight(int slot) {
			return slot >= 0 && slot < weights.length ? weights[slot] : 0.0F;
		}
	}

	private record LightScreenData(float uvX, float uvY, float fade, float visible) {
	}

	/**
	 * Writes every uniform block for one frame and advances the static afterimage and sky
	 * volumetric state. It writes nothing and returns early when the chain has no passes or fewer
	 * than the topology needs.
	 */
	private static void applyUniforms(
			PostChain chain,
			PostTopology topology,
			ExperimentalConfig config,
			DimensionParams dimensionParams,
			BiomeVisualRuntimeProfile biomeProfile,
			ColorGradeRuntimeProfile colorGradeProfile,
			HeatShimmerRuntime shimmerRuntime,
			float heatDistortionAmount,
			float layeredAtmosphereAmount,
			float coldRefractionAmount,
			float chromaticRefractionAmount,
			float psychedelicRefractionAmount,
			float chromaticEndFlashAmount,
			float dayFactor,
			float twilightFactor,
			float rainFactor,
			float time,
			float timeInSeconds,
			float frameDeltaSeconds,
			float heatCameraAnchor,
			float heatCameraAnchorY,
			float farPlane,
			float depthOfFieldFocusDistance,
			float depthOfFieldFade,
			MotionBlurRuntime motionBlurRuntime,
			AdaptivePaletteRuntime adaptivePaletteRuntime,
			VignetteRuntime vignetteRuntime,
			float underwaterFlag,
			float sunAngle,
			LightScreenData sunLight,
			float sunOcclusionVisibility,
			LightScreenData moonLight,
			String currentBiomeId,
			float groundFogHeightLagOffset
	) {
		List<PostPass> passes = ((PostChainAccessor) chain).bloom$getPasses();
		if (passes.isEmpty()) {
			return;
		}

		// Sky volumetric passes take indices 0 to 9, so they push the main pass to index 10. An
		// adaptive palette pass adds one more before it. With both on, the main pass is at 11;
		// with neither, it is at 0.
		int experimentalPassIndex = (topology.skyVolumetric() ? 10 : 0) + (topology.adaptivePalette() ? 1 : 0);
		if (passes.size() <= experimentalPassIndex) {
			return;
		}

		PostPass experimentalPass = passes.get(experimentalPassIndex);
		// The afterimage pass always sits right after the main pass. It stays null when the
		// topology has none or the chain is one pass short.
		PostPass afterimagePass = topology.afterimage() && passes.size() > experimentalPassIndex + 1
				? passes.get(experimentalPassIndex + 1)
				: null;
		// These fixed indices need no size check. When skyVolumetric is set, the guard above has
		// already ensured more than 10 passes, so indices 1 to 9 exist.
		PostPass skyVolumetricAperturePass = topology.skyVolumetric() ? passes.get(1) : null;
		PostPass skyVolumetricApertureContrastPass = topology.skyVolumetric() ? passes.get(2) : null;
		PostPass skyVolumetricFarAperturePass = topology.skyVolumetric() ? passes.get(3) : null;
		PostPass skyVolumetricFarApertureContrastPass = topology.skyVolumetric() ? passes.get(4) : null;
		PostPass skyVolumetricRenderPass = topology.skyVolumetric() ? passes.get(5) : null;
		PostPass skyVolumetricTemporalPass = topology.skyVolumetric() ? passes.get(6) : null;
		PostPass skyVolumetricCompositePass = topology.skyVolumetric() ? passes.get(9) : null;

		float saturation = (float) config.saturation;
		float warmth = (float) config.warmth;

		// Dimension tweaks scale saturation and offset warmth. Example: 1.2 with a 0.8 multiplier
		// gives 0.96.
		if (config.useDimensionTweaks) {
			saturation *= dimensionParams.saturationMultiplier;
			warmth += dimensionParams.warmthOffset;
		}

		float finalSaturation = saturation;
		float finalWarmth = warmth;
		boolean heatDistortionActive = heatDistortionAmount > 0.0001F;
		// The dimension heat multiplier applies only while distortion is active and dimension
		// tweaks are on; otherwise it is neutral at 1.
		float heatMultiplier = heatDistortionActive && config.useDimensionTweaks ? dimensionParams.heatMultiplier : 1.0F;
		// Passes the blend amount itself, not a 0/1 flag.
		float heatEnabled = config.heatHazeEnabled ? heatDistortionAmount : 0.0F;
		// Rain weakens haze linearly: at rainFactor 1 the strength is 0.65 times the config value.
		// It stays 0 while the distortion amount is at most 0.0001.
		float heatStrength = heatDistortionActive
				? (float) (config.heatHazeStrength * (1.0D - (rainFactor * 0.35D)))
				: 0.0F;
		float heatMode = config.heatUseShimmerStyle && heatDistortionActive ? 1.0F : 0.0F;
		float shimmerIntensity = heatDistortionActive && config.heatHazeEnabled && config.heatUseShimmerStyle
				? shimmerRuntime.intensity()
				: 0.0F;
		// Shimmer style takes speed and distances from the runtime, or else from the plain haze
		// settings.
		float shimmerSpeed = config.heatUseShimmerStyle ? shimmerRuntime.speed() : (float) config.heatHazeSpeed;
		float shimmerMinDistance = config.heatUseShimmerStyle ? shimmerRuntime.minDistance() : (float) config.heatShimmerMinDistance;
		float shimmerMaxDistance = config.heatUseShimmerStyle ? shimmerRuntime.maxDistance() : (float) config.heatHazeDistance;
		float shimmerVerticalScale = (float) config.heatShimmerVerticalScale;
		float layeredAtmosphereEnabled = config.layeredAtmosphereEnabled ? layeredAtmosphereAmount : 0.0F;
		float coldRefractionEnabled = config.coldRefractionEnabled ? coldRefractionAmount : 0.0F;
		float chromaticRefractionEnabled = config.chromaticRefractionEnabled ? chromaticRefractionAmount : 0.0F;
		float psychedelicRefractionEnabled = config.psychedelicRefractionEnabled ? psychedelicRefractionAmount : 0.0F;
		// A biome profile, when present, replaces every refraction setting below. A missing biome
		// map is treated as no profile.
		ExperimentalConfig.PsychedelicRefractionProfile psychedelicProfile =
				config.psychedelicRefractionBiomes == null ? null : config.psychedelicRefractionBiomes.get(currentBiomeId);
		double psychedelicStrength = psychedelicProfile == null ? config.psychedelicRefractionStrength : psychedelicProfile.strength;
		double psychedelicScale = psychedelicProfile == null ? config.psychedelicRefractionScale : psychedelicProfile.scale;
		double psychedelicSpeed = psychedelicProfile == null ? config.psychedelicRefractionSpeed : psychedelicProfile.speed;
		double psychedelicStartDistance = psychedelicProfile == null
				? config.psychedelicRefractionStartDistance : psychedelicProfile.startDistance;
		double psychedelicMaxDistance = psychedelicProfile == null
				? config.psychedelicRefractionMaxDistance : psychedelicProfile.maxDistance;
		double psychedelicHorizontal = psychedelicProfile == null
				? config.psychedelicRefractionHorizontal : psychedelicProfile.horizontal;
		double psychedelicDetail = psychedelicProfile == null ? config.psychedelicRefractionDetail : psychedelicProfile.detail;
		double psychedelicBlend = psychedelicProfile == null ? config.psychedelicRefractionBlend : psychedelicProfile.blend;
		double psychedelicPeripheral = psychedelicProfile == null
				? config.psychedelicRefractionPeripheral : psychedelicProfile.peripheral;
		double psychedelicCameraAnchor = psychedelicProfile == null
				? config.psychedelicRefractionCameraAnchor : psychedelicProfile.cameraAnchor;
		double psychedelicCameraAnchorY = psychedelicProfile == null
				? config.psychedelicRefractionCameraAnchorY : psychedelicProfile.cameraAnchorY;
		// Afterimage settings come from the profile only when it opts in with afterimageOverride.
		// Otherwise the global ones apply, even inside a profiled biome.
		boolean psychedelicAfterimageOverride = psychedelicProfile != null && psychedelicProfile.afterimageOverride;
		boolean psychedelicAfterimageSetting = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageEnabled : config.psychedelicAfterimageEnabled;
		double psychedelicAfterimageStrength = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageStrength : config.psychedelicAfterimageStrength;
		double psychedelicAfterimageIntervalSeconds = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageIntervalSeconds : config.psychedelicAfterimageIntervalSeconds;
		double psychedelicAfterimageDurationSeconds = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageDurationSeconds : config.psychedelicAfterimageDurationSeconds;
		double psychedelicAfterimageChance = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageChance : config.psychedelicAfterimageChance;
		double psychedelicAfterimageOffsetPixels = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageOffsetPixels : config.psychedelicAfterimageOffsetPixels;
		double psychedelicAfterimageColorSplit = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageColorSplit : config.psychedelicAfterimageColorSplit;
		double psychedelicAfterimageEchoCount = psychedelicAfterimageOverride
				? psychedelicProfile.afterimageEchoCount : config.psychedelicAfterimageEchoCount;
		// A biome change clears afterimage state before the update below runs. Captures and
		// weights from the old biome's timing then never carry over.
		if (!Objects.equals(psychedelicAfterimageRuntimeBiomeId, currentBiomeId)) {
			resetPsychedelicAfterimageRuntimeState();
			psychedelicAfterimageRuntimeBiomeId = currentBiomeId;
		}
		// Also needs the topology's afterimage pass; otherwise the runtime is updated as disabled.
		float psychedelicAfterimageEnabled = topology.afterimage()
				&& psychedelicAfterimageSetting
				&& psychedelicRefractionAmount > 0.0001F
				? 1.0F : 0.0F;
		AfterimageEchoRuntime psychedelicAfterimageRuntime = updatePsychedelicAfterimageRuntime(
				config,
				psychedelicProfile,
				psychedelicAfterimageEnabled > 0.5F,
				timeInSeconds);
		// Only ORs in bits for slots captured this frame; this method never clears the mask. Slot
		// 3 sets bit 8. The 12 slots fit well within an int.
		for (int slot = 0; slot < 12; slot++) {
			if (psychedelicAfterimageRuntime.capture(slot) > 0.5F) {
				psychedelicAfterimageCaptureMask |= 1 << slot;
			}
		}
		// Shimmer style raises the strength to at least the shimmer intensity, never lowers it.
		if (config.heatUseShimmerStyle) {
			heatStrength = Math.max(heatStrength, shimmerIntensity);
		}
		float finalHeatStrength = heatStrength;

		float wetWeatherEnabled = config.wetWeatherEnabled ? 1.0F : 0.0F;
		float underwaterPolishEnabled = config.underwaterPolishEnabled ? 1.0F : 0.0F;
		float godRaysEnabled = config.godRaysEnabled ? 1.0F : 0.0F;
		// Runs only in dimension 0, above water, with rain at or below the cutoff. Terrain depth
		// and opaque color must both have been captured this frame.
		float skyVolumetricRaysEnabled = topology.skyVolumetric()
				&& config.skyVolumetricRaysEnabled
				&& config.skyVolumetricRaysAllowBiome(currentBiomeId)
				&& dimensionParams.dimensionId == 0.0F
				&& underwaterFlag < 0.5F
				&& rainFactor <= (float) config.skyVolumetricRaysRainCutoff
				&& BloomSourceRenderer.hasCapturedTerrainDepthThisFrame()
				&& BloomSourceRenderer.hasCapturedOpaqueColorThisFrame()
				? 1.0F : 0.0F;
		float cloudLayerVisibility = Mth.clamp(biomeProfile.cloudLayerEnabled, 0.0F, 1.0F);
		// The lower layer's value is the clamped biome visibility, not 0/1. Weather can force it
		// to 0.
		float cloudLayerEnabled = config.cloudLayerEnabled && ShineCloudController.weatherAllowsClouds(config)
				? cloudLayerVisibility : 0.0F;
		boolean upperCloudLayerActive = cloudLayerVisibility > 0.0001F
				&& config.cloudSecondLayerEnabled
				&& ShineCloudController.weatherAllowsUpperClouds(config);
		boolean highCloudLayerActive = cloudLayerVisibility > 0.0001F
				&& config.cloudThirdLayerEnabled
				&& ShineCloudController.weatherAllowsUpperClouds(config);
		float depthOfFieldEnabled = config.depthOfFieldEnabled ? 1.0F : 0.0F;
		float depthOfFieldAutoFocus = config.depthOfFieldAutoFocus ? 1.0F : 0.0F;
		float depthOfFieldBlurWithoutTarget = config.depthOfFieldBlurWithoutTarget ? 1.0F : 0.0F;
		float cameraNoiseEnabled = config.cameraNoiseEnabled && config.cameraNoiseIntensity > 0.0D ? 1.0F : 0.0F;
		// Motion blur also waits for history to be ready, so the first frame never blurs against
		// missing data.
		float motionBlurEnabled = config.motionBlurEnabled && config.motionBlurStrength > 0.0D && motionBlurHistoryReady ? 1.0F : 0.0F;
		// Drops the alpha byte. Example: 0xFF8040 gives R 1.0, G about 0.502, B about 0.251.
		int vignetteColor = config.vignetteColor & 0x00FFFFFF;
		float vignetteColorR = ((vignetteColor >> 16) & 0xFF) / 255.0F;
		float vignetteColorG = ((vignetteColor >> 8) & 0xFF) / 255.0F;
		float vignetteColorB = (vignetteColor & 0xFF) / 255.0F;
		float godRaysSkyType = dimensionParams.dimensionId == 0.0F ? 1.0F : 0.0F;
		// White when both god rays and sky volumetric rays are off. Otherwise the per-biome color
		// is resolved.
		int godRaysSunColor = !config.godRaysEnabled && !topology.skyVolumetric() ? 0xFFFFFF : config.resolvedGodRaysSunColor(currentBiomeId);
		float godRaysSunColorR = ((godRaysSunColor >> 16) & 0xFF) / 255.0F;
		float godRaysSunColorG = ((godRaysSunColor >> 8) & 0xFF) / 255.0F;
		float godRaysSunColorB = (godRaysSunColor & 0xFF) / 255.0F;
		float worldAmbienceLensFlareAmount = 0.0F;
		if (config.worldAmbienceImportEnabled
				&& config.worldAmbienceLensFlareEnabled
				&& dimensionParams.dimensionId == 0.0F
				&& config.worldAmbienceImportIntensity > 0.0D
				&& config.worldAmbienceLensFlareStrength > 0.0D) {
			// Example: intensity 2 and strength 1 give 0.9. The clamp caps the amount at 1.5.
			worldAmbienceLensFlareAmount = Mth.clamp(
					(float) (config.worldAmbienceImportIntensity * config.worldAmbienceLensFlareStrength) * 0.45F,
					0.0F,
					1.5F);
		}

		// Lambdas may only capture effectively final locals. Values reassigned above, like
		// saturation and heatStrength, need these copies.
		final float finalSaturation1 = finalSaturation;
		final float finalWarmth1 = finalWarmth;
		final float finalHeatStrength1 = finalHeatStrength;
		final float heatMultiplier1 = heatMultiplier;
		final float heatEnabled1 = heatEnabled;
		final float heatMode1 = heatMode;
		final float shimmerIntensity1 = shimmerIntensity;
		final float shimmerSpeed1 = shimmerSpeed;
		final float shimmerMinDistance1 = shimmerMinDistance;
		final float shimmerMaxDistance1 = shimmerMaxDistance;
		final float shimmerVerticalScale1 = shimmerVerticalScale;
		final float layeredAtmosphereEnabled1 = layeredAtmosphereEnabled;
		final float coldRefractionEnabled1 = coldRefractionEnabled;
		final float chromaticRefractionEnabled1 = chromaticRefractionEnabled;
		final float psychedelicRefractionEnabled1 = psychedelicRefractionEnabled;
		final double psychedelicStrength1 = psychedelicStrength;
		final double psychedelicScale1 = psychedelicScale;
		final double psychedelicSpeed1 = psychedelicSpeed;
		final double psychedelicStartDistance1 = psychedelicStartDistance;
		final double psychedelicMaxDistance1 = psychedelicMaxDistance;
		final double psychedelicHorizontal1 = psychedelicHorizontal;
		final double psychedelicDetail1 = psychedelicDetail;
		final double psychedelicBlend1 = psychedelicBlend;
		final double psychedelicPeripheral1 = psychedelicPeripheral;
		final double psychedelicCameraAnchor1 = psychedelicCameraAnchor;
		final double psychedelicCameraAnchorY1 = psychedelicCameraAnchorY;
		final float psychedelicRuntimeAfterimageEnabled = psychedelicAfterimageEnabled;
		final double psychedelicAfterimageStrength1 = psychedelicAfterimageStrength;
		final double psychedelicAfterimageIntervalSeconds1 = psychedelicAfterimageIntervalSeconds;
		final double psychedelicAfterimageDurationSeconds1 = psychedelicAfterimageDurationSeconds;
		final double psychedelicAfterimageChance1 = psychedelicAfterimageChance;
		final double psychedelicAfterimageOffsetPixels1 = psychedelicAfterimageOffsetPixels;
		final double psychedelicAfterimageColorSplit1 = psychedelicAfterimageColorSplit;
		final AfterimageEchoRuntime psychedelicAfterimageRuntime1 = psychedelicAfterimageRuntime;
		// Peak echo weight over all 12 slots; 0 when no slot is active.
		float psychedelicMaxAfterimageWeight = 0.0F;
		for (int weightIndex = 0; weightIndex < 12; weightIndex++) {
			psychedelicMaxAfterimageWeight = Math.max(psychedelicMaxAfterimageWeight, psychedelicAfterimageRuntime1.weight(weightIndex));
		}
		final float finalPsychedelicMaxAfterimageWeight = psychedelicMaxAfterimageWeight;
		final float wetWeatherEnabled1 = wetWeatherEnabled;
		final float underwaterPolishEnabled1 = underwaterPolishEnabled;
		final float godRaysEnabled1 = godRaysEnabled;
		final float dayFactor1 = dayFactor;
		final float twilightFactor1 = twilightFactor;
		final float rainFactor1 = rainFactor;
		final float lowLightDesaturationEnabled = config.lowLightDesaturationEnabled && config.lowLightDesaturationStrength > 0.0D ? 1.0F : 0.0F;
		final float lowLightDesaturationStrength = (float) config.lowLightDesaturationStrength;
		final float lowLightDesaturationStart = (float) config.lowLightDesaturationStart;
		final float lowLightDesaturationFull = (float) config.lowLightDesaturationFull;
		final float lowLightDesaturationCurve = (float) config.lowLightDesaturationCurve;
		final float lowLightSaturationFloor = (float) config.lowLightSaturationFloor;
		final float lowLightDesaturationAffectSky = config.lowLightDesaturationAffectSky ? 1.0F : 0.0F;
		final float time1 = time;
		final float timeInSeconds1 = timeInSeconds;
		final float heatCameraAnchor1 = heatCameraAnchor;
		final float heatCameraAnchorY1 = heatCameraAnchorY;
		final float farPlane1 = farPlane;
		final float depthOfFieldFocusDistance1 = depthOfFieldFocusDistance;
		final float depthOfFieldFade1 = depthOfFieldFade;
		final float motionBlurEnabled1 = motionBlurEnabled;
		final MotionBlurRuntime motionBlurRuntime1 = motionBlurRuntime;
		final AdaptivePaletteRuntime adaptivePaletteRuntime1 = adaptivePaletteRuntime;
		final VignetteRuntime vignetteRuntime1 = vignetteRuntime;
		final float underwaterFlag1 = underwaterFlag;
		final float dimensionIdFloat = dimensionParams.dimensionId;
		final float sunAngle1 = sunAngle;
		final LightScreenData sunLight1 = sunLight;
		final float sunOcclusionVisibility1 = sunOcclusionVisibility;
		final LightScreenData moonLight1 = moonLight;
		final float finalGodRaysSkyType1 = godRaysSkyType;
		final float finalWorldAmbienceLensFlareAmount1 = worldAmbienceLensFlareAmount;
		final float godRaysSunColorR1 = godRaysSunColorR;
		final float godRaysSunColorG1 = godRaysSunColorG;
		final float godRaysSunColorB1 = godRaysSunColorB;
		final float depthOfFieldEnabled1 = depthOfFieldEnabled;
		final float depthOfFieldAutoFocus1 = depthOfFieldAutoFocus;
		final float depthOfFieldBlurWithoutTarget1 = depthOfFieldBlurWithoutTarget;
		final float cameraNoiseEnabled1 = cameraNoiseEnabled;
		final float vignetteColorR1 = vignetteColorR;
		final float vignetteColorG1 = vignetteColorG;
		final float vignetteColorB1 = vignetteColorB;
		final float cloudLayerEnabled1 = cloudLayerEnabled;
		final float fogColorR1 = biomeProfile.fogColorR;
		final float fogColorG1 = biomeProfile.fogColorG;
		final float fogColorB1 = biomeProfile.fogColorB;
		final float skyHorizonColorR1 = biomeProfile.skyHorizonColorR;
		final float skyHorizonColorG1 = biomeProfile.skyHorizonColorG;
		final float skyHorizonColorB1 = biomeProfile.skyHorizonColorB;
		final float skyZenithColorR1 = biomeProfile.skyZenithColorR;
		final float skyZenithColorG1 = biomeProfile.skyZenithColorG;
		final float skyZenithColorB1 = biomeProfile.skyZenithColorB;
		final float skyTwilightSunColorR1 = biomeProfile.skyTwilightSunColorR;
		final float skyTwilightSunColorG1 = biomeProfile.skyTwilightSunColorG;
		final float skyTwilightSunColorB1 = biomeProfile.skyTwilightSunColorB;
		final float skyTwilightZenithColorR1 = biomeProfile.skyTwilightZenithColorR;
		final float skyTwilightZenithColorG1 = biomeProfile.skyTwilightZenithColorG;
		final float skyTwilightZenithColorB1 = biomeProfile.skyTwilightZenithColorB;
		final float skyTwilightMoonColorR1 = biomeProfile.skyTwilightMoonColorR;
		final float skyTwilightMoonColorG1 = biomeProfile.skyTwilightMoonColorG;
		final float skyTwilightMoonColorB1 = biomeProfile.skyTwilightMoonColorB;
		final float gradientTopColorR1 = biomeProfile.gradientTopColorR;
		final float gradientTopColorG1 = biomeProfile.gradientTopColorG;
		final float gradientTopColorB1 = biomeProfile.gradientTopColorB;
		final float gradientBottomColorR1 = biomeProfile.gradientBottomColorR;
		final float gradientBottomColorG1 = biomeProfile.gradientBottomColorG;
		final float gradientBottomColorB1 = biomeProfile.gradientBottomColorB;
		final float adaptivePaletteDitherStyle = config.adaptivePaletteDitherStyle;
		// The shader reads this block by position. The order and number of writes must match its
		// declared layout exactly, and the zero writes hold slots so later fields keep their
		// offsets.
		writeUniform(experimentalPass, "ExperimentalConfig", uniformData -> {
			uniformData.putFloat(finalSaturation1);
			uniformData.putFloat((float) config.vibrance);
			uniformData.putFloat((float) config.contrast);
			uniformData.putFloat(finalWarmth1);

			uniformData.putFloat((float) config.lift);
			uniformData.putFloat((float) config.gain);
			uniformData.putFloat(heatEnabled1);
			uniformData.putFloat(finalHeatStrength1);

			uniformData.putFloat((float) config.heatHazeScale);
			uniformData.putFloat((float) config.heatHazeSpeed);
			uniformData.putFloat((float) config.heatHazeDistance);
			uniformData.putFloat((float) config.heatHazeSourceBias);

			uniformData.putFloat((float) config.heatHazeDepthFade);
			uniformData.putFloat(heatMultiplier1);
			uniformData.putFloat(time1);
			uniformData.putFloat(rainFactor1);

			uniformData.putFloat(dayFactor1);
			uniformData.putFloat(twilightFactor1);
			uniformData.putFloat(dimensionIdFloat);
			// Near plane, kept equal to the 0.05 in the camera writers and the stored previous
			// near plane.
			uniformData.putFloat(0.05F);

			uniformData.putFloat(farPlane1);
			uniformData.putFloat(heatMode1);
			uniformData.putFloat(shimmerIntensity1);
			uniformData.putFloat(shimmerSpeed1);

			uniformData.putFloat((float) config.heatShimmerFrequency);
			uniformData.putFloat(shimmerMinDistance1);
			uniformData.putFloat(shimmerMaxDistance1);
			uniformData.putFloat(shimmerVerticalScale1);

			uniformData.putFloat(timeInSeconds1);
			uniformData.putFloat((float) config.heatShimmerAmplitude);
			uniformData.putFloat((float) config.heatShimmerHorizontalScale);
			uniformData.putFloat((float) config.heatShimmerDetail);

			uniformData.putFloat((float) config.heatShimmerBlend);
			// The shared camera anchor is scaled by a per-effect factor clamped to 0..1.5.
			uniformData.putFloat(heatCameraAnchor1 * (float) Mth.clamp(config.heatShimmerCameraAnchor, 0.0D, 1.5D));
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);

			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);

			uniformData.putFloat(config.biomeFogEnabled ? 1.0F : 0.0F);
			uniformData.putFloat((float) config.biomeFogDensity);
			uniformData.putFloat((float) config.biomeFogStart);
			uniformData.putFloat((float) config.biomeFogEnd);
			uniformData.putFloat((float) config.biomeFogColorBias);
			uniformData.putFloat((float) config.biomeFogBlend);
			uniformData.putFloat(config.skyEnabled ? 1.0F : 0.0F);
			uniformData.putFloat((float) config.skyIntensity);

			uniformData.putFloat((float) config.skyHorizon);
			uniformData.putFloat((float) config.skyZenith);
			uniformData.putFloat((float) config.skyNight);
			uniformData.putFloat((float) config.skyWarmth);
			uniformData.putFloat(0.0F);
			uniformData.putFloat((float) config.gradientIntensity);
			uniformData.putFloat((float) config.gradientCurve);
			uniformData.putFloat((float) config.gradientTilt);

			uniformData.putFloat((float) config.gradientDither);
			uniformData.putFloat((float) config.gradientSkyReach);
			uniformData.putFloat((float) config.gradientNightSkyReach);
			uniformData.putFloat((float) config.gradientSoftness);
			uniformData.putFloat(cloudLayerEnabled1);
			// Sends the highest style among the active layers, so an upper layer can raise the
			// style but not lower it.
			int activeCloudStyle = config.cloudStyle;
			if (upperCloudLayerActive) {
				activeCloudStyle = Math.max(activeCloudStyle, config.cloudSecondLayerStyle);
			}
			if (highCloudLayerActive) {
				activeCloudStyle = Math.max(activeCloudStyle, config.cloudThirdLayerStyle);
			}
			uniformData.putFloat(activeCloudStyle);
			uniformData.putFloat((float) config.cloudOpacity);
			uniformData.putFloat((float) config.cloudScale);
			uniformData.putFloat((float) config.cloudSpeed);
			uniformData.putFloat((float) config.cloudNightDarkening);
			uniformData.putFloat((float) config.cloudFogMix);
			uniformData.putFloat(fogColorR1);

			uniformData.putFloat(fogColorG1);
			uniformData.putFloat(fogColorB1);
			uniformData.putFloat(skyHorizonColorR1);
			uniformData.putFloat(skyHorizonColorG1);
			uniformData.putFloat(skyHorizonColorB1);
			uniformData.putFloat(skyZenithColorR1);
			uniformData.putFloat(skyZenithColorG1);
			uniformData.putFloat(skyZenithColorB1);
			uniformData.putFloat(skyTwilightSunColorR1);
			uniformData.putFloat(skyTwilightSunColorG1);
			uniformData.putFloat(skyTwilightSunColorB1);
			uniformData.putFloat(skyTwilightZenithColorR1);
			uniformData.putFloat(skyTwilightZenithColorG1);
			uniformData.putFloat(skyTwilightZenithColorB1);
			uniformData.putFloat(skyTwilightMoonColorR1);
			uniformData.putFloat(skyTwilightMoonColorG1);
			uniformData.putFloat(skyTwilightMoonColorB1);
			uniformData.putFloat(gradientTopColorR1);
			uniformData.putFloat(gradientTopColorG1);
			uniformData.putFloat(gradientTopColorB1);
			uniformData.putFloat(gradientBottomColorR1);
			uniformData.putFloat(gradientBottomColorG1);
			uniformData.putFloat(gradientBottomColorB1);
			uniformData.putFloat(biomeProfile.skyIntensityScale);
			uniformData.putFloat(biomeProfile.gradientIntensityScale);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(wetWeatherEnabled1);
			uniformData.putFloat((float) config.wetWeatherSpecularBoost);
			uniformData.putFloat((float) config.wetWeatherBloomBoost);

			uniformData.putFloat(underwaterPolishEnabled1);
			uniformData.putFloat((float) config.underwaterCausticStrength);
			uniformData.putFloat((float) config.underwaterColorRolloff);
			uniformData.putFloat(underwaterFlag1);

			uniformData.putFloat(godRaysEnabled1);
			uniformData.putFloat((float) config.godRaysStrength);
			uniformData.putFloat((float) config.godRaysDecay);
			uniformData.putFloat(config.godRaysSamples);

			uniformData.putFloat((float) config.godRaysExposure);
			uniformData.putFloat((float) config.godRaysDensity);
			uniformData.putFloat((float) config.godRaysWeight);
			uniformData.putFloat((float) config.godRaysSunSize);

			uniformData.putFloat((float) config.godRaysSunGlow);
			uniformData.putFloat((float) config.godRaysTransitionDegrees);
			uniformData.putFloat((float) config.godRaysMoonStrength);
			uniformData.putFloat((float) config.godRaysRainCutoff);

			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(depthOfFieldEnabled1);
			uniformData.putFloat((float) config.depthOfFieldIntensity);
			uniformData.putFloat(config.depthOfFieldSamples);
			uniformData.putFloat(depthOfFieldAutoFocus1);
			uniformData.putFloat(depthOfFieldBlurWithoutTarget1);
			uniformData.putFloat((float) config.depthOfFieldFocusDistance);
			uniformData.putFloat((float) config.depthOfFieldFocusRange);
			uniformData.putFloat((float) config.depthOfFieldMaxBlur);
			uniformData.putFloat(depthOfFieldFocusDistance1);
			uniformData.putFloat(depthOfFieldFade1);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(cameraNoiseEnabled1);
			uniformData.putFloat((float) config.cameraNoiseIntensity);
			uniformData.putFloat((float) config.cameraNoiseSize);
			uniformData.putFloat((float) config.cameraNoiseSpeed);
			uniformData.putFloat((float) config.cameraNoiseColor);
			uniformData.putFloat(motionBlurEnabled1);
			uniformData.putFloat((float) config.motionBlurStrength);
			uniformData.putFloat(config.motionBlurSamples);
			uniformData.putFloat((float) config.motionBlurMaxRadius);
			uniformData.putFloat(motionBlurRuntime1.vectorX);
			uniformData.putFloat(motionBlurRuntime1.vectorY);
			uniformData.putFloat(layeredAtmosphereEnabled1);
			uniformData.putFloat((float) config.layeredAtmosphereStrength);
			uniformData.putFloat((float) config.layeredAtmosphereStartDistance);
			uniformData.putFloat((float) config.layeredAtmosphereLayerSpacing);
			uniformData.putFloat((float) config.layeredAtmosphereMaxDistance);
			uniformData.putFloat((float) config.layeredAtmosphereNearStrength);
			uniformData.putFloat((float) config.layeredAtmosphereMidStrength);
			uniformData.putFloat((float) config.layeredAtmosphereFarStrength);
			uniformData.putFloat((float) config.layeredAtmosphereNearScale);
			uniformData.putFloat((float) config.layeredAtmosphereMidScale);
			uniformData.putFloat((float) config.layeredAtmosphereFarScale);
			uniformData.putFloat((float) config.layeredAtmosphereSpeed);
			uniformData.putFloat((float) config.layeredAtmosphereHorizontal);
			uniformData.putFloat((float) config.layeredAtmosphereDetail);
			uniformData.putFloat((float) config.layeredAtmosphereBlend);
			uniformData.putFloat((float) config.layeredAtmosphereMirageStrength);
			uniformData.putFloat((float) config.layeredAtmosphereMirageHorizon);
			uniformData.putFloat((float) config.layeredAtmosphereMirageFade);
			uniformData.putFloat(heatCameraAnchor1 * (float) Mth.clamp(config.layeredAtmosphereCameraAnchor, 0.0D, 1.5D));
			uniformData.putFloat(coldRefractionEnabled1);
			uniformData.putFloat((float) config.coldRefractionStrength);
			uniformData.putFloat((float) config.coldRefractionScale);
			uniformData.putFloat((float) config.coldRefractionSpeed);
			uniformData.putFloat((float) config.coldRefractionStartDistance);
			uniformData.putFloat((float) config.coldRefractionMaxDistance);
			uniformData.putFloat((float) config.coldRefractionHorizontal);
			uniformData.putFloat((float) config.coldRefractionSharpness);
			uniformData.putFloat((float) config.coldRefractionDetail);
			uniformData.putFloat((float) config.coldRefractionBlend);
			uniformData.putFloat((float) config.coldRefractionSnowMultiplier);
			uniformData.putFloat((float) config.coldRefractionNightMultiplier);
			uniformData.putFloat(heatCameraAnchor1 * (float) Mth.clamp(config.coldRefractionCameraAnchor, 0.0D, 1.5D));
			uniformData.putFloat(chromaticRefractionEnabled1);
			uniformData.putFloat((float) config.chromaticRefractionStrength);
			uniformData.putFloat((float) config.chromaticRefractionSeparation);
			uniformData.putFloat((float) config.chromaticRefractionScale);
			uniformData.putFloat((float) config.chromaticRefractionSpeed);
			uniformData.putFloat((float) config.chromaticRefractionStartDistance);
			uniformData.putFloat((float) config.chromaticRefractionMaxDistance);
			uniformData.putFloat((float) config.chromaticRefractionHorizontal);
			uniformData.putFloat((float) config.chromaticRefractionDetail);
			uniformData.putFloat((float) config.chromaticRefractionBlend);
			uniformData.putFloat(heatCameraAnchor1 * (float) Mth.clamp(config.chromaticRefractionCameraAnchor, 0.0D, 1.5D));
			uniformData.putFloat(config.chromaticRefractionCrestsEnabled ? 1.0F : 0.0F);
			uniformData.putFloat((float) config.chromaticRefractionCrestThreshold);
			uniformData.putFloat((float) config.chromaticRefractionCrestSoftness);
			uniformData.putFloat((float) config.chromaticRefractionCrestSeparation);
			uniformData.putFloat(config.chromaticRefractionLensEnabled ? 1.0F : 0.0F);
			uniformData.putFloat((float) config.chromaticRefractionLensStrength);
			uniformData.putFloat((float) config.chromaticRefractionLensScale);
			uniformData.putFloat(config.chromaticRefractionScintillationEnabled ? 1.0F : 0.0F);
			uniformData.putFloat((float) config.chromaticRefractionScintillationStrength);
			uniformData.putFloat((float) config.chromaticRefractionScintillationSpeed);
			uniformData.putFloat(chromaticEndFlashAmount);
			uniformData.putFloat((float) config.chromaticRefractionEndFlashStrengthMultiplier);
			uniformData.putFloat((float) config.chromaticRefractionEndFlashSeparationMultiplier);
			uniformData.putFloat((float) config.chromaticRefractionEndFlashBlendMultiplier);
			uniformData.putFloat(psychedelicRefractionEnabled1);
			uniformData.putFloat((float) psychedelicStrength1);
			uniformData.putFloat((float) psychedelicScale1);
			uniformData.putFloat((float) psychedelicSpeed1);
			uniformData.putFloat((float) psychedelicStartDistance1);
			uniformData.putFloat((float) psychedelicMaxDistance1);
			uniformData.putFloat((float) psychedelicHorizontal1);
			uniformData.putFloat((float) psychedelicDetail1);
			uniformData.putFloat((float) psychedelicBlend1);
			uniformData.putFloat((float) psychedelicPeripheral1);
			uniformData.putFloat(heatCameraAnchor1 * (float) Mth.clamp(psychedelicCameraAnchor1, 0.0D, 1.5D));
			uniformData.putFloat(heatCameraAnchorY1 * (float) Mth.clamp(psychedelicCameraAnchorY1, 0.0D, 1.5D));
			uniformData.putFloat(psychedelicRuntimeAfterimageEnabled);
			uniformData.putFloat((float) psychedelicAfterimageStrength1);
			uniformData.putFloat((float) psychedelicAfterimageIntervalSeconds1);
			uniformData.putFloat((float) psychedelicAfterimageDurationSeconds1);
			uniformData.putFloat((float) psychedelicAfterimageChance1);
			uniformData.putFloat((float) psychedelicAfterimageOffsetPixels1);
			uniformData.putFloat((float) psychedelicAfterimageColorSplit1);
			uniformData.putFloat(finalPsychedelicMaxAfterimageWeight);
			uniformData.putFloat(lowLightDesaturationEnabled);
			uniformData.putFloat(lowLightDesaturationStrength);
			uniformData.putFloat(lowLightDesaturationStart);
			uniformData.putFloat(lowLightDesaturationFull);
			uniformData.putFloat(lowLightDesaturationCurve);
			uniformData.putFloat(lowLightSaturationFloor);
			uniformData.putFloat(lowLightDesaturationAffectSky);
			uniformData.putFloat(adaptivePaletteDitherStyle);
			// The palette counts as enabled only when configured and the runtime reports it ready.
			uniformData.putVec4(
				config.adaptivePaletteEnabled && adaptivePaletteRuntime1.ready() ? 1.0F : 0.0F,
				adaptivePaletteRuntime1.colorCount(),
				(float) config.adaptivePaletteDither,
				(float) config.adaptivePaletteDitherScale);
			// Always writes exactly 32 palette entries, whatever colorCount says. colors() must
			// therefore hold at least 32 rows of at least 3 floats each, or this throws.
			for (int colorIndex = 0; colorIndex < 32; colorIndex++) {
				float[] paletteColor = adaptivePaletteRuntime1.colors()[colorIndex];
				uniformData.putVec4(paletteColor[0], paletteColor[1], paletteColor[2], 1.0F);
			}

			uniformData.putVec4(
				config.vignetteEnabled ? 1.0F : 0.0F,
				(float) config.vignetteIntensity,
				(float) config.vignetteRadius,
				(float) config.vignetteSoftness);
			uniformData.putVec4(
				(float) config.vignetteRoundness,
				(float) config.vignetteOffsetX,
				(float) config.vignetteOffsetY,
				vignetteRuntime1.darkness() * (float) config.vignetteDarknessResponse);
			uniformData.putVec4(vignetteColorR1, vignetteColorG1, vignetteColorB1, vignetteRuntime1.worldBorder());
			uniformData.putVec4(
				config.colorGradingEnabled ? colorGradeProfile.enabled() : 0.0F,
				colorGradeProfile.exposure(),
				colorGradeProfile.contrast(),
				colorGradeProfile.highlights());
			uniformData.putVec4(
				colorGradeProfile.shadows(),
				colorGradeProfile.whites(),
				colorGradeProfile.blacks(),
				colorGradeProfile.temperature());
			uniformData.putVec4(
				colorGradeProfile.tint(),
				colorGradeProfile.vibrance(),
				colorGradeProfile.saturation(),
				colorGradeProfile.gamma());
			uniformData.putVec4(
				colorGradeProfile.fade(),
				colorGradeProfile.hueShift(),
				colorGradeProfile.balance(),
				colorGradeProfile.blend());
			uniformData.putVec4(
				colorGradeProfile.shadowR(),
				colorGradeProfile.shadowG(),
				colorGradeProfile.shadowB(),
				colorGradeProfile.shadowStrength());
			uniformData.putVec4(
				colorGradeProfile.midtoneR(),
				colorGradeProfile.midtoneG(),
				colorGradeProfile.midtoneB(),
				colorGradeProfile.midtoneStrength());
			uniformData.putVec4(
				colorGradeProfile.highlightR(),
				colorGradeProfile.highlightG(),
				colorGradeProfile.highlightB(),
				colorGradeProfile.highlightStrength());
			uniformData.putVec4(
				colorGradeProfile.shadowLuminance(),
				colorGradeProfile.midtoneLuminance(),
				colorGradeProfile.highlightLuminance(),
				colorGradeProfile.lift());
			uniformData.putVec4(
				colorGradeProfile.gain(),
				colorGradeProfile.blackPoint(),
				colorGradeProfile.whitePoint(),
				colorGradeProfile.shadowRolloff());
			uniformData.putVec4(colorGradeProfile.highlightRolloff(), 0.0F, 0.0F, 0.0F);
		});
		writeUniform(afterimagePass, "AfterimageCompositeConfig", uniformData -> {
			uniformData.putFloat(psychedelicAfterimageRuntime1.enabled());
			uniformData.putFloat((float) psychedelicAfterimageStrength1);
			uniformData.putFloat((float) psychedelicAfterimageEchoCount);
			uniformData.putFloat((float) psychedelicAfterimageOffsetPixels1);
			uniformData.putFloat((float) psychedelicAfterimageColorSplit1);
			for (int slot = 0; slot < 12; slot++) {
				uniformData.putFloat(psychedelicAfterimageRuntime1.weight(slot));
			}
			uniformData.putFloat(timeInSeconds1);
			uniformData.putFloat((float) psychedelicAfterimageIntervalSeconds1);
			uniformData.putFloat((float) psychedelicPeripheral1);
		});
		writeUniform(experimentalPass, "GodRayGlobals", uniformData -> {
			uniformData.putFloat(sunLight1.uvX);
			uniformData.putFloat(sunLight1.uvY);
			uniformData.putFloat(sunLight1.fade);
			uniformData.putFloat(sunLight1.visible);
			uniformData.putFloat(moonLight1.uvX);
			uniformData.putFloat(moonLight1.uvY);
			uniformData.putFloat(moonLight1.fade);
			uniformData.putFloat(moonLight1.visible);
			uniformData.putFloat(sunAngle1);
			uniformData.putFloat(rainFactor1);
			uniformData.putFloat(finalGodRaysSkyType1);
			uniformData.putFloat(finalWorldAmbienceLensFlareAmount1);
			uniformData.putFloat(godRaysSunColorR1);
			uniformData.putFloat(godRaysSunColorG1);
			uniformData.putFloat(godRaysSunColorB1);
			uniformData.putFloat(sunOcclusionVisibility1);
		});
		Minecraft minecraft = Minecraft.getInstance();
		Camera camera = minecraft.gameRenderer.mainCamera();
		float groundFogCameraForwardY = camera.forwardVector().y();
		float groundFogCameraUpY = camera.upVector().y();
		float groundFogCameraLeftY = camera.leftVector().y();
		// FOV is clamped to 30..110 before halving; 70 degrees gives tan(35 degrees), about 0.700.
		// Ground fog uses only the Y components of the camera axes.
		float groundFogTanHalfFov = (float) Math.tan(Math.toRadians(Mth.clamp(((Integer) minecraft.options.fov().get()).floatValue(), 30.0F, 110.0F) * 0.5F));
		if (topology.skyVolumetric()) {
			Vector3f cameraForward = new Vector3f(camera.forwardVector());
			Vector3f cameraUp = new Vector3f(camera.upVector());
			Vector3f cameraLeft = new Vector3f(camera.leftVector());
			float configuredFov = Mth.clamp(((Integer) minecraft.options.fov().get()).floatValue(), 30.0F, 110.0F);
			float resolvedTanHalfFov = (float) Math.tan(Math.toRadians(configuredFov * 0.5F));
			float resolvedCameraAspect = (float) runtimeChainWidth / (float) Math.max(runtimeChainHeight, 1);
			// For a standard perspective matrix, m11 is 1 / tan(halfFovY) and m00 is m11 / aspect.
			// The captured matrix therefore replaces the options-based estimate. Example: m11 =
			// 1.428 and m00 = 0.803 give tanHalfFov of about 0.700 and aspect of about 1.778. abs
			// keeps a flipped axis from making either negative.
			if (godRaysMatricesCaptured) {
				float projectionY = Math.abs(godRaysProjectionMatrix.m11());
				float projectionX = Math.abs(godRaysProjectionMatrix.m00());
				if (Float.isFinite(projectionY) && projectionY > 0.0001F) {
					resolvedTanHalfFov = 1.0F / projectionY;
				}
				if (Float.isFinite(projectionX) && projectionX > 0.0001F && Float.isFinite(projectionY)) {
					resolvedCameraAspect = projectionY / projectionX;
				}
			}
			float tanHalfFov = resolvedTanHalfFov;
			float cameraAspect = resolvedCameraAspect;
			Vec3 cameraPosition = camera.position();
			boolean latticeAnchorChanged = false;
			// Re-anchor the lattice origin once the camera drifts more than 2048 blocks from it.
			if (skyVolumetricLatticeAnchor == null || cameraPosition.distanceToSqr(skyVolumetricLatticeAnchor) > 2048.0D * 2048.0D) {
				// Snaps the anchor to a 1024-block grid, so x = 2500 anchors at 2048. After
				// snapping, each axis offset is in [0, 1024). The distance is then under about
				// 1774, below the 2048 threshold, so a fresh anchor never re-triggers at once.
				skyVolumetricLatticeAnchor = new Vec3(
					Math.floor(cameraPosition.x / 1024.0D) * 1024.0D,
					Math.floor(cameraPosition.y / 1024.0D) * 1024.0D,
					Math.floor(cameraPosition.z / 1024.0D) * 1024.0D);
				latticeAnchorChanged = true;
			}
			// Positions relative to the anchor stay small. They keep float precision when cast for
			// the shader, even far from the world origin.
			Vec3 latticeCameraPosition = cameraPosition.subtract(skyVolumetricLatticeAnchor);
			// Volume distance is at least 1, and samples are clamped to 1..64.
			float currentVolumeDistance = Math.max(1.0F, (float) config.skyVolumetricRaysVolumeDistance);
			int currentSampleCount = Mth.clamp(Math.round(config.skyVolumetricRaysSamples), 1, 64);
			boolean currentSkyVolumeEnabled = skyVolumetricRaysEnabled > 0.5F;
			// Any change in sample count, in volume distance beyond 0.001, or in the anchor drops
			// temporal history. The first frame after enabling drops it too. NaN and -1 as
			// starting values make the first comparison fail.
			boolean historyValid = currentSkyVolumeEnabled
				&& skyVolumetricPreviouslyEnabled
				&& skyVolumetricHistoryValid
				&& skyVolumetricPreviousCameraPosition != null
				&& !latticeAnchorChanged
				&& currentSampleCount == skyVolumetricPreviousSampleCount
				&& Math.abs(currentVolumeDistance - skyVolumetricPreviousVolumeDistance) <= 0.001F;
			if (historyValid) {
				double cameraDistanceSquared = cameraPosition.distanceToSqr(skyVolumetricPreviousCameraPosition);
				float facingAgreement = cameraForward.dot(skyVolumetricPreviousForward);
				// Reuse also needs the camera to have moved at most 8 blocks (64 is 8 squared).
				// Its forward vector must stay within about 69.5 degrees (dot above 0.35), and FOV
				// tangent and aspect must each be within 0.08 of last frame.
				historyValid = cameraDistanceSquared <= 64.0D
					&& facingAgreement > 0.35F
					&& Math.abs(tanHalfFov - skyVolumetricPreviousTanHalfFov) <= 0.08F
					&& Math.abs(cameraAspect - skyVolumetricPreviousAspect) <= 0.08F;
			}
			SkyLightOcclusionRenderer.Snapshot skyLightSnapshot = SkyLightOcclusionRenderer.snapshot();
			Vector3f skyLightDirection = skyLightSnapshot.valid()
				? new Vector3f(skyLightSnapshot.lightDirectionX(), skyLightSnapshot.lightDirectionY(), skyLightSnapshot.lightDirectionZ())
					.normalize()
				: resolveSkyVolumetricLightDirection(sunAngle1, config);
			// Near-vertical light (|y| above 0.94) needs a different basis axis. A flip of that
			// choice, or a direction change over about 0.57 degrees (dot at most 0.99995),
			// discards history.
			boolean skyLightBasisUsesZ = Math.abs(skyLightDirection.y()) > 0.94F;
			if (historyValid) {
				historyValid = skyVolumetricPreviousLightDirectionValid
					&& skyLightDirection.dot(skyVolumetricPreviousLightDirection) > 0.99995F
					&& skyVolumetricPreviousLightBasisValid
					&& skyLightBasisUsesZ == skyVolumetricPreviousLightBasisUsesZ;
			}
			// Zero when history is invalid, so the temporal pass sees no reprojection shift.
			Vec3 cameraDelta = historyValid ? cameraPosition.subtract(skyVolumetricPreviousCameraPosition) : Vec3.ZERO;
			float cameraSkyExposure = resolveSkyVolumetricSkyExposure(minecraft);
			float wrappedCameraX = wrapSkyVolumetricCoordinate(cameraPosition.x);
			float wrappedCameraY = wrapSkyVolumetricCoordinate(cameraPosition.y);
			float wrappedCameraZ = wrapSkyVolumetricCoordinate(cameraPosition.z);
			float currentFrameIndex = skyVolumetricFrameIndex & 1023;
			float historyValidFlag = historyValid ? 1.0F : 0.0F;
			// A new Matrix4f is identity, so an invalid snapshot sends identity with its valid
			// flag at 0.
			Matrix4f skyLightViewProjection = skyLightSnapshot.valid()
				? new Matrix4f(skyLightSnapshot.lightViewProjection())
				: new Matrix4f();
			float[] skyLightViewProjectionValues = new float[16];
			// JOML writes matrices column-major into the array.
			skyLightViewProjection.get(skyLightViewProjectionValues);
			float cameraFromLightEyeX = skyLightSnapshot.valid()
				? (float) (cameraPosition.x - skyLightSnapshot.lightEyeX())
				: 0.0F;
			float cameraFromLightEyeY = skyLightSnapshot.valid()
				? (float) (cameraPosition.y - skyLightSnapshot.lightEyeY())
				: 0.0F;
			float cameraFromLightEyeZ = skyLightSnapshot.valid()
				? (float) (cameraPosition.z - skyLightSnapshot.lightEyeZ())
				: 0.0F;
			float skyLightMapValid = skyLightSnapshot.valid() ? 1.0F : 0.0F;
			// Floored at 1 so the reciprocal written below stays finite.
			float skyLightMapResolution = Math.max(1.0F, skyLightSnapshot.resolution());
			boolean farSkyLightSnapshotValid = skyLightSnapshot.valid() && skyLightSnapshot.farValid();
			Matrix4f farSkyLightViewProjection = farSkyLightSnapshotValid
				? new Matrix4f(skyLightSnapshot.farLightViewProjection())
				: new Matrix4f();
			float[] farSkyLightViewProjectionValues = new float[16];
			farSkyLightViewProjection.get(farSkyLightViewProjectionValues);
			float cameraFromFarLightEyeX = farSkyLightSnapshotValid
				? (float) (cameraPosition.x - skyLightSnapshot.farLightEyeX())
				: 0.0F;
			float cameraFromFarLightEyeY = farSkyLightSnapshotValid
				? (float) (cameraPosition.y - skyLightSnapshot.farLightEyeY())
				: 0.0F;
			float cameraFromFarLightEyeZ = farSkyLightSnapshotValid
				? (float) (cameraPosition.z - skyLightSnapshot.farLightEyeZ())
				: 0.0F;
			float farSkyLightMapValid = farSkyLightSnapshotValid ? 1.0F : 0.0F;
			float farSkyLightMapResolution = Math.max(1.0F, skyLightSnapshot.farResolution());
			Matrix4f inverseViewProjection = new Matrix4f();
			if (godRaysMatricesCaptured) {
				// Projection times view, in that order, maps world to clip space. The inverse
				// stays identity when matrices were never captured or when the product is
				// near-singular (|det| at most 1e-8), so invert never sees a degenerate matrix.
				Matrix4f viewProjection = new Matrix4f(godRaysProjectionMatrix).mul(godRaysFrustumMatrix);
				float determinant = viewProjection.determinant();
				if (Float.isFinite(determinant) && Math.abs(determinant) > 1.0e-8F) {
					inverseViewProjection.set(viewProjection).invert();
				}
			}
			float[] inverseViewProjectionValues = new float[16];
			inverseViewProjection.get(inverseViewProjectionValues);
			// One config writer serves all seven sky volumetric passes, so they all see the same
			// settings this frame.
			UniformWriter skyVolumetricWriter = uniformData -> {
				uniformData.putFloat(skyVolumetricRaysEnabled);
				uniformData.putFloat((float) config.skyVolumetricRaysIntensity);
				uniformData.putFloat(config.skyVolumetricRaysSamples);
				uniformData.putFloat((float) config.skyVolumetricRaysDensity);

				uniformData.putFloat((float) config.skyVolumetricRaysSmoothing);
				uniformData.putFloat((float) config.skyVolumetricRaysSurfaceLight);
				uniformData.putFloat(config.skyVolumetricRaysSourceMode);
				uniformData.putFloat((float) config.skyVolumetricRaysSourceBlend);

				uniformData.putFloat((float) config.skyVolumetricRaysVolumeDistance);
				uniformData.putFloat((float) config.skyVolumetricRaysShaftContrast);
				uniformData.putFloat((float) config.skyVolumetricRaysWorldScale);
				uniformData.putFloat((float) config.skyVolumetricRaysSkySpread);

				uniformData.putFloat((float) config.skyVolumetricRaysSkyThreshold);
				uniformData.putFloat((float) config.skyVolumetricRaysNearFade);
				uniformData.putFloat(godRaysSunColorR1);
				uniformData.putFloat(godRaysSunColorG1);

				uniformData.putFloat(godRaysSunColorB1);
				uniformData.putFloat(dayFactor1);
				uniformData.putFloat(currentFrameIndex);
				uniformData.putFloat((float) config.skyVolumetricRaysSkyVisibility);

				uniformData.putFloat((float) config.skyVolumetricRaysDustAmount);
				uniformData.putFloat((float) config.skyVolumetricRaysSurfaceOcclusion);
				uniformData.putFloat((float) config.skyVolumetricRaysSurfaceShadow);
				uniformData.putFloat((float) config.skyVolumetricRaysShadowSharpness);

				uniformData.putFloat((float) config.skyVolumetricRaysSideVisibility);
				uniformData.putFloat(0.0F);
				uniformData.putFloat(0.0F);
				uniformData.putFloat(0.0F);
			};
			writeUniform(skyVolumetricAperturePass, "SkyVolumetricConfig", skyVolumetricWriter);
			writeUniform(skyVolumetricApertureContrastPass, "SkyVolumetricConfig", skyVolumetricWriter);
			writeUniform(skyVolumetricFarAperturePass, "SkyVolumetricConfig", skyVolumetricWriter);
			writeUniform(skyVolumetricFarApertureContrastPass, "SkyVolumetricConfig", skyVolumetricWriter);
			writeUniform(skyVolumetricRenderPass, "SkyVolumetricConfig", skyVolumetricWriter);
			writeUniform(skyVolumetricTemporalPass, "SkyVolumetricConfig", skyVolumetricWriter);
			writeUniform(skyVolumetricCompositePass, "SkyVolumetricConfig", skyVolumetricWriter);
			UniformWriter skyVolumetricCameraWriter = uniformData -> {
				uniformData.putFloat(cameraForward.x());
				uniformData.putFloat(cameraForward.y());
				uniformData.putFloat(cameraForward.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(cameraUp.x());
				uniformData.putFloat(cameraUp.y());
				uniformData.putFloat(cameraUp.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(cameraLeft.x());
				uniformData.putFloat(cameraLeft.y());
				uniformData.putFloat(cameraLeft.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(tanHalfFov);
				uniformData.putFloat(cameraAspect);
				uniformData.putFloat(0.05F);
				uniformData.putFloat(farPlane1);

				uniformData.putFloat(wrappedCameraX);
				uniformData.putFloat(wrappedCameraY);
				uniformData.putFloat(wrappedCameraZ);
				uniformData.putFloat(currentFrameIndex);

				uniformData.putFloat(skyLightDirection.x());
				uniformData.putFloat(skyLightDirection.y());
				uniformData.putFloat(skyLightDirection.z());
				uniformData.putFloat(cameraSkyExposure);

				uniformData.putFloat(skyVolumetricPreviousForward.x());
				uniformData.putFloat(skyVolumetricPreviousForward.y());
				uniformData.putFloat(skyVolumetricPreviousForward.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(skyVolumetricPreviousUp.x());
				uniformData.putFloat(skyVolumetricPreviousUp.y());
				uniformData.putFloat(skyVolumetricPreviousUp.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(skyVolumetricPreviousLeft.x());
				uniformData.putFloat(skyVolumetricPreviousLeft.y());
				uniformData.putFloat(skyVolumetricPreviousLeft.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(skyVolumetricPreviousTanHalfFov);
				uniformData.putFloat(skyVolumetricPreviousAspect);
				uniformData.putFloat(skyVolumetricPreviousNearPlane);
				uniformData.putFloat(skyVolumetricPreviousFarPlane);

				uniformData.putFloat((float) cameraDelta.x);
				uniformData.putFloat((float) cameraDelta.y);
				uniformData.putFloat((float) cameraDelta.z);
				uniformData.putFloat(historyValidFlag);
				for (float matrixValue : skyLightViewProjectionValues) {
					uniformData.putFloat(matrixValue);
				}
				uniformData.putFloat(cameraFromLightEyeX);
				uniformData.putFloat(cameraFromLightEyeY);
				uniformData.putFloat(cameraFromLightEyeZ);
				uniformData.putFloat(skyLightMapValid);
				uniformData.putFloat(1.0F / skyLightMapResolution);
				uniformData.putFloat(skyLightSnapshot.depthBias());
				uniformData.putFloat(skyLightSnapshot.extent());
				uniformData.putFloat(skyLightMapResolution);
				uniformData.putFloat((float) latticeCameraPosition.x);
				uniformData.putFloat((float) latticeCameraPosition.y);
				uniformData.putFloat((float) latticeCameraPosition.z);
				uniformData.putFloat(0.0F);
				for (float matrixValue : inverseViewProjectionValues) {
					uniformData.putFloat(matrixValue);
				}
			};
			// Same layout as the near camera writer. Only the light-space matrix, eye offset, map
			// validity, resolution, bias and extent come from the far snapshot.
			UniformWriter skyVolumetricFarCameraWriter = uniformData -> {
				uniformData.putFloat(cameraForward.x());
				uniformData.putFloat(cameraForward.y());
				uniformData.putFloat(cameraForward.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(cameraUp.x());
				uniformData.putFloat(cameraUp.y());
				uniformData.putFloat(cameraUp.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(cameraLeft.x());
				uniformData.putFloat(cameraLeft.y());
				uniformData.putFloat(cameraLeft.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(tanHalfFov);
				uniformData.putFloat(cameraAspect);
				uniformData.putFloat(0.05F);
				uniformData.putFloat(farPlane1);

				uniformData.putFloat(wrappedCameraX);
				uniformData.putFloat(wrappedCameraY);
				uniformData.putFloat(wrappedCameraZ);
				uniformData.putFloat(currentFrameIndex);

				uniformData.putFloat(skyLightDirection.x());
				uniformData.putFloat(skyLightDirection.y());
				uniformData.putFloat(skyLightDirection.z());
				uniformData.putFloat(cameraSkyExposure);

				uniformData.putFloat(skyVolumetricPreviousForward.x());
				uniformData.putFloat(skyVolumetricPreviousForward.y());
				uniformData.putFloat(skyVolumetricPreviousForward.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(skyVolumetricPreviousUp.x());
				uniformData.putFloat(skyVolumetricPreviousUp.y());
				uniformData.putFloat(skyVolumetricPreviousUp.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(skyVolumetricPreviousLeft.x());
				uniformData.putFloat(skyVolumetricPreviousLeft.y());
				uniformData.putFloat(skyVolumetricPreviousLeft.z());
				uniformData.putFloat(0.0F);

				uniformData.putFloat(skyVolumetricPreviousTanHalfFov);
				uniformData.putFloat(skyVolumetricPreviousAspect);
				uniformData.putFloat(skyVolumetricPreviousNearPlane);
				uniformData.putFloat(skyVolumetricPreviousFarPlane);

				uniformData.putFloat((float) cameraDelta.x);
				uniformData.putFloat((float) cameraDelta.y);
				uniformData.putFloat((float) cameraDelta.z);
				uniformData.putFloat(historyValidFlag);
				for (float matrixValue : farSkyLightViewProjectionValues) {
					uniformData.putFloat(matrixValue);
				}
				uniformData.putFloat(cameraFromFarLightEyeX);
				uniformData.putFloat(cameraFromFarLightEyeY);
				uniformData.putFloat(cameraFromFarLightEyeZ);
				uniformData.putFloat(farSkyLightMapValid);
				uniformData.putFloat(1.0F / farSkyLightMapResolution);
				uniformData.putFloat(skyLightSnapshot.farDepthBias());
				uniformData.putFloat(skyLightSnapshot.farExtent());
				uniformData.putFloat(farSkyLightMapResolution);
				uniformData.putFloat((float) latticeCameraPosition.x);
				uniformData.putFloat((float) latticeCameraPosition.y);
				uniformData.putFloat((float) latticeCameraPosition.z);
				uniformData.putFloat(0.0F);
				for (float matrixValue : inverseViewProjectionValues) {
					uniformData.putFloat(matrixValue);
				}
			};
			writeUniform(skyVolumetricAperturePass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			writeUniform(skyVolumetricApertureContrastPass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			// The far aperture passes get the far light-space data in the same block name the near
			// passes use.
			writeUniform(skyVolumetricFarAperturePass, "SkyVolumetricCamera", skyVolumetricFarCameraWriter);
			writeUniform(skyVolumetricFarApertureContrastPass, "SkyVolumetricCamera", skyVolumetricFarCameraWriter);
			writeUniform(skyVolumetricRenderPass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			writeUniform(skyVolumetricTemporalPass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			writeUniform(skyVolumetricCompositePass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			// The render pass also gets the far shadow data in its own block, because its
			// SkyVolumetricCamera block carries the near data.
			writeUniform(skyVolumetricRenderPass, "SkyVolumetricFarShadow", uniformData -> {
				for (float matrixValue : farSkyLightViewProjectionValues) {
					uniformData.putFloat(matrixValue);
				}
				uniformData.putFloat(cameraFromFarLightEyeX);
				uniformData.putFloat(cameraFromFarLightEyeY);
				uniformData.putFloat(cameraFromFarLightEyeZ);
				uniformData.putFloat(farSkyLightMapValid);
				uniformData.putFloat(1.0F / farSkyLightMapResolution);
				uniformData.putFloat(skyLightSnapshot.farDepthBias());
				uniformData.putFloat(skyLightSnapshot.farExtent());
				uniformData.putFloat(farSkyLightMapResolution);
			});
			// History is stored only after every writer above has run. The writers read the static
			// previous-frame fields directly, not captured copies. Moving this block earlier would
			// send this frame's camera as the previous one.
			skyVolumetricPreviousCameraPosition = cameraPosition;
			skyVolumetricPreviousForward.set(cameraForward);
			skyVolumetricPreviousUp.set(cameraUp);
			skyVolumetricPreviousLeft.set(cameraLeft);
			skyVolumetricPreviousLightDirection.set(skyLightDirection);
			// The fallback direction, used when the snapshot is invalid, never counts as valid
			// history. Next frame's light check then fails until a real snapshot arrives.
			skyVolumetricPreviousLightDirectionValid = currentSkyVolumeEnabled && skyLightSnapshot.valid();
			skyVolumetricPreviousLightBasisUsesZ = skyLightBasisUsesZ;
			skyVolumetricPreviousLightBasisValid = currentSkyVolumeEnabled && skyLightSnapshot.valid();
			skyVolumetricPreviousTanHalfFov = tanHalfFov;
			skyVolumetricPreviousAspect = cameraAspect;
			skyVolumetricPreviousNearPlane = 0.05F;
			skyVolumetricPreviousFarPlane = farPlane1;
			skyVolumetricHistoryValid = currentSkyVolumeEnabled;
			skyVolumetricPreviouslyEnabled = currentSkyVolumeEnabled;
			skyVolumetricPreviousVolumeDistance = currentVolumeDistance;
			skyVolumetricPreviousSampleCount = currentSampleCount;
			// Addition binds tighter than &, so this is (index + 1) & 1023 and wraps 1023 to 0.
			// The value sent to the shaders therefore stays in 0..1023.
			skyVolumetricFrameIndex = skyVolumetricFrameIndex + 1 & 1023;
		} else if (skyVolumetricPreviouslyEnabled || skyVolumetricHistoryValid) {
			resetSkyVolumetricRuntimeState();
		}
		writeUniform(experimentalPass, "LensFlareConfig", uniformData -> {
			uniformData.putFloat((float) config.worldAmbienceLensFlareBrightness);
			uniformData.putFloat((float) config.worldAmbienceLensFlareSaturation);
			// Degrees become fractions of a turn: 90 becomes 0.25.
			uniformData.putFloat((float) (config.worldAmbienceLensFlareHueShift / 360.0D));
			uniformData.putFloat((float) config.worldAmbienceLensFlareSize);
			uniformData.putFloat((float) config.worldAmbienceLensFlareEdgeFade);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhostSpread);
			uniformData.putFloat((float) config.worldAmbienceLensFlareOpacity);
			uniformData.putFloat(config.worldAmbienceLensFlareGhostCount);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhostPixelation);
			uniformData.putFloat((float) config.worldAmbienceLensFlareVerticalScatter);
			uniformData.putFloat((float) config.worldAmbienceLensFlareWideSize);
			uniformData.putFloat((float) config.worldAmbienceLensFlareHaloSize);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost1Size);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost2Size);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost3Size);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost4Size);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost5Size);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost6Size);
			uniformData.putFloat((float) config.worldAmbienceLensFlareVerticalSize);
			uniformData.putFloat((float) config.worldAmbienceLensFlareWideOffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareWideOffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareHaloOffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareHaloOffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost1OffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost1OffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost2OffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost2OffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost3OffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost3OffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost4OffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost4OffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost5OffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost5OffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost6OffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareGhost6OffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareVerticalOffsetX);
			uniformData.putFloat((float) config.worldAmbienceLensFlareVerticalOffsetY);
			uniformData.putFloat((float) config.worldAmbienceLensFlareWideHeightScale);
			uniformData.putFloat(0.0F);
			uniformData.putFloat(0.0F);
		});
		// Written every frame, because the camera values it uses were computed before the sky
		// volumetric branch.
		writeUniform(experimentalPass, "GroundFogConfig", uniformData -> {
			uniformData.putFloat(biomeProfile.groundFogEnabled);
			uniformData.putFloat(biomeProfile.groundFogDayR);
			uniformData.putFloat(biomeProfile.groundFogDayG);
			uniformData.putFloat(biomeProfile.groundFogDayB);
			uniformData.putFloat(biomeProfile.groundFogNightR);
			uniformData.putFloat(biomeProfile.groundFogNightG);
			uniformData.putFloat(biomeProfile.groundFogNightB);
			uniformData.putFloat(biomeProfile.groundFogOpacity);
			uniformData.putFloat(biomeProfile.groundFogDensity);
			uniformData.putFloat(biomeProfile.groundFogStartDistance);
			uniformData.putFloat(biomeProfile.groundFogEndDistance);
			uniformData.putFloat(biomeProfile.groundFogVerticalOffset);
			uniformData.putFloat(biomeProfile.groundFogThickness);
			uniformData.putFloat(biomeProfile.groundFogEdgeSoftness);
			uniformData.putFloat(groundFogCameraForwardY);
			uniformData.putFloat(groundFogCameraUpY);
			uniformData.putFloat(groundFogCameraLeftY);
			uniformData.putFloat(groundFogTanHalfFov);
			uniformData.putFloat(groundFogHeightLagOffset);
			uniformData.putFloat(0.0F);
		});

	}

}
