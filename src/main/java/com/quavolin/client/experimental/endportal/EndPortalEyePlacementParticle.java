/*
 * A stationary particle drawn as a square cage of four double-sided quads around its spawn point.
 * Over a wall-clock lifetime the cage fades out and shrinks vertically toward 0.62 of its height
 * while its lower edge stays in place. Size, spread, opacity and lifetime come from the
 * experimental config when the particle is built, with fixed defaults when there is none. The
 * enable switches and the emissive flag are re-read every tick and every frame. A static counter
 * tracks live instances through the constructor and remove, and Provider creates instances once
 * registerFactory has bound it to the particle type.
 */
package com.quavolin.client.experimental.endportal;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class EndPortalEyePlacementParticle extends SingleQuadParticle {
	private static final int FULL_BRIGHT = 0xF000F0;
	private static final float PI = (float) Math.PI;
	private static final Layer END_PORTAL_EYE_LAYER = new Layer(
		true,
		TextureAtlas.LOCATION_PARTICLES,
		RenderPipelines.TRANSLUCENT_PARTICLE
	);

	/**
	 * The constructor increments this count and remove decrements it once per particle.
	 * resetActiveCount can zero it while particles still exist, which is why remove floors it at
	 * zero.
	 */
	private static int activeCount;

	private final float baseAlpha;
	private final float baseSize;
	private final float baseSpread;
	private final long createdNanos;
	private final long lifetimeNanos;
	private boolean countedActive = true;

	private EndPortalEyePlacementParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random) {
		super(level, x, y, z, 0.0, 0.0, 0.0, sprites.first());

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		// The particle never moves: physics is off, velocity is zero, and a friction of 1.0 means
		// no damping would apply anyway.
		this.hasPhysics = false;
		this.friction = 1.0F;
		this.xd = 0.0;
		this.yd = 0.0;
		this.zd = 0.0;
		// Lifetime is kept in both ticks and nanoseconds; the default of 2 s gives 40 ticks and
		// 2,000,000,000 ns. Elapsed wall-clock time drives the fade and removal, and the tick
		// count serves as a backstop.
		this.lifetime = lifetimeTicks(config);
		this.createdNanos = System.nanoTime();
		this.lifetimeNanos = lifetimeNanos(config);
		this.baseSize = (float) baseSize(config);
		this.quadSize = this.baseSize;
		this.baseSpread = (float) Mth.clamp(config == null ? 0.46 : config.endPortalEyePlacementSpread, 0.10, 1.25);
		// Config allows opacity up to 2.0, but the alpha is clamped to 1.0, so any value above 1
		// saturates.
		this.baseAlpha = (float) Mth.clamp(baseOpacity(config), 0.0, 1.0);
		this.roll = 0.0F;
		this.oRoll = 0.0F;
		this.setColor(1.0F, 1.0F, 1.0F);
		this.setAlpha(this.baseAlpha);

		activeCount++;
	}

	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(
			BloomMod.END_PORTAL_EYE_PLACEMENT_PARTICLE,
			Provider::new
		);
	}

	static int activeCount() {
		return activeCount;
	}

	static void resetActiveCount() {
		activeCount = 0;
	}

	@Override
	public void tick() {
		// Copying the position into the previous fields makes extract's interpolation start and
		// end at the same point. Pinning roll to 0 keeps the cage faces upright.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.roll = 0.0F;
		this.oRoll = 0.0F;

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		// Turning off any one of the four switches removes live particles on their next tick.
		if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalEyePlacementEnabled) {
			this.remove();
			return;
		}

		this.age++;

		// The age test gives two ticks of slack for cases where elapsed nanoseconds lag behind the
		// tick count.
		if (lifetimeProgress() >= 1.0F || this.age >= this.lifetime + 2) {
			this.remove();
		}
	}

	@Override
	public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		if (config == null || !config.enabled || !config.endPortalEffectsEnabled || !config.endPortalEyePlacementEnabled) {
			return;
		}

		Vec3 cameraPosition = camera.position();
		float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - cameraPosition.x());
		float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - cameraPosition.y());
		float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - cameraPosition.z());

		float lifetimeProgress = lifetimeProgress();
		float alpha = Mth.clamp(this.baseAlpha * fadeOut(lifetimeProgress), 0.0F, 1.0F);

		// Nearly invisible frames are skipped entirely, which happens as the fade reaches its end.
		if (alpha <= 0.002F) {
			return;
		}

		// The default size of 0.34 and spread of 0.46 give 0.34 × (0.58 + 0.322) ≈ 0.307, which is
		// within the 0.04–1.35 clamp.
		float halfExtent = this.baseSize * (0.58F + this.baseSpread * 0.70F);
		halfExtent = Mth.clamp(halfExtent, 0.04F, 1.35F);
		float yScale = cageYScale(lifetimeProgress);
		// The half extent and vertical scale travel in one encoded float placed in the quad's size
		// argument. Decoding the scale back here makes the anchoring use exactly the value the
		// encoded float carries.
		float encodedSize = EndPortalCageYScaleEncoding.encode(halfExtent, yScale);
		float renderedYScale = EndPortalCageYScaleEncoding.decodeYScale(encodedSize);
		// The centre is lowered by halfExtent × (1 − yScale) so the shrinking cage keeps its lower
		// edge fixed; a half extent of 0.5 at a scale of 0.62 drops the centre by 0.19.
		float anchoredY = y - halfExtent * (1.0F - renderedYScale);

		int color = ARGB.colorFromFloat(alpha, this.rCol, this.gCol, this.bCol);
		int light = getLightCoords(partialTick);

		// Faces at ±halfExtent on z and on x form a square ring around the point. Each face is
		// added twice with opposite rotations, so it shows from both inside and outside.
		addDoubleSidedQuad(renderState, new Quaternionf(), new Quaternionf().rotationY(PI), x, anchoredY, z + halfExtent, encodedSize, color, light);
		addDoubleSidedQuad(renderState, new Quaternionf().rotationY(PI), new Quaternionf(), x, anchoredY, z - halfExtent, encodedSize, color, light);
		addDoubleSidedQuad(renderState, new Quaternionf().rotationY((float) Math.PI / 2.0F), new Quaternionf().rotationY(-(float) Math.PI / 2.0F), x + halfExtent, anchoredY, z, encodedSize, color, light);
		addDoubleSidedQuad(renderState, new Quaternionf().rotationY(-(float) Math.PI / 2.0F), new Quaternionf().rotationY((float) Math.PI / 2.0F), x - halfExtent, anchoredY, z, encodedSize, color, light);
	}

	@Override
	public Layer getLayer() {
		return END_PORTAL_EYE_LAYER;
	}

	@Override
	public int getLightCoords(float partialTick) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		return config != null && config.endPortalEyePlacementEmissive ? FULL_BRIGHT : super.getLightCoords(partialTick);
	}

	@Override
	public void remove() {
		// The countedActive flag makes repeated calls to remove decrement the shared count only
		// once.
		if (this.countedActive) {
			this.countedActive = false;
			activeCount = Math.max(0, activeCount - 1);
		}

		super.remove();
	}

	private void addQuad(QuadParticleRenderState renderState, Quaternionf rotation, float x, float y, float z, float size, int color, int light) {
		renderState.add(
			getLayer(),
			x,
			y,
			z,
			rotation.x,
			rotation.y,
			rotation.z,
			rotation.w,
			size,
			getU0(),
			getU1(),
			getV0(),
			getV1(),
			color,
			light
		);
	}

	private void addDoubleSidedQuad(QuadParticleRenderState renderState, Quaternionf firstRotation, Quaternionf secondRotation, float x, float y, float z, float size, int color, int light) {
		addQuad(renderState, firstRotation, x, y, z, size, color, light);
		addQuad(renderState, secondRotation, x, y, z, size, color, light);
	}

	private static int lifetimeTicks(ExperimentalConfig config) {
		return Math.max(1, Mth.ceil(lifetimeSeconds(config) * 20.0));
	}

	private static long lifetimeNanos(ExperimentalConfig config) {
		return Math.max(1L, Math.round(lifetimeSeconds(config) * 1_000_000_000.0));
	}

	private static double lifetimeSeconds(ExperimentalConfig config) {
		return config == null ? 2.0 : Mth.clamp(config.endPortalEyePlacementLifetimeSeconds, 0.25, 8.0);
	}

	private static double baseSize(ExperimentalConfig config) {
		return config == null ? 0.34 : Mth.clamp(config.endPortalEyePlacementSize, 0.05, 1.0);
	}

	private static double baseOpacity(ExperimentalConfig config) {
		return config == null ? 0.58 : Mth.clamp(config.endPortalEyePlacementOpacity, 0.0, 2.0);
	}

	private float lifetimeProgress() {
		// lifetimeNanos is at least 1 by construction, and this guard treats any non-positive
		// value as already finished.
		if (this.lifetimeNanos <= 0L) {
			return 1.0F;
		}

		return Mth.clamp((float) (System.nanoTime() - this.createdNanos) / this.lifetimeNanos, 0.0F, 1.0F);
	}

	private static float fadeOut(float progress) {
		float eased = smoothStep(progress);
		return 1.0F - eased;
	}

	private static float cageYScale(float progress) {
		// The vertical scale eases from 1.0 to 0.62. At half the lifetime smoothStep gives 0.5, so
		// the scale is 0.81 and the fade factor is 0.5.
		return Mth.lerp(smoothStep(progress), 1.0F, 0.62F);
	}

	private static float smoothStep(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		// The cubic 3t² − 2t³ has zero slope at both ends, so the fade and the shrink start and
		// finish gently.
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Builds the particle at the spawn position using the first sprite of the set. The velocity
	 * arguments are ignored because the particle stays still.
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
			return new EndPortalEyePlacementParticle(level, x, y, z, sprites, random);
		}
	}
}
