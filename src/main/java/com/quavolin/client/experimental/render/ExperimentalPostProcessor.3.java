package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.render.BloomSourceRenderer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.resources.Identifier;
import org.joml.Vector4f;

public final class ExperimentalPostProcessor {
	private static final Identifier EXPERIMENTAL_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/experimental");
	private static final Identifier EXPERIMENTAL_AFTERIMAGE_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/experimental_afterimage");
	private static final Identifier SKY_VOLUMETRIC_DEPTH_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_depth");
	private static final Identifier SKY_VOLUMETRIC_APERTURE_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_aperture");
	private static final Identifier SKY_VOLUMETRIC_APERTURE_CONTRAST_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_aperture_contrast");
	private static final Identifier SKY_VOLUMETRIC_RENDER_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_render");
	private static final Identifier SKY_VOLUMETRIC_TEMPORAL_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_temporal");
	private static final Identifier SKY_VOLUMETRIC_COMPOSITE_SHADER_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "post/sky_volumetric_composite");
	private static final Identifier BLIT_SHADER_ID = net.minecraft.resources.Identifier.withDefaultNamespace("post/blit");
	private static final Identifier SCREEN_QUAD_SHADER_ID = net.minecraft.resources.Identifier.withDefaultNamespace("core/screenquad");
	private static final Identifier SWAP_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "experimental_swap");
	private static final Identifier HISTORY_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "experimental_history");
	private static final Identifier ADAPTIVE_PALETTE_SAMPLE_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "adaptive_palette_sample");
	private static final Identifier SKY_VOLUMETRIC_DEPTH_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_depth");
	private static final Identifier SKY_VOLUMETRIC_DEPTH_HISTORY_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_depth_history");
	private static final Identifier SKY_VOLUMETRIC_APERTURE_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_aperture");
	private static final Identifier SKY_VOLUMETRIC_APERTURE_CONTRAST_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_aperture_contrast");
	private static final Identifier SKY_VOLUMETRIC_FAR_APERTURE_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_far_aperture");
	private static final Identifier SKY_VOLUMETRIC_FAR_APERTURE_CONTRAST_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_far_aperture_contrast");
	private static final Identifier SKY_VOLUMETRIC_CURRENT_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_current");
	private static final Identifier SKY_VOLUMETRIC_RESOLVED_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_resolved");
	private static final Identifier SKY_VOLUMETRIC_HISTORY_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_history");
	private static final Identifier SKY_VOLUMETRIC_COMPOSITE_TARGET_ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("shine", "sky_volumetric_composite");
	private static final Identifier RB_LENS_WIDE_TEXTURE_ID = worldAmbienceEffectTexture("lens_wide");
	private static final Identifier RB_LENS_HALO_TEXTURE_ID = worldAmbienceEffectTexture("lens_halo");
	private static final Identifier RB_LENS_DOT_A_TEXTURE_ID = worldAmbienceEffectTexture("lens_dot_a");
	private static PostChain runtimeChain;
	private static PostChain prewarmedAfterimageChain;
	private static PostTopology runtimeTopology;
	private static PostTopology prewarmedAfterimageTopology;
	private static boolean forceRecreate = true;
	private static boolean warnedChainLoadFailure;

	private static final class PipelineValidationException extends RuntimeException {
		private PipelineValidationException(String message) {
			super(message);
		}

		private PipelineValidationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Returns the chain for this topology, building or adopting one only when needed, or null when
	 * building fails. A null result leaves forceRecreate set, so the next call tries again.
	 */
	private static PostChain ensureRuntimeChain(int width, int height, PostTopology topology) {
		if (forceRecreate) {
			// A forced rebuild discards any prewarmed chain, because it was built before whatever
			// made the rebuild necessary.
			closePrewarmedAfterimageChain();
		}
		if (!forceRecreate && runtimeChain != null && topology.equals(runtimeTopology)) {
			return runtimeChain;
		}

		// A topology change drops the chain that owns the persistent history targets, so the
		// effect state tied to those targets is reset too.
		if (runtimeChain != null && runtimeTopology != null && !topology.equals(runtimeTopology)) {
			resetPsychedelicAfterimageRuntimeState();
			resetSkyVolumetricRuntimeState();
			resetAdaptivePaletteRuntimeState();
			resetMotionBlurRuntimeState();
		}

		PostChain prewarmedChain = null;
		// The prewarmed chain is used only when it was built for this exact topology. It is
		// detached from its fields first, so later cleanup of the prewarmed slot cannot close the
		// chain now in use.
		if (!forceRecreate && prewarmedAfterimageChain != null && topology.equals(prewarmedAfterimageTopology)) {
			prewarmedChain = prewarmedAfterimageChain;
			prewarmedAfterimageChain = null;
			prewarmedAfterimageTopology = null;
		}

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
	 * Target sizes follow the current screen size, so the chain has to be rebuilt whenever width
	 * or height changes.
	 */
	private static PostChainConfig buildRuntimeConfig(int width, int height, PostTopology topology) {
		// Volumetric targets run at three quarters of the screen size, rounded up.
		int volumeWidth = Math.max(1, (width * 3 + 3) / 4);
		int volumeHeight = Math.max(1, (height * 3 + 3) / 4);
		// The sample is 64 wide with a height that follows the screen's aspect ratio, clamped to
		// 18..64. For example, 1920x1080 gives round(64 * 0.5625) = 36. Math.max(width, 1) avoids
		// dividing by zero.
		int adaptivePaletteSampleHeight = Math.max(18, Math.min(64, Math.round(64.0F * ((float) height / Math.max(width, 1)))));
		Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
		targets.put(SWAP_TARGET_ID, transientTarget(width, height));
		// History targets keep their contents between frames, because each frame reads the copy
		// written by the one before.
		if (topology.history()) {
			targets.put(HISTORY_TARGET_ID, persistentTarget(width, height));
		}
		if (topology.adaptivePalette()) {
			targets.put(ADAPTIVE_PALETTE_SAMPLE_TARGET_ID, persistentTarget(64, adaptivePaletteSampleHeight));
		}
		if (topology.skyVolumetric()) {
			targets.put(SKY_VOLUMETRIC_DEPTH_TARGET_ID, transientTarget(volumeWidth, volumeHeight));
			targets.put(SKY_VOLUMETRIC_DEPTH_HISTORY_TARGET_ID, persistentTarget(volumeWidth, volumeHeight));
			// The aperture targets are a fixed 1024x1024 whatever the screen size.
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
			// afterimageSlots() must not exceed the history ID array, or this indexes past its
			// end.
			for (int slot = 0; slot < topology.afterimageSlots(); slot++) {
				targets.put(PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[slot], persistentTarget(width, height));
			}
		}

		ArrayList<PostChainConfig.Pass> passes = new ArrayList<>();
		if (topology.skyVolumetric()) {
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				SKY_VOLUMETRIC_DEPTH_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false)),
				SKY_VOLUMETRIC_DEPTH_TARGET_ID,
				Map.of()
			));
			// The aperture shader runs twice, once on the near shadow target and once on the far
			// one. Each result then gets its own contrast pass.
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
			// Temporal resolve reads the history targets before the two blits below overwrite
			// them. Moving those blits earlier would blend this frame with itself.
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
			// All-ones BlitConfig copies the image with its colors unchanged, the same in every
			// blit here.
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
			// When volumetrics are on, the palette is sampled from the composited image so it
			// includes the fog.
			Identifier sampleSource = topology.skyVolumetric() ? SKY_VOLUMETRIC_COMPOSITE_TARGET_ID : LevelTargetBundle.MAIN_TARGET_ID;
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", sampleSource, false, false)),
				ADAPTIVE_PALETTE_SAMPLE_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
		}

		// The main effect writes to the swap target, not MAIN, because it may read MAIN as its
		// source in the same pass.
		Identifier experimentalSource = topology.skyVolumetric() ? SKY_VOLUMETRIC_COMPOSITE_TARGET_ID : LevelTargetBundle.MAIN_TARGET_ID;
		ArrayList<PostChainConfig.Input> experimentalInputs = new ArrayList<>();
		experimentalInputs.add(new PostChainConfig.TargetInput("Main", experimentalSource, false, false));
		experimentalInputs.add(new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false));
		// Without history, the History sampler is still bound, to MAIN, so the shader's inputs
		// stay the same.
		experimentalInputs.add(new PostChainConfig.TargetInput("History", topology.history() ? HISTORY_TARGET_ID : LevelTargetBundle.MAIN_TARGET_ID, false, false));
		// Texture sizes must match the actual lens textures. The final true turns on bilinear
		// filtering.
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensWide", RB_LENS_WIDE_TEXTURE_ID, 512, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensHalo", RB_LENS_HALO_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensDotA", RB_LENS_DOT_A_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensDotB", RB_LENS_DOT_B_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensDotC", RB_LENS_DOT_C_TEXTURE_ID, 128, 128, true));
		experimentalInputs.add(new PostChainConfig.TextureInput("RbLensVerticalA", RB_LENS_VERTICAL_A_TEXTURE_ID, 64, 256, true));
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
			Identifier unusedEchoFallback = topology.afterimageSlots() > 0 ? PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[0] : SWAP_TARGET_ID;
			// The afterimage shader always takes 12 echo samplers. Unused slots reuse slot 0's
			// history, or the swap target when there are no slots, so every sampler is bound.
			// afterimageSlots() above 12 leaves the extra targets unsampled.
			for (int slot = 0; slot < 12; slot++) {
				afterimageInputs.add(new PostChainConfig.TargetInput(
					"AfterimageEcho" + slot,
					slot < topology.afterimageSlots() ? PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[slot] : unusedEchoFallback,
					false,
					false
				));
			}
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				EXPERIMENTAL_AFTERIMAGE_SHADER_ID,
				afterimageInputs,
				LevelTargetBundle.MAIN_TARGET_ID,
				Map.of("AfterimageCompositeConfig", afterimageCompositeDefaults())
			));
		} else {
			// Without afterimage, the swap result is copied back so MAIN holds the final image.
			passes.add(new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				BLIT_SHADER_ID,
				List.of(new PostChainConfig.TargetInput("In", SWAP_TARGET_ID, false, false)),
				LevelTargetBundle.MAIN_TARGET_ID,
				Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))
			));
		}
		if (topology.history()) {
			// History stores the final frame. After afterimage that is MAIN, otherwise the swap
			// target holds the same image. This pass comes last so the next frame reads this
			// frame's output.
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
}
