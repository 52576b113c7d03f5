/*
 * Builds, feeds and runs a post-processing chain over the main render target once per frame.
 * renderIfEnabled reads the config and camera context and picks a PostTopology: which optional
 * stages are present (sky volumetric rays, adaptive palette sampling, psychedelic afterimage
 * echoes, a history snapshot for motion blur). It then loads or reuses a matching PostChain,
 * writes every uniform block and adds the chain to a frame graph. Smoothed biome and colour-grade
 * profiles, camera history and god-ray light positions live in static fields, and the capture
 * methods fill the god-ray fields earlier in the same frame. The adaptive palette goes through a
 * two-slot GPU readback ring whose pixels are analysed on a worker thread and picked up on a later
 * frame. Resource reloads, config saves, world or size changes, topology changes and compatibility
 * blocks call the reset methods, so history from an old state is never blended into a new one.
 */
package com.quavolin.client.experimental.render;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quavolin.BloomMod;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import com.quavolin.client.experimental.sound.PsychedelicHallucinationSoundController;
import com.quavolin.client.render.BloomSourceRenderer;
import com.quavolin.client.render.PostPassExecutionGate;
import com.quavolin.client.render.PostProcessingSupport;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import com.quavolin.mixin.client.accessor.PostPassAccessor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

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
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds all runtime state for the experimental post chain in static fields, so it is meant for the
 * render thread only. renderIfEnabled runs once per frame, and the capture methods feed it sky
 * data taken earlier in the same frame.
 *
 * Holds the post chains and per-frame state as static fields, so every method assumes one caller
 * on the render thread.
 *
 * Per-frame biome visuals held as floats, so a profile can be blended toward another one step at a
 * time.
 */
public final class ExperimentalPostProcessor {
    /**
     * Palette produced on the worker thread and handed to the render thread through
     * adaptivePalettePendingAnalysis. generation is compared with
     * adaptivePaletteReadbackGeneration when the result is picked up, so a result computed before
     * a reset or resource release is thrown away rather than applied.
     */
    private record AdaptivePaletteAnalysisResult(
        float[][] colors,
        int colorCount,
        float stability,
        int generation) {
    }

    /** Histogram buckets reused between palette analyses. */
    private static final class AdaptivePaletteWorkspace {
        /**
         * Pixel count per 15-bit RGB bucket. The red, green and blue arrays hold the sums of the
         * 8-bit channel values that fell into the same bucket, so a bucket's mean colour is sum /
         * (255 × count). analyzeAdaptivePalette clears all four arrays at its start and reuses
         * them on every call.
         */
        private final int[] counts = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
        private final int[] red = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
        private final int[] green = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
        private final int[] blue = new int[ADAPTIVE_PALETTE_HISTOGRAM_SIZE];
    }

    /**
     * One GPU-to-CPU copy of the palette sample target. A slot is free when it is neither pending
     * nor ready. submitAdaptivePaletteReadback sets pending, the copy callback clears pending and
     * sets ready, and consumeAdaptivePaletteReadback clears ready again. requestToken lets a newer
     * request or a reset make an older in-flight callback return without touching the flags.
     */
    private static final class AdaptivePaletteReadbackSlot {
        private GpuBuffer buffer;
        /**
         * The flags and the token are volatile because the copy callback and the palette worker
         * write or read them outside the normal per-frame call order.
         */
        private volatile boolean pending;
        private volatile boolean ready;
        private volatile long requestToken;
        /**
         * Size of the target at submit time, kept so consume knows how many bytes of the mapped
         * buffer belong to this sample.
         */
        private int width;
        private int height;
        /**
         * Reused host copy of the mapped pixels. It starts as the shared empty array and only
         * grows when a larger sample arrives, so steady-state reads allocate nothing.
         */
        private byte[] cpuPixels = EMPTY_BYTES;
    }

    /**
     * Per-dimension tweaks built by resolveDimensionParams. dimensionId is 1 for the Nether, 2 for
     * the End and 0 for every other dimension. The code compares it with 0 to allow god rays, lens
     * flare and volumetric rays.
     */
    private record DimensionParams(
        float saturationMultiplier,
        float warmthOffset,
        float heatMultiplier,
        float dimensionId) {
    }

    /**
     * Projected sun or moon position in screen UV, where 0..1 is inside the view and the margin
     * reaches -0.35..1.35. It also carries a fade weight and a 0/1 visible flag. Eight of these
     * floats (sun then moon) open the GodRayGlobals block.
     */
    private record LightScreenData(float uvX, float uvY, float fade, float visible) {
    }

    /** Weighted average of several colour-grade profiles. */
    private static final class ColorGradeAccumulator {
        /**
         * One running weighted sum per colour-grade value. The length matches
         * ColorGradeRuntimeProfile.VALUE_COUNT, so add and finishInto index both arrays in the
         * same way.
         */
        private final float[] sums = new float[37];
        private float weight;

        /**
         * Must be called before each new set of add calls, otherwise sums from the previous
         * frame's blend would be counted again.
         */
        private void reset() {
            Arrays.fill(sums, 0.0F);
            weight = 0.0F;
        }

        /**
         * Adds profile × weight per slot. Example: plains exposure 0.0 at weight 0.75 plus desert
         * exposure 0.4 at weight 0.25 gives an exposure sum of 0.1 and a total weight of 1.0.
         */
        private void add(ColorGradeRuntimeProfile profile, float sampleWeight) {
            for (int index = 0; index < this.sums.length; index++) {
                this.sums[index] += profile.values[index] * sampleWeight;
            }
            this.weight += sampleWeight;
        }

