/*
 * Simulates and draws a client-side tumbleweed particle that rolls along a wind direction over
 * sandy or solid sky-lit ground, bounces, can be shoved by the player or punched, and sinks and
 * fades once it meets water. Each tick reads the experimental config, then updates wind speed and
 * player push, takes one gravity-and-bounce step against a surface found by scanning down the
 * block column, and updates rotation and the grow-and-fade lifecycle; water contact switches it to
 * a separate sink-and-fade path that ends in removal. A static list of live instances and a
 * counter let tryPunch ray-test every tumbleweed and let resetActiveCount drop them all at once,
 * and remove keeps both in step. Each particle owns a looping slide sound that follows it through
 * setTarget and fades itself out before stopping. Rendering draws six textured quads around one
 * shared rotation to suggest a round bundle.
 */
package com.quavolin.client.experimental.tumbleweed;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3fc;

public final class TumbleweedParticle extends SingleQuadParticle {
	/**
	 * Standard alpha blending: the source is weighted by its alpha and the destination by one
	 * minus that alpha.
	 */
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(
			BlendFactor.SRC_ALPHA,
			BlendFactor.ONE_MINUS_SRC_ALPHA
	);
	/**
	 * The pipeline uses the vanilla particle vertex shader with a separate fragment shader, writes
	 * depth with a GREATER_THAN_OR_EQUAL compare, and disables culling so both faces of every
	 * crossed quad are drawn.
	 */
	private static final Layer TUMBLEWEED_LAYER = new Layer(
			true,
			TextureAtlas.LOCATION_PARTICLES,
			RenderPipelines.register(
					RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
							.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_tumbleweed_particle"))
							.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
							.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
							.withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_bird_depth_alpha"))
							.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
							.withPrimitiveTopology(PrimitiveTopology.QUADS)
							.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
							.withCull(false)
							.withColorTargetState(new ColorTargetState(ALPHA_BLEND))
							.build()
			)
	);
	/**
	 * Four upright planes at 0, 45, 90 and 135 degrees of extra yaw, which form a star when seen
	 * from above.
	 */
	private static final float[] CROSS_PLANE_YAWS = {0.0F, 0.7853982F, 1.5707964F, 2.3561945F};
	/**
	 * Two more planes at 22.5 and 112.5 degrees; extract also tilts each of them about X.
	 */
	private static final float[] TILTED_PLANE_YAWS = {0.3926991F, 1.9634954F};
	/**
	 * Base RGB tints. randomTint picks one row per particle, then scales and jitters it.
	 */
	private static final float[][] COLOR_VARIATIONS = {
			{1.0F, 0.78F, 0.48F},
			{0.96F, 0.70F, 0.39F},
			{0.91F, 0.62F, 0.32F},
			{0.84F, 0.54F, 0.26F},
			{0.77F, 0.46F, 0.21F},
			{0.98F, 0.73F, 0.42F},
			{0.93F, 0.66F, 0.35F},
			{0.87F, 0.58F, 0.29F},
			{0.80F, 0.50F, 0.24F},
			{1.00F, 0.83F, 0.56F},
			{0.94F, 0.75F, 0.48F},
			{0.88F, 0.67F, 0.40F},
			{0.82F, 0.58F, 0.32F},
			{0.72F, 0.42F, 0.18F}
	};
	/**
	 * Length in ticks of the sink-and-fade that starts on water contact. tickWaterFade removes the
	 * particle when its counter reaches this value.
	 */
	private static final int WATER_FADE_TICKS = 22;
	/**
	 * Volumes at or below this count as silent: playback is skipped, and the slide loop counts
	 * silent ticks before stopping.
	 */
	private static final float MIN_AUDIBLE_SOUND_VOLUME = 0.0025F;
	private static final SoundEvent[] HIT_SOUNDS = {
			BloomMod.TUMBLEWEED_HIT_01_SOUND,
			BloomMod.TUMBLEWEED_HIT_02_SOUND,
			BloomMod.TUMBLEWEED_HIT_03_SOUND,
			BloomMod.TUMBLEWEED_HIT_04_SOUND
	};
	private static final SoundEvent[] PUNCH_SOUNDS = {
			BloomMod.TUMBLEWEED_PUNCH_01_SOUND,
			BloomMod.TUMBLEWEED_PUNCH_02_SOUND
	};
	/**
	 * The constructor adds every instance and remove() takes it out again; tryPunch scans this
	 * list. activeCount follows it, but each instance is subtracted at most once, guarded by
	 * countedActive.
	 */
	private static final List<TumbleweedParticle> ACTIVE_TUMBLEWEEDS = new ArrayList<>();
	private static int activeCount;

	private final RandomSource tumbleweedRandom;
	private final float baseSize;
	private final float baseAlpha;
	private final float phase;
	private final float windX;
	private final float windZ;
	private final float sideX;
	private final float sideZ;
	/**
	 * Stays true until this instance has been subtracted from activeCount. resetActiveCount clears
	 * it so that a later remove() does not decrement a counter that was already zeroed.
	 */
	private boolean countedActive = true;
	/**
	 * tickWindSpeed recomputes baseSpeed every tick from config and weather; currentSpeed eases
	 * toward targetSpeed, which is re-rolled whenever windTargetTicks runs out.
	 */
	private float baseSpeed;
	private float currentSpeed;
	private float targetSpeed;
	private float yaw;
	/**
	 * Previous-tick copies of yaw, pitch and roll, which extract interpolates against.
	 */
	private float oYaw;
	private float pitch;
	private float oPitch;
	private float rollSpin;
	private float oRollSpin;
	/**
	 * Starts at 0, so the first tickWindSpeed call rolls a wind target at once.
	 */
	private int windTargetTicks;
	/**
	 * Counts consecutive ticks on which every detour failed; after more than 40 the particle
	 * removes itself.
	 */
	private int stuckTicks;
	/**
	 * Extra horizontal velocity from shoves and punches. It is added to the wind motion each tick
	 * and then decays in dampenPlayerPush.
	 */
	private double playerPushX;
	private double playerPushZ;
	/**
	 * Water-fade state, captured once in startWaterFade and read by tickWaterFade.
	 */
	private boolean waterFading;
	private int waterFadeTicks;
	private float waterFadeStartSize;
	private double waterFadeStartY;
	private double waterFadeSurfaceY;
	private double waterFadeMotionX;
	private double waterFadeMotionZ;
	private TumbleweedSlideLoopSound slideLoopSound;
	/**
	 * Start at -1 so the first pick never counts as a repeat; each cooldown is set to 3 ticks
	 * after a sound actually plays.
	 */
	private int lastHitSoundIndex = -1;
	private int hitSoundCooldownTicks;
	private int lastPunchSoundIndex = -1;
	private int punchSoundCooldownTicks;

