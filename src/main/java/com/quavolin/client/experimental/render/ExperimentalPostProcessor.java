package com.quavolin.client.experimental.render;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ExperimentalPostProcessor {
    private record AdaptivePaletteAnalysisResult(
        float[][] colors,
        int colorCount,
        float stability,
        int generation) {
    }

    /** Histogram buckets reused between palette analyses. */
    private static final class AdaptivePaletteWorkspace {
        /**
         * Each array holds 32768 ints, about 128 KiB. Together the four arrays take about 512 KiB,
         * reused across analyses instead of being allocated for each one.
         */
        private final int[] counts = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
        private final int[] red = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
        private final int[] green = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
        private final int[] blue = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
    }

    /**
     * The pending, ready and request-token flags are volatile because they are read outside the
     * thread that sets them. The buffer, size and pixel fields are plain. cpuPixels starts as an
     * empty array, not null.
     */
    private static final class AdaptivePaletteReadbackSlot {
        private GpuBuffer buffer;
        private volatile boolean pending;
        private volatile boolean ready;
        private volatile long requestToken;
        private int width;
        private int height;
        private byte[] cpuPixels = EMPTY_BYTES;
    }

    private record DimensionParams(
        float saturationMultiplier,
        float warmthOffset,
        float heatMultiplier,
        float dimensionId) {
    }

    private record LightScreenData(float uvX, float uvY, float fade, float visible) {
    }

    /** Weighted average of several colour-grade profiles. */
    private static final class ColorGradeAccumulator {
        /**
         * The length 37 also sets how many entries of each profile's values array are read and
         * written, so every profile must hold at least 37 values.
         */
        private final float[] sums = new float[37];
        private float weight;

        private void reset() {
            Arrays.fill(this.sums, 0.0F);
            this.weight = 0.0F;
        }

        private void add(ColorGradeRuntimeProfile profile, float sampleWeight) {
            for (int index = 0; index < this.sums.length; index++) {
                this.sums[index] += profile.values[index] * sampleWeight;
            }
            this.weight += sampleWeight;
        }

        private void finishInto(ColorGradeRuntimeProfile destination) {
            // With no usable weight the destination keeps its previous values rather than being
            // divided by near zero. A frame with no contributing profiles therefore reuses the
            // last grade.
            if (this.weight <= 1e-05F) {
                return;
            }
            float inverse = 1.0F / this.weight;
            for (int index = 0; index < this.sums.length; index++) {
                destination.values[index] = this.sums[index] * inverse;
            }
        }
    }
    private static final Identifier EXPERIMENTAL_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/experimental");
    private static final Identifier EXPERIMENTAL_AFTERIMAGE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/experimental_afterimage");
    private static final Identifier SKY_VOLUMETRIC_DEPTH_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_depth");
    private static final Identifier SKY_VOLUMETRIC_APERTURE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_aperture");
    private static final Identifier SKY_VOLUMETRIC_APERTURE_CONTRAST_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_aperture_contrast");
    private static final Identifier SKY_VOLUMETRIC_RENDER_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_render");
    private static final Identifier SKY_VOLUMETRIC_TEMPORAL_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_temporal");
    private static final Identifier SKY_VOLUMETRIC_COMPOSITE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_composite");
    private static final Identifier BLIT_SHADER_ID = Identifier.withDefaultNamespace("post/blit");
    private static final Identifier SCREEN_QUAD_SHADER_ID = Identifier.withDefaultNamespace("core/screenquad");
    private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath("shine", "runtime_experimental");
    private static final Identifier SWAP_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "experimental_swap");
    private static final Identifier HISTORY_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "experimental_history");
    private static final Identifier ADAPTIVE_PALETTE_SAMPLE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "adaptive_palette_sample");
    private static final Identifier SKY_VOLUMETRIC_DEPTH_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_depth");
    private static final Identifier SKY_VOLUMETRIC_DEPTH_HISTORY_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_depth_history");
    private static final Identifier SKY_VOLUMETRIC_APERTURE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_aperture");
    private static final Identifier SKY_VOLUMETRIC_APERTURE_CONTRAST_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_aperture_contrast");
    private static final Identifier SKY_VOLUMETRIC_FAR_APERTURE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_far_aperture");
    private static final Identifier SKY_VOLUMETRIC_FAR_APERTURE_CONTRAST_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_far_aperture_contrast");
    private static final Identifier SKY_VOLUMETRIC_CURRENT_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_current");
    private static final Identifier SKY_VOLUMETRIC_RESOLVED_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_resolved");
    private static final Identifier SKY_VOLUMETRIC_HISTORY_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_history");
    private static final Identifier SKY_VOLUMETRIC_COMPOSITE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "sky_volumetric_composite");
    /** Maximum number of stored psychedelic afterimage echoes. */
    private static final int PSYCHEDELIC_AFTERIMAGE_ECHO_SLOTS = 12;
    private static final int PSYCHEDELIC_AFTERIMAGE_PREWARM_RADIUS = 32;
    private static final int PSYCHEDELIC_AFTERIMAGE_PREWARM_STEP = 16;
    /**
     * At 20 ticks per second, the check runs every half second.
     */
    private static final long PSYCHEDELIC_AFTERIMAGE_PREWARM_CHECK_INTERVAL_TICKS = 10L;
    private static final Identifier[] PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS = new Identifier[PSYCHEDELIC_AFTERIMAGE_ECHO_SLOTS];

    static {
        // Builds one history target per echo slot, psychedelic_afterimage_echo_0 through
        // psychedelic_afterimage_echo_11.
        for (int index = 0; index < PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS.length; index++) {
            PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[index] = Identifier.fromNamespaceAndPath(
                "shine",
                "psychedelic_afterimage_echo_" + index);
        }
    }

    /** Builds the identifier of a world-ambience effect texture. */
    private static Identifier worldAmbienceEffectTexture(String name) {
        return Identifier.fromNamespaceAndPath("shine", "world_ambience_" + name);
    }

    private static final Identifier RB_LENS_WIDE_TEXTURE_ID = worldAmbienceEffectTexture("lens_wide");
    private static final Identifier RB_LENS_HALO_TEXTURE_ID = worldAmbienceEffectTexture("lens_halo");
    private static final Identifier RB_LENS_DOT_A_TEXTURE_ID = worldAmbienceEffectTexture("lens_dot_a");
    private static final Identifier RB_LENS_DOT_B_TEXTURE_ID = worldAmbienceEffectTexture("lens_dot_b");
    private static final Identifier RB_LENS_DOT_C_TEXTURE_ID = worldAmbienceEffectTexture("lens_dot_c");
    private static final Identifier RB_LENS_VERTICAL_A_TEXTURE_ID = worldAmbienceEffectTexture("lens_vertical_a");

    private static final float DEFAULT_NEAR_PLANE = 0.05F;
    private static final float GOD_RAY_SKY_DISTANCE = 100.0F;
    private static final float GOD_RAY_SCREEN_MARGIN = 0.35F;
    private static final int ADAPTIVE_PALETTE_SAMPLE_WIDTH = 64;
    private static final int ADAPTIVE_PALETTE_MAX_COLORS = 32;
    /** 5 bits per RGB channel. */
    private static final int ADAPTIVE_PALETTE_HISTOGRAM_SIZE = 1 << 15;
    /**
     * The slots form a ring, and adaptivePaletteNextReadbackSlot chooses which one is used next.
     */
    private static final int ADAPTIVE_PALETTE_READBACK_SLOTS = 2;
    private static final int ADAPTIVE_PALETTE_READBACK_USAGE = 13;
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * 1680 bytes is 105 blocks of 16 bytes. Like the other uniform sizes here, it is a multiple of
     * 16.
     */
    private static final long EXPERIMENTAL_CONFIG_UNIFORM_BYTES = 1680L;
    private static final long GOD_RAY_GLOBALS_UNIFORM_BYTES = 4L * 16L;
    private static final long LENS_FLARE_CONFIG_UNIFORM_BYTES = 10L * 16L;
    /**
     * 4 × 16 + 2 × 4 + 8 = 80 bytes. The final 8 bytes pad the two floats out to a 16-byte
     * multiple.
     */
    private static final long GROUND_FOG_UNIFORM_BYTES = 4L * 16L + 2L * 4L + 8L;
    /**
     * 4 × 16 + 4 + 12 = 80 bytes. The trailing 12 bytes pad the single float to a 16-byte
     * multiple.
     */
    private static final long AFTERIMAGE_COMPOSITE_UNIFORM_BYTES = 4L * 16L + 1L * 4L + 12L;
    private static final long SKY_VOLUMETRIC_CONFIG_UNIFORM_BYTES = 7L * 16L;
    private static final long SKY_VOLUMETRIC_CAMERA_UNIFORM_BYTES = 352L;
    private static final long SKY_VOLUMETRIC_FAR_SHADOW_UNIFORM_BYTES = 96L;
    private static final float BIOME_PROFILE_EPSILON = 0.0001F;

    private static PostChain runtimeChain;
    private static PostChain prewarmedAfterimageChain;
    private static final Projection ORTHO_PROJECTION = new Projection();
    private static ProjectionMatrixBuffer projectionBuffer;
    /**
     * -1 matches no real framebuffer size, so the first size comparison always differs.
     */
    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    private static PostTopology runtimeTopology;
    private static PostTopology prewarmedAfterimageTopology;
    private static int lastWorldIdentity;
    /**
     * Starts true so that the first frame builds the chain without any size or world change.
     */
    private static boolean forceRecreate = true;
    private static boolean warnedChainLoadFailure;
    private static boolean warnedAfterimagePrewarmFailure;
    private static boolean compatibilityDisabled;
    private static String compatibilityMessage;
    /**
     * Starts true because nothing has been allocated yet.
     */
    private static boolean inactiveResourcesReleased = true;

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
    private static BiomeVisualRuntimeProfile smoothedBiomeProfile;
    private static String smoothedBiomeId = "minecraft:plains";

    /** Smoothed biome blend weights for the refraction passes. */
    private static boolean refractionBiomeBlendPrimed;
    private static float heatBiomeBlend;
    private static float layeredAtmosphereBiomeBlend;
    private static float coldRefractionBiomeBlend;
    private static float chromaticRefractionBiomeBlend;
    private static float psychedelicRefractionBiomeBlend;

    private static ColorGradeRuntimeProfile smoothedColorGradeProfile;
    private static final ColorGradeRuntimeProfile colorGradeBlendTarget = new ColorGradeRuntimeProfile();
    private static final ColorGradeAccumulator colorGradeAccumulator = new ColorGradeAccumulator();
    private static final Map<String, ColorGradeRuntimeProfile> colorGradeProfileCache = new HashMap<>();
    private static ExperimentalConfig colorGradeProfileCacheConfig;
    private static DimensionParams colorGradeProfileCacheDimension;
    private static long colorGradeProfileCacheVersion = Long.MIN_VALUE;

    /** CPU-side copies of the matrices captured for the celestial passes. */
    private static final Matrix4f godRaysFrustumMatrix = new Matrix4f();
    private static final Matrix4f godRaysProjectionMatrix = new Matrix4f();
    private static final Matrix4f godRaysSkyModelViewMatrix = new Matrix4f();
    private static boolean godRaysMatricesCaptured;
    private static boolean godRaysSkyModelViewCaptured;
    private static float capturedGodRaySunAngle;
    private static float capturedGodRayMoonAngle;
    private static boolean godRayCelestialAnglesCaptured;
    private static LightScreenData capturedGodRaySunLight;
    private static LightScreenData capturedGodRayMoonLight;
    private static boolean godRaySunLightCaptured;
    private static boolean godRayMoonLightCaptured;
    private static LightScreenData smoothedGodRaySunLight;
    private static LightScreenData smoothedGodRayMoonLight;
    /**
     * Screen centre with zero fade and zero visibility.
     */
    private static final LightScreenData INACTIVE_LIGHT_SCREEN_DATA = new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);

    /** Cross-frame auto-focus memory: current distance plus fade weight. */
    private static float depthOfFieldCurrentFocusDistance;
    private static float depthOfFieldCurrentFade;
    private static boolean depthOfFieldFocusCaptured;
    private static double groundFogLayerTopY;
    private static boolean groundFogHeightCaptured;
    private static Vec3 motionBlurLastCameraPosition;
    private static float motionBlurLastYaw;
    private static float motionBlurLastPitch;
    private static float motionBlurCurrentX;
    private static float motionBlurCurrentY;
    private static boolean motionBlurCameraCaptured;
    private static boolean motionBlurHistoryReady;
    /** Current smoothed vignette darkness. */
    private static float vignetteCurrentDarkness;
    private static boolean vignetteDarknessCaptured;

    /** Capture time of each afterimage echo slot. */
    private static final double[] psychedelicAfterimageEchoCaptureTimes = new double[PSYCHEDELIC_AFTERIMAGE_ECHO_SLOTS];
    /** Time of the last snapshot copied into an echo slot. */
    private static double psychedelicAfterimageLastCaptureTime = Double.NEGATIVE_INFINITY;
    /**
     * NaN compares unequal to every value, itself included.
     */
    private static double psychedelicAfterimageLastCycle = Double.NaN;
    /** Biome in which the current afterimage history was captured. */
    private static String psychedelicAfterimageRuntimeBiomeId = "";
    /** Bit mask of the echo slots that hold captured data. */
    private static int psychedelicAfterimageCaptureMask;
    private static boolean warnedAfterimageCopyFailure;
    private static Level psychedelicAfterimagePrewarmLevel;
    private static ExperimentalConfig psychedelicAfterimagePrewarmConfig;
    private static long psychedelicAfterimagePrewarmCheckTick = Long.MIN_VALUE;
    private static boolean psychedelicAfterimagePrewarmNearby;
    private static ExperimentalConfig psychedelicAfterimageSlotCapacityConfig;
    private static int psychedelicAfterimageSlotCapacity;

    /** Previous camera state used for volumetric reprojection. */
    private static Vec3 skyVolumetricPreviousCameraPosition;
    private static Vec3 skyVolumetricLatticeAnchor;
    /**
     * The default previous basis is forward +Z, up +Y and left +X, with light pointing straight
     * up.
     */
    private static final Vector3f skyVolumetricPreviousForward = new Vector3f(0.0F, 0.0F, 1.0F);
    private static final Vector3f skyVolumetricPreviousUp = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f skyVolumetricPreviousLeft = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f skyVolumetricPreviousLightDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private static boolean skyVolumetricPreviousLightDirectionValid;
    private static boolean skyVolumetricPreviousLightBasisUsesZ;
    private static boolean skyVolumetricPreviousLightBasisValid;
    /**
     * A tangent of 1.0 is a half-angle of 45 degrees, so a 90-degree vertical field of view.
     */
    private static float skyVolumetricPreviousTanHalfFov = 1.0F;
    /**
     * 16 / 9 is about 1.778.
     */
    private static float skyVolumetricPreviousAspect = 16.0F / 9.0F;
    /**
     * Same value as DEFAULT_NEAR_PLANE.
     */
    private static float skyVolumetricPreviousNearPlane = 0.05F;
    private static float skyVolumetricPreviousFarPlane = 128.0F;
    private static boolean skyVolumetricHistoryValid;
    private static boolean skyVolumetricPreviouslyEnabled;
    /**
     * NaN compares unequal to every distance, itself included.
     */
    private static float skyVolumetricPreviousVolumeDistance = Float.NaN;
    private static int skyVolumetricPreviousSampleCount = -1;
    private static int skyVolumetricFrameIndex;

    /** Fixed ring of async readback slots. */
    private static final AdaptivePaletteReadbackSlot[] ADAPTIVE_PALETTE_READBACKS = createAdaptivePaletteReadbackSlots();
    private static int adaptivePaletteNextReadbackSlot;
    private static volatile int adaptivePaletteReadbackGeneration;
    private static long adaptivePaletteReadbackRequestSerial;
    private static long adaptivePaletteLastRequestNanos;
    private static volatile boolean warnedAdaptivePaletteReadbackFailure;
    private static boolean adaptivePaletteReady;
    private static int adaptivePaletteColorCount;
    /**
     * Each row is one RGB colour. Only the first adaptivePaletteColorCount rows are meaningful.
     */
    private static final float[][] adaptivePaletteCurrent = new float[ADAPTIVE_PALETTE_MAX_COLORS][3];
    private static final float[][] adaptivePaletteTarget = new float[ADAPTIVE_PALETTE_MAX_COLORS][3];
    private static final AdaptivePaletteWorkspace ADAPTIVE_PALETTE_WORKSPACE = new AdaptivePaletteWorkspace();
    private static volatile boolean adaptivePaletteAnalysisInFlight;
    private static volatile int adaptivePaletteAnalysisGeneration = -1;
    private static volatile AdaptivePaletteAnalysisResult adaptivePalettePendingAnalysis;

    static {
        resetPsychedelicAfterimageRuntimeState();
        resetSkyVolumetricRuntimeState();
        resetAdaptivePaletteRuntimeState();
        resetVignetteRuntimeState();
    }

    /**
     * Static-only holder, never instantiated.
     */
    private ExperimentalPostProcessor() {
    }

    public static void init() {
        // Releases GPU resources when the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
            .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                @Override
                public Identifier getFabricId() {
                    return Identifier.fromNamespaceAndPath("shine", "experimental_reload");
                }

                // A resource reload discards every chain and all cross-frame state because shader
                // and target definitions may have changed. Setting forceRecreate makes the next
                // frame rebuild the runtime chain. Clearing the warning flag lets a load failure
                // with the new resources be logged again.
                @Override
                public void onResourceManagerReload(ResourceManager manager) {
                    forceRecreate = true;
                    warnedChainLoadFailure = false;
                    resetHeatShimmerRuntimeState();
                    resetBiomeTransitionState();
                    resetGodRaysRuntimeState();
                    resetDepthOfFieldRuntimeState();
                    resetGroundFogHeightRuntimeState();
                    resetMotionBlurRuntimeState();
                    resetPsychedelicAfterimageRuntimeState();
                    resetSkyVolumetricRuntimeState();
                    resetAdaptivePaletteRuntimeState();
                    resetVignetteRuntimeState();
                    SkyLightOcclusionRenderer.invalidate();
                    closePrewarmedAfterimageChain();
                    resetPsychedelicAfterimagePrewarmDetection();
                    closeRuntimeChain();
                }
            });
    }

    /**
     * Saving the config resets the same per-effect state as a reload, but leaves the runtime chain
     * open and keeps the load-failure warning flag as it is.
     */
    public static void onConfigSaved() {
        resetHeatShimmerRuntimeState();
        resetBiomeTransitionState();
        resetGodRaysRuntimeState();
        resetDepthOfFieldRuntimeState();
        resetGroundFogHeightRuntimeState();
        resetMotionBlurRuntimeState();
        resetPsychedelicAfterimageRuntimeState();
        resetSkyVolumetricRuntimeState();
        resetAdaptivePaletteRuntimeState();
        resetVignetteRuntimeState();
        SkyLightOcclusionRenderer.invalidate();
        closePrewarmedAfterimageChain();
        resetPsychedelicAfterimagePrewarmDetection();
    }

    /** Captures the frustum and projection matrices when the celestial passes need them. */
    public static void captureLevelRenderState(Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        // When the celestial passes are off, or either matrix is missing, the validity flags are
        // cleared so that matrices from an earlier frame are not used.
        if (!needsCelestialMatrices() || frustumMatrix == null || projectionMatrix == null) {
            godRaysMatricesCaptured = false;
            godRaysSkyModelViewCaptured = false;
            godRayCelestialAnglesCaptured = false;
            return;
        }

        // Matrix4f.set copies the values into matrices owned by this class, so callers may reuse
        // or modify their own matrices afterwards.
        godRaysFrustumMatrix.set(frustumMatrix);
        godRaysProjectionMatrix.set(projectionMatrix);
        godRaysMatricesCaptured = true;
        // Fresh matrices invalidate the sky model-view, the celestial angles and both light
        // positions captured earlier. These must be captured again after this call in the same
        // frame before they count as valid.
        godRaysSkyModelViewCaptured = false;
        godRayCelestialAnglesCaptured = false;
        capturedGodRaySunLight = null;
        capturedGodRayMoonLight = null;
        godRaySunLightCaptured = false;
        godRayMoonLightCaptured = false;
    }

    /** Captures the sun and moon angles without a model-view matrix. */
    public static void captureGodRayCelestialAngles(float sunAngle, float moonAngle) {
        captureGodRayCelestialAngles(null, sunAngle, moonAngle);
    }

}
