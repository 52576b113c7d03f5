/*
 * Spawns camera-facing, animated light-ray quads above nearby end portal blocks and draws them
 * over the world. tick refreshes the portal block positions in range, drops expired rays and
 * spawns new ones at a rate set by a fractional accumulator. render sorts the live rays back to
 * front, groups them by their current animation frame and issues one draw per frame texture. Both
 * entry points share static state: the ray list, the portal block list, the spawn accumulator and
 * the identity of the last level seen. A change of level clears all of it. Rays keep world
 * positions, which are made camera-relative only when vertices are written.
 */
package com.quavolin.client.experimental.endportal;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.experimental.render.TransparencySorting;
import com.quavolin.client.render.TransientMeshArena;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class EndPortalLightRayRenderer {
	/**
	 * Ray.frame wraps into this range, and buildFrameIds creates exactly this many texture ids,
	 * numbered 00 to 47.
	 */
	private static final int FRAME_COUNT = 48;
	/**
	 * At animation speed 1 a ray advances ten frames per second, so one full 48-frame cycle takes
	 * 4.8 seconds.
	 */
	private static final double BASE_FRAMES_PER_SECOND = 10.0;

	private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);

	private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
	private static final Identifier[] FRAMES = buildFrameIds();

	/**
	 * Quads carry position, UV and color and are alpha-blended. Depth is tested with
	 * GREATER_THAN_OR_EQUAL but never written, so rays never hide one another. Culling is off, so
	 * each quad shows from both sides.
	 */
	private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder()
		.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/end_portal_light_rays"))
		.withBindGroupLayout(BindGroupLayouts.PROJECTION)
		.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
		.withBindGroupLayout(BindGroupLayouts.FOG)
		.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
		.withVertexShader(SHADER)
		.withFragmentShader(SHADER)
		.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
		.withPrimitiveTopology(PrimitiveTopology.QUADS)
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
		.withCull(false)
		.withColorTargetState(new ColorTargetState(ALPHA_BLEND))
		.build());

	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * tick appends to this list and removes from it. render reorders it in place and removes
	 * expired rays during its batches.
	 */
	private static final List<Ray> RAYS = new ArrayList<>();
	/**
	 * During one render call, marks which frame indices already have a batch queued.
	 */
	private static final boolean[] QUEUED_FRAMES = new boolean[FRAME_COUNT];
	/**
	 * Holds the distinct frame indices in first-seen order. After sorting, that is the order of
	 * each frame's farthest ray.
	 */
	private static final int[] FRAME_ORDER = new int[FRAME_COUNT];
	/**
	 * Packed BlockPos longs that EndPortalBlockCache.collect refills each tick. spawnRays draws
	 * random entries from it.
	 */
	private static final LongArrayList PORTAL_BLOCKS = new LongArrayList();

	/**
	 * Zero after reset, so the next tick records the current level again.
	 */
	private static int lastLevelIdentity;
	/**
	 * Carries fractional rays owed from one tick to the next, so low densities still spawn now and
	 * then.
	 */
	private static double spawnAccumulator;
	/**
	 * Limits logging to the first render failure, so a failing draw doesn't flood the log every
	 * frame.
	 */
	private static boolean loggedRenderFailure;

	private EndPortalLightRayRenderer() {}

	/**
	 * Returns the squared distance of the farthest ray still alive, or negative infinity when none
	 * are alive. Expired rays, with progress 1, are ignored.
	 */
	static double renderOrderDistanceSquared(Vec3 cameraPos, long now) {
		double farthest = Double.NEGATIVE_INFINITY;
		for (Ray ray : RAYS) {
			if (ray.progress(now) < 1.0f) {
				farthest = Math.max(farthest, ray.distanceSquared(cameraPos, now));
			}
		}
		return farthest;
	}

	/**
	 * A missing client, level or player drops all state. Pausing only skips spawning and removal;
	 * ray ages come from System.nanoTime, so rays keep aging while paused.
	 */
	public static void tick(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			reset();
			return;
		}

		if (minecraft.isPaused()) {
			return;
		}

		// A different level object yields a different identity hash here, so rays and portal
		// blocks from the old level are discarded.
		int levelIdentity = System.identityHashCode(minecraft.level);
		if (levelIdentity != lastLevelIdentity) {
			reset();
			lastLevelIdentity = levelIdentity;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Turning the effect off clears rays and portal blocks but keeps lastLevelIdentity, so
		// turning it back on doesn't trigger a reset.
		if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalLightRaysEnabled) {
			RAYS.clear();
			PORTAL_BLOCKS.clear();
			spawnAccumulator = 0.0;
			return;
		}

		long now = System.nanoTime();
		// Expiring first lets the cap check in spawnRays count only live rays. Collecting before
		// spawning makes new rays come from the current block set.
		removeExpired(now);
		collectPortalBlocks(minecraft.level, minecraft.player, config);
		spawnRays(config, now);
	}

	public static void render(LevelRenderContext context) {
		if (context == null || RAYS.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		// This reset also zeroes lastLevelIdentity, so the next tick re-records the level.
		if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
			reset();
			return;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalLightRaysEnabled) {
			RAYS.clear();
			return;
		}

		RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
		if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
			return;
		}

		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 cameraPos = camera.position();
		// Quads turn only about the vertical axis: right is horizontal and up is world up, so rays
		// stay upright when the camera tilts.
		Vector3f right = horizontalCameraRight(camera);
		Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
		long now = System.nanoTime();
		// At speed 0 every ray keeps showing its random starting frame.
		double animationSpeed = Mth.clamp(config.endPortalLightRayAnimationSpeed, 0.0, 4.0);
		removeExpired(now);
		// Sorting back to front lets alpha blending composite the farther rays first.
		TransparencySorting.backToFront(RAYS, ray -> ray.distanceSquared(cameraPos, now));
		// Collects each distinct frame once. Sorted rays on frames 7, 3, 7 and 12 give the order
		// 7, 3, 12, which means three draws.
		Arrays.fill(QUEUED_FRAMES, false);
		int queuedFrameCount = 0;
		for (Ray ray : RAYS) {
			int frame = ray.frame(now, animationSpeed);
			if (!QUEUED_FRAMES[frame]) {
				QUEUED_FRAMES[frame] = true;
				FRAME_ORDER[queuedFrameCount++] = frame;
			}
		}

		for (int orderIndex = 0; orderIndex < queuedFrameCount; orderIndex++) {
			int frame = FRAME_ORDER[orderIndex];
			AbstractTexture texture = minecraft.getTextureManager().getTexture(FRAMES[frame]);
			// A frame whose texture isn't available skips its rays for this render call only.
			if (texture == null || texture.getTextureView() == null) {
				continue;
			}
			renderFrameBatch(minecraft, target, texture, frame, cameraPos, right, up, now, animationSpeed);
		}

		removeExpired(now);
	}

	private static void collectPortalBlocks(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
		// The spawn search radius is clamped to 4 through 96 blocks.
		double range = Mth.clamp(config.endPortalLightRaySpawnRange, 4.0, 96.0);
		EndPortalBlockCache.collect(level, player, config, range, PORTAL_BLOCKS);
	}

	private static void spawnRays(ExperimentalConfig config, long now) {
		if (PORTAL_BLOCKS.isEmpty()) {
			spawnAccumulator = 0.0;
			return;
		}

		// Stops spawning while the list is at the cap. A cap of 0 stops spawning completely.
		int cap = Mth.clamp(config.endPortalLightRayParticleCap, 0, 2048);
		if (cap <= 0 || RAYS.size() >= cap) {
			return;
		}

		double density = Mth.clamp(config.endPortalLightRayDensity, 0.0, 200.0);
		// Each call adds density / 20. A density of 30 adds 1.5, so successive calls spawn one
		// ray, then two, and so on.
		spawnAccumulator += density / 20.0;
		// Spawns at most 16 rays per call and never more than the cap leaves room for. Only what
		// was spawned is taken from the accumulator.
		int count = Math.min(Mth.floor(spawnAccumulator), Math.min(16, cap - RAYS.size()));
		if (count <= 0) {
			return;
		}
		spawnAccumulator -= count;

		float size = (float) Mth.clamp(config.endPortalLightRaySize, 0.05, 4.0);
		float xSize = (float) Mth.clamp(config.endPortalLightRayXSize, 0.05, 4.0);
		float ySize = (float) Mth.clamp(config.endPortalLightRayYSize, 0.05, 4.0);
		float opacity = (float) Mth.clamp(config.endPortalLightRayOpacity, 0.0, 2.0);
		double lifetimeSeconds = Mth.clamp(config.endPortalLightRayLifetimeSeconds, 0.25, 12.0);
		// At least one nanosecond, so Ray.progress never divides by zero.
		long lifetimeNanos = Math.max(1L, Math.round(lifetimeSeconds * 1_000_000_000.0));
		double riseSpeed = Mth.clamp(config.endPortalLightRayRiseSpeed, 0.0, 6.0);
		double spread = Mth.clamp(config.endPortalLightRaySpawnSpread, 0.0, 1.0);
		boolean emissive = config.endPortalLightRaysEmissive;

		for (int i = 0; i < count; i++) {
			// Picks a uniformly random portal block. The ray is jittered up to half of spread each
			// way from the block's center in X and Z, and placed 0.035 to 0.075 above its base.
			BlockPos source = BlockPos.of(PORTAL_BLOCKS.getLong(RANDOM.nextInt(PORTAL_BLOCKS.size())));
			double x = source.getX() + 0.5 + (RANDOM.nextDouble() - 0.5) * spread;
			double y = source.getY() + 0.035 + RANDOM.nextDouble() * 0.04;
			double z = source.getZ() + 0.5 + (RANDOM.nextDouble() - 0.5) * spread;
			// Rise speed varies from 78% to 122% of the setting, size from 76% to 124% and opacity
			// from 72% to 100%. A random starting frame keeps rays from animating in step.
			RAYS.add(new Ray(
				x,
				y,
				z,
				riseSpeed * (0.78 + RANDOM.nextDouble() * 0.44),
				size * (0.76f + RANDOM.nextFloat() * 0.48f),
				xSize,
				ySize,
				opacity * (0.72f + RANDOM.nextFloat() * 0.28f),
				RANDOM.nextFloat() * FRAME_COUNT,
				now,
				lifetimeNanos,
				emissive
			));
		}
	}

	/**
	 * Walks every ray, removes any that has expired and appends a quad for each ray currently on
	 * this frame. The quads are then uploaded and drawn as one mesh with this frame's texture.
	 */
	private static void renderFrameBatch(
		Minecraft minecraft,
		RenderTarget target,
		AbstractTexture texture,
		int frame,
		Vec3 cameraPos,
		Vector3f right,
		Vector3f up,
		long now,
		double animationSpeed
	) {
		BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		int quads = 0;
		Iterator<Ray> iterator = RAYS.iterator();

		while (iterator.hasNext()) {
			Ray ray = iterator.next();
			float progress = ray.progress(now);
			if (progress >= 1.0f) {
				iterator.remove();
				continue;
			}
			if (ray.frame(now, animationSpeed) != frame) {
				continue;
			}
			if (appendRay(minecraft.level, buffer, cameraPos, right, up, ray, progress)) {
				quads++;
			}
		}

		// Even with no quads, the builder is built and any returned mesh is closed before
		// returning.
		if (quads <= 0) {
			MeshData empty = buffer.build();
			if (empty != null) {
				empty.close();
			}
			return;
		}

		MeshData mesh = null;
		try {
			mesh = buffer.build();
			if (mesh != null) {
				drawMesh(minecraft, target, mesh, texture);
			}
		} catch (RuntimeException exception) {
			if (!loggedRenderFailure) {
				loggedRenderFailure = true;
				BloomMod.LOGGER.warn("Failed to render Shine end portal light rays", exception);
			}
		} finally {
			if (mesh != null) {
				mesh.close();
			}
		}
	}

	/**
	 * Returns false, adding no vertices, when the faded alpha is nearly zero, so the caller counts
	 * only written quads.
	 */
	private static boolean appendRay(
		ClientLevel level,
		BufferBuilder buffer,
		Vec3 cameraPos,
		Vector3f right,
		Vector3f up,
		Ray ray,
		float progress
	) {
		float alpha = Mth.clamp(ray.opacity * fade(progress), 0.0f, 1.0f);
		if (alpha <= 0.002f) {
			return false;
		}

		double seconds = ray.ageSeconds(progress);
		double x = ray.x;
		// The ray rises linearly with its age from its spawn height.
		double y = ray.y + ray.riseSpeed * seconds;
		double z = ray.z;

		// The quad spans from -width to +width around the ray point, so its full width is twice
		// this value. It extends upward by height from the base.
		float width = ray.size * ray.xSize;
		float height = ray.size * ray.ySize;
		int color = shadeColor(level, ray, alpha);

		// The bottom edge gets v = 0 and the top edge v = 1.
		vertex(buffer, cameraPos, x, y, z, right, up, -width, 0.0f, 0.0f, 0.0f, color);
		vertex(buffer, cameraPos, x, y, z, right, up, width, 0.0f, 1.0f, 0.0f, color);
		vertex(buffer, cameraPos, x, y, z, right, up, width, height, 1.0f, 1.0f, color);
		vertex(buffer, cameraPos, x, y, z, right, up, -width, height, 0.0f, 1.0f, color);
		return true;
	}

	private static void vertex(
		BufferBuilder buffer,
		Vec3 cameraPos,
		double x,
		double y,
		double z,
		Vector3f right,
		Vector3f up,
		float localX,
		float localY,
		float u,
		float v,
		int color
	) {
		// Subtracting the camera position in double before the cast to float keeps precision far
		// from the world origin.
		float worldX = (float) (x - cameraPos.x()) + right.x * localX + up.x * localY;
		float worldY = (float) (y - cameraPos.y()) + right.y * localX + up.y * localY;
		float worldZ = (float) (z - cameraPos.z()) + right.z * localX + up.z * localY;
		VertexConsumer vertex = buffer.addVertex(worldX, worldY, worldZ);
		vertex.setUv(u, v);
		vertex.setColor(color);
	}

	private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, AbstractTexture texture) {
		int indexCount = mesh.drawState().indexCount();
		if (indexCount <= 0) {
			return;
		}

		// The sequential quad index buffer supplies indices, so only vertices are uploaded.
		// Vertices are already camera-relative, so the model-view copy supplies the rest of the
		// transform.
		GpuBuffer vertexBuffer = TransientMeshArena.upload("end_portal_light_rays", mesh.vertexBuffer());
		RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
			RenderSystem.getModelViewMatrixCopy(),
			new Vector4f(1.0f, 1.0f, 1.0f, 1.0f),
			new Vector3f(),
			new Matrix4f()
		);

		GpuTextureView colorAttachment = target.getColorTextureView();
		GpuTextureView depthAttachment = target.getDepthTextureView();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// The empty optionals mean neither the color nor the depth attachment is cleared, so rays
		// draw over the existing frame.
		try (RenderPass renderPass = encoder.createRenderPass(
			() -> "shine_end_portal_light_rays",
			colorAttachment,
			Optional.empty(),
			depthAttachment,
			OptionalDouble.empty()
		)) {
			renderPass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			renderPass.setUniform("Fog", RenderSystem.getShaderFog());
			renderPass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			renderPass.setVertexBuffer(0, vertexBuffer.slice());
			renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
			renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
		}
	}

	/**
	 * Packs a gray ARGB value. For alpha 0.5 and light 1, a is 128 and each channel is 255, giving
	 * 0x80FFFFFF.
	 */
	private static int shadeColor(ClientLevel level, Ray ray, float alpha) {
		float light = ray.emissive ? 1.0f : lightFactor(level, ray);
		int channel = Mth.clamp(Math.round(255.0f * light), 0, 255);
		int a = Mth.clamp(Math.round(alpha * 255.0f), 0, 255);
		return (a << 24) | (channel << 16) | (channel << 8) | channel;
	}

	/**
	 * Uses the brighter of block light and sky light at the ray's spawn position, not its risen
	 * one. The result is scaled to 0 to 1 and floored at 0.22, so block light 6 with no sky light
	 * gives 0.4.
	 */
	private static float lightFactor(ClientLevel level, Ray ray) {
		if (level == null) {
			return 1.0f;
		}

		BlockPos pos = BlockPos.containing(ray.x, ray.y, ray.z);
		int packed = LightCoordsUtil.getLightCoords(level, pos);
		float block = LightCoordsUtil.block(packed) / 15.0f;
		float sky = LightCoordsUtil.sky(packed) / 15.0f;
		return Mth.clamp(Math.max(block, sky), 0.22f, 1.0f);
	}

	private static Vector3f horizontalCameraRight(Camera camera) {
		Vector3f forward = new Vector3f(camera.forwardVector());
		// Turns the forward direction's XZ part by 90 degrees. Looking straight up or down leaves
		// it near zero, so the fallback is +X.
		Vector3f right = new Vector3f(-forward.z, 0.0f, forward.x);
		if (right.lengthSquared() < 0.00001f) {
			return new Vector3f(1.0f, 0.0f, 0.0f);
		}
		return right.normalize();
	}

	/**
	 * Fades in linearly over the first 12% of life and out along a smoothstep over the last 38%.
	 * Progress 0.06 gives 0.5. Progress 0.81 maps to t = 0.5, and smoothstep(0.5) = 0.5, so it
	 * also gives 0.5.
	 */
	private static float fade(float progress) {
		float fadeIn = Mth.clamp(progress / 0.12f, 0.0f, 1.0f);
		float fadeOut = 1.0f - smoothStep(Mth.clamp((progress - 0.62f) / 0.38f, 0.0f, 1.0f));
		return fadeIn * fadeOut;
	}

	private static float smoothStep(float value) {
		float t = Mth.clamp(value, 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}

	private static void removeExpired(long now) {
		RAYS.removeIf(ray -> ray.progress(now) >= 1.0f);
	}

	private static void reset() {
		RAYS.clear();
		PORTAL_BLOCKS.clear();
		lastLevelIdentity = 0;
		spawnAccumulator = 0.0;
	}

	/**
	 * Uses Locale.ROOT zero padding, so index 5 becomes end_portal_light_ray_frame_05.png.
	 */
	private static Identifier[] buildFrameIds() {
		Identifier[] frames = new Identifier[FRAME_COUNT];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = Identifier.fromNamespaceAndPath(
				"shine",
				"textures/particle/end_portal/light_rays/" + String.format(
					Locale.ROOT,
					"end_portal_light_ray_frame_%02d",
					i
				) + ".png"
			);
		}
		return frames;
	}

	private record Ray(
		double x,
		double y,
		double z,
		double riseSpeed,
		float size,
		float xSize,
		float ySize,
		float opacity,
		float frameOffset,
		long createdNanos,
		long lifetimeNanos,
		boolean emissive
	) {
		/**
		 * Progress is 0 at creation and 1 once the lifetime has passed, clamped to that range.
		 */
		float progress(long now) {
			return Mth.clamp((float) (now - createdNanos) / (float) lifetimeNanos, 0.0f, 1.0f);
		}

		/**
		 * Converts progress back to seconds. Because progress is clamped, the age never exceeds
		 * the lifetime.
		 */
		double ageSeconds(float progress) {
			return progress * (lifetimeNanos / 1_000_000_000.0);
		}

		/**
		 * Frame equals floor(frameOffset + seconds * 10 * speed) modulo 48, and floorMod keeps it
		 * non-negative. With an offset of 40.3, one second elapsed and speed 1, this is 50.3,
		 * which gives frame 2.
		 */
		int frame(long now, double animationSpeed) {
			double seconds = (now - createdNanos) / 1_000_000_000.0;
			return Math.floorMod(
				(int) Math.floor(frameOffset + seconds * BASE_FRAMES_PER_SECOND * animationSpeed),
				FRAME_COUNT
			);
		}

		/**
		 * Uses the risen height, so sorting matches where the quad is actually drawn.
		 */
		double distanceSquared(Vec3 cameraPos, long now) {
			float progress = progress(now);
			double renderY = y + riseSpeed * ageSeconds(progress);
			return TransparencySorting.distanceSquared(cameraPos.x(), cameraPos.y(), cameraPos.z(), x, renderY, z);
		}
	}
}