	private TumbleweedParticle(
			ClientLevel level,
			double x,
			double y,
			double z,
			double velocityX,
			double velocityY,
			double velocityZ,
			SpriteSet sprites,
			RandomSource random
	) {
		super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		this.tumbleweedRandom = random;
		// tick does not call the base movement, so all motion and collision run through
		// moveWithPhysics instead.
		this.hasPhysics = false;
		this.friction = 1.0F;
		this.baseSize = randomSize(config, random);
		// Peak alpha lies between 0.94 and 1.0. The particle starts invisible and updateLifecycle
		// fades it in toward this value.
		this.baseAlpha = 0.94F + random.nextFloat() * 0.06F;
		this.phase = random.nextFloat() * (float) (Math.PI * 2.0);
		// With config speed 0.16, no weather and random draws of 0.5, baseSpeed = 0.16 × 1.0 =
		// 0.16 and currentSpeed = 0.16 × 0.90 = 0.144.
		this.baseSpeed = tumbleweedSpeed(config, level) * (0.88F + random.nextFloat() * 0.24F);
		this.currentSpeed = this.baseSpeed * (0.75F + random.nextFloat() * 0.30F);
		this.targetSpeed = this.currentSpeed;
		this.lifetime = tumbleweedLifetime(config, random);
		// This is a placeholder size; the first updateLifecycle call replaces it.
		this.quadSize = this.baseSize * 0.18F;
		this.setAlpha(0.0F);
		float[] tint = randomTint(random);
		this.setColor(tint[0], tint[1], tint[2]);

		// Only the horizontal spawn velocity sets the direction. If it is near zero, the
		// configured heading is used instead, for example 180 degrees gives roughly (0, -1), so
		// the tumbleweed rolls toward negative Z.
		float length = Mth.sqrt((float) (velocityX * velocityX + velocityZ * velocityZ));
		if (length <= 0.0001F) {
			double radians = Math.toRadians(config == null ? 180.0D : config.worldAmbienceTumbleweedDirectionDegrees);
			velocityX = Math.sin(radians);
			velocityZ = Math.cos(radians);
			length = 1.0F;
		}
		this.windX = (float) (velocityX / length);
		this.windZ = (float) (velocityZ / length);
		// The side vector is the wind turned 90 degrees in the XZ plane; wobble and detours move
		// along it.
		this.sideX = -this.windZ;
		this.sideZ = this.windX;
		// Uses atan2(x, z), the same convention updateRotation applies to actual movement, so the
		// heading doesn't jump on the first tick.
		this.yaw = (float) Math.atan2(this.windX, this.windZ);
		this.oYaw = this.yaw;
		this.rollSpin = random.nextFloat() * (float) (Math.PI * 2.0);
		this.oRollSpin = this.rollSpin;
		// The spawn point becomes the bottom of the ball, with the centre one radius above it. yo
		// is copied so the first frame does not interpolate up from the old height.
		this.y += radius();
		this.yo = this.y;
		ACTIVE_TUMBLEWEEDS.add(this);
		activeCount++;
	}

