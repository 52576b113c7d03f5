/*
 * Runs each floating lava crust plate as a client particle: the constructor snaps it onto a lava
 * source surface, and each tick removes it or moves it across the surface. Movement comes from the
 * player wading through lava, from neighbouring plates pushing apart, and from friction, while the
 * plate also steps a sprite animation and fades in and out. Every live plate is kept in one static
 * list and counter. The spawner reads these for its cap and duplicate check, and each plate reads
 * them to push away from its neighbours. remove() takes a plate out of both exactly once.
 */
package com.quavolin.client.experimental.lavaplate;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.lavaparticles.LavaAtmosphereParticleRender;
import com.quavolin.client.experimental.render.ExperimentalLavaNoiseTint;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class LavaPlateParticle extends SingleQuadParticle {
    /**
     * Packed light value with block and sky light both at maximum, so plates glow the same
     * regardless of surrounding light.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Frame indices run 0..47 and are passed to SpriteSet.get with LAVA_CRUST_LAST_FRAME as the
     * maximum, so they spread evenly over however many sprites the set holds.
     */
    private static final int LAVA_CRUST_FRAME_COUNT = 48;
    private static final int LAVA_CRUST_LAST_FRAME = LAVA_CRUST_FRAME_COUNT - 1;
    private static final float LAVA_CRUST_FRAMES_PER_TICK = 0.8F;
    private static final float LAVA_CRUST_SIZE_SCALE = 1.12F;
    private static final float LAVA_FLOAT_OFFSET = 0.026F;
    private static final double SURFACE_PROBE_DEPTH = 0.09D;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Layer PLATE_LAYER = new Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lava_plate_particle"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/lava_pop_particle"))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build())
    );
    /**
     * Shared registry of plates that still count toward the cap, read by hasNearby,
     * applySeparation and the spawner; entries leave through remove() or are pruned lazily in
     * hasNearby.
     */
    private static final List<LavaPlateParticle> ACTIVE = new ArrayList<>();
    private static int activeCount;

    private final SpriteSet sprites;
    private final RandomSource plateRandom;
    private final String biomeId;
    private final float baseSize;
    private final float baseAlpha;
    private final float swayPhase;
    private final int animationPhase;
    /**
     * Guards remove() so the counter and list are decremented only once per plate, even if remove
     * is called again.
     */
    private boolean countedActive = true;
    private float spinMomentum;

    /**
     * Vertical speed is dropped (0.0 passed up), and base friction of 1.0 disables the parent's
     * damping so stepLavaMotion's own friction is the only one applied. Lifetime is 4800..7200
     * ticks. Size example: default 0.50 × 1.12 × 0.90..1.10 gives 0.504..0.616. Alpha starts at 0
     * and quadSize at 55% of base so the first updateVisuals call continues smoothly. If no
     * surface is found the spawn y is kept and the first tick removes the plate.
     */
    private LavaPlateParticle(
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
        super(level, x, y, z, xSpeed, 0.0D, zSpeed, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.sprites = sprites;
        this.plateRandom = random;
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.lifetime = 4800 + random.nextInt(2401);
        float configuredSize = (float) Mth.clamp(config == null ? 0.50D : config.lavaPlateSize, 0.08D, 1.5D);
        this.baseSize = configuredSize * LAVA_CRUST_SIZE_SCALE * (0.90F + random.nextFloat() * 0.20F);
        this.baseAlpha = (float) Mth.clamp(config == null ? 1.0D : config.lavaPlateOpacity, 0.0D, 1.0D);
        this.quadSize = this.baseSize * 0.55F;
        this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
        this.oRoll = this.roll;
        this.swayPhase = random.nextFloat() * (float) (Math.PI * 2.0D);
        this.animationPhase = random.nextInt(LAVA_CRUST_FRAME_COUNT);
        this.spinMomentum = 0.0F;
        this.setSprite(this.sprites.get(this.animationPhase, LAVA_CRUST_LAST_FRAME));
        // Biome is sampled once at spawn and later decides, through the config profile, whether
        // this plate may keep living.
        this.biomeId = biomeId(level, BlockPos.containing(x, y, z));
        LavaSurface surface = lavaSurfaceAt(this.x, this.y, this.z);
        if (surface != null) {
            this.y = surface.y();
        }
        applyLavaColor();
        this.setAlpha(0.0F);
        activeCount++;
        ACTIVE.add(this);
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.LAVA_PLATE_PARTICLE, Provider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    /**
     * Clears the list and counter but leaves each plate's countedActive flag set, so later
     * removals are clamped at zero in remove().
     */
    public static void resetActiveCount() {
        activeCount = 0;
        ACTIVE.clear();
    }

    /**
     * Walks backwards so removing stale entries by index does not skip the next element. The test
     * is horizontal distance within radius plus a vertical band of 0.35 blocks, matching the band
     * used in applySeparation.
     */
    public static boolean hasNearby(double x, double y, double z, double radius) {
        double radiusSqr = radius * radius;
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            LavaPlateParticle plate = ACTIVE.get(i);
            if (plate == null || !plate.isAlive() || !plate.countedActive) {
                ACTIVE.remove(i);
                continue;
            }
            double dx = plate.x - x;
            double dz = plate.z - z;
            if (Math.abs(plate.y - y) > 0.35D) {
                continue;
            }
            if (dx * dx + dz * dz <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved first so extract can interpolate between last tick
        // and this one.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // age++ sits last in the short-circuit chain, so age only advances while every enable
        // check passes; the plate dies when age reaches lifetime.
        if (config == null || !config.enabled || !config.lavaPlateEnabled || !config.resolvedLavaPlateProfile(this.biomeId).enabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            this.remove();
            return;
        }

        // Removal distance is the configured spawn range plus 8 blocks of slack (never under 8),
        // so plates spawned at the range edge are not removed at once.
        double maxDistance = Math.max(8.0D, config.lavaPlateSpawnRange + 8.0D);
        if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > maxDistance * maxDistance) {
            this.remove();
            return;
        }

        LavaSurface surface = lavaSurfaceAt(this.x, this.y, this.z);
        if (surface == null) {
            this.remove();
            return;
        }

        // Order matters: forces are added to xd/zd first, then stepLavaMotion applies them and
        // friction, and only then are sprite and fade updated for this tick's age.
        this.y = surface.y();
        applyPlayerPush(minecraft.player, config);
        applySeparation(config);
        stepLavaMotion(config);
        updateAnimationFrame();
        updateVisuals();
    }

    private void updateAnimationFrame() {
        // Advance the crust animation a little slower than one frame per tick.
        int elapsedFrames = Mth.floor((float) this.age * LAVA_CRUST_FRAMES_PER_TICK);
        // Example: animationPhase 45 at age 10 gives floor(8.0) = 8 elapsed frames, and
        // floorMod(53, 48) = 5, so the loop wraps.
        int frame = Math.floorMod(this.animationPhase + elapsedFrames, LAVA_CRUST_FRAME_COUNT);
        this.setSprite(this.sprites.get(frame, LAVA_CRUST_LAST_FRAME));
    }

    /**
     * Only a player inside lava pushes plates; the reach is a horizontal radius clamped to 0.2..4
     * blocks and a vertical gap of at most 1.6.
     */
    private void applyPlayerPush(LocalPlayer player, ExperimentalConfig config) {
        if (!player.isInLava()) {
            return;
        }

        double radius = Mth.clamp(config.lavaPlateReactionRadius, 0.2D, 4.0D);
        double dx = this.x - player.getX();
        double dz = this.z - player.getZ();
        double distanceSqr = dx * dx + dz * dz;
        if (distanceSqr > radius * radius || Math.abs(player.getY() - this.y) > 1.6D) {
            return;
        }

        // The tiny floor keeps distance at least 0.001, so a plate directly under the player never
        // divides by zero.
        double distance = Math.sqrt(Math.max(0.000001D, distanceSqr));
        double closeness = 1.0D - Mth.clamp(distance / radius, 0.0D, 1.0D);
        Vec3 delta = player.getDeltaMovement();
        double horizontalSpeed = Math.sqrt(delta.x * delta.x + delta.z * delta.z);

        // Push away from the player, blended with the direction the player is moving.
        double xPush = dx / distance;
        double zPush = dz / distance;
        // When the player is moving, the away direction is weighted 0.45 against the unit movement
        // direction and renormalised, so plates are mostly swept along the player's heading.
        if (horizontalSpeed > 0.0001D) {
            xPush = xPush * 0.45D + delta.x / horizontalSpeed;
            zPush = zPush * 0.45D + delta.z / horizontalSpeed;
            double pushLength = Math.sqrt(xPush * xPush + zPush * zPush);
            if (pushLength > 0.0001D) {
                xPush /= pushLength;
                zPush /= pushLength;
            }
        }

        // Example: push strength 0.04, closeness 0.5 and player speed 0.1 give 0.04 × 0.5 × (0.35
        // + 0.5) = 0.017 added along the push direction. A standing player still pushes at 35%.
        double strength = Mth.clamp(config.lavaPlatePushStrength, 0.0D, 0.08D)
            * closeness
            * (0.35D + Math.min(1.0D, horizontalSpeed * 5.0D));
        this.xd += xPush * strength;
        this.zd += zPush * strength;
        // A random spin impulse proportional to the push makes struck plates rotate;
        // stepLavaMotion decays it.
        this.spinMomentum += (this.plateRandom.nextFloat() - 0.5F) * (float) strength * 0.8F;
        capVelocity();
    }

    /**
     * Each plate only moves itself away from others, but every plate runs this in its own tick, so
     * pairs separate symmetrically. The force falls off linearly from the full strength at contact
     * to zero at the radius.
     */
    private void applySeparation(ExperimentalConfig config) {
        double radius = Mth.clamp(config.lavaPlateSeparationRadius, 0.05D, 2.0D);
        double strength = Mth.clamp(config.lavaPlateSeparationStrength, 0.0D, 0.08D);
        if (radius <= 0.0D || strength <= 0.0D) {
            return;
        }

        double radiusSqr = radius * radius;
        for (LavaPlateParticle other : ACTIVE) {
            if (other == null || other == this || !other.isAlive() || Math.abs(other.y - this.y) > 0.35D) {
                continue;
            }
            double dx = this.x - other.x;
            double dz = this.z - other.z;
            double distanceSqr = dx * dx + dz * dz;
            // Plates at nearly the same point are skipped because they have no usable direction to
            // push along.
            if (distanceSqr <= 0.000001D || distanceSqr > radiusSqr) {
                continue;
            }

            double distance = Math.sqrt(distanceSqr);
            double overlap = 1.0D - Mth.clamp(distance / radius, 0.0D, 1.0D);
            this.xd += (dx / distance) * strength * overlap;
            this.zd += (dz / distance) * strength * overlap;
        }
        capVelocity();
    }

    /**
     * Three fallbacks are tried in turn: the full step; if there is no lava ahead, a reversed step
     * at 18% (xd 0.02 becomes -0.0036); then staying in place. The plate is removed only if even
     * its current cell has no surface.
     */
    private void stepLavaMotion(ExperimentalConfig config) {
        double nextX = this.x + this.xd;
        double nextZ = this.z + this.zd;
        LavaSurface next = lavaSurfaceAt(nextX, this.y, nextZ);
        if (next == null) {
            // No lava ahead: bounce back with strong damping.
            this.xd *= -0.18D;
            this.zd *= -0.18D;
            nextX = this.x + this.xd;
            nextZ = this.z + this.zd;
            next = lavaSurfaceAt(nextX, this.y, nextZ);
        }
        if (next == null) {
            nextX = this.x;
            nextZ = this.z;
            next = lavaSurfaceAt(this.x, this.y, this.z);
        }
        if (next == null) {
            this.remove();
            return;
        }

        this.setPos(nextX, next.y(), nextZ);
        // Friction is clamped to 0.80..0.999 per tick. Components below 0.00015 snap to zero so
        // plates settle instead of creeping forever.
        double friction = Mth.clamp(config.lavaPlateWaterFriction, 0.80D, 0.999D);
        this.xd *= friction;
        this.zd *= friction;
        if (Math.abs(this.xd) < 0.00015D) {
            this.xd = 0.0D;
        }
        if (Math.abs(this.zd) < 0.00015D) {
            this.zd = 0.0D;
        }
        this.roll += this.spinMomentum;
        // Spin loses 12% per tick, so a push impulse fades out over a few dozen ticks.
        this.spinMomentum *= 0.88F;
    }

    private LavaSurface lavaSurfaceAt(double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // The float height puts y just above the lava block, and subtracting the probe depth lands
        // the floor back inside that block. The loop then checks one block above it down to two
        // below, four blocks in all, so small level changes between cells can still be followed.
        int startY = Mth.floor(y - SURFACE_PROBE_DEPTH);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Only lava sources with an open, non-lava block directly above count as a surface.
        for (int checkY = startY + 1; checkY >= startY - 2; checkY--) {
            pos.set(blockX, checkY, blockZ);
            BlockState state = this.level.getBlockState(pos);
            if (!state.getFluidState().is(FluidTags.LAVA) || !state.getFluidState().isSource()) {
                continue;
            }

            BlockState above = this.level.getBlockState(pos.above());
            if (above.getFluidState().is(FluidTags.LAVA) || !isOpenAbove(above)) {
                continue;
            }

            // The surface height is the block y plus the fluid's reported height plus the float
            // offset, the same formula the spawner uses, so spawn height and tracked height agree.
            return new LavaSurface(checkY + state.getFluidState().getHeight(this.level, pos) + LAVA_FLOAT_OFFSET);
        }
        return null;
    }

    private void updateVisuals() {
        // The fade rises over the first 18 ticks and falls over the last 80, and the smaller of
        // the two drives both size (55% to 100% of base) and alpha. Example: at age 9, t = 0.5
        // gives smoothstep 0.5, so the size is 0.775 × base.
        float fadeIn = smoothstep(0.0F, 18.0F, this.age);
        float fadeOut = smoothstep(0.0F, 80.0F, this.lifetime - this.age);
        float fade = Math.min(fadeIn, fadeOut);
        this.quadSize = this.baseSize * Mth.lerp(fade, 0.55F, 1.0F);
        this.setAlpha(this.baseAlpha * fade);
    }

    private void applyLavaColor() {
        BlockPos pos = BlockPos.containing(this.x, this.y - 0.05D, this.z);
        // The tint is sampled just below the plate's position, once at construction. The returned
        // int is unpacked as 0xRRGGBB; any higher byte is ignored.
        int color = ExperimentalLavaNoiseTint.biomeLavaColorAt(this.level, pos, this.x, this.z);
        this.setColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // With no config, the sway amount is 0, so the plate lies flat with only its roll.
        float amount = (float) Mth.clamp(config == null ? 0.0D : config.lavaPlateSwayAmount, 0.0D, 0.35D);
        float speed = (float) Mth.clamp(config == null ? 0.008D : config.lavaPlateSwaySpeed, 0.001D, 0.05D);
        float time = this.age + partialTick;
        float sway = Mth.sin(time * speed + this.swayPhase) * amount;

        // The quarter turn about X lays the quad flat on the lava. The interpolated roll then
        // spins it about its own normal, and the two small sine and cosine tilts give a slow bob.
        // Position is interpolated and made camera-relative, as the quad extraction expects.
        Quaternionf rotation = new Quaternionf().rotationX(Mth.HALF_PI);
        rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
        rotation.rotateX(sway * 0.45F);
        rotation.rotateY(Mth.cos(time * speed * 0.83F + this.swayPhase) * amount * 0.30F);

        Vec3 cameraPos = camera.position();
        float renderX = (float) (Mth.lerp(partialTick, this.xo, this.x) - cameraPos.x());
        float renderY = (float) (Mth.lerp(partialTick, this.yo, this.y) - cameraPos.y());
        float renderZ = (float) (Mth.lerp(partialTick, this.zo, this.z) - cameraPos.z());
        this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);
    }

    /**
     * Rendering goes through the shared layer from LavaAtmosphereParticleRender.
     */
    @Override
    public Layer getLayer() {
        return LavaAtmosphereParticleRender.layer();
    }

    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            // Clamped at zero because resetActiveCount may already have zeroed the counter while
            // this plate was alive.
            activeCount = Math.max(0, activeCount - 1);
            ACTIVE.remove(this);
        }
        super.remove();
    }

    /**
     * Limits horizontal speed to 0.045 blocks per tick while keeping direction; for example xd
     * 0.06, zd 0 becomes 0.045.
     */
    private void capVelocity() {
        double speed = Math.sqrt(this.xd * this.xd + this.zd * this.zd);
        if (speed > 0.045D) {
            this.xd *= 0.045D / speed;
            this.zd *= 0.045D / speed;
        }
    }

    /**
     * Open means no fluid at all and either air or a replaceable block, so a plate is never placed
     * under a solid block or a different fluid.
     */
    private static boolean isOpenAbove(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    private static String biomeId(ClientLevel level, BlockPos pos) {
        // Falls back to an empty string when the biome holder has no registry key.
        return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Cubic Hermite ease: 0 at or below edge0, 1 at or above edge1, with zero slope at both ends.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Holds the sprite set handed over by the Fabric registry through Provider::new and passes it
     * to every plate it creates.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            RandomSource random
        ) {
            return new LavaPlateParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, random);
        }
    }

    private record LavaSurface(double y) {
    }
}
