/*
 * Client-side rain-streak particle whose kind, size, opacity, lifetime and motion are read from
 * the experimental config through CustomRainSpawner. Each tick it re-reads the config and removes
 * itself once its rain type is off or fully faded. Otherwise it recomputes its motion and walks
 * the block cells along its next step to find an impact. On impact it snaps to the block surface,
 * may spawn a splash, and is removed on the following tick. When drawn, the quad is stretched
 * along the motion and turned toward the camera. The static activeCount goes up in the constructor
 * and down once in remove.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineParticleRenderLayers;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CustomRainParticle extends SingleQuadParticle {
	private static final BlendFunction RAIN_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);

	private static final SingleQuadParticle.Layer RAIN_LAYER = new SingleQuadParticle.Layer(
		true,
		TextureAtlas.LOCATION_PARTICLES,
		RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/custom_rain_particle"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
			.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
			.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withCull(true)
			.withColorTargetState(new ColorTargetState(RAIN_BLEND))
			.build())
	);

	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final float BASE_SIZE = 0.92F;
	private static int activeCount;

	private final double speedJitter;
	private final double phase;
	private final float baseAlpha;
	private final float xScale;
	private final boolean clearing;
	private final boolean lightRain;
	private final BlockPos.MutableBlockPos collisionPos = new BlockPos.MutableBlockPos();
	private double motionX;
	private double motionY;
	private double motionZ;
	private boolean countedActive = true;
	private boolean removeAfterImpactFrame;

	private CustomRainParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
		super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// The rain kind is marked in the x velocity by the spawner.
		this.lightRain = velocityX >= 1.75D;
		// Clearing rain is only the range 0.5 up to 1.75, so an x velocity of 1.0 gives clearing,
		// 2.0 gives light rain and not clearing, and 0.0 gives normal rain.
		this.clearing = !this.lightRain && velocityX >= 0.5D;
		// Per-particle speed factor in [0.86, 1.14) and a phase in [0, 2π), both passed to
		// rainMotion every tick so nearby drops do not move in lockstep.
		this.speedJitter = 0.86D + random.nextDouble() * 0.28D;
		this.phase = random.nextDouble() * Math.PI * 2.0D;
		// The built-in collision and damping are turned off because tick moves the particle itself
		// and detects impacts with blockedPos.
		this.hasPhysics = false;
		this.friction = 1.0F;
		this.lifetime = randomLifetime(config, level, random, this.clearing, this.lightRain);
		ExperimentalConfig.CustomRainProfile activeProfile = config == null ? null : CustomRainSpawner.activeRainProfile(config, level);
		double size = Mth.clamp(activeProfile == null ? BASE_SIZE : activeProfile.size, 0.1D, 3.0D);
		double widthSize = config == null ? size : CustomRainSpawner.rainXSize(config, level, this.clearing, this.lightRain, size);
		double lengthSize = config == null ? size : CustomRainSpawner.rainYSize(config, level, this.clearing, this.lightRain, size);
		// The quad size holds the streak length, scaled by a random factor in [0.82, 1.18); width
		// is kept apart as a ratio.
		this.quadSize = (float) (lengthSize * (0.82F + random.nextFloat() * 0.36F));
		// Width-to-length ratio, guarded against a zero length and clamped to [0.05, 16]. For
		// example, width 0.1 and length 0.92 give about 0.109.
		this.xScale = (float) Mth.clamp(widthSize / Math.max(0.001D, lengthSize), 0.05D, 16.0D);
		double opacity = config == null ? 1.0D : CustomRainSpawner.rainOpacity(config, level, this.clearing, this.lightRain);
		// Opacity is scaled by a random factor in [0.34, 0.48) and clamped to [0, 1].
		this.baseAlpha = Mth.clamp((float) (opacity * (0.34F + random.nextFloat() * 0.14F)), 0.0F, 1.0F);
		setColor(1.0F, 1.0F, 1.0F);
		// Starts invisible; the first tick's updateAlpha applies the fade-in.
		setAlpha(0.0F);
		updateMotion(config);
		this.xd = this.motionX;
		this.yd = this.motionY;
		this.zd = this.motionZ;
		// Balanced by the countedActive guard in remove, so each particle is subtracted at most
		// once.
		activeCount++;
	}

	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(BloomMod.CUSTOM_RAIN_PARTICLE, Provider::new);
	}

	@Override
	public void tick() {
		// Previous position and roll are saved before moving, so extract can interpolate between
		// ticks.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// A non-light particle is drawn only while the active profile's rainType is 1.
		boolean rendererAllowed = this.lightRain || (config != null && CustomRainSpawner.activeRainProfile(config, this.level).rainType == 1);
		if (config == null || !config.enabled || !rendererAllowed || CustomRainSpawner.rainVisualAmount(config, this.level, this.clearing, this.lightRain) <= 0.0D) {
			remove();
			return;
		}

		// The age is incremented after the comparison. With a lifetime of 20, the ticks at ages 0
		// to 19 move the particle, and the next tick removes it.
		if (this.age++ >= this.lifetime) {
			remove();
			return;
		}
		// Set by onImpact. The snapped impact position is shown for one tick before removal.
		if (this.removeAfterImpactFrame) {
			remove();
			return;
		}
		// Motion is recomputed from the current x and z, so the direction can change during the
		// fall.
		updateMotion(config);

		double nextX = this.x + this.motionX;
		double nextY = this.y + this.motionY;
		double nextZ = this.z + this.motionZ;
		// The collision is checked on the path to the next position before moving, so the streak
		// never passes into a block.
		BlockPos impact = blockedPos(config, nextX, nextY, nextZ);
		if (impact != null) {
			onImpact(config, impact, nextX, nextY, nextZ);
			return;
		}

		this.xd = this.motionX;
		this.yd = this.motionY;
		this.zd = this.motionZ;
		setPos(nextX, nextY, nextZ);
		updateAlpha(config);
	}

	@Override
	public SingleQuadParticle.Layer getLayer() {
		return ShineParticleRenderLayers.softAlpha();
	}

	@Override
	public void extract(QuadParticleRenderState renderState, Camera camera, float partialTicks) {
		Vec3 camPos = camera.position();
		double renderWorldX = Mth.lerp(partialTicks, this.xo, this.x);
		double renderWorldY = Mth.lerp(partialTicks, this.yo, this.y);
		double renderWorldZ = Mth.lerp(partialTicks, this.zo, this.z);
		float renderX = (float) (renderWorldX - camPos.x());
		float renderY = (float) (renderWorldY - camPos.y());
		float renderZ = (float) (renderWorldZ - camPos.z());
		// quadSize is swapped for a value that also encodes xScale while the quad is extracted. It
		// is restored afterwards so ticking and impact placement keep using the real length.
		float originalQuadSize = this.quadSize;
		this.quadSize = WindParticleSquishEncoding.encode(originalQuadSize, this.xScale);
		Quaternionf rotation = velocityOrientedRotation(camPos, renderWorldX, renderWorldY, renderWorldZ);
		extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTicks);
		this.quadSize = originalQuadSize;
	}

	@Override
	public void remove() {
		// The flag stops a second remove call from decrementing twice. The floor at zero also
		// covers particles still alive after resetActiveCount.
		if (this.countedActive) {
			this.countedActive = false;
			activeCount = Math.max(0, activeCount - 1);
		}
		super.remove();
	}

	@Override
	public int getLightCoords(float partialTicks) {
		return FULL_BRIGHT;
	}

	static int activeCount() {
		return activeCount;
	}

	/**
	 * Particles alive at the reset still hold countedActive, so their later removal is clamped at
	 * zero by remove.
	 */
	static void resetActiveCount() {
		activeCount = 0;
	}

	private void updateAlpha(ExperimentalConfig config) {
		float intensity = (float) Mth.clamp(CustomRainSpawner.rainVisualAmount(config, this.level, this.clearing, this.lightRain), 0.0D, 1.0D);
		// Fade-in over the first 18% of the lifetime and fade-out over the last 30%. Math.max
		// avoids division by zero. For example, lifetime 40 at age 4 gives 0.1, so t = 0.556 and
		// the fade-in is about 0.58.
		float fadeIn = smoothstep(0.0F, 0.18F, this.age / (float) Math.max(1, this.lifetime));
		float fadeOut = 1.0F - smoothstep(0.70F, 1.0F, this.age / (float) Math.max(1, this.lifetime));
		setAlpha(Mth.clamp(this.baseAlpha * intensity * fadeIn * fadeOut, 0.0F, 1.0F));
	}

	private void updateMotion(ExperimentalConfig config) {
		CustomRainSpawner.RainMotion motion = CustomRainSpawner.rainMotion(config, this.level, this.speedJitter, this.phase, this.x, this.z, this.clearing, this.lightRain);
		this.motionX = motion.x();
		this.motionY = motion.y();
		this.motionZ = motion.z();
	}

	// Walks every block cell crossed between the current and the next position.
	private BlockPos blockedPos(ExperimentalConfig config, double nextX, double nextY, double nextZ) {
		ExperimentalConfig.CustomRainProfile activeProfile = CustomRainSpawner.activeRainProfile(config, this.level);
		boolean collideWithBlocks = this.lightRain
			? config.lightRainCollideWithBlocks
			: activeProfile.collideWithBlocks;
		if (!collideWithBlocks) {
			return null;
		}

		boolean passThroughLeaves = this.lightRain
			? config.lightRainPassThroughLeaves
			: activeProfile.passThroughLeaves;
		int startX = Mth.floor(this.x);
		int startY = Mth.floor(this.y);
		int startZ = Mth.floor(this.z);
		int endX = Mth.floor(nextX);
		int endY = Mth.floor(nextY);
		int endZ = Mth.floor(nextZ);
		// When the move stays inside one cell, only that cell is tested.
		if (startX == endX && startY == endY && startZ == endZ) {
			return blockedCell(endX, endY, endZ, passThroughLeaves);
		}

		double dirX = nextX - this.x;
		double dirY = nextY - this.y;
		double dirZ = nextZ - this.z;
		int stepX = Integer.compare(endX, startX);
		int stepY = Integer.compare(endY, startY);
		int stepZ = Integer.compare(endZ, startZ);
		// The share of this move needed to cross one whole cell on each axis. For example, dirY =
		// -2.5 gives 0.4. An axis with no cell change gets infinity and is never chosen.
		double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dirX);
		double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dirY);
		double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dirZ);
		double maxX = firstBoundaryTime(this.x, startX, dirX, stepX);
		double maxY = firstBoundaryTime(this.y, startY, dirY, stepY);
		double maxZ = firstBoundaryTime(this.z, startZ, dirZ, stepZ);
		// A bound on the loop: the Manhattan distance in cells plus 3. It ends the walk even if
		// rounding keeps it from landing exactly on the end cell.
		int maxSteps = Math.abs(endX - startX) + Math.abs(endY - startY) + Math.abs(endZ - startZ) + 3;

		while (maxSteps-- > 0 && (startX != endX || startY != endY || startZ != endZ)) {
			double nextT = Math.min(maxX, Math.min(maxY, maxZ));
			// The tolerance lets axes that tie step together, so a move through an edge or corner
			// goes straight to the diagonal cell.
			if (maxX <= nextT + 1.0E-10D) {
				startX += stepX;
				maxX += deltaX;
			}
			if (maxY <= nextT + 1.0E-10D) {
				startY += stepY;
				maxY += deltaY;
			}
			if (maxZ <= nextT + 1.0E-10D) {
				startZ += stepZ;
				maxZ += deltaZ;
			}
			BlockPos impact = blockedCell(startX, startY, startZ, passThroughLeaves);
			if (impact != null) {
				return impact;
			}
		}
		return null;
	}

	/**
	 * A cell passes when it is leaves and leaves are allowed, air, or replaceable with no fluid. A
	 * replaceable block holding fluid still counts as an impact.
	 */
	private BlockPos blockedCell(int x, int y, int z, boolean passThroughLeaves) {
		this.collisionPos.set(x, y, z);
		BlockState state = this.level.getBlockState(this.collisionPos);
		if (passThroughLeaves && state.is(BlockTags.LEAVES)) {
			return null;
		}
		if (state.isAir() || (state.getFluidState().isEmpty() && state.canBeReplaced())) {
			return null;
		}
		// A copy is returned because collisionPos is reused for every cell test.
		return this.collisionPos.immutable();
	}

	/**
	 * The move fraction at which the coordinate first reaches the next cell edge in the step
	 * direction. For example, start 5.3 in block 5, step -1 and delta -2.5 give (5 - 5.3) / -2.5 =
	 * 0.12.
	 */
	private static double firstBoundaryTime(double start, int block, double delta, int step) {
		if (step == 0) {
			return Double.POSITIVE_INFINITY;
		}
		double nextEdge = step > 0 ? block + 1.0D : block;
		return (nextEdge - start) / delta;
	}

	private void onImpact(ExperimentalConfig config, BlockPos impact, double nextX, double nextY, double nextZ) {
		// The particle is moved first, so the splash gets the surface x and z instead of the
		// pre-impact ones.
		moveToImpactFrame(impact, nextX, nextY, nextZ);
		if (this.lightRain) {
			CustomRainSpawner.spawnLightRainImpactSplash(this.level, impact, this.x, this.z, config);
		} else {
			ExperimentalConfig.CustomRainProfile activeProfile = CustomRainSpawner.activeRainProfile(config, this.level);
			// Light rain always splashes. Normal rain splashes only when the profile allows it and
			// a random draw is at or below impactChance.
			if (activeProfile.impactSplashes && this.random.nextDouble() <= activeProfile.impactChance) {
				CustomRainSpawner.spawnNormalRainImpactSplash(this.level, impact, this.x, this.z, config);
			}
		}
		updateAlpha(config);
		this.removeAfterImpactFrame = true;
	}

	private void moveToImpactFrame(BlockPos impact, double nextX, double nextY, double nextZ) {
		double finalX = nextX;
		double finalY = nextY;
		double finalZ = nextZ;
		double downwardSpeed = Math.sqrt(this.motionX * this.motionX + this.motionY * this.motionY + this.motionZ * this.motionZ);
		// Snapping only happens while falling. Otherwise the particle is put at the unadjusted
		// next position.
		if (downwardSpeed > 1.0E-5D && this.motionY < -1.0E-5D) {
			double surfaceY = impact.getY() + 1.0D;
			double directionY = this.motionY / downwardSpeed;
			double halfVisibleLength = Math.max(0.03D, this.quadSize * 0.5D);
			// The particle centre is lifted so the streak's lower end rests on the surface, then
			// lowered by 0.025. For example, falling straight down onto block y 63 with quadSize
			// 0.9 gives 64 + 0.45 - 0.025 = 64.425.
			double targetY = surfaceY - directionY * halfVisibleLength - 0.025D;
			double startY = Math.min(this.y, nextY);
			double endY = Math.max(this.y, nextY);
			finalY = Mth.clamp(targetY, startY, endY);
			// The same fraction of the step is applied to x and z, so the snapped point stays on
			// the line of travel.
			double t = Mth.clamp((finalY - this.y) / this.motionY, 0.0D, 1.0D);
			finalX = this.x + this.motionX * t;
			finalZ = this.z + this.motionZ * t;
		}
		this.xd = this.motionX;
		this.yd = this.motionY;
		this.zd = this.motionZ;
		setPos(finalX, finalY, finalZ);
	}

	private Quaternionf velocityOrientedRotation(Vec3 camPos, double renderWorldX, double renderWorldY, double renderWorldZ) {
		Vector3f forward = new Vector3f((float) this.motionX, (float) this.motionY, (float) this.motionZ);
		if (forward.lengthSquared() < 1.0E-5F) {
			forward.set((float) this.motionX, (float) this.motionY, (float) this.motionZ);
		}
		if (forward.lengthSquared() < 1.0E-5F) {
			forward.set(0.0F, -1.0F, 0.0F);
		} else {
			forward.normalize();
		}

		Vector3f toCamera = new Vector3f((float) (camPos.x() - renderWorldX), (float) (camPos.y() - renderWorldY), (float) (camPos.z() - renderWorldZ));
		if (toCamera.lengthSquared() < 1.0E-5F) {
			toCamera.set(0.0F, 0.0F, 1.0F);
		} else {
			toCamera.normalize();
		}
		// Removes the part of the camera direction that lies along the motion. The quad then turns
		// toward the viewer while its long side keeps following the motion.
		toCamera.sub(new Vector3f(forward).mul(toCamera.dot(forward)));
		if (toCamera.lengthSquared() < 1.0E-5F) {
			toCamera = fallbackNormal(forward);
		} else {
			toCamera.normalize();
		}

		Vector3f right = new Vector3f(forward).cross(toCamera);
		if (right.lengthSquared() < 1.0E-5F) {
			right = fallbackNormal(forward);
		} else {
			right.normalize();
		}
		// If the normal points away from the camera, normal and right are flipped together. This
		// keeps the basis right-handed and the front face visible under culling.
		Vector3f normal = new Vector3f(right).cross(forward).normalize();
		if (normal.dot(new Vector3f((float) (camPos.x() - renderWorldX), (float) (camPos.y() - renderWorldY), (float) (camPos.z() - renderWorldZ))) < 0.0F) {
			normal.negate();
			right.negate();
		}

		// The columns are right, forward and normal, so the quad's vertical axis lies along the
		// motion.
		return new Matrix3f(right, forward, normal).getNormalizedRotation(new Quaternionf());
	}

	private static Vector3f fallbackNormal(Vector3f forward) {
		// World up is used unless forward is nearly vertical, in which case the x axis is used.
		// The result is a unit vector perpendicular to forward.
		Vector3f worldUp = Math.abs(forward.y()) < 0.92F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
		Vector3f n = new Vector3f(forward).cross(worldUp);
		if (n.lengthSquared() < 1.0E-5F) {
			n.set(1.0F, 0.0F, 0.0F);
		} else {
			n.normalize();
		}
		return new Vector3f(n).cross(forward).normalize();
	}

	private static int randomLifetime(ExperimentalConfig config, ClientLevel level, RandomSource random, boolean clearing, boolean lightRain) {
		ExperimentalConfig.CustomRainProfile activeProfile = config == null ? null : CustomRainSpawner.activeRainProfile(config, level);
		// Without config, the range is 18 and the speed 1. This gives 10 + 18 / 0.75 = 34 base
		// ticks, and a lifetime of 34 to 41 after the random 0 to 7 extra ticks.
		double configuredRange = config == null ? 18.0D : lightRain ? config.lightRainSpawnRange : clearing ? config.customRainClearingSpawnRange : activeProfile.spawnRange;
		double configuredSpeed = config == null ? 1.0D : lightRain ? config.lightRainSpeed : clearing ? config.customRainClearingSpeed : activeProfile.speed;
		double range = Mth.clamp(configuredRange, 4.0D, 64.0D);
		double speed = Mth.clamp(configuredSpeed, 0.0D, 4.0D);
		// Longer spawn ranges and slower speeds give longer lives, kept within 12 to 72 ticks
		// before the random extra.
		int baseTicks = Mth.floor(Mth.clamp(10.0D + range / (0.40D + speed * 0.35D), 12.0D, 72.0D));
		return Math.max(8, baseTicks + random.nextInt(8));
	}

	/**
	 * Hermite smoothstep from 0 to 1 between the two edges. The edges must differ.
	 */
	private static float smoothstep(float edge0, float edge1, float x) {
		float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Builds one particle for each spawn request, passing the registered sprite set and the spawn
	 * velocities.
	 */
	private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
			return new CustomRainParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, random);
		}
	}
}
