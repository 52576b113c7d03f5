/*
 * Draws a rain streak that slides down the side of a block while rain or light rain lasts. The
 * constructor reads the wall face and a light-rain flag from the particle's spawn velocity. It
 * rolls speed, size, opacity, fade lengths and lifetime from the config, or from built-in defaults
 * when no config exists. Each tick either moves the particle onto the next support block, or, once
 * it is ending, fades it and removes it. Inactive weather, an elapsed lifetime or a lost surface
 * each switch it into ending, or into a detached falling drop. A static live count, raised in the
 * constructor and lowered once in remove, lets the spawner enforce its particle cap.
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
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlockSideRainParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    /**
     * Translucent layer over the particle atlas: source-alpha blending, a depth test that does not
     * write depth, and no face culling so the quad shows from either side.
     */
    private static final SingleQuadParticle.Layer BLOCK_SIDE_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/block_side_rain_particle"))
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
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Live particles of this class, shared across levels; the spawner compares it with the
     * configured cap, and a level change can reset it to zero while particles still exist.
     */
    private static int activeCount;

    private final Direction face;
    private final boolean lightRain;
    private final double slideSpeed;
    private final float baseAlpha;
    private final float xScale;
    private final int fadeInTicks;
    private final int fadeOutTicks;
    /**
     * Block the particle currently slides on, found by nudging its position slightly into the
     * wall; a different result between ticks means the streak crossed into another block.
     */
    private BlockPos lastSupportPos;
    private boolean ending;
    private int endingTicks;
    /**
     * True until the first remove call, so the shared count drops at most once per particle.
     */
    private boolean countedActive = true;

    private BlockSideRainParticle(ClientLevel level, double x, double y, double z, double faceX, double lightMarker, double faceZ, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, 0.0, 0.0, 0.0, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.face = decodeFace(faceX, faceZ);
        // The spawner passes 1.0 for light rain and 0.0 otherwise in the middle velocity slot, so
        // 0.5 separates the two.
        this.lightRain = lightMarker >= 0.5;
        double minSpeed = config == null ? 0.018 : Mth.clamp(config.blockSideRainMinSpeed, 0.002, 0.300);
        // Clamping the maximum from minSpeed upward keeps the lerp range ordered, e.g. a min of
        // 0.05 with a max of 0.03 becomes 0.05 to 0.05.
        double maxSpeed = config == null ? 0.065 : Mth.clamp(config.blockSideRainMaxSpeed, minSpeed, 0.300);
        this.slideSpeed = Mth.lerp(random.nextDouble(), minSpeed, maxSpeed);
        ExperimentalConfig.CustomRainProfile rain = config == null ? null : CustomRainSpawner.activeRainProfile(config, level);
        double legacySize = rain == null ? 0.92 : Mth.clamp(rain.size, 0.1, 3.0);
        double xScale = config == null ? legacySize : CustomRainSpawner.rainXSize(config, level, false, this.lightRain, legacySize);
        double yScale = config == null ? legacySize : CustomRainSpawner.rainYSize(config, level, false, this.lightRain, legacySize);
        double sizeMultiplier = config == null ? 1.0 : Mth.clamp(config.blockSideRainSizeMultiplier, 0.1, 3.0);
        // Height gets a random factor of 0.82 to 1.18; with the default size 0.92 and a multiplier
        // of 1, that gives about 0.75 to 1.09.
        this.quadSize = (float) (yScale * sizeMultiplier * (0.82 + random.nextDouble() * 0.36));
        // Width is stored as a ratio to height, with the divisor floored at 0.001 so a zero height
        // cannot divide by zero; e.g. a width of 0.46 over a height of 0.92 gives 0.5.
        this.xScale = (float) Mth.clamp(xScale / Math.max(0.001, yScale), 0.05, 16.0);
        double rainOpacity = config == null ? 1.0 : CustomRainSpawner.rainOpacity(config, level, false, this.lightRain);
        double opacityMultiplier = config == null ? 1.0 : Mth.clamp(config.blockSideRainOpacityMultiplier, 0.1, 3.0);
        // Peak opacity is 34 to 48 percent of the weather opacity times the multiplier, capped at
        // 1; updateAlpha then scales it by weather amount and the fades.
        this.baseAlpha = Mth.clamp((float) (rainOpacity * opacityMultiplier * (0.34 + random.nextDouble() * 0.14)), 0.0F, 1.0F);
        this.fadeInTicks = Math.max(0, Mth.ceil((config == null ? 0.10 : config.blockSideRainFadeInSeconds) * 20.0));
        // Seconds become ticks, rounded up, e.g. 0.24 s gives 5; the floor of 1 keeps updateAlpha
        // from dividing by zero and removes the particle after at least one ending tick.
        this.fadeOutTicks = Math.max(1, Mth.ceil((config == null ? 0.24 : config.blockSideRainFadeOutSeconds) * 20.0));
        // Between 220 and 400 ticks; once age passes it, the particle fades out rather than
        // vanishing.
        this.lifetime = 220 + random.nextInt(181);
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.setColor(1.0F, 1.0F, 1.0F);
        // Starts invisible so the first ticks fade it in.
        this.setAlpha(0.0F);
        this.lastSupportPos = BlockSideRainSpawner.supportPos(x, y, z, this.face);
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.BLOCK_SIDE_RAIN_PARTICLE, Provider::new);
    }

    /**
     * The checks below only set the ending flag, so several reasons arising in one tick still
     * produce a single fade.
     */
    @Override
    public void tick() {
        // Previous position and roll are saved first so extract can interpolate between the last
        // tick and this one.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A null config always leads into ending, which returns below, so the sliding code that
        // reads config fields only runs with a config present.
        if (config == null || !config.enabled || !config.blockSideRainEnabled) {
            this.beginEnding();
        }
        BlockSideRainSpawner.WeatherMode mode = BlockSideRainSpawner.currentMode(config, this.level);
        if (!mode.active() || mode.lightRain() != this.lightRain) {
            this.beginEnding();
        }

        if (this.age++ >= this.lifetime) {
            this.beginEnding();
        }

        if (this.ending) {
            this.endingTicks++;
            this.setPos(this.x, this.y - this.slideSpeed * 0.45, this.z);
            // An inactive mode has amount 0, so its alpha drops to zero at once; the gradual
            // fade-out only shows while the weather is still active.
            this.updateAlpha(mode.amount());
            if (this.endingTicks >= this.fadeOutTicks) {
                this.remove();
            }
            return;
        }

        double nextY = this.y - this.slideSpeed;
        BlockPos nextSupport = BlockSideRainSpawner.supportPos(this.x, nextY, this.z, this.face);
        boolean changedBlock = !nextSupport.equals(this.lastSupportPos);
        // Staying in the same block may always continue, while crossing into another block needs
        // the connected-continuation setting; either way the next block must be a target with open
        // air on this face.
        boolean canContinue = !changedBlock || config.blockSideRainContinueConnected;
        if (!canContinue || !BlockSideRainSpawner.isValidSurface(this.level, nextSupport, this.face, config)) {
            this.exitSurface(config, mode);
            return;
        }

        this.lastSupportPos = nextSupport;
        this.setPos(this.x, nextY, this.z);
        // yd mirrors the slide, but the position only changes through setPos, because this tick
        // never calls the superclass tick.
        this.yd = -this.slideSpeed;
        this.updateAlpha(mode.amount());
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // Interpolates the position by partialTick and makes it relative to the camera before
        // drawing a quad aligned to the wall.
        Vec3 cam = camera.position();
        double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
        double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
        double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
        float renderX = (float) (renderWorldX - cam.x());
        float renderY = (float) (renderWorldY - cam.y());
        float renderZ = (float) (renderWorldZ - cam.z());

        // The width ratio is packed into quadSize only for this draw, and the plain height is
        // restored right after, so the tick logic never sees the encoded value.
        float oldQuadSize = this.quadSize;
        this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, this.xScale);
        this.extractRotatedQuad(renderState, this.faceRotation(), renderX, renderY, renderZ, partialTick);
        this.quadSize = oldQuadSize;
    }

    /**
     * Always full brightness, ignoring block and sky light at the particle.
     */
    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            // Math.max keeps the count at zero if a level change reset it while this particle
            // lived, e.g. a reset to 0 followed by one removal gives 0, not -1.
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    static int activeCount() {
        return activeCount;
    }

    static void resetActiveCount() {
        activeCount = 0;
    }

    /**
     * With detaching enabled, active weather, and either light rain or a rain profile whose
     * rainType is 1, a custom rain particle starts 0.025 outside the face and this one disappears
     * at once; otherwise it fades out in place.
     */
    private void exitSurface(ExperimentalConfig config, BlockSideRainSpawner.WeatherMode mode) {
        if (config.blockSideRainDetachAtBottom && mode.active()
            && (this.lightRain || CustomRainSpawner.activeRainProfile(config, this.level).rainType == 1)) {
            double marker = this.lightRain ? 2.0 : 0.0;
            this.level.addParticle(
                BloomMod.CUSTOM_RAIN_PARTICLE,
                this.x + this.face.getStepX() * 0.025,
                this.y,
                this.z + this.face.getStepZ() * 0.025,
                marker,
                0.0,
                0.0
            );
            this.remove();
            return;
        }
        this.beginEnding();
    }

    private void beginEnding() {
        // Later calls keep the running endingTicks, so the fade never restarts.
        if (!this.ending) {
            this.ending = true;
            this.endingTicks = 0;
        }
    }

    /**
     * Alpha is baseAlpha times the weather amount times smoothed fade-in and fade-out, e.g. a
     * 2-tick fade-in at age 1 gives 0.5, and ending tick 2 of 5 gives 1 - smoothstep(0.4) = 0.648.
     */
    private void updateAlpha(double weatherAmount) {
        float fadeIn = this.fadeInTicks <= 0
            ? 1.0F
            : smoothstep(Mth.clamp((float) this.age / this.fadeInTicks, 0.0F, 1.0F));
        float fadeOut = this.ending
            ? 1.0F - smoothstep(Mth.clamp((float) this.endingTicks / this.fadeOutTicks, 0.0F, 1.0F))
            : 1.0F;
        this.setAlpha(Mth.clamp(this.baseAlpha * (float) Mth.clamp(weatherAmount, 0.0, 1.0) * fadeIn * fadeOut, 0.0F, 1.0F));
    }

    private Quaternionf faceRotation() {
        // Orient the quad flat against the wall: its normal points out of the face and
        // the texture's vertical axis follows world up.
        Vector3f normal = new Vector3f(this.face.getStepX(), 0.0F, this.face.getStepZ()).normalize();
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        // up cross normal gives the horizontal axis along the wall, e.g. (0,0,-1) for an east
        // face; the three vectors become the matrix columns for local x, y and z.
        Vector3f width = new Vector3f(up).cross(normal).normalize();
        return new Matrix3f(width, up, normal).getNormalizedRotation(new Quaternionf());
    }

    private static Direction decodeFace(double x, double z) {
        // The larger horizontal component picks the axis and its sign picks the side; ties,
        // including 0 and 0, go to X, so (0, 0) gives EAST.
        if (Math.abs(x) >= Math.abs(z)) {
            return x < 0.0 ? Direction.WEST : Direction.EAST;
        }
        return z < 0.0 ? Direction.NORTH : Direction.SOUTH;
    }

    private static float smoothstep(float value) {
        // Cubic ease 3v² - 2v³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both
        // ends.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Factory for the block-side rain type; its three velocity values carry the face X step, the
     * light-rain marker and the face Z step rather than motion.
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
            return new BlockSideRainParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}
