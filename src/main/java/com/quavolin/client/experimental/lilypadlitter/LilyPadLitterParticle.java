/*
 * Simulates a lily pad floating on water, drifting under player contact, wind waves and mutual
 * spacing, and draws it as a flat horizontal quad in its own registered render layer. Every
 * instance built through Provider is snapped to the water surface and added to the static ACTIVE
 * list and counter; hasNearby, countInColumn and applyPadSeparation read that shared list, and
 * remove() withdraws from it once. Each tick first removes the pad if the config, player distance
 * or water check fails, then adds push, wind and separation forces to xd/zd, moves it with
 * stepWaterMotion and refreshes fade, size and colour. extract briefly darkens the colour by
 * canopy shade and caches the light for that draw, restoring both in a finally block.
 */
package com.quavolin.client.experimental.lilypadlitter;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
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
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class LilyPadLitterParticle extends SingleQuadParticle {
    /**
     * Registered with ParticleLayerDrawOrder in the static block; drawPriority() reads the value
     * back from that registry rather than from this constant.
     */
    private static final int DRAW_PRIORITY = 40;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    /**
     * Alpha-blended layer with culling off, so the same quad can be seen from above and from below
     * the water.
     */
    private static final Layer LILY_PAD_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lily_pad_litter_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build()));

    static {
        // Static initialisers run in textual order, so LILY_PAD_LAYER is already built when it is
        // registered here.
        ParticleLayerDrawOrder.register(LILY_PAD_LAYER, DRAW_PRIORITY, true);
    }
    /**
     * Added to the fluid height in waterSurfaceAt, so the stored y sits slightly above the water;
     * extract and applyPlayerPush subtract it to recover the real surface.
     */
    private static final float WATER_FLOAT_OFFSET = 0.032F;
    /**
     * How far below the real surface the extra underside quad is drawn when the camera is
     * underwater.
     */
    private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
    /**
     * The camera must be at least this far below the surface before the underside quad is drawn.
     */
    private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.020F;
    private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.25;
    /**
     * Subtracted from y before the downward scan, so the float offset does not start the scan one
     * block too high.
     */
    private static final double SURFACE_PROBE_DEPTH = 0.08;
    private static final double PLAYER_LEVEL_TOLERANCE = 0.90;
    /**
     * RGB rows; randomTint picks one row per pad and scales it by a random brightness.
     */
    private static final float[][] COLOR_VARIATIONS = {
            {0.96F, 0.94F, 0.84F},
            {0.88F, 0.96F, 0.86F},
            {0.98F, 0.90F, 0.76F},
            {0.84F, 0.91F, 0.88F},
            {0.91F, 0.88F, 0.72F}
    };

    /**
     * Shared by all pads; the constructor adds to it, remove() takes a pad out, and the query
     * methods prune dead or uncounted entries as they pass them.
     */
    private static final List<LilyPadLitterParticle> ACTIVE = new ArrayList<>();
    /**
     * Increased in the constructor and decreased in remove(), never below zero.
     */
    private static int activeCount;

    private final RandomSource lilyRandom;
    private final String biomeId;
    private final float baseSize;
    private final float baseAlpha;
    private final float tintRed;
    private final float tintGreen;
    private final float tintBlue;
    /**
     * True until the first remove(), so the counter drops only once and the queries ignore pads
     * already removed.
     */
    private boolean countedActive = true;
    /**
     * Added to roll each motion step and decayed by 0.965, so kicks from pushes fade into a slow
     * spin.
     */
    private float spinMomentum;
    /**
     * -1 means no cached value; extract sets it only for the length of one draw so getLightCoords
     * returns the light already used for shading.
     */
    private int renderPackedLight = -1;

    private LilyPadLitterParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            SpriteSet sprites,
            RandomSource random
    ) {
        // Only the first sprite of the set is used.
        super(level, x, y, z, xd, yd, zd, sprites.first());
        // The config may be null here; randomSize falls back to 0.25 in that case.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.lilyRandom = random;
        // Physics is off because the pad takes its y from the water surface each tick rather than
        // from collisions.
        this.hasPhysics = false;
        this.friction = 1.0F;
        // With the maximum lifetime, the pad ends only through remove(), and updateVisuals'
        // fade-out stays at 1.
        this.lifetime = Integer.MAX_VALUE;
        this.baseSize = randomSize(config, random);
        this.baseAlpha = 0.92F + random.nextFloat() * 0.08F;
        float[] tint = randomTint(random);
        this.tintRed = tint[0];
        this.tintGreen = tint[1];
        this.tintBlue = tint[2];
        // Starts at 55% of its size; updateVisuals grows it to full size as it fades in.
        this.quadSize = this.baseSize * 0.55F;
        this.roll = random.nextFloat() * ((float) Math.PI * 2.0F);
        this.oRoll = this.roll;
        // Initial spin lies in [-0.005, 0.005) radians per tick.
        this.spinMomentum = randomCentered(random, 0.010F);
        this.xd = xd;
        // Vertical speed is dropped because y is set from the water every tick.
        this.yd = 0.0;
        this.zd = zd;
        // The biome is read once at the spawn point; tick keeps using this profile even after the
        // pad drifts into another biome.
        this.biomeId = biomeId(level, BlockPos.containing(x, y, z));

        // If no surface is found, y stays as given and the first tick removes the pad when its
        // probe also fails.
        WaterSurface surface = waterSurfaceAt(this.x, this.y, this.z);
        if (surface != null) {
            this.y = surface.y();
        }

        // Invisible at first; updateVisuals fades alpha in from the first tick.
        this.setAlpha(0.0F);
            activeCount++;
            ACTIVE.add(this);
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.LILY_PAD_LITTER_PARTICLE, Provider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    /**
     * Clears the list and counter without removing any pads; pads still alive later call remove(),
     * and the Math.max there keeps the counter at zero.
     */
    public static void resetActiveCount() {
        activeCount = 0;
        ACTIVE.clear();
    }

    /**
     * Walks backwards so removing entry i does not skip the next one. Example: radius 0.5 and a
     * pad 0.3/0.4 away gives 0.25 <= 0.25, so true, provided it is within 0.35 vertically.
     */
    public static boolean hasNearby(double x, double y, double z, double radius) {
        double radiusSqr = radius * radius;
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            LilyPadLitterParticle particle = ACTIVE.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(i);
                continue;
            }
            if (Math.abs(particle.y - y) > 0.35) {
                continue;
            }
            double dx = particle.x - x;
            double dz = particle.z - z;
            if (dx * dx + dz * dz <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts live pads whose floored x and z equal the given block column and whose y is within
     * 0.85 of the given height, pruning dead entries on the way.
     */
    public static int countInColumn(int blockX, int blockZ, double y) {
        int count = 0;
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            LilyPadLitterParticle particle = ACTIVE.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(i);
                continue;
            }
            if (Mth.floor(particle.x) == blockX
                    && Mth.floor(particle.z) == blockZ
                    && Math.abs(particle.y - y) <= 0.85) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved before any early return, so extract interpolates
        // from the last tick's values.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The pad is dropped as soon as the master switch, the litter switch or its spawn biome's
        // profile is off.
        if (config == null || !config.enabled || !config.lilyPadLitterEnabled || !config.resolvedLilyPadLitterProfile(this.biomeId).enabled) {
            this.remove();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            this.remove();
            return;
        }

        // Limit is the spawn range plus 8, at least 8; for a range of 24 the pad is removed beyond
        // 32 blocks (1024 squared).
        double maxDistance = Math.max(8.0, config.lilyPadLitterSpawnRange + 8.0);
        if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > maxDistance * maxDistance) {
            this.remove();
            return;
        }

        // The surface is probed again from the current y, so the pad follows rising or falling
        // water and is removed when the water is gone.
        WaterSurface currentSurface = waterSurfaceAt(this.x, this.y, this.z);
        if (currentSurface == null) {
            this.remove();
            return;
        }
        this.y = currentSurface.y();

        // Forces accumulate into xd/zd first, each capped at 0.15; stepWaterMotion then moves the
        // pad and applies friction, and updateVisuals runs last.
        applyPlayerPush(minecraft.player, config);
        applyWindWave(minecraft.player, config);
        applyPadSeparation(config);
        stepWaterMotion(config);
        updateVisuals();
    }

    @Override
    public Layer getLayer() {
        return LILY_PAD_LAYER;
    }

    public static boolean isLilyPadRenderLayer(Layer layer) {
        return layer == LILY_PAD_LAYER;
    }

    public static int drawPriority() {
        return ParticleLayerDrawOrder.priority(LILY_PAD_LAYER);
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // Read while renderPackedLight is still -1, so this is a fresh level lookup.
        int packedLight = this.getLightCoords(partialTick);
        // The shade factor scales the colour for this draw only; restoring it in finally stops it
        // compounding across several frames between ticks.
        double canopyShadeMultiplier = ExperimentalCanopyShadeTint.multiplier(packedLight);
        float oldRed = this.rCol;
        float oldGreen = this.gCol;
        float oldBlue = this.bCol;
        this.renderPackedLight = packedLight;
        this.rCol *= (float) canopyShadeMultiplier;
        this.gCol *= (float) canopyShadeMultiplier;
        this.bCol *= (float) canopyShadeMultiplier;
        try {
            // rotationX(π/2) lays the quad flat on the water, then the interpolated roll turns it
            // about the vertical.
            Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0));
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));

            Vec3 cameraPos = camera.position();
            double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
            double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
            double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
            // Positions are made relative to the camera before they go into the render state.
            float renderX = (float) (renderWorldX - cameraPos.x());
            float renderY = (float) (renderWorldY - cameraPos.y());
            float renderZ = (float) (renderWorldZ - cameraPos.z());
            this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);

            // When the camera is below the water surface, also draw the pad just under it.
            double waterSurfaceY = renderWorldY - WATER_FLOAT_OFFSET;
            // Example: water at 63.9 gives stored y 63.932; a camera below 63.88 adds a second
            // quad at 63.882 using its own copy of the rotation.
            if (cameraPos.y() < waterSurfaceY - WATER_UNDERSIDE_CAMERA_MARGIN) {
                float undersideY = (float) (waterSurfaceY - WATER_UNDERSIDE_RENDER_DEPTH - cameraPos.y());
                this.extractRotatedQuad(renderState, new Quaternionf(rotation), renderX, undersideY, renderZ, partialTick);
            }
        } finally {
            this.rCol = oldRed;
            this.gCol = oldGreen;
            this.bCol = oldBlue;
            // Resetting to -1 makes getLightCoords query the level again outside extract.
            this.renderPackedLight = -1;
        }
    }

    @Override
    public int getLightCoords(float partialTick) {
        if (this.renderPackedLight >= 0) {
            return this.renderPackedLight;
        }
        // Light is sampled 0.15 above the pad so the block of the water surface is not the only
        // source.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.15, this.z));
    }

    @Override
    public void remove() {
        // The flag makes repeated remove() calls leave the counter and list unchanged.
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
            ACTIVE.remove(this);
        }
        super.remove();
    }

    private void applyPlayerPush(LocalPlayer player, ExperimentalConfig config) {
        // The real water level, without the float offset, is what the contact check compares the
        // player against.
        double surfaceY = y - WATER_FLOAT_OFFSET;
        double radius = Mth.clamp(config.lilyPadLitterReactionRadius, 0.2, 4.0);
        InteractiveContactBody.Contact contact = InteractiveContactBody.closestContact(
                player,
                config,
                this.x,
                this.z,
                surfaceY,
                PLAYER_LEVEL_TOLERANCE,
                radius,
                WATER_REACTION_RADIUS_MULTIPLIER,
                true,
                0.62
        );
        if (contact == null) {
            return;
        }

        double dx = contact.dx();
        double dz = contact.dz();
        double distance = contact.distance();
        Vec3 movement = contact.movement();
        double moveX = movement.x();
        double moveZ = movement.z();
        double moveSpeed = contact.moveSpeed();
        // Turns the contact offset into a unit direction before any blend with the player's
        // motion.
        double directionX = dx / distance;
        double directionZ = dz / distance;
        // Blends 0.58 of the offset direction with the unit movement direction and renormalises.
        // Example: offset (1,0), movement (0,1) gives (0.58,1), length ≈1.156, so about
        // (0.50,0.87).
        if (moveSpeed > 0.0001) {
            directionX = directionX * 0.58 + moveX / moveSpeed;
            directionZ = directionZ * 0.58 + moveZ / moveSpeed;
            double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (directionLength > 0.0001) {
                directionX /= directionLength;
                directionZ /= directionLength;
            }
        }

        double proximity = contact.proximity();
        // Example: push strength 0.1, proximity 1, moveSpeed 0.1 gives 0.1×1.25 = 0.125, or about
        // 0.169 when the contact is in water.
        double strength = Mth.clamp(config.lilyPadLitterPushStrength, 0.0, 0.22)
                * proximity
                * (0.55 + Math.min(1.4, moveSpeed * 7.0))
                * (contact.waterInteraction() ? 1.35 : 1.0)
                * contact.pushMultiplier();
        this.xd += directionX * strength;
        this.zd += directionZ * strength;
        // Stronger pushes add a larger random spin kick, up to ±2.25× strength.
        this.spinMomentum += randomCentered(this.lilyRandom, (float) (strength * 4.5));
        capHorizontalVelocity();
    }

    private void applyWindWave(LocalPlayer player, ExperimentalConfig config) {
        InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
        if (wave == null) {
            return;
        }

        // Wind uses the same clamped push strength, scaled by the wave's strength and 0.58.
        double strength = Mth.clamp(config.lilyPadLitterPushStrength, 0.0, 0.22) * wave.strength() * 0.58;
        this.xd += wave.directionX() * strength;
        this.zd += wave.directionZ() * strength;
        this.spinMomentum += randomCentered(this.lilyRandom, (float) (strength * 2.8));
        capHorizontalVelocity();
    }

    private void applyPadSeparation(ExperimentalConfig config) {
        // Both settings are clamped, so zero strength disables separation.
        double radius = Mth.clamp(config.lilyPadLitterSeparationRadius, 0.05, 2.0);
        double strength = Mth.clamp(config.lilyPadLitterSeparationStrength, 0.0, 0.16);
        if (radius <= 0.0 || strength <= 0.0) {
            return;
        }

        double radiusSqr = radius * radius;
        // Only this pad's velocity changes; each neighbour pushes itself away on its own tick.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            LilyPadLitterParticle other = ACTIVE.get(i);
            if (other == null || other == this || !other.isAlive() || !other.countedActive) {
                continue;
            }
            if (Math.abs(other.y - this.y) > 0.35) {
                continue;
            }

            double dx = this.x - other.x;
            double dz = this.z - other.z;
            double distanceSqr = dx * dx + dz * dz;
            if (distanceSqr > radiusSqr) {
                continue;
            }

            // Pads on the same spot get a pseudo-random push direction.
            if (distanceSqr < 1.0E-6) {
                // The angle mixes identity hash and age so that coincident pads get differing
                // directions; the distance is then treated as 1.
                double angle = (System.identityHashCode(this) * 1.0E-6 + this.age * 0.31) % (Math.PI * 2.0);
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                distanceSqr = 1.0;
            }

            double distance = Math.sqrt(distanceSqr);
            // Example: radius 0.5 and distance 0.25 give overlap 0.5, so push = strength×0.5×0.95;
            // with strength 0.1 that is 0.0475.
            double overlap = 1.0 - Mth.clamp(distance / radius, 0.0, 1.0);
            double push = strength * overlap * (0.45 + overlap);
            this.xd += dx / distance * push;
            this.zd += dz / distance * push;
            this.spinMomentum += randomCentered(this.lilyRandom, (float) (push * 1.5));
        }

        capHorizontalVelocity();
    }

    private void stepWaterMotion(ExperimentalConfig config) {
        // Tries the full step first; if the target has no surface, velocity is reversed and cut to
        // 28%; if that also fails, the pad stays where it is.
        double nextX = this.x + this.xd;
        double nextZ = this.z + this.zd;
        WaterSurface nextSurface = waterSurfaceAt(nextX, this.y, nextZ);
        if (nextSurface == null) {
            this.xd *= -0.28;
            this.zd *= -0.28;
            nextX = this.x + this.xd;
            nextZ = this.z + this.zd;
            nextSurface = waterSurfaceAt(nextX, this.y, nextZ);
            if (nextSurface == null) {
                nextX = this.x;
                nextZ = this.z;
                nextSurface = waterSurfaceAt(this.x, this.y, this.z);
            }
        }
        // Even the current spot has no surface, so the pad is removed.
        if (nextSurface == null) {
            this.remove();
            return;
        }

        this.setPos(nextX, nextSurface.y(), nextZ);

        // Friction is clamped to 0.80–0.999; components below 0.00045 are zeroed so slow drift
        // settles.
        double friction = Mth.clamp(config.lilyPadLitterWaterFriction, 0.80, 0.999);
        this.xd *= friction;
        this.zd *= friction;
        if (Math.abs(this.xd) < 0.00045) {
            this.xd = 0.0;
        }
        if (Math.abs(this.zd) < 0.00045) {
            this.zd = 0.0;
        }

        // Sliding motion adds extra spin, while stored spin loses 3.5% per tick.
        float movementSpin = (float) ((this.xd - this.zd) * 0.16);
        this.roll += this.spinMomentum + movementSpin;
        this.spinMomentum *= 0.965F;
    }

    private WaterSurface waterSurfaceAt(double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // Example: y = 63.932 gives startY 63, so blocks 64, 63, 62 and 61 are checked from top to
        // bottom, skipping those outside the world's height.
        int startY = Mth.floor(y - SURFACE_PROBE_DEPTH);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY + 1, blockZ);
        for (int checkY = startY + 1; checkY >= startY - 2; checkY--) {
            if (checkY < this.level.getMinY() || checkY >= this.level.getMaxY()) {
                continue;
            }
            mutable.set(blockX, checkY, blockZ);
            BlockState state = this.level.getBlockState(mutable);
            if (!isWater(state)) {
                continue;
            }
            BlockState above = this.level.getBlockState(mutable.above());
            // The first water block whose neighbour above holds no fluid and is air or replaceable
            // is taken as the surface.
            if (isWater(above) || !isOpenAboveWater(above)) {
                continue;
            }
            // Surface height is block y plus fluid height plus the float offset.
            return new WaterSurface(mutable.getY() + state.getFluidState().getHeight(this.level, mutable) + WATER_FLOAT_OFFSET);
        }
        return null;
    }

    private void updateVisuals() {
        // Example: at age 11, t = 0.5 and smoothstep gives 0.5, so size is baseSize×0.775 and
        // alpha is half of baseAlpha.
        float fadeIn = smoothstep(0.0F, 22.0F, this.age);
        float fadeOut = smoothstep(0.0F, 90.0F, this.lifetime - this.age);
        float fade = Math.min(fadeIn, fadeOut);
        this.quadSize = this.baseSize * Mth.lerp(fade, 0.55F, 1.0F);
        // The tint is set again each tick, so colour always starts from the pad's own tint.
        this.setColor(this.tintRed, this.tintGreen, this.tintBlue);
        this.setAlpha(this.baseAlpha * fade);
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isOpenAboveWater(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    private static String biomeId(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            // An empty string is returned when level or pos is null or the biome has no key.
            return "";
        }
        return level.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
    }

    /**
     * Configured size is clamped to 0.08–1.5 and scaled by 0.92–1.08; for example 0.25 gives
     * 0.23–0.27.
     */
    private static float randomSize(ExperimentalConfig config, RandomSource random) {
        float base = config == null ? 0.25F : (float) config.lilyPadLitterSize;
        return Mth.clamp(base, 0.08F, 1.50F) * (0.92F + random.nextFloat() * 0.16F);
    }

    private static float[] randomTint(RandomSource random) {
        float[] palette = COLOR_VARIATIONS[random.nextInt(COLOR_VARIATIONS.length)];
        // Brightness lies in 0.92–1.06 and each channel gets ±0.0125 jitter before the per-channel
        // clamp.
        float brightness = 0.92F + random.nextFloat() * 0.14F;
        return new float[]{
                Mth.clamp(palette[0] * brightness + randomCentered(random, 0.025F), 0.70F, 1.0F),
                Mth.clamp(palette[1] * brightness + randomCentered(random, 0.025F), 0.72F, 1.0F),
                Mth.clamp(palette[2] * brightness + randomCentered(random, 0.025F), 0.62F, 1.0F)
        };
    }

    /**
     * Returns a value in [-amount/2, amount/2).
     */
    private static float randomCentered(RandomSource random, float amount) {
        return (random.nextFloat() - 0.5F) * amount;
    }

    /**
     * Scales the whole vector so its direction is kept; example (0.3,0.4) has speed 0.5, scale
     * 0.3, giving (0.09,0.12).
     */
    private void capHorizontalVelocity() {
        double speed = Math.sqrt(this.xd * this.xd + this.zd * this.zd);
        double cap = 0.15;
        if (speed > cap) {
            double scale = cap / speed;
            this.xd *= scale;
            this.zd *= scale;
        }
    }

    /**
     * Cubic Hermite ease of the clamped ratio: 0 at edge0, 1 at edge1, 0.5 halfway.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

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
            return new LilyPadLitterParticle(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }

    /**
     * The y includes WATER_FLOAT_OFFSET, so it can be assigned to the particle's y directly.
     */
    private record WaterSurface(double y) {
    }
}
