/*
 * Lava droplet that moves itself each tick: gravity and horizontal drag update its velocity, then
 * the next position is probed for water, the lava surface it started from, any lava block and
 * finally a solid block, in that order. The first hit spawns a splash or smoke and removes the
 * droplet. Static fields shared by every droplet count live instances and hold the sound cooldowns
 * and the last sample index, so impact sounds are throttled across the whole spray rather than per
 * droplet. resetActiveCount clears all of that shared state.
 */
package com.quavolin.client.experimental.lavaparticles;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalLavaNoiseTint;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class LavaSprayParticle extends SingleQuadParticle {
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int MAX_LIFETIME = 120;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Layer SPRAY_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lava_spray_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/lava_spray_particle"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build()));
    private static final SoundEvent[] DROPLET_SOUNDS = {
            BloomMod.LAVA_DROPLET_01_SOUND, BloomMod.LAVA_DROPLET_02_SOUND
    };
    /**
     * Live droplet count, raised in the constructor and lowered once per instance in remove.
     */
    private static int activeCount;
    /**
     * Game times before which no further droplet or fizz sound may play; because they are static,
     * one sound holds back every droplet until its cooldown passes.
     */
    private static long nextDropletSoundTick;
    private static long nextSolidFizzSoundTick;
    private static int lastDropletSoundIndex = -1;

    /**
     * Spawn height, treated as the lava surface the droplet must fall back to before a surface
     * splash is considered.
     */
    private final double surfaceY;
    private final float baseAlpha;
    private final float spin;
    private final boolean rotationLocked;
    private boolean countedActive = true;

    private LavaSprayParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.surfaceY = y;
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.lifetime = MAX_LIFETIME;
        float size = (float) Mth.clamp(config == null ? 0.12D : config.lavaSpraySize, 0.02D, 1.0D);
        float variation = (float) Mth.clamp(config == null ? 0.25D : config.lavaSpraySizeVariation, 0.0D, 1.0D);
        // Multiplies the base size by a random factor in [1 − variation, 1 + variation]; with size
        // 0.12, variation 0.25 and a random float of 0.9 the factor is 1.2 and the quad is 0.144.
        this.quadSize = size * (1.0F + (random.nextFloat() * 2.0F - 1.0F) * variation);
        this.baseAlpha = (float) Mth.clamp(config == null ? 1.0D : config.lavaSprayOpacity, 0.0D, 1.0D);
        int textureVariant = random.nextInt(3);
        // Variant 2 never rotates; the other two spin at 0.025 to 0.08 radians per tick in a
        // random direction, starting from a random angle over a full turn.
        this.rotationLocked = textureVariant == 2;
        this.spin = this.rotationLocked ? 0.0F : (random.nextBoolean() ? 1.0F : -1.0F) * (0.025F + random.nextFloat() * 0.055F);
        this.roll = this.rotationLocked ? 0.0F : random.nextFloat() * 6.2831855F;
        this.oRoll = this.roll;
        this.setAlpha(this.baseAlpha);
        // The variant is passed as an age out of a maximum of 2, so 0, 1 and 2 span the sprite set
        // from its first to its last sprite.
        this.setSprite(sprites.get(textureVariant, 2));
        BlockPos lavaPos = BlockPos.containing(x, y - 0.05D, z);
        int lavaColor = ExperimentalLavaNoiseTint.biomeLavaColorAt(level, lavaPos, x, z);
        this.setColor(((lavaColor >> 16) & 0xFF) / 255.0F, ((lavaColor >> 8) & 0xFF) / 255.0F, (lavaColor & 0xFF) / 255.0F);
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.LAVA_SPRAY_PARTICLE, Provider::new);
    }

    static int activeCount() {
        return activeCount;
    }

    /**
     * Clears the count and both cooldowns and forgets the last sample, while droplets that are
     * still alive will later call remove.
     */
    static void resetActiveCount() {
        activeCount = 0;
        nextDropletSoundTick = 0L;
        nextSolidFizzSoundTick = 0L;
        lastDropletSoundIndex = -1;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Besides the 120-tick lifetime, losing the config or turning off the global or spray
        // toggle removes every droplet on its next tick.
        if (config == null || !config.enabled || !config.lavaSprayEnabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Gravity is capped at 0.08 per tick, and horizontal speed keeps 98.5% each tick, so 0.2
        // falls to about 0.172 after 10 ticks.
        double gravity = Mth.clamp(config.lavaSprayGravity, 0.0D, 0.080D);
        this.yd -= gravity;
        this.xd *= 0.985D;
        this.zd *= 0.985D;

        double nextX = this.x + this.xd;
        double nextY = this.y + this.yd;
        double nextZ = this.z + this.zd;

        // Water is tested only while falling and before any lava check, so a droplet over water
        // always ends in a water splash.
        if (this.yd < 0.0D) {
            BlockPos waterImpactPos = this.waterImpactPos(nextX, nextY, nextZ);
            if (waterImpactPos != null) {
                this.spawnFluidSplash(waterImpactPos, nextX, nextZ, config);
                this.remove();
                return;
            }
        }

        // Catches a droplet falling back to its spawn height: if the block 0.05 below that height
        // at the new x and z is a lava source, it splashes on the surface even if nextY has not
        // yet entered a lava block.
        if (this.yd < 0.0D && nextY <= this.surfaceY + 0.015D) {
            BlockPos surfaceImpactPos = BlockPos.containing(nextX, this.surfaceY - 0.05D, nextZ);
            FluidState surfaceFluid = this.level.getFluidState(surfaceImpactPos);
            if (surfaceFluid.is(FluidTags.LAVA) && surfaceFluid.isSource()) {
                this.spawnFluidSplash(surfaceImpactPos, nextX, nextZ, config);
                this.remove();
                return;
            }
        }

        BlockPos nextPos = BlockPos.containing(nextX, nextY, nextZ);
        // Any falling hit on lava removes the droplet, but only a source block produces a splash,
        // so flowing lava takes it without one.
        if (this.yd < 0.0D && this.level.getFluidState(nextPos).is(FluidTags.LAVA)) {
            if (this.level.getFluidState(nextPos).isSource()) {
                this.spawnFluidSplash(nextPos, nextX, nextZ, config);
            }
            this.remove();
            return;
        }

        // Checked while rising too; smoke and sound use the current position, which still lies
        // outside the blocking block.
        if (this.blocked(nextPos)) {
            this.spawnSolidImpact(this.x, this.y, this.z, config);
            this.remove();
            return;
        }

        this.setPos(nextX, nextY, nextZ);
        if (this.rotationLocked) {
            this.roll = 0.0F;
            this.oRoll = 0.0F;
        } else {
            this.roll += this.spin;
        }
        this.setAlpha(this.baseAlpha);
    }

    /**
     * Only a block that is not air, not replaceable and holds no fluid stops the droplet, so
     * plants and other replaceable blocks let it pass and waterlogged blocks do not count as
     * solid.
     */
    private boolean blocked(BlockPos pos) {
        BlockState state = this.level.getBlockState(pos);
        return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    private void spawnSolidImpact(double x, double y, double z, ExperimentalConfig config) {
        if (config.lavaSpraySolidImpactSmokeEnabled) {
            // Up to 8 large smoke puffs, each offset at most 0.04 on x and z and drifting up at
            // 0.015 per tick.
            int smokeCount = Mth.clamp(config.lavaSpraySolidImpactSmokeCount, 0, 8);
            for (int i = 0; i < smokeCount; i++) {
                double offsetX = (this.random.nextDouble() - 0.5D) * 0.08D;
                double offsetZ = (this.random.nextDouble() - 0.5D) * 0.08D;
                this.level.addParticle(ParticleTypes.LARGE_SMOKE, x + offsetX, y, z + offsetZ, 0.0D, 0.015D, 0.0D);
            }
        }
        if (!config.lavaSpraySolidImpactSoundEnabled) {
            return;
        }
        long gameTime = this.level.getGameTime();
        if (gameTime < nextSolidFizzSoundTick) {
            return;
        }

        // A chance of N plays on about one impact in N, e.g. 4 gives 25%; 1 skips the roll and
        // always plays.
        int chance = Mth.clamp(config.lavaSpraySolidImpactSoundChance, 1, 100);
        if (chance > 1 && this.random.nextInt(chance) != 0) {
            return;
        }

        float volume = (float) Mth.clamp(config.lavaSpraySolidImpactSoundVolume, 0.0D, 2.0D);
        if (volume <= 0.0F) {
            return;
        }

        float variation = (float) Mth.clamp(config.lavaSpraySolidImpactSoundPitchVariation, 0.0D, 1.5D);
        // Pitch centres on 2.6; the difference of two uniform floats spreads it over plus or minus
        // the variation, most often near the centre.
        float pitch = 2.6F + (this.random.nextFloat() - this.random.nextFloat()) * variation;
        // The cooldown is set only when a sound actually plays, so skipped or rejected impacts
        // never delay the next one; e.g. game time 1000 with cooldown 10 allows the next fizz at
        // 1010.
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.LAVA_SPRAY, this.level, x, y, z, SoundEvents.LAVA_EXTINGUISH)) {
            return;
        }
        this.level.playLocalSound(x, y, z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, volume, pitch, false);
        int cooldown = Mth.clamp(config.lavaSpraySolidImpactSoundCooldownTicks, 0, 100);
        nextSolidFizzSoundTick = gameTime + cooldown;
    }

    /**
     * Probes the target cell, then points 0.08 and 0.18 below it, and returns the first water
     * block found, so a droplet within 0.18 above the top of a water block already counts as
     * hitting it.
     */
    private BlockPos waterImpactPos(double nextX, double nextY, double nextZ) {
        BlockPos direct = BlockPos.containing(nextX, nextY, nextZ);
        if (this.level.getFluidState(direct).is(FluidTags.WATER)) {
            return direct;
        }

        BlockPos nearSurface = BlockPos.containing(nextX, nextY - 0.08D, nextZ);
        if (this.level.getFluidState(nearSurface).is(FluidTags.WATER)) {
            return nearSurface;
        }

        BlockPos lowerSurface = BlockPos.containing(nextX, nextY - 0.18D, nextZ);
        return this.level.getFluidState(lowerSurface).is(FluidTags.WATER) ? lowerSurface : null;
    }

    private void spawnFluidSplash(BlockPos fluidPos, double x, double z, ExperimentalConfig config) {
        // The splash particle's spawn gate is asked first; when it declines, neither the splash
        // nor its sound happens.
        if (!LavaDropletSplashParticle.shouldSpawn(config, this.random)) {
            return;
        }

        FluidState fluidState = this.level.getFluidState(fluidPos);
        // Water of any level may splash, lava only when it is a source.
        if (fluidState.is(FluidTags.LAVA) && !fluidState.isSource()) {
            return;
        }

        double fluidHeight = fluidState.getHeight(this.level, fluidPos);
        // Places the splash 0.03 above the fluid's top, never below the block's base; e.g. a fluid
        // height of 0.875 in block Y 63 gives 63.905.
        double y = fluidPos.getY() + Math.max(0.0D, fluidHeight) + 0.03D;
        this.level.addParticle(BloomMod.LAVA_DROPLET_SPLASH_PARTICLE, x, y, z, 0.0D, 0.0D, 0.0D);
        // Only lava splashes make a droplet sound; water splashes are silent.
        if (fluidState.is(FluidTags.LAVA)) {
            this.playDropletSound(x, y, z, config);
        }
    }

    private void playDropletSound(double x, double y, double z, ExperimentalConfig config) {
        if (!config.lavaDropletSoundsEnabled) {
            return;
        }

        long gameTime = this.level.getGameTime();
        if (gameTime < nextDropletSoundTick) {
            return;
        }

        int chance = Mth.clamp(config.lavaDropletSoundChance, 1, 100);
        if (chance > 1 && this.random.nextInt(chance) != 0) {
            return;
        }

        float volume = (float) Mth.clamp(config.lavaDropletSoundVolume, 0.0D, 2.0D);
        if (volume <= 0.0F) {
            return;
        }

        // With two samples, drawing the one that played last shifts to the other, so once a sound
        // has played successive droplet sounds alternate strictly.
        int soundIndex = this.random.nextInt(DROPLET_SOUNDS.length);
        if (DROPLET_SOUNDS.length > 1 && soundIndex == lastDropletSoundIndex) {
            soundIndex = (soundIndex + 1) % DROPLET_SOUNDS.length;
        }
        SoundEvent sound = DROPLET_SOUNDS[soundIndex];
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.LAVA_DROPLETS, this.level, x, y, z, sound)) {
            return;
        }
        // Recorded only after the interop check allows playback, so a blocked sound leaves the
        // alternation unchanged.
        lastDropletSoundIndex = soundIndex;
        float variation = (float) Mth.clamp(config.lavaDropletSoundPitchVariation, 0.0D, 0.5D);
        // Pitch is 1 plus or minus the variation; e.g. variation 0.2 and a random float of 0.75
        // give 1.1.
        float pitch = Mth.clamp(1.0F + (this.random.nextFloat() * 2.0F - 1.0F) * variation, 0.5F, 2.0F);
        this.level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);
        int cooldown = Mth.clamp(config.lavaDropletSoundCooldownTicks, 0, 100);
        nextDropletSoundTick = gameTime + cooldown;
    }

    @Override
    public Layer getLayer() {
        return SPRAY_LAYER;
    }

    /**
     * Static access to the same layer for callers that have no droplet instance.
     */
    public static Layer renderLayer() {
        return SPRAY_LAYER;
    }

    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    public void remove() {
        // The flag makes repeated remove calls lower the count only once, and max keeps it at zero
        // when resetActiveCount ran while this droplet was alive.
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    /**
     * Passes the spawn velocity and random source through to the constructor, unlike the flash
     * provider, which drops them.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LavaSprayParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}