        private void finishInto(ColorGradeRuntimeProfile destination) {
            // When the total weight is effectively zero, the destination is left untouched instead
            // of being divided by zero, so it keeps the values it held before.
            if (this.weight <= 1e-05F) {
                return;
            }
            // Divides by the total weight so the weights need not sum to one. In the example above
            // 0.1 / 1.0 gives exposure 0.1. With weights 1.5 and 0.5 the same values would give
            // 0.2 / 2.0 = 0.1.
            float inverse = 1.0F / this.weight;
            for (int index = 0; index < this.sums.length; index++) {
                destination.values[index] = this.sums[index] * inverse;
            }
        }
    }
    /**
     * Ids of the mod's own post shaders. loadRuntimeChain resolves them through PostChain.load,
     * and validateRuntimePipelines rejects the chain if any of the resulting pipelines fails to
     * precompile.
     */
    private static final Identifier EXPERIMENTAL_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/experimental");
    private static final Identifier EXPERIMENTAL_AFTERIMAGE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/experimental_afterimage");
    private static final Identifier SKY_VOLUMETRIC_DEPTH_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_depth");
    private static final Identifier SKY_VOLUMETRIC_APERTURE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_aperture");
    private static final Identifier SKY_VOLUMETRIC_APERTURE_CONTRAST_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_aperture_contrast");
    private static final Identifier SKY_VOLUMETRIC_RENDER_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_render");
    private static final Identifier SKY_VOLUMETRIC_TEMPORAL_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_temporal");
    private static final Identifier SKY_VOLUMETRIC_COMPOSITE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_composite");
    /**
     * Vanilla blit and screen-quad shaders. Every pass uses the screen quad as its vertex stage,
     * and the blit passes copy one target into another: history snapshots, the palette downsample,
     * and the final write back to main.
     */
    private static final Identifier BLIT_SHADER_ID = Identifier.withDefaultNamespace("post/blit");
    private static final Identifier SCREEN_QUAD_SHADER_ID = Identifier.withDefaultNamespace("core/screenquad");
    /**
     * Base chain id. loadRuntimeChain appends the size and the topology suffix, for example
     * shine:runtime_experimental_1920x1080_s1_p0_a0_h1, so chains built for different shapes get
     * different ids.
     */
    private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath("shine", "runtime_experimental");
    /**
     * Full-size target written by the main experimental pass. The afterimage composite or a blit
     * then writes its content back to the main target.
     */
    private static final Identifier SWAP_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "experimental_swap");
    /**
     * Persistent copy of the previous frame's final output. It exists only when the topology has
     * history (motion blur enabled) and is bound to the experimental pass as History.
     */
    private static final Identifier HISTORY_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "experimental_history");
    /**
     * Small persistent target that receives a downsample of the scene. Its pixels are read back to
     * the CPU for palette analysis.
     */
    private static final Identifier ADAPTIVE_PALETTE_SAMPLE_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "adaptive_palette_sample");
    /**
     * Targets of the sky volumetric stage: screen-space depth and its history, near and far
     * 1024×1024 aperture maps with their contrast versions, the current and temporally resolved
     * volume, the volume history, and the full-size composite that replaces main as the scene
     * source.
     */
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
    private static final long PSYCHEDELIC_AFTERIMAGE_PREWARM_CHECK_INTERVAL_TICKS = 10L;
    /**
     * Filled by the static block below with shine:psychedelic_afterimage_echo_0 up to _11. Echo
     * slot i of an afterimage topology always uses entry i, both for its persistent target and for
     * its capture bit.
     */
    private static final Identifier[] PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS = new Identifier[PSYCHEDELIC_AFTERIMAGE_ECHO_SLOTS];

    static {
        // Builds one id per echo slot; the array length fixes the number of slots at 12.
        for (int index = 0; index < PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS.length; index++) {
            PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[index] = Identifier.fromNamespaceAndPath(
                "shine",
                "psychedelic_afterimage_echo_" + index);
        }
    }

    /** Builds the identifier of a world-ambience effect texture. */
    private static Identifier worldAmbienceEffectTexture(String name) {
        // Example: "lens_wide" becomes shine:world_ambience_lens_wide.
        return Identifier.fromNamespaceAndPath("shine", "world_ambience_" + name);
    }

    /**
     * Texture inputs bound to the experimental pass as the RbLens* samplers, with the pixel sizes
     * given in buildRuntimeConfig.
     */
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
    /**
     * Upper bound on palette entries. The current and target palette arrays and the uniform's
     * colour table are sized to it, and updateAdaptivePaletteRuntime clamps the configured count
     * to 2..32.
     */
    private static final int ADAPTIVE_PALETTE_MAX_COLORS = 32;
    /** 5 bits per RGB channel. */
    private static final int ADAPTIVE_PALETTE_HISTOGRAM_SIZE = 1 << 15;
    private static final int ADAPTIVE_PALETTE_READBACK_SLOTS = 2;
    private static final int ADAPTIVE_PALETTE_READBACK_USAGE = 13;
    /**
     * Shared zero-length array, so a slot's cpuPixels is never null. It is replaced on the first
     * consume and restored when the readback buffers are closed.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final long EXPERIMENTAL_CONFIG_UNIFORM_BYTES = 1680L;
    private static final long GOD_RAY_GLOBALS_UNIFORM_BYTES = 4L * 16L;
    private static final long LENS_FLARE_CONFIG_UNIFORM_BYTES = 10L * 16L;
    private static final long GROUND_FOG_UNIFORM_BYTES = 4L * 16L + 2L * 4L + 8L;
    private static final long AFTERIMAGE_COMPOSITE_UNIFORM_BYTES = 4L * 16L + 1L * 4L + 12L;
    private static final long SKY_VOLUMETRIC_CONFIG_UNIFORM_BYTES = 7L * 16L;
    private static final long SKY_VOLUMETRIC_CAMERA_UNIFORM_BYTES = 352L;
    private static final long SKY_VOLUMETRIC_FAR_SHADOW_UNIFORM_BYTES = 96L;
    private static final float BIOME_PROFILE_EPSILON = 0.0001F;

    /**
     * Chain used for rendering. ensureRuntimeChain replaces it when forceRecreate is set or the
     * topology changes. It is null before the first successful load and after release or shutdown.
     */
    private static PostChain runtimeChain;
    /**
     * Fully loaded afterimage-capable chain built while the camera is near, but not in, an
     * afterimage biome. When the topology later matches, ensureRuntimeChain adopts it instead of
     * compiling a new chain on that frame.
     */
    private static PostChain prewarmedAfterimageChain;
    /**
     * Shared projection, set to an orthographic screen projection of the target size just before
     * each chain load.
     */
    private static final Projection ORTHO_PROJECTION = new Projection();
    /**
     * Created lazily by projectionBuffer() and closed only in shutdown.
     */
    private static ProjectionMatrixBuffer projectionBuffer;


	/**
	 * A value of -1 never equals a real target size, so the first frame, and the first frame after
	 * a release, always takes the rebuild-and-reset branch in renderIfEnabled.
	 */
	private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    /**
     * Topology the runtime chain was built for. Record equality with the frame's topology decides
     * whether the chain can be reused.
     */
    private static PostTopology runtimeTopology;
    private static PostTopology prewarmedAfterimageTopology;
    /**
     * identityHashCode of the last level rendered. A different value marks a world change and also
     * resets the heat clock and anchor.
     */
    private static int lastWorldIdentity;
    /**
     * Starts true so the first renderIfEnabled call always builds a chain. It stays true after a
     * failed build, so the build is retried every frame.
     */
    private static boolean forceRecreate = true;
    /**
     * Each warn flag makes a repeating failure log once. The flag is cleared again on the next
     * success.
     */
    private static boolean warnedChainLoadFailure;
    private static boolean warnedAfterimagePrewarmFailure;
    /**
     * Compatibility state remembered so that a block and its clearing are logged on transitions,
     * not every frame.
     */
    private static boolean compatibilityDisabled;
    private static String compatibilityMessage;
    /**
     * True while there is nothing to release. renderIfEnabled clears it on an active frame, so the
     * next inactive frame runs releaseInactiveRuntimeResources exactly once.
     */
    private static boolean inactiveResourcesReleased = true;
    /**
     * Shimmer parameters eased toward the config values in updateHeatShimmerRuntime, so toggling
     * shimmer or changing dimension does not pop.
     */
    private static float shimmerCurrentIntensity;
    private static float shimmerCurrentSpeed;
    private static float shimmerCurrentMinDistance;
    private static float shimmerCurrentMaxDistance;
    /**
     * Animation time in seconds, advanced from real-time delta ticks and held while the game is
     * paused. It is separate from game time, so distortion keeps its speed regardless of tick
     * rate.
     */
    private static double heatAnimationTimeSeconds;
    private static boolean heatAnimationClockPrimed;
    /**
     * Screen-space offsets built up from camera yaw and pitch changes. Distortion patterns shift
     * with them, so the pattern follows the world rather than the screen.
     */
    private static double heatCameraAnchorX;
    private static double heatCameraAnchorY;
    private static float heatCameraLastYaw;
    private static float heatCameraLastPitch;
    private static boolean heatCameraYawCaptured;
    private static boolean heatCameraPitchCaptured;
    /**
     * Smoothed biome visuals. It is null until the first frame, which snaps to the target instead
     * of fading from defaults.
     */
    private static BiomeVisualRuntimeProfile smoothedBiomeProfile;
    private static String smoothedBiomeId = "minecraft:plains";

    /** Smoothed biome blend weights for the refraction passes. */
    private static boolean refractionBiomeBlendPrimed;
    /**
     * Each weight moves between 0 and 1 as the camera enters or leaves a biome listed for that
     * refraction effect. The weights scale the effect amounts sent to the shader.
     */
    private static float heatBiomeBlend;
    private static float layeredAtmosphereBiomeBlend;
    private static float coldRefractionBiomeBlend;
    private static float chromaticRefractionBiomeBlend;
    private static float psychedelicRefractionBiomeBlend;

    /**
     * Eased colour-grade profile sent to the shader. It is null until the first frame, which
     * copies the target directly.
     */
    private static ColorGradeRuntimeProfile smoothedColorGradeProfile;
    /**
     * Reused destination for the weighted blend of nearby biome grades, so no profile is allocated
     * per frame.
     */
    private static final ColorGradeRuntimeProfile colorGradeBlendTarget = new ColorGradeRuntimeProfile();
    private static final ColorGradeAccumulator colorGradeAccumulator = new ColorGradeAccumulator();
    /**
     * Per-biome colour grades keyed by biome id. cachedColorGrade clears the cache when the config
     * object, the config version or the dimension parameters change.
     */
    private static final Map<String, ColorGradeRuntimeProfile> colorGradeProfileCache = new HashMap<>();
    private static ExperimentalConfig colorGradeProfileCacheConfig;
    private static DimensionParams colorGradeProfileCacheDimension;
    private static long colorGradeProfileCacheVersion = Long.MIN_VALUE;

    /** CPU-side copies of the matrices captured for the celestial passes. */
    private static final Matrix4f godRaysFrustumMatrix = new Matrix4f();
    /**
     * Projection and sky model-view copies. The projection is also used to derive FOV and aspect
     * for the volumetric camera block.
     */
    private static final Matrix4f godRaysProjectionMatrix = new Matrix4f();
    private static final Matrix4f godRaysSkyModelViewMatrix = new Matrix4f();
	/**
	 * Set by captureLevelRenderState for the current frame. It gates every use of the captured
	 * projection and frustum matrices; without it the light position is computed from the camera
	 * basis.
	 */
	private static boolean godRaysMatricesCaptured;
    private static boolean godRaysSkyModelViewCaptured;
    /**
     * Angles from the sky renderer. They are used in place of the clock-derived angles when
     * godRayCelestialAnglesCaptured is set.
     */
    private static float capturedGodRaySunAngle;
    private static float capturedGodRayMoonAngle;
    private static boolean godRayCelestialAnglesCaptured;
    /**
     * Projected light positions taken while the sky was drawn, preferred over recomputed ones when
     * the matching captured flag is true.
     */
    private static LightScreenData capturedGodRaySunLight;
    private static LightScreenData capturedGodRayMoonLight;
    private static boolean godRaySunLightCaptured;
    private static boolean godRayMoonLightCaptured;
    /**
     * Last value returned by stabilizeGodRayLight per light. Its fade is blended with the next
     * frame's fade.
     */
    private static LightScreenData smoothedGodRaySunLight;
    private static LightScreenData smoothedGodRayMoonLight;
    /**
     * Centre of the screen with zero fade and not visible. It is the value sent when no projection
     * is needed.
     */
    private static final LightScreenData INACTIVE_LIGHT_SCREEN_DATA = new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);

    /** Cross-frame auto-focus memory: current distance plus fade weight. */
    private static float depthOfFieldCurrentFocusDistance;
    /**
     * Current 0..1 weight of the depth-of-field effect. It ramps linearly so enabling or losing a
     * focus target fades rather than pops.
     */
    private static float depthOfFieldCurrentFade;
    private static boolean depthOfFieldFocusCaptured;
    /**
     * World Y of the lagging top of the ground fog layer. It eases toward the camera-relative
     * target in updateGroundFogHeightLag.
     */
    private static double groundFogLayerTopY;
    private static boolean groundFogHeightCaptured;
    /**
     * Previous camera position and angles. Motion blur compares them with the current frame to
     * derive a blur vector.
     */
    private static Vec3 motionBlurLastCameraPosition;
    private static float motionBlurLastYaw;
    private static float motionBlurLastPitch;
    /**
     * Smoothed blur vector in -1..1 per axis, written to the shader with the motion blur settings.
     */
    private static float motionBlurCurrentX;
    private static float motionBlurCurrentY;
    private static boolean motionBlurCameraCaptured;
    /**
     * Set at the end of renderIfEnabled when motion blur is on. applyUniforms requires it, so the
     * first enabled frame does not read a History target that holds no previous frame yet.
     */
    private static boolean motionBlurHistoryReady;
    /** Current smoothed vignette darkness. */
    private static float vignetteCurrentDarkness;
    /**
     * False until the first vignette frame, which snaps to the target darkness instead of fading
     * from zero.
     */
    private static boolean vignetteDarknessCaptured;
    /**
     * Time (animation seconds) each echo slot was last filled. NEGATIVE_INFINITY marks a slot that
     * holds no capture.
     */
    private static final double[] psychedelicAfterimageEchoCaptureTimes = new double[PSYCHEDELIC_AFTERIMAGE_ECHO_SLOTS];
    /** Time of the last snapshot copied into an echo slot. */
    private static double psychedelicAfterimageLastCaptureTime = Double.NEGATIVE_INFINITY;
    /**
     * Index of the current afterimage cycle. NaN until the first update, so the first frame always
     * counts as a cycle change.
     */
    private static double psychedelicAfterimageLastCycle = Double.NaN;
    /** Biome in which the current afterimage history was captured. */
    private static String psychedelicAfterimageRuntimeBiomeId = "";
    /** Bit mask of the echo slots that hold captured data. */
    private static int psychedelicAfterimageCaptureMask;
    /**
     * Logs a failed echo copy once until a copy succeeds.
     */
    private static boolean warnedAfterimageCopyFailure;
    /**
     * Cache for shouldPrewarmPsychedelicAfterimages: the level, the config object and the tick of
     * the last probe, plus its answer.
     */
    private static Level psychedelicAfterimagePrewarmLevel;
    private static ExperimentalConfig psychedelicAfterimagePrewarmConfig;
    private static long psychedelicAfterimagePrewarmCheckTick = Long.MIN_VALUE;
    private static boolean psychedelicAfterimagePrewarmNearby;
    /**
     * Slot capacity cached per config object identity. A new config object after a save recomputes
     * it.
     */
    private static ExperimentalConfig psychedelicAfterimageSlotCapacityConfig;
    private static int psychedelicAfterimageSlotCapacity;

    /** Previous camera state used for volumetric reprojection. */
    private static Vec3 skyVolumetricPreviousCameraPosition;
    /**
     * Origin of the volumetric lattice, snapped to a multiple of 1024 blocks. The shader receives
     * the camera relative to it, which keeps the float values small far from the world origin.
     */
    private static Vec3 skyVolumetricLatticeAnchor;
    /**
     * Camera basis and projection of the previous volumetric frame, used by the temporal pass to
     * reproject history. They reset to a forward +Z, up +Y camera at 16:9.
     */
    private static final Vector3f skyVolumetricPreviousForward = new Vector3f(0.0F, 0.0F, 1.0F);
    private static final Vector3f skyVolumetricPreviousUp = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f skyVolumetricPreviousLeft = new Vector3f(1.0F, 0.0F, 0.0F);
    /**
     * Light direction of the previous frame. History is only kept when the new direction is almost
     * identical.
     */
    private static final Vector3f skyVolumetricPreviousLightDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private static boolean skyVolumetricPreviousLightDirectionValid;
    private static boolean skyVolumetricPreviousLightBasisUsesZ;
    private static boolean skyVolumetricPreviousLightBasisValid;
    /**
     * Previous projection parameters. The reset values equal the ones in
     * skyVolumetricCameraDefaults.
     */
    private static float skyVolumetricPreviousTanHalfFov = 1.0F;
    private static float skyVolumetricPreviousAspect = 16.0F / 9.0F;
    private static float skyVolumetricPreviousNearPlane = 0.05F;
    private static float skyVolumetricPreviousFarPlane = 128.0F;
    private static boolean skyVolumetricHistoryValid;
    private static boolean skyVolumetricPreviouslyEnabled;
	/**
	 * The NaN start never compares within tolerance, so the first frame after a reset cannot reuse
	 * history.
	 */
	private static float skyVolumetricPreviousVolumeDistance = Float.NaN;
	private static int skyVolumetricPreviousSampleCount = -1;
    /**
     * Frame counter sent to the shader, wrapped to 0..1023.
     */
    private static int skyVolumetricFrameIndex;

    /** Fixed ring of async readback slots. */
    private static final AdaptivePaletteReadbackSlot[] ADAPTIVE_PALETTE_READBACKS = createAdaptivePaletteReadbackSlots();
    /**
     * Slot where the next search for a free or ready readback slot starts, which makes the two
     * slots alternate.
     */
    private static int adaptivePaletteNextReadbackSlot;
    /**
     * Bumped on every reset or buffer close. Copy callbacks and analysis results carry the
     * generation they started under and are ignored when it no longer matches.
     */
    private static volatile int adaptivePaletteReadbackGeneration;
    /**
     * Monotonic source of slot request tokens, so every request and every invalidation gets a
     * token never used before.
     */
    private static long adaptivePaletteReadbackRequestSerial;
    /**
     * System.nanoTime of the last successful readback request. 0 means none yet, which lets the
     * next request go out immediately.
     */
    private static long adaptivePaletteLastRequestNanos;
    private static volatile boolean warnedAdaptivePaletteReadbackFailure;
    /**
     * True once a palette has been applied. Current colours ease toward target each frame, and the
     * shader only gets the palette while this is true.
     */
    private static boolean adaptivePaletteReady;
    private static int adaptivePaletteColorCount;
    private static final float[][] adaptivePaletteCurrent = new float[ADAPTIVE_PALETTE_MAX_COLORS][3];
    private static final float[][] adaptivePaletteTarget = new float[ADAPTIVE_PALETTE_MAX_COLORS][3];
    /**
     * Single histogram workspace shared by every analysis; analyzeAdaptivePalette is synchronized
     * so two analyses never use it at once.
     */
    private static final AdaptivePaletteWorkspace ADAPTIVE_PALETTE_WORKSPACE = new AdaptivePaletteWorkspace();
    /**
     * True from the moment an analysis is scheduled until its callback runs. No new readback is
     * consumed meanwhile, which keeps the slot's pixel array from being overwritten during
     * analysis.
     */
    private static volatile boolean adaptivePaletteAnalysisInFlight;
    private static volatile int adaptivePaletteAnalysisGeneration = -1;
    /**
     * Latest analysis result waiting for the render thread. It is written by the worker callback
     * and taken and cleared by updateAdaptivePaletteRuntime.
     */
    private static volatile AdaptivePaletteAnalysisResult adaptivePalettePendingAnalysis;

    static {
        // Puts the afterimage, volumetric, palette and vignette state into their reset values at
        // class load. The palette reset also moves the readback generation off its initial 0.
        resetPsychedelicAfterimageRuntimeState();
        resetSkyVolumetricRuntimeState();
        resetAdaptivePaletteRuntimeState();
        resetVignetteRuntimeState();
    }

    private ExperimentalPostProcessor() {
    }

    /**
     * Must run once during client setup. It registers shutdown on client stop and a resource
     * reload listener that drops the chain and all temporal state.
     */
    public static void init() {
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
            .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                @Override
                public Identifier getFabricId() {
                    return Identifier.fromNamespaceAndPath("shine", "experimental_reload");
                }

                @Override
                public void onResourceManagerReload(ResourceManager manager) {
                    // Shaders or textures may differ after a reload, so the chain is closed and
                    // rebuilt next frame. Every history and smoothing state is reset because the
                    // new chain starts with fresh targets.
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
                    // Also invalidates the sky occlusion renderer, so the volumetric inputs are
                    // regenerated together with the chain.
                    SkyLightOcclusionRenderer.invalidate();
                    closePrewarmedAfterimageChain();
                    resetPsychedelicAfterimagePrewarmDetection();
                    // The runtime chain is closed last, after the reset methods have run.
                    closeRuntimeChain();
                }
            });
    }

    /**
     * Clears smoothing and history after a config save but keeps the runtime chain.
     * renderIfEnabled rebuilds the chain only if the new config produces a different topology. The
     * prewarmed chain and the prewarm probe cache are dropped, so the new biome lists are
     * evaluated again.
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
        // Clears the capture flags when no overworld feature needs projected sky positions or a
        // matrix is missing. renderIfEnabled then falls back to angles and positions computed from
        // the clock and the camera.
        if (!needsCelestialMatrices() || frustumMatrix == null || projectionMatrix == null) {
            godRaysMatricesCaptured = false;
            godRaysSkyModelViewCaptured = false;
            godRayCelestialAnglesCaptured = false;
            return;
        }

        // Copies the values into owned matrices instead of keeping the caller's references.
        godRaysFrustumMatrix.set(frustumMatrix);
        godRaysProjectionMatrix.set(projectionMatrix);
        godRaysMatricesCaptured = true;
        // New frame matrices invalidate the previous frame's sky captures. The angle and sun/moon
        // capture calls later in this frame set them again, so they must come after this call.
        godRaysSkyModelViewCaptured = false;
        godRayCelestialAnglesCaptured = false;
        capturedGodRaySunLight = null;
        capturedGodRayMoonLight = null;
        godRaySunLightCaptured = false;
        godRayMoonLightCaptured = false;
    }

    /** Captures the sun and moon angles without a model-view matrix. */
    public static void captureGodRayCelestialAngles(float sunAngle, float moonAngle) {
        // Captures only the angles. The model-view flag keeps the value captureLevelRenderState
        // gave it for this frame.
        captureGodRayCelestialAngles(null, sunAngle, moonAngle);
    }

	/**
	 * Palette state for one frame. colors is the live adaptivePaletteCurrent array, not a copy, so
	 * it reflects later in-place easing.
	 */
	private record AdaptivePaletteRuntime(boolean ready, int colorCount, float[][] colors) {
}

    /**
     * Chosen free slot plus the time of the decision. The time becomes
     * adaptivePaletteLastRequestNanos only if submission succeeds.
     */
    private record AdaptivePaletteReadbackRequest(int slotIndex, long requestNanos) {}

    /**
     * Smoothed darkness (0..1) and world-border warning strength (0..1) written into the vignette
     * part of the ExperimentalConfig block.
     */
    private record VignetteRuntime(float darkness, float worldBorder) {
        private static VignetteRuntime inactive() {
            return new VignetteRuntime(0.0f, 0.0f);
        }
    }

    /**
     * Eased 0..1 biome weights for the five refraction effects, produced by
     * updateRefractionBiomeBlend.
     */
    private record RefractionBiomeBlend(float heat, float layeredAtmosphere, float cold, float chromatic,
        float psychedelic) {}

    /**
     * Focus distance in blocks (0 when none) and the 0..1 effect fade sent to the shader.
     */
    private record DepthOfFieldRuntime(float focusDistance, float fade) {
        private static DepthOfFieldRuntime inactive() {
            return new DepthOfFieldRuntime(0.0f, 0.0f);
        }
    }

    /**
     * Screen-space blur direction derived from yaw and pitch changes.
     */
    private record MotionBlurRuntime(float vectorX, float vectorY) {
        private static MotionBlurRuntime inactive() {
            return new MotionBlurRuntime(0.0f, 0.0f);
        }
    }

    /**
     * Non-finite angles clear both flags, so resolveGodRaySunAngle falls back to computeSunAngle
     * for this frame.
     */
    public static void captureGodRayCelestialAngles(Matrix4f modelViewMatrix, float sunAngle, float moonAngle) {
        if (!needsCelestialAngles()
            || !Float.isFinite(sunAngle)
            || !Float.isFinite(moonAngle)) {
            godRaysSkyModelViewCaptured = false;
            godRayCelestialAnglesCaptured = false;
            return;
        }
        // The sky model-view is optional. Without it, computeLightScreenDataFromCapturedMatrices
        // uses the captured frustum matrix instead.
        if (modelViewMatrix != null) {
            godRaysSkyModelViewMatrix.set(modelViewMatrix);
            godRaysSkyModelViewCaptured = true;
        }
        capturedGodRaySunAngle = sunAngle;
        capturedGodRayMoonAngle = moonAngle;
        godRayCelestialAnglesCaptured = true;
    }

    /**
     * Projects the sun's screen position from the sky pose at the moment the sun is drawn. The
     * result stays null when no matrices were captured this frame, and renderIfEnabled then
     * recomputes the position.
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
     * Same as the sun capture, except the moon passes no rendered model-view.
     * projectGodRaySkyLight then multiplies the current model-view by the sky pose, and a missing
     * projection leaves the flag false.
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
     * True only in the overworld with the config enabled and at least one of: god rays, volumetric
     * rays on a supported renderer, or an active lens flare. These are the features that read
     * captured matrices.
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
     * The sun projection serves both god rays and the lens flare; the moon projection serves god
     * rays only.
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
     * Returns the config only when a level is loaded, it is the overworld (compared by key
     * identity) and the config is enabled; otherwise null.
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
     * A lens flare is only projected when both toggles are on and both the import intensity and
     * the flare strength are positive. applyUniforms uses the same four conditions for the flare
     * amount.
     */
    private static boolean lensFlareProjectionEnabled(ExperimentalConfig config) {
        return config.worldAmbienceImportEnabled
            && config.worldAmbienceLensFlareEnabled
            && config.worldAmbienceImportIntensity > 0.0D
            && config.worldAmbienceLensFlareStrength > 0.0D;
    }

    /**
     * Tells the vanilla renderer whether to skip its own vignette. Whether this code controls the
     * vignette depends on a loaded level, the master toggle, the config, the interop feature gate
     * and an unblocked compatibility state. The current world-border warning strength is passed
     * along so VignettePolicy can take it into account.
     */
    public static boolean suppressesVanillaVignette(Entity cameraEntity) {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean shineControlsVignette = minecraft.level != null
            && ShineMasterToggle.enabled()
            && config.enabled
            && ShineInteropApi.isFeatureAllowed(ShineFeatures.VIGNETTE)
            && ShineCompatibilityApi.firstBlockReason(ShineSystem.EXPERIMENTAL_POST).isEmpty();
        // Warning strength is 0 without a level or camera entity, otherwise it is computed the
        // same way as in updateVignetteRuntime.
        float worldBorderWarning = minecraft.level != null && cameraEntity != null
            ? computeWorldBorderVignette(minecraft.level.getWorldBorder(), cameraEntity)
            : 0.0f;
        return VignettePolicy.suppressVanilla(
            shineControlsVignette,
            config.vignetteEnabled,
            runtimeChain != null,
            worldBorderWarning);
    }

    /**
     * Per-frame entry point; the call order inside matters. Context checks and the chain come
     * first, then every smoothed runtime value, then the uniform upload, then the afterimage
     * capture and execution inside processChain, and the palette readback last.
     */
    public static void renderIfEnabled() {
        // A compatibility block returns before any state is touched. The release already happened
        // when the block was first seen.
        if (shouldSkipForCompatibility()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // With no level or with the effect disabled, GPU resources and history are released once;
        // later inactive frames return at the flag check.
        if (minecraft.level == null || !config.enabled) {
            releaseInactiveRuntimeResources();
            return;
        }
        // Marks that resources are held, so a later inactive frame releases them.
        inactiveResourcesReleased = false;

        RenderTarget mainTarget = minecraft.gameRenderer.mainRenderTarget();
        // A missing or zero-size target skips the frame without releasing anything, so the chain
        // survives transient states such as a minimised window.
        if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) {
            return;
        }
        // Biome and cave context at the camera decide which distortion effects may run.
        // Psychedelic effects only consider the narrower generic cave test; the other effects are
        // blocked by any cave context.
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
        // A biome profile with afterimageOverride replaces the global afterimage toggle for that
        // biome.
        boolean psychedelicAfterimageEnabledForBiome =
            currentPsychedelicProfile != null && currentPsychedelicProfile.afterimageOverride
                ? currentPsychedelicProfile.afterimageEnabled
                : config.psychedelicAfterimageEnabled;
        boolean psychedelicAfterimageEligible =
            psychedelicAfterimageEnabledForBiome && psychedelicRefractionAllowed;
        // Identity hash of the level object. A new ClientLevel after a world or dimension change
        // gets a different value.
        int worldIdentity = System.identityHashCode(minecraft.level);
        boolean worldChanged = worldIdentity != lastWorldIdentity;
        // A resize or a world change forces a chain rebuild and clears all target-bound history.
        // The heat clock and camera anchor are only reset on world change, so resizing keeps the
        // haze animation continuous.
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

        // Topology for this frame. Record equality with the stored topology decides whether the
        // chain is reused.
        PostTopology topology = PostTopology.from(config, psychedelicAfterimageEligible);
        PostChain chain = ensureRuntimeChain(mainTarget.width, mainTarget.height, topology);
        // A null chain means the build failed. The frame is skipped and forceRecreate stays set,
        // so the build is tried again next frame.
        if (chain == null) {
            return;
        }
        // An afterimage chain is prewarmed only when the current chain has no afterimage stage,
        // the camera is outside generic caves and an afterimage biome lies within the probe
        // radius. The prewarm uses the topology eligibility would produce, so the two compare
        // equal when the camera enters the biome.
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
        // Game-time ticks since the last frame. It drives every easing step below, so easing stops
        // while game time does not advance.
        float deltaTicks = minecraft.getDeltaTracker().getGameTimeDeltaTicks();
        BiomeVisualRuntimeProfile biomeProfile = updateBiomeProfileTransition(
            blendedProfile.profile(),
            blendedProfile.biomeId(),
            config,
            deltaTicks);
        ColorGradeRuntimeProfile colorGradeProfile = updateColorGradeProfile(config, minecraft, dimensionParams, deltaTicks);
        float groundFogHeightLagOffset = updateGroundFogHeightLag(minecraft, biomeProfile, deltaTicks);
        // Seconds for the palette easing, capped at 0.25. Example: 3 ticks gives 0.15 s, while a
        // 10-tick hitch gives 0.5 s, which is capped to 0.25 s.
        float frameDeltaSeconds = Mth.clamp(deltaTicks / 20.0f, 0.0f, 0.25f);
        AdaptivePaletteRuntime adaptivePaletteRuntime = updateAdaptivePaletteRuntime(config, dimensionParams, frameDeltaSeconds);
        VignetteRuntime vignetteRuntime = updateVignetteRuntime(minecraft, config, deltaTicks);
        float dayFactor = computeDayFactor(minecraft, config);
        // Rain is a 0/1 flag here, not the gradual rain level.
        float rainFactor = minecraft.level.isRaining() ? 1.0f : 0.0f;
        // Rain scales twilight down to 15 %: 1 − 1 × 0.85 = 0.15. The diagnostics switch forces
        // full twilight regardless.
        float twilightFactor = ShineSkyDiagnostics.forceTwilightPost() ? 1.0f
            : WorldSkyRules.twilightBlend(minecraft.level.getOverworldClockTime()) * (1.0f - rainFactor * 0.85f);
        // Fraction of a 24000-tick cycle of total game time, not day time. Example: game time
        // 30000 gives 6000 / 24000 = 0.25.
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
        // Layered atmosphere is zero in any cave context and whenever its toggle is off, whatever
        // the biome weight.
        float layeredAtmosphereAmount = config.layeredAtmosphereEnabled && !surfaceDistortionCaveContext
            ? refractionBiomeBlend.layeredAtmosphere()
            : 0.0f;
        float heatDistortionAmount = surfaceDistortionCaveContext ? 0.0f : refractionBiomeBlend.heat();
        // Unless configured to combine, classic heat fades out as layered atmosphere fades in.
        // Example: layered weight 0.75 leaves heat at 25 %.
        if (config.layeredAtmosphereEnabled && !config.layeredAtmosphereCombineClassicHeat) {
            heatDistortionAmount *= 1.0f - layeredAtmosphereAmount;
        }
        float coldRefractionAmount = surfaceDistortionCaveContext ? 0.0f : refractionBiomeBlend.cold();
        float chromaticRefractionAmount = surfaceDistortionCaveContext ? 0.0f : refractionBiomeBlend.chromatic();
        float psychedelicRefractionAmount = genericDistortionCaveContext
            ? 0.0f
            : refractionBiomeBlend.psychedelic();
        float chromaticEndFlashAmount = computeChromaticEndFlashAmount(
            minecraft,
            config,
            chromaticRefractionAmount > 0.0001f,
            partialTick);
        // The heat anchor is tracked while any distortion effect is visibly active. Otherwise
        // updateHeatCameraAnchor resets it, so stale rotation never shifts a pattern that
        // reappears later.
        boolean heatCameraAnchorNeeded =
            (config.heatHazeEnabled && heatDistortionAmount > 0.0001f)
                || layeredAtmosphereAmount > 0.0001f
                || (config.coldRefractionEnabled && coldRefractionAmount > 0.0001f)
                || (config.chromaticRefractionEnabled && chromaticRefractionAmount > 0.0001f)
                || ((config.psychedelicRefractionEnabled || psychedelicAfterimageEnabledForBiome)
                && psychedelicRefractionAmount > 0.0001f);
        float heatCameraAnchor = updateHeatCameraAnchor(minecraft, heatCameraAnchorNeeded);
        // Vertical anchor, updated by the call above.
        float heatCameraAnchorY = (float) ExperimentalPostProcessor.heatCameraAnchorY;
        float farPlane = currentCameraFarPlane(minecraft);
        // Depth of field is eased only while enabled with positive intensity. Its state is cleared
        // once when it is turned off, so a later enable starts from zero fade.
        DepthOfFieldRuntime depthOfFieldRuntime = DepthOfFieldRuntime.inactive();
        if (config.depthOfFieldEnabled && config.depthOfFieldIntensity > 0.0D) {
            depthOfFieldRuntime = updateDepthOfFieldRuntime(
                config,
                resolveDepthOfFieldHitFocusDistance(minecraft, farPlane),
                deltaTicks);
        } else if (depthOfFieldFocusCaptured || depthOfFieldCurrentFade > 0.0f) {
            resetDepthOfFieldRuntimeState();
        }
        // Motion blur follows the same pattern: eased while on, reset once when turned off with
        // leftover state.
        MotionBlurRuntime motionBlurRuntime = MotionBlurRuntime.inactive();
        if (config.motionBlurEnabled && config.motionBlurStrength > 0.0D) {
            motionBlurRuntime = updateMotionBlurRuntime(minecraft, config, deltaTicks);
        } else if (motionBlurCameraCaptured
            || motionBlurCurrentX != 0.0f
            || motionBlurCurrentY != 0.0f) {
            resetMotionBlurRuntimeState();
        }
        float underwaterFlag = minecraft.gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER ? 1.0f : 0.0f;
        // Sun and moon projections are only needed in the overworld. The sun angle is also needed
        // by the volumetric stage for its light direction.
        boolean godRayProjectionEnabled = config.godRaysEnabled && dimensionParams.dimensionId == 0.0f;
        boolean lensFlareProjectionEnabled = dimensionParams.dimensionId == 0.0f
            && lensFlareProjectionEnabled(config);
        boolean sunProjectionNeeded = godRayProjectionEnabled || lensFlareProjectionEnabled;
        boolean sunAngleNeeded = sunProjectionNeeded || topology.skyVolumetric();
        float sunAngle = sunAngleNeeded ? resolveGodRaySunAngle(minecraft, partialTick) : 0.0f;
        LightScreenData sunLight = INACTIVE_LIGHT_SCREEN_DATA;
        LightScreenData moonLight = INACTIVE_LIGHT_SCREEN_DATA;
        float sunOcclusionVisibility = 0.0f;
        if (sunProjectionNeeded) {
            // A position captured during sky rendering is preferred; otherwise it is projected
            // from the captured matrices or the camera basis. The source Y offset is applied
            // before stabilising, and the occlusion ray uses the raw, unoffset position.
            LightScreenData rawSunLight = godRaySunLightCaptured
                ? capturedGodRaySunLight
                : computeLightScreenData(minecraft, sunAngle, partialTick);
            sunLight = stabilizeGodRayLight(
                offsetGodRayLight(rawSunLight, (float) config.godRaysSourceYOffset),
                false,
                deltaTicks);
            if (godRayProjectionEnabled) {
                // Traces a block ray toward the projected sun only for god rays. Its 0/1 result
                // goes into GodRayGlobals as sun occlusion visibility.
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
        // Shimmer easing runs every frame so it snaps back to config values whenever heat is
        // inactive.
        HeatShimmerRuntime shimmerRuntime = updateHeatShimmerRuntime(minecraft, config, dimensionParams, heatDistortionAmount > 0.0001f);
        // Cleared here, filled by applyUniforms from this frame's afterimage captures and consumed
        // by processChain. A frame without afterimages therefore never copies echoes.
        psychedelicAfterimageCaptureMask = 0;

        // Uniform writes are grouped in one upload batch that is closed before the chain is
        // processed.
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
        // The readback is decided before processing so that processChain can skip the palette
        // sample pass on frames that do not read it back. processChain executes the frame graph
        // before the copy is submitted, so the copy reads this frame's sample.
        AdaptivePaletteReadbackRequest paletteReadback = prepareAdaptivePaletteReadback(config);
        processChain(chain, mainTarget, topology, paletteReadback != null);
        submitAdaptivePaletteReadback(chain, paletteReadback);
        // Records that this frame ran with motion blur, so the next frame's History target holds
        // valid data.
        motionBlurHistoryReady =
            config.motionBlurEnabled && config.motionBlurStrength > 0.0;
    }

    /**
     * Returns true while a compatibility block exists. A new block, or a change of reason, is
     * logged and releases resources. Clearing the block is logged once and lets rendering resume;
     * the chain is then rebuilt because the release forced recreation.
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

    /**
     * Biome id at the camera with its blended visual profile, from resolveBlendedBiomeProfile.
     */
    private record BlendedBiomeProfile(String biomeId, ExperimentalConfig.BiomeVisualProfile profile) {}

    /**
     * Eased shimmer values that applyUniforms sends in place of the raw config when shimmer style
     * is on.
     */
    private record HeatShimmerRuntime(float intensity, float speed, float minDistance, float maxDistance) {}

    /**
     * Thrown when a loaded chain has a pass whose pipeline cannot be precompiled.
     * ensureRuntimeChain treats it like a shader compilation failure.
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
	 * Returns the chain for this topology and size, or null if building failed. A forced rebuild
	 * drops the prewarmed chain first, because it was built for the old size or resources.
	 */
	private static PostChain ensureRuntimeChain(int width, int height, PostTopology topology) {
		if (forceRecreate) {
			closePrewarmedAfterimageChain();
		}
		// Fast path: nothing forced and the topology is unchanged.
		if (!forceRecreate && runtimeChain != null && topology.equals(runtimeTopology)) {
			return runtimeChain;
		}

		// A topology change swaps out the targets that hold echoes, volumetric history, palette
		// samples and the motion-blur snapshot, so their CPU-side history is reset to match.
		if (runtimeChain != null && runtimeTopology != null && !topology.equals(runtimeTopology)) {
			resetPsychedelicAfterimageRuntimeState();
			resetSkyVolumetricRuntimeState();
			resetAdaptivePaletteRuntimeState();
			resetMotionBlurRuntimeState();
		}

		PostChain prewarmedChain = null;
		// A prewarmed chain is adopted when its topology matches exactly. Ownership moves to
		// runtimeChain and the prewarm fields are cleared, so closing one never closes the other.
		if (!forceRecreate && prewarmedAfterimageChain != null && topology.equals(prewarmedAfterimageTopology)) {
			prewarmedChain = prewarmedAfterimageChain;
			prewarmedAfterimageChain = null;
			prewarmedAfterimageTopology = null;
		}

		// The old chain is closed before the replacement is installed or loaded.
		closeRuntimeChain();
		if (prewarmedChain != null) {
			runtimeChain = prewarmedChain;
			runtimeTopology = topology;
			forceRecreate = false;
			warnedChainLoadFailure = false;
			return runtimeChain;
		}

		Minecraft minecraft = Minecraft.getInstance();
		try {
			runtimeChain = loadRuntimeChain(minecraft, width, height, topology);
			forceRecreate = false;
			runtimeTopology = topology;
			warnedChainLoadFailure = false;
			return runtimeChain;
		} catch (ShaderManager.CompilationException | PipelineValidationException exception) {
			if (!warnedChainLoadFailure) {
				BloomMod.LOGGER.warn("Shine experimental post chain could not be built.", exception);
				warnedChainLoadFailure = true;
			}
			forceRecreate = true;
			return null;
		}
	}

	/**
	 * Builds the chain description for a topology. Pass order is fixed, and applyUniforms and
	 * processChain find passes by index. With volumetric rays, indices 0–9 are volumetric
	 * (aperture 1, contrast 2, far aperture 3, far contrast 4, render 5, temporal 6, composite 9).
	 * The palette sample comes next, then the experimental pass, then the afterimage or blit pass
	 * and the history blit.
	 */
	private static PostChainConfig buildRuntimeConfig(int width, int height, PostTopology topology) {
		// Volumetric targets run at three quarters of the screen size, rounded up.
		int volumeWidth = Math.max(1, (width * 3 + 3) / 4);
		// Example: width 1920 gives 5763 / 4 = 1440, and 1921 gives 5766 / 4 = 1441, so odd sizes
		// round up. The max keeps a 1-pixel target at least 1 wide.
		int volumeHeight = Math.max(1, (height * 3 + 3) / 4);
		// The sample is 64 wide and keeps the screen aspect within 18..64 rows. Example: 1920×1080
		// gives round(64 × 0.5625) = 36 rows, 3440×1440 gives 27, and a portrait 1080×1920 is
		// capped at 64.
		int adaptivePaletteSampleHeight = Math.max(18, Math.min(64, Math.round(64.0F * ((float) height / Math.max(width, 1)))));
		// Insertion order is kept, so targets are declared in a stable order.
		Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
		targets.put(SWAP_TARGET_ID, transientTarget(width, height));
		if (topology.history()) {
			targets.put(HISTORY_TARGET_ID, persistentTarget(width, height));
		}
		if (topology.adaptivePalette()) {
			// The sample target is persistent, so submitAdaptivePaletteReadback can find it in the
			// chain's persistent target map after execution.
			targets.put(ADAPTIVE_PALETTE_SAMPLE_TARGET_ID, persistentTarget(64, adaptivePaletteSampleHeight));
		}
		if (topology.skyVolumetric()) {
			targets.put(SKY_VOLUMETRIC_DEPTH_TARGET_ID, transientTarget(volumeWidth, volumeHeight));
			// The depth and volume histories are persistent so they carry last frame's data into
			// the temporal pass. The other volumetric targets are transient and only live within
			// one frame.
			targets.put(SKY_VOLUMETRIC_DEPTH_HISTORY_TARGET_ID, persistentTarget(volumeWidth, volumeHeight));
			targets.put(SKY_VOLUMETRIC_APERTURE_TARGET_ID, transientTarget(1024, 1024));
			targets.put(SKY_VOLUMETRIC_APERTURE_CONTRAST_TARGET_ID, transientTarget(1024, 1024));
			targets.put(SKY_VOLUMETRIC_FAR_APERTURE_TARGET_ID, transientTarget(1024, 1024));
			targets.put(SKY_VOLUMETRIC_FAR_APERTURE_CONTRAST_TARGET_ID, transientTarget(1024, 1024));
			targets.put(SKY_VOLUMETRIC_CURRENT_TARGET_ID, transientTarget(volumeWidth, volumeHeight));
			targets.put(SKY_VOLUMETRIC_RESOLVED_TARGET_ID, transientTarget(volumeWidth, volumeHeight));
			targets.put(SKY_VOLUMETRIC_HISTORY_TARGET_ID, persistentTarget(volumeWidth, volumeHeight));
			targets.put(SKY_VOLUMETRIC_COMPOSITE_TARGET_ID, transientTarget(width, height));
		}
		if (topology.afterimage()) {
			for (int slot = 0; slot < topology.afterimageSlots(); slot++) {
				// Echo targets are persistent so captured frames survive across frames until
				// overwritten.
				targets.put(PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[slot], persistentTarget(width, height));
			}
		}

		ArrayList<PostChainConfig.Pass> passes = new ArrayList<>();
		if (topology.skyVolumetric()) {
			// Pass 0 reduces main depth into the three-quarter-size volumetric depth target.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_DEPTH_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false)),
				SKY_VOLUMETRIC_DEPTH_TARGET_ID,
				Map.of()
			));
			// Passes 1 to 4 turn the near and far light occlusion maps into 1024² aperture maps
			// and then contrast maps. The near and far passes use the same shaders with different
			// inputs.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_APERTURE_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("LightShadow", SkyLightOcclusionRenderer.SHADOW_TARGET_ID, true, false)),
				SKY_VOLUMETRIC_APERTURE_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults()
				)
			));
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_APERTURE_CONTRAST_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("LightAperture", SKY_VOLUMETRIC_APERTURE_TARGET_ID, false, true)),
				SKY_VOLUMETRIC_APERTURE_CONTRAST_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults()
				)
			));
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_APERTURE_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("LightShadow", SkyLightOcclusionRenderer.FAR_SHADOW_TARGET_ID, true, false)),
				SKY_VOLUMETRIC_FAR_APERTURE_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults()
				)
			));
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_APERTURE_CONTRAST_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("LightAperture", SKY_VOLUMETRIC_FAR_APERTURE_TARGET_ID, false, true)),
				SKY_VOLUMETRIC_FAR_APERTURE_CONTRAST_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults()
				)
			));
			// Pass 5 ray-marches the volume at three-quarter size from scene depth, both occlusion
			// maps and both contrast apertures.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_RENDER_SHADER_ID,
				List.of(
					new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false),
					new PostChainConfig.TargetInput("LightShadow", SkyLightOcclusionRenderer.SHADOW_TARGET_ID, true, false),
					new PostChainConfig.TargetInput("LightAperture", SKY_VOLUMETRIC_APERTURE_CONTRAST_TARGET_ID, false, true),
					new PostChainConfig.TargetInput("FarLightShadow", SkyLightOcclusionRenderer.FAR_SHADOW_TARGET_ID, true, false),
					new PostChainConfig.TargetInput("FarLightAperture", SKY_VOLUMETRIC_FAR_APERTURE_CONTRAST_TARGET_ID, false, true)
				),
				SKY_VOLUMETRIC_CURRENT_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults(),
					"SkyVolumetricFarShadow", skyVolumetricFarShadowDefaults()
				)
			));
			// Pass 6 blends the new volume with the previous frame's history using current and
			// previous depth; applyUniforms supplies the reprojection data.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_TEMPORAL_SHADER_ID,
				List.of(
					new PostChainConfig.TargetInput("Current", SKY_VOLUMETRIC_CURRENT_TARGET_ID, false, false),
					new PostChainConfig.TargetInput("History", SKY_VOLUMETRIC_HISTORY_TARGET_ID, false, true),
					new PostChainConfig.TargetInput("CurrentDepth", SKY_VOLUMETRIC_DEPTH_TARGET_ID, false, false),
					new PostChainConfig.TargetInput("PreviousDepth", SKY_VOLUMETRIC_DEPTH_HISTORY_TARGET_ID, false, false)
				),
				SKY_VOLUMETRIC_RESOLVED_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults()
				)
			));
			// Passes 7 and 8 copy the resolved volume and this frame's depth into the history
			// targets. They must follow the temporal pass so the next frame reads this frame's
			// results.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", SKY_VOLUMETRIC_RESOLVED_TARGET_ID, false, false)),
				SKY_VOLUMETRIC_HISTORY_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", SKY_VOLUMETRIC_DEPTH_TARGET_ID, false, false)),
				SKY_VOLUMETRIC_DEPTH_HISTORY_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
			// Pass 9 combines the volume with main, opaque colour and terrain depth into a
			// full-size composite, which then replaces main as the scene source.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_COMPOSITE_SHADER_ID,
				List.of(
					new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, false),
					new PostChainConfig.TargetInput("OpaqueMain", BloomSourceRenderer.OPAQUE_COLOR_TARGET_ID, false, false),
					new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false),
					new PostChainConfig.TargetInput("TerrainDepth", BloomSourceRenderer.TERRAIN_DEPTH_TARGET_ID, true, false),
					new PostChainConfig.TargetInput("Volume", SKY_VOLUMETRIC_RESOLVED_TARGET_ID, false, false),
					new PostChainConfig.TargetInput("VolumeDepth", SKY_VOLUMETRIC_DEPTH_TARGET_ID, false, false)
				),
				SKY_VOLUMETRIC_COMPOSITE_TARGET_ID,
				Map.of(
					"SkyVolumetricConfig", skyVolumetricConfigDefaults(),
					"SkyVolumetricCamera", skyVolumetricCameraDefaults()
				)
			));
		}

		if (topology.adaptivePalette()) {
			// The palette samples the same scene the grading pass sees, which is the volumetric
			// composite when that stage exists.
			Identifier sampleSource = topology.skyVolumetric() ? SKY_VOLUMETRIC_COMPOSITE_TARGET_ID : LevelTargetBundle.MAIN_TARGET_ID;
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", sampleSource, false, false)),
				ADAPTIVE_PALETTE_SAMPLE_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
		}

		Identifier experimentalSource = topology.skyVolumetric() ? SKY_VOLUMETRIC_COMPOSITE_TARGET_ID : LevelTargetBundle.MAIN_TARGET_ID;
		ArrayList<PostChainConfig.Input> experimentalInputs = new ArrayList<>();
		experimentalInputs.add(new PostChainConfig.TargetInput("Main", experimentalSource, false, false));
		experimentalInputs.add(new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false));
		// Without a history target the sampler is bound to main, so the shader's inputs stay the
		// same in every topology.
		experimentalInputs.add(new PostChainConfig.TargetInput("History", topology.history() ? HISTORY_TARGET_ID : LevelTargetBundle.MAIN_TARGET_ID, false, false));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensWide", RB_LENS_WIDE_TEXTURE_ID, 512, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensHalo", RB_LENS_HALO_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensDotA", RB_LENS_DOT_A_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensDotB", RB_LENS_DOT_B_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensDotC", RB_LENS_DOT_C_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensVerticalA", RB_LENS_VERTICAL_A_TEXTURE_ID, 64, 256, true));
		// The experimental pass writes to the swap target rather than main, because main is also
		// one of its inputs.
		passes.add(new PostChainConfig.Pass(
			SCREEN_QUAD_SHADER_ID,
			EXPERIMENTAL_SHADER_ID,
			experimentalInputs,
			SWAP_TARGET_ID,
			experimentalUniformDefaults()
		));
		if (topology.afterimage()) {
			ArrayList<PostChainConfig.Input> afterimageInputs = new ArrayList<>();
			afterimageInputs.add(new PostChainConfig.TargetInput("Main", SWAP_TARGET_ID, false, false));
			// All 12 echo samplers are always bound so the shader layout is fixed. Slots beyond
			// the topology's count point at slot 0, or at the swap target if there are no slots,
			// and their weights are zero.
			Identifier unusedEchoFallback = topology.afterimageSlots() > 0 ? PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[0] : SWAP_TARGET_ID;
			for (int slot = 0; slot < 12; slot++) {
				afterimageInputs.add(new PostChainConfig.TargetInput(
					"AfterimageEcho" + slot,
					slot < topology.afterimageSlots() ? PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[slot] : unusedEchoFallback,
					false,
					false
				));
			}
			// The afterimage composite reads the graded swap image plus the echoes and writes the
			// final image to main.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				EXPERIMENTAL_AFTERIMAGE_SHADER_ID,
				afterimageInputs,
				LevelTargetBundle.MAIN_TARGET_ID,
				Map.of("AfterimageCompositeConfig", afterimageCompositeDefaults())
			));
		} else {
			// Without afterimages a plain blit copies the graded swap image back to main.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", SWAP_TARGET_ID, false, false)),
				LevelTargetBundle.MAIN_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
		}
		if (topology.history()) {
			// The history snapshot copies the final image: main after an afterimage composite,
			// otherwise the swap target, whose content main just received.
			Identifier historySource = topology.afterimage() ? LevelTargetBundle.MAIN_TARGET_ID : SWAP_TARGET_ID;
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", historySource, false, false)),
				HISTORY_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
		}

		return new PostChainConfig(targets, passes);
	}

    /**
     * Adds the chain to a fresh frame graph and executes it. External targets missing from the
     * occlusion and bloom renderers fall back to main. The palette sample pass is skipped on
     * frames without a readback, and echo copies are issued before execution.
     */
    private static void processChain(PostChain chain, RenderTarget mainTarget, PostTopology topology, boolean renderPaletteSample) {
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        // Main is imported under a fixed name, and the bundle hands this handle to every pass that
        // reads or writes the main target.
        ResourceHandle<RenderTarget> mainHandle = frameGraphBuilder.importExternal("main", mainTarget);
        ResourceHandle<RenderTarget> skyLightHandle = null;
        ResourceHandle<RenderTarget> farSkyLightHandle = null;
        ResourceHandle<RenderTarget> terrainDepthHandle = null;
        ResourceHandle<RenderTarget> opaqueColorHandle = null;
        if (topology.skyVolumetric()) {
            // An external target that is not available yet is replaced by main, so the chain's
            // inputs are always bound. importTarget then reuses main's handle instead of importing
            // the same target twice.
            RenderTarget skyLightTarget = fallbackTarget(SkyLightOcclusionRenderer.getTarget(), mainTarget);
            RenderTarget farSkyLightTarget = fallbackTarget(SkyLightOcclusionRenderer.getFarTarget(), mainTarget);
            RenderTarget terrainDepthTarget = fallbackTarget(BloomSourceRenderer.getTerrainDepthTarget(), mainTarget);
            RenderTarget opaqueColorTarget = fallbackTarget(BloomSourceRenderer.getOpaqueColorTarget(), mainTarget);
            skyLightHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, skyLightTarget, "sky light occlusion");
            farSkyLightHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, farSkyLightTarget, "far sky light occlusion");
            terrainDepthHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, terrainDepthTarget, "terrain depth");
            opaqueColorHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, opaqueColorTarget, "opaque color");
        }
        ExperimentalTargetBundle targetBundle = new ExperimentalTargetBundle(
                mainHandle, skyLightHandle, farSkyLightHandle, terrainDepthHandle, opaqueColorHandle);
        // On frames that do not resample the adaptive palette, its sample pass is skipped.
        PostPass deferredPaletteSample = null;
        // Only relevant when the topology has a palette stage and this frame requests no readback.
        if (topology.adaptivePalette() && !renderPaletteSample) {
            List<PostPass> passes = ((PostChainAccessor) chain).bloom$getPasses();
            // Index of the palette sample pass in buildRuntimeConfig's order: after the ten
            // volumetric passes, or first when there are none.
            int paletteSampleIndex = topology.skyVolumetric() ? 10 : 0;
            if (paletteSampleIndex >= 0 && paletteSampleIndex < passes.size()) {
                deferredPaletteSample = passes.get(paletteSampleIndex);
            }
        }
        if (deferredPaletteSample != null) {
            // Skipping is switched on around addToFrame only, and finally turns it off even if
            // adding throws, so the gate never stays set for later frames.
            PostPassExecutionGate.beginSkipping(deferredPaletteSample);
        }
        try {
            chain.addToFrame(frameGraphBuilder, mainTarget.width, mainTarget.height, targetBundle);
        } finally {
            if (deferredPaletteSample != null) {
                PostPassExecutionGate.endSkipping(deferredPaletteSample);
            }
        }
        // Called after addToFrame and before frameGraphBuilder.execute, so the echo copies are
        // issued before the chain's passes run.
        capturePsychedelicAfterimages(chain, mainTarget, topology);
        frameGraphBuilder.execute(PostProcessingSupport.frameAllocator());
    }

    private static RenderTarget fallbackTarget(RenderTarget target, RenderTarget fallback) {
        return target == null ? fallback : target;
    }

    private static ResourceHandle<RenderTarget> importTarget(FrameGraphBuilder builder,
            ResourceHandle<RenderTarget> mainHandle, RenderTarget mainTarget, RenderTarget target, String name) {
        return target == mainTarget ? mainHandle : builder.importExternal(name, target);
    }

    private static void capturePsychedelicAfterimages(PostChain chain, RenderTarget mainTarget, PostTopology topology) {
        // The mask is read and cleared at once, so each frame's captures are used a single time.
        int captureMask = psychedelicAfterimageCaptureMask;
        psychedelicAfterimageCaptureMask = 0;
        if (!topology.afterimage() || captureMask == 0 || mainTarget.getColorTexture() == null) {
            return;
        }
        Map<Identifier, RenderTarget> persistentTargets = ((PostChainAccessor) chain).bloom$getPersistentTargets();
        try {
            CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
            // Each set bit of the capture mask selects one history slot to copy the frame into.
            for (int i = 0; i < topology.afterimageSlots(); i++) {
                // Bit i of the mask selects echo slot i; slots beyond the topology's count are
                // never visited.
                if ((captureMask & (1 << i)) == 0) {
                    continue;
                }
                RenderTarget destination = persistentTargets.get(PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[i]);
                // Slots whose target is not allocated yet are skipped rather than failing the
                // whole capture.
                if (destination == null || destination.getColorTexture() == null) {
                    continue;
                }
                // The copy is limited to the smaller of the two sizes, so a size mismatch during a
                // resize cannot copy out of bounds.
                commandEncoder.copyTextureToTexture(
                        mainTarget.getColorTexture(),
                        destination.getColorTexture(),
                        0,
                        0, 0, 0, 0,
                        Math.min(mainTarget.width, destination.width),
                        Math.min(mainTarget.height, destination.height)
                );
            }
            // Logs a failed copy once; the next successful frame clears the flag.
            warnedAfterimageCopyFailure = false;
        } catch (RuntimeException exception) {
            if (!warnedAfterimageCopyFailure) {
                BloomMod.LOGGER.warn("Shine could not capture a psychedelic afterimage frame.", exception);
                warnedAfterimageCopyFailure = true;
            }
        }
    }

    /**
     * Keeps at most one prewarmed chain, built ahead of entering an afterimage biome so the switch
     * has no compile stall.
     */
    private static void prewarmAfterimageChain(int width, int height, PostTopology topology) {
        // There is nothing to prewarm for a non-afterimage topology, or when the runtime chain
        // already has this topology.
        if (!topology.afterimage() || topology.equals(runtimeTopology)) {
            closePrewarmedAfterimageChain();
            return;
        }
        // A prewarm that is already built for this topology is kept as is.
        if (prewarmedAfterimageChain != null && topology.equals(prewarmedAfterimageTopology)) {
            return;
        }
        closePrewarmedAfterimageChain();
        PostChain chain = null;
        try {
            chain = loadRuntimeChain(Minecraft.getInstance(), width, height, topology);
            // Echo targets are allocated now, so adopting the chain does not allocate during the
            // first afterimage frame. If loading or allocation fails, the partly built chain is
            // closed.
            allocateAfterimagePersistentTargets(chain, width, height, topology.afterimageSlots());
            prewarmedAfterimageChain = chain;
            prewarmedAfterimageTopology = topology;
            warnedAfterimagePrewarmFailure = false;
        } catch (ShaderManager.CompilationException | RuntimeException exception) {
            if (chain != null) {
                chain.close();
            }
            if (!warnedAfterimagePrewarmFailure) {
                BloomMod.LOGGER.warn("Shine could not prewarm the psychedelic afterimage post chain.", exception);
                warnedAfterimagePrewarmFailure = true;
            }
        }
    }

    /**
     * Allocates and prepares a persistent target for each echo slot not yet present in the chain's
     * map. A target that fails to prepare is freed before the exception is rethrown, so nothing
     * half-built stays in the map.
     */
    private static void allocateAfterimagePersistentTargets(PostChain chain, int width, int height, int slots) {
        Map<Identifier, RenderTarget> persistentTargets = ((PostChainAccessor) chain).bloom$getPersistentTargets();
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(width, height, true, new Vector4f(), GpuFormat.RGBA8_UNORM);
        for (int i = 0; i < slots; i++) {
            Identifier id = PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[i];
            if (persistentTargets.containsKey(id)) {
                continue;
            }
            RenderTarget target = descriptor.allocate();
            try {
                descriptor.prepare(target);
                persistentTargets.put(id, target);
            } catch (RuntimeException exception) {
                descriptor.free(target);
                throw exception;
            }
        }
    }

    private static PostChain loadRuntimeChain(Minecraft minecraft, int width, int height, PostTopology topology)
            throws ShaderManager.CompilationException {
        // The projection is set to this size before loading, so the chain is built with the
        // matching screen projection.
        ORTHO_PROJECTION.setupOrtho(0.1F, 1000.0F, width, height, false);
        PostChain chain = PostChain.load(
                buildRuntimeConfig(width, height, topology),
                minecraft.getTextureManager(),
                externalTargets(topology),
                RUNTIME_CHAIN_ID.withSuffix("_" + width + "x" + height + topology.idSuffix()),
                ORTHO_PROJECTION,
                projectionBuffer()
        );
        // Validation runs right after loading. On failure the chain is closed; validation errors
        // are rethrown as they are and any other runtime error is wrapped as a validation error,
        // so the caller catches one type.
        try {
            validateRuntimePipelines(chain);
        } catch (RuntimeException exception) {
            chain.close();
            if (exception instanceof PipelineValidationException validationException) {
                throw validationException;
            }
            throw new PipelineValidationException("Shine could not precompile its experimental post pipelines", exception);
        }
        return chain;
    }

    /**
     * Precompiles the pipeline of every pass. The first invalid pipeline throws with that pass's
     * name, and nothing is rendered from that chain.
     */
    private static void validateRuntimePipelines(PostChain chain) {
        for (PostPass pass : ((PostChainAccessor) chain).bloom$getPasses()) {
            if (!RenderSystem.getDevice().precompilePipeline(((PostPassAccessor) pass).bloom$getPipeline()).isValid()) {
                throw new PipelineValidationException("Invalid experimental post pipeline: " + ((PostPassAccessor) pass).bloom$getName());
            }
        }
    }

    /**
     * Ids the chain may import from the target bundle. The occlusion, terrain-depth and
     * opaque-colour targets are only declared when the volumetric stage needs them.
     */
    private static Set<Identifier> externalTargets(PostTopology topology) {
        if (!topology.skyVolumetric()) {
            return Set.of(LevelTargetBundle.MAIN_TARGET_ID);
        }
        return Set.of(
                LevelTargetBundle.MAIN_TARGET_ID,
                SkyLightOcclusionRenderer.SHADOW_TARGET_ID,
                SkyLightOcclusionRenderer.FAR_SHADOW_TARGET_ID,
                BloomSourceRenderer.TERRAIN_DEPTH_TARGET_ID,
                BloomSourceRenderer.OPAQUE_COLOR_TARGET_ID
        );
    }

    /**
     * The third argument marks the target persistent, so it keeps its content across frames and
     * shows up in the chain's persistent target map.
     */
    private static PostChainConfig.InternalTarget persistentTarget(int width, int height) {
        return new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), true, 0);
    }

    private static PostChainConfig.InternalTarget transientTarget(int width, int height) {
        return new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), false, 0);
    }

	/**
	 * Writes one uniform block's values, in order, into a std140 builder.
	 */
	@FunctionalInterface
	private interface UniformWriter {
		void write(Std140Builder builder);
	}

	/**
	 * Per-frame echo state. captures marks the slots filled this frame (1.0) and weights holds
	 * each slot's 0..1 blend weight; out-of-range indices read as 0.
	 */
	private record AfterimageEchoRuntime(float enabled, float[] captures, float[] weights) {
		private static AfterimageEchoRuntime inactive() {
			return new AfterimageEchoRuntime(0.0F, new float[12], new float[12]);
		}

        private float capture(int index) {
            return index >= 0 && index < captures.length ? captures[index] : 0.0F;
        }

		private float weight(int slot) {
			return slot >= 0 && slot < weights.length ? weights[slot] : 0.0F;
		}
	}

	/**
	 * Writes all uniform blocks for the current chain. The order of every put call must match the
	 * shader block layout exactly, because values are packed in sequence with no names. It also
	 * updates the afterimage capture mask and the volumetric camera history as side effects.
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
		// An empty chain, or one shorter than the expected pass index, gets no uniforms; it is
		// left as loaded.
		if (passes.isEmpty()) {
			return;
		}

		// Experimental pass index from buildRuntimeConfig's order. Example: volumetric plus
		// palette gives 10 + 1 = 11, and neither gives 0.
		int experimentalPassIndex = (topology.skyVolumetric() ? 10 : 0) + (topology.adaptivePalette() ? 1 : 0);
		if (passes.size() <= experimentalPassIndex) {
			return;
		}

		PostPass experimentalPass = passes.get(experimentalPassIndex);
		// The afterimage composite immediately follows the experimental pass.
		PostPass afterimagePass = topology.afterimage() && passes.size() > experimentalPassIndex + 1
				? passes.get(experimentalPassIndex + 1)
				: null;
		// Fixed volumetric pass indices. The depth pass (0) and the two history blits (7, 8) take
		// no dynamic uniforms.
		PostPass skyVolumetricAperturePass = topology.skyVolumetric() ? passes.get(1) : null;
		PostPass skyVolumetricApertureContrastPass = topology.skyVolumetric() ? passes.get(2) : null;
		PostPass skyVolumetricFarAperturePass = topology.skyVolumetric() ? passes.get(3) : null;
		PostPass skyVolumetricFarApertureContrastPass = topology.skyVolumetric() ? passes.get(4) : null;
		PostPass skyVolumetricRenderPass = topology.skyVolumetric() ? passes.get(5) : null;
		PostPass skyVolumetricTemporalPass = topology.skyVolumetric() ? passes.get(6) : null;
		PostPass skyVolumetricCompositePass = topology.skyVolumetric() ? passes.get(9) : null;

		float saturation = (float) config.saturation;
		float warmth = (float) config.warmth;

		// Example: saturation 1.1 with a Nether multiplier of 0.9 gives 0.99. Warmth gets the
		// dimension offset added.
		if (config.useDimensionTweaks) {
			saturation *= dimensionParams.saturationMultiplier;
			warmth += dimensionParams.warmthOffset;
		}

		float finalSaturation = saturation;
		float finalWarmth = warmth;
		boolean heatDistortionActive = heatDistortionAmount > 0.0001F;
		// The dimension heat multiplier only applies while heat distortion is active and dimension
		// tweaks are on; otherwise 1.
		float heatMultiplier = heatDistortionActive && config.useDimensionTweaks ? dimensionParams.heatMultiplier : 1.0F;
		float heatEnabled = config.heatHazeEnabled ? heatDistortionAmount : 0.0F;
		// Rain reduces heat strength by 35 %: 0.6 while raining gives 0.6 × 0.65 = 0.39.
		float heatStrength = heatDistortionActive
				? (float) (config.heatHazeStrength * (1.0D - (rainFactor * 0.35D)))
				: 0.0F;
		float heatMode = config.heatUseShimmerStyle && heatDistortionActive ? 1.0F : 0.0F;
		float shimmerIntensity = heatDistortionActive && config.heatHazeEnabled && config.heatUseShimmerStyle
				? shimmerRuntime.intensity()
				: 0.0F;
		// With shimmer style the eased runtime values are sent; otherwise the raw config values.
		float shimmerSpeed = config.heatUseShimmerStyle ? shimmerRuntime.speed() : (float) config.heatHazeSpeed;
		float shimmerMinDistance = config.heatUseShimmerStyle ? shimmerRuntime.minDistance() : (float) config.heatShimmerMinDistance;
		float shimmerMaxDistance = config.heatUseShimmerStyle ? shimmerRuntime.maxDistance() : (float) config.heatHazeDistance;
		float shimmerVerticalScale = (float) config.heatShimmerVerticalScale;
		// Each effect's value is its biome blend weight, or 0 when its toggle is off.
		float layeredAtmosphereEnabled = config.layeredAtmosphereEnabled ? layeredAtmosphereAmount : 0.0F;
		float coldRefractionEnabled = config.coldRefractionEnabled ? coldRefractionAmount : 0.0F;
		float chromaticRefractionEnabled = config.chromaticRefractionEnabled ? chromaticRefractionAmount : 0.0F;
		float psychedelicRefractionEnabled = config.psychedelicRefractionEnabled ? psychedelicRefractionAmount : 0.0F;
		// A psychedelic profile for the current biome replaces every global psychedelic setting;
		// without one, the global values are used.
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
		// Entering a different biome clears the echo history, so captures from the previous biome
		// are never composited.
		if (!Objects.equals(psychedelicAfterimageRuntimeBiomeId, currentBiomeId)) {
			resetPsychedelicAfterimageRuntimeState();
			psychedelicAfterimageRuntimeBiomeId = currentBiomeId;
		}
		// Afterimages need a topology with echo targets, the setting on for this biome and a
		// non-zero psychedelic weight.
		float psychedelicAfterimageEnabled = topology.afterimage()
				&& psychedelicAfterimageSetting
				&& psychedelicRefractionAmount > 0.0001F
				? 1.0F : 0.0F;
		AfterimageEchoRuntime psychedelicAfterimageRuntime = updatePsychedelicAfterimageRuntime(
				config,
				psychedelicProfile,
				psychedelicAfterimageEnabled > 0.5F,
				timeInSeconds);
		// Turns this frame's captures into the bit mask that capturePsychedelicAfterimages uses to
		// copy main into those slots.
		for (int slot = 0; slot < 12; slot++) {
			if (psychedelicAfterimageRuntime.capture(slot) > 0.5F) {
				psychedelicAfterimageCaptureMask |= 1 << slot;
			}
		}
		if (config.heatUseShimmerStyle) {
			// In shimmer style the heat strength is at least the eased shimmer intensity.
			heatStrength = Math.max(heatStrength, shimmerIntensity);
		}
		float finalHeatStrength = heatStrength;

		float wetWeatherEnabled = config.wetWeatherEnabled ? 1.0F : 0.0F;
		float underwaterPolishEnabled = config.underwaterPolishEnabled ? 1.0F : 0.0F;
		float godRaysEnabled = config.godRaysEnabled ? 1.0F : 0.0F;
		// Volumetric rays also need a biome allowed by the config, the overworld, no water, rain
		// at or below the cutoff, and terrain depth and opaque colour captured this frame;
		// otherwise the volume inputs would be stale.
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
		// The biome's cloud visibility is sent only while the cloud layer is on and the weather
		// allows clouds.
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
		// Motion blur additionally waits for a valid History snapshot from an earlier frame.
		float motionBlurEnabled = config.motionBlurEnabled && config.motionBlurStrength > 0.0D && motionBlurHistoryReady ? 1.0F : 0.0F;
		// Unpacks 0xRRGGBB, ignoring any alpha byte. Example: 0xFF8040 gives 1.0, 0.502, 0.251.
		int vignetteColor = config.vignetteColor & 0x00FFFFFF;
		float vignetteColorR = ((vignetteColor >> 16) & 0xFF) / 255.0F;
		float vignetteColorG = ((vignetteColor >> 8) & 0xFF) / 255.0F;
		float vignetteColorB = (vignetteColor & 0xFF) / 255.0F;
		float godRaysSkyType = dimensionParams.dimensionId == 0.0F ? 1.0F : 0.0F;
		// The biome sun colour is resolved only when god rays or the volumetric stage use it;
		// otherwise white is sent.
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
			// Example: intensity 1.0 × strength 2.0 × 0.45 = 0.9; the amount is capped at 1.5.
			worldAmbienceLensFlareAmount = Mth.clamp(
					(float) (config.worldAmbienceImportIntensity * config.worldAmbienceLensFlareStrength) * 0.45F,
					0.0F,
					1.5F);
		}

		// Effectively-final copies of the values, so the uniform writer lambdas below can capture
		// them.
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
		// The strongest echo weight is also sent in ExperimentalConfig, so that block sees whether
		// any echo is visible.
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
		// ExperimentalConfig block. Literal zeros occupy fixed slots, so every later value stays
		// at the offset the shader expects; adding or removing a put call shifts everything after
		// it.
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
			// Near plane in blocks, the same 0.05 the volumetric camera block sends.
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
			// Each distortion's camera anchor is the shared heat anchor scaled by that effect's
			// config factor, clamped to 0..1.5.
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
			// With several cloud layers active, the highest style number among them is sent.
			// Example: base style 1 with an active second layer of style 3 sends 3.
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
			// Palette header: enabled only when configured and a palette is ready, then count,
			// dither and dither scale.
			uniformData.putVec4(
				config.adaptivePaletteEnabled && adaptivePaletteRuntime1.ready() ? 1.0F : 0.0F,
				adaptivePaletteRuntime1.colorCount(),
				(float) config.adaptivePaletteDither,
				(float) config.adaptivePaletteDitherScale);
			// All 32 colour slots are always written to keep the block size fixed. Slots beyond
			// colorCount hold whatever the current array contains, which is zero after a reset.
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
			// Colour grading is sent as enabled only when grading is on in the config and the
			// blended profile itself is enabled.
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
		// 5 + 12 weights + 3 = 20 floats = 80 bytes, the size requiredUniformBufferSize reserves
		// for this block.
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
		// Sun data, moon data, then globals and sun colour: 16 floats = 64 bytes.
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
		// Example: FOV 70 gives tan(35°) ≈ 0.700, which the ground fog uses to rebuild view rays.
		float groundFogTanHalfFov = (float) Math.tan(Math.toRadians(Mth.clamp(((Integer) minecraft.options.fov().get()).floatValue(), 30.0F, 110.0F) * 0.5F));
		if (topology.skyVolumetric()) {
			Vector3f cameraForward = new Vector3f(camera.forwardVector());
			Vector3f cameraUp = new Vector3f(camera.upVector());
			Vector3f cameraLeft = new Vector3f(camera.leftVector());
			float configuredFov = Mth.clamp(((Integer) minecraft.options.fov().get()).floatValue(), 30.0F, 110.0F);
			float resolvedTanHalfFov = (float) Math.tan(Math.toRadians(configuredFov * 0.5F));
			float resolvedCameraAspect = (float) runtimeChainWidth / (float) Math.max(runtimeChainHeight, 1);
			// When matrices were captured, FOV and aspect come from the projection the level
			// actually used: m11 = 1 / tan(half FOV) and m00 = m11 / aspect. Example: m11 = 1.428
			// and m00 = 0.803 give tan half FOV 0.700 and aspect 1.778.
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
				// The anchor snaps down to a multiple of 1024 per axis. Example: x 2500 gives
				// 2048, and x -10 gives -1024.
				skyVolumetricLatticeAnchor = new Vec3(
					Math.floor(cameraPosition.x / 1024.0D) * 1024.0D,
					Math.floor(cameraPosition.y / 1024.0D) * 1024.0D,
					Math.floor(cameraPosition.z / 1024.0D) * 1024.0D);
				latticeAnchorChanged = true;
			}
			// Camera position relative to the anchor. History is dropped when the anchor moves,
			// because lattice coordinates jump by whole 1024-block steps.
			Vec3 latticeCameraPosition = cameraPosition.subtract(skyVolumetricLatticeAnchor);
			float currentVolumeDistance = Math.max(1.0F, (float) config.skyVolumetricRaysVolumeDistance);
			// The sample count is clamped to 1..64 before it is compared with the previous frame.
			int currentSampleCount = Mth.clamp(Math.round(config.skyVolumetricRaysSamples), 1, 64);
			boolean currentSkyVolumeEnabled = skyVolumetricRaysEnabled > 0.5F;
			// Reuse needs the effect on now and last frame, a valid and unmoved history, and
			// unchanged sample count and volume distance (within 0.001).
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
				// Motion limits: at most 8 blocks moved (64 squared), a view direction within
				// about 69.5° (dot above 0.35), and tan half FOV and aspect each within 0.08 of
				// last frame.
				historyValid = cameraDistanceSquared <= 64.0D
					&& facingAgreement > 0.35F
					&& Math.abs(tanHalfFov - skyVolumetricPreviousTanHalfFov) <= 0.08F
					&& Math.abs(cameraAspect - skyVolumetricPreviousAspect) <= 0.08F;
			}
			SkyLightOcclusionRenderer.Snapshot skyLightSnapshot = SkyLightOcclusionRenderer.snapshot();
			// A valid occlusion snapshot supplies the light direction; otherwise it is derived
			// from the sun angle and config.
			Vector3f skyLightDirection = skyLightSnapshot.valid()
				? new Vector3f(skyLightSnapshot.lightDirectionX(), skyLightSnapshot.lightDirectionY(), skyLightSnapshot.lightDirectionZ())
					.normalize()
				: resolveSkyVolumetricLightDirection(sunAngle1, config);
			// Above |y| 0.94 (within about 20° of vertical) the light basis switches axis. A
			// switch between frames invalidates history.
			boolean skyLightBasisUsesZ = Math.abs(skyLightDirection.y()) > 0.94F;
			if (historyValid) {
				// The light direction must also match the previous one to a dot above 0.99995,
				// about 0.57°.
				historyValid = skyVolumetricPreviousLightDirectionValid
					&& skyLightDirection.dot(skyVolumetricPreviousLightDirection) > 0.99995F
					&& skyVolumetricPreviousLightBasisValid
					&& skyLightBasisUsesZ == skyVolumetricPreviousLightBasisUsesZ;
			}
			// A zero delta is sent when history is invalid, so the shader does no reprojection.
			Vec3 cameraDelta = historyValid ? cameraPosition.subtract(skyVolumetricPreviousCameraPosition) : Vec3.ZERO;
			float cameraSkyExposure = resolveSkyVolumetricSkyExposure(minecraft);
			// Coordinates are wrapped into 0..4096 to keep shader noise precise. Example: -10
			// becomes 4086.
			float wrappedCameraX = wrapSkyVolumetricCoordinate(cameraPosition.x);
			float wrappedCameraY = wrapSkyVolumetricCoordinate(cameraPosition.y);
			float wrappedCameraZ = wrapSkyVolumetricCoordinate(cameraPosition.z);
			float currentFrameIndex = skyVolumetricFrameIndex & 1023;
			float historyValidFlag = historyValid ? 1.0F : 0.0F;
			// Without a valid snapshot, identity matrices and zero offsets are sent and the valid
			// flag is 0.
			Matrix4f skyLightViewProjection = skyLightSnapshot.valid()
				? new Matrix4f(skyLightSnapshot.lightViewProjection())
				: new Matrix4f();
			float[] skyLightViewProjectionValues = new float[16];
			skyLightViewProjection.get(skyLightViewProjectionValues);
			// Camera offsets from the light's eye, used to place the camera in light space.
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
			// Resolutions are at least 1, so the 1 / resolution values written below stay finite.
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
			// Inverse of projection × view from the captured matrices. It stays identity when
			// nothing was captured or the matrix is near-singular.
			Matrix4f inverseViewProjection = new Matrix4f();
			if (godRaysMatricesCaptured) {
				Matrix4f viewProjection = new Matrix4f(godRaysProjectionMatrix).mul(godRaysFrustumMatrix);
				float determinant = viewProjection.determinant();
				if (Float.isFinite(determinant) && Math.abs(determinant) > 1.0e-8F) {
					inverseViewProjection.set(viewProjection).invert();
				}
			}
			float[] inverseViewProjectionValues = new float[16];
			inverseViewProjection.get(inverseViewProjectionValues);
			// SkyVolumetricConfig, shared by all seven volumetric passes: 28 floats = 112 bytes (7
			// × 16).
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
			// SkyVolumetricCamera for the near passes: 88 floats = 352 bytes, the 18 × 16 + 4 × 16
			// reserved for this block. The previous-frame fields are read from the static fields
			// at write time.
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
			// Far variant of the camera block. It is identical except that the light matrix, eye
			// offsets and map parameters come from the far occlusion snapshot.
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
			// The far aperture passes get the far camera block; every other volumetric pass gets
			// the near one.
			writeUniform(skyVolumetricFarAperturePass, "SkyVolumetricCamera", skyVolumetricFarCameraWriter);
			writeUniform(skyVolumetricFarApertureContrastPass, "SkyVolumetricCamera", skyVolumetricFarCameraWriter);
			writeUniform(skyVolumetricRenderPass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			writeUniform(skyVolumetricTemporalPass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			writeUniform(skyVolumetricCompositePass, "SkyVolumetricCamera", skyVolumetricCameraWriter);
			// The render pass also receives the far shadow parameters as a separate block: 24
			// floats = 96 bytes.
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
			// Becomes last frame's state for the next frame. The camera writers read the
			// skyVolumetricPrevious* fields directly, so this update must stay after every
			// writeUniform call above.
			skyVolumetricPreviousCameraPosition = cameraPosition;
			skyVolumetricPreviousForward.set(cameraForward);
			skyVolumetricPreviousUp.set(cameraUp);
			skyVolumetricPreviousLeft.set(cameraLeft);
			skyVolumetricPreviousLightDirection.set(skyLightDirection);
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
			// Example: 1023 wraps to 0.
			skyVolumetricFrameIndex = skyVolumetricFrameIndex + 1 & 1023;
		} else if (skyVolumetricPreviouslyEnabled || skyVolumetricHistoryValid) {
			// A topology without the volumetric stage clears its history once, so re-enabling it
			// cannot reuse stale data.
			resetSkyVolumetricRuntimeState();
		}
		// LensFlareConfig: 40 floats = 160 bytes. The hue shift is sent as turns, so 90° becomes
		// 0.25.
		writeUniform(experimentalPass, "LensFlareConfig", uniformData -> {
			uniformData.putFloat((float) config.worldAmbienceLensFlareBrightness);
			uniformData.putFloat((float) config.worldAmbienceLensFlareSaturation);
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
		// GroundFogConfig: 20 floats = 80 bytes. The camera Y components and FOV let the shader
		// rebuild view rays.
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

    /**
     * Initial uniform values stored in the chain at load; applyUniforms overwrites each block
     * every frame. The ExperimentalConfig list totals 236 + 4 + 128 + 12 + 40 = 420 floats, or
     * 1680 bytes.
     */
    private static Map<String, List<UniformValue>> experimentalUniformDefaults() {
        Map<String, List<UniformValue>> defaults = new LinkedHashMap<>();
        ArrayList<UniformValue> experimentalConfig = new ArrayList<UniformValue>(List.of(new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(24.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(96.0f), new UniformValue.FloatUniform(0.3f), new UniformValue.FloatUniform(0.6f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.05f), new UniformValue.FloatUniform(1024.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(120.0f), new UniformValue.FloatUniform(12.0f), new UniformValue.FloatUniform(96.0f), new UniformValue.FloatUniform(0.33f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.7f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.22f), new UniformValue.FloatUniform(0.08f), new UniformValue.FloatUniform(0.06f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.05f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.3f), new UniformValue.FloatUniform(18.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(0.8f), new UniformValue.FloatUniform(0.72f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(0.04f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(1.35f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.22f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.85f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.2f), new UniformValue.FloatUniform(0.658823549747467f), new UniformValue.FloatUniform(0.760784327983856f), new UniformValue.FloatUniform(0.847058832836151f), new UniformValue.FloatUniform(0.866666674613953f), new UniformValue.FloatUniform(0.682352960109711f), new UniformValue.FloatUniform(0.552941203117371f), new UniformValue.FloatUniform(0.388235300779343f), new UniformValue.FloatUniform(0.572549047470093f), new UniformValue.FloatUniform(0.835294127464294f), new UniformValue.FloatUniform(0.658823549747467f), new UniformValue.FloatUniform(0.733333349227905f), new UniformValue.FloatUniform(0.878431379795074f), new UniformValue.FloatUniform(0.164705890417099f), new UniformValue.FloatUniform(0.207843139767647f), new UniformValue.FloatUniform(0.286274522542954f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.0035f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.2f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.28f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(1.5f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(0.99f), new UniformValue.FloatUniform(30.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.92f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.06f), new UniformValue.FloatUniform(0.4f), new UniformValue.FloatUniform(12.0f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.1f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.14f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(16.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(12.0f), new UniformValue.FloatUniform(6.0f), new UniformValue.FloatUniform(6.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.14f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(0.125f), new UniformValue.FloatUniform(0.0312f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.25f), new UniformValue.FloatUniform(0.15f), new UniformValue.FloatUniform(0.08f), new UniformValue.FloatUniform(0.15f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(8.0f), new UniformValue.FloatUniform(8.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(4.0f), new UniformValue.FloatUniform(24.0f), new UniformValue.FloatUniform(160.0f), new UniformValue.FloatUniform(0.16f), new UniformValue.FloatUniform(0.32f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(72.0f), new UniformValue.FloatUniform(38.0f), new UniformValue.FloatUniform(18.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.28f), new UniformValue.FloatUniform(0.85f), new UniformValue.FloatUniform(0.32f), new UniformValue.FloatUniform(0.46f), new UniformValue.FloatUniform(0.16f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.38f), new UniformValue.FloatUniform(110.0f), new UniformValue.FloatUniform(0.22f), new UniformValue.FloatUniform(6.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.72f), new UniformValue.FloatUniform(0.4f), new UniformValue.FloatUniform(0.7f), new UniformValue.FloatUniform(1.65f), new UniformValue.FloatUniform(1.35f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(44.0f), new UniformValue.FloatUniform(0.45f), new UniformValue.FloatUniform(8.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.4f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.12f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.08f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(1.5f), new UniformValue.FloatUniform(2.0f), new UniformValue.FloatUniform(0.75f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(34.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(2.0f), new UniformValue.FloatUniform(128.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(0.8f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(7.0f), new UniformValue.FloatUniform(1.6f), new UniformValue.FloatUniform(0.5f), new UniformValue.FloatUniform(4.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(0.0f)));
        // Pad the fixed block up to 236 floats before the trailing sections.
        while (experimentalConfig.size() < 236) {
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        }
        // Palette header, followed by 32 colours of four floats each.
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(16.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.8f));
        experimentalConfig.add(new UniformValue.FloatUniform(1.0f));
        for (int colorIndex = 0; colorIndex < 32; ++colorIndex) {
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
            experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
            experimentalConfig.add(new UniformValue.FloatUniform(1.0f));
        }
        // Twelve floats for the three vignette vec4 groups, followed by the ten colour-grade vec4
        // groups.
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.45f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.58f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.52f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.65f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        experimentalConfig.add(new UniformValue.FloatUniform(0.0f));
        float neutralGrade = 0.50196081f;
        float[] colorGradeDefaults = new float[]{1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.18f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.5f, neutralGrade, neutralGrade, neutralGrade, 0.0f, neutralGrade, neutralGrade, neutralGrade, 0.0f, neutralGrade, neutralGrade, neutralGrade, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        for (float value : colorGradeDefaults) {
            experimentalConfig.add(new UniformValue.FloatUniform(value));
        }
        defaults.put("ExperimentalConfig", List.copyOf(experimentalConfig));
        defaults.put("GodRayGlobals", ExperimentalPostProcessor.godRayGlobalsDefaults());
        defaults.put("LensFlareConfig", ExperimentalPostProcessor.lensFlareConfigDefaults());
        defaults.put("GroundFogConfig", ExperimentalPostProcessor.groundFogDefaults());
        return defaults;
    }

    /**
     * Afterimage composite defaults: 5 settings, 12 zero weights and 3 trailing values, 20 floats.
     */
    private static List<UniformValue> afterimageCompositeDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(20);
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.35f));
        defaults.add(new UniformValue.FloatUniform(3.0f));
        defaults.add(new UniformValue.FloatUniform(4.0f));
        defaults.add(new UniformValue.FloatUniform(0.65f));
        for (int i = 0; i < 12; ++i) {
            defaults.add(new UniformValue.FloatUniform(0.0f));
        }
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(7.0f));
        defaults.add(new UniformValue.FloatUniform(0.65f));
        return List.copyOf(defaults);
    }

    /**
     * 28 floats, matching what the skyVolumetricWriter lambda writes.
     */
    private static List<UniformValue> skyVolumetricConfigDefaults() {
        return List.of(new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(28.0f), new UniformValue.FloatUniform(0.9f), new UniformValue.FloatUniform(0.94f), new UniformValue.FloatUniform(0.65f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.55f), new UniformValue.FloatUniform(96.0f), new UniformValue.FloatUniform(0.85f), new UniformValue.FloatUniform(28.0f), new UniformValue.FloatUniform(0.35f), new UniformValue.FloatUniform(0.2f), new UniformValue.FloatUniform(3.0f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.7f), new UniformValue.FloatUniform(0.3f), new UniformValue.FloatUniform(1.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.03f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.8f), new UniformValue.FloatUniform(0.18f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(2.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f), new UniformValue.FloatUniform(0.0f));
    }

    /**
     * 88 floats in the same order as the camera writers. The light matrices and the inverse
     * view-projection default to identity.
     */
    private static List<UniformValue> skyVolumetricCameraDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(88);
        float[] values = new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.7777778f, 0.05f, 128.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.7777778f, 0.05f, 128.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0009765625f, 0.0015f, 1.0f, 1024.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
        for (float value : values) {
            defaults.add(new UniformValue.FloatUniform(value));
        }
        return List.copyOf(defaults);
    }

    /**
     * 24 floats, matching the SkyVolumetricFarShadow writer.
     */
    private static List<UniformValue> skyVolumetricFarShadowDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(24);
        float[] values = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0009765625f, 0.0015f, 1.0f, 1024.0f};
        for (float value : values) {
            defaults.add(new UniformValue.FloatUniform(value));
        }
        return List.copyOf(defaults);
    }

    /**
     * Ground fog starts fully zero, which includes a zero enabled flag.
     */
    private static List<UniformValue> groundFogDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(20);
        for (int index = 0; index < 20; ++index) {
            defaults.add(new UniformValue.FloatUniform(0.0f));
        }
        return List.copyOf(defaults);
    }

    /**
     * 16 floats in GodRayGlobals order, with both lights at the screen centre and invisible.
     */
    private static List<UniformValue> godRayGlobalsDefaults() {
        ArrayList<UniformValue> defaults = new ArrayList<UniformValue>(16);
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.5f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(1.0f));
        defaults.add(new UniformValue.FloatUniform(0.0f));
        defaults.add(new UniformValue.FloatUniform(1.0f));
        defaults.add(new UniformValue.FloatUniform(0.7f));
        defaults.add(new UniformValue.FloatUniform(0.3f));
        defaults.add(new UniformValue.FloatUniform(1.0f));
        return List.copyOf(defaults);
    }

    /**
     * 40 floats in LensFlareConfig order.
     */
    private static List<UniformValue> lensFlareConfigDefaults() {
        return List.of(
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(6.0F),
                new UniformValue.FloatUniform(3.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(1.0F),
                new UniformValue.FloatUniform(0.0F),
                new UniformValue.FloatUniform(0.0F));
    }

    /**
     * Every write passes the byte size this code reserves for the block name, so
     * PostProcessingSupport can size the buffer.
     */
    private static void writeUniform(PostPass pass, String uniformName, UniformWriter writer) {
        PostProcessingSupport.writeUniform(pass, uniformName, requiredUniformBufferSize(uniformName, 0L), writer::write);
    }

    /**
     * Byte sizes per block name, e.g. ExperimentalConfig 35 × 48 = 1680. Unknown names return the
     * fallback, which is 0 from writeUniform.
     */
    private static long requiredUniformBufferSize(String uniformName, long fallbackSize) {
        if ("ExperimentalConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 35L * 48L);
        }
        if ("GodRayGlobals".equals(uniformName)) {
            return Math.max(fallbackSize, 4L * 16L);
        }
        if ("LensFlareConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 10L * 16L);
        }
        if ("GroundFogConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 5L * 16L);
        }
        if ("AfterimageCompositeConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 5L * 16L);
        }
        if ("SkyVolumetricConfig".equals(uniformName)) {
            return Math.max(fallbackSize, 7L * 16L);
        }
        if ("SkyVolumetricCamera".equals(uniformName)) {
            return Math.max(fallbackSize, 18L * 16L + 4L * 16L);
        }
        if ("SkyVolumetricFarShadow".equals(uniformName)) {
            return Math.max(fallbackSize, 6L * 16L);
        }
        return fallbackSize;
    }

    /**
     * Created on first use and shared by every chain load; closed only in shutdown.
     */
    private static ProjectionMatrixBuffer projectionBuffer() {
        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("shine_experimental_post");
        }
        return projectionBuffer;
    }

    /**
     * Packs the current eased palette into 0xRRGGBB ints. Example: (1.0, 0.5, 0.0) gives 255, 128,
     * 0, which is 0xFF8000. The result is empty when no palette is ready.
     */
    public static int[] adaptivePalettePreview() {
        if (!adaptivePaletteReady || adaptivePaletteColorCount <= 0) {
            return new int[0];
        }

        int[] preview = new int[adaptivePaletteColorCount];
        for (int i = 0; i < adaptivePaletteColorCount; i++) {
            int r = Math.round(clamp(adaptivePaletteCurrent[i][0], 0.0F, 1.0F) * 255.0F);
            int g = Math.round(clamp(adaptivePaletteCurrent[i][1], 0.0F, 1.0F) * 255.0F);
            int b = Math.round(clamp(adaptivePaletteCurrent[i][2], 0.0F, 1.0F) * 255.0F);
            preview[i] = (r << 16) | (g << 8) | b;
        }
        return preview;
    }

    /**
     * Darkness is 1 minus the brightness at the camera's eye, eased over time. Without a camera
     * entity the last darkness is kept and the world border reads 0.
     */
    private static VignetteRuntime updateVignetteRuntime(Minecraft minecraft, ExperimentalConfig config, float delta) {
        if (!config.vignetteEnabled || minecraft.level == null) {
            resetVignetteRuntimeState();
            return VignetteRuntime.inactive();
        }

        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }

        if (camera == null) {
            return new VignetteRuntime(vignetteCurrentDarkness, 0.0F);
        }

        BlockPos eyePos = BlockPos.containing(camera.getX(), camera.getEyeY(), camera.getZ());
        // Raw light at the eye block, converted through the dimension's brightness curve, so
        // dimensions with ambient light read brighter.
        int rawLight = camera.level().getMaxLocalRawBrightness(eyePos);
        float lightLevel = Lightmap.getBrightness(camera.level().dimensionType(), rawLight);
        float targetDarkness = 1.0F - lightLevel;
        targetDarkness = Mth.clamp(targetDarkness, 0.0F, 1.0F);

        // The first frame snaps to the target so entering a world does not fade in from zero.
        if (!vignetteDarknessCaptured) {
            vignetteCurrentDarkness = targetDarkness;
            vignetteDarknessCaptured = true;
        }
        else {
            // Exponential smoothing towards the target darkness, scaled by elapsed ticks.
            float shift = 1.0F;
            // Example: 1 tick gives 1 − 0.99 = 0.01, and 20 ticks give 1 − 0.99^20 ≈ 0.18, so the
            // easing depends on elapsed time rather than on frame count.
            shift -= (float) Math.pow(0.99D, Math.max(delta, 0.0F));
            vignetteCurrentDarkness += (targetDarkness - vignetteCurrentDarkness) * shift;
        }

        float worldBorder = config.vignettePreserveWorldBorder ? computeWorldBorderVignette(minecraft.level.getWorldBorder(), camera) : 0.0F;
        return new VignetteRuntime(Mth.clamp(vignetteCurrentDarkness, 0.0F, 1.0F), worldBorder);
    }

    /**
     * The warning distance is the larger of the border's warning blocks and the distance the
     * border moves within its warning time, capped by its remaining size change. Strength rises
     * linearly inside it. Example: warning 5 blocks at distance 2 gives 0.6.
     */
    private static float computeWorldBorderVignette(WorldBorder border, Entity camera) {
        double distance = border.getDistanceToBorder(camera);
        double warning = Math.max(border.getWarningBlocks(), Math.min(border.getLerpSpeed() * border.getWarningTime(), Math.abs(border.getLerpTarget() - border.getSize())));
        if (warning <= 1.0E-4D || distance >= warning) {
            return 0.0F;
        }

        return Mth.clamp((float) (1.0D - distance / warning), 0.0F, 1.0F);
    }

    /**
     * Darkness returns to 0 and the next frame snaps to its target again.
     */
    private static void resetVignetteRuntimeState() {
        vignetteCurrentDarkness = 0.0F;
        vignetteDarknessCaptured = false;
    }

    /**
     * Applies any finished analysis, starts a new analysis when a readback is ready and none is
     * running, and eases the current colours toward their targets.
     */
    private static AdaptivePaletteRuntime updateAdaptivePaletteRuntime(ExperimentalConfig config, DimensionParams dimensionParams, float deltaSeconds) {
        // The pending result is taken and cleared at once, so it is applied at most once.
        AdaptivePaletteAnalysisResult result = adaptivePalettePendingAnalysis;
        if (result != null) {
            adaptivePalettePendingAnalysis = null;
            // Results from an older readback generation are discarded.
            if (result.generation() == adaptivePaletteReadbackGeneration && result.colors().length > 0) {
                applyAdaptivePaletteAnalysis(result.colors(), result.colorCount(), result.stability());
            }
        }

        // Configured count clamped to 2..32. A changed count drops the ready palette, so the next
        // analysis snaps instead of matching colours between lists of different lengths.
        int colorCount = clampInt(config.adaptivePaletteColors, 2, Math.min(32, 32));
        if (adaptivePaletteReady && adaptivePaletteColorCount != colorCount) {
            adaptivePaletteReady = false;
            adaptivePaletteColorCount = 0;
        }

        // Only one analysis runs at a time. A ready slot waits until the running analysis
        // finishes.
        if (config.adaptivePaletteEnabled && !adaptivePaletteAnalysisInFlight && hasReadyAdaptivePaletteReadback()) {
            // Analysis applies the same saturation, warmth, vibrance, contrast, lift and gain as
            // the grading pass, so the palette is built from graded colours.
            float saturation = (float) config.saturation;
            float warmth = (float) config.warmth;
            if (config.useDimensionTweaks) {
                saturation *= dimensionParams.saturationMultiplier;
                warmth += dimensionParams.warmthOffset;
            }
            consumeAdaptivePaletteReadback(colorCount, (float) config.adaptivePaletteStability, saturation,
                    (float) config.vibrance, (float) config.contrast, warmth, (float) config.lift, (float) config.gain);
        }

        if (adaptivePaletteReady) {
            float speed = clamp((float) config.adaptivePaletteAdaptSpeed, 0.25F, 10.0F);
            // blend = 1 − e^(−speed × dt). Example: speed 2 and 0.05 s give 1 − e^(−0.1) ≈ 0.095
            // per frame.
            float blend = clamp(1.0F - (float) Math.exp(-speed * Math.max(0.0F, deltaSeconds)), 0.0F, 1.0F);
            for (int i = 0; i < adaptivePaletteColorCount; i++) {
                for (int c = 0; c < 3; c++) {
                    adaptivePaletteCurrent[i][c] += (adaptivePaletteTarget[i][c] - adaptivePaletteCurrent[i][c]) * blend;
                }
            }
        }

        return new AdaptivePaletteRuntime(config.adaptivePaletteEnabled && adaptivePaletteReady, colorCount, adaptivePaletteCurrent);
    }

    /**
     * Builds the two readback slots used as a ring.
     */
    private static AdaptivePaletteReadbackSlot[] createAdaptivePaletteReadbackSlots() {
        AdaptivePaletteReadbackSlot[] slots = new AdaptivePaletteReadbackSlot[2];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new AdaptivePaletteReadbackSlot();
        }
        return slots;
    }

    private static boolean hasReadyAdaptivePaletteReadback() {
        return findReadyAdaptivePaletteReadbackSlot() >= 0;
    }

    /**
     * Searching from the next-slot index makes the slots take turns.
     */
    private static int findReadyAdaptivePaletteReadbackSlot() {
        for (int offset = 0; offset < 2; offset++) {
            int index = (adaptivePaletteNextReadbackSlot + offset) % 2;
            if (ADAPTIVE_PALETTE_READBACKS[index].ready) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Free means neither waiting for a copy nor holding unread data.
     */
    private static int findAvailableAdaptivePaletteReadbackSlot() {
        for (int offset = 0; offset < 2; offset++) {
            int index = (adaptivePaletteNextReadbackSlot + offset) % 2;
            AdaptivePaletteReadbackSlot slot = ADAPTIVE_PALETTE_READBACKS[index];
            if (!slot.pending && !slot.ready) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns null when palette sampling is off, locked with a palette ready, rate-limited, or
     * both slots are busy.
     */
    private static AdaptivePaletteReadbackRequest prepareAdaptivePaletteReadback(ExperimentalConfig config) {
        if (!config.adaptivePaletteEnabled || (config.adaptivePaletteLocked && adaptivePaletteReady)) {
            return null;
        }

        long now = System.nanoTime();
        // The rate is clamped to 1..20 per second. Example: 4 per second gives 250 ms between
        // requests.
        double updateRate = Mth.clamp(config.adaptivePaletteUpdateRate, 1.0D, 20.0D);
        long intervalNanos = Math.max(1L, Math.round(1.0E9D / updateRate));
        if (adaptivePaletteLastRequestNanos != 0L && now - adaptivePaletteLastRequestNanos < intervalNanos) {
            return null;
        }

        int slotIndex = findAvailableAdaptivePaletteReadbackSlot();
        if (slotIndex < 0) {
            return null;
        }
        return new AdaptivePaletteReadbackRequest(slotIndex, now);
    }

    /**
     * Starts an asynchronous copy of the palette sample into the slot's buffer. Success records
     * the request time and advances the ring; failure leaves the slot free and logs once.
     */
    private static void submitAdaptivePaletteReadback(PostChain chain, AdaptivePaletteReadbackRequest request) {
        if (request == null) {
            return;
        }

        RenderTarget target = (RenderTarget) ((PostChainAccessor) chain).bloom$getPersistentTargets().get(ADAPTIVE_PALETTE_SAMPLE_TARGET_ID);
        // Without the sample target there is nothing to copy. The request time is not recorded, so
        // the next frame may try again.
        if (target == null || target.width <= 0 || target.height <= 0 || target.getColorTexture() == null) {
            return;
        }

        int slotIndex = request.slotIndex();
        if (slotIndex < 0 || slotIndex >= ADAPTIVE_PALETTE_READBACKS.length) {
            return;
        }

        AdaptivePaletteReadbackSlot slot = ADAPTIVE_PALETTE_READBACKS[slotIndex];
        if (slot.pending || slot.ready) {
            return;
        }

        // Example: a 64×36 sample needs 64 × 36 × 4 = 9216 bytes.
        long requiredBytes = (long) target.width * target.height * 4L;
        try {
            // The buffer is reused unless it is missing, closed or too small, so a larger sample
            // after a resize reallocates it.
            if (slot.buffer == null || slot.buffer.isClosed() || slot.buffer.size() < requiredBytes) {
                if (slot.buffer != null && !slot.buffer.isClosed()) {
                    slot.buffer.close();
                }
                slot.buffer = RenderSystem.getDevice().createBuffer(() -> "Shine adaptive palette readback " + slotIndex, 13, requiredBytes);
            }

            // The token and the generation are captured for the callback. A later request or reset
            // changes them, so an old callback cannot mark the slot ready.
            long token = ++adaptivePaletteReadbackRequestSerial;
            slot.requestToken = token;
            slot.width = target.width;
            slot.height = target.height;
            slot.pending = true;
            slot.ready = false;
            int generation = adaptivePaletteReadbackGeneration;
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(target.getColorTexture(), slot.buffer, 0L, () -> {
                // A newer request on this slot supersedes this callback.
                if (slot.requestToken != token) {
                    return;
                }
                slot.pending = false;
                // A callback that finishes after a reset clears pending but does not mark the slot
                // ready.
                if (generation == adaptivePaletteReadbackGeneration) {
                    slot.ready = true;
                }
            }, 0);

            // The timing and ring advance only on success, so a failed submit is retried on the
            // next frame.
            adaptivePaletteLastRequestNanos = request.requestNanos();
            adaptivePaletteNextReadbackSlot = (slotIndex + 1) % 2;
            warnedAdaptivePaletteReadbackFailure = false;
        }
        catch (RuntimeException e) {
            // A fresh token invalidates any callback from the failed attempt.
            slot.requestToken = ++adaptivePaletteReadbackRequestSerial;
            slot.pending = false;
            slot.ready = false;
            if (!warnedAdaptivePaletteReadbackFailure) {
                BloomMod.LOGGER.warn("Shine could not sample the scene for its adaptive palette.", e);
                warnedAdaptivePaletteReadbackFailure = true;
            }
        }
    }

    /**
     * Copies a ready slot's pixels to the CPU and schedules palette analysis on the common pool.
     * The result comes back through adaptivePalettePendingAnalysis on a later frame.
     */
    private static void consumeAdaptivePaletteReadback(int colorCount, float stability, float saturation,
            float vibrance, float contrast, float warmth, float lift, float gain) {
        int slotIndex = findReadyAdaptivePaletteReadbackSlot();
        if (slotIndex < 0) {
            return;
        }

        AdaptivePaletteReadbackSlot slot = ADAPTIVE_PALETTE_READBACKS[slotIndex];
        // Ready is cleared before mapping, so the slot becomes free again even if mapping fails.
        slot.ready = false;
        if (slot.buffer == null || slot.buffer.isClosed()) {
            return;
        }

        try (GpuBufferSlice.MappedView view = slot.buffer.slice().map(true, false)) {
            ByteBuffer data = view.data();
            data.rewind();
            // Reads no more than the recorded sample size and no more than the mapped data holds.
            int byteCount = Math.min(data.remaining(), Math.max(0, slot.width * slot.height * 4));
            if (slot.cpuPixels.length < byteCount) {
                slot.cpuPixels = new byte[byteCount];
            }
            data.get(slot.cpuPixels, 0, byteCount);

            // The worker reads slot.cpuPixels without copying. This is safe only because no
            // further consume starts while adaptivePaletteAnalysisInFlight is set.
            byte[] pixels = slot.cpuPixels;
            int width = slot.width;
            int height = slot.height;
            int generation = adaptivePaletteReadbackGeneration;
            adaptivePaletteAnalysisInFlight = true;
            adaptivePaletteAnalysisGeneration = generation;
            // The palette is analyzed off the render thread; the result is picked up on a later frame.
            CompletableFuture.supplyAsync(() -> analyzeAdaptivePalette(pixels, byteCount, width, height, colorCount,
                    saturation, vibrance, contrast, warmth, lift, gain)).whenComplete((analyzed, error) -> {
                // adaptivePaletteAnalysisGeneration only changes when an analysis starts, or on
                // reset while none runs. A matching callback is therefore always the latest
                // analysis, and it clears the in-flight flag even after a reset.
                if (adaptivePaletteAnalysisGeneration != generation) {
                    return;
                }
                adaptivePaletteAnalysisInFlight = false;
                if (error != null) {
                    if (!warnedAdaptivePaletteReadbackFailure) {
                        BloomMod.LOGGER.warn("Shine could not analyze its adaptive palette scene sample.", error);
                        warnedAdaptivePaletteReadbackFailure = true;
                    }
                    return;
                }
                // After a reset the readback generation differs, so the result is dropped even
                // though the analysis finished.
                if (generation == adaptivePaletteReadbackGeneration) {
                    adaptivePalettePendingAnalysis = new AdaptivePaletteAnalysisResult(analyzed, colorCount, stability, generation);
                }
            });
            warnedAdaptivePaletteReadbackFailure = false;
        }
        catch (RuntimeException e) {
            // A read failure clears the in-flight flag, so a later readback can be consumed.
            adaptivePaletteAnalysisInFlight = false;
            if (!warnedAdaptivePaletteReadbackFailure) {
                BloomMod.LOGGER.warn("Shine could not read its adaptive palette scene sample.", e);
                warnedAdaptivePaletteReadbackFailure = true;
            }
        }
    }

    /**
     * Invalidates pending copies and results and clears the palette, but keeps the GPU buffers for
     * reuse. The generation bump makes in-flight callbacks and analyses ignore their results.
     */
    private static void resetAdaptivePaletteRuntimeState() {
        adaptivePaletteReadbackGeneration++;
        for (AdaptivePaletteReadbackSlot slot : ADAPTIVE_PALETTE_READBACKS) {
            slot.requestToken = ++adaptivePaletteReadbackRequestSerial;
            slot.pending = false;
            slot.ready = false;
        }
        adaptivePaletteNextReadbackSlot = 0;
        // While an analysis runs, its generation is kept so its callback still matches and clears
        // the in-flight flag.
        if (!adaptivePaletteAnalysisInFlight) {
            adaptivePaletteAnalysisGeneration = -1;
        }
        adaptivePalettePendingAnalysis = null;
        adaptivePaletteLastRequestNanos = 0L;
        adaptivePaletteReady = false;
        adaptivePaletteColorCount = 0;

        for (int i = 0; i < 32; i++) {
            Arrays.fill(adaptivePaletteCurrent[i], 0.0F);
            Arrays.fill(adaptivePaletteTarget[i], 0.0F);
        }
    }

    /**
     * Like the reset, but it also closes the GPU buffers and drops the CPU copies; it is used when
     * resources are released or on shutdown.
     */
    private static void closeAdaptivePaletteReadbackBuffer() {
        adaptivePaletteReadbackGeneration++;
        if (!adaptivePaletteAnalysisInFlight) {
            adaptivePaletteAnalysisGeneration = -1;
        }
        adaptivePalettePendingAnalysis = null;
        for (AdaptivePaletteReadbackSlot slot : ADAPTIVE_PALETTE_READBACKS) {
            slot.requestToken = ++adaptivePaletteReadbackRequestSerial;
            slot.pending = false;
            slot.ready = false;
            if (slot.buffer != null) {
                slot.buffer.close();
                slot.buffer = null;
            }
            slot.cpuPixels = EMPTY_BYTES;
        }
        adaptivePaletteNextReadbackSlot = 0;
    }

    /**
     * Distance from the camera to the crosshair hit, limited to the far plane. 0 means no usable
     * target: a miss, no hit result or a hit closer than 0.05.
     */
    private static float resolveDepthOfFieldHitFocusDistance(Minecraft client, float farPlaneDistance) {
        if (client == null || client.hitResult == null || client.hitResult.getType() == HitResult.Type.MISS || client.gameRenderer == null) {
            return 0.0F;
        }

        Vec3 hitPoint = client.hitResult.getLocation();
        Vec3 cameraPosition = client.gameRenderer.mainCamera().position();
        double distance = hitPoint.distanceTo(cameraPosition);
        if (!Double.isFinite(distance) || distance <= 0.05F) {
            return 0.0F;
        }
        return (float) Math.max(0.05F, Math.min(farPlaneDistance, distance));
    }

    /**
     * Far plane in blocks, taken from the level render state when it is valid. The fallback is
     * render distance × 64 blocks, at least 32. Example: 12 gives 768.
     */
    private static float currentCameraFarPlane(Minecraft client) {
        float fallback = client != null && client.options != null
                ? Math.max(32.0F, client.options.getEffectiveRenderDistance() * 64.0F)
                : 1024.0F;
        GameRenderState renderState = client != null && client.gameRenderer != null
                ? client.gameRenderer.gameRenderState()
                : null;
        if (renderState == null || renderState.levelRenderState == null || renderState.levelRenderState.cameraRenderState == null) {
            return fallback;
        }
        float depthFar = renderState.levelRenderState.cameraRenderState.depthFar;
        return Float.isFinite(depthFar) && depthFar > 0.05F ? Math.max(32.0F, depthFar) : fallback;
    }

    /**
     * Returns how far the lagging fog top is from where it should be. The fog then appears to
     * follow vertical camera moves with a delay. Example: delay 1 s and 1 tick give alpha 1 −
     * e^(−0.05) ≈ 0.049, so after a 10-block rise the first frame's offset is about 9.5.
     */
    private static float updateGroundFogHeightLag(
            Minecraft client,
            BiomeVisualRuntimeProfile biomeVisualProfile,
            float deltaTicks
    ) {
        // With ground fog off or no usable camera, the state resets and the offset is 0.
        if (client == null
                || client.gameRenderer == null
                || biomeVisualProfile == null
                || biomeVisualProfile.groundFogEnabled <= 0.0001F) {
            resetGroundFogHeightRuntimeState();
            return 0.0F;
        }

        double cameraY = client.gameRenderer.mainCamera().position().y;
        if (!Double.isFinite(cameraY)) {
            resetGroundFogHeightRuntimeState();
            return 0.0F;
        }

        float groundFogBelowCamera = Math.max(0.0F, biomeVisualProfile.groundFogVerticalOffset);
        double targetLayerTopY = cameraY - groundFogBelowCamera;
        if (!Double.isFinite(targetLayerTopY)) {
            resetGroundFogHeightRuntimeState();
            return 0.0F;
        }

        float followDelaySeconds = Math.max(0.0F, biomeVisualProfile.groundFogHeightFollowDelay);
        // A zero delay follows the camera exactly, with no offset.
        if (followDelaySeconds <= 0.0001F) {
            groundFogLayerTopY = targetLayerTopY;
            groundFogHeightCaptured = true;
            return 0.0F;
        }

        // The first frame, or a jump above 96 blocks (teleport, respawn), snaps the layer instead
        // of easing.
        if (!groundFogHeightCaptured
                || !Double.isFinite(groundFogLayerTopY)
                || Math.abs(targetLayerTopY - groundFogLayerTopY) > 96.0D) {
            groundFogLayerTopY = targetLayerTopY;
            groundFogHeightCaptured = true;
            return 0.0F;
        }

        // Ticks are clamped to 0..10, so a long stall moves the layer at most half a second's
        // worth.
        float safeDeltaTicks = Mth.clamp(deltaTicks, 0.0F, 10.0F);
        double deltaSeconds = safeDeltaTicks / 20.0D;
        double alphaValue = deltaSeconds <= 0.0D
                ? 0.0D
                : 1.0D - Math.exp(-deltaSeconds / Math.max(followDelaySeconds, 0.0001F));
        float alpha = Mth.clamp((float) alphaValue, 0.0F, 1.0F);
        groundFogLayerTopY += (targetLayerTopY - groundFogLayerTopY) * alpha;

        // The offset is clamped to ±128 blocks.
        return Mth.clamp((float) (cameraY - groundFogBelowCamera - groundFogLayerTopY), -128.0F, 128.0F);
    }

    private static void resetGroundFogHeightRuntimeState() {
        groundFogLayerTopY = 0.0D;
        groundFogHeightCaptured = false;
    }

    /**
     * Depth of field is active when autofocus is off, when it blurs without a target, or when a
     * target exists. The fade ramps toward 1 or 0, and state resets once it has fully faded out.
     */
    private static DepthOfFieldRuntime updateDepthOfFieldRuntime(
            ExperimentalConfig config,
            float focusTargetDistance,
            float deltaTicks
    ) {
        boolean hasTarget = focusTargetDistance > 0.05F && Float.isFinite(focusTargetDistance);
        boolean active = !config.depthOfFieldAutoFocus || config.depthOfFieldBlurWithoutTarget || hasTarget;

        // The focus distance only moves while autofocus has a target; without one it holds its
        // last value.
        if (config.depthOfFieldAutoFocus && hasTarget) {
            updateDepthOfFieldFocusDistance(focusTargetDistance, deltaTicks);
        }

        float target = active ? 1.0F : 0.0F;
        depthOfFieldCurrentFade = approachDepthOfFieldFade(depthOfFieldCurrentFade, target, (float) config.depthOfFieldFadeTicks, deltaTicks);

        if (!active && depthOfFieldCurrentFade <= 0.0F) {
            resetDepthOfFieldRuntimeState();
            return DepthOfFieldRuntime.inactive();
        }

        // Manual focus sends 0 here; the shader then uses the configured focus distance sent in
        // the same block.
        float focusDistance = config.depthOfFieldAutoFocus && depthOfFieldFocusCaptured
                ? depthOfFieldCurrentFocusDistance
                : 0.0F;
        return new DepthOfFieldRuntime(focusDistance, depthOfFieldCurrentFade);
    }

    /**
     * Returns the eased focus distance. The first valid target snaps, later ones ease with alpha =
     * ticks × 0.18 clamped to 0.04..1. Example: 1 tick gives 0.18, and 0.1 tick gives the 0.04
     * floor.
     */
    private static float updateDepthOfFieldFocusDistance(float targetDistance, float deltaTicks) {
        if (targetDistance <= 0.0F || !Float.isFinite(targetDistance)) {
            return depthOfFieldFocusCaptured ? depthOfFieldCurrentFocusDistance : 0.0F;
        }
        if (!depthOfFieldFocusCaptured) {
            depthOfFieldCurrentFocusDistance = targetDistance;
            depthOfFieldFocusCaptured = true;
            return targetDistance;
        }

        float alpha = Mth.clamp(Math.max(deltaTicks, 0.0F) * 0.18F, 0.04F, 1.0F);
        depthOfFieldCurrentFocusDistance += (targetDistance - depthOfFieldCurrentFocusDistance) * alpha;
        return depthOfFieldCurrentFocusDistance;
    }

    /**
     * Linear ramp of 1 / fadeTicks per tick, never overshooting the target. Example: 10 fade ticks
     * and 1 tick per frame take 10 frames to reach 1. fadeTicks ≤ 0 jumps straight to the target.
     */
    private static float approachDepthOfFieldFade(float current, float target, float fadeTicks, float deltaTicks) {
        if (fadeTicks <= 0.0F) {
            return target;
        }
        float step = Math.max(deltaTicks, 0.0F) / Math.max(fadeTicks, 0.0001F);
        if (current < target) {
            return Mth.clamp(current + step, 0.0F, target);
        }
        if (current > target) {
            return Mth.clamp(current - step, target, 1.0F);
        }
        return current;
    }

    private static void resetDepthOfFieldRuntimeState() {
        depthOfFieldCurrentFocusDistance = 0.0F;
        depthOfFieldCurrentFade = 0.0F;
        depthOfFieldFocusCaptured = false;
    }

    /**
     * Builds a palette of colorCount colours, sorted from dark to light. Pixels are graded, binned
     * into a 15-bit histogram and split by median cut, then refined with three k-means passes. The
     * result is empty when no pixel is opaque enough.
     */
    private static synchronized float[][] analyzeAdaptivePalette(
            byte[] pixels,
            int pixelCount,
            int sampleW,
            int sampleH,
            int colorCount,
            float saturation,
            float vibrance,
            float contrast,
            float warmth,
            float lift,
            float gain
    ) {
        AdaptivePaletteWorkspace workspace = ADAPTIVE_PALETTE_WORKSPACE;
        final int[] histogramCounts = workspace.counts;
        final int[] histogramRed = workspace.red;
        final int[] histogramGreen = workspace.green;
        final int[] histogramBlue = workspace.blue;
        Arrays.fill(histogramCounts, 0);
        Arrays.fill(histogramRed, 0);
        Arrays.fill(histogramGreen, 0);
        Arrays.fill(histogramBlue, 0);

        // Uses the smaller of the sample area and the bytes actually read, so a short buffer never
        // indexes past its end.
        int usablePixels = Math.min(Math.max(0, sampleW * sampleH), Math.min(pixels.length, pixelCount) / 4);
        for (int pixel = 0; pixel < usablePixels; pixel++) {
            int idx = pixel * 4;
            int a = pixels[idx + 3] & 0xFF;
            // Pixels with alpha below 8 are skipped.
            if (a < 8) {
                continue;
            }

            float r = (pixels[idx] & 0xFF) / 255.0F;
            float g = (pixels[idx + 1] & 0xFF) / 255.0F;
            float b = (pixels[idx + 2] & 0xFF) / 255.0F;

            // Warmth pushes red up and blue down. Example: warmth 0.5 maps r to r × 1.08 + 0.0175,
            // g to g + 0.005 and b to b × 0.94 − 0.01.
            r = r * (1.0F + warmth * 0.16F) + warmth * 0.035F;
            g += warmth * 0.010F;
            b = b * (1.0F - warmth * 0.12F) - warmth * 0.02F;

            float sourceMax = Math.max(r, Math.max(g, b));
            float sourceMin = Math.min(r, Math.min(g, b));
            float sourceChroma = sourceMax - sourceMin;
            float sourceLuma = r * 0.2126F + g * 0.7152F + b * 0.0722F;
            // Vibrance is reduced for colours that are already saturated; chroma of 0.5 or more
            // gets none.
            float vibranceAmount = vibrance * (1.0F - clamp(sourceChroma * 2.0F, 0.0F, 1.0F));
            r = sourceLuma + (r - sourceLuma) * (1.0F + vibranceAmount);
            g = sourceLuma + (g - sourceLuma) * (1.0F + vibranceAmount);
            b = sourceLuma + (b - sourceLuma) * (1.0F + vibranceAmount);

            float luma = r * 0.2126F + g * 0.7152F + b * 0.0722F;
            r = luma + (r - luma) * saturation;
            g = luma + (g - luma) * saturation;
            b = luma + (b - luma) * saturation;

            // Contrast pivots around 0.5, then lift is added and gain multiplies.
            r = ((r - 0.5F) * contrast + 0.5F + lift) * gain;
            g = ((g - 0.5F) * contrast + 0.5F + lift) * gain;
            b = ((b - 0.5F) * contrast + 0.5F + lift) * gain;

            int rr = Math.round(clamp(r, 0.0F, 1.0F) * 255.0F);
            int gg = Math.round(clamp(g, 0.0F, 1.0F) * 255.0F);
            int bb = Math.round(clamp(b, 0.0F, 1.0F) * 255.0F);
            // 5 bits per channel, 32768 buckets
            int bucket = ((rr >> 3) << 10) | ((gg >> 3) << 5) | (bb >> 3);
            histogramCounts[bucket]++;
            histogramRed[bucket] += rr;
            histogramGreen[bucket] += gg;
            histogramBlue[bucket] += bb;
        }

        List<AdaptivePalettePoint> colors = new ArrayList<>();
        for (int bucket = 0; bucket < 32768; bucket++) {
            int count = histogramCounts[bucket];
            if (count <= 0) {
                continue;
            }
            // The average colour of each occupied bucket becomes one weighted point in 0..1.
            float inv = 1.0F / (255.0F * count);
            colors.add(new AdaptivePalettePoint(
                    histogramRed[bucket] * inv,
                    histogramGreen[bucket] * inv,
                    histogramBlue[bucket] * inv,
                    count
            ));
        }

        if (colors.isEmpty()) {
            // A zero-length result is ignored by updateAdaptivePaletteRuntime's length check.
            return new float[0][0];
        }

        // Median cut: the box with the highest split score is split repeatedly until there are
        // colorCount boxes or no box can be split.
        List<AdaptivePaletteBox> boxes = new ArrayList<>();
        boxes.add(new AdaptivePaletteBox(colors));
        while (boxes.size() < colorCount) {
            int bestIndex = -1;
            float bestScore = -1.0F;
            for (int i = 0; i < boxes.size(); i++) {
                float score = boxes.get(i).splitScore();
                if (score > bestScore) {
                    bestScore = score;
                    bestIndex = i;
                }
            }
            if (bestIndex < 0 || bestScore < 0.0F) {
                break;
            }
            AdaptivePaletteBox[] split = boxes.remove(bestIndex).split();
            if (split == null) {
                break;
            }
            boxes.add(split[0]);
            boxes.add(split[1]);
        }

        // When there are fewer occupied buckets than requested colours, fewer boxes exist;
        // refinement works on those, and the remaining slots copy the last refined colour.
        int actual = Math.min(colorCount, boxes.size());
        float[][] palette = new float[colorCount][3];
        for (int i = 0; i < actual; i++) {
            float[] mean = boxes.get(i).mean();
            System.arraycopy(mean, 0, palette[i], 0, 3);
        }
        refineAdaptivePalette(colors, palette, actual);
        for (int i = actual; i < colorCount; i++) {
            System.arraycopy(palette[Math.max(0, actual - 1)], 0, palette[i], 0, 3);
        }
        // Ascending luma order, padded entries included, gives a stable dark-to-light palette for
        // matching and for the shader.
        Arrays.sort(palette, (a, b) -> Float.compare(adaptivePaletteLuma(a), adaptivePaletteLuma(b)));
        return palette;
    }

    /**
     * One histogram bucket: its mean colour in 0..1 and its pixel count as weight.
     */
    private record AdaptivePalettePoint(float red, float green, float blue, int weight) {
        // 0 = red, 1 = green, anything else = blue.
        private float channel(int channel) {
            // Channel index as used by the box code.
            switch (channel) {
                case 0:
                    return red;
                case 1:
                    return green;
                default:
                    return blue;
            }
        }
    }

    /**
     * Three k-means passes: each point goes to its nearest colour under the weighted distance,
     * then each colour moves to the weighted mean of its points. A colour that attracts no points
     * keeps its previous value.
     */
    private static void refineAdaptivePalette(List<AdaptivePalettePoint> colors, float[][] palette, int actual) {
        if (actual <= 0) {
            return;
        }
        for (int pass = 0; pass < 3; pass++) {
            double[][] sums = new double[actual][3];
            int[] weights = new int[actual];
            for (AdaptivePalettePoint color : colors) {
                int best = 0;
                float bestDistance = Float.POSITIVE_INFINITY;
                for (int i = 0; i < actual; i++) {
                    float distance = adaptivePaletteDistance(color.red(), color.green(), color.blue(), palette[i]);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
                weights[best] += color.weight();
                sums[best][0] += color.red() * color.weight();
                sums[best][1] += color.green() * color.weight();
                sums[best][2] += color.blue() * color.weight();
            }
            for (int i = 0; i < actual; i++) {
                if (weights[i] <= 0) {
                    continue;
                }
                palette[i][0] = (float) (sums[i][0] / weights[i]);
                palette[i][1] = (float) (sums[i][1] / weights[i]);
                palette[i][2] = (float) (sums[i][2] / weights[i]);
            }
        }
    }

    /**
     * Folds a new palette into the targets. The first palette, or a new count, snaps both current
     * and target. Otherwise each target, in order, takes the nearest unused new colour and keeps
     * stability × 0.72 of its old value. Example: stability 0.5 gives mix 0.36, so 0.2 and 0.6
     * give 0.456.
     */
    private static void applyAdaptivePaletteAnalysis(float[][] palette, int actual, float stability) {
        float targetMix = clamp(stability, 0.0F, 1.0F) * 0.72F;
        if (!adaptivePaletteReady || adaptivePaletteColorCount != actual) {
            for (int i = 0; i < actual; i++) {
                System.arraycopy(palette[i], 0, adaptivePaletteTarget[i], 0, 3);
                System.arraycopy(palette[i], 0, adaptivePaletteCurrent[i], 0, 3);
            }
            adaptivePaletteColorCount = actual;
            adaptivePaletteReady = true;
            return;
        }

        boolean[] used = new boolean[actual];
        for (int target = 0; target < actual; target++) {
            int matchIndex = -1;
            float bestDistance = Float.POSITIVE_INFINITY;
            for (int source = 0; source < actual; source++) {
                if (used[source]) {
                    continue;
                }
                float distance = adaptivePaletteDistance(
                        adaptivePaletteTarget[target][0],
                        adaptivePaletteTarget[target][1],
                        adaptivePaletteTarget[target][2],
                        palette[source]
                );
                if (distance < bestDistance) {
                    bestDistance = distance;
                    matchIndex = source;
                }
            }
            // With equal lengths an unused match always exists; the fallback keeps the index valid
            // anyway.
            if (matchIndex < 0) {
                matchIndex = target;
            }
            used[matchIndex] = true;
            for (int c = 0; c < 3; c++) {
                adaptivePaletteTarget[target][c] = adaptivePaletteTarget[target][c] * targetMix + palette[matchIndex][c] * (1.0F - targetMix);
            }
        }
    }

    /**
     * Squared colour difference with green weighted most and blue least, plus a luma-difference
     * term. Example: a pure red difference of 1 gives 1 + 0.299² × 0.85 ≈ 1.076.
     */
    private static float adaptivePaletteDistance(float r, float g, float b, float[] other) {
        float dr = r - other[0];
        float dg = g - other[1];
        float db = b - other[2];
        float luma = dr * 0.299F + dg * 0.587F + db * 0.114F;
        return dr * dr + dg * dg * 1.45F + db * db * 0.72F + luma * luma * 0.85F;
    }

    /**
     * Luma with the Rec. 601 weights, used to sort the palette.
     */
    private static float adaptivePaletteLuma(float[] color) {
        return color[0] * 0.299F + color[1] * 0.587F + color[2] * 0.114F;
    }

    /**
     * Blur vector from the yaw and pitch change since last frame, eased over time. The first frame
     * only records the camera, and missing or non-finite camera data resets everything.
     */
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
        if (!motionBlurCameraCaptured) {
            motionBlurLastCameraPosition = currentPosition;
            motionBlurLastYaw = currentYaw;
            motionBlurLastPitch = currentPitch;
            motionBlurCameraCaptured = true;
            return MotionBlurRuntime.inactive();
        }

        // A large jump (teleport, respawn) resets the blur instead of smearing across it
        final double cameraDelta = motionBlurLastCameraPosition == null ? 0.0 : currentPosition.distanceTo(motionBlurLastCameraPosition);
        // A camera move over 12 blocks in one frame restarts from zero blur.
        if (!Double.isFinite(cameraDelta) || cameraDelta > 12.0) {
            motionBlurLastCameraPosition = currentPosition;
            motionBlurLastYaw = currentYaw;
            motionBlurLastPitch = currentPitch;
            motionBlurCurrentX = 0.0f;
            motionBlurCurrentY = 0.0f;
            return MotionBlurRuntime.inactive();
        }

        final float cameraScale = (float) config.motionBlurCameraScale;
        // Example: a 10° yaw change at scale 1 gives −10 × 0.05 = −0.5, and a 5° pitch change
        // gives 0.3; both are clamped to ±1.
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
        // alpha = ticks × 0.5 clamped to 0.14..1, so 1 tick moves halfway to the target.
        final float alpha = Mth.clamp(Math.max(deltaTicks, 0.0f) * 0.5f, 0.14f, 1.0f);
        motionBlurCurrentX += (targetX - motionBlurCurrentX) * alpha;
        motionBlurCurrentY += (targetY - motionBlurCurrentY) * alpha;

        // Tiny residues snap to zero so the shader can skip blurring.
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
     * Chooses the Nether, End or overworld settings by dimension key identity. Any other dimension
     * gets the overworld values with id 0.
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
     * An empty or missing heat biome list means heat runs in the Nether only. A non-empty list is
     * matched by biome id in every dimension. Caves always block it.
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
     * Block position of the camera entity, or of the player when there is no camera entity; null
     * without either.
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
     * Biome id string at the position, or "" when there is no level or position or the biome has
     * no key.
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
     * A missing or empty list allows nothing, unlike the heat rule.
     */
    static boolean listedDistortionAllowed(final List<String> allowedBiomeIds, final String biomeId, final boolean caveBlocked) {
        return !caveBlocked && allowedBiomeIds != null && !allowedBiomeIds.isEmpty() && allowedBiomeIds.contains(biomeId);
    }

    /**
     * Checks whether an afterimage-capable biome lies within 32 blocks, so a chain can be
     * prewarmed. The answer is cached for 10 ticks per level and config object.
     */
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
            // A cached answer is reused while the same level and config remain and fewer than 10
            // ticks have passed.
            return psychedelicAfterimagePrewarmNearby;
        }

        final BlockPos center = cameraEntity.blockPosition();
        boolean nearby = false;
        // Probes 8 points at radius 16 and 8 at radius 32 (the corners and edge centres of each
        // square, skipping the centre) at camera height, stopping at the first match.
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
     * True when afterimages are globally on, or when any listed biome's profile enables them
     * through an override.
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
     * Echo slots to allocate: the largest echo count among the global setting (if on) and every
     * overriding biome that enables afterimages, each clamped to 1..12. Example: global off and a
     * biome override of 6 give 6.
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
     * A position allows afterimages when it is outside generic caves, its biome is listed, and the
     * biome's override (or the global toggle) enables them.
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
     * End flash intensity in 0..1, boosting chromatic refraction only in the End with all three
     * toggles on and the effect allowed.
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

    /**
     * Eases shimmer intensity, speed and distances toward the config at a rate of ticks ×
     * smoothing. Example: smoothing 0.1 and 1 tick move 10 % per frame. When inactive, the values
     * jump to config with zero intensity.
     */
    private static HeatShimmerRuntime updateHeatShimmerRuntime(
        final Minecraft minecraft,
        final ExperimentalConfig config,
        final DimensionParams dimensionParams,
        final boolean heatDistortionAllowed
    ) {
        final Level level = minecraft.level;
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
        final float lerpFactor = clamp(deltaTicks * (float) config.heatShimmerSmoothing, 0.0f, 1.0f);
        shimmerCurrentIntensity = Mth.lerp(lerpFactor, shimmerCurrentIntensity, targetIntensity);
        shimmerCurrentSpeed = Mth.lerp(lerpFactor, shimmerCurrentSpeed, targetSpeed);
        shimmerCurrentMinDistance = Mth.lerp(lerpFactor, shimmerCurrentMinDistance, targetMinDistance);
        shimmerCurrentMaxDistance = Mth.lerp(lerpFactor, shimmerCurrentMaxDistance, targetMaxDistance);
        final float epsilon = 0.0001f;
        // Values within 0.0001 of their target snap onto it.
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
     * Zeroes everything, so the next active frame eases speed and distances up from zero.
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
            // The first frame primes the clock without advancing it, so the large delta after a
            // reset is ignored.
            heatAnimationClockPrimed = true;
            return (float) heatAnimationTimeSeconds;
        }
        // Pauses and hitches over 2 ticks (0.1 s) do not advance the animation. Example: a 1-tick
        // frame adds 0.05 s.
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
     * Builds up yaw and pitch changes as screen-unit offsets and returns the horizontal one; the
     * vertical one is read from heatCameraAnchorY. Without a need or a camera, both reset to zero.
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
        // When both angles are invalid the anchor is left unchanged for this frame.
        if (!yawFinite && !pitchFinite) {
            return (float) heatCameraAnchorX;
        }

        if (yawFinite && !heatCameraYawCaptured) {
            heatCameraLastYaw = yaw;
            heatCameraYawCaptured = true;
        }
        if (pitchFinite && !heatCameraPitchCaptured) {
            heatCameraLastPitch = pitch;
            heatCameraPitchCaptured = true;
        }

        final Number fovOption = (Number) minecraft.options.fov().get();
        float verticalFovDegrees = fovOption.floatValue();
        if (!Float.isFinite(verticalFovDegrees)) {
            verticalFovDegrees = 70.0f;
        }
        // Aspect comes from the window, and the horizontal FOV is derived from the vertical
        // option.
        final float aspect = minecraft.getWindow().getWidth() / Math.max(1.0f, (float) minecraft.getWindow().getHeight());
        final double verticalFovRadians = Math.toRadians(verticalFovDegrees);
        final double horizontalFovRadians = 2.0 * Math.atan(Math.tan(verticalFovRadians * 0.5) * aspect);

        // Shift the anchor by the camera rotation in screen units so the haze stays fixed in the world
        if (yawFinite && heatCameraYawCaptured) {
            final float yawDeltaRadians = (float) Math.toRadians(wrapDegrees(yaw - heatCameraLastYaw));
            heatCameraLastYaw = yaw;
            if (Math.abs(yawDeltaRadians) > 1.0e-6f) {
                // Example: FOV 70 at 16:9 gives a horizontal FOV of about 1.79 rad and 0.99 screen
                // units per radian, so a 10° yaw turn shifts the anchor by about 0.17.
                final double screenUnitsPerRadian = aspect / Math.max(horizontalFovRadians, 1.0e-4);
                heatCameraAnchorX += yawDeltaRadians * screenUnitsPerRadian;
            }
        }

        if (pitchFinite && heatCameraPitchCaptured) {
            final float pitchDeltaRadians = (float) Math.toRadians(wrapDegrees(pitch - heatCameraLastPitch));
            heatCameraLastPitch = pitch;
            if (Math.abs(pitchDeltaRadians) > 1.0e-6f) {
                // Example: 70° is 1.22 rad, giving about 0.82 screen units per radian of pitch.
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
     * Clears sky captures and smoothed lights. godRaysMatricesCaptured stays as the latest
     * captureLevelRenderState set it.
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
     * Public entry for other renderers. It returns straight up without a level or config,
     * otherwise the same direction the volumetric pass would use.
     */
    public static Vector3f currentSkyVolumetricLightDirection(final Minecraft minecraft, final ExperimentalConfig config) {
        if (minecraft == null || minecraft.level == null || config == null) {
            return new Vector3f(0.0f, 1.0f, 0.0f);
        }
        final float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        return resolveSkyVolumetricLightDirection(resolveGodRaySunAngle(minecraft, partialTick), config);
    }

    private static Vector3f resolveSkyVolumetricLightDirection(float sunAngle, ExperimentalConfig config) {
        // Angle 0 points straight up; π/2 gives (−1, 0, 0).
        Vector3f sunDir = new Vector3f(
                -(float) Math.sin(sunAngle),
                (float) Math.cos(sunAngle),
                0.0F
        );
        float elevation = sunDir.y;
        // Below the horizon the direction is flipped, so it always points into the upper
        // hemisphere.
        float pointSign = elevation >= 0.0F ? 1.0F : -1.0F;
        Vector3f sunRayDirection = new Vector3f(sunDir).mul(pointSign).normalize();

        // Near the horizon the broad sky direction leans upward; the sky threshold
        // adds a further upward bias before the source mode picks a direction.
        float horizon = Mth.clamp(Math.abs(elevation) / 0.25F, 0.0F, 1.0F);
        // Smoothstep over |elevation| 0..0.25 fades in the upward bias near the horizon.
        horizon = horizon * horizon * (3.0F - 2.0F * horizon);
        Vector3f augmentedSky = new Vector3f(
                sunDir.x * pointSign * horizon,
                Math.abs(elevation) + (1.0F - horizon),
                0.0F
        );
        // The sky threshold maps 0..1 to an extra upward bias of 0.30..2.50 before normalising.
        float skyThreshold = Mth.lerp(
                (float) config.skyVolumetricRaysSkyThreshold,
                0.30F,
                2.50F
        );
        augmentedSky.add(0.0F, skyThreshold, 0.0F).normalize();

        // Mode 0 uses the sun direction, mode 2 blends sun and sky by the source blend, and any
        // other mode uses the sky direction.
        return switch (config.skyVolumetricRaysSourceMode) {
            case 0 -> sunRayDirection;
            case 2 -> new Vector3f(sunRayDirection)
                    .lerp(augmentedSky, (float) config.skyVolumetricRaysSourceBlend)
                    .normalize();
            default -> augmentedSky;
        };
    }

    /**
     * Sky light around the camera in 0..1, with the centre counted twice. Example: centre 15 and
     * neighbours 15, 15, 0, 0 give 60 / 6 = 10, i.e. 0.667.
     */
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
        float weightedSkyLight = (center * 2.0F + east + west + south + north) / 6.0F;
        return Mth.clamp(weightedSkyLight / 15.0F, 0.0F, 1.0F);
    }

    /**
     * Wraps into 0..4096, e.g. 5000 becomes 904.
     */
    private static float wrapSkyVolumetricCoordinate(double coordinate) {
        double wrapped = coordinate % 4096.0D;
        if (wrapped < 0.0D) {
            wrapped += 4096.0D;
        }
        return (float) wrapped;
    }

    /**
     * Restores the values used before any volumetric frame: no history, a default camera basis,
     * 16:9 aspect and an invalid sample count.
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

    /**
     * Eases the colour grade toward the blended target at ticks × speed × 0.12 per frame, with
     * speed clamped to 0.02..2. Example: speed 1 and 1 tick give 0.12. The first frame copies the
     * target, and a close match snaps.
     */
    private static ColorGradeRuntimeProfile updateColorGradeProfile(
            ExperimentalConfig config,
            Minecraft mc,
            DimensionParams dimParams,
            float deltaTicks
    ) {
        ColorGradeRuntimeProfile target = resolveBlendedColorGrade(config, mc, dimParams);

        if (smoothedColorGradeProfile == null) {
            smoothedColorGradeProfile = new ColorGradeRuntimeProfile();
            smoothedColorGradeProfile.setFrom(target);
            return smoothedColorGradeProfile;
        }

        float speed = clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
        float lerpFactor = clamp(deltaTicks * speed * 0.12F, 0.0F, 1.0F);
        smoothedColorGradeProfile.lerpInPlace(target, lerpFactor);
        if (smoothedColorGradeProfile.closeTo(target)) {
            smoothedColorGradeProfile.setFrom(target);
        }
        return smoothedColorGradeProfile;
    }

    /**
     * Blends the cached grades of the biomes around the camera by their weights into
     * colorGradeBlendTarget. Without a level, camera or blend data, plains is used.
     */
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

    /**
     * Returns the cached grade for a biome; blank ids map to plains. The cache is cleared when the
     * config object, version or dimension parameters change, since grades depend on all three.
     */
    private static ColorGradeRuntimeProfile cachedColorGrade(
            ExperimentalConfig config,
            String biomeId,
            DimensionParams dimParams
    ) {
        long configVersion = ExperimentalConfigManager.version();
        if (colorGradeProfileCacheConfig != config
                || colorGradeProfileCacheVersion != configVersion
                || !Objects.equals(colorGradeProfileCacheDimension, dimParams)) {
            colorGradeProfileCache.clear();
            colorGradeProfileCacheConfig = config;
            colorGradeProfileCacheVersion = configVersion;
            colorGradeProfileCacheDimension = dimParams;
        }

        String resolvedId = biomeId == null || biomeId.isBlank() ? "minecraft:plains" : biomeId;
        return colorGradeProfileCache.computeIfAbsent(
                resolvedId,
                id -> ColorGradeRuntimeProfile.fromSanitized(resolveColorGrade(config, id, dimParams))
        );
    }

    /**
     * Works on a copy of the resolved grade. Dimension tweaks only apply when neither a default
     * grade nor a biome override exists, so explicit grades are never modified.
     */
    private static ExperimentalConfig.ColorGradeProfile resolveColorGrade(
            ExperimentalConfig config,
            String biomeId,
            DimensionParams dimParams
    ) {
        ExperimentalConfig.ColorGradeProfile source = config.resolvedColorGradeProfile(biomeId);
        ExperimentalConfig.ColorGradeProfile grade = source.copy();
        boolean hasOverride = config.biomeColorGrades != null && config.biomeColorGrades.containsKey(biomeId);

        // Dimension tweaks apply only when neither a default grade nor a biome override is set.
        if (config.defaultColorGrade == null && !hasOverride && config.useDimensionTweaks) {
            grade.saturation *= dimParams.saturationMultiplier;
            grade.temperature += dimParams.warmthOffset;
        }

        return grade.sanitized();
    }

    /**
     * Eases the immutable biome profile with the same rate as the colour grade. lerpTo returns a
     * new record each frame, and a close match snaps to the target.
     */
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

    /**
     * Eases five 0/1 biome targets with the biome transition rate. The first frame snaps.
     */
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

    /**
     * Lerps and snaps to the target within 0.0001, so values reach exactly 0 or 1.
     */
    private static float approachBiomeBlend(float current, float target, float lerpFactor) {
        float next = Mth.lerp(lerpFactor, current, target);
        return Math.abs(next - target) < 0.0001F ? target : next;
    }

    /**
     * The next frame snaps every profile and weight to its target.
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

    /**
     * Day time mapped to a full turn. Example: 6000 ticks gives 0.25 × 2π = π/2.
     */
    private static float computeSunAngle(Minecraft mc, float partialTick) {
        long dayTime = Math.floorMod(mc.level.getOverworldClockTime(), 24000L);
        float timeOfDay = (dayTime + partialTick) / 24000.0F;
        return timeOfDay * 6.2831855F;
    }

    private static float resolveGodRaySunAngle(Minecraft mc, float partialTick) {
        return godRayCelestialAnglesCaptured ? capturedGodRaySunAngle : computeSunAngle(mc, partialTick);
    }

    /**
     * Without a captured angle the moon is opposite the sun.
     */
    private static float resolveGodRayMoonAngle(Minecraft mc, float partialTick, float resolvedSunAngle) {
        return godRayCelestialAnglesCaptured ? capturedGodRayMoonAngle : resolvedSunAngle + 3.1415927F;
    }

    private static Vector3f computeGodRayLightDirection(float angle) {
        return new Vector3f(
                -(float) Math.sin(angle),
                (float) Math.cos(angle),
                0.0F
        );
    }

    /**
     * Traces a block ray from the camera through the sun's screen position out to the far plane +
     * 16 (at least 64 blocks). Leaves do not block it; any other shape hit does. Reaching the end
     * means visible.
     */
    private static boolean hasProjectedSunLineOfSight(Minecraft mc, LightScreenData lightData, float farPlane) {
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
        // The ray is rebuilt from the camera basis with the FOV clamped to 30..110 and the window
        // aspect.
        float tanHalf = (float) Math.tan(Math.toRadians(Mth.clamp(fovDegrees, 30.0F, 110.0F) * 0.5F));
        float aspect = mc.getWindow().getWidth() / Math.max(1.0F, (float) mc.getWindow().getHeight());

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
            return shape.clip(start, end, blockPos) == null ? null : Boolean.FALSE;
        }, context -> Boolean.TRUE);
    }

    /**
     * Fades from 0 at y −0.08 to 1 at y 0.12, so a light fades just before and after crossing the
     * horizon.
     */
    private static float computeGodRayHorizonFade(Vector3f lightDir) {
        return Mth.clamp((lightDir.y() + 0.08F) / 0.2F, 0.0F, 1.0F);
    }

    /**
     * 1 inside the screen, easing to 0 over the 0.35 margin on each side.
     */
    private static float computeGodRayScreenFade(float lightU, float lightV) {
        float fadeLeft = smoothstep(-0.35F, 0.0F, lightU);
        float fadeRight = 1.0F - smoothstep(1.0F, 1.35F, lightU);
        float fadeBottom = smoothstep(-0.35F, 0.0F, lightV);
        float fadeTop = 1.0F - smoothstep(1.0F, 1.35F, lightV);
        return Math.min(Math.min(fadeLeft, fadeRight), Math.min(fadeBottom, fadeTop));
    }

    private static boolean isGodRayLightOnScreen(float lightU, float lightV) {
        return lightU >= -0.35F && lightU <= 1.35F && lightV >= -0.35F && lightV <= 1.35F;
    }

    /**
     * Prefers the captured matrices. Otherwise it projects the light direction with the camera
     * basis and FOV. Lights below the horizon or behind the camera give the inactive centre value.
     */
    private static LightScreenData computeLightScreenData(Minecraft mc, float lightAngle, float partialTick) {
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
        // camLeft is a copy, so negating it in place leaves the camera's own vector untouched.
        Vector3f camRight = camLeft.mul(-1.0F);

        Vector3f lightDir = computeGodRayLightDirection(lightAngle);
        float horizonFade = computeGodRayHorizonFade(lightDir);
        if (horizonFade <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        float forwardDot = camForward.dot(lightDir);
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
        // Perspective divide by depth along forward; the denominators are kept positive.
        float ndcX = xView / Math.max(forwardDot * tanHalfFov * aspect, 0.0001F);
        float ndcY = yView / Math.max(forwardDot * tanHalfFov, 0.0001F);

        float u = ndcX * 0.5F + 0.5F;
        float v = ndcY * 0.5F + 0.5F;
        float baseScreenFade = computeGodRayScreenFade(u, v);
        float fade = baseScreenFade * horizonFade;
        float visible = isGodRayLightOnScreen(u, v) ? 1.0F : 0.0F;
        return new LightScreenData(u, v, fade, visible);
    }

    /**
     * The sky pose moves a point 100 units up; its resulting height gives the horizon fade. The
     * light position is then projected either through the rendered model-view (origin) or through
     * the current model-view × sky pose. Returns null without captured matrices or a pose.
     */
    private static LightScreenData projectGodRaySkyLight(Matrix4f skyPoseMatrix, Matrix4f renderedModelViewMatrix, float alpha) {
        if (!godRaysMatricesCaptured || skyPoseMatrix == null) {
            return null;
        }

        Vector4f skyCenter = new Vector4f(0.0F, 100.0F, 0.0F, 1.0F);
        skyPoseMatrix.transform(skyCenter);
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
        // A point behind the camera gets the inactive value.
        if (clip.w() <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

        float invW = 1.0F / clip.w();
        float uvX = clip.x() * invW * 0.5F + 0.5F;
        float uvY = clip.y() * invW * 0.5F + 0.5F;
        float fade = computeGodRayScreenFade(uvX, uvY) * horizonFade * alphaFade;
        float visible = isGodRayLightOnScreen(uvX, uvY) ? 1.0F : 0.0F;
        return new LightScreenData(uvX, uvY, fade, visible);
    }

    /**
     * Places the light 100 units along its direction and projects it with the captured matrices.
     * The sky model-view is used when captured, otherwise the frustum matrix.
     */
    private static LightScreenData computeLightScreenDataFromCapturedMatrices(float angle) {
        if (!godRaysMatricesCaptured) {
            return null;
        }

        Vector3f lightDir = computeGodRayLightDirection(angle);
        float horizonFade = computeGodRayHorizonFade(lightDir);
        if (horizonFade <= 0.0001F) {
            return new LightScreenData(0.5F, 0.5F, 0.0F, 0.0F);
        }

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
     * Moves the light vertically in UV and swaps the old edge fade for the new one. Example: fade
     * 0.5 at an edge fade of 1, moved to uvY 1.2, gets edge fade 0.394 and ends at about 0.197.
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
     * Smooths only the fade. Position and visibility follow the current value, because a lagging
     * position would misplace the rays.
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

        float dx = current.uvX - previous.uvX;
        float dy = current.uvY - previous.uvY;
        // Large jumps snap instead of being smoothed.
        if (dx * dx + dy * dy > 0.16F) {
            // A jump of more than 0.4 UV (0.16 squared) snaps.
            if (moon) {
                smoothedGodRayMoonLight = current;
            } else {
                smoothedGodRaySunLight = current;
            }
            return current;
        }

        // Fade blend of ticks × 0.75, clamped to 0.15..0.60 per frame.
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

    /**
     * The vanilla day curve (1 at tick 6000, 0 at 18000) is capped by the configured evening night
     * blend, so night can start earlier than vanilla.
     */
    static float computeDayFactor(Minecraft minecraft, ExperimentalConfig config) {
        long dayTime = Math.floorMod(minecraft.level.getOverworldClockTime(), 24000L);
        float normalized = dayTime / 24000.0F;
        float shifted = (normalized - 0.25F) * ((float) Math.PI * 2.0F);
        float sun = (float) (0.5D + Math.cos(shifted) * 0.5D);
        float vanillaDay = clamp(sun, 0.0F, 1.0F);
        float eveningNight = computeEveningNightBlend(dayTime, config);
        return Math.min(vanillaDay, 1.0F - eveningNight);
    }

    /**
     * 0 before the configured start, smoothstep up to the end (at least start + 100), 1 until
     * 22000, then easing back to 0 by 24000. Example: start 12000 and end 13000 give 0.5 at 12500.
     */
    private static float computeEveningNightBlend(long dayTime, ExperimentalConfig config) {
        if (config == null) {
            return 0.0F;
        }

        float start = clamp((float) config.skyNightFallStart, 0.0F, 23_900.0F);
        float end = clamp((float) config.skyNightFallEnd, start + 100.0F, 24_000.0F);
        float time = dayTime;
        if (time < start) {
            return 0.0F;
        }
        if (time < end) {
            return smoothstep(start, end, time);
        }
        if (time < 22_000.0F) {
            return 1.0F;
        }
        if (time < 24_000.0F) {
            return 1.0F - smoothstep(22_000.0F, 24_000.0F, time);
        }
        return 0.0F;
    }

    /**
     * Time is cut into cycles of interval seconds. Each cycle is allowed or skipped by a hash of
     * its index, and an allowed cycle is active for its first duration seconds. The first active
     * frame of a cycle plays the pulse sound. While active, a frame is captured every
     * captureInterval seconds into a free or expired slot.
     */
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

        // Example: interval 7 and duration 2 at t = 15.5 give cycle 2 and local time 1.5, which is
        // active if that cycle's hash is within the chance. The duration is clamped to at most the
        // interval.
        double interval = Math.max(0.25D, intervalSetting);
        float duration = clamp((float) durationSetting, 0.05F, (float) interval);
        double cycle = Math.floor(timeSeconds / interval);
        double localTime = timeSeconds - cycle * interval;
        boolean cycleChanged = Double.isNaN(psychedelicAfterimageLastCycle)
                || psychedelicAfterimageLastCycle != cycle;
        if (cycleChanged) {
            psychedelicAfterimageLastCycle = cycle;
            psychedelicAfterimageLastCaptureTime = Double.NEGATIVE_INFINITY;
        }
        float chance = clamp((float) chanceSetting, 0.0F, 1.0F);
        // Each cycle is deterministically allowed or skipped based on its index.
        boolean cycleAllowed = hash01(cycle + 19.73D) <= chance;
        boolean active = cycleAllowed && localTime < duration;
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
        // The last capture time is reset to −∞ at each cycle change, so the first active frame of
        // a cycle captures immediately.
        if (active
                && (Double.isInfinite(psychedelicAfterimageLastCaptureTime)
                || timeSeconds - psychedelicAfterimageLastCaptureTime >= captureInterval)) {
            // When every slot is still visible no slot is free, and that frame captures nothing.
            int slot = findAvailablePsychedelicAfterimageEchoSlot(config, profile, timeSeconds);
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

        // The composite runs while any echo is visible or a capture happens this frame.
        return new AfterimageEchoRuntime(enabledAmount > 0.0001F || capture > 0.5F ? 1.0F : 0.0F, captures, weights);
    }

    /**
     * The first slot never used or reset wins; otherwise the oldest slot whose weight has fallen
     * to 0.001 or below. Returns −1 when all slots within the echo count are still visible.
     */
    private static int findAvailablePsychedelicAfterimageEchoSlot(
            ExperimentalConfig config,
            ExperimentalConfig.PsychedelicRefractionProfile profile,
            double timeSeconds) {
        float[] weights = computePsychedelicAfterimageEchoWeights(config, profile, timeSeconds);
        boolean override = profile != null && profile.afterimageOverride;
        double echoCountSetting = override ? profile.afterimageEchoCount : config.psychedelicAfterimageEchoCount;
        int echoCount = Mth.clamp((int) Math.round(echoCountSetting), 1, 12);
        int oldestExpiredSlot = -1;
        double oldestExpiredTime = Double.POSITIVE_INFINITY;
        for (int slot = 0; slot < echoCount; slot++) {
            double captureTime = psychedelicAfterimageEchoCaptureTimes[slot];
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

    /**
     * Each slot's weight is fade-in × fade-out, both measured from its capture time; slots beyond
     * the echo count or never captured stay 0. Example: fade in 0.5 s and fade out 3 s at age 0.25
     * s give 0.5 × 0.98 ≈ 0.49.
     */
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
            if (slot >= echoCount || psychedelicAfterimageEchoCaptureTimes[slot] < 0.0D
                    || Double.isInfinite(psychedelicAfterimageEchoCaptureTimes[slot])) {
                continue;
            }
            float age = (float) Math.max(0.0D, timeSeconds - psychedelicAfterimageEchoCaptureTimes[slot]);
            float echoFadeIn = fadeInSeconds <= 0.0001F ? 1.0F : smoothstep(0.0F, fadeInSeconds, age);
            float echoFadeOut = fadeOutSeconds <= 0.0001F ? 1.0F : 1.0F - smoothstep(0.0F, fadeOutSeconds, age);
            weights[slot] = clamp(echoFadeIn * echoFadeOut, 0.0F, 1.0F);
        }
        return weights;
    }

    /**
     * Marks every slot empty and restarts the cycle tracking; the pulse sound state is reset too.
     */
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

    /**
     * When edge1 ≤ edge0 it becomes a hard step at edge0. Otherwise it is the standard cubic
     * smoothstep, e.g. halfway gives 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        if (edge1 <= edge0) {
            return value < edge0 ? 0.0F : 1.0F;
        }
        float t = clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Sky and fog colours come from the blended environment sample. Cloud and ground-fog settings
     * are copied from the sampled biome's own profile, so they switch by biome instead of
     * blending.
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

    /**
     * Float clamp; min wins when min exceeds max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps to −180..180. Example: 350 becomes −10, and −190 becomes 170.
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

    /**
     * Closes the runtime chain and forgets its topology, so the next ensureRuntimeChain builds a
     * fresh one.
     */
    private static void closeRuntimeChain() {
        if (runtimeChain != null) {
            runtimeChain.close();
            runtimeChain = null;
        }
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

    /**
     * Frees GPU resources and resets all runtime state once while inactive. Later calls return
     * until rendering marks resources as held again.
     */
    private static void releaseInactiveRuntimeResources() {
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

    /**
     * Called on client stop. Like the inactive release, it also closes the projection buffer and
     * clears the warning flags.
     */
    private static void shutdown() {
        closeRuntimeChain();
        closePrewarmedAfterimageChain();
        closeAdaptivePaletteReadbackBuffer();
        SkyLightOcclusionRenderer.shutdown();
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
        runtimeChainWidth = -1;
        runtimeChainHeight = -1;
        lastWorldIdentity = 0;
        forceRecreate = true;
        warnedChainLoadFailure = false;
        warnedAfterimagePrewarmFailure = false;
        inactiveResourcesReleased = true;
        resetHeatShimmerRuntimeState();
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
    }

    /**
     * One median-cut box: its points, total pixel weight and per-channel bounds.
     */
    private static final class AdaptivePaletteBox {
        private final ArrayList<AdaptivePalettePoint> points;
        private int totalWeight;
        private final float[] minimum = new float[3];
        private final float[] maximum = new float[3];

        private AdaptivePaletteBox(List<AdaptivePalettePoint> points) {
            // The point list is copied, so subList views from a split do not stay tied to the
            // parent list.
            this.points = new ArrayList<>(points);
            recomputeBounds();
        }

        /**
         * Recomputes the bounds and the total weight from the points.
         */
        private void recomputeBounds() {
            Arrays.fill(minimum, Float.POSITIVE_INFINITY);
            Arrays.fill(maximum, Float.NEGATIVE_INFINITY);
            totalWeight = 0;
            for (AdaptivePalettePoint point : points) {
                totalWeight += point.weight();
                for (int channel = 0; channel < 3; channel++) {
                    float value = point.channel(channel);
                    minimum[channel] = Math.min(minimum[channel], value);
                    maximum[channel] = Math.max(maximum[channel], value);
                }
            }
        }

        // Widest weighted channel range, scaled by the square root of the box weight; -1 when the box can't split.
        private float splitScore() {
            // Fewer than two points cannot split; −1 puts such a box below any real score.
            if (points.size() < 2) {
                return -1.0F;
            }
            float redRange = maximum[0] - minimum[0];
            float greenRange = (maximum[1] - minimum[1]) * 1.15F;
            float blueRange = (maximum[2] - minimum[2]) * 0.85F;
            float range = Math.max(redRange, Math.max(greenRange, blueRange));
            return range * (float) Math.sqrt(Math.max(totalWeight, 1));
        }

        // Splits at the weighted median along the widest channel.
        private AdaptivePaletteBox[] split() {
            if (points.size() < 2) {
                return null;
            }
            int channel = splitChannel();
            points.sort((left, right) -> Float.compare(left.channel(channel), right.channel(channel)));
            // Example: weights 5, 1, 1, 3 (total 10, half 5) reach 5 at the first point, so the
            // split index is 1.
            int halfWeight = Math.max(1, totalWeight / 2);
            int cumulativeWeight = 0;
            int splitIndex = 1;
            for (int index = 0; index < points.size() - 1; index++) {
                cumulativeWeight += points.get(index).weight();
                if (cumulativeWeight >= halfWeight) {
                    splitIndex = index + 1;
                    break;
                }
            }
            // The clamp keeps both halves non-empty.
            splitIndex = clampInt(splitIndex, 1, points.size() - 1);
            return new AdaptivePaletteBox[]{new AdaptivePaletteBox(points.subList(0, splitIndex)),
                    new AdaptivePaletteBox(points.subList(splitIndex, points.size()))};
        }

        /**
         * Uses the same weighted ranges as splitScore; ties go to green, then red over blue.
         */
        private int splitChannel() {
            float redRange = maximum[0] - minimum[0];
            float greenRange = (maximum[1] - minimum[1]) * 1.15F;
            float blueRange = (maximum[2] - minimum[2]) * 0.85F;
            if (greenRange >= redRange && greenRange >= blueRange) {
                return 1;
            }
            return blueRange > redRange ? 2 : 0;
        }

        /**
         * Weighted mean colour; the divisor is at least 1.
         */
        private float[] mean() {
            double red = 0.0;
            double green = 0.0;
            double blue = 0.0;
            for (AdaptivePalettePoint point : points) {
                red += point.red() * point.weight();
                green += point.green() * point.weight();
                blue += point.blue() * point.weight();
            }
            double divisor = Math.max(1, totalWeight);
            return new float[]{(float) (red / divisor), (float) (green / divisor), (float) (blue / divisor)};
        }
    }

    /**
     * Shape of the chain. Record equality decides chain reuse and prewarm adoption, and every
     * field changes the passes or targets that buildRuntimeConfig produces.
     */
    private record PostTopology(boolean skyVolumetric, boolean adaptivePalette, boolean afterimage, int afterimageSlots,
            boolean history) {
        private static PostTopology from(ExperimentalConfig config, boolean afterimageEligible) {
            // An eligible topology always has at least one echo slot.
            int slots = afterimageEligible ? Math.max(1, psychedelicAfterimageSlotCapacity(config)) : 0;
            boolean skyVolumetric = SkyLightOcclusionRenderer.isSupported()
                    && config.skyVolumetricRaysEnabled;
            boolean adaptivePalette = config.adaptivePaletteEnabled;
            boolean history = config.motionBlurEnabled;
            return new PostTopology(skyVolumetric, adaptivePalette, afterimageEligible, slots, history);
        }

        /**
         * Example: volumetric off, palette on, 3 slots, history off gives _s0_p1_a3_h0.
         */
        private String idSuffix() {
            return "_s" + bit(skyVolumetric)
                    + "_p" + bit(adaptivePalette)
                    + "_a" + afterimageSlots
                    + "_h" + bit(history);
        }

        private int internalTargetCount() {
            // base main input(1) + history snapshot(1) + adaptive palette(1) + sky volumetric targets(10) + afterimage slots
            return 1
                    + (history ? 1 : 0)
                    + (adaptivePalette ? 1 : 0)
                    + (skyVolumetric ? 10 : 0)
                    + afterimageSlots;
        }

        private static int bit(boolean value) {
            return value ? 1 : 0;
        }
    }

    /**
     * Colour grade stored as 37 floats, so that blending, easing and closeness checks loop over
     * one array. fromSanitized fixes the layout and the accessors read it back.
     */
    private static final class ColorGradeRuntimeProfile {
        private static final int VALUE_COUNT = 37;

        private final float[] values;

        private ColorGradeRuntimeProfile() {
            values = new float[VALUE_COUNT];
        }

        /**
         * Wraps the array without copying.
         */
        private ColorGradeRuntimeProfile(float[] values) {
            this.values = values;
        }

        /**
         * A null profile becomes the sanitized defaults. Colours are split into three 0..1
         * channels.
         */
        private static ColorGradeRuntimeProfile fromSanitized(ExperimentalConfig.ColorGradeProfile rawProfile) {
            ExperimentalConfig.ColorGradeProfile profile = rawProfile == null
                    ? ExperimentalConfig.ColorGradeProfile.defaults().sanitized()
                    : rawProfile;
            float[] values = new float[VALUE_COUNT];
            values[0] = profile.enabled ? 1.0F : 0.0F;
            values[1] = (float) profile.exposure;
            values[2] = (float) profile.contrast;
            values[3] = (float) profile.highlights;
            values[4] = (float) profile.shadows;
            values[5] = (float) profile.whites;
            values[6] = (float) profile.blacks;
            values[7] = (float) profile.temperature;
            values[8] = (float) profile.tint;
            values[9] = (float) profile.vibrance;
            values[10] = (float) profile.saturation;
            values[11] = (float) profile.gamma;
            values[12] = (float) profile.fade;
            values[13] = (float) profile.lift;
            values[14] = (float) profile.gain;
            values[15] = (float) profile.hueShift;
            putColor(values, 16, profile.shadowColor);
            values[19] = (float) profile.shadowStrength;
            values[20] = (float) profile.shadowLuminance;
            putColor(values, 21, profile.midtoneColor);
            values[24] = (float) profile.midtoneStrength;
            values[25] = (float) profile.midtoneLuminance;
            putColor(values, 26, profile.highlightColor);
            values[29] = (float) profile.highlightStrength;
            values[30] = (float) profile.highlightLuminance;
            values[31] = (float) profile.balance;
            values[32] = (float) profile.blend;
            values[33] = (float) profile.blackPoint;
            values[34] = (float) profile.whitePoint;
            values[35] = (float) profile.shadowRolloff;
            values[36] = (float) profile.highlightRolloff;
            return new ColorGradeRuntimeProfile(values);
        }

        /**
         * Example: 0x336699 gives 0.2, 0.4, 0.6.
         */
        private static void putColor(float[] values, int offset, int color) {
            values[offset] = ((color >> 16) & 0xFF) / 255.0F;
            values[offset + 1] = ((color >> 8) & 0xFF) / 255.0F;
            values[offset + 2] = (color & 0xFF) / 255.0F;
        }

        /**
         * Copies values, never aliases the other profile's array.
         */
        private void setFrom(ColorGradeRuntimeProfile other) {
            System.arraycopy(other.values, 0, this.values, 0, VALUE_COUNT);
        }

        private void lerpInPlace(ColorGradeRuntimeProfile target, float alpha) {
            for (int i = 0; i < VALUE_COUNT; i++) {
                values[i] = Mth.lerp(alpha, values[i], target.values[i]);
            }
        }

        /**
         * True when every value is within 0.0001 of the target.
         */
        private boolean closeTo(ColorGradeRuntimeProfile target) {
            for (int i = 0; i < VALUE_COUNT; i++) {
                if (Math.abs(values[i] - target.values[i]) > 0.0001F) {
                    return false;
                }
            }
            return true;
        }

        // Typed accessors (read back from `values` by named slot, matching the layout `fromSanitized` wrote) so call sites
        // keep readable names while all field storage lives in the one array.
        private float enabled() { return values[0]; }
        private float exposure() { return values[1]; }
        private float contrast() { return values[2]; }
        private float highlights() { return values[3]; }
        private float shadows() { return values[4]; }
        private float whites() { return values[5]; }
        private float blacks() { return values[6]; }
        private float temperature() { return values[7]; }
        private float tint() { return values[8]; }
        private float vibrance() { return values[9]; }
        private float saturation() { return values[10]; }
        private float gamma() { return values[11]; }
        private float fade() { return values[12]; }
        private float lift() { return values[13]; }
        private float gain() { return values[14]; }
        private float hueShift() { return values[15]; }
        private float shadowR() { return values[16]; }
        private float shadowG() { return values[17]; }
        private float shadowB() { return values[18]; }
        private float shadowStrength() { return values[19]; }
        private float shadowLuminance() { return values[20]; }
        private float midtoneR() { return values[21]; }
        private float midtoneG() { return values[22]; }
        private float midtoneB() { return values[23]; }
        private float midtoneStrength() { return values[24]; }
        private float midtoneLuminance() { return values[25]; }
        private float highlightR() { return values[26]; }
        private float highlightG() { return values[27]; }
        private float highlightB() { return values[28]; }
        private float highlightStrength() { return values[29]; }
        private float highlightLuminance() { return values[30]; }
        private float balance() { return values[31]; }
        private float blend() { return values[32]; }
        private float blackPoint() { return values[33]; }
        private float whitePoint() { return values[34]; }
        private float shadowRolloff() { return values[35]; }
        private float highlightRolloff() { return values[36]; }
    }

    /**
     * Biome visuals as floats: toggles become 0/1 and colours become channels in 0..1, so the
     * whole profile can be eased toward another.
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
        // A null profile becomes the sanitized defaults.
        private static BiomeVisualRuntimeProfile from(ExperimentalConfig.BiomeVisualProfile profile) {
            ExperimentalConfig.BiomeVisualProfile safe = profile == null
                    ? ExperimentalConfig.BiomeVisualProfile.defaults().sanitized()
                    : profile;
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

        // Returns a new record moved fraction t (clamped to 0..1) toward target in every field.
        private BiomeVisualRuntimeProfile lerpTo(BiomeVisualRuntimeProfile target, float factor) {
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

        // True when every field is within 0.0001 of the target.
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

        // Example: shift 8 on 0x336699 gives 0x66 / 255 = 0.4.
        private static float rgbComponent(int color, int shift) {
            return ((color >> shift) & 0xFF) / 255.0F;
        }
    }

    /**
     * Maps the chain's external target ids to frame-graph handles for one frame. Volumetric
     * handles are null when that stage is absent.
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

        @Override
        public void replace(Identifier identifier, ResourceHandle<RenderTarget> handle) {
            // Lets the chain swap in the handle its pass wrote. An unknown id throws, because the
            // chain only declares the five ids from externalTargets.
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
            throw new IllegalArgumentException("No target with id " + identifier);
        }

        @Override
        public ResourceHandle<RenderTarget> get(Identifier identifier) {
            // An unknown id returns null instead of throwing.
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
            return null;
        }
    }

}
