/*
 * Spawns and draws short-lived camera-facing eye sprites while the viewer is on a pale garden
 * surface outside a generic cave context. tick, once per client tick, clears everything when the
 * world changes or the feature is off, drops expired or centered eyes, then spawns new ones at the
 * configured rate. render sorts the shared static EYES list back to front, writes one quad per eye
 * into a single mesh, draws it in its own render pass and then culls again. An eye is placed only
 * where it sits inside the view but off the screen's horizontal center, and it is removed as soon
 * as it falls into that center band.
 */
package com.quavolin.client.experimental.palegardeneyes;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PaleGardenEyesRenderer {
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
	private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
	private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath("shine", "core/pale_garden_eyes");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/particle/pale_garden_eyes/eyes.png");
	/**
	 * Depth is tested but never written, so eyes do not hide one another and correct blending
	 * depends on the back-to-front sort in render; culling is off so quad winding does not matter.
	 */
	private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder()
		.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/pale_garden_eyes"))
		.withBindGroupLayout(BindGroupLayouts.PROJECTION)
		.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
		.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
		.withVertexShader(VERTEX_SHADER)
		.withFragmentShader(FRAGMENT_SHADER)
		.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
		.withPrimitiveTopology(PrimitiveTopology.QUADS)
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
		.withCull(false)
		.withColorTargetState(new ColorTargetState(ALPHA_BLEND))
		.build());
	/**
	 * When all 64 tries fail for one eye, that eye is simply not spawned and its share of the
	 * accumulator is still spent.
	 */
	private static final int MAX_SPAWN_ATTEMPTS = 64;
	private static final RandomSource RANDOM = RandomSource.create();
	private static final List<EyeParticle> EYES = new ArrayList<>();

	/**
	 * Identity hash of the current ClientLevel, used to notice a level swap; reset sets it back to
	 * 0 so the next tick records a fresh value.
	 */
	private static int lastLevelIdentity;
	/**
	 * Carries fractional spawns between ticks so low rates still produce eyes over time.
	 */
	private static double spawnAccumulator;
	/**
	 * Not cleared by reset, so a render failure is logged at most once for the whole run.
	 */
	private static boolean loggedRenderFailure;

	private PaleGardenEyesRenderer() {
	}

	public static void tick(Minecraft client) {
		if (client == null || client.level == null || client.player == null) {
			reset();
			return;
		}
		// Returning before the level check keeps existing eyes frozen in place while paused.
		if (client.isPaused()) {
			return;
		}

		int levelIdentity = System.identityHashCode(client.level);
		if (levelIdentity != lastLevelIdentity) {
			reset();
			lastLevelIdentity = levelIdentity;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// The player's own block must be pale garden surface; stepping out clears all eyes at
		// once.
		if (config == null || !config.enabled || !config.paleGardenEyesEnabled || !isPaleGardenSurface(client.level, client.player.blockPosition(), config)) {
			reset();
			return;
		}

		// nanoTime is monotonic, so lifetimes are not disturbed by wall-clock changes.
		long now = System.nanoTime();
		removeExpiredOrCentered(client, config, now);
		spawnEyes(client, config, now);
	}

	public static void render(LevelRenderContext context) {
		if (context == null || EYES.isEmpty()) {
			return;
		}

		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.gameRenderer == null || client.getTextureManager() == null) {
			reset();
			return;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// With no player, the camera's block position is used for the biome check.
		if (config == null || !config.enabled || !config.paleGardenEyesEnabled || !isPaleGardenSurface(client.level, client.player == null ? BlockPos.containing(client.gameRenderer.mainCamera().position()) : client.player.blockPosition(), config)) {
			reset();
			return;
		}

		RenderTarget mainTarget = client.gameRenderer.mainRenderTarget();
		// Missing attachments or texture skip only this frame and do not reset, so eyes survive a
		// transient gap.
		if (mainTarget == null || mainTarget.getColorTextureView() == null || mainTarget.getDepthTextureView() == null) {
			return;
		}
		AbstractTexture texture = client.getTextureManager().getTexture(TEXTURE);
		if (texture == null || texture.getTextureView() == null) {
			return;
		}

		Camera camera = client.gameRenderer.mainCamera();
		Vec3 cameraPos = camera.position();
		Quaternionf cameraRotation = new Quaternionf(camera.rotation());
		Vector3f baseRight = new Vector3f(1f, 0f, 0f).rotate(cameraRotation);
		Vector3f baseUp = new Vector3f(0f, 1f, 0f).rotate(cameraRotation);
		long now = System.nanoTime();
		TransparencySorting.backToFront(EYES, eye -> TransparencySorting.distanceSquared(cameraPos, eye.x, eye.y, eye.z));
		renderBatch(client, mainTarget, texture, camera, cameraPos, baseRight, baseUp, now, config);
		// Culling after drawing uses the same timestamp, so an eye that finished during this frame
		// was already skipped by renderBatch.
		removeExpiredOrCentered(client, config, now);
	}

	private static void spawnEyes(Minecraft client, ExperimentalConfig config, long now) {
		int cap = Mth.clamp(config.paleGardenEyesParticleCap, 0, 32);
		if (cap <= 0 || EYES.size() >= cap) {
			return;
		}

		double rate = Mth.clamp(config.paleGardenEyesSpawnRate, 0.0D, 5.0D);
		// Rate is per second, spread over 20 ticks: at rate 1.5 the accumulator gains 0.075 per
		// tick and first reaches 1.05 on tick 14, spawning one eye and keeping 0.05.
		spawnAccumulator += rate / 20.0D;
		// Bounded by remaining room under the cap; the early return above stops accumulation
		// entirely while the list is full.
		int wanted = Math.min(Mth.floor(spawnAccumulator), cap - EYES.size());
		if (wanted <= 0) {
			return;
		}
		spawnAccumulator -= wanted;

		for (int i = 0; i < wanted; i++) {
			Placement placement = findPlacement(client, config);
			if (placement == null) {
				continue;
			}
			double lifetimeSeconds = Mth.clamp(config.paleGardenEyesLifetimeSeconds, 0.1D, 2.0D);
			// Lifetime in seconds becomes nanoseconds with a floor of 1 so progress never divides
			// by zero.
			EYES.add(new EyeParticle(
				placement.x(),
				placement.y(),
				placement.z(),
				(float) Mth.clamp(config.paleGardenEyesSize, 0.1D, 4.0D),
				(float) Mth.clamp(config.paleGardenEyesOpacity, 0.0D, 2.0D),
				now,
				Math.max(1L, Math.round(lifetimeSeconds * 1_000_000_000.0D)),
				config.paleGardenEyesEmissive
			));
		}
	}

	private static Placement findPlacement(Minecraft client, ExperimentalConfig config) {
		ClientLevel level = client.level;
		Camera camera = client.gameRenderer == null ? null : client.gameRenderer.mainCamera();
		if (level == null || camera == null) {
			return null;
		}

		Vec3 cameraPos = camera.position();
		double range = Mth.clamp(config.paleGardenEyesSpawnRange, 4.0D, 96.0D);
		double minDistance = Mth.clamp(config.paleGardenEyesMinDistance, 1.0D, 48.0D);
		// Keeps the inner radius below the outer one: range 4 with minDistance 10 gives min(10, 3)
		// = 3.
		minDistance = Math.min(minDistance, Math.max(1.0D, range - 1.0D));
		double clearance = Mth.clamp(config.paleGardenEyesHeightAboveGround, 0.25D, 12.0D);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
			double angle = RANDOM.nextDouble() * (Math.PI * 2.0D);
			// The square root pushes samples outward so area near the outer edge is not
			// undersampled; u = 0.25 lands halfway between minDistance and range.
			double distance = minDistance + Math.sqrt(RANDOM.nextDouble()) * Math.max(0.0D, range - minDistance);
			int x = Mth.floor(cameraPos.x() + Math.cos(angle) * distance);
			int z = Mth.floor(cameraPos.z() + Math.sin(angle) * distance);
			// The heightmap value is the first position above the top motion-blocking non-leaf
			// block, so topY - 1 is the surface block tested below.
			int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			// Columns at the world's vertical limits are skipped.
			if (topY <= level.getMinY() || topY >= level.getMaxY()) {
				continue;
			}

			pos.set(x, topY - 1, z);
			if (!isPaleGardenSurface(level, pos, config) || !isValidGround(level, pos)) {
				continue;
			}

			// Eyes hover clearance blocks above the surface, not on it.
			double y = topY + clearance;
			// Jitter of at most ±0.325 blocks keeps the eye within its column's footprint.
			double px = x + 0.5D + (RANDOM.nextDouble() - 0.5D) * 0.65D;
			double pz = z + 0.5D + (RANDOM.nextDouble() - 0.5D) * 0.65D;
			// A candidate is accepted only if it is in view and outside the center band, so new
			// eyes appear at the sides of the screen.
			ScreenGate gate = screenGate(client, camera, px, y, pz, config);
			if (gate.sideVisible()) {
				return new Placement(px, y, pz);
			}
		}
		return null;
	}

	private static boolean isValidGround(ClientLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Rejects air, fluid-filled blocks and blocks with no collision shape.
		if (state == null || state.isAir() || !state.getFluidState().isEmpty() || state.getCollisionShape(level, pos).isEmpty()) {
			return false;
		}
		// If the registry key cannot be reparsed the block is accepted; otherwise any path
		// containing "leaf" is refused.
		Identifier blockId = Identifier.tryParse(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
		if (blockId == null) {
			return true;
		}
		String path = blockId.getPath();
		return !path.contains("leaves") && !path.contains("leaf");
	}

	/**
	 * Expired eyes are skipped rather than removed here; render removes them after this call.
	 */
	private static void renderBatch(Minecraft client, RenderTarget mainTarget, AbstractTexture texture, Camera camera, Vec3 cameraPos, Vector3f baseRight, Vector3f baseUp, long now, ExperimentalConfig config) {
		var bufferBuilder = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		int appended = 0;
		for (EyeParticle eye : EYES) {
			float progress = eye.progress(now);
			if (progress >= 1.0F) {
				continue;
			}
			if (appendEye(client, camera, bufferBuilder, cameraPos, baseRight, baseUp, eye, now, config)) {
				appended++;
			}
		}

		if (appended <= 0) {
			// An empty builder is still built so any returned mesh is closed and nothing is left
			// open.
			MeshData empty = bufferBuilder.build();
			if (empty != null) {
				empty.close();
			}
			return;
		}

		MeshData mesh = null;
		try {
			mesh = bufferBuilder.build();
			if (mesh != null) {
				drawMesh(mainTarget, mesh, texture);
			}
		} catch (RuntimeException exception) {
			if (!loggedRenderFailure) {
				loggedRenderFailure = true;
				BloomMod.LOGGER.warn("Failed to render Shine Pale Garden Eyes", exception);
			}
		} finally {
			// The mesh is closed in every case, including after a failed draw.
			if (mesh != null) {
				mesh.close();
			}
		}
	}

	/**
	 * Returns false for eyes in the center band or too faint to show, leaving them out of the
	 * count used by renderBatch.
	 */
	private static boolean appendEye(Minecraft client, Camera camera, BufferBuilder bufferBuilder, Vec3 cameraPos, Vector3f baseRight, Vector3f baseUp, EyeParticle eye, long now, ExperimentalConfig config) {
		ScreenGate gate = screenGate(client, camera, eye.x, eye.y, eye.z, config);
		if (gate.centerDead()) {
			return false;
		}
		float alpha = eye.opacity * fade(eye, now, config);
		// 0.002 rounds to an alpha byte of 1 or less, so such eyes would be close to invisible
		// anyway.
		if (alpha <= 0.002F) {
			return false;
		}

		ColorChannels color = shadeColor(client.level, eye, alpha);
		// Corners go counter-clockwise from bottom left with v = 1 at the bottom, so the texture
		// appears upright.
		float half = eye.size * 0.5F;
		vertex(bufferBuilder, cameraPos, eye.x, eye.y, eye.z, baseRight, baseUp, -half, -half, 0.0F, 1.0F, color);
		vertex(bufferBuilder, cameraPos, eye.x, eye.y, eye.z, baseRight, baseUp, half, -half, 1.0F, 1.0F, color);
		vertex(bufferBuilder, cameraPos, eye.x, eye.y, eye.z, baseRight, baseUp, half, half, 1.0F, 0.0F, color);
		vertex(bufferBuilder, cameraPos, eye.x, eye.y, eye.z, baseRight, baseUp, -half, half, 0.0F, 0.0F, color);
		return true;
	}

	private static void vertex(BufferBuilder bufferBuilder, Vec3 cameraPos, double x, double y, double z, Vector3f right, Vector3f up, float offsetX, float offsetY, float u, float v, ColorChannels color) {
		// Positions are made camera-relative before narrowing to float, keeping precision far from
		// the world origin; offsets along the camera's right and up vectors make the quad face the
		// camera.
		float rx = (float) (x - cameraPos.x()) + right.x * offsetX + up.x * offsetY;
		float ry = (float) (y - cameraPos.y()) + right.y * offsetX + up.y * offsetY;
		float rz = (float) (z - cameraPos.z()) + right.z * offsetX + up.z * offsetY;
		VertexConsumer vertex = bufferBuilder.addVertex(rx, ry, rz);
		vertex.setUv(u, v);
		vertex.setColor(color.red, color.green, color.blue, color.alpha);
	}

	private static void drawMesh(RenderTarget mainTarget, MeshData mesh, AbstractTexture texture) {
		int indexCount = mesh.drawState().indexCount();
		if (indexCount <= 0) {
			return;
		}

		GpuBuffer vertexBuffer = TransientMeshArena.upload("pale_garden_eyes", mesh.vertexBuffer());
		// A shared sequential index buffer turns each four vertices into a quad, sized to
		// indexCount.
		RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
		// Uses a copy of the current model-view matrix, a white color modulator, no offset and an
		// identity texture matrix.
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
			RenderSystem.getModelViewMatrixCopy(),
			new Vector4f(1f, 1f, 1f, 1f),
			new Vector3f(),
			new Matrix4f()
		);

		GpuTextureView colorAttachment = mainTarget.getColorTextureView();
		GpuTextureView depthAttachment = mainTarget.getDepthTextureView();
		CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
		// Empty clear values mean the pass draws over the existing color and depth contents.
		try (RenderPass renderPass = commandEncoder.createRenderPass(
			() -> "shine_pale_garden_eyes",
			colorAttachment,
			Optional.empty(),
			depthAttachment,
			OptionalDouble.empty()
		)) {
			renderPass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			// Nearest filtering with edge clamping keeps the pixel-art texture sharp and stops
			// bleeding at quad borders.
			renderPass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			renderPass.setVertexBuffer(0, vertexBuffer.slice());
			renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
			renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
		}
	}

	private static ColorChannels shadeColor(ClientLevel level, EyeParticle eye, float alpha) {
		// Emissive eyes ignore world light; others take the brighter of block and sky light.
		float light = eye.emissive ? 1.0F : lightFactor(level, eye);
		// The same grey goes to all three channels: light 0.5 gives round(127.5) = 128.
		int base = Mth.clamp(Math.round(light * 255.0F), 0, 255);
		int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
		return new ColorChannels(base, base, base, a);
	}

	private static float lightFactor(ClientLevel level, EyeParticle eye) {
		if (level == null) {
			return 1.0F;
		}
		BlockPos pos = BlockPos.containing(eye.x, eye.y, eye.z);
		int packedLight = LightCoordsUtil.getLightCoords(level, pos);
		float blockLight = LightCoordsUtil.block(packedLight) / 15.0F;
		float skyLight = LightCoordsUtil.sky(packedLight) / 15.0F;
		// The 0.20 floor keeps eyes faintly visible in full darkness, grey level 51.
		return Mth.clamp(Math.max(blockLight, skyLight), 0.20F, 1.0F);
	}

	private static float fade(EyeParticle eye, long now, ExperimentalConfig config) {
		float age = eye.ageSeconds(now);
		float lifetime = eye.lifetimeSeconds();
		float fadeSeconds = (float) Mth.clamp(config.paleGardenEyesFadeSeconds, 0.0D, 1.0D);
		// A fade time of about zero turns fading off so eyes show at full opacity.
		if (fadeSeconds <= 0.001F) {
			return 1.0F;
		}
		// Fade-in and fade-out overlap on short lifetimes; lifetime 1.0 s, fade 0.25 s, age 0.1 s
		// gives smoothStep(0.4) = 0.352 against 1.0 for fade-out, so alpha scales by 0.352.
		float fadeIn = smoothStep(age / fadeSeconds);
		float fadeOut = smoothStep((lifetime - age) / fadeSeconds);
		return Mth.clamp(Math.min(fadeIn, fadeOut), 0.0F, 1.0F);
	}

	/**
	 * Approximates normalized screen coordinates from the camera basis and the FOV option, scaling
	 * the horizontal axis by window aspect.
	 */
	private static ScreenGate screenGate(Minecraft client, Camera camera, double x, double y, double z, ExperimentalConfig config) {
		if (client == null || client.getWindow() == null || camera == null) {
			return ScreenGate.invalid();
		}
		Quaternionf rotation = new Quaternionf(camera.rotation());
		Vector3f right = new Vector3f(1f, 0f, 0f).rotate(rotation);
		Vector3f up = new Vector3f(0f, 1f, 0f).rotate(rotation);
		Vector3f forward = new Vector3f(0f, 0f, -1f).rotate(rotation);
		Vec3 cam = camera.position();
		float dx = (float) (x - cam.x());
		float dy = (float) (y - cam.y());
		float dz = (float) (z - cam.z());
		float depth = forward.x * dx + forward.y * dy + forward.z * dz;
		// Points behind or very close to the camera give an invalid gate: not placeable, yet not
		// removed either.
		if (depth <= 0.25F) {
			return ScreenGate.invalid();
		}

		float fovDegrees = Mth.clamp(client.options.fov().get().floatValue(), 30.0F, 110.0F);
		float tanHalfFov = (float) Math.tan(Math.toRadians(fovDegrees) * 0.5D);
		float aspect = client.getWindow().getWidth() / Math.max(1.0F, client.getWindow().getHeight());
		float right2d = (right.x * dx + right.y * dy + right.z * dz) / Math.max(0.001F, depth * tanHalfFov * aspect);
		float up2d = (up.x * dx + up.y * dy + up.z * dz) / Math.max(0.001F, depth * tanHalfFov);
		float centerDead = (float) Mth.clamp(config.paleGardenEyesCenterDeadZone, 0.0D, 0.9D);
		// Frustum bounds are slightly wider than 1 horizontally and narrower than 1 vertically.
		boolean insideFrustum = Math.abs(right2d) <= 1.04F && Math.abs(up2d) <= 0.92F;
		// The dead zone is a vertical band on horizontal position only: with centerDead 0.3,
		// right2d 0.2 counts as centered whatever up2d is.
		boolean inCenter = insideFrustum && Math.abs(right2d) < centerDead;
		return new ScreenGate(insideFrustum && !inCenter, inCenter);
	}

	private static boolean isPaleGardenSurface(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
		if (level == null || pos == null) {
			return false;
		}
		// A biome with no registry key becomes an empty string, which never matches.
		String biome = level.getBiome(pos).unwrapKey()
			.map(key -> key.identifier().toString())
			.orElse("");
		return biome.contains("pale_garden") && !FogFxProfileResolver.isGenericCaveContext(level, pos, config);
	}

	private static float smoothStep(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Drops eyes that finished their lifetime or drifted into the center band; an invalid gate
	 * never removes.
	 */
	private static void removeExpiredOrCentered(Minecraft client, ExperimentalConfig config, long now) {
		Camera camera = client.gameRenderer == null ? null : client.gameRenderer.mainCamera();
		EYES.removeIf(eye -> eye.progress(now) >= 1.0F || screenGate(client, camera, eye.x, eye.y, eye.z, config).centerDead());
	}

	/**
	 * Setting lastLevelIdentity to 0 makes the next tick record the level again.
	 */
	private static void reset() {
		EYES.clear();
		lastLevelIdentity = 0;
		spawnAccumulator = 0.0D;
	}

	private record Placement(double x, double y, double z) {
	}

	/**
	 * sideVisible and centerDead are never both true, since the first requires being outside the
	 * center.
	 */
	private record ScreenGate(boolean sideVisible, boolean centerDead) {
		private static ScreenGate invalid() {
			return new ScreenGate(false, false);
		}
	}

	private record EyeParticle(double x, double y, double z, float size, float opacity, long createdNanos, long lifetimeNanos, boolean emissive) {
		float progress(long now) {
			// Fraction of lifetime used, clamped to 0..1; 1 marks the eye expired.
			return Mth.clamp((float) (now - createdNanos) / lifetimeNanos, 0.0F, 1.0F);
		}

		float ageSeconds(long now) {
			// Clamped so a creation time after now cannot yield a negative age.
			return Math.max(0.0F, (now - createdNanos) / 1_000_000_000.0F);
		}

		float lifetimeSeconds() {
			return lifetimeNanos / 1_000_000_000.0F;
		}
	}

	private record ColorChannels(int red, int green, int blue, int alpha) {
	}
}
