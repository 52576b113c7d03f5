/*
 * Simulates and draws short-lived, camera-facing textured quads that spread out from a point and
 * drift upward. spawn adds randomized particles to one shared static list, capped by
 * configuration. tick and render drop expired particles, and they clear the list when the level
 * changes or the effect is disabled. Motion is computed in closed form from each particle's
 * creation time and the current nanoTime, so no per-frame state advances. render sorts the
 * particles back to front, then issues one draw per texture, building camera-relative quads and
 * submitting them through the registered pipeline.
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

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class EndPortalRisingBurstRenderer {
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
	private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
	private static final Identifier[] TEXTURES = new Identifier[] {
			Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_01.png"),
			Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_02.png"),
			Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_03.png"),
			Identifier.fromNamespaceAndPath("shine", "textures/particle/end_portal/rising_burst/snow_04.png")
	};
	private static final int BURST_COLOR = 0x659B7D;
	/**
	 * Depth is tested but not written, so overlapping translucent quads never hide each other.
	 * Culling is off because rolled billboards may show either face. QUADS topology matches the
	 * four vertices that appendParticle emits per particle.
	 */
	private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/end_portal_rising_burst"))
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
	private static final List<BurstParticle> PARTICLES = new ArrayList<>();
	/**
	 * Scratch arrays reused every frame by render, sized to the texture count, for picking each
	 * texture once in draw order.
	 */
	private static final boolean[] QUEUED_TEXTURES = new boolean[TEXTURES.length];
	private static final int[] TEXTURE_ORDER = new int[TEXTURES.length];
	/**
	 * Identity hash of the level seen by the last tick; reset sets it back to 0 so the next tick
	 * records the current level.
	 */
	private static int lastLevelIdentity;
	/**
	 * Limits the render-failure warning to one log entry per loaded class.
	 */
	private static boolean loggedRenderFailure;

	private EndPortalRisingBurstRenderer() {
	}

	/**
	 * Quietly does nothing without a level or when any of the effect's enable switches is off.
	 */
	public static void spawn(ClientLevel level, double x, double y, double z) {
		if (level == null) {
			return;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null
				|| !config.enabled
				|| !config.endPortalEffectsEnabled
				|| !config.endPortalRisingBurstEnabled) {
			return;
		}

		int cap = Mth.clamp(config.endPortalRisingBurstParticleCap, 0, 1024);
		int count = Mth.clamp(config.endPortalRisingBurstCount, 0, 160);
		// Pruning first lets expired particles free capacity. With cap 200, 190 live particles and
		// a count of 40, available is 10 and only 10 particles spawn.
		removeExpired(System.nanoTime());
		int available = Math.max(0, cap - PARTICLES.size());
		if (cap <= 0 || count <= 0 || available <= 0) {
			return;
		}
		count = Math.min(count, available);

		long now = System.nanoTime();
		long lifetimeNanos = lifetimeNanos(config);
		float size = (float) Mth.clamp(config.endPortalRisingBurstSize, 0.02D, 0.75D);
		float opacity = (float) Mth.clamp(config.endPortalRisingBurstOpacity, 0.0D, 2.0D);
		float burstSpeed = (float) Mth.clamp(config.endPortalRisingBurstSpeed, 0.0D, 3.0D);
		float riseSpeed = (float) Mth.clamp(config.endPortalRisingBurstRiseSpeed, 0.0D, 3.0D);
		float spread = (float) Mth.clamp(config.endPortalRisingBurstSpread, 0.0D, 1.5D);
		float wiggleAmplitude = (float) Mth.clamp(config.endPortalRisingBurstWiggleAmplitude, 0.0D, 1.5D);
		float wiggleFrequency = (float) Mth.clamp(config.endPortalRisingBurstWiggleFrequency, 0.0D, 8.0D);
		boolean emissive = config.endPortalRisingBurstEmissive;

		for (int i = 0; i < count; i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
			// sqrt gives a uniform distribution over the disc area
			double radial = Math.sqrt(RANDOM.nextDouble());
			double startRadius = spread * radial;
			double startX = x + Math.cos(angle) * startRadius;
			// The factor runs from -0.25 to 0.75, so most particles start above the origin; with
			// spread 1 the offset spans -0.095 to 0.285.
			double startY = y + (RANDOM.nextDouble() - 0.25D) * spread * 0.38D;
			double startZ = z + Math.sin(angle) * startRadius;

			// Horizontal velocity points along the same angle as the start offset, so particles
			// move away from the centre at 0.45 to 1.30 times burstSpeed.
			double outward = burstSpeed * (0.45D + RANDOM.nextDouble() * 0.85D);
			double vx = Math.cos(angle) * outward;
			double vz = Math.sin(angle) * outward;
			double vy = burstSpeed * (0.18D + RANDOM.nextDouble() * 0.45D);
			// wiggle runs tangentially to the outward direction
			double wiggleX = -Math.sin(angle);
			double wiggleZ = Math.cos(angle);

			// Each particle gets its own randomized rise speed (x0.72 to 1.28), size (x0.72 to
			// 1.30), opacity (x0.70 to 1.00), starting roll, roll speed (about ±0.425 rad/s),
			// wiggle phase, amplitude (x0.65 to 1.20) and frequency (x0.82 to 1.18).
			PARTICLES.add(new BurstParticle(
					startX,
					startY,
					startZ,
					vx,
					vy,
					vz,
					riseSpeed * (0.72D + RANDOM.nextDouble() * 0.56D),
					size * (0.72F + RANDOM.nextFloat() * 0.58F),
					opacity * (0.70F + RANDOM.nextFloat() * 0.30F),
					RANDOM.nextInt(TEXTURES.length),
					now,
					lifetimeNanos,
					RANDOM.nextFloat() * (float) Math.PI * 2.0F,
					(RANDOM.nextFloat() - 0.5F) * 0.85F,
					wiggleX,
					wiggleZ,
					RANDOM.nextFloat() * (float) Math.PI * 2.0F,
					wiggleAmplitude * (0.65F + RANDOM.nextFloat() * 0.55F),
					wiggleFrequency * (0.82F + RANDOM.nextFloat() * 0.36F),
					emissive));
		}
	}

	/**
	 * Returns the largest squared camera distance among particles still alive at now. Returns
	 * negative infinity when none are alive.
	 */
	static double renderOrderDistanceSquared(Vec3 cameraPos, long now) {
		double farthest = Double.NEGATIVE_INFINITY;
		for (BurstParticle particle : PARTICLES) {
			if (particle.progress(now) < 1.0F) {
				farthest = Math.max(farthest, particle.distanceSquared(cameraPos, now));
			}
		}
		return farthest;
	}

	public static void tick(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null) {
			reset();
			return;
		}

		// On a level change the list is cleared and this tick returns without pruning. Expiry
		// resumes on the next tick.
		int levelIdentity = System.identityHashCode(minecraft.level);
		if (levelIdentity != lastLevelIdentity) {
			reset();
			lastLevelIdentity = levelIdentity;
			return;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null
				|| !config.enabled
				|| !config.endPortalEffectsEnabled
				|| !config.endPortalRisingBurstEnabled) {
			PARTICLES.clear();
			return;
		}

		removeExpired(System.nanoTime());
	}

	public static void render(LevelRenderContext context) {
		if (context == null || PARTICLES.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
			// A missing level or renderer discards all particles. A missing render target below
			// only skips this frame and keeps them.
			reset();
			return;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null
				|| !config.enabled
				|| !config.endPortalEffectsEnabled
				|| !config.endPortalRisingBurstEnabled) {
			PARTICLES.clear();
			return;
		}

		RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
		if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
			return;
		}

		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 cameraPos = camera.position();
		Quaternionf cameraRotation = new Quaternionf(camera.rotation());
		// The camera's right and up axes in world space span the plane that every billboard lies
		// in.
		Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
		Vector3f baseUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
		long now = System.nanoTime();
		removeExpired(now);
		// Sorting happens in place, and batches walk the list in this order, so each batch is
		// drawn back to front. Across textures, whole batches are ordered by their farthest
		// particle, because that is where each texture first appears.
		TransparencySorting.backToFront(PARTICLES, particle -> particle.distanceSquared(cameraPos, now));

		// one batch per texture, in the order each texture first appears after sorting
		Arrays.fill(QUEUED_TEXTURES, false);
		int queuedTextureCount = 0;
		for (BurstParticle particle : PARTICLES) {
			int textureIndex = particle.textureIndex;
			// Skips out-of-range indices and textures already queued, so each texture gets exactly
			// one batch.
			if (textureIndex < 0 || textureIndex >= TEXTURES.length || QUEUED_TEXTURES[textureIndex]) {
				continue;
			}
			QUEUED_TEXTURES[textureIndex] = true;
			TEXTURE_ORDER[queuedTextureCount++] = textureIndex;
		}
		for (int orderIndex = 0; orderIndex < queuedTextureCount; orderIndex++) {
			int textureIndex = TEXTURE_ORDER[orderIndex];
			AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURES[textureIndex]);
			// A texture that is not yet available skips its batch for this frame. Its particles
			// stay in the list.
			if (texture == null || texture.getTextureView() == null) {
				continue;
			}
			renderTextureBatch(minecraft, target, texture, textureIndex, cameraPos, baseRight, baseUp, now);
		}
		removeExpired(now);
	}

	/**
	 * Builds one mesh holding only this texture's live particles and draws it. A render exception
	 * is caught and logged once, and the mesh is always closed.
	 */
	private static void renderTextureBatch(
			Minecraft minecraft,
			RenderTarget target,
			AbstractTexture texture,
			int textureIndex,
			Vec3 cameraPos,
			Vector3f baseRight,
			Vector3f baseUp,
			long now) {
		BufferBuilder buffer = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		int quads = 0;
		for (BurstParticle particle : PARTICLES) {
			if (particle.textureIndex != textureIndex) {
				continue;
			}
			float progress = particle.progress(now);
			if (progress >= 1.0F) {
				continue;
			}
			if (appendParticle(minecraft.level, buffer, cameraPos, baseRight, baseUp, particle, progress)) {
				quads++;
			}
		}
		if (quads <= 0) {
			// The builder is still built and closed when no quad was added, so its buffer is
			// released.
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
				BloomMod.LOGGER.warn("Failed to render Shine end portal rising burst", exception);
			}
		} finally {
			if (mesh != null) {
				mesh.close();
			}
		}
	}

	/**
	 * Returns false and adds no quad when the faded alpha is at most 0.002. The position math must
	 * stay identical to BurstParticle.distanceSquared, or sorting will disagree with what is
	 * drawn.
	 */
	private static boolean appendParticle(
			ClientLevel level,
			BufferBuilder buffer,
			Vec3 cameraPos,
			Vector3f baseRight,
			Vector3f baseUp,
			BurstParticle particle,
			float progress) {
		float alpha = Mth.clamp(particle.opacity * fade(progress), 0.0F, 1.0F);
		if (alpha <= 0.002F) {
			return false;
		}

		double seconds = particle.ageSeconds(progress);
		double drag = 2.35D;
		// integral of an exponentially decaying velocity
		double easedTravel = (1.0D - Math.exp(-drag * seconds)) / drag;
		double x = particle.x + particle.vx * easedTravel;
		// The rise multiplier grows from 0.55 to 1.25 over the lifetime, so the upward drift
		// speeds up as the outward burst slows.
		double y = particle.y + particle.vy * easedTravel + particle.riseSpeed * seconds * (0.55D + progress * 0.70D);
		double z = particle.z + particle.vz * easedTravel;
		if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
			// The wiggle swings sideways to the outward direction and eases in with
			// smoothStep(progress), so it is zero at spawn.
			double wiggle = particle.wiggleAmplitude * smoothStep(progress)
					* Math.sin(particle.wigglePhase + seconds * particle.wiggleFrequency * Math.PI * 2.0D);
			x += particle.wiggleX * wiggle;
			z += particle.wiggleZ * wiggle;
		}

		// The quad grows from 0.72 to 1.10 times its base size over its lifetime.
		float size = particle.size * (0.72F + smoothStep(progress) * 0.38F);
		float half = size * 0.5F;
		float roll = particle.roll + (float) (particle.rollSpeed * seconds);
		float cos = Mth.cos(roll);
		float sin = Mth.sin(roll);
		// Rotates the billboard axes by the roll angle within the camera plane.
		Vector3f right = new Vector3f(baseRight).mul(cos).add(new Vector3f(baseUp).mul(sin));
		Vector3f up = new Vector3f(baseUp).mul(cos).sub(new Vector3f(baseRight).mul(sin));
		int color = shadeColor(level, particle, alpha);

		// The corners run bottom-left, bottom-right, top-right, top-left, with v = 1 on the bottom
		// edge.
		vertex(buffer, cameraPos, x, y, z, right, up, -half, -half, 0.0F, 1.0F, color);
		vertex(buffer, cameraPos, x, y, z, right, up, half, -half, 1.0F, 1.0F, color);
		vertex(buffer, cameraPos, x, y, z, right, up, half, half, 1.0F, 0.0F, color);
		vertex(buffer, cameraPos, x, y, z, right, up, -half, half, 0.0F, 0.0F, color);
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
			int color) {
		// Subtracting the camera position in double before the float cast keeps precision at large
		// world coordinates.
		float worldX = (float) (x - cameraPos.x()) + right.x * localX + up.x * localY;
		float worldY = (float) (y - cameraPos.y()) + right.y * localX + up.y * localY;
		float worldZ = (float) (z - cameraPos.z()) + right.z * localX + up.z * localY;
		VertexConsumer vertex = buffer.addVertex(worldX, worldY, worldZ);
		vertex.setUv(u, v);
		vertex.setColor(color);
	}

	/**
	 * Uploads the vertices to the transient arena and draws with the shared sequential quad index
	 * buffer. It returns early when the mesh has no indices.
	 */
	private static void drawMesh(Minecraft minecraft, RenderTarget target, MeshData mesh, AbstractTexture texture) {
		int indexCount = mesh.drawState().indexCount();
		if (indexCount <= 0) {
			return;
		}
		GpuBuffer vertexBuffer = TransientMeshArena.upload("end_portal_rising_burst", mesh.vertexBuffer());
		RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
		// A white colour modulator and zero offset leave the vertex colours and camera-relative
		// positions unchanged.
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
				RenderSystem.getModelViewMatrixCopy(),
				new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
				new Vector3f(),
				new Matrix4f());
		GpuTextureView colorAttachment = target.getColorTextureView();
		GpuTextureView depthAttachment = target.getDepthTextureView();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// No clear values are given, so the pass draws over the existing colour and depth
		// contents.
		try (RenderPass renderPass = encoder.createRenderPass(
				() -> "shine_end_portal_rising_burst",
				colorAttachment,
				Optional.empty(),
				depthAttachment,
				OptionalDouble.empty())) {
			renderPass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			renderPass.setUniform("Fog", RenderSystem.getShaderFog());
			renderPass.bindTexture(
					"Sampler0",
					texture.getTextureView(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			renderPass.setVertexBuffer(0, vertexBuffer.slice());
			renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
			renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
		}
	}

	/**
	 * Emissive particles keep the full base colour. Otherwise each channel scales by the light
	 * factor: at light 0.5, red 101 becomes 51, green 155 becomes 78 and blue 125 becomes 63.
	 * Alpha 0.5 becomes 128, and the result is packed as ARGB.
	 */
	private static int shadeColor(ClientLevel level, BurstParticle particle, float alpha) {
		float light = particle.emissive ? 1.0F : lightFactor(level, particle);
		int red = Mth.clamp(Math.round(101.0F * light), 0, 255);
		int green = Mth.clamp(Math.round(155.0F * light), 0, 255);
		int blue = Mth.clamp(Math.round(125.0F * light), 0, 255);
		int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
		return (a << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Samples light at the particle's spawn point, not its moving position. It takes the brighter
	 * of block and sky light, with a floor of 0.22: block 3 and sky 0 give 0.2, which is raised to
	 * 0.22.
	 */
	private static float lightFactor(ClientLevel level, BurstParticle particle) {
		if (level == null) {
			return 1.0F;
		}
		BlockPos pos = BlockPos.containing(particle.x, particle.y, particle.z);
		int packed = LightCoordsUtil.getLightCoords(level, pos);
		float block = LightCoordsUtil.block(packed) / 15.0F;
		float sky = LightCoordsUtil.sky(packed) / 15.0F;
		return Mth.clamp(Math.max(block, sky), 0.22F, 1.0F);
	}

	private static void removeExpired(long now) {
		PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F);
	}

	private static void reset() {
		PARTICLES.clear();
		lastLevelIdentity = 0;
	}

	/**
	 * Lifetime defaults to 2.4 s without a config and is otherwise clamped to 0.25–8 s. The 1 ns
	 * minimum keeps progress from dividing by zero.
	 */
	private static long lifetimeNanos(ExperimentalConfig config) {
		double seconds = config == null
				? 2.4D
				: Mth.clamp(config.endPortalRisingBurstLifetimeSeconds, 0.25D, 8.0D);
		return Math.max(1L, Math.round(seconds * 1_000_000_000.0D));
	}

	/**
	 * Fades in linearly over the first 8% of the lifetime and out smoothly from 58% to the end. At
	 * progress 0.04, fadeIn is 0.5. At 0.79, the fade-out input is 0.5, smoothStep gives 0.5, and
	 * fadeOut is 0.5.
	 */
	private static float fade(float progress) {
		float fadeIn = Mth.clamp(progress / 0.08F, 0.0F, 1.0F);
		float fadeOut = 1.0F - smoothStep(Mth.clamp((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
		return fadeIn * fadeOut;
	}

	private static float smoothStep(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	private record BurstParticle(
			double x,
			double y,
			double z,
			double vx,
			double vy,
			double vz,
			double riseSpeed,
			float size,
			float opacity,
			int textureIndex,
			long createdNanos,
			long lifetimeNanos,
			float roll,
			float rollSpeed,
			double wiggleX,
			double wiggleZ,
			float wigglePhase,
			float wiggleAmplitude,
			float wiggleFrequency,
			boolean emissive) {
		/**
		 * Fraction of the lifetime elapsed, clamped to 0–1. A value of 1 marks the particle for
		 * removal by removeExpired.
		 */
		float progress(long now) {
			return Mth.clamp((float) (now - this.createdNanos) / (float) this.lifetimeNanos, 0.0F, 1.0F);
		}

		/**
		 * Derived from the clamped progress, so the reported age stops at the lifetime and carries
		 * float rounding.
		 */
		double ageSeconds(float progress) {
			return progress * (this.lifetimeNanos / 1_000_000_000.0D);
		}

		/**
		 * Recomputes the particle's current position the same way appendParticle does, for use as
		 * the back-to-front sort key.
		 */
		double distanceSquared(Vec3 cameraPos, long now) {
			float progress = progress(now);
			double seconds = ageSeconds(progress);
			double drag = 2.35D;
			double easedTravel = (1.0D - Math.exp(-drag * seconds)) / drag;
			double x = this.x + this.vx * easedTravel;
			double y = this.y + this.vy * easedTravel + this.riseSpeed * seconds * (0.55D + progress * 0.70D);
			double z = this.z + this.vz * easedTravel;
			if (this.wiggleAmplitude > 0.0F && this.wiggleFrequency > 0.0F) {
				double wiggle = this.wiggleAmplitude * smoothStep(progress)
						* Math.sin(this.wigglePhase + seconds * this.wiggleFrequency * Math.PI * 2.0D);
				x += this.wiggleX * wiggle;
				z += this.wiggleZ * wiggle;
			}
			return TransparencySorting.distanceSquared(cameraPos.x(), cameraPos.y(), cameraPos.z(), x, y, z);
		}
	}
}
