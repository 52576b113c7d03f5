/*
 * Renders flat, ground-hugging mist patches that drift over the terrain and fade with lifetime,
 * camera distance and time of day. The private constructor, reached through Provider, places the
 * particle a clamped clearance above the ground surface when one is found, and rolls per-particle
 * size, opacity spread, lifetime, sprite, roll and drift direction. Each tick removes the particle
 * when config, lifetime, camera distance or ground rules fail; otherwise it moves it, refreshes a
 * 9x9 ground-support grid and the player trail marks, then recomputes alpha. extract then emits
 * one of three geometries: a 13x13 cell grid with per-corner alpha while trail marks are active,
 * merged rectangles plus faded edge cells under partial support, or one rotated quad. A static
 * counter tracks live particles and is decremented once per particle in remove.
 */
package com.quavolin.client.experimental.groundmist;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GroundMistParticle extends SingleQuadParticle {
	/**
	 * Shared by all three layers in the static block; drawPriority reads it back through the alpha
	 * layer's registration.
	 */
	private static final int DRAW_PRIORITY = 60;
	/**
	 * Adds the source, scaled by its alpha, on top of the destination unchanged.
	 */
	private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(
		BlendFactor.SRC_ALPHA,
		BlendFactor.ONE);
	/**
	 * Standard over blending: source weighted by alpha, destination by one minus alpha.
	 */
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(
		BlendFactor.SRC_ALPHA,
		BlendFactor.ONE_MINUS_SRC_ALPHA);
	/**
	 * The destination is scaled by one minus the source colour, so brighter mist texels keep less
	 * of what lies behind them than plain additive blending does.
	 */
	private static final BlendFunction SOFT_ADDITIVE_BLEND = new BlendFunction(
		BlendFactor.SRC_ALPHA,
		BlendFactor.ONE_MINUS_SRC_COLOR);
	/**
	 * Each layer gets its own pipeline from createLayer; the three differ only in their blend
	 * function.
	 */
	private static final SingleQuadParticle.Layer ADDITIVE_LAYER = createLayer(
		"ground_mist_additive_particle",
		ADDITIVE_BLEND);
	private static final SingleQuadParticle.Layer ALPHA_LAYER = createLayer(
		"ground_mist_alpha_particle",
		ALPHA_BLEND);
	private static final SingleQuadParticle.Layer SOFT_ADDITIVE_LAYER = createLayer(
		"ground_mist_soft_additive_particle",
		SOFT_ADDITIVE_BLEND);
	/**
	 * Width in blocks of the near-camera fade ramp in nearFadeFactor.
	 */
	private static final float NEAR_FADE_SOFTNESS = 4.0F;
	/**
	 * Ticks in the 24000-tick day for nightFactor: blend toward night from 11500 to 13000, full
	 * night through 23000, then blend back to day by 24000.
	 */
	private static final long NIGHT_FADE_START = 11_500L;
	private static final long NIGHT_START = 13_000L;
	private static final long NIGHT_END = 23_000L;
	private static final long DAY_END = 24_000L;
	/**
	 * Lowest sky light level withMinimumGroundMistLight lets through.
	 */
	private static final int MIN_GROUND_MIST_SKY_LIGHT = 3;
	/**
	 * getLightCoords resamples the level at least this often even if the particle stays in one
	 * block.
	 */
	private static final long LIGHT_REFRESH_TICKS = 20L;
	/**
	 * Six sprite variants; sprites.get(index, VARIANT_COUNT - 1) maps index 0..5 across the set.
	 */
	private static final int VARIANT_COUNT = 6;
	/**
	 * The trail grid has 13x13 cells and so 14x14 = 196 shared corner vertices.
	 */
	private static final int INTERACTION_GRID_SIZE = 13;
	private static final int INTERACTION_VERTEX_GRID_SIZE = INTERACTION_GRID_SIZE + 1;
	private static final int INTERACTION_VERTEX_COUNT = INTERACTION_VERTEX_GRID_SIZE * INTERACTION_VERTEX_GRID_SIZE;
	/**
	 * Up to five trail marks. Mark coordinates are in local units where the quad spans -1..1, so
	 * the 0.42 radius is about a fifth of the quad width and the 0.0144 merge threshold means
	 * marks closer than 0.12 units merge.
	 */
	private static final int INTERACTION_MARK_COUNT = 5;
	private static final float INTERACTION_MARK_RADIUS = 0.42F;
	private static final float INTERACTION_MARK_MERGE_DISTANCE_SQUARED = 0.0144F;
	/**
	 * 0.0016 squared is a horizontal player speed of 0.04 blocks per tick; slower movement leaves
	 * no mark.
	 */
	private static final double MIN_INTERACTION_SPEED_SQUARED = 0.0016D;
	/**
	 * The support grid has 9x9 = 81 cells and 10x10 = 100 vertices; the small size lets rectangle
	 * bounds fit in byte arrays.
	 */
	private static final int SUPPORT_GRID_SIZE = 9;
	private static final int SUPPORT_VERTEX_GRID_SIZE = SUPPORT_GRID_SIZE + 1;
	private static final int SUPPORT_CELL_COUNT = SUPPORT_GRID_SIZE * SUPPORT_GRID_SIZE;
	private static final int SUPPORT_VERTEX_COUNT = SUPPORT_VERTEX_GRID_SIZE * SUPPORT_VERTEX_GRID_SIZE;
	/**
	 * Full support rescans happen every 40 ticks, staggered per particle by variantIndex.
	 */
	private static final int SUPPORT_REFRESH_TICKS = 40;
	/**
	 * Support cell alpha moves by 0.10 per tick, so a full 0-to-1 change takes about ten ticks.
	 */
	private static final float SUPPORT_FADE_STEP = 0.10F;
	/**
	 * Largest surface height difference in blocks that still counts as the same ground, used both
	 * for support sampling and for blocking drift.
	 */
	private static final double MAX_SUPPORT_HEIGHT_DELTA = 0.3D;
	/**
	 * Fade-in lasts at most 12 ticks; fade-out starts at 72 percent of the lifetime.
	 */
	private static final float LIFETIME_FADE_IN_TICKS = 12.0F;
	private static final float LIFETIME_FADE_OUT_START = 0.72F;
	/**
	 * The starting gap above the surface is clamped to 0.035..0.42 blocks, or 0.06 when no surface
	 * is found at spawn.
	 */
	private static final double MIN_SURFACE_CLEARANCE = 0.035D;
	private static final double MAX_SURFACE_CLEARANCE = 0.42D;
	private static final double DEFAULT_SURFACE_CLEARANCE = 0.06D;
	/**
	 * Static live-particle count shared by every instance, read by activeCount and cleared by
	 * resetActiveCount.
	 */
	private static int activeCount;
	private final SpriteSet sprites;
	private final int variantIndex;
	private final float baseSize;
	private final float baseAlphaVariation;
	private final float dayAlphaVariation;
	private final float nightAlphaVariation;
	/**
	 * Kept so refreshOpacityProfile can resolve the same biome profile again after a config
	 * change.
	 */
	private final String profileBiomeId;
	private final float maxDistance;
	private final float farFadeRange;
	private final float nearFadeDistance;
	/**
	 * Taken from the provider's velocityY argument and clamped to -1..1; every ground probe
	 * subtracts it from y and the resting height adds it back.
	 */
	private final float heightOffset;
	private final double surfaceClearance;
	private final float motionPhase;
	private final double motionScale;
	/**
	 * Parallel per-mark arrays: local position in normalized quad units and a strength that decays
	 * toward zero.
	 */
	private final float[] interactionLocalX = new float[INTERACTION_MARK_COUNT];
	private final float[] interactionLocalZ = new float[INTERACTION_MARK_COUNT];
	private final float[] interactionStrength = new float[INTERACTION_MARK_COUNT];
	/**
	 * Scratch buffer rewritten on every interactive extract, indexed row * 14 + col.
	 */
	private final float[] interactionVertexAlpha = new float[INTERACTION_VERTEX_COUNT];
	/**
	 * Reused for each sub-quad's rotated centre offset so extract does not allocate per cell.
	 */
	private final Vector3f renderOffset = new Vector3f();
	private final BlockPos.MutableBlockPos cachedLightPos = new BlockPos.MutableBlockPos();
	/**
	 * fullGroundSupport starts true so a new particle draws as one quad; the support arrays stay
	 * null until a quick edge check first fails.
	 */
	private boolean supportInitialized;
	private boolean fullGroundSupport = true;
	private boolean[] groundSupport;
	private boolean[] consumedGroundSupport;
	/**
	 * Current and previous-tick cell alpha allow smooth interpolation by partial tick; the vertex
	 * arrays are derived from them in rebuildGroundSupportGeometry.
	 */
	private float[] supportCellAlpha;
	private float[] previousSupportCellAlpha;
	private float[] supportVertexAlpha;
	private float[] previousSupportVertexAlpha;
	/**
	 * Bounds of the merged opaque rectangles in cell units, min inclusive and max exclusive; only
	 * the first supportRectCount entries are valid.
	 */
	private byte[] supportRectMinCol;
	private byte[] supportRectMaxCol;
	private byte[] supportRectMinRow;
	private byte[] supportRectMaxRow;
	private int supportRectCount;
	private boolean supportFadeActive;
	/**
	 * Placeholder values that updateInteractionControls overwrites in the constructor and every
	 * tick.
	 */
	private float interactionRecoveryTicks = 80.0F;
	private float interactionRemoval = 0.90F;
	/**
	 * Unit drift direction, negated whenever a step would leave the ground.
	 */
	private double motionDirectionX;
	private double motionDirectionZ;
	/**
	 * Guards remove so each particle lowers activeCount at most once.
	 */
	private boolean countedActive = true;
	/**
	 * Starting candidate slot for the next new trail mark, advanced past whichever slot was last
	 * written.
	 */
	private int nextInteractionMark;
	private float baseAlpha;
	private float dayAlpha;
	private float nightAlpha;
	private long opacityConfigVersion;
	/**
	 * Long.MIN_VALUE marks the light cache as never filled, forcing the first getLightCoords call
	 * to sample.
	 */
	private long cachedLightGameTime = Long.MIN_VALUE;
	private int cachedPackedLight;

	static {
		// Registers every mist layer at the same priority, so all three are ordered together.
		ParticleLayerDrawOrder.register(ADDITIVE_LAYER, DRAW_PRIORITY, true);
		ParticleLayerDrawOrder.register(ALPHA_LAYER, DRAW_PRIORITY, true);
		ParticleLayerDrawOrder.register(SOFT_ADDITIVE_LAYER, DRAW_PRIORITY, true);
	}

	private GroundMistParticle(
		final ClientLevel level,
		final double x,
		final double y,
		final double z,
		final double velocityX,
		final double velocityY,
		final double velocityZ,
		final SpriteSet sprites,
		final RandomSource random
	) {
		// The base particle gets zero velocity; drift comes only from updateMotion, and velocityY
		// is used as the height offset instead.
		super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());

		this.sprites = sprites;

		final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		// For example, a provider velocityY of 2.5 becomes an offset of 1.0 block.
		this.heightOffset = Mth.clamp((float) velocityY, -1.0F, 1.0F);

		// The probe starts at y minus the offset so the offset itself does not shift which surface
		// is found.
		final double initialSurfaceY = GroundMistSpawner.groundSurfaceY(
			level,
			x,
			y - this.heightOffset,
			z);

		// Example: spawn y 64.5, surface 64.0, offset 0 gives a raw gap of 0.5, clamped to 0.42,
		// so y is moved to 64.42.
		this.surfaceClearance = Double.isNaN(initialSurfaceY)
			? DEFAULT_SURFACE_CLEARANCE
			: Mth.clamp(
				y - (initialSurfaceY + this.heightOffset),
				MIN_SURFACE_CLEARANCE,
				MAX_SURFACE_CLEARANCE);

		// yo is set too, so the first frame does not interpolate from the unsnapped spawn height.
		if (!Double.isNaN(initialSurfaceY)) {
			this.y = initialSurfaceY + this.heightOffset + this.surfaceClearance;
			this.yo = this.y;
		}

		// Biome sampled at the same probe point, falling back to "minecraft:plains" when the biome
		// holds no key.
		this.profileBiomeId = biomeId(
			level,
			x,
			y - this.heightOffset,
			z);

		final ExperimentalConfig.GroundMistBiomeProfile profile = resolveProfile(
			config,
			this.profileBiomeId);

		// tick is fully overridden and never calls the base tick, so movement and height are set
		// by this class alone.
		this.hasPhysics = false;
		this.friction = 1.0F;
		this.lifetime = randomLifetime(config, random);
		this.baseSize = randomSize(config, profile, random);
		this.baseAlphaVariation = randomAlphaVariation(random);
		this.dayAlphaVariation = randomAlphaVariation(random);
		this.nightAlphaVariation = randomAlphaVariation(random);
		// The same stored variation factor is reused on config reloads; for example, opacity 0.5
		// times a factor in 0.82..1.02 gives 0.41..0.51.
		this.baseAlpha = applyAlphaVariation(profile.opacity, this.baseAlphaVariation);
		this.dayAlpha = applyAlphaVariation(profile.dayOpacity, this.dayAlphaVariation);
		this.nightAlpha = applyAlphaVariation(profile.nightOpacity, this.nightAlphaVariation);
		this.opacityConfigVersion = ExperimentalConfigManager.version();
		this.maxDistance = (float) profile.viewDistance;
		this.farFadeRange = (float) profile.farFadeRange;
		this.nearFadeDistance = (float) profile.nearFadeDistance;
		this.quadSize = this.baseSize;
		this.variantIndex = random.nextInt(VARIANT_COUNT);
		// Random phase, speed scale 0.72..1.28 and heading desynchronize neighbouring patches.
		this.motionPhase = random.nextFloat() * (float) (Math.PI * 2.0D);
		this.motionScale = 0.72D + random.nextDouble() * 0.56D;

		final double motionAngle = random.nextDouble() * Math.PI * 2.0D;
		this.motionDirectionX = Math.cos(motionAngle);
		this.motionDirectionZ = Math.sin(motionAngle);
		// Roll is a whole quarter turn, so the support grid stays aligned with the block axes in
		// world space.
		this.roll = (float) (Math.PI / 2.0D) * random.nextInt(4);
		this.oRoll = this.roll;
		this.setSprite(sprites.get(this.variantIndex, VARIANT_COUNT - 1));
		this.updateInteractionControls(config);
		this.applyGroundMistTint(random);
		// Alpha starts at zero; the first tick's updateVisuals sets the real value.
		this.setAlpha(0.0F);

		// Matched by the decrement in remove.
		activeCount++;
	}

	/**
	 * Binds the mod's ground mist particle type to Provider, which receives the sprite set.
	 */
	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(
			BloomMod.GROUND_MIST_PARTICLE,
			Provider::new);
	}

	/**
	 * Live-particle count for code in the same package.
	 */
	static int activeCount() {
		return activeCount;
	}

	static void resetActiveCount() {
		activeCount = 0;
	}

	/**
	 * Order matters: previous positions are saved first for interpolation, removal checks run
	 * before any state changes, support is refreshed before its fade advances, and alpha is
	 * computed last from the updated state.
	 */
	@Override
	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;

		final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		// A null config or disabled mist removes the particle at once.
		if (config == null || !config.enabled || !config.groundMistEnabled) {
			this.remove();
			return;
		}

		// age is compared before incrementing: with lifetime 200 the particle is removed on the
		// tick it enters with age 200.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		this.updateInteractionControls(config);

		final Minecraft minecraft = Minecraft.getInstance();

		// Without a camera no distance can be measured, so the particle is dropped.
		if (
			minecraft == null
				|| minecraft.gameRenderer == null
				|| minecraft.gameRenderer.mainCamera() == null
		) {
			this.remove();
			return;
		}

		final Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
		final float distanceSquared = (float) cameraPos.distanceToSqr(
			this.x,
			this.y,
			this.z);

		// Squared comparison avoids a square root; updateVisuals takes the root for fading.
		if (distanceSquared > this.maxDistance * this.maxDistance) {
			this.remove();
			return;
		}

		final double surfaceY = GroundMistSpawner.groundSurfaceY(
			this.level,
			this.x,
			this.y - this.heightOffset,
			this.z);

		// NaN from the surface lookup means no ground below, and the mist is removed.
		if (Double.isNaN(surfaceY)) {
			this.remove();
			return;
		}

		final double animatedSurfaceY = this.updateMotion(config, surfaceY);
		final double animatedY = animatedSurfaceY + this.heightOffset;
		// Vertical velocity stays zero; height is set directly from the ground each tick.
		this.yd = 0.0D;
		this.y = animatedY + this.surfaceClearance;

		// The first tick always scans; after that, for example, variantIndex 3 scans when (age +
		// 21) % 40 == 0, at ages 19, 59 and so on.
		if (!this.supportInitialized || ((this.age + this.variantIndex * 7)
			% SUPPORT_REFRESH_TICKS) == 0) {
			this.updateGroundSupport(animatedSurfaceY);
		}

		this.advanceGroundSupportFade();
		this.updatePlayerInteraction(minecraft.player);
		this.refreshOpacityProfile(config);
		this.updateVisuals(
			config,
			distanceSquared);
	}

	/**
	 * Builds a per-tick step along the heading with a sine pulse and a sideways sine wobble, and
	 * returns the surface height at the resulting position. Example: animation speed 1 gives time
	 * = age * 0.84; the pulse swings 0.44..1.0, so drift 0.05 at scale 1 moves 0.022..0.05 blocks
	 * per tick forward.
	 */
	private double updateMotion(
		final ExperimentalConfig config,
		double surfaceY
	) {
		final double animationSpeed = Mth.clamp(
			config.groundMistAnimationSpeed,
			0.0D,
			4.0D);
		final double drift = Mth.clamp(
			config.groundMistDrift,
			0.0D,
			0.12D) * this.motionScale;

		final double time = this.age * (0.28D + animationSpeed * 0.56D);
		final double pulse = 0.72D + Math.sin(time * 0.045D + this.motionPhase) * 0.28D;
		final double curve = Math.sin(time * 0.032D + this.motionPhase * 1.7D)
			* (0.0007D + drift * 0.20D);

		final double perpendicularX = -this.motionDirectionZ;
		final double perpendicularZ = this.motionDirectionX;

		this.xd = this.motionDirectionX * drift * pulse
			+ perpendicularX * curve;
		this.zd = this.motionDirectionZ * drift * pulse
			+ perpendicularZ * curve;

		final double nextX = this.x + this.xd;
		final double nextZ = this.z + this.zd;

		// The surface only needs rechecking when the step leaves the current block column.
		final boolean crossesColumn = Mth.floor(nextX) != Mth.floor(this.x)
			|| Mth.floor(nextZ) != Mth.floor(this.z);

		if (crossesColumn) {
			final double nextSurfaceY = GroundMistSpawner.groundSurfaceY(
				this.level,
				nextX,
				this.y - this.heightOffset,
				nextZ);

			// A missing surface or a step higher than 0.3 blocks reverses the heading and holds
			// the particle still this tick, returning the old surface height.
			if (
				Double.isNaN(nextSurfaceY)
					|| Math.abs(nextSurfaceY - surfaceY) > MAX_SUPPORT_HEIGHT_DELTA
			) {
				this.motionDirectionX = -this.motionDirectionX;
				this.motionDirectionZ = -this.motionDirectionZ;
				this.xd = 0.0D;
				this.zd = 0.0D;
				return surfaceY;
			}

			surfaceY = nextSurfaceY;
		}

		this.x = nextX;
		this.z = nextZ;
		return surfaceY;
	}

	@Override
	public SingleQuadParticle.Layer getLayer() {
		// Every mist particle draws through the alpha-blended layer.
		return ALPHA_LAYER;
	}

	/**
	 * Identity comparison against the three layer instances created here.
	 */
	public static boolean isGroundMistRenderLayer(
		final SingleQuadParticle.Layer layer
	) {
		return layer == ADDITIVE_LAYER
			|| layer == ALPHA_LAYER
			|| layer == SOFT_ADDITIVE_LAYER;
	}

	public static int drawPriority() {
		return ParticleLayerDrawOrder.priority(ALPHA_LAYER);
	}

	/**
	 * rotationX by a half pi lays the quad flat on the ground, and rotateZ spins it by the
	 * interpolated roll; positions are made camera-relative before the geometry path is chosen.
	 */
	@Override
	public void extract(
		final QuadParticleRenderState renderState,
		final Camera camera,
		final float partialTick
	) {
		final Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0F));
		rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));

		final Vec3 cameraPos = camera.position();
		final float renderX = (float) (Mth.lerp(partialTick, this.xo, this.x) - cameraPos.x());
		final float renderY = (float) (Mth.lerp(partialTick, this.yo, this.y) - cameraPos.y());
		final float renderZ = (float) (Mth.lerp(partialTick, this.zo, this.z) - cameraPos.z());

		// Trail marks take precedence; the interactive path folds in support alpha itself and
		// skips unsupported cells.
		if (this.hasActiveInteractionMarks()) {
			this.extractInteractiveQuad(
				renderState,
				rotation,
				renderX,
				renderY,
				renderZ,
				partialTick);
		} else if (!this.fullGroundSupport) {
			this.extractSupportedQuads(
				renderState,
				rotation,
				renderX,
				renderY,
				renderZ,
				partialTick);
		} else {
			this.extractRotatedQuad(
				renderState,
				rotation,
				renderX,
				renderY,
				renderZ,
				partialTick);
		}
	}

	@Override
	public void remove() {
		// Math.max keeps the count at zero when resetActiveCount ran before older particles were
		// removed.
		if (this.countedActive) {
			this.countedActive = false;
			activeCount = Math.max(0, activeCount - 1);
		}

		super.remove();
	}

	/**
	 * Sampled 0.15 blocks above y. The cached value is reused until the particle enters another
	 * block, 20 ticks pass, or game time runs backward; this matters because each sub-quad path
	 * calls it during a frame.
	 */
	@Override
	public int getLightCoords(final float partialTick) {
		final long gameTime = this.level.getGameTime();
		final int lightX = Mth.floor(this.x);
		final int lightY = Mth.floor(this.y + 0.15D);
		final int lightZ = Mth.floor(this.z);
		final boolean movedToAnotherBlock = this.cachedLightPos.getX() != lightX
			|| this.cachedLightPos.getY() != lightY
			|| this.cachedLightPos.getZ() != lightZ;
		final boolean refreshExpired = this.cachedLightGameTime == Long.MIN_VALUE
			|| gameTime < this.cachedLightGameTime
			|| gameTime - this.cachedLightGameTime >= LIGHT_REFRESH_TICKS;

		if (movedToAnotherBlock || refreshExpired) {
			this.cachedLightPos.set(lightX, lightY, lightZ);
			this.cachedPackedLight = withMinimumGroundMistLight(
				LightCoordsUtil.getLightCoords(
					this.level,
					this.cachedLightPos));
			this.cachedLightGameTime = gameTime;
		}

		return this.cachedPackedLight;
	}

	/**
	 * Multiplies time-of-day opacity by the lifetime, near and far fades. Example: maxDistance 48,
	 * near fade 6, farFadeRange 16 gives a fade range of min(16, 42) = 16, so at distance 40 the
	 * far factor is (48 - 40) / 16 = 0.5.
	 */
	private void updateVisuals(
		final ExperimentalConfig config,
		final float distanceSquared
	) {
		final float lifeFade = this.lifetimeFadeFactor();

		final float distance = Mth.sqrt(distanceSquared);
		final float nearFade = this.nearFadeFactor(distance);
		final float fadeRange = Math.min(
			this.farFadeRange,
			Math.max(1.0F, this.maxDistance - Math.max(0.0F, this.nearFadeDistance)));

		final float farFade = Mth.clamp(
			(this.maxDistance - distance) / fadeRange,
			0.0F,
			1.0F);

		final float alpha = this.currentBaseAlpha() * lifeFade * nearFade * farFade;
		this.quadSize = this.baseSize;
		this.setAlpha(Mth.clamp(alpha, 0.0F, 1.0F));
	}

	/**
	 * A moving local player within 2.2 blocks vertically marks the quad at its position, then
	 * every mark decays by one recovery step, including one just added.
	 */
	private void updatePlayerInteraction(final LocalPlayer player) {
		if (player != null) {
			final Vec3 movement = player.getDeltaMovement();
			final double speedSquared = movement.x * movement.x + movement.z * movement.z;

			if (
				speedSquared > MIN_INTERACTION_SPEED_SQUARED
					&& Math.abs(player.getY() - this.y) < 2.20D
			) {
				final LocalContact contact = this.localContact(
					player.getX(),
					player.getZ());

				if (contact.inside()) {
					// Example: horizontal speed 0.1 gives 0.68 + 0.24 = 0.92; speeds from about
					// 0.134 up give full strength.
					final float strength = (float) Mth.clamp(
						0.68D + Math.sqrt(speedSquared) * 2.40D,
						0.0D,
						1.0D);

					this.addInteractionMark(
						(float) contact.localX(),
						(float) contact.localZ(),
						strength);
				}
			}
		}

		for (int index = 0; index < INTERACTION_MARK_COUNT; ++index) {
			if (this.interactionStrength[index] > 0.0F) {
				this.interactionStrength[index] = Math.max(
					0.0F,
					this.interactionStrength[index] - this.interactionDecayPerTick());
			}
		}
	}

	/**
	 * Recovery seconds are clamped to 0.25..20, that is 5..400 ticks, and removal to 0..1; a null
	 * config falls back to 4 seconds and 0.90.
	 */
	private void updateInteractionControls(
		final ExperimentalConfig config
	) {
		final double recoverySeconds = config == null
			? 4.0D
			: Mth.clamp(config.groundMistInteractionRecoverySeconds, 0.25D, 20.0D);

		this.interactionRecoveryTicks = Math.max(1.0F, (float) recoverySeconds * 20.0F);
		this.interactionRemoval = config == null
			? 0.90F
			: Mth.clamp((float) config.groundMistInteractionRemoval, 0.0F, 1.0F);
	}

	/**
	 * Example: 80 recovery ticks give 0.0125 per tick, so a full-strength mark fades in 80 ticks.
	 */
	private float interactionDecayPerTick() {
		return 1.0F / Math.max(1.0F, this.interactionRecoveryTicks);
	}

	/**
	 * Undoes the roll and divides by the half-size so results match the -1..1 quad space; sizes
	 * below 0.75 divide by 0.75 instead, so small patches need the player nearer the centre.
	 */
	private LocalContact localContact(
		final double worldX,
		final double worldZ
	) {
		final double dx = worldX - this.x;
		final double dz = worldZ - this.z;
		final double cos = Math.cos(-this.roll);
		final double sin = Math.sin(-this.roll);
		final double localX = dx * cos - dz * sin;
		final double localZ = dx * sin + dz * cos;
		final double extent = Math.max(0.75D, this.baseSize);

		return new LocalContact(localX / extent, localZ / extent);
	}

	/**
	 * Merges into the nearest active mark within 0.12 units, moving it 35 percent toward the new
	 * point and keeping the larger strength. Otherwise a slot is chosen from nextInteractionMark,
	 * replaced by any weaker slot, and an empty slot wins outright, the last empty one scanned
	 * taking precedence.
	 */
	private void addInteractionMark(
		final float localX,
		final float localZ,
		final float strength
	) {
		int nearestIndex = -1;
		float nearestDistanceSquared = INTERACTION_MARK_MERGE_DISTANCE_SQUARED;
		int lowestStrengthIndex = this.nextInteractionMark;
		float lowestStrength = this.interactionStrength[lowestStrengthIndex];

		for (int index = 0; index < INTERACTION_MARK_COUNT; ++index) {
			final float existingStrength = this.interactionStrength[index];

			if (existingStrength < lowestStrength) {
				lowestStrengthIndex = index;
				lowestStrength = existingStrength;
			}

			if (existingStrength <= 0.0F) {
				lowestStrengthIndex = index;
				lowestStrength = 0.0F;
			}

			final float dx = this.interactionLocalX[index] - localX;
			final float dz = this.interactionLocalZ[index] - localZ;
			final float distanceSquared = dx * dx + dz * dz;

			if (existingStrength > 0.0F && distanceSquared < nearestDistanceSquared) {
				nearestIndex = index;
				nearestDistanceSquared = distanceSquared;
			}
		}

		final int index = nearestIndex >= 0 ? nearestIndex : lowestStrengthIndex;
		final float previousStrength = this.interactionStrength[index];
		final float blend = previousStrength > 0.0F ? 0.35F : 1.0F;

		this.interactionLocalX[index] = Mth.lerp(
			blend,
			this.interactionLocalX[index],
			localX);
		this.interactionLocalZ[index] = Mth.lerp(
			blend,
			this.interactionLocalZ[index],
			localZ);
		this.interactionStrength[index] = Math.max(previousStrength, strength);
		this.nextInteractionMark = (index + 1) % INTERACTION_MARK_COUNT;
	}

	private boolean hasActiveInteractionMarks() {
		// Near-zero removal strength disables the interactive path even if marks exist.
		if (this.interactionRemoval <= 0.001F) {
			return false;
		}

		for (int index = 0; index < INTERACTION_MARK_COUNT; ++index) {
			if (this.interactionStrength[index] > 0.02F) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The cheap eight-point check runs only before the support arrays exist; once allocated, every
	 * refresh samples all 81 cell centres.
	 */
	private void updateGroundSupport(
		final double referenceSurfaceY
	) {
		final boolean wasInitialized = this.supportInitialized;
		this.supportInitialized = true;

		if (this.groundSupport == null && this.quickGroundSupportCheck(referenceSurfaceY)) {
			this.fullGroundSupport = true;
			this.supportRectCount = 0;
			return;
		}

		final boolean allocatedNow = this.groundSupport == null;
		this.ensureGroundSupportStorage();

		// Cell centres sit at -1 + (i + 0.5) * 2/9, so column 0 is at -8/9 and column 8 at +8/9.
		final float step = 2.0F / (float) SUPPORT_GRID_SIZE;

		for (int row = 0; row < SUPPORT_GRID_SIZE; ++row) {
			final float localZ = -1.0F + (row + 0.5F) * step;

			for (int col = 0; col < SUPPORT_GRID_SIZE; ++col) {
				final float localX = -1.0F + (col + 0.5F) * step;
				final boolean supported = this.hasGroundSupport(
					localX,
					localZ,
					referenceSurfaceY);

				this.groundSupport[row * SUPPORT_GRID_SIZE + col] = supported;
			}
		}

		// On the first scan, cells start at their target so the particle appears already trimmed;
		// if storage is allocated on a later scan, all cells start at 1 so newly unsupported cells
		// fade out instead of vanishing.
		if (allocatedNow) {
			for (int index = 0; index < SUPPORT_CELL_COUNT; ++index) {
				final float initialAlpha = wasInitialized
					? 1.0F
					: this.groundSupport[index] ? 1.0F : 0.0F;

				this.supportCellAlpha[index] = initialAlpha;
				this.previousSupportCellAlpha[index] = initialAlpha;
			}
		}

		this.supportFadeActive = this.hasPendingSupportFade()
			|| this.hasPendingSupportInterpolation();
		this.rebuildGroundSupportGeometry();
	}

	/**
	 * Tests the four corner and four edge-midpoint cell centres of the outer ring; the middle is
	 * not sampled.
	 */
	private boolean quickGroundSupportCheck(
		final double referenceSurfaceY
	) {
		final float edge = 8.0F / 9.0F;

		return this.hasGroundSupport(-edge, -edge, referenceSurfaceY)
			&& this.hasGroundSupport(0.0F, -edge, referenceSurfaceY)
			&& this.hasGroundSupport(edge, -edge, referenceSurfaceY)
			&& this.hasGroundSupport(-edge, 0.0F, referenceSurfaceY)
			&& this.hasGroundSupport(edge, 0.0F, referenceSurfaceY)
			&& this.hasGroundSupport(-edge, edge, referenceSurfaceY)
			&& this.hasGroundSupport(0.0F, edge, referenceSurfaceY)
			&& this.hasGroundSupport(edge, edge, referenceSurfaceY);
	}

	/**
	 * Rotates the local point by roll and scales it by the half-size to get a world column, then
	 * requires a surface within 0.3 blocks of the reference height.
	 */
	private boolean hasGroundSupport(
		final float localX,
		final float localZ,
		final double referenceSurfaceY
	) {
		final double cos = Math.cos(this.roll);
		final double sin = Math.sin(this.roll);
		final double scaledX = localX * this.baseSize;
		final double scaledZ = localZ * this.baseSize;
		final double worldX = this.x + scaledX * cos - scaledZ * sin;
		final double worldZ = this.z + scaledX * sin + scaledZ * cos;

		final double sampleSurfaceY = GroundMistSpawner.groundSurfaceY(
			this.level,
			worldX,
			referenceSurfaceY,
			worldZ);

		return !Double.isNaN(sampleSurfaceY)
			&& Math.abs(sampleSurfaceY - referenceSurfaceY) <= MAX_SUPPORT_HEIGHT_DELTA;
	}

	/**
	 * All support arrays are allocated together, so one null check on groundSupport covers every
	 * one of them.
	 */
	private void ensureGroundSupportStorage() {
		if (this.groundSupport != null) {
			return;
		}

		this.groundSupport = new boolean[SUPPORT_CELL_COUNT];
		this.consumedGroundSupport = new boolean[SUPPORT_CELL_COUNT];
		this.supportCellAlpha = new float[SUPPORT_CELL_COUNT];
		this.previousSupportCellAlpha = new float[SUPPORT_CELL_COUNT];
		this.supportVertexAlpha = new float[SUPPORT_VERTEX_COUNT];
		this.previousSupportVertexAlpha = new float[SUPPORT_VERTEX_COUNT];
		this.supportRectMinCol = new byte[SUPPORT_CELL_COUNT];
		this.supportRectMaxCol = new byte[SUPPORT_CELL_COUNT];
		this.supportRectMinRow = new byte[SUPPORT_CELL_COUNT];
		this.supportRectMaxRow = new byte[SUPPORT_CELL_COUNT];
	}

	/**
	 * Copies each current alpha into previous before stepping it toward its 0 or 1 target, so
	 * extract can interpolate across this tick. The active flag clears only once targets are
	 * reached and previous has caught up, one tick after the last step.
	 */
	private void advanceGroundSupportFade() {
		if (!this.supportFadeActive || this.supportCellAlpha == null) {
			return;
		}

		boolean stillFading = false;

		for (int index = 0; index < SUPPORT_CELL_COUNT; ++index) {
			final float current = this.supportCellAlpha[index];
			this.previousSupportCellAlpha[index] = current;
			final float target = this.groundSupport[index] ? 1.0F : 0.0F;
			final float difference = target - current;

			if (Math.abs(difference) <= SUPPORT_FADE_STEP) {
				this.supportCellAlpha[index] = target;
			} else {
				this.supportCellAlpha[index] = current + Math.copySign(
					SUPPORT_FADE_STEP,
					difference);
				stillFading = true;
			}
		}

		this.supportFadeActive = stillFading
			|| this.hasPendingSupportFade()
			|| this.hasPendingSupportInterpolation();
		this.rebuildGroundSupportGeometry();
	}

	private boolean hasPendingSupportFade() {
		for (int index = 0; index < SUPPORT_CELL_COUNT; ++index) {
			final float target = this.groundSupport[index] ? 1.0F : 0.0F;

			if (Math.abs(this.supportCellAlpha[index] - target) > 0.0001F) {
				return true;
			}
		}

		return false;
	}

	private boolean hasPendingSupportInterpolation() {
		for (int index = 0; index < SUPPORT_CELL_COUNT; ++index) {
			if (Math.abs(
				this.previousSupportCellAlpha[index]
					- this.supportCellAlpha[index]) > 0.0001F) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds vertex alphas for both time points; support counts as full only when every cell is
	 * at least 0.999 now and one tick earlier, in which case no rectangles are kept and extract
	 * draws the single quad.
	 */
	private void rebuildGroundSupportGeometry() {
		this.rebuildSupportVertexAlpha(
			this.supportCellAlpha,
			this.supportVertexAlpha);
		this.rebuildSupportVertexAlpha(
			this.previousSupportCellAlpha,
			this.previousSupportVertexAlpha);

		boolean allOpaque = true;
		for (int index = 0; index < SUPPORT_CELL_COUNT; ++index) {
			if (
				this.supportCellAlpha[index] < 0.999F
					|| this.previousSupportCellAlpha[index] < 0.999F
			) {
				allOpaque = false;
				break;
			}
		}
		this.fullGroundSupport = allOpaque;

		if (allOpaque) {
			this.supportRectCount = 0;
		} else {
			this.rebuildSupportRectangles();
		}
	}

	/**
	 * Each vertex takes the minimum of the up to four cells around it, so a vertex touching a gap
	 * fades and edge cells shade toward the hole.
	 */
	private void rebuildSupportVertexAlpha(
		final float[] cellAlpha,
		final float[] vertexAlpha
	) {
		for (int vertexRow = 0; vertexRow < SUPPORT_VERTEX_GRID_SIZE; ++vertexRow) {
			for (int vertexCol = 0; vertexCol < SUPPORT_VERTEX_GRID_SIZE; ++vertexCol) {
				boolean hasAdjacentCell = false;
				float minimumAlpha = 1.0F;

				for (int cellRow = vertexRow - 1; cellRow <= vertexRow; ++cellRow) {
					if (cellRow < 0 || cellRow >= SUPPORT_GRID_SIZE) {
						continue;
					}

					for (int cellCol = vertexCol - 1; cellCol <= vertexCol; ++cellCol) {
						if (cellCol < 0 || cellCol >= SUPPORT_GRID_SIZE) {
							continue;
						}

						hasAdjacentCell = true;
						minimumAlpha = Math.min(
							minimumAlpha,
							cellAlpha[cellRow * SUPPORT_GRID_SIZE + cellCol]);
					}
				}

				vertexAlpha[vertexRow * SUPPORT_VERTEX_GRID_SIZE + vertexCol] = hasAdjacentCell
					? minimumAlpha
					: 0.0F;
			}
		}
	}

	// Greedily merges fully opaque support cells into as few rectangles as possible.
	private void rebuildSupportRectangles() {
		// Cells are scanned row by row: each unused eligible cell grows right as far as it can,
		// then grows downward while the whole column span of the next row stays eligible, and the
		// covered cells are marked consumed.
		for (int index = 0; index < SUPPORT_CELL_COUNT; ++index) {
			this.consumedGroundSupport[index] = false;
		}

		this.supportRectCount = 0;

		for (int row = 0; row < SUPPORT_GRID_SIZE; ++row) {
			for (int col = 0; col < SUPPORT_GRID_SIZE; ++col) {
				final int index = row * SUPPORT_GRID_SIZE + col;

				if (!this.isFullOpacitySupportCell(col, row) || this.consumedGroundSupport[index]) {
					continue;
				}

				// maxCol and maxRow end as exclusive bounds; for example, eligible cells 2..4 of a
				// row give col 2 and maxCol 5.
				int maxCol = col + 1;
				while (maxCol < SUPPORT_GRID_SIZE) {
					final int candidate = row * SUPPORT_GRID_SIZE + maxCol;

					if (!this.isFullOpacitySupportCell(maxCol, row)
						|| this.consumedGroundSupport[candidate]) {
						break;
					}

					++maxCol;
				}

				int maxRow = row + 1;
				while (
					maxRow < SUPPORT_GRID_SIZE
						&& this.canExtendSupportRectangle(col, maxCol, maxRow)
				) {
					++maxRow;
				}

				for (int consumedRow = row; consumedRow < maxRow; ++consumedRow) {
					for (int consumedCol = col; consumedCol < maxCol; ++consumedCol) {
						this
							.consumedGroundSupport[
							consumedRow * SUPPORT_GRID_SIZE + consumedCol
							] = true;
					}
				}

				final int rect = this.supportRectCount++;
				this.supportRectMinCol[rect] = (byte) col;
				this.supportRectMaxCol[rect] = (byte) maxCol;
				this.supportRectMinRow[rect] = (byte) row;
				this.supportRectMaxRow[rect] = (byte) maxRow;
			}
		}
	}

	/**
	 * True only when every cell of the given row between minCol and maxCol is eligible and not yet
	 * consumed.
	 */
	private boolean canExtendSupportRectangle(
		final int minCol,
		final int maxCol,
		final int row
	) {
		for (int col = minCol; col < maxCol; ++col) {
			final int index = row * SUPPORT_GRID_SIZE + col;

			if (
				!this.isFullOpacitySupportCell(col, row)
					|| this.consumedGroundSupport[index]
			) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A cell is fully opaque only if it and its four corner vertices reach 0.999 both now and a
	 * tick earlier; a supported cell beside a gap fails because its shared corners take the
	 * neighbour's lower value, so it is drawn by the boundary path instead.
	 */
	private boolean isFullOpacitySupportCell(
		final int col,
		final int row
	) {
		final int cellIndex = row * SUPPORT_GRID_SIZE + col;

		if (
			this.supportCellAlpha[cellIndex] < 0.999F
				|| this.previousSupportCellAlpha[cellIndex] < 0.999F
		) {
			return false;
		}

		final int bottomRow = row * SUPPORT_VERTEX_GRID_SIZE;
		final int topRow = (row + 1) * SUPPORT_VERTEX_GRID_SIZE;

		return this.supportVertexAlpha[bottomRow + col] >= 0.999F
			&& this.supportVertexAlpha[bottomRow + col + 1] >= 0.999F
			&& this.supportVertexAlpha[topRow + col] >= 0.999F
			&& this.supportVertexAlpha[topRow + col + 1] >= 0.999F
			&& this.previousSupportVertexAlpha[bottomRow + col] >= 0.999F
			&& this.previousSupportVertexAlpha[bottomRow + col + 1] >= 0.999F
			&& this.previousSupportVertexAlpha[topRow + col] >= 0.999F
			&& this.previousSupportVertexAlpha[topRow + col + 1] >= 0.999F;
	}

	/**
	 * Draws opaque rectangles as plain sub-quads with normal lighting, then the remaining visible
	 * cells with per-corner fades.
	 */
	private void extractSupportedQuads(
		final QuadParticleRenderState renderState,
		final Quaternionf rotation,
		final float renderX,
		final float renderY,
		final float renderZ,
		final float partialTick
	) {
		if (this.alpha <= 0.0F || this.quadSize <= 0.0F) {
			return;
		}

		final float size = this.getQuadSize(partialTick);
		final float u0 = this.getU0();
		final float u1 = this.getU1();
		final float v0 = this.getV0();
		final float v1 = this.getV1();
		final int color = ARGB.colorFromFloat(
			this.alpha,
			this.rCol,
			this.gCol,
			this.bCol);
		final int light = this.getLightCoords(partialTick);

		for (int rect = 0; rect < this.supportRectCount; ++rect) {
			// Unsigned read of the byte bounds; the values are 0..9 so the sign never matters in
			// practice.
			final int minCol = Byte.toUnsignedInt(this.supportRectMinCol[rect]);
			final int maxCol = Byte.toUnsignedInt(this.supportRectMaxCol[rect]);
			final int minRow = Byte.toUnsignedInt(this.supportRectMinRow[rect]);
			final int maxRow = Byte.toUnsignedInt(this.supportRectMaxRow[rect]);

			// Cell bounds become 0..1 fractions of the quad; addSubQuad maps them to local and
			// texture coordinates.
			this.addSubQuad(
				renderState,
				rotation,
				renderX,
				renderY,
				renderZ,
				size,
				minCol / (float) SUPPORT_GRID_SIZE,
				maxCol / (float) SUPPORT_GRID_SIZE,
				minRow / (float) SUPPORT_GRID_SIZE,
				maxRow / (float) SUPPORT_GRID_SIZE,
				u0,
				u1,
				v0,
				v1,
				color,
				light);
		}

		this.extractSupportBoundaryQuads(
			renderState,
			rotation,
			renderX,
			renderY,
			renderZ,
			size,
			u0,
			u1,
			v0,
			v1,
			color,
			partialTick);
	}

	/**
	 * Handles each cell left out of the rectangles. Cells invisible at both time points, or with
	 * all four interpolated corners at most 0.015, are skipped; the rest are emitted as cell-sized
	 * quads whose light value slot carries the packed corner alphas.
	 */
	private void extractSupportBoundaryQuads(
		final QuadParticleRenderState renderState,
		final Quaternionf rotation,
		final float renderX,
		final float renderY,
		final float renderZ,
		final float size,
		final float u0,
		final float u1,
		final float v0,
		final float v1,
		final int color,
		final float partialTick
	) {
		final float step = 2.0F / (float) SUPPORT_GRID_SIZE;
		// The whole quad spans 2 * size over 9 cells, so each cell's half-extent is size / 9;
		// light is packed into the size value because the light slot holds corner alpha.
		final float cellSize = size / (float) SUPPORT_GRID_SIZE;
		final float encodedSize = GroundMistCornerFadeEncoding.encodeSizeAndLight(
			cellSize,
			this.getLightCoords(partialTick));

		for (int row = 0; row < SUPPORT_GRID_SIZE; ++row) {
			final float localZ = -1.0F + (row + 0.5F) * step;
			// Texture v runs opposite to local rows, so row 0 takes the slice nearest v1.
			final float tileV0 = Mth.lerp(
				(row + 1.0F) / (float) SUPPORT_GRID_SIZE,
				v1,
				v0);
			final float tileV1 = Mth.lerp(
				row / (float) SUPPORT_GRID_SIZE,
				v1,
				v0);

			for (int col = 0; col < SUPPORT_GRID_SIZE; ++col) {
				final int cellIndex = row * SUPPORT_GRID_SIZE + col;

				if (
					this.supportCellAlpha[cellIndex] <= 0.015F
						&& this.previousSupportCellAlpha[cellIndex] <= 0.015F
				) {
					continue;
				}

				if (this.isFullOpacitySupportCell(col, row)) {
					continue;
				}

				final int bottomRow = row * SUPPORT_VERTEX_GRID_SIZE;
				final int topRow = (row + 1) * SUPPORT_VERTEX_GRID_SIZE;
				final float leftBottomAlpha = this.interpolatedSupportVertexAlpha(
					bottomRow + col,
					partialTick);
				final float rightBottomAlpha = this.interpolatedSupportVertexAlpha(
					bottomRow + col + 1,
					partialTick);
				final float leftTopAlpha = this.interpolatedSupportVertexAlpha(
					topRow + col,
					partialTick);
				final float rightTopAlpha = this.interpolatedSupportVertexAlpha(
					topRow + col + 1,
					partialTick);

				if (
					Math.max(
						Math.max(leftBottomAlpha, rightBottomAlpha),
						Math.max(leftTopAlpha, rightTopAlpha)) <= 0.015F
				) {
					continue;
				}

				final float localX = -1.0F + (col + 0.5F) * step;
				this.renderOffset.set(localX * size, localZ * size, 0.0F).rotate(rotation);

				final float tileU0 = Mth.lerp(
					col / (float) SUPPORT_GRID_SIZE,
					u0,
					u1);
				final float tileU1 = Mth.lerp(
					(col + 1.0F) / (float) SUPPORT_GRID_SIZE,
					u0,
					u1);
				// Corner alphas are passed in the order the encoding takes them: right-bottom,
				// right-top, left-top, left-bottom.
				final int packedCornerAlpha = GroundMistCornerFadeEncoding.packCornerAlpha(
					rightBottomAlpha,
					rightTopAlpha,
					leftTopAlpha,
					leftBottomAlpha);
				renderState.add(
					this.getLayer(),
					renderX + this.renderOffset.x(),
					renderY + this.renderOffset.y(),
					renderZ + this.renderOffset.z(),
					rotation.x,
					rotation.y,
					rotation.z,
					rotation.w,
					encodedSize,
					tileU0,
					tileU1,
					tileV0,
					tileV1,
					color,
					packedCornerAlpha);
			}
		}
	}

	/**
	 * Maps 0..1 fractions to local -1..1 coordinates and emits one quad centred on the region.
	 * Example: columns 0..3 of 9 give local x from -1 to -1/3, centre -2/3, half-width size / 3;
	 * halfDepth is sent with the halfWidth / halfDepth aspect ratio.
	 */
	private void addSubQuad(
		final QuadParticleRenderState renderState,
		final Quaternionf rotation,
		final float renderX,
		final float renderY,
		final float renderZ,
		final float size,
		final float minXFraction,
		final float maxXFraction,
		final float minZFraction,
		final float maxZFraction,
		final float u0,
		final float u1,
		final float v0,
		final float v1,
		final int color,
		final int light
	) {
		final float localMinX = -1.0F + minXFraction * 2.0F;
		final float localMaxX = -1.0F + maxXFraction * 2.0F;
		final float localMinZ = -1.0F + minZFraction * 2.0F;
		final float localMaxZ = -1.0F + maxZFraction * 2.0F;
		final float localCenterX = (localMinX + localMaxX) * 0.5F;
		final float localCenterZ = (localMinZ + localMaxZ) * 0.5F;
		final float halfWidth = size * (localMaxX - localMinX) * 0.5F;
		final float halfDepth = size * (localMaxZ - localMinZ) * 0.5F;

		// Rejects empty regions, which also keeps the aspect ratio below from dividing by zero.
		if (halfWidth <= 0.0F || halfDepth <= 0.0F) {
			return;
		}

		this.renderOffset.set(localCenterX * size, localCenterZ * size, 0.0F).rotate(rotation);

		final float tileU0 = Mth.lerp(minXFraction, u0, u1);
		final float tileU1 = Mth.lerp(maxXFraction, u0, u1);
		final float tileV0 = Mth.lerp(maxZFraction, v1, v0);
		final float tileV1 = Mth.lerp(minZFraction, v1, v0);
		final float encodedSize = WindParticleSquishEncoding.encode(
			halfDepth,
			halfWidth / halfDepth);

		renderState.add(
			this.getLayer(),
			renderX + this.renderOffset.x(),
			renderY + this.renderOffset.y(),
			renderZ + this.renderOffset.z(),
			rotation.x,
			rotation.y,
			rotation.z,
			rotation.w,
			encodedSize,
			tileU0,
			tileU1,
			tileV0,
			tileV1,
			color,
			light);
	}

	/**
	 * Computes each of the 196 grid vertex alphas once as trail scale times interpolated support,
	 * then emits every supported cell with those four corner values, skipping cells whose corners
	 * are all at most 0.015.
	 */
	private void extractInteractiveQuad(
		final QuadParticleRenderState renderState,
		final Quaternionf rotation,
			final float renderX,
			final float renderY,
			final float renderZ,
			final float partialTick
		) {
		if (this.alpha <= 0.0F || this.quadSize <= 0.0F) {
			return;
		}

		final float size = this.getQuadSize(partialTick);
		final float cellSize = size / (float) INTERACTION_GRID_SIZE;
		final float step = 2.0F / (float) INTERACTION_GRID_SIZE;
		final float u0 = this.getU0();
		final float u1 = this.getU1();
		final float v0 = this.getV0();
		final float v1 = this.getV1();
		final int color = ARGB.colorFromFloat(
			this.alpha,
			this.rCol,
			this.gCol,
			this.bCol);
		final float encodedSize = GroundMistCornerFadeEncoding.encodeSizeAndLight(
			cellSize,
			this.getLightCoords(partialTick));

		for (int row = 0; row < INTERACTION_VERTEX_GRID_SIZE; ++row) {
			final float localZ = -1.0F + row * step;
			for (int col = 0; col < INTERACTION_VERTEX_GRID_SIZE; ++col) {
				final float localX = -1.0F + col * step;
				this.interactionVertexAlpha[
					row * INTERACTION_VERTEX_GRID_SIZE + col
				] = this.interactionAlphaScale(localX, localZ)
					* this.supportAlpha(localX, localZ, partialTick);
			}
		}

		for (int row = 0; row < INTERACTION_GRID_SIZE; ++row) {
			final float localZ = -1.0F + (row + 0.5F) * step;
			final float tileV0 = Mth.lerp(
				(row + 1.0F) / (float) INTERACTION_GRID_SIZE,
				v1,
				v0);
			final float tileV1 = Mth.lerp(
				row / (float) INTERACTION_GRID_SIZE,
				v1,
				v0);

			for (int col = 0; col < INTERACTION_GRID_SIZE; ++col) {
				final float localX = -1.0F + (col + 0.5F) * step;

				// Unsupported ground is skipped outright, whatever the trail alpha says.
				if (!this.isGroundSupported(localX, localZ)) {
					continue;
				}

				final int bottomRow = row * INTERACTION_VERTEX_GRID_SIZE;
				final int topRow = (row + 1) * INTERACTION_VERTEX_GRID_SIZE;
				final float leftBottomAlpha = this.interactionVertexAlpha[bottomRow + col];
				final float rightBottomAlpha = this.interactionVertexAlpha[bottomRow + col + 1];
				final float leftTopAlpha = this.interactionVertexAlpha[topRow + col];
				final float rightTopAlpha = this.interactionVertexAlpha[topRow + col + 1];

				if (
					Math.max(
						Math.max(leftBottomAlpha, rightBottomAlpha),
						Math.max(leftTopAlpha, rightTopAlpha)) <= 0.015F
				) {
					continue;
				}

				this.renderOffset.set(localX * size, localZ * size, 0.0F).rotate(rotation);

				final float tileU0 = Mth.lerp(
					col / (float) INTERACTION_GRID_SIZE,
					u0,
					u1);
				final float tileU1 = Mth.lerp(
					(col + 1.0F) / (float) INTERACTION_GRID_SIZE,
					u0,
					u1);
				final int packedCornerAlpha = GroundMistCornerFadeEncoding.packCornerAlpha(
					rightBottomAlpha,
					rightTopAlpha,
					leftTopAlpha,
					leftBottomAlpha);
				renderState.add(
						this.getLayer(),
						renderX + this.renderOffset.x(),
						renderY + this.renderOffset.y(),
						renderZ + this.renderOffset.z(),
					rotation.x,
					rotation.y,
					rotation.z,
					rotation.w,
					encodedSize,
					tileU0,
					tileU1,
					tileV0,
					tileV1,
					color,
					packedCornerAlpha);
			}
		}
	}

	/**
	 * Maps a local point to its support cell; for example, local x 0 gives floor(0.5 * 9) = 4, the
	 * middle column. Clamping keeps the +1 edge inside column 8.
	 */
	private boolean isGroundSupported(
		final float localX,
		final float localZ
	) {
		if (this.fullGroundSupport || this.supportCellAlpha == null) {
			return true;
		}

		final int col = Mth.clamp(
			Mth.floor((localX + 1.0F) * 0.5F * SUPPORT_GRID_SIZE),
			0,
			SUPPORT_GRID_SIZE - 1);
		final int row = Mth.clamp(
			Mth.floor((localZ + 1.0F) * 0.5F * SUPPORT_GRID_SIZE),
			0,
			SUPPORT_GRID_SIZE - 1);
		final int index = row * SUPPORT_GRID_SIZE + col;

		return this.supportCellAlpha[index] > 0.015F
			|| this.previousSupportCellAlpha[index] > 0.015F;
	}

	/**
	 * Bilinear blend of the four surrounding support vertices. Capping the lower index at 8 lets
	 * local 1.0 land on the last cell with fraction 1, rather than indexing past the grid.
	 */
	private float supportAlpha(
		final float localX,
		final float localZ,
		final float partialTick
	) {
		if (this.fullGroundSupport || this.supportVertexAlpha == null) {
			return 1.0F;
		}

		final float gridX = Mth.clamp(
			(localX + 1.0F) * 0.5F * SUPPORT_GRID_SIZE,
			0.0F,
			(float) SUPPORT_GRID_SIZE);
		final float gridZ = Mth.clamp(
			(localZ + 1.0F) * 0.5F * SUPPORT_GRID_SIZE,
			0.0F,
			(float) SUPPORT_GRID_SIZE);
		final int minCol = Math.min(SUPPORT_GRID_SIZE - 1, Mth.floor(gridX));
		final int minRow = Math.min(SUPPORT_GRID_SIZE - 1, Mth.floor(gridZ));
		final int maxCol = minCol + 1;
		final int maxRow = minRow + 1;
		final float fractionX = gridX - minCol;
		final float fractionZ = gridZ - minRow;

		final float leftBottom = this.interpolatedSupportVertexAlpha(
			minRow * SUPPORT_VERTEX_GRID_SIZE + minCol,
			partialTick);
		final float rightBottom = this.interpolatedSupportVertexAlpha(
			minRow * SUPPORT_VERTEX_GRID_SIZE + maxCol,
			partialTick);
		final float leftTop = this.interpolatedSupportVertexAlpha(
			maxRow * SUPPORT_VERTEX_GRID_SIZE + minCol,
			partialTick);
		final float rightTop = this.interpolatedSupportVertexAlpha(
			maxRow * SUPPORT_VERTEX_GRID_SIZE + maxCol,
			partialTick);
		final float bottom = Mth.lerp(fractionX, leftBottom, rightBottom);
		final float top = Mth.lerp(fractionX, leftTop, rightTop);

		return Mth.lerp(fractionZ, bottom, top);
	}

	private float interpolatedSupportVertexAlpha(
		final int index,
		final float partialTick
	) {
		// partialTick is clamped so an out-of-range value cannot overshoot either stored tick.
		return Mth.lerp(
			Mth.clamp(partialTick, 0.0F, 1.0F),
			this.previousSupportVertexAlpha[index],
			this.supportVertexAlpha[index]);
	}

	/**
	 * Each mark removes mist at full effect within 0.147 units of its centre, tapering to none at
	 * 0.42. Overlapping marks multiply together, but the total is clamped so at most
	 * interactionRemoval is removed. Example: removal 0.9 and strength 1 at the centre give 0.1; a
	 * second such mark would give 0.01, clamped back to 0.1.
	 */
	private float interactionAlphaScale(
		final float localX,
		final float localZ
	) {
		if (this.interactionRemoval <= 0.001F) {
			return 1.0F;
		}

		float scale = 1.0F;
		for (int index = 0; index < INTERACTION_MARK_COUNT; ++index) {
			final float strength = this.interactionStrength[index];

			if (strength <= 0.02F) {
				continue;
			}

			final float dx = localX - this.interactionLocalX[index];
			final float dz = localZ - this.interactionLocalZ[index];
			final float distance = Mth.sqrt(dx * dx + dz * dz);

			if (distance >= INTERACTION_MARK_RADIUS) {
				continue;
			}

			final float influence = 1.0F - smoothstep(
				INTERACTION_MARK_RADIUS * 0.35F,
				INTERACTION_MARK_RADIUS,
				distance);
			final float removal = this.interactionRemoval * strength * influence;
			final float multiplier = 1.0F - Mth.clamp(
				removal,
				0.0F,
				this.interactionRemoval);
			scale *= multiplier;
		}

		return Mth.clamp(scale, 1.0F - this.interactionRemoval, 1.0F);
	}

	/**
	 * Example: lifetime 200 gives a fade-in of min(12, 30) = 12 ticks and fade-out from age 144;
	 * lifetime 40 shortens the fade-in to 6 ticks.
	 */
	private float lifetimeFadeFactor() {
		final float age = Math.min(this.age, this.lifetime);
		final float fadeInTicks = Math.min(
			LIFETIME_FADE_IN_TICKS,
			Math.max(1.0F, this.lifetime * 0.15F));
		final float fadeIn = smoothstep(0.0F, fadeInTicks, age);
		final float progress = age / Math.max(1.0F, this.lifetime);
		final float fadeOut = 1.0F - smoothstep(
			LIFETIME_FADE_OUT_START,
			1.0F,
			progress);

		return Mth.clamp(fadeIn * fadeOut, 0.0F, 1.0F);
	}

	private float currentBaseAlpha() {
		// Day and night opacities blend by the overworld clock's night factor.
		final float night = nightFactor(this.level.getOverworldClockTime());
		return Mth.lerp(night, this.dayAlpha, this.nightAlpha);
	}

	private void refreshOpacityProfile(
		final ExperimentalConfig config
	) {
		// Cheap version check; the profile is resolved again only after the config changes,
		// reusing the stored variation factors.
		final long configVersion = ExperimentalConfigManager.version();

		if (this.opacityConfigVersion == configVersion) {
			return;
		}

		final ExperimentalConfig.GroundMistBiomeProfile profile = resolveProfile(
			config,
			this.profileBiomeId);
		this.baseAlpha = applyAlphaVariation(profile.opacity, this.baseAlphaVariation);
		this.dayAlpha = applyAlphaVariation(profile.dayOpacity, this.dayAlphaVariation);
		this.nightAlpha = applyAlphaVariation(profile.nightOpacity, this.nightAlphaVariation);
		this.opacityConfigVersion = configVersion;
	}

	/**
	 * Example: near fade 6 with max distance 48 gives a ramp from 6 to 10 blocks, so at distance 8
	 * the factor is 0.5. A zero or negative near distance disables the fade.
	 */
	private float nearFadeFactor(
		final float distance
	) {
		if (this.nearFadeDistance <= 0.0F) {
			return 1.0F;
		}

		final float fadeEnd = Math.min(
			this.maxDistance,
			this.nearFadeDistance + NEAR_FADE_SOFTNESS);

		// When the view distance does not exceed the near distance there is no ramp, only a hard
		// cut.
		if (fadeEnd <= this.nearFadeDistance) {
			return distance > this.nearFadeDistance ? 1.0F : 0.0F;
		}

		return smoothstep(
			this.nearFadeDistance,
			fadeEnd,
			distance);
	}

	private void applyGroundMistTint(
		final RandomSource random
	) {
		// Red ranges 0.90..0.93, green 0.97..0.98, blue stays at 1.
		final float variation = random.nextFloat() * 0.03F;
		this.setColor(
			0.90F + variation,
			0.97F + variation * 0.35F,
			1.00F);
	}

	private static ExperimentalConfig.GroundMistBiomeProfile resolveProfile(
		final ExperimentalConfig config,
		final String biomeId
	) {
		// A null config uses the default profile rather than failing.
		if (config == null) {
			return ExperimentalConfig.GroundMistBiomeProfile.defaults();
		}

		return config.resolvedGroundMistProfile(biomeId);
	}

	private static String biomeId(
		final ClientLevel level,
		final double x,
		final double y,
		final double z
	) {
		final BlockPos pos = BlockPos.containing(x, y, z);

		return level.getBiome(pos)
			.unwrapKey()
			.map(key -> key.identifier().toString())
			.orElse("minecraft:plains");
	}

	/**
	 * Seconds are clamped to 2..30 and become ticks at 20 per second; defaults of 8..16 seconds
	 * give 160..320 ticks. A maximum below the minimum collapses to the minimum, and the result is
	 * never under 20 ticks.
	 */
	private static int randomLifetime(
		final ExperimentalConfig config,
		final RandomSource random
	) {
		final double minSeconds = config == null
			? 8.0D
			: Mth.clamp(config.groundMistMinLifetimeSeconds, 2.0D, 30.0D);
		double maxSeconds = config == null
			? 16.0D
			: Mth.clamp(config.groundMistMaxLifetimeSeconds, 2.0D, 30.0D);

		if (maxSeconds < minSeconds) {
			maxSeconds = minSeconds;
		}

		return Math.max(
			20,
			Mth.ceil((minSeconds + random.nextDouble() * (maxSeconds - minSeconds)) * 20.0D));
	}

	/**
	 * Example: variation 0.28 gives a multiplier of 0.72..1.28 on the profile size; zero variation
	 * gives exactly the profile size.
	 */
	private static float randomSize(
		final ExperimentalConfig config,
		final ExperimentalConfig.GroundMistBiomeProfile profile,
		final RandomSource random
	) {
		final double variation = Mth.clamp(
			config == null ? 0.28D : config.groundMistSizeVariation,
			0.0D,
			1.0D);

			final double multiplier = variation <= 0.0D
			? 1.0D
				: 1.0D - variation + random.nextDouble() * variation * 2.0D;

		return (float) (profile.size * multiplier);
	}

	private static float randomAlphaVariation(
		final RandomSource random
	) {
		// Opacity factor in 0.82..1.02, so some particles sit slightly above the profile value
		// before clamping.
		return 0.82F + random.nextFloat() * 0.20F;
	}

	private static float applyAlphaVariation(
		final double opacity,
		final float variation
	) {
		return Mth.clamp((float) opacity * variation, 0.0F, 1.0F);
	}

	// Keeps block light and raises sky light to a minimum so mist never renders fully dark.
	private static int withMinimumGroundMistLight(
		final int packedLight
	) {
		// Block light is read from bits 4..7 and sky light from bits 20..23; other bits are
		// dropped. Example: fully dark input becomes 3 << 20.
		final int blockLight = packedLight >> 4 & 0xF;
		final int skyLight = Math.max(
			MIN_GROUND_MIST_SKY_LIGHT,
			packedLight >> 20 & 0xF);

		return blockLight << 4 | skyLight << 20;
	}

	/**
	 * Builds and registers a pipeline with the vanilla particle vertex shader, the mod's own
	 * fragment shader, the GREATER_THAN_OR_EQUAL depth compare and culling off so the flat quad is
	 * visible from below as well.
	 */
	private static SingleQuadParticle.Layer createLayer(
		final String name,
		final BlendFunction blendFunction
	) {
		return new SingleQuadParticle.Layer(
			true,
			TextureAtlas.LOCATION_PARTICLES,
			RenderPipelines.register(RenderPipeline.builder(
				RenderPipelines.MATRICES_FOG_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + name))
				.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
				.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
				.withFragmentShader(Identifier.fromNamespaceAndPath(
					"shine",
					"core/shine_particle_soft_alpha"))
				.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
				.withCull(false)
				.withColorTargetState(new ColorTargetState(blendFunction))
				.build()));
	}

	/**
	 * floorMod wraps any clock value into 0..23999, negative ones included. Example: 12250 is
	 * halfway through dusk and gives 0.5; 23500 gives 1 - 0.5 = 0.5.
	 */
	private static float nightFactor(
		final long dayTime
	) {
		final long wrapped = Math.floorMod(dayTime, DAY_END);

		if (wrapped >= NIGHT_START && wrapped <= NIGHT_END) {
			return 1.0F;
		}

		if (wrapped >= NIGHT_FADE_START && wrapped < NIGHT_START) {
			return smoothstep(NIGHT_FADE_START, NIGHT_START, wrapped);
		}

		if (wrapped > NIGHT_END) {
			return 1.0F - smoothstep(NIGHT_END, DAY_END, wrapped);
		}

		return 0.0F;
	}

	/**
	 * Hermite smoothstep; reversed or equal edges degrade to a hard step at edge1.
	 */
	private static float smoothstep(
		final float edge0,
		final float edge1,
		final float value
	) {
		if (edge1 <= edge0) {
			return value >= edge1 ? 1.0F : 0.0F;
		}

		final float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);

		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Player position in normalized quad space; inside allows up to 0.95 so contacts right at the
	 * rim are ignored.
	 */
	private record LocalContact(
		double localX,
		double localZ
	) {
		boolean inside() {
			return Math.abs(this.localX) <= 0.95D && Math.abs(this.localZ) <= 0.95D;
		}
	}

	/**
	 * Holds the sprite set given at registration and builds one particle per spawn request.
	 */
	private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(
			final SimpleParticleType type,
			final ClientLevel level,
			final double x,
			final double y,
			final double z,
			final double velocityX,
			final double velocityY,
			final double velocityZ,
			final RandomSource random
		) {
			return new GroundMistParticle(
				level,
				x,
				y,
				z,
				velocityX,
				velocityY,
				velocityZ,
				this.sprites,
				random);
		}
	}
}
