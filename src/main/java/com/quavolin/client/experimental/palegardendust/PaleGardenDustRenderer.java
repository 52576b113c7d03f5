/*
 * Spawns, moves and draws a client-side cloud of dust quads while the player stands in a pale
 * garden biome outside a cave context. tick drops expired particles and adds new ones through a
 * fractional spawn accumulator. render drops expired particles, sorts the rest back to front, and
 * builds one camera-facing quad batch that it draws in its own render pass over the main target.
 * Positions are never stored per frame: spawn point, velocity, age and a sideways wiggle give the
 * current position, and sorting and drawing compute it the same way. The particle list and
 * counters are static and shared by both entry points; disabling the effect, leaving the biome or
 * a level change empties the list.
 */
package com.quavolin.client.experimental.palegardendust;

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
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PaleGardenDustRenderer {
	/**
	 * Limits the random positions tried per spawn call; positions outside the biome are rejected,
	 * so a call can spawn fewer particles than wanted.
	 */
	private static final int MAX_SPAWN_ATTEMPTS = 64;

	private static final BlendFunction ALPHA_BLEND =
			new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
	private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
	private static final Identifier FRAGMENT_SHADER = Identifier.fromNamespaceAndPath("shine", "core/end_portal_glow_dust");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/particle/world_ambience/pollen.png");
	/**
	 * Depth compare GREATER_THAN_OR_EQUAL with depth writes off tests quads against the scene, but
	 * the quads never hide each other. Culling is off, so a quad shows from either side.
	 */
	private static final RenderPipeline PIPELINE = RenderPipelines.register(
			RenderPipeline.builder()
					.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/pale_garden_dust"))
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
					.build()
	);

	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Both tick and render remove expired entries from this list. Only spawnParticles adds to it.
	 */
	private static final List<DustParticle> PARTICLES = new ArrayList<>();

	/**
	 * Identity hash of the level seen on the last tick. reset sets it to 0, so the next tick
	 * stores the current level again.
	 */
	private static int lastLevelIdentity;
	/**
	 * Fractional particles still owed. Each call adds density/20 and subtracts what was actually
	 * spawned.
	 */
	private static double spawnAccumulator;
	/**
	 * Set on the first draw failure and never cleared, not even by reset, so the warning is logged
	 * once per run.
	 */
	private static boolean loggedRenderFailure;

	private PaleGardenDustRenderer() {
	}

	public static void tick(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			reset();
			return;
		}
		// Nothing is spawned while paused, but lifetimes use System.nanoTime, so particles keep
		// aging and expire during the pause.
		if (minecraft.isPaused()) {
			return;
		}

		// A different level object means a world change or reload; old particles belong to the
		// previous level and are discarded.
		int levelIdentity = System.identityHashCode(minecraft.level);
		if (levelIdentity != lastLevelIdentity) {
			reset();
			lastLevelIdentity = levelIdentity;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.paleGardenDustEnabled
				|| !isPaleGardenSurface(minecraft.level, minecraft.player.blockPosition(), config)) {
			// Clears particles but keeps lastLevelIdentity, so re-entering the biome in the same
			// level does not trigger a full reset.
			PARTICLES.clear();
			spawnAccumulator = 0.0D;
			return;
		}

		long now = System.nanoTime();
		// Expired particles are removed first so that the cap check in spawnParticles counts only
		// live ones.
		removeExpired(now);
		spawnParticles(minecraft, config, now);
	}

	/**
	 * Re-checks config and biome so particles vanish the frame the player leaves, even if no tick
	 * runs in between. If there is no player, the camera's block position is used.
	 */
	public static void render(LevelRenderContext context) {
		if (context == null || PARTICLES.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.gameRenderer == null
				|| minecraft.getTextureManager() == null) {
			reset();
			return;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.paleGardenDustEnabled
				|| !isPaleGardenSurface(minecraft.level,
				minecraft.player == null
						? BlockPos.containing(minecraft.gameRenderer.mainCamera().position())
						: minecraft.player.blockPosition(),
				config)) {
			PARTICLES.clear();
			spawnAccumulator = 0.0D;
			return;
		}

		RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
		if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
			return;
		}

		AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURE);
		if (texture == null || texture.getTextureView() == null) {
			return;
		}

		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 cameraPos = camera.position();
		Quaternionf cameraRotation = new Quaternionf(camera.rotation());
		// Camera-local X and Y axes rotated into world space; quads built along them always face
		// the camera.
		Vector3f baseRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
		Vector3f baseUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
		long now = System.nanoTime();
		removeExpired(now);
		// Alpha blending needs far quads drawn first. The key is each particle's current
		// interpolated position, not its spawn point.
		TransparencySorting.backToFront(PARTICLES, particle -> particle.distanceSquared(cameraPos, now));
		renderBatch(minecraft, target, texture, cameraPos, baseRight, baseUp, now, config);
		removeExpired(now);
	}

	/**
	 * Example: density 30 adds 1.5 per call. An accumulator of 1.5 spawns 1 and keeps 0.5; the
	 * next call reaches 2.0 and spawns 2. At most 24 spawn per call, and never more than the room
	 * left under the cap.
	 */
	private static void spawnParticles(Minecraft minecraft, ExperimentalConfig config, long now) {
		int particleCap = Mth.clamp(config.paleGardenDustParticleCap, 0, 4096);
		if (particleCap <= 0 || PARTICLES.size() >= particleCap) {
			return;
		}

		double density = Mth.clamp(config.paleGardenDustDensity, 0.0D, 200.0D);
		double desired = density / 20.0D;
		spawnAccumulator += desired;
		int wanted = Math.min(Mth.floor(spawnAccumulator), Math.min(24, particleCap - PARTICLES.size()));
		if (wanted <= 0) {
			return;
		}

		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 origin = camera == null ? minecraft.player.position() : camera.position();
		double spawnRange = Mth.clamp(config.paleGardenDustSpawnRange, 4.0D, 96.0D);
		double heightRange = Mth.clamp(config.paleGardenDustHeightRange, 1.0D, 48.0D);
		float size = (float) Mth.clamp(config.paleGardenDustSize, 0.02D, 1.0D);
		float opacity = (float) Mth.clamp(config.paleGardenDustOpacity, 0.0D, 2.0D);
		double lifetime = Mth.clamp(config.paleGardenDustLifetimeSeconds, 0.25D, 12.0D);
		double driftSpeed = Mth.clamp(config.paleGardenDustDriftSpeed, 0.0D, 6.0D);
		double upwardSpeed = Mth.clamp(config.paleGardenDustUpwardSpeed, -2.0D, 6.0D);
		double speedVariation = Mth.clamp(config.paleGardenDustSpeedVariation, 0.0D, 1.0D);
		double centerAngle = Math.toRadians(Mth.clamp(config.paleGardenDustDirectionDegrees, 0.0D, 360.0D));
		double directionRandomness =
				Mth.clamp(config.paleGardenDustDirectionRandomness, 0.0D, 1.0D);
		float wiggleAmplitude =
				(float) Mth.clamp(config.paleGardenDustWiggleAmplitude, 0.0D, 1.5D);
		float wiggleFrequency =
				(float) Mth.clamp(config.paleGardenDustWiggleFrequency, 0.0D, 8.0D);
		boolean emissive = config.paleGardenDustEmissive;
		int color = config.paleGardenDustColor & 0x00FFFFFF;

		int spawned = 0;
		for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS && spawned < wanted; attempt++) {
			double offsetAngle = RANDOM.nextDouble() * Math.PI * 2.0D;
			// The square root of a uniform value spreads points evenly over the disc area instead
			// of crowding the centre.
			double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
			double x = origin.x() + Math.cos(offsetAngle) * radius;
			// Height is uniform in a band of heightRange centred on the origin. For example, 8
			// gives origin.y - 4 to origin.y + 4.
			double y = origin.y() - heightRange * 0.5D + RANDOM.nextDouble() * heightRange;
			double z = origin.z() + Math.sin(offsetAngle) * radius;
			BlockPos pos = BlockPos.containing(x, y, z);
			// Rejected positions still use up one of the 64 attempts.
			if (!isPaleGardenSurface(minecraft.level, pos, config)) {
				continue;
			}

			// The heading is centerAngle plus up to ±π times directionRandomness. Randomness 1
			// allows any heading; 0 keeps exactly the configured direction.
			double angle =
					centerAngle
					+ (RANDOM.nextDouble() * 2.0D - 1.0D)
					* Math.PI
					* directionRandomness;
			double speedMultiplier = speedMultiplier(speedVariation);
			// Each speed also gets its own factor in 0.65–1.35 on top of the shared
			// speedMultiplier.
			double horizontalSpeed =
					driftSpeed
					* speedMultiplier
					* (0.65D + RANDOM.nextDouble() * 0.7D);
			double verticalSpeed =
					upwardSpeed
					* speedMultiplier
					* (0.65D + RANDOM.nextDouble() * 0.7D);
			double wiggleAngle = RANDOM.nextDouble() * Math.PI * 2.0D;
			// Lifetime varies from 0.82 to 1.18 times the configured value. The nanosecond
			// conversion below is floored at 1 so progress never divides by zero.
			double randomLifetime = lifetime * (0.82D + RANDOM.nextDouble() * 0.36D);
			// Size varies 0.72–1.28x, opacity 0.7–1.0x, wiggle amplitude 0.65–1.2x and frequency
			// 0.82–1.18x. The wiggle direction is a random unit vector in the XZ plane.
			PARTICLES.add(new DustParticle(
					x,
					y,
					z,
					Math.cos(angle) * horizontalSpeed,
					verticalSpeed,
					Math.sin(angle) * horizontalSpeed,
					size * (0.72F + RANDOM.nextFloat() * 0.56F),
					opacity * (0.7F + RANDOM.nextFloat() * 0.3F),
					color,
					now,
					Math.max(1L, Math.round(randomLifetime * 1000000000.0D)),
					Math.cos(wiggleAngle),
					Math.sin(wiggleAngle),
					RANDOM.nextFloat() * (float) Math.PI * 2.0F,
					wiggleAmplitude * (0.65F + RANDOM.nextFloat() * 0.55F),
					wiggleFrequency * (0.82F + RANDOM.nextFloat() * 0.36F),
					emissive
			));
			spawned++;
		}
		spawnAccumulator -= spawned;
		// If every attempt missed, the debt is capped at 1. For example, 5.0 drops to 1.0, so
		// repeated misses cannot build into a burst of 24 later.
		if (spawned == 0) {
			spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
		}
	}

	/**
	 * Appends one quad per visible particle. If none qualify, the mesh is still built and closed
	 * so the builder is released. The mesh is closed in finally even when drawing throws.
	 */
	private static void renderBatch(Minecraft minecraft, RenderTarget target, AbstractTexture texture, Vec3 cameraPos,
									Vector3f baseRight, Vector3f baseUp, long now, ExperimentalConfig config) {
		BufferBuilder builder = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		int quads = 0;
		for (DustParticle particle : PARTICLES) {
			float progress = particle.progress(now);
			if (progress >= 1.0F) {
				continue;
			}
			if (appendParticle(minecraft.level, builder, cameraPos, baseRight, baseUp, particle, progress, config)) {
				quads++;
			}
		}
		if (quads <= 0) {
			MeshData empty = builder.build();
			if (empty != null) {
				empty.close();
			}
			return;
		}

		MeshData mesh = null;
		try {
			mesh = builder.build();
			if (mesh != null) {
				drawMesh(target, mesh, texture);
			}
		} catch (RuntimeException exception) {
			if (!loggedRenderFailure) {
				loggedRenderFailure = true;
				BloomMod.LOGGER.warn("Failed to render Shine Pale Garden Dust", exception);
			}
		} finally {
			if (mesh != null) {
				mesh.close();
			}
		}
	}

	/**
	 * Position is the spawn point plus velocity times age plus a sine wiggle along the particle's
	 * XZ direction. The wiggle is scaled by smoothStep(progress), so it grows from zero at birth.
	 * Returns false when the quad is too faint to draw.
	 */
	private static boolean appendParticle(ClientLevel level, BufferBuilder builder, Vec3 cameraPos, Vector3f baseRight,
										  Vector3f baseUp, DustParticle particle, float progress,
										  ExperimentalConfig config) {
		double age = particle.ageSeconds(progress);
		double x = particle.x + particle.vx * age;
		double y = particle.y + particle.vy * age;
		double z = particle.z + particle.vz * age;
		if (particle.wiggleAmplitude > 0.0F && particle.wiggleFrequency > 0.0F) {
			double wiggleAmount =
					particle.wiggleAmplitude
					* smoothStep(progress)
					* Math.sin(
							particle.wigglePhase
									+ age * particle.wiggleFrequency * Math.PI * 2.0D
					);
			x += particle.wiggleX * wiggleAmount;
			z += particle.wiggleZ * wiggleAmount;
		}
		double dx = x - cameraPos.x();
		double dy = y - cameraPos.y();
		double dz = z - cameraPos.z();
		float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		float nearFadeDistance =
				(float) Mth.clamp(config.paleGardenDustNearFadeDistance, 0.0D, 24.0D);
		float alpha = Mth.clamp(
				particle.opacity * fade(progress) * nearFadeFactor(distance, nearFadeDistance),
				0.0F,
				1.0F
		);
		// Near-invisible quads are skipped and not counted, so an all-faint frame takes the
		// empty-mesh path.
		if (alpha <= 0.002F) {
			return false;
		}

		float fallSquish = (float) Mth.clamp(config.paleGardenDustSquish, 0.0D, 1.0D);
		// Squashing starts at 62% of the lifetime and grows cubically. Example with squish 1:
		// progress 0.81 gives 0.5, cubed 0.125, so heightScale = 1 - 0.95 × 0.125 ≈ 0.88. At
		// progress 1 the quad is 0.55 wide and 0.05 tall.
		float deformation = Mth.clamp((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
		deformation = deformation * deformation * deformation;
		float widthScale = 1.0F - 0.45F * fallSquish * deformation;
		float heightScale = 1.0F - 0.95F * fallSquish * deformation;
		float halfWidth = particle.size * widthScale * 0.5F;
		float halfHeight = particle.size * heightScale * 0.5F;
		ColorChannels color = shadeColor(level, particle, alpha);
		// Corners run bottom-left, bottom-right, top-right, top-left. V is 1 at the bottom so the
		// texture stays upright.
		vertex(builder, cameraPos, x, y, z, baseRight, baseUp, -halfWidth, -halfHeight, 0.0F, 1.0F, color);
		vertex(builder, cameraPos, x, y, z, baseRight, baseUp, halfWidth, -halfHeight, 1.0F, 1.0F, color);
		vertex(builder, cameraPos, x, y, z, baseRight, baseUp, halfWidth, halfHeight, 1.0F, 0.0F, color);
		vertex(builder, cameraPos, x, y, z, baseRight, baseUp, -halfWidth, halfHeight, 0.0F, 0.0F, color);
		return true;
	}

	private static void vertex(BufferBuilder builder, Vec3 cameraPos, double x, double y, double z, Vector3f right,
							   Vector3f up, float rightOffset, float upOffset, float u, float v, ColorChannels color) {
		// Subtracting the camera position in double before the float cast keeps precision far from
		// the world origin.
		float outX = (float) (x - cameraPos.x()) + right.x * rightOffset + up.x * upOffset;
		float outY = (float) (y - cameraPos.y()) + right.y * rightOffset + up.y * upOffset;
		float outZ = (float) (z - cameraPos.z()) + right.z * rightOffset + up.z * upOffset;
		VertexConsumer vertex = builder.addVertex(outX, outY, outZ);
		vertex.setUv(u, v);
		vertex.setColor(color.red, color.green, color.blue, color.alpha);
	}

	/**
	 * Uses the shared sequential quad index buffer sized to the mesh's index count. The transform
	 * is the current model-view matrix with a white color, a zero vector and an identity matrix.
	 */
	private static void drawMesh(RenderTarget target, MeshData mesh, AbstractTexture texture) {
		int indexCount = mesh.drawState().indexCount();
		if (indexCount <= 0) {
			return;
		}

		GpuBuffer vertexBuffer = TransientMeshArena.upload("pale_garden_dust", mesh.vertexBuffer());
		RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = sequential.getBuffer(indexCount);
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
				RenderSystem.getModelViewMatrixCopy(),
				new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
				new Vector3f(),
				new Matrix4f()
		);
		GpuTextureView colorAttachment = target.getColorTextureView();
		GpuTextureView depthAttachment = target.getDepthTextureView();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// No clear color or clear depth is passed, so the pass draws over the frame already in the
		// target.
		try (RenderPass pass = encoder.createRenderPass(
				() -> "shine_pale_garden_dust",
				colorAttachment,
				Optional.empty(),
				depthAttachment,
				OptionalDouble.empty()
		)) {
			pass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", dynamicTransforms);
			// Nearest filtering with clamp-to-edge keeps the pixel look and stops the texture
			// repeating at quad borders.
			pass.bindTexture("Sampler0", texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.setVertexBuffer(0, vertexBuffer.slice());
			pass.setIndexBuffer(indexBuffer, sequential.type());
			pass.drawIndexed(indexCount, 1, 0, 0, 0);
		}
	}

	/**
	 * The biome id is matched as a substring, so any namespace whose id contains "pale_garden"
	 * counts. A biome without a key becomes an empty string and fails. Cave contexts are excluded
	 * even inside the biome.
	 */
	private static boolean isPaleGardenSurface(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
		if (level == null || pos == null) {
			return false;
		}
		String biome = level.getBiome(pos)
				.unwrapKey()
				.map(key -> key.identifier().toString())
				.orElse("");
		return biome.contains("pale_garden")
				&& !FogFxProfileResolver.isGenericCaveContext(level, pos, config);
	}

	/**
	 * Scales the RGB channels by the light factor. Example: color 0xC0A080 at light 0.5 gives 96,
	 * 80, 64. Alpha is mapped from 0–1 to 0–255.
	 */
	private static ColorChannels shadeColor(ClientLevel level, DustParticle particle, float alpha) {
		float light = particle.emissive ? 1.0F : lightFactor(level, particle);
		int red = Mth.clamp(Math.round(((particle.color >> 16) & 0xFF) * light), 0, 255);
		int green = Mth.clamp(Math.round(((particle.color >> 8) & 0xFF) * light), 0, 255);
		int blue = Mth.clamp(Math.round((particle.color & 0xFF) * light), 0, 255);
		int outAlpha = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
		return new ColorChannels(red, green, blue, outAlpha);
	}

	/**
	 * Takes the brighter of block and sky light, each divided by 15, with a floor of 0.25 so dust
	 * in darkness stays faintly visible. It samples the spawn block, not the particle's current
	 * position.
	 */
	private static float lightFactor(ClientLevel level, DustParticle particle) {
		if (level == null) {
			return 1.0F;
		}
		BlockPos pos = BlockPos.containing(particle.x, particle.y, particle.z);
		int packed = LightCoordsUtil.getLightCoords(level, pos);
		float block = LightCoordsUtil.block(packed) / 15.0F;
		float sky = LightCoordsUtil.sky(packed) / 15.0F;
		return Mth.clamp(Math.max(block, sky), 0.25F, 1.0F);
	}

	/**
	 * Fades in linearly over the first 10% of life and fades out with smoothstep from 68% to the
	 * end. Example: progress 0.05 gives 0.5, and progress 0.84 gives an out factor of 0.5.
	 */
	private static float fade(float progress) {
		float in = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
		float out = 1.0F - smoothStep(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
		return in * out;
	}

	/**
	 * Alpha is 0 at the camera and reaches full at nearFadeDistance; a distance of 0 turns the
	 * fade off.
	 */
	private static float nearFadeFactor(float distance, float nearFadeDistance) {
		if (nearFadeDistance <= 0.0F) {
			return 1.0F;
		}
		return smoothStep(distance / nearFadeDistance);
	}

	private static float smoothStep(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * A uniform factor in 1 ± variation, floored at 0.05 so no particle stalls or reverses.
	 * Variation 1 gives a range of 0.05 to 2.
	 */
	private static double speedMultiplier(double variation) {
		if (variation <= 0.0D) {
			return 1.0D;
		}
		return Math.max(
				0.05D,
				1.0D + (RANDOM.nextDouble() * 2.0D - 1.0D) * variation
		);
	}

	private static void removeExpired(long now) {
		PARTICLES.removeIf(particle -> particle.progress(now) >= 1.0F);
	}

	private static void reset() {
		PARTICLES.clear();
		lastLevelIdentity = 0;
		spawnAccumulator = 0.0D;
	}

	/**
	 * Holds spawn position, per-second velocity and all random draws, fixed at spawn. color holds
	 * 24-bit RGB only, because the alpha byte is masked off when the particle is created.
	 */
	private record DustParticle(
			double x,
			double y,
			double z,
			double vx,
			double vy,
			double vz,
			float size,
			float opacity,
			int color,
			long createdNanos,
			long lifetimeNanos,
			double wiggleX,
			double wiggleZ,
			float wigglePhase,
			float wiggleAmplitude,
			float wiggleFrequency,
			boolean emissive
	) {
		/**
		 * The fraction of lifetime elapsed, clamped to 0–1; 1 means expired.
		 */
		float progress(long now) {
			return Mth.clamp((float) (now - createdNanos) / (float) lifetimeNanos, 0.0F, 1.0F);
		}

		/**
		 * Derived from the clamped progress, so movement stops at the end of the lifetime.
		 */
		double ageSeconds(float progress) {
			return progress * (lifetimeNanos / 1_000_000_000.0D);
		}

		/**
		 * Repeats the position formula of appendParticle; both must stay identical or the sort
		 * order will not match the drawn positions.
		 */
		double distanceSquared(Vec3 cameraPos, long now) {
			float progress = progress(now);
			double age = ageSeconds(progress);
			double currentX = x + vx * age;
			double currentY = y + vy * age;
			double currentZ = z + vz * age;
			if (wiggleAmplitude > 0.0F && wiggleFrequency > 0.0F) {
				double wiggleAmount =
						wiggleAmplitude
						* smoothStep(progress)
						* Math.sin(
								wigglePhase + age * wiggleFrequency * Math.PI * 2.0D
						);
				currentX += wiggleX * wiggleAmount;
				currentZ += wiggleZ * wiggleAmount;
			}
			return TransparencySorting.distanceSquared(
					cameraPos,
					currentX,
					currentY,
					currentZ
			);
		}
	}

	/**
	 * Each channel is already clamped to 0–255 by shadeColor.
	 */
	private record ColorChannels(int red, int green, int blue, int alpha) {
	}
}