	/**
	 * Provider::new receives the sprite set that the registry supplies for this particle type.
	 */
	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(
				BloomMod.WORLD_AMBIENCE_TUMBLEWEED_PARTICLE,
				Provider::new
		);
	}

	public static int activeCount() {
		return activeCount;
	}

	/**
	 * Fades every slide loop and marks each instance uncounted, then empties the list and zeroes
	 * the counter. The particles themselves keep ticking until they remove themselves, and by then
	 * they are no longer findable by tryPunch.
	 */
	public static void resetActiveCount() {
		for (TumbleweedParticle tumbleweed : ACTIVE_TUMBLEWEEDS) {
			tumbleweed.countedActive = false;
			tumbleweed.stopSlideLoop();
		}
		ACTIVE_TUMBLEWEEDS.clear();
		activeCount = 0;
	}

	/**
	 * Returns true only when a tumbleweed was hit and pushed. A missing player or level, a
	 * spectator, disabled config flags, an uninitialised camera or no hit all give false.
	 */
	public static boolean tryPunch(Minecraft minecraft) {
		if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.player.isSpectator()) {
			return false;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.worldAmbienceTumbleweedsEnabled || !config.worldAmbienceTumbleweedPunchEnabled) {
			return false;
		}
		Camera camera = minecraft.gameRenderer.mainCamera();
		if (camera == null || !camera.isInitialized()) {
			return false;
		}

		Vec3 origin = camera.position();
		Vector3fc forward = camera.forwardVector();
		Vec3 direction = new Vec3(forward.x(), forward.y(), forward.z()).normalize();
		// The ray runs up to the player's interaction range, shortened to the current block or
		// entity hit plus 0.05. A tumbleweed behind a wall can't be hit, but one touching the hit
		// surface still can.
		double reach = Math.max(0.0D, minecraft.player.entityInteractionRange());
		double obstructionDistance = reach;
		HitResult hitResult = minecraft.hitResult;
		if (hitResult != null && hitResult.getType() != HitResult.Type.MISS) {
			obstructionDistance = Math.min(obstructionDistance, origin.distanceTo(hitResult.getLocation()) + 0.05D);
		}

		TumbleweedParticle nearest = null;
		// nearestDistance shrinks with each hit and is passed as the limit for later tests, so the
		// closest tumbleweed wins.
		double nearestDistance = obstructionDistance;
		for (TumbleweedParticle tumbleweed : ACTIVE_TUMBLEWEEDS) {
			// Skips dead particles, sinking ones, and ones that are nearly invisible, such as
			// those that have just spawned.
			if (tumbleweed == null
					|| !tumbleweed.isAlive()
					|| tumbleweed.waterFading
					|| tumbleweed.alpha <= 0.02F) {
				continue;
			}
			double hitDistance = tumbleweed.rayHitDistance(origin, direction, nearestDistance);
			if (hitDistance >= 0.0D && hitDistance < nearestDistance) {
				nearest = tumbleweed;
				nearestDistance = hitDistance;
			}
		}

		if (nearest == null) {
			return false;
		}
		nearest.applyPunch(minecraft, direction, config);
		return true;
	}

	@Override
	public void tick() {
		// Previous values are stored before any early return so that extract always has a
		// consistent pair to interpolate.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oYaw = this.yaw;
		this.oPitch = this.pitch;
		this.oRollSpin = this.rollSpin;
		if (this.hitSoundCooldownTicks > 0) {
			this.hitSoundCooldownTicks--;
		}
		if (this.punchSoundCooldownTicks > 0) {
			this.punchSoundCooldownTicks--;
		}

		// age is post-incremented, so with lifetime 480 the tick that starts at age 480 removes
		// the particle.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Turning the feature off in config removes every existing tumbleweed on its next tick.
		if (config == null || !config.enabled || !config.worldAmbienceTumbleweedsEnabled) {
			this.remove();
			return;
		}
		// Once sinking, only the fade runs; wind, push, collision and lifecycle are skipped.
		if (this.waterFading) {
			this.stopSlideLoop();
			this.tickWaterFade();
			return;
		}
		// Checks the current spot before moving, so a tumbleweed spawned or pushed onto water
		// starts fading with its last displacement as drift.
		WaterContact currentWaterContact = waterContactAt(this.x, this.y, this.z);
		if (currentWaterContact != null) {
			double[] entryMotion = estimatedHorizontalMotion();
			this.startWaterFade(currentWaterContact, this.x, this.y, this.z, entryMotion[0], entryMotion[1]);
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) {
			this.remove();
			return;
		}

		// The removal distance is the spawn range plus 16, and never less than 12; for example,
		// range 48 gives 64 blocks, compared as a square.
		double maxDistance = Math.max(12.0D, config.worldAmbienceTumbleweedSpawnRange + 16.0D);
		if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > maxDistance * maxDistance) {
			this.remove();
			return;
		}

		// The slide loop reads last tick's speed. Wind and push then adjust currentSpeed before
		// this tick's motion is built from it.
		this.tickSlideLoop(config);
		this.tickWindSpeed(config);
		this.tickPlayerPush(minecraft, config);
		// With variation 1, wobble moves up to 0.010 sideways and gust stays between 0.805 and
		// 1.195; the 0.40 to 2.75 clamp only bites at much larger variation.
		double wobble = Math.sin((this.age * 0.085F + this.phase)) * 0.010D * config.worldAmbienceTumbleweedWindVariation;
		double gust = 1.0D
				+ Math.sin((this.age * 0.046F + this.phase)) * 0.14D * config.worldAmbienceTumbleweedWindVariation
				+ Math.sin((this.age * 0.133F + this.phase * 0.37F)) * 0.055D * config.worldAmbienceTumbleweedWindVariation;
		gust = Mth.clamp(gust, 0.40D, 2.75D);
		double motionX = this.windX * this.currentSpeed * gust + this.sideX * wobble + this.playerPushX;
		double motionZ = this.windZ * this.currentSpeed * gust + this.sideZ * wobble + this.playerPushZ;
		// moveWithPhysics may start a water fade or remove a stuck particle, so rotation and
		// lifecycle run only if neither happened.
		this.moveWithPhysics(motionX, motionZ, config);
		this.dampenPlayerPush();
		if (!this.waterFading && this.isAlive()) {
			this.updateRotation(motionX, motionZ, config);
			this.updateLifecycle(config);
		}
	}

	@Override
	public Layer getLayer() {
		return TUMBLEWEED_LAYER;
	}

	@Override
	public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
		Vec3 cameraPos = camera.position();
		double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
		double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
		double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
		float renderX = (float) (renderWorldX - cameraPos.x());
		float renderY = (float) (renderWorldY - cameraPos.y());
		float renderZ = (float) (renderWorldZ - cameraPos.z());
		float renderYaw = Mth.lerp(partialTick, this.oYaw, this.yaw);
		float renderPitch = Mth.lerp(partialTick, this.oPitch, this.pitch);
		float renderRoll = Mth.lerp(partialTick, this.oRollSpin, this.rollSpin);

		// extractRotatedQuad reads quadSize, so it is changed per plane and restored at the end to
		// leave tick state untouched.
		float oldQuadSize = this.quadSize;
		Quaternionf objectRotation = new Quaternionf()
				.rotationY(renderYaw)
				.rotateZ(renderPitch)
				.rotateX(renderRoll);

		for (int i = 0; i < CROSS_PLANE_YAWS.length; i++) {
			// (i & 1) alternates the size factor: the four planes get 0.92, 1.00, 0.92 and 1.00 of
			// the current size.
			this.quadSize = oldQuadSize * (0.92F + (i & 1) * 0.08F);
			Quaternionf rotation = new Quaternionf(objectRotation).rotateY(CROSS_PLANE_YAWS[i]);
			this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);
		}

		for (int i = 0; i < TILTED_PLANE_YAWS.length; i++) {
			// Tilted planes use 0.82 of the size and add a 0.66-radian tilt about X after their
			// extra yaw.
			this.quadSize = oldQuadSize * 0.82F;
			Quaternionf rotation = new Quaternionf(objectRotation)
					.rotateY(TILTED_PLANE_YAWS[i])
					.rotateX(0.66F);
			this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);
		}

		this.quadSize = oldQuadSize;
	}

	@Override
	public int getLightCoords(float partialTick) {
		// Light is sampled from the block that contains the current centre, not the interpolated
		// position.
		return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
	}

	@Override
	public void remove() {
		// Calling this more than once subtracts from the counter only once because of
		// countedActive, and Math.max keeps the counter from going below zero.
		ACTIVE_TUMBLEWEEDS.remove(this);
		if (this.countedActive) {
			this.countedActive = false;
			activeCount = Math.max(0, activeCount - 1);
		}
		this.stopSlideLoop();
		super.remove();
	}

	/**
	 * Ray-sphere test that returns the distance at which the ray enters the sphere, or -1 on a
	 * miss. For example, with the centre 3 ahead and 0.3 off the ray and baseSize 0.92, the radius
	 * is 0.6624, the half chord is sqrt(0.4388 - 0.09) ≈ 0.591, and the hit is at about 2.409.
	 */
	private double rayHitDistance(Vec3 origin, Vec3 direction, double maxDistance) {
		Vec3 toCenter = new Vec3(this.x, this.y, this.z).subtract(origin);
		double projected = toCenter.dot(direction);
		// projected is the distance along the ray to the point closest to the centre; a centre
		// behind the origin or past the limit is rejected.
		if (projected < 0.0D || projected > maxDistance) {
			return -1.0D;
		}
		double targetingRadius = Math.max(0.48D, this.baseSize * 0.72D);
		double perpendicularSqr = toCenter.lengthSqr() - projected * projected;
		double radiusSqr = targetingRadius * targetingRadius;
		if (perpendicularSqr > radiusSqr) {
			return -1.0D;
		}
		double halfChord = Math.sqrt(Math.max(0.0D, radiusSqr - perpendicularSqr));
		// If the origin is inside the sphere, projected - halfChord is negative and is clamped to
		// 0.
		return Math.max(0.0D, projected - halfChord);
	}

	private void applyPunch(Minecraft minecraft, Vec3 lookDirection, ExperimentalConfig config) {
		double strength = Mth.clamp(config.worldAmbienceTumbleweedPunchStrength, 0.0D, 3.0D);
		double lift = Mth.clamp(config.worldAmbienceTumbleweedPunchLift, 0.0D, 3.0D);
		// The push uses the horizontal look direction. When the player looks straight up or down,
		// it falls back to the player-to-tumbleweed direction and then to the wind.
		Vec3 horizontal = new Vec3(lookDirection.x(), 0.0D, lookDirection.z());
		if (horizontal.lengthSqr() <= 0.000001D && minecraft.player != null) {
			horizontal = new Vec3(this.x - minecraft.player.getX(), 0.0D, this.z - minecraft.player.getZ());
		}
		if (horizontal.lengthSqr() <= 0.000001D) {
			horizontal = new Vec3(this.windX, 0.0D, this.windZ);
		}
		horizontal = horizontal.normalize();

		// With baseSpeed 0.16 and strength 1, the impulse is 0.42 + 0.256 = 0.676, and the push
		// cap is max(0.676, 0.16 × 5.5 = 0.88) = 0.88.
		double impulse = Mth.clamp((0.42D + this.baseSpeed * 1.6D) * strength, 0.0D, 1.65D);
		this.playerPushX += horizontal.x() * impulse;
		this.playerPushZ += horizontal.z() * impulse;
		this.clampPlayerPush(Math.max(impulse, this.baseSpeed * (4.0D + strength * 1.5D)));
		// Vertical speed is only raised, never lowered; strength 1 and lift 1 give at least 0.135.
		this.yd = Math.max(this.yd, 0.025D * strength + 0.11D * lift);
		this.currentSpeed = Math.max(this.currentSpeed, this.baseSpeed * (1.35F + (float) strength * 0.35F));
		this.targetSpeed = Math.max(this.targetSpeed, this.baseSpeed * (1.20F + (float) strength * 0.25F));
		// Spin jumps by 0.40 + 0.38 × strength radians in a random direction.
		this.rollSpin += (this.tumbleweedRandom.nextBoolean() ? 1.0F : -1.0F) * (0.40F + (float) strength * 0.38F);
		this.stuckTicks = 0;
		this.playPunchSound(config);
	}

	/**
	 * Plays one of the punch sounds at most every 3 ticks, avoiding the previous index when there
	 * is more than one. With two sounds, a repeat simply flips to the other one.
	 */
	private void playPunchSound(ExperimentalConfig config) {
		if (this.punchSoundCooldownTicks > 0) {
			return;
		}
		float volume = (float) Mth.clamp(config.worldAmbienceTumbleweedPunchSoundVolume, 0.0, 3.0);
		if (volume <= MIN_AUDIBLE_SOUND_VOLUME) {
			return;
		}
		int index = this.tumbleweedRandom.nextInt(PUNCH_SOUNDS.length);
		if (PUNCH_SOUNDS.length > 1 && index == this.lastPunchSoundIndex) {
			index = (index + 1) % PUNCH_SOUNDS.length;
		}
		SoundEvent sound = PUNCH_SOUNDS[index];
		// If allowsPlayback refuses, nothing plays, and neither lastPunchSoundIndex nor the
		// cooldown changes.
		if (!ShineSoundInterop.allowsPlayback(ShineFeatures.TUMBLEWEEDS, this.level, this.x, this.y, this.z, sound)) {
			return;
		}
		this.lastPunchSoundIndex = index;
		float pitch = 0.94F + this.tumbleweedRandom.nextFloat() * 0.12F;

		this.level.playLocalSound(
				this.x,
				this.y,
				this.z,
				sound,
				SoundSource.BLOCKS,
				volume,
				pitch,
				false
		);
		this.punchSoundCooldownTicks = 3;
	}

	/**
	 * A new loop is created when none exists or the previous one has stopped, for example after a
	 * fade-out. The target volume is configured × lifecycle × clamp(0.32 + 0.42 × speedRatio,
	 * 0.22, 1); at speedRatio 1 that factor is 0.74, and at 1.8 it clamps to 1.0.
	 */
	private void tickSlideLoop(ExperimentalConfig config) {
		float configuredVolume = (float) Mth.clamp(config.worldAmbienceTumbleweedSlideSoundVolume, 0.0, 3.0);
		if (configuredVolume <= MIN_AUDIBLE_SOUND_VOLUME) {
			this.stopSlideLoop();
			return;
		}
		if (!ShineSoundInterop.allowsPlayback(ShineFeatures.TUMBLEWEEDS, this.level, this.x, this.y, this.z, BloomMod.LEAF_LITTER_SLIDE_SOUND)) {
			this.stopSlideLoop();
			return;
		}
		if (this.slideLoopSound == null || this.slideLoopSound.isStopped()) {
			this.slideLoopSound = new TumbleweedSlideLoopSound(this);
			Minecraft.getInstance().getSoundManager().play(this.slideLoopSound);
		}
		float speedRatio = Mth.clamp(this.currentSpeed / Math.max(0.01F, this.baseSpeed), 0.0F, 1.8F);
		float lifecycle = soundLifecycleScale();
		float volume = configuredVolume
				* lifecycle
				* Mth.clamp(0.32F + speedRatio * 0.42F, 0.22F, 1.0F);
		this.slideLoopSound.setTarget(volume, this.x, this.y, this.z);
	}

	/**
	 * Only asks the loop to fade; the sound stops itself later, and tickSlideLoop replaces it once
	 * isStopped reports true.
	 */
	private void stopSlideLoop() {
		if (this.slideLoopSound != null) {
			this.slideLoopSound.fadeOut();
		}
	}

	/**
	 * Fades in over the first 10% of the lifetime and out over the last 18%. Math.max(1, lifetime)
	 * avoids a division by zero.
	 */
	private float soundLifecycleScale() {
		float progress = (float) this.age / Math.max(1, this.lifetime);
		float fadeIn = smoothstep(0.0F, 0.10F, progress);
		float fadeOut = 1.0F - smoothstep(0.82F, 1.0F, progress);
		return Mth.clamp(fadeIn * fadeOut, 0.0F, 1.0F);
	}

	/**
	 * The impact scale is 0.38 + 1.65 × impactVelocity + 0.10 × speedFactor, clamped to 0.35 to
	 * 1.35; impact 0.2 and speedFactor 1 give 0.81. The cooldown is set only when a sound actually
	 * plays.
	 */
	private void playHitSound(ExperimentalConfig config, double x, double y, double z, double impactVelocity, double speedFactor) {
		if (this.hitSoundCooldownTicks > 0) {
			return;
		}
		float configuredVolume = (float) Mth.clamp(config.worldAmbienceTumbleweedHitSoundVolume, 0.0, 3.0);
		if (configuredVolume <= MIN_AUDIBLE_SOUND_VOLUME) {
			return;
		}
		float impactScale = (float) Mth.clamp(0.38 + impactVelocity * 1.65 + speedFactor * 0.10, 0.35, 1.35);
		float volume = (float) Mth.clamp(configuredVolume * impactScale, 0.0, 3.0);
		float pitch = 0.86F + this.tumbleweedRandom.nextFloat() * 0.22F;
		SoundEvent sound = this.nextHitSound();
		if (!ShineSoundInterop.allowsPlayback(ShineFeatures.TUMBLEWEEDS, this.level, x, y, z, sound)) {
			return;
		}
		this.level.playLocalSound(
				x,
				y,
				z,
				sound,
				SoundSource.BLOCKS,
				volume,
				pitch,
				false
		);
		this.hitSoundCooldownTicks = 3;
	}

	private SoundEvent nextHitSound() {
		int index = this.tumbleweedRandom.nextInt(HIT_SOUNDS.length);
		if (HIT_SOUNDS.length > 1 && index == this.lastHitSoundIndex) {
			// On a repeat, adding 1 to length-1 wraps onto a different index chosen uniformly; for
			// example, last 2 and roll 2 with four sounds gives 3, 0 or 1.
			index = (index + 1 + this.tumbleweedRandom.nextInt(HIT_SOUNDS.length - 1)) % HIT_SOUNDS.length;
		}
		this.lastHitSoundIndex = index;
		return HIT_SOUNDS[index];
	}

	private void tickWindSpeed(ExperimentalConfig config) {
		double variation = Mth.clamp(config.worldAmbienceTumbleweedWindVariation, 0.0D, 2.0D);
		// baseSpeed is refreshed every tick, so rain and thunder changes take effect without
		// respawning.
		this.baseSpeed = tumbleweedSpeed(config, this.level);
		// Post-decrement: a new target is rolled when the counter is already at or below zero. A
		// calm multiplier lies between 0.64 and 1.08; a burst, chance 0.22 + 0.10 × variation,
		// adds variation × 0.35 to 1.2 on top.
		if (this.windTargetTicks-- <= 0) {
			double calm = 0.64D + this.tumbleweedRandom.nextDouble() * 0.44D;
			boolean burst = variation > 0.01D && this.tumbleweedRandom.nextDouble() < 0.22D + variation * 0.10D;
			double multiplier = burst ? calm + variation * (0.35D + this.tumbleweedRandom.nextDouble() * 0.85D) : calm;
			this.targetSpeed = (float) (this.baseSpeed * Mth.clamp(multiplier, 0.30D, 3.0D));
			// Bursts hold for 16 to 43 ticks, calm targets for 34 to 107.
			this.windTargetTicks = burst
					? 16 + this.tumbleweedRandom.nextInt(28)
					: 34 + this.tumbleweedRandom.nextInt(74);
		}
		// Eases by a fixed fraction of the gap each tick; variation 1 closes 5.3% of it per tick.
		this.currentSpeed += (this.targetSpeed - this.currentSpeed) * (0.035F + (float) variation * 0.018F);
	}

	private void tickPlayerPush(Minecraft minecraft, ExperimentalConfig config) {
		double strength = Mth.clamp(config.worldAmbienceTumbleweedPlayerPush, 0.0D, 3.0D);
		if (strength <= 0.0001D || minecraft.player == null) {
			return;
		}

		float radius = this.radius();
		double bottomY = this.y - radius;
		// Only pushes when the player's feet are within 1.35 blocks vertically of the tumbleweed's
		// bottom.
		if (Math.abs(minecraft.player.getY() - bottomY) > 1.35D) {
			return;
		}

		double dx = this.x - minecraft.player.getX();
		double dz = this.z - minecraft.player.getZ();
		double contactRadius = Math.max(0.82D, radius + 0.58D);
		double distanceSqr = dx * dx + dz * dz;
		if (distanceSqr > contactRadius * contactRadius) {
			return;
		}

		Vec3 playerVelocity = minecraft.player.getDeltaMovement();
		double playerMotionX = playerVelocity.x();
		double playerMotionZ = playerVelocity.z();
		double playerSpeed = Math.sqrt(playerMotionX * playerMotionX + playerMotionZ * playerMotionZ);
		double distance = Math.sqrt(Math.max(distanceSqr, 0.0000001D));
		double dirX;
		double dirZ;
		// The direction points from the player to the tumbleweed; if the two coincide, it uses the
		// player's motion, then the wind.
		if (distanceSqr > 0.0001D * 0.0001D) {
			dirX = dx / distance;
			dirZ = dz / distance;
		} else if (playerSpeed > 0.0001D) {
			dirX = playerMotionX / playerSpeed;
			dirZ = playerMotionZ / playerSpeed;
		} else {
			dirX = this.windX;
			dirZ = this.windZ;
		}

		// overlap is 1 at the centre and 0 at the contact edge. A nearly still player pushes only
		// when overlap is at least 0.55.
		double overlap = Mth.clamp(1.0D - distance / contactRadius, 0.0D, 1.0D);
		if (playerSpeed < 0.006D && overlap < 0.55D) {
			return;
		}

		double approachSpeed = Math.max(0.0D, playerMotionX * dirX + playerMotionZ * dirZ);
		// Only player motion toward the tumbleweed counts as approach. With strength 1, overlap
		// 0.5, approach 0.1 and player speed 0.1, the impulse is (0.0175 + 0.165 + 0.035) × 0.5 ≈
		// 0.109, under the 0.48 cap.
		double impulse = (0.035D * overlap + approachSpeed * 1.65D + playerSpeed * 0.35D) * overlap * strength;
		if (impulse <= 0.00001D) {
			return;
		}
		impulse = Mth.clamp(impulse, 0.0D, 0.32D + strength * 0.16D);
		this.playerPushX += dirX * impulse;
		this.playerPushZ += dirZ * impulse;
		double maxPush = Math.max(this.baseSpeed * (2.2D + strength * 1.1D), 0.16D + strength * 0.14D);
		this.clampPlayerPush(maxPush);
		// Raises speed to at least baseSpeed × (0.90 + impulse, with the impulse part capped at
		// 0.35); speed is never lowered here.
		this.currentSpeed = Math.max(this.currentSpeed, this.baseSpeed * (0.90F + (float) Math.min(0.35D, impulse)));
		if (overlap > 0.45D) {
			this.yd = Math.max(this.yd, 0.025D * strength * overlap);
		}
	}

	private void dampenPlayerPush() {
		// Loses 12% per tick, so a push of 0.1 falls to about 0.028 after 10 ticks; tiny leftovers
		// snap to zero.
		this.playerPushX *= 0.88D;
		this.playerPushZ *= 0.88D;
		if (Math.abs(this.playerPushX) < 0.0005D) {
			this.playerPushX = 0.0D;
		}
		if (Math.abs(this.playerPushZ) < 0.0005D) {
			this.playerPushZ = 0.0D;
		}
	}

	/**
	 * Scales the push vector down to maxPush and keeps its direction; near-zero vectors are left
	 * alone to avoid dividing by almost nothing.
	 */
	private void clampPlayerPush(double maxPush) {
		double lengthSqr = this.playerPushX * this.playerPushX + this.playerPushZ * this.playerPushZ;
		if (lengthSqr <= maxPush * maxPush || lengthSqr <= 0.00000001D) {
			return;
		}
		double scale = maxPush / Math.sqrt(lengthSqr);
		this.playerPushX *= scale;
		this.playerPushZ *= scale;
	}

	private void moveWithPhysics(double motionX, double motionZ, ExperimentalConfig config) {
		double nextX = this.x + motionX;
		double nextZ = this.z + motionZ;
		float bounce = (float) Mth.clamp(config.worldAmbienceTumbleweedBounce, 0.0D, 1.0D);
		double bounceHeight = Mth.clamp(config.worldAmbienceTumbleweedBounceHeight, 0.1D, 4.0D);
		double bounceSpeed = Mth.clamp(config.worldAmbienceTumbleweedBounceSpeed, 0.1D, 4.0D);
		// With bounce 0.5 and height and speed both 1, gravity is 0.082 per tick, terminal fall
		// speed is 0.51, and the arc scale is 1.
		double arcImpulseScale = Math.sqrt(bounceHeight * bounceSpeed);
		double speedFactor = Mth.clamp(this.currentSpeed / Math.max(0.01F, this.baseSpeed), 0.55F, 1.75F);
		double gravity = (0.052D + bounce * 0.060D) * bounceSpeed;
		double terminalFallSpeed = (0.34D + bounce * 0.34D) * Math.sqrt(bounceSpeed);
		this.yd = Math.max(-terminalFallSpeed, this.yd - gravity);
		double impactVelocity = Math.abs(this.yd);
		double nextY = this.y + this.yd;
		// Water at the next position takes priority over landing or collision.
		WaterContact waterContact = waterContactAt(nextX, nextY, nextZ);
		if (waterContact != null) {
			this.startWaterFade(waterContact, nextX, nextY, nextZ, motionX, motionZ);
			return;
		}
		Surface surface = findSurface(nextX, nextZ, nextY);

		// Landing only counts while falling and within 0.035 of the resting height. The centre
		// snaps onto the surface and yd becomes the bounce impulse, for example 0.31 at bounce 0.5
		// and speedFactor 1.
		if (surface != null && nextY <= surface.centerY() + 0.035D && this.yd <= 0.0D) {
			double bounceImpulse = bounce <= 0.001F
					? 0.0D
					: (0.10D + bounce * 0.42D) * arcImpulseScale * (0.82D + speedFactor * 0.18D);
			this.yd = bounceImpulse;
			this.setPos(nextX, surface.centerY(), nextZ);
			if (bounceImpulse > 0.001D) {
				this.playHitSound(config, nextX, surface.centerY(), nextZ, impactVelocity, speedFactor);
			}
			this.stuckTicks = 0;
			return;
		}

		// Reached only while rising below the resting height, as when rolling into higher ground.
		// The tumbleweed is lifted onto the surface with a smaller step hop of 0.20 at bounce 0.5.
		if (surface != null && nextY < surface.centerY() - 0.02D) {
			this.setPos(nextX, surface.centerY(), nextZ);
			double stepImpulse = bounce <= 0.001F ? 0.0D : (0.10D + bounce * 0.20D) * arcImpulseScale;
			this.yd = Math.max(this.yd, stepImpulse);
			if (stepImpulse > 0.001D) {
				this.playHitSound(config, nextX, surface.centerY(), nextZ, impactVelocity, speedFactor);
			}
			this.stuckTicks = 0;
			return;
		}

		// tryDetour returns true on every path, so a blocked next position always skips the direct
		// move.
		if (isBlockedAt(nextX, nextY, nextZ) && tryDetour(motionX, motionZ, nextY)) {
			return;
		}

		this.setPos(nextX, nextY, nextZ);
		this.stuckTicks = 0;
	}

	private boolean tryDetour(double motionX, double motionZ, double nextY) {
		// The preferred side follows the sign of a slow sine and alternates over time; both sides
		// are tried before giving up.
		double detourSign = Math.sin((this.age * 0.19F + this.phase)) >= 0.0D ? 1.0D : -1.0D;
		for (int i = 0; i < 2; i++) {
			double sign = i == 0 ? detourSign : -detourSign;
			// Speed 0.16 gives a side step of 0.34 + 0.216 = 0.556 combined with 35% of the
			// forward motion.
			double sideStep = 0.34D + Math.min(0.36D, this.currentSpeed * 1.35D);
			double sideXMove = this.x + motionX * 0.35D + this.sideX * sideStep * sign;
			double sideZMove = this.z + motionZ * 0.35D + this.sideZ * sideStep * sign;
			WaterContact waterContact = waterContactAt(sideXMove, nextY, sideZMove);
			if (waterContact != null) {
				this.startWaterFade(waterContact, sideXMove, nextY, sideZMove, sideXMove - this.x, sideZMove - this.z);
				return true;
			}
			Surface sideSurface = findSurface(sideXMove, sideZMove, nextY);
			// A side surface is accepted if the next height is at most 0.35 above its resting
			// height. The tumbleweed lands there with a small hop and loses 16% of its speed.
			if (sideSurface != null && nextY <= sideSurface.centerY() + 0.35D) {
				this.setPos(sideXMove, Math.max(nextY, sideSurface.centerY()), sideZMove);
				this.yd = Math.max(this.yd, 0.08D);
				this.currentSpeed *= 0.84F;
				this.stuckTicks = 0;
				return true;
			}
			if (!isBlockedAt(sideXMove, nextY, sideZMove)) {
				this.setPos(sideXMove, nextY, sideZMove);
				this.currentSpeed *= 0.90F;
				this.stuckTicks = 0;
				return true;
			}
		}

		// When both sides fail, only the vertical move is applied, speed drops to 64%, and the
		// target rises to 1.15 × base to help it break free.
		this.stuckTicks++;
		this.currentSpeed *= 0.64F;
		this.targetSpeed = Math.max(this.targetSpeed, this.baseSpeed * 1.15F);
		this.setPos(this.x, nextY, this.z);
		if (this.stuckTicks > 40) {
			this.remove();
		}
		return true;
	}

	/**
	 * A point is blocked only by a block that is not water, not air, not replaceable and has a
	 * non-empty collision shape.
	 */
	private boolean isBlockedAt(double x, double y, double z) {
		BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
		return !state.getFluidState().is(FluidTags.WATER)
				&& !state.isAir()
				&& !state.canBeReplaced()
				&& !state.getCollisionShape(this.level, BlockPos.containing(x, y, z)).isEmpty();
	}

	private void updateRotation(double motionX, double motionZ, ExperimentalConfig config) {
		double movedX = this.x - this.xo;
		double movedZ = this.z - this.zo;
		double moved = Math.sqrt(movedX * movedX + movedZ * movedZ);
		// Yaw follows the actual displacement. Roll grows like a ball rolling: 0.16 moved at
		// radius 0.3956 with rotation speed 1 adds about 0.708 rad.
		if (moved > 0.00001D) {
			this.yaw = (float) Math.atan2(movedX, movedZ);
			double rotationSpeed = Mth.clamp(config.worldAmbienceTumbleweedRotationSpeed, 0.0D, 2.0D);
			this.rollSpin += (float) ((moved / Math.max(0.08F, this.radius())) * 1.75D * rotationSpeed);
		} else {
			this.yaw = (float) Math.atan2(motionX, motionZ);
		}
		float bounce = (float) Mth.clamp(config.worldAmbienceTumbleweedBounce, 0.0D, 1.0D);
		// Pitch is a gentle rocking with amplitude 0.18 × bounce, so it is flat when bounce is 0.
		this.pitch = Mth.sin((this.age * 0.18F + this.phase)) * 0.18F * bounce;
	}

	private void updateLifecycle(ExperimentalConfig config) {
		// Fades in over the first 14% and out over the last 22%. At progress 0.07, fadeIn is 0.5,
		// easeOutCubic gives 0.875, the size factor is 0.9 and alpha is half its peak.
		float progress = (float) this.age / Math.max(1, this.lifetime);
		float fadeIn = smoothstep(0.0F, 0.14F, progress);
		float fadeOut = 1.0F - smoothstep(0.78F, 1.0F, progress);
		float endShrink = smoothstep(0.78F, 1.0F, progress);
		float grow = easeOutCubic(fadeIn);
		float shrink = Mth.lerp(endShrink, 1.0F, 0.06F);
		this.quadSize = this.baseSize * Mth.lerp(grow, 0.20F, 1.0F) * shrink;
		this.setAlpha(Mth.clamp(this.baseAlpha * fadeIn * fadeOut, 0.0F, 1.0F));
	}

	/**
	 * Uses last tick's displacement when it is measurable, otherwise the intended wind plus push
	 * motion.
	 */
	private double[] estimatedHorizontalMotion() {
		double motionX = this.x - this.xo;
		double motionZ = this.z - this.zo;
		if (motionX * motionX + motionZ * motionZ > 0.000001D) {
			return new double[]{motionX, motionZ};
		}
		return new double[]{this.windX * this.currentSpeed + this.playerPushX, this.windZ * this.currentSpeed + this.playerPushZ};
	}

	/**
	 * Runs only once per particle. The sink starts at least half a radius above the water, at no
	 * less than 32% of the base size so small particles stay visible, and with a downward
	 * velocity.
	 */
	private void startWaterFade(WaterContact contact, double startX, double startY, double startZ, double entryMotionX, double entryMotionZ) {
		if (this.waterFading) {
			return;
		}
		double fadeStartY = Math.max(startY, contact.surfaceY() + this.radius() * 0.5D);
		this.waterFading = true;
		this.waterFadeTicks = 0;
		this.waterFadeStartSize = Math.max(this.quadSize, this.baseSize * 0.32F);
		this.waterFadeStartY = fadeStartY;
		this.waterFadeSurfaceY = contact.surfaceY();
		this.setPos(startX, fadeStartY, startZ);
		this.yd = Math.min(this.yd, -0.06D);
		double entrySpeed = Math.sqrt(entryMotionX * entryMotionX + entryMotionZ * entryMotionZ);
		// Entry speed is capped at max(0.12, 3 × baseSpeed) in the same direction, then 68% of it
		// is kept as drift.
		double maxEntrySpeed = Math.max(0.12D, this.baseSpeed * 3.0F);
		if (entrySpeed > maxEntrySpeed && entrySpeed > 0.000001D) {
			double scale = maxEntrySpeed / entrySpeed;
			entryMotionX *= scale;
			entryMotionZ *= scale;
			entrySpeed = maxEntrySpeed;
		}
		this.waterFadeMotionX = entryMotionX * 0.68D;
		this.waterFadeMotionZ = entryMotionZ * 0.68D;
		this.playerPushX *= 0.25D;
		this.playerPushZ *= 0.25D;
		this.currentSpeed = (float) Math.max(this.currentSpeed * 0.55F, entrySpeed * 0.55D);
		this.targetSpeed = 0.0F;
	}

	private void tickWaterFade() {
		this.waterFadeTicks++;
		// With 22 ticks, tick 11 gives progress 0.5, eased 0.5 and drag 0.79; drag falls from 0.88
		// toward 0.70.
		float progress = Mth.clamp(this.waterFadeTicks / (float) WATER_FADE_TICKS, 0.0F, 1.0F);
		float eased = smoothstep(0.0F, 1.0F, progress);
		double waterDrag = 0.88D - 0.18D * eased;
		this.waterFadeMotionX *= waterDrag;
		this.waterFadeMotionZ *= waterDrag;
		double drift = Math.sqrt(this.waterFadeMotionX * this.waterFadeMotionX + this.waterFadeMotionZ * this.waterFadeMotionZ);
		this.currentSpeed = (float) (drift * (0.82D - 0.22D * eased));
		this.rollSpin += (float) (drift / Math.max(0.08F, this.radius()) * 0.32D);
		this.pitch += 0.035F * (1.0F - eased);
		// The centre sinks to max(0.22, 0.72 × baseSize) below the water surface while its size
		// shrinks to 6% and alpha reaches zero.
		double targetY = this.waterFadeSurfaceY - Math.max(0.22F, this.baseSize * 0.72F);
		double nextY = this.waterFadeStartY + (targetY - this.waterFadeStartY) * eased;
		this.setPos(this.x + this.waterFadeMotionX, nextY, this.z + this.waterFadeMotionZ);
		this.quadSize = Math.max(0.01F, this.waterFadeStartSize * (1.0F - 0.94F * eased));
		this.setAlpha(Mth.clamp(this.baseAlpha * (1.0F - eased), 0.0F, 1.0F));
		if (this.waterFadeTicks >= WATER_FADE_TICKS) {
			this.remove();
		}
	}

	/**
	 * Samples water at the bottom of the ball, and counts contact only if that bottom is at most
	 * 0.055 above the water height in that block.
	 */
	private WaterContact waterContactAt(double x, double y, double z) {
		float radius = this.radius();
		double bottomY = y - radius;
		WaterContact contact = waterContactSample(x, bottomY, z);
		if (contact == null) {
			return null;
		}
		return bottomY <= contact.surfaceY() + 0.055D ? contact : null;
	}

	private WaterContact waterContactSample(double x, double y, double z) {
		BlockPos pos = BlockPos.containing(x, y, z);
		BlockState state = this.level.getBlockState(pos);
		if (!state.getFluidState().is(FluidTags.WATER)) {
			return null;
		}
		// The surface is the block's base Y plus the fluid height reported for that position.
		double surfaceY = pos.getY() + state.getFluidState().getHeight(this.level, pos);
		return new WaterContact(x, surfaceY, z);
	}

	private boolean isCurrentBiomeDesert() {
		String id = this.level.getBiome(BlockPos.containing(this.x, this.y - this.radius(), this.z))
				.unwrapKey()
				.map(key -> key.identifier().toString())
				.orElse("")
				.toLowerCase(Locale.ROOT);
		return id.contains("desert");
	}

	/**
	 * Scans the column top-down from floor(centerY + 1.35) to floor(centerY - 2.75), kept inside
	 * the world limits; centre 64.5 scans Y 65 down to 61. The first acceptable block wins.
	 */
	private Surface findSurface(double x, double z, double centerY) {
		int blockX = Mth.floor(x);
		int blockZ = Mth.floor(z);
		int maxY = Mth.clamp(Mth.floor(centerY + 1.35D), this.level.getMinY() + 1, this.level.getMaxY() - 2);
		int minY = Mth.clamp(Mth.floor(centerY - 2.75D), this.level.getMinY() + 1, this.level.getMaxY() - 2);
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, maxY, blockZ);

		for (int y = maxY; y >= minY; y--) {
			mutable.set(blockX, y, blockZ);
			BlockState support = this.level.getBlockState(mutable);
			if (!isDesertSurfaceBlock(support)) {
				continue;
			}
			BlockPos above = mutable.above();
			// The block needs two open cells above it and sky light of at least 9 just above it;
			// the result is the centre height of a ball resting on top.
			if (!isOpen(this.level.getBlockState(above))
					|| !isOpen(this.level.getBlockState(above.above()))
					|| this.level.getBrightness(LightLayer.SKY, above) < 9) {
				continue;
			}
			return new Surface(y + 1.0D + this.radius());
		}
		return null;
	}

	private float radius() {
		return this.baseSize * 0.43F;
	}

	/**
	 * Open means no fluid, and either air or replaceable.
	 */
	private static boolean isOpen(BlockState state) {
		return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
	}

	/**
	 * Blocks holding a fluid never count. Besides the listed sand, sandstone and terracotta kinds,
	 * any block state that can occlude counts as ground.
	 */
	private static boolean isDesertSurfaceBlock(BlockState state) {
		if (!state.getFluidState().isEmpty()) {
			return false;
		}
		return state.is(Blocks.SAND)
				|| state.is(Blocks.RED_SAND)
				|| state.is(Blocks.SANDSTONE)
				|| state.is(Blocks.RED_SANDSTONE)
				|| state.is(Blocks.SMOOTH_SANDSTONE)
				|| state.is(Blocks.SMOOTH_RED_SANDSTONE)
				|| state.is(Blocks.CUT_SANDSTONE)
				|| state.is(Blocks.CUT_RED_SANDSTONE)
				|| state.is(Blocks.TERRACOTTA)
				|| state.is(Blocks.DYED_TERRACOTTA.white())
				|| state.is(Blocks.DYED_TERRACOTTA.orange())
				|| state.is(Blocks.DYED_TERRACOTTA.yellow())
				|| state.canOcclude();
	}

	private static float randomSize(ExperimentalConfig config, RandomSource random) {
		double size = config == null ? 0.92D : config.worldAmbienceTumbleweedSize;
		// The configured size (default 0.92) is scaled by 0.84 to 1.16 and clamped to 0.20 to 4.0.
		return (float) Mth.clamp(size * (0.84D + random.nextDouble() * 0.32D), 0.20D, 4.0D);
	}

	/**
	 * The configured speed is clamped to 0.01 to 1.2, then rain and thunder boosts are added. For
	 * example, 0.16 with full rain and a 0.2 rain boost gives 0.36; a null config or level returns
	 * only the clamped base.
	 */
	private static float tumbleweedSpeed(ExperimentalConfig config, ClientLevel level) {
		double speed = config == null ? 0.16D : config.worldAmbienceTumbleweedSpeed;
		speed = Mth.clamp(speed, 0.01D, 1.2D);
		if (config == null || level == null) {
			return (float) speed;
		}

		double rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		double thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
		double rainBoost = Mth.clamp(config.worldAmbienceTumbleweedRainSpeedBoost, 0.0D, 2.4D);
		double thunderBoost = Mth.clamp(config.worldAmbienceTumbleweedThunderSpeedBoost, 0.0D, 2.4D);
		speed += rain * rainBoost + thunder * thunderBoost;
		return (float) Math.max(0.0D, speed);
	}

	private static int tumbleweedLifetime(ExperimentalConfig config, RandomSource random) {
		double seconds = config == null ? 24.0D : config.worldAmbienceTumbleweedLifetimeSeconds;
		seconds = Mth.clamp(seconds, 3.0D, 80.0D);
		// The default of 24 seconds gives 480 ticks scaled to between 413 and 547, never fewer
		// than 20.
		return Math.max(20, (int) Math.round(seconds * 20.0D * (0.86D + random.nextDouble() * 0.28D)));
	}

	private static float[] randomTint(RandomSource random) {
		float[] color = COLOR_VARIATIONS[random.nextInt(COLOR_VARIATIONS.length)];
		// Brightness is 0.94 to 1.08 times the row, plus ±0.0125 jitter per channel, clamped to 0
		// to 1.
		float brightness = 0.94F + random.nextFloat() * 0.14F;
		float red = color[0] * brightness + randomCentered(random, 0.025F);
		float green = color[1] * brightness + randomCentered(random, 0.025F);
		float blue = color[2] * brightness + randomCentered(random, 0.025F);
		return new float[]{
				Mth.clamp(red, 0.0F, 1.0F),
				Mth.clamp(green, 0.0F, 1.0F),
				Mth.clamp(blue, 0.0F, 1.0F)
		};
	}

	/**
	 * Uniform in [-amount/2, amount/2).
	 */
	private static float randomCentered(RandomSource random, float amount) {
		return (random.nextFloat() - 0.5F) * amount;
	}

	/**
	 * Hermite smoothstep; edge0 and edge1 must differ, otherwise the division yields an infinity
	 * or NaN.
	 */
	private static float smoothstep(float edge0, float edge1, float value) {
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	private static float easeOutCubic(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		float inverse = 1.0F - t;
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Looping sound that follows its owner tumbleweed. Its volume and position ease toward targets
	 * set each tick, and it stops itself after a fade-out has been silent long enough.
	 */
	private static final class TumbleweedSlideLoopSound extends AbstractTickableSoundInstance {
		private final TumbleweedParticle owner;
		private float targetVolume;
		private double targetX;
		private double targetY;
		private double targetZ;
		private boolean fadingOut;
		private int silentTicks;

		private TumbleweedSlideLoopSound(TumbleweedParticle owner) {
			// Starts silent at the owner's position with linear attenuation and a pitch of 0.86 to
			// 1.04.
			super(BloomMod.LEAF_LITTER_SLIDE_SOUND, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
			this.owner = owner;
			this.looping = true;
			this.delay = 0;
			this.volume = 0.0F;
			this.pitch = 0.86F + this.owner.tumbleweedRandom.nextFloat() * 0.18F;
			this.attenuation = SoundInstance.Attenuation.LINEAR;
			this.x = this.owner.x;
			this.y = this.owner.y;
			this.z = this.owner.z;
			this.targetX = this.owner.x;
			this.targetY = this.owner.y;
			this.targetZ = this.owner.z;
		}

		/**
		 * A fresh target cancels any pending fade-out and resets the silence count.
		 */
		private void setTarget(float volume, double x, double y, double z) {
			this.targetVolume = Mth.clamp(volume, 0.0F, 3.0F);
			this.targetX = x;
			this.targetY = y;
			this.targetZ = z;
			this.fadingOut = false;
			this.silentTicks = 0;
		}

		private void fadeOut() {
			this.targetVolume = 0.0F;
			this.fadingOut = true;
		}

		/**
		 * Lets the sound manager start the loop although its volume begins at zero.
		 */
		@Override
		public boolean canStartSilent() {
			return true;
		}

		@Override
		public void tick() {
			// A dead owner or a refused playback triggers a fade-out, even if tickSlideLoop is no
			// longer running.
			if (!this.owner.isAlive() || !ShineSoundInterop.allowsPlayback(
					ShineFeatures.TUMBLEWEEDS,
					this.owner.level,
					this.owner.x,
					this.owner.y,
					this.owner.z,
					BloomMod.LEAF_LITTER_SLIDE_SOUND
			)) {
				this.fadeOut();
			}

			// Position closes 45% of the gap per tick, and volume 16% of it, or 30% while fading
			// out.
			this.x += (this.targetX - this.x) * 0.45D;
			this.y += (this.targetY - this.y) * 0.45D;
			this.z += (this.targetZ - this.z) * 0.45D;
			this.volume += (this.targetVolume - this.volume) * (this.fadingOut ? 0.30F : 0.16F);
			// Fading from 0.5 at 30% per tick drops to 0.0025 or below after 15 ticks, and the
			// loop stops 13 silent ticks later.
			if (this.targetVolume <= MIN_AUDIBLE_SOUND_VOLUME && this.volume <= MIN_AUDIBLE_SOUND_VOLUME) {
				this.silentTicks++;
			} else {
				this.silentTicks = 0;
			}
			// Stop only after the fade-out has stayed silent for a while
			if (this.fadingOut && this.silentTicks > 12) {
				this.stop();
			}
		}
	}

	/**
	 * Height of the ball's centre when it rests on the found block.
	 */
	private record Surface(double centerY) {
	}

	/**
	 * surfaceY is the absolute height of the water surface at the sampled point.
	 */
	private record WaterContact(double x, double surfaceY, double z) {
	}

	/**
	 * Builds each particle with the registered sprite set; the particle uses only its first
	 * sprite.
	 */
	private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(
				SimpleParticleType type,
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				RandomSource random
		) {
			return new TumbleweedParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
		}
	}
}
