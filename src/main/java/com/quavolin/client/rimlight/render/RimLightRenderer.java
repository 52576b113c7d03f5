/*
 * Draws a rim-light post effect over the rendered world each frame. Config values, the camera far
 * plane, the time of day and rain are packed into a 14x1 settings texture. A two-pass post chain
 * sized to the main target is built lazily. The chain runs through a fresh frame graph that
 * imports the main and rim-mask targets. Static fields cache the chain, its size, the current
 * world and the last uploaded values. forceRecreate marks the chain for rebuilding after a resize,
 * a world change, a resource reload or a compatibility block. init must run first so that reload
 * and client-stop hooks free and rebuild GPU resources.
 */
package com.quavolin.client.rimlight.render;

import com.quavolin.BloomMod;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.render.PostProcessingSupport;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector4f;

public final class RimLightRenderer {
	private static final Identifier RIM_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/rimlight");
	private static final Identifier BLIT_SHADER_ID = Identifier.withDefaultNamespace("post/blit");
	private static final Identifier SCREEN_QUAD_SHADER_ID = Identifier.withDefaultNamespace("core/screenquad");
	private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath("shine", "runtime_rimlight");
	private static final Identifier RIM_SWAP_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "rim_swap");
	private static final Identifier SETTINGS_INPUT_ID = Identifier.fromNamespaceAndPath("shine", "rim_settings");
	/**
	 * Texture-manager id that the chain's RimSettings texture input resolves to, so registering
	 * the dynamic texture under it lets the shader read uploaded values instead of a file.
	 */
	private static final Identifier SETTINGS_TEXTURE_ID = SETTINGS_INPUT_ID.withPath(path -> "textures/effect/" + path + ".png");
	/**
	 * Targets the chain does not allocate itself; RimTargetBundle supplies them per frame.
	 */
	private static final Set<Identifier> EXTERNAL_TARGETS = Set.of(LevelTargetBundle.MAIN_TARGET_ID, RimLightMaskRenderer.MASK_TARGET_ID);
	private static final float DEFAULT_NEAR_PLANE = 0.05F;
	private static final float DEFAULT_FAR_PLANE = 1024.0F;
	private static final float THICKNESS_MIN = 1.0F;
	private static final float THICKNESS_MAX = 12.0F;
	private static final int SETTINGS_TEXTURE_WIDTH = 14;
	private static final int SETTINGS_TEXTURE_HEIGHT = 1;
	/**
	 * Texel columns of the settings texture, one per packed value, in the same order
	 * uploadSettings writes them.
	 */
	private static final int IDX_MODE = 0;
	private static final int IDX_COLOR_INFLUENCE = 1;
	private static final int IDX_THICKNESS = 2;
	private static final int IDX_STRENGTH = 3;
	private static final int IDX_DEPTH_THRESHOLD = 4;
	private static final int IDX_MAX_DISTANCE = 5;
	private static final int IDX_NEAR = 6;
	private static final int IDX_FAR = 7;
	private static final int IDX_DAY_FACTOR = 8;
	private static final int IDX_RAIN_FACTOR = 9;
	private static final int IDX_SUN_R = 10;
	private static final int IDX_SUN_G = 11;
	private static final int IDX_SUN_B = 12;
	private static final int IDX_DARKNESS_RESPONSE = 13;
	private static PostChain runtimeChain;
	private static ProjectionMatrixBuffer projectionBuffer;
	private static final Projection ORTHO_PROJECTION = new Projection();
	private static DynamicTexture settingsTexture;
	/**
	 * -1 can never equal a positive target size, so the first frame always records the size and
	 * forces a chain build.
	 */
	private static int runtimeChainWidth = -1;
	private static int runtimeChainHeight = -1;
	private static int lastWorldIdentity = 0;
	private static RimLightConfig lastConfig;
	/**
	 * -1 sentinels make the first comparison in shouldUpload differ, although a null lastConfig
	 * already forces an upload.
	 */
	private static float lastNear = -1.0F;
	private static float lastFar = -1.0F;
	private static float lastDay = -1.0F;
	private static float lastRain = -1.0F;
	/**
	 * Starts true so the first call to ensureRuntimeChain builds the chain.
	 */
	private static boolean forceRecreate = true;
	private static boolean warnedChainLoadFailure;
	private static boolean loggedProcessChainRun;
	private static boolean compatibilityDisabled;
	private static String compatibilityMessage;

	private RimLightRenderer() {
	}

	/**
	 * After a reload the chain is closed because its shaders may have changed, and the upload
	 * cache is cleared so the next frame rewrites the settings texture. The texture object itself
	 * is kept.
	 */
	public static void init() {
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			public Identifier getFabricId() {
				return Identifier.fromNamespaceAndPath("shine", "rimlight_reload");
			}

			public void onResourceManagerReload(ResourceManager manager) {
				forceRecreate = true;
				warnedChainLoadFailure = false;
				closeRuntimeChain();
				RimLightMaskRenderer.reset();
				resetUploadedState();
			}
		});
	}

	public static void onConfigSaved() {
		resetUploadedState();
	}

	public static void renderIfEnabled(LevelRenderContext context) {
		// The compatibility check only runs when the master toggle is on, because &&
		// short-circuits.
		if (ShineMasterToggle.enabled() && !shouldSkipForCompatibility()) {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.level == null) {
				return;
			} else {
				RimLightConfig config = RimLightConfigManager.fastConfig();
				if (config.ENABLE_RIM_LIGHT <= 0) {
					return;
				} else {
					RenderTarget mainTarget = minecraft.gameRenderer.mainRenderTarget();
					if (mainTarget != null && mainTarget.width > 0 && mainTarget.height > 0) {
						// A new level object gives a different identity hash, which triggers a
						// chain rebuild on world change.
						int worldIdentity = System.identityHashCode(minecraft.level);
						if (mainTarget.width != runtimeChainWidth || mainTarget.height != runtimeChainHeight || worldIdentity != lastWorldIdentity) {
							runtimeChainWidth = mainTarget.width;
							runtimeChainHeight = mainTarget.height;
							lastWorldIdentity = worldIdentity;
							forceRecreate = true;
						}

						ensureSettingsTexture(minecraft);
						// Falls back to 1024 when there is no context or camera state. The !(x >
						// 0) test also catches NaN and zero.
						float farPlane = context != null && context.levelState().cameraRenderState != null ? context.levelState().cameraRenderState.depthFar : 1024.0F;
						if (!(farPlane > 0.0F)) {
							farPlane = 1024.0F;
						}

						// Near is fixed at 0.05 and rain is either 0 or 1. Far is raised to at
						// least 32 so its packed value (far - 32) / 480 is never negative. For
						// example, a far plane of 256 gives 224 / 480 ≈ 0.467, which becomes byte
						// 119.
						uploadSettings(config, 0.05F, Math.max(32.0F, farPlane), computeDayFactor(minecraft), minecraft.level.isRaining() ? 1.0F : 0.0F);
						// Settings are uploaded before the chain exists, so values are current
						// even on the first frame. A null chain means compilation failed;
						// forceRecreate stays true and the build is retried next frame.
						PostChain chain = ensureRuntimeChain(mainTarget.width, mainTarget.height);
						if (chain == null) {
							return;
						} else {
							// The mask is prepared here only if an earlier hook has not already
							// done it this frame. Without a mask target the pass is skipped.
							if (!RimLightMaskRenderer.hasPreparedMaskThisFrame()) {
								RimLightMaskRenderer.prepareIfEnabled();
							}

							RenderTarget maskTarget = RimLightMaskRenderer.getMaskTarget();
							if (maskTarget == null) {
								return;
							} else {
								ShineFpsDiagnostics.recordActiveRenderTargets("Rim light post", 1);
								processChain(chain, mainTarget, maskTarget);
							}
						}
					} else {
						return;
					}
				}
			}
		}
	}

	public static void renderIfEnabled() {
		renderIfEnabled(null);
	}

	/**
	 * Logs only when the blocked state or its message changes. While blocked, the chain and mask
	 * are freed and both rebuild and re-upload are forced, so clearing the block needs no extra
	 * work.
	 */
	private static boolean shouldSkipForCompatibility() {
		Optional<String> reason = ShineCompatibilityApi.firstBlockReason(ShineSystem.RIM_LIGHT);
		if (reason.isEmpty()) {
			if (compatibilityDisabled) {
				BloomMod.LOGGER.info("Shine rim light re-enabled: compatibility blockers cleared.");
				compatibilityDisabled = false;
				compatibilityMessage = null;
			}

			return false;
		} else {
			String message = "Shine rim light disabled: " + (String)reason.get();
			if (!compatibilityDisabled || !Objects.equals(message, compatibilityMessage)) {
				BloomMod.LOGGER.info(message);
				compatibilityDisabled = true;
				compatibilityMessage = message;
				closeRuntimeChain();
				RimLightMaskRenderer.reset();
				forceRecreate = true;
				resetUploadedState();
			}

			return true;
		}
	}

	/**
	 * Returns the cached chain unless it is flagged for rebuild. The chain id carries the size,
	 * for example runtime_rimlight_1920x1080. A failure is logged once, until a build succeeds or
	 * resources reload.
	 */
	private static PostChain ensureRuntimeChain(int width, int height) {
		if (!forceRecreate && runtimeChain != null) {
			return runtimeChain;
		} else {
			closeRuntimeChain();
			Minecraft minecraft = Minecraft.getInstance();

			try {
				// The orthographic projection is sized to the same width and height as the chain's
				// targets.
				ORTHO_PROJECTION.setupOrtho(width, height, 0.05F, 1024.0F, false);
				runtimeChain = PostChain.load(
					buildRuntimeConfig(width, height),
					minecraft.getTextureManager(),
					EXTERNAL_TARGETS,
					RUNTIME_CHAIN_ID.withSuffix("_" + width + "x" + height),
					ORTHO_PROJECTION,
					projectionBuffer()
				);
				forceRecreate = false;
				warnedChainLoadFailure = false;
				return runtimeChain;
			} catch (ShaderManager.CompilationException e) {
				if (!warnedChainLoadFailure) {
					BloomMod.LOGGER.warn("Shine rim light post chain could not be built.", e);
					warnedChainLoadFailure = true;
				}

				forceRecreate = true;
				return null;
			}
		}
	}

	/**
	 * The first pass reads main colour, main depth (the true flag), the mask and the settings
	 * texture, and writes rim_swap. The second pass blits rim_swap back into main, so no pass
	 * samples the target it writes.
	 */
	private static PostChainConfig buildRuntimeConfig(int width, int height) {
		Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
		// The swap target is given the main target's exact width and height; the chain is rebuilt
		// whenever those change.
		targets.put(RIM_SWAP_TARGET_ID, new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), true, 0));
		List<PostChainConfig.Pass> passes = List.of(
			new PostChainConfig.Pass(
				SCREEN_QUAD_SHADER_ID,
				RIM_SHADER_ID,
				List.of(
					new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, false),
					new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false),
					new PostChainConfig.TargetInput("RimMask", RimLightMaskRenderer.MASK_TARGET_ID, false, false),
					new PostChainConfig.TextureInput("RimSettings", SETTINGS_INPUT_ID, 14, 1, false)
				),
				RIM_SWAP_TARGET_ID,
				Map.of()
			),
			new PostChainConfig.Pass(SCREEN_QUAD_SHADER_ID, BLIT_SHADER_ID, List.of(new PostChainConfig.TargetInput("In", RIM_SWAP_TARGET_ID, false, false)), LevelTargetBundle.MAIN_TARGET_ID, Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F)))))
		);
		return new PostChainConfig(targets, passes);
	}

	/**
	 * A new frame graph is built for each call. The two imported handles let addToFrame wire the
	 * external targets into the chain's passes, and execute runs them with the shared allocator.
	 */
	private static void processChain(PostChain chain, RenderTarget mainTarget, RenderTarget maskTarget) {
		FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
		RimTargetBundle targetBundle = new RimTargetBundle(frameGraphBuilder.importExternal("main", mainTarget), frameGraphBuilder.importExternal("rim_mask", maskTarget));
		chain.addToFrame(frameGraphBuilder, mainTarget.width, mainTarget.height, targetBundle);
		frameGraphBuilder.execute(PostProcessingSupport.frameAllocator());
		// The debug line is logged only on the first run after startup or shutdown.
		if (!loggedProcessChainRun) {
			BloomMod.LOGGER.debug("Shine rim light post chain executed with main={}x{}.", mainTarget.width, mainTarget.height);
			loggedProcessChainRun = true;
		}
	}

	/**
	 * Creates and registers the 14x1 texture once. The upload cache is reset so the empty new
	 * texture gets filled on the next upload.
	 */
	private static void ensureSettingsTexture(Minecraft minecraft) {
		if (settingsTexture != null) {
			return;
		} else {
			NativeImage image = new NativeImage(14, 1, false);
			settingsTexture = new DynamicTexture(() -> "Shine rim light settings", image);
			minecraft.getTextureManager().register(SETTINGS_TEXTURE_ID, settingsTexture);
			resetUploadedState();
		}
	}

	// Packs each setting, normalized to 0..1, into one greyscale texel of the settings texture read by the shader.
	private static void uploadSettings(RimLightConfig config, float nearPlane, float farPlane, float dayFactor, float rainFactor) {
		// Skips all work when nothing compared in shouldUpload has changed.
		if (settingsTexture != null && shouldUpload(config, nearPlane, farPlane, dayFactor, rainFactor)) {
			NativeImage image = settingsTexture.getPixels();
			if (image == null) {
				return;
			} else {
				// Maps a mode of 0..2 to 0..1; for example, mode 1 gives 0.5, which becomes byte
				// 128. Higher modes clamp to 255 in toByte.
				float mode = config.ENABLE_RIM_LIGHT / 2.0F;
				float colorInfluence = config.RIM_COLOR_INFLUENCE / 2.0F;
				// Maps thickness 1..12 to 0..1; for example, 4 gives 3 / 11 ≈ 0.273, which becomes
				// byte 70.
				float thickness = (config.RIM_THICKNESS - 1.0F) / 11.0F;
				// Strength and depth threshold both map 0.1..1.0 to 0..1.
				float strength = (config.RIM_STRENGTH - 0.1F) / 0.9F;
				float depthThreshold = (config.RIM_DEPTH_THRESHOLD - 0.1F) / 0.9F;
				// Maps max distance 16..128 to 0..1; for example, 64 gives 48 / 112 ≈ 0.429, which
				// becomes byte 109.
				float maxDistance = (config.RIM_MAX_DISTANCE - 16.0F) / 112.0F;
				// With the fixed near plane of 0.05 this is 0.04 / 0.49 ≈ 0.082, which becomes
				// byte 21.
				float nearPacked = (nearPlane - 0.01F) / 0.49F;
				float farPacked = (farPlane - 32.0F) / 480.0F;
				// Sun tint blends from (0.35, 0.45, 0.8) at dayFactor 0 to (1.0, 0.95, 0.72) at
				// dayFactor 1.
				float sunR = lerp(0.35F, 1.0F, dayFactor);
				float sunG = lerp(0.45F, 0.95F, dayFactor);
				float sunB = lerp(0.8F, 0.72F, dayFactor);
				setScalar(image, 0, mode);
				setScalar(image, 1, colorInfluence);
				setScalar(image, 2, thickness);
				setScalar(image, 3, strength);
				setScalar(image, 4, depthThreshold);
				setScalar(image, 5, maxDistance);
				setScalar(image, 6, nearPacked);
				setScalar(image, 7, farPacked);
				setScalar(image, 8, dayFactor);
				setScalar(image, 9, rainFactor);
				setScalar(image, 10, sunR);
				setScalar(image, 11, sunG);
				setScalar(image, 12, sunB);
				// Written without remapping, so only values in 0..1 survive; anything outside is
				// clamped.
				setScalar(image, 13, config.RIM_DARKNESS_RESPONSE);
				settingsTexture.upload();
				// A copy is stored so that later changes to the live config object show up as
				// differences.
				lastConfig = config.copy();
				lastNear = nearPlane;
				lastFar = farPlane;
				lastDay = dayFactor;
				lastRain = rainFactor;
			}
		}
	}

	/**
	 * Uses exact float comparisons on seven config fields and four frame inputs. Because dayFactor
	 * moves with the clock, uploads recur as time passes.
	 */
	private static boolean shouldUpload(RimLightConfig config, float nearPlane, float farPlane, float dayFactor, float rainFactor) {
		return lastConfig == null
			|| lastConfig.ENABLE_RIM_LIGHT != config.ENABLE_RIM_LIGHT
			|| lastConfig.RIM_COLOR_INFLUENCE != config.RIM_COLOR_INFLUENCE
			|| lastConfig.RIM_THICKNESS != config.RIM_THICKNESS
			|| lastConfig.RIM_STRENGTH != config.RIM_STRENGTH
			|| lastConfig.RIM_DEPTH_THRESHOLD != config.RIM_DEPTH_THRESHOLD
			|| lastConfig.RIM_MAX_DISTANCE != config.RIM_MAX_DISTANCE
			|| lastConfig.RIM_DARKNESS_RESPONSE != config.RIM_DARKNESS_RESPONSE
			|| lastNear != nearPlane
			|| lastFar != farPlane
			|| lastDay != dayFactor
			|| lastRain != rainFactor;
	}

	/**
	 * Uses a cosine curve over the 24000-tick day. Tick 6000 gives shifted 0, so the result is 1.
	 * Tick 18000 gives π, so the result is 0. Tick 0 gives 0.5.
	 */
	private static float computeDayFactor(Minecraft minecraft) {
		long dayTime = minecraft.level.getOverworldClockTime() % 24000L;
		float normalized = (float)dayTime / 24000.0F;
		float shifted = (normalized - 0.25F) * (float) (Math.PI * 2);
		float sun = (float)(Math.cos(shifted) * 0.5 + 0.5);
		return clamp(sun, 0.0F, 1.0F);
	}

	/**
	 * Writes an opaque greyscale texel with the same byte in all three colour channels.
	 */
	private static void setScalar(NativeImage image, int x, float value) {
		int channel = toByte(value);
		int argb = 0xFF000000 | channel << 16 | channel << 8 | channel;
		image.setPixel(x, 0, argb);
	}

	/**
	 * Clamps to 0..1, then rounds to 0..255. NaN passes through the clamps, and Math.round turns
	 * it into 0.
	 */
	private static int toByte(float value) {
		int scaled = Math.round(clamp(value, 0.0F, 1.0F) * 255.0F);
		return Math.max(0, Math.min(255, scaled));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * clamp(t, 0.0F, 1.0F);
	}

	/**
	 * Safe to call repeatedly; it does nothing once the chain is null.
	 */
	private static void closeRuntimeChain() {
		if (runtimeChain != null) {
			runtimeChain.close();
			runtimeChain = null;
		}
	}

	/**
	 * Created once and shared by every rebuilt chain; only shutdown closes it.
	 */
	private static ProjectionMatrixBuffer projectionBuffer() {
		if (projectionBuffer == null) {
			projectionBuffer = new ProjectionMatrixBuffer("shine_rimlight_post");
		}

		return projectionBuffer;
	}

	/**
	 * A null lastConfig makes the next shouldUpload return true.
	 */
	private static void resetUploadedState() {
		lastConfig = null;
		lastNear = -1.0F;
		lastFar = -1.0F;
		lastDay = -1.0F;
		lastRain = -1.0F;
	}

	/**
	 * Frees the chain, projection buffer, texture and mask. It restores every sentinel so a later
	 * frame rebuilds everything, including a new settings texture.
	 */
	private static void shutdown() {
		closeRuntimeChain();
		if (projectionBuffer != null) {
			projectionBuffer.close();
			projectionBuffer = null;
		}

		if (settingsTexture != null) {
			settingsTexture.close();
			settingsTexture = null;
		}

		RimLightMaskRenderer.reset();
		runtimeChainWidth = -1;
		runtimeChainHeight = -1;
		lastWorldIdentity = 0;
		forceRecreate = true;
		warnedChainLoadFailure = false;
		loggedProcessChainRun = false;
		resetUploadedState();
	}

	/**
	 * Holds the frame-graph handles for the two external targets. replace lets the chain swap a
	 * handle as passes write; it throws for other ids, while get returns null for them.
	 */
	private static final class RimTargetBundle implements PostChain.TargetBundle {
		private ResourceHandle<RenderTarget> main;
		private ResourceHandle<RenderTarget> rimMask;

		private RimTargetBundle(ResourceHandle<RenderTarget> main, ResourceHandle<RenderTarget> rimMask) {
			this.main = main;
			this.rimMask = rimMask;
		}

		public void replace(Identifier identifier, ResourceHandle<RenderTarget> resourceHandle) {
			if (identifier.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
				this.main = resourceHandle;
			} else if (identifier.equals(RimLightMaskRenderer.MASK_TARGET_ID)) {
				this.rimMask = resourceHandle;
			} else {
				throw new IllegalArgumentException("No target with id " + identifier);
			}
		}

		public ResourceHandle<RenderTarget> get(Identifier identifier) {
			if (identifier.equals(LevelTargetBundle.MAIN_TARGET_ID)) {
				return this.main;
			} else {
				return identifier.equals(RimLightMaskRenderer.MASK_TARGET_ID) ? this.rimMask : null;
			}
		}
	}
}
