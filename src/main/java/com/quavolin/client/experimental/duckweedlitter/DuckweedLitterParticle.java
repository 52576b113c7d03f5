/*
 * Client-side particle for a tiny leaf that floats on water and drifts when the player or a wind
 * wave disturbs it. The constructor snaps the particle to the water surface and adds it to a
 * static registry shared by every instance. Each tick it first runs removal checks: config
 * disabled, no player, out of range, or no surface. If it survives, it re-snaps to the surface,
 * adds player and wind impulses, moves with friction and updates fade and tint. Spawning code can
 * read the shared registry through the static queries, which also prune dead entries. Rendering
 * emits a shade-tinted flat quad, plus a second quad under the surface when the camera is below
 * the water.
 */
package com.quavolin.client.experimental.duckweedlitter;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.awt.Color;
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
import net.minecraft.client.renderer.BiomeColors;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Lifetime is effectively unbounded, so a particle ends only through the checks in tick, a failed
 * surface lookup in stepWaterMotion, or resetActiveCount and external removal.
 */
public final class DuckweedLitterParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Translucent layer on the particle atlas with a soft-alpha fragment shader, alpha blending
     * and culling disabled, so the flat quad stays visible from above and below.
     */
    private static final SingleQuadParticle.Layer DUCKWEED_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/duckweed_litter_particle"))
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
     * Added on top of the fluid height so the quad sits just above the water; extract and
     * applyPlayerPush subtract it again to recover the true surface height.
     */
    private static final float WATER_FLOAT_OFFSET = 0.033F;
    private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.016F;
    /**
     * The camera must be at least this far below the surface before the underside quad is drawn,
     * which avoids drawing it when the camera is level with the water.
     */
    private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.02F;
    private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.25;
    private static final double SURFACE_PROBE_DEPTH = 0.08;
    private static final double PLAYER_LEVEL_TOLERANCE = 0.9;
    private static final float WET_RED_MULTIPLIER = 0.78F;
    private static final float WET_GREEN_MULTIPLIER = 0.84F;
    private static final float WET_BLUE_MULTIPLIER = 0.76F;
    /**
     * Registry of live particles used by hasNearby and countInColumn; entries leave it through
     * remove or lazy pruning in those queries.
     */
    private static final List<DuckweedLitterParticle> ACTIVE = new ArrayList<>();
    /**
     * Kept separately from the registry size: it is decremented once per particle in remove and
     * clamped at zero.
     */
    private static int activeCount;

    private final RandomSource duckweedRandom;
    private final String biomeId;
    private final float baseSize;
    private final float baseAlpha;
    private final float saturationVariation;
    private final float brightnessVariation;
    private float baseRed;
    private float baseGreen;
    private float baseBlue;
    /**
     * Starts at a sentinel so the first refreshBiomeTint call in the constructor computes the tint
     * unless the config version equals that sentinel.
     */
    private long colorConfigVersion = Long.MIN_VALUE;
    /**
     * Guards remove so the counter and the registry are updated only once even if remove runs
     * repeatedly.
     */
    private boolean countedActive = true;
    private float spinMomentum;
    /**
     * Negative means no cached value; extract fills it only while emitting quads.
     */
    private int renderPackedLight = -1;

    private DuckweedLitterParticle(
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
        this.duckweedRandom = random;
        // Tick is fully overridden without calling the superclass, so movement comes only from
        // stepWaterMotion. A lifetime of Integer.MAX_VALUE keeps lifetime minus age huge, so
        // fadeOut stays at 1.
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.lifetime = Integer.MAX_VALUE;
        this.baseSize = randomSize(config, random);
        // Alpha ranges from 0.74 to 0.96, saturation factor from 0.9 to 1.1, and brightness factor
        // from 0.78 to 1.12, so neighbouring leaves differ slightly.
        this.baseAlpha = 0.74F + random.nextFloat() * 0.22F;
        this.saturationVariation = 0.9F + random.nextFloat() * 0.2F;
        this.brightnessVariation = 0.78F + random.nextFloat() * 0.34F;
        // Provisional size only; updateVisuals overwrites it on every tick.
        this.quadSize = this.baseSize * 0.65F;
        this.roll = random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
        // Initial spin is between -0.003 and 0.003 radians per tick.
        this.spinMomentum = randomCentered(random, 0.006F);
        this.xd = velocityX;
        // Vertical speed is discarded because y always comes from the water surface.
        this.yd = 0.0;
        this.zd = velocityZ;
        // The biome is captured once at spawn and used as the key for the per-biome profile check
        // in tick.
        this.biomeId = biomeId(level, BlockPos.containing(x, y, z));
        this.refreshBiomeTint(config);
        // If no surface is found, y is left as given and the first tick removes the particle.
        WaterSurface surface = this.waterSurfaceAt(this.x, this.y, this.z);
        if (surface != null) {
            this.y = surface.y();
        }
        // The particle starts invisible until updateVisuals fades it in.
        this.setAlpha(0.0F);
        activeCount++;
        ACTIVE.add(this);
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(
            BloomMod.DUCKWEED_LITTER_PARTICLE,
            Provider::new
        );
    }

    public static int activeCount() {
        return activeCount;
    }

    /**
     * Clears tracking without removing particles. Particles still alive keep countedActive, so
     * their later remove still decrements the counter, clamped at zero.
     */
    public static void resetActiveCount() {
        activeCount = 0;
        ACTIVE.clear();
    }

    /**
     * Iterates backwards so removing dead entries does not skip elements. A match needs a vertical
     * gap of at most 0.25 and a horizontal distance within radius. For example, radius 0.5 and an
     * offset of (0.3, 0.3) gives 0.18 <= 0.25, so it returns true.
     */
    public static boolean hasNearby(double x, double y, double z, double radius) {
        double radiusSqr = radius * radius;
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            DuckweedLitterParticle particle = ACTIVE.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(i);
            } else if (Math.abs(particle.y - y) <= 0.25) {
                double dx = particle.x - x;
                double dz = particle.z - z;
                if (dx * dx + dz * dz <= radiusSqr) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts live particles whose block column equals (blockX, blockZ) and whose height is within
     * 0.85 of y, pruning dead entries the same way hasNearby does.
     */
    public static int countInColumn(int blockX, int blockZ, double y) {
        int count = 0;
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            DuckweedLitterParticle particle = ACTIVE.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(i);
            } else if (Mth.floor(particle.x) == blockX
                && Mth.floor(particle.z) == blockZ
                && Math.abs(particle.y - y) <= 0.85
            ) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved before any change so extract can interpolate
        // between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
            || !config.enabled
            || !config.duckweedLitterEnabled
            || !config.resolvedDuckweedLitterProfile(this.biomeId).enabled
        ) {
            this.remove();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            this.remove();
            return;
        }

        // The range is spawn range plus 8 with a floor of 8; a spawn range of 24 gives removal
        // beyond 32 blocks.
        double maxDistance = Math.max(8.0, config.duckweedLitterSpawnRange + 8.0);
        if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > maxDistance * maxDistance) {
            this.remove();
            return;
        }

        // Re-snapping each tick lets the leaf follow water that changes level and removes it once
        // the water is gone.
        WaterSurface currentSurface = this.waterSurfaceAt(this.x, this.y, this.z);
        if (currentSurface == null) {
            this.remove();
            return;
        }
        this.y = currentSurface.y();

        // Forces are applied before motion so a push moves the leaf in the same tick, and visuals
        // are updated last so they use the final position.
        this.applyPlayerPush(minecraft.player, config);
        this.applyWindWave(minecraft.player, config);
        this.stepWaterMotion(config);
        this.updateVisuals(config);
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return DUCKWEED_LAYER;
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // Light is looked up before the cache is set, so this is a real lookup. Caching it
        // afterwards makes any getLightCoords call while quads are emitted return the same value.
        int packedLight = this.getLightCoords(partialTick);
        double canopyShadeMultiplier = ExperimentalCanopyShadeTint.multiplier(packedLight);
        float oldRed = this.rCol;
        float oldGreen = this.gCol;
        float oldBlue = this.bCol;
        this.renderPackedLight = packedLight;
        // The shade multiplier scales the colour only for this frame; the finally block restores
        // the base colour so shading does not compound across frames.
        this.rCol *= (float) canopyShadeMultiplier;
        this.gCol *= (float) canopyShadeMultiplier;
        this.bCol *= (float) canopyShadeMultiplier;
        try {
            // Rotating a quarter turn about X lays the quad flat on the water, then the
            // interpolated roll spins it around the vertical.
            Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0));
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            Vec3 cameraPos = camera.position();
            double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
            double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
            double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
            float renderX = (float) (renderWorldX - cameraPos.x());
            float renderY = (float) (renderWorldY - cameraPos.y());
            float renderZ = (float) (renderWorldZ - cameraPos.z());

            this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);

            // Seen from below the water, draw a second quad just under the surface.
            double waterSurfaceY = renderWorldY - WATER_FLOAT_OFFSET;
            // Example: a particle at 62.933 gives a surface of 62.9. A camera below 62.88 triggers
            // a second quad at 62.884, just under the water.
            if (cameraPos.y() < waterSurfaceY - WATER_UNDERSIDE_CAMERA_MARGIN) {
                float undersideY = (float) (waterSurfaceY - WATER_UNDERSIDE_RENDER_DEPTH - cameraPos.y());
                this.extractRotatedQuad(renderState, new Quaternionf(rotation), renderX, undersideY, renderZ, partialTick);
            }
        } finally {
            this.rCol = oldRed;
            this.gCol = oldGreen;
            this.bCol = oldBlue;
            this.renderPackedLight = -1;
        }
    }

    @Override
    public int getLightCoords(float partialTick) {
        if (this.renderPackedLight >= 0) {
            return this.renderPackedLight;
        }
        // Light is sampled 0.15 above the particle rather than at its own block.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.15, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
            ACTIVE.remove(this);
        }
        super.remove();
    }

    private void applyPlayerPush(LocalPlayer player, ExperimentalConfig config) {
        // Removes the float offset so contact is tested against the actual water height.
        double surfaceY = this.y - WATER_FLOAT_OFFSET;
        double radius = Mth.clamp(config.duckweedLitterReactionRadius, 0.2, 4.0);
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
        double directionX = dx / distance;
        double directionZ = dz / distance;

        // When the player is moving, the offset direction is weighted by 0.52 and added to the
        // unit movement direction, then renormalised. Offset (1,0) with movement along +Z gives
        // (0.52,1), which becomes about (0.461,0.887).
        if (moveSpeed > 0.0001) {
            directionX = directionX * 0.52 + moveX / moveSpeed;
            directionZ = directionZ * 0.52 + moveZ / moveSpeed;
            double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (directionLength > 0.0001) {
                directionX /= directionLength;
                directionZ /= directionLength;
            }
        }

        // Example: push strength 0.1, proximity 1 and move speed 0.1 give 0.1 × (0.45 + 0.75) =
        // 0.12, or 0.174 with water interaction. capHorizontalVelocity then limits the total speed
        // to 0.16.
        double strength = Mth.clamp(config.duckweedLitterPushStrength, 0.0, 0.22)
            * contact.proximity()
            * (0.45 + Math.min(1.5, moveSpeed * 7.5))
            * (contact.waterInteraction() ? 1.45 : 1.0)
            * contact.pushMultiplier();

        this.xd += directionX * strength;
        this.zd += directionZ * strength;
        // Each push also adds a random spin kick of up to ±1.25 × strength.
        this.spinMomentum += randomCentered(this.duckweedRandom, (float) (strength * 2.5));
        this.capHorizontalVelocity();
    }

    private void applyWindWave(LocalPlayer player, ExperimentalConfig config) {
        InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
        if (wave == null) {
            return;
        }

        // Wind uses the same clamped push strength scaled by 0.64 and gives a smaller spin kick
        // than a player push.
        double strength = Mth.clamp(config.duckweedLitterPushStrength, 0.0, 0.22)
            * wave.strength()
            * 0.64;
        this.xd += wave.directionX() * strength;
        this.zd += wave.directionZ() * strength;
        this.spinMomentum += randomCentered(this.duckweedRandom, (float) (strength * 2.0));
        this.capHorizontalVelocity();
    }

    /**
     * If the target spot has no surface, velocity is reversed at 18% as a small bounce. If that
     * spot also fails, the leaf stays put, and it is removed only when even its current spot has
     * no surface.
     */
    private void stepWaterMotion(ExperimentalConfig config) {
        double nextX = this.x + this.xd;
        double nextZ = this.z + this.zd;
        WaterSurface nextSurface = this.waterSurfaceAt(nextX, this.y, nextZ);
        if (nextSurface == null) {
            this.xd *= -0.18;
            this.zd *= -0.18;
            nextX = this.x + this.xd;
            nextZ = this.z + this.zd;
            nextSurface = this.waterSurfaceAt(nextX, this.y, nextZ);
            if (nextSurface == null) {
                nextX = this.x;
                nextZ = this.z;
                nextSurface = this.waterSurfaceAt(this.x, this.y, this.z);
            }
        }
        if (nextSurface == null) {
            this.remove();
            return;
        }

        this.setPos(nextX, nextSurface.y(), nextZ);
        // Friction is clamped to [0.8, 0.999]. At 0.95, a speed of 0.1 drops below the 0.00035
        // snap threshold after about 110 ticks.
        double friction = Mth.clamp(config.duckweedLitterWaterFriction, 0.8, 0.999);
        this.xd *= friction;
        this.zd *= friction;
        // Snapping tiny velocities to zero lets a leaf come fully to rest instead of creeping
        // forever.
        if (Math.abs(this.xd) < 0.00035) {
            this.xd = 0.0;
        }
        if (Math.abs(this.zd) < 0.00035) {
            this.zd = 0.0;
        }
        // Roll advances by the stored spin plus a term from velocity, so drifting leaves keep
        // turning; spin decays by 2.8% per tick.
        this.roll += this.spinMomentum + (float) ((this.xd - this.zd) * 0.1);
        this.spinMomentum *= 0.972F;
    }

    /**
     * Scans four blocks top-down, from one above the block containing y-0.08 to two below it,
     * skipping heights outside the level. The first water block with open, non-water space above
     * wins. For a particle at 62.92 the scan covers 63, 62, 61, 60, and water at 62 with fluid
     * height h yields 62 + h + 0.033.
     */
    private WaterSurface waterSurfaceAt(double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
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
            // Lily pads count as open so leaves can settle in water next to or beneath them.
            if (!isWater(above) && isOpenAboveWater(above)) {
                return new WaterSurface(mutable.getY() + state.getFluidState().getHeight(this.level, mutable) + WATER_FLOAT_OFFSET);
            }
        }
        return null;
    }

    private void updateVisuals(ExperimentalConfig config) {
        this.refreshBiomeTint(config);
        // Fades in over 20 ticks and scales size from 55% to 100%. At age 10, smoothstep gives
        // 0.5, so size is 0.775 × base.
        float fadeIn = smoothstep(0.0F, 20.0F, this.age);
        float fadeOut = smoothstep(0.0F, 72.0F, this.lifetime - this.age);
        float fade = Math.min(fadeIn, fadeOut);
        this.quadSize = this.baseSize * Mth.lerp(fade, 0.55F, 1.0F);
        this.setColor(
            this.baseRed * WET_RED_MULTIPLIER,
            this.baseGreen * WET_GREEN_MULTIPLIER,
            this.baseBlue * WET_BLUE_MULTIPLIER
        );
        this.setAlpha(this.baseAlpha * fade);
    }

    private void refreshBiomeTint(ExperimentalConfig config) {
        // Tint is recomputed only when the config version changes, using the current position at
        // that moment.
        long version = ExperimentalConfigManager.version();
        if (version == this.colorConfigVersion) {
            return;
        }
        this.applyColor(variedGrassColor(this.level, BlockPos.containing(this.x, this.y, this.z), this.saturationVariation, this.brightnessVariation));
        this.colorConfigVersion = version;
    }

    private void applyColor(int color) {
        this.baseRed = ((color >> 16) & 0xFF) / 255.0F;
        this.baseGreen = ((color >> 8) & 0xFF) / 255.0F;
        this.baseBlue = (color & 0xFF) / 255.0F;
    }

    /**
     * Keeps the grass hue and scales saturation and brightness by this leaf's factors, clamped to
     * [0,1]. The mask drops the alpha bits that HSBtoRGB sets.
     */
    private static int variedGrassColor(ClientLevel level, BlockPos pos, float saturationVariation, float brightnessVariation) {
        int color = BiomeColors.getAverageGrassColor(level, pos);
        float[] hsb = Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
        float saturation = Mth.clamp(hsb[1] * saturationVariation, 0.0F, 1.0F);
        float brightness = Mth.clamp(hsb[2] * brightnessVariation, 0.0F, 1.0F);
        return Color.HSBtoRGB(hsb[0], saturation, brightness) & 0xFFFFFF;
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isOpenAboveWater(BlockState state) {
        // Open means no fluid and either air, a replaceable block or a lily pad.
        return state.getFluidState().isEmpty()
            && (state.isAir() || state.canBeReplaced() || state.is(Blocks.LILY_PAD));
    }

    /**
     * Returns an empty id when the level, position or biome key is missing.
     */
    private static String biomeId(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return "";
        }
        return level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("");
    }

    /**
     * The configured size is clamped to [0.006, 0.2] and scaled by 0.72 to 1.24; the default 0.035
     * gives 0.0252 to 0.0434.
     */
    private static float randomSize(ExperimentalConfig config, RandomSource random) {
        float base = config == null ? 0.035F : (float) config.duckweedLitterSize;
        return Mth.clamp(base, 0.006F, 0.2F) * (0.72F + random.nextFloat() * 0.52F);
    }

    /**
     * Returns a value in [-amount/2, amount/2).
     */
    private static float randomCentered(RandomSource random, float amount) {
        return (random.nextFloat() - 0.5F) * amount;
    }

    /**
     * Scales both components equally so direction is kept. Velocity (0.2, 0.1) has speed 0.2236,
     * giving a scale of 0.7155 and a result of about (0.143, 0.072).
     */
    private void capHorizontalVelocity() {
        double speed = Math.sqrt(this.xd * this.xd + this.zd * this.zd);
        double cap = 0.16;
        if (speed > cap) {
            double scale = cap / speed;
            this.xd *= scale;
            this.zd *= scale;
        }
    }

    /**
     * Hermite smoothstep: a value halfway between the edges maps to 0.5, with zero slope at both
     * ends.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private record WaterSurface(double y) {
    }

    /**
     * Factory registered in registerFactory; the random source it receives becomes the particle's
     * own generator for later spin kicks.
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
            return new DuckweedLitterParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, random);
        }
    }
}
