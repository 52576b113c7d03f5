/*
 * Defines a short animated water-cascade particle with an eight-frame sprite sequence, simple
 * gravity and a few bounces, registered for BloomMod.WATER_CASCADE_PARTICLE through Provider.
 * Size, opacity, animation speed, gravity and bounce are read from the experimental config once at
 * construction, with fixed defaults when no config is loaded. Each tick advances the frame, moves
 * the particle by hand, ends it on entering a collidable block, bounces it on the floor of its
 * spawn block, and fades it near the end. A static activeCount, raised in the constructor and
 * lowered once in remove, lets other code see how many cascade particles are alive.
 */
package com.quavolin.client.experimental.watercascade;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineParticleRenderLayers;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class WaterCascadeParticle extends SingleQuadParticle {
    private static final int FRAME_COUNT = 8;
    private static final int LAST_FRAME = FRAME_COUNT - 1;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Layer CASCADE_LAYER = new Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/water_cascade_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        )
    );

    /**
     * Live particle count shared by all instances; resetActiveCount zeroes it without touching
     * existing particles, whose later removals are floored at zero.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final float baseSize;
    private final float baseAlpha;
    private final float animationSpeed;
    private final float gravityScale;
    private final float bounceScale;
    /**
     * Bounce floor fixed at spawn: the bottom of the spawn block plus 0.02.
     */
    private final double bounceY;
    private int bounceCount;
    /**
     * Ensures remove lowers activeCount at most once per particle even if it is called again.
     */
    private boolean countedActive = true;

    private WaterCascadeParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double xa,
        double ya,
        double za,
        SpriteSet spriteSet,
        RandomSource random
    ) {
        super(level, x, y, z, xa, ya, za, spriteSet.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float size = config == null ? 0.72F : (float) Mth.clamp(config.waterCascadeSize, 0.05D, 3.0D);
        float variation = config == null ? 0.20F : (float) Mth.clamp(config.waterCascadeSizeVariation, 0.0D, 1.0D);
        // Scales the size uniformly by up to plus or minus the variation, e.g. 0.72 with 0.20
        // gives 0.576 to 0.864.
        this.baseSize = size * (1.0F + (random.nextFloat() * 2.0F - 1.0F) * variation);
        this.baseAlpha = config == null ? 0.90F : (float) Mth.clamp(config.waterCascadeOpacity, 0.0D, 1.0D);
        this.animationSpeed = config == null ? 0.65F : (float) Mth.clamp(config.waterCascadeAnimationSpeed, 0.1D, 1.0D);
        this.gravityScale = config == null ? 1.0F : (float) Mth.clamp(config.waterCascadeGravity, 0.0D, 4.0D);
        this.bounceScale = config == null ? 0.42F : (float) Mth.clamp(config.waterCascadeBounce, 0.0D, 1.0D);
        this.bounceY = Math.floor(y) + 0.02D;
        this.sprites = spriteSet;
        this.quadSize = this.baseSize;
        // Live just long enough to play every animation frame once.
        this.lifetime = Math.max(2, (int) Math.ceil(FRAME_COUNT / Math.max(0.1F, this.animationSpeed)));
        // tick moves the particle itself with setPos and runs its own collision test.
        this.hasPhysics = false;
        this.friction = 0.92F;
        this.roll = 0.0F;
        this.oRoll = 0.0F;
        this.setAlpha(this.baseAlpha);
        this.setSprite(this.sprites.first());
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.WATER_CASCADE_PARTICLE, Provider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    public static void resetActiveCount() {
        activeCount = 0;
    }

    public void applyCascadeStrength(int amplifier, float drop) {
        // Amplifier 4 or more gives full strength and 1 or less gives 0.25; the resulting size
        // ranges from about 0.506 to 1.0 times the base size.
        float strength = Mth.clamp(amplifier / 4.0F, 0.25F, 1.0F);
        float maxDrop = Mth.clamp(drop, 0.05F, 1.0F);
        // E.g. amplifier 2 and drop 0.6 give 0.5 + 0.5 * 0.6 * 0.5 = 0.65 of the base size.
        this.quadSize = this.baseSize * (0.50F + strength * maxDrop * 0.50F);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Roll is zeroed every tick so the quad never rotates.
        this.roll = 0.0F;
        this.oRoll = 0.0F;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The age is compared before it is incremented, and turning cascades off in the config
        // removes live particles on their next tick.
        if (config == null || !config.enabled || !config.waterCascadesEnabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // E.g. speed 0.65 at age 12 gives floor(7.8) = 7, the last frame; the clamp holds later
        // ages there.
        int nextFrame = Mth.clamp((int) Math.floor(this.age * this.animationSpeed), 0, LAST_FRAME);
        this.setSprite(this.sprites.get(nextFrame, LAST_FRAME));

        // Gravity adds 0.04 blocks per tick of downward speed, scaled by the config value.
        this.yd -= 0.04D * this.gravityScale;
        double nextX = this.x + this.xd;
        double nextY = this.y + this.yd;
        double nextZ = this.z + this.zd;
        // A step into any collidable non-fluid block ends the particle instead of stopping it
        // there. A fall is checked at the floor it bounces on, so solid ground below that floor
        // lets it bounce.
        if (this.insideSolid(nextX, Math.max(nextY, this.bounceY), nextZ)) {
            this.remove();
            return;
        }
        // Bounce off the floor of the spawn block a limited number of times, then settle.
        if (nextY <= this.bounceY && this.yd < 0.0D) {
            nextY = this.bounceY;
            // At most two bounces, each reversing vertical speed scaled by bounceScale and slowing
            // horizontal motion to 82%.
            if (this.bounceCount < 2 && this.bounceScale > 0.0F) {
                this.yd = -this.yd * this.bounceScale;
                this.xd *= 0.82D;
                this.zd *= 0.82D;
                this.bounceCount++;
            } else {
                // After the bounces, or with bounce at zero, the particle rests on the floor and
                // slides with horizontal speed cut to 72%.
                this.yd = 0.0D;
                this.xd *= 0.72D;
                this.zd *= 0.72D;
            }
        }
        this.setPos(nextX, nextY, nextZ);
        this.xd *= this.friction;
        this.zd *= this.friction;
        // Alpha stays full until the remaining life fraction drops below 1/3.5 (about 29%), then
        // falls linearly to zero, e.g. age 10 of 13 gives 0.81 of base alpha.
        float fade = 1.0F - (float) this.age / Math.max(1, this.lifetime);
        this.setAlpha(this.baseAlpha * Mth.clamp(fade * 3.5F, 0.0F, 1.0F));
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    @Override
    public int getLightCoords(float partialTicks) {
        // Light is sampled at the block holding the particle's current position.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private boolean insideSolid(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = this.level.getBlockState(pos);
        // Blocks with fluid never count as solid, so waterlogged blocks let the particle pass.
        return state.getFluidState().isEmpty() && !state.getCollisionShape(this.level, pos).isEmpty();
    }

    /**
     * The particle provider built with the sprite set when registerFactory registers it for the
     * particle type.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            RandomSource random
        ) {
            return new WaterCascadeParticle(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }
}
