/*
 * Spawns and animates one billboard steam puff rising from a lava surface, and keeps a static
 * count of live puffs that the spawner reads to enforce its cap. The constructor rolls
 * per-particle randomness from the fast config and increments the count; tick drives fade, growth,
 * drift and alpha smoothing and removes the particle when config, camera or distance rules fail;
 * remove decrements the count once. extract lifts the quad above the recorded lava surface and
 * emits it with an encoded size so the layer returned by getLayer can recognise steam quads.
 */
package com.quavolin.client.experimental.lavasteam;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.lavaparticles.LavaAtmosphereParticleRender;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class LavaSteamParticle extends SingleQuadParticle {
    private static final int FRAME_COUNT = 64;
    /**
     * Equals 63, so it serves both as the bit mask that wraps a frame number into 0..63 and as the
     * highest frame index.
     */
    private static final int SPRITE_DENOMINATOR = FRAME_COUNT - 1;
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final double SPAWN_SURFACE_OFFSET = 0.015D;
    private static final float CONTACT_CLEARANCE = 0.035F;
    private static final float CONTACT_FADE_ANCHOR = 0.70F;
    /**
     * Shared across all instances; it is raised in the constructor, lowered once per particle in
     * remove, and zeroed by the spawner when the level changes.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final int animationFrameOffset;
    private final float phase;
    private final float baseSize;
    private final float baseAlpha;
    private final double baseXd;
    private final double baseZd;
    private final double riseSpeed;
    private final double driftStrength;
    private final double surfaceY;
    /**
     * Guards remove so that repeated calls lower activeCount only once.
     */
    private boolean countedActive = true;
    /**
     * Smoothed alpha carried between ticks; it starts at 0, so each puff eases in from fully
     * transparent.
     */
    private float lastAlpha;

    private LavaSteamParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double xSpeed,
        double ySpeed,
        double zSpeed,
        SpriteSet sprites,
        RandomSource random
    ) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.sprites = sprites;
        this.hasPhysics = false;
        this.friction = 1.0F;
        // Lifetime is 72 to 128 ticks, since nextInt(57) yields 0..56.
        this.lifetime = 72 + random.nextInt(57);
        // A random frame offset keeps puffs spawned on the same tick from animating in lockstep.
        this.animationFrameOffset = random.nextInt(FRAME_COUNT);
        this.phase = random.nextFloat() * (float)(Math.PI * 2.0D);
        double sizeScale = config == null ? 3.2D : config.lavaSteamSize;
        double sizeVariation = config == null ? 0.25D : config.lavaSteamSizeVariation;
        // With the default variation of 0.25, the multiplier falls in [0.75, 1.25), so the default
        // scale of 3.2 gives sizes from 2.4 to just under 4.0.
        this.baseSize = (float)(sizeScale * randomSizeMultiplier(sizeVariation, random));
        this.baseAlpha = (float)((config == null ? 0.55D : config.lavaSteamOpacity) * (0.82D + random.nextDouble() * 0.18D));
        this.riseSpeed = Math.max(0.0D, config == null ? 0.018D : config.lavaSteamRiseSpeed) * (0.78D + random.nextDouble() * 0.44D);
        this.driftStrength = Math.max(0.0D, config == null ? 0.014D : config.lavaSteamDrift) * (0.55D + random.nextDouble() * 0.65D);
        // Records the lava top as a world Y value; extract uses it on every frame to keep the
        // quad's lower part above the surface.
        this.surfaceY = y - SPAWN_SURFACE_OFFSET;
        double driftAngle = random.nextDouble() * Math.PI * 2.0D;
        // The horizontal base velocity adds a random drift direction at 45% of driftStrength; tick
        // then adds sinusoidal sway on top of it.
        this.baseXd = xSpeed + Math.cos(driftAngle) * this.driftStrength * 0.45D;
        this.baseZd = zSpeed + Math.sin(driftAngle) * this.driftStrength * 0.45D;
        this.roll = this.phase;
        this.oRoll = this.roll;
        this.quadSize = this.baseSize * 0.45F;
        this.setAlpha(0.0F);
        this.setSprite(this.spriteForAge(config));
        // Counted only after construction succeeds, which matches the countedActive flag starting
        // as true.
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.LAVA_STEAM_PARTICLE, Provider::new);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        // The comparison uses age before it is incremented, so the particle lives for lifetime + 1
        // ticks before removal.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Removing live puffs here makes turning the feature off take effect on the next tick
        // rather than after puffs expire.
        if (config == null || !config.enabled || !config.lavaSteamEnabled) {
            this.remove();
            return;
        }

        this.setSprite(this.spriteForAge(config));
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
            this.remove();
            return;
        }

        Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
        float cameraDistanceSq = (float) cameraPos.distanceToSqr(this.x, this.y, this.z);
        // The removal radius is 12 blocks beyond the spawn range, with a minimum of 4; for
        // example, a range of 24 gives 36.
        float keepDistance = (float)Math.max(4.0D, config.lavaSteamSpawnRange + 12.0D);
        if (cameraDistanceSq > keepDistance * keepDistance) {
            this.remove();
            return;
        }

        // Guards against a zero lifetime before dividing.
        float ageProgress = this.age / (float)Math.max(1, this.lifetime);
        float fadeIn = smoothstep(0.0F, 0.22F, ageProgress);
        // Fade-out begins at the same 0.70 fraction that extract uses to anchor the quad above the
        // surface.
        float fadeOut = 1.0F - smoothstep(CONTACT_FADE_ANCHOR, 1.0F, ageProgress);
        float grow = smoothstep(0.0F, 0.45F, ageProgress);
        float shrink = smoothstep(0.82F, 1.0F, ageProgress);
        // Size eases from 0.5x to 1.10x of baseSize over the first 45% of life, then shrinks to
        // 0.82 of that over the last 18%; a baseSize of 3.2 peaks at 3.52 and ends near 2.89.
        this.quadSize = this.baseSize * Mth.lerp(grow, 0.5F, 1.10F) * Mth.lerp(shrink, 1.0F, 0.82F);

        double sway = Math.sin(this.age * 0.065D + this.phase) * this.driftStrength;
        double drift = Math.cos(this.age * 0.052D + this.phase * 0.7F) * this.driftStrength;
        this.xd = this.baseXd + sway;
        // The rise starts at 75% of riseSpeed and reaches full speed as the puff grows, with a
        // ±10% wobble.
        this.yd = this.riseSpeed * (0.75D + 0.25D * grow) + Math.sin(this.age * 0.09D + this.phase) * this.riseSpeed * 0.10D;
        this.zd = this.baseZd + drift;
        this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);

        this.roll = this.phase + (float)Math.sin(this.age * 0.025F + this.phase) * 0.12F;

        float distance = Mth.sqrt(cameraDistanceSq);
        // Alpha drops linearly across the last 10 blocks before keepDistance; with keepDistance
        // 36, puffs are fully visible within 26 blocks and invisible at 36.
        float distanceFade = Mth.clamp((keepDistance - distance) / 10.0F, 0.0F, 1.0F);
        // Fades out puffs that lie within about 1.25 to 3.25 blocks of the camera.
        float surfaceFade = smoothstep(1.25F, 3.25F, distance);
        float targetAlpha = Mth.clamp(this.baseAlpha * fadeIn * fadeOut * distanceFade * surfaceFade, 0.0F, 1.0F);
        // Moves 42% of the way toward the target on each tick; from 0 toward a target of 0.5, the
        // first tick gives 0.21.
        this.lastAlpha = Mth.lerp(0.42F, this.lastAlpha, targetAlpha);
        this.setAlpha(this.lastAlpha);
    }

    @Override
    public Layer getLayer() {
        return LavaAtmosphereParticleRender.layer();
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTicks) {
        Quaternionf rotation = new Quaternionf();
        this.getFacingCameraMode().setRotation(rotation, camera, partialTicks);
        if (this.roll != 0.0F) {
            rotation.rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));
        }

        Vec3 cameraPos = camera.position();
        float renderX = (float)(Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x());
        float renderY = (float)(Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y());
        float renderZ = (float)(Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z());
        float currentSize = this.getQuadSize(partialTicks);
        float targetContactY = (float)(this.surfaceY - cameraPos.y());
        // Lift the quad so its lower part stays above the lava surface.
        float requiredY = targetContactY + CONTACT_CLEARANCE + currentSize * CONTACT_FADE_ANCHOR;
        // Only lifts and never lowers. For example, with the surface at camera-relative 0 and a
        // size of 2, requiredY is 0.035 + 1.4 = 1.435; a puff at renderY 0.5 is drawn 0.935
        // higher.
        float visualYOffset = Math.max(0.0F, requiredY - renderY);
        float storedSize = this.quadSize;
        // The encoded size marks the quad for the contact-fade render path.
        this.quadSize = LavaSteamContactFadeEncoding.encode(storedSize);
        this.extractRotatedQuad(renderState, rotation, renderX, renderY + visualYOffset, renderZ, partialTicks);
        this.quadSize = storedSize;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    @Override
    public int getLightCoords(float partialTicks) {
        // Returns a constant light value, so steam ignores world lighting.
        return FULL_BRIGHT;
    }

    static int activeCount() {
        return activeCount;
    }

    static void resetActiveCount() {
        activeCount = 0;
    }

    private TextureAtlasSprite spriteForAge(ExperimentalConfig config) {
        double speed = Mth.clamp(config == null ? 1.0D : config.lavaSteamAnimationSpeed, 0.0D, 4.0D);
        int frame = (int)Math.floor(this.age * speed) + this.animationFrameOffset;
        // The age-based frame, scaled by an animation speed clamped to 0..4, wraps modulo 64
        // through the mask and is then handed to the sprite set out of 63.
        return this.sprites.get(frame & SPRITE_DENOMINATOR, 63);
    }

    private static double randomSizeMultiplier(double variation, RandomSource random) {
        double safeVariation = Mth.clamp(variation, 0.0D, 1.0D);
        if (safeVariation <= 0.0D) {
            return 1.0D;
        }
        return 1.0D - safeVariation + random.nextDouble() * safeVariation * 2.0D;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Hermite easing: t = 0.5 yields 0.5, and t = 0.25 yields 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Registered through Provider::new, so each particle built by one provider shares that
     * provider's sprite set.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType options,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            RandomSource random
        ) {
            return new LavaSteamParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, random);
        }
    }
}
