/*
 * Hooks the client particle engine to count each added particle for diagnostics, to swap the three
 * vanilla falling-leaf particles for the mod's ambience leaves, and to tag created particles with
 * their registry id and bloom source strength. The swap runs at the head of createParticle: it
 * reads the experimental config, scales density and caps by rain and thunder, then calls
 * createParticle again with the mod's replacement types, which the leaf check lets through. Static
 * counters shared by every call limit spawns per game tick and are reset on the first leaf request
 * of a new tick. The tagging hooks on those nested calls tag the replacements too.
 */
package com.quavolin.mixin.client;

import com.quavolin.BloomMod;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalLeafBlockColorResolver;
import com.quavolin.client.experimental.worldambience.WorldAmbienceParticle;
import com.quavolin.client.render.ShineParticleBloomState;
import com.quavolin.client.selection.BloomParticleInfo;
import com.quavolin.client.selection.BloomSelection;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {
    /**
     * One shared random source drives density rounding, ring offsets and height jitter for every
     * replacement leaf.
     */
    private static final RandomSource SHINE_VANILLA_LEAF_RANDOM = RandomSource.create();
    /**
     * Bit above the 24 RGB bits that marks a tint as an explicit override colour, so an override
     * 0x336622 is passed as 0x01336622 and can be told apart from a plain tinted-leaf colour.
     */
    private static final int SHINE_EXPLICIT_LEAF_COLOR_FLAG = 0x01000000;
    /**
     * Game tick that the spawn counter belongs to; starting at Long.MIN_VALUE makes the first
     * reset always clear the counter.
     */
    private static long shine$vanillaLeafSpawnTick = Long.MIN_VALUE;
    /**
     * Replacement leaves attempted during shine$vanillaLeafSpawnTick, compared against the
     * weather-scaled per-tick maximum.
     */
    private static int shine$vanillaLeafSpawnedThisTick;

    @Shadow
    protected ClientLevel level;

    @Inject(method = "add", at = @At("HEAD"))
    private void shine$recordDiagnosticParticleSpawn(Particle particle, CallbackInfo ci) {
        ShineFpsDiagnostics.recordParticleSpawn(particle);
    }

    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void shine$replaceVanillaFallingLeafParticle(ParticleOptions options,
                                                         double x,
                                                         double y,
                                                         double z,
                                                         double velocityX,
                                                         double velocityY,
                                                         double velocityZ,
                                                         CallbackInfoReturnable<Particle> cir) {
        // Any non-leaf particle continues into vanilla createParticle untouched.
        if (!shine$isVanillaFallingLeaf(options)) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // With experimental features off or no config available, vanilla leaves spawn as usual.
        if (config == null || !config.enabled) {
            return;
        }
        // Disabled or zero-density leaves cancel with a null result, so the vanilla leaf is
        // suppressed rather than spawned.
        if (!config.fallingLeavesEnabled || config.fallingLeavesDensity <= 0.0) {
            cir.setReturnValue(null);
            return;
        }

        // The weather scale is computed once and feeds the total cap, the per-tick maximum and the
        // density below.
        double weatherDensityScale = shine$fallingLeafWeatherDensityScale(config);
        int particleCap = shine$weatherScaledFallingLeafCap(config, weatherDensityScale);
        // A full total cap cancels the vanilla spawn without any replacement.
        if (particleCap <= 0 || WorldAmbienceParticle.activeFallingLeafCount() >= particleCap) {
            cir.setReturnValue(null);
            return;
        }

        // The reset has to run before the counter is read, otherwise a new tick would inherit the
        // previous tick's count.
        shine$resetVanillaLeafTickCounter();
        // The configured per-tick maximum is held to 1..12 before weather scaling.
        int baseMaxThisTick = Mth.clamp(config.fallingLeavesMaxPerTick, 1, 12);
        int maxThisTick = shine$weatherScaledFallingLeafMaxPerTick(baseMaxThisTick, weatherDensityScale);
        int remainingThisTick = Math.max(0, maxThisTick - shine$vanillaLeafSpawnedThisTick);
        if (remainingThisTick <= 0) {
            cir.setReturnValue(null);
            return;
        }

        // Vanilla hands us a single particle per createParticle call. Convert the configured density
        // into a small number of replacement particles per vanilla spawn, bounded by the per-tick
        // and total caps.
        double density = Mth.clamp(config.fallingLeavesDensity, 0.0, 20.0) * weatherDensityScale;
        // Density below 1 acts as a keep chance: at 0.4 about 40% of vanilla spawns survive, each
        // as a single leaf.
        if (density < 1.0 && SHINE_VANILLA_LEAF_RANDOM.nextDouble() > density) {
            cir.setReturnValue(null);
            return;
        }
        int requested = Math.max(1, Mth.floor(density));
        // The fractional part is the chance of one extra leaf: density 2.3 gives 2 leaves, or 3
        // with 30% probability.
        if (density >= 1.0 && SHINE_VANILLA_LEAF_RANDOM.nextDouble() < density - Mth.floor(density)) {
            requested++;
        }
        // The earlier cap check guarantees at least one free slot here, so the clamp's upper bound
        // is never below 1.
        int remainingCap = Math.max(0, particleCap - WorldAmbienceParticle.activeFallingLeafCount());
        int count = Mth.clamp(requested, 1, Math.min(remainingThisTick, remainingCap));
        // The source leaf block is looked up once and shared by type and tint selection.
        BlockState sourceLeaves = this.level == null ? null : shine$findSourceLeaves(BlockPos.containing(x, y, z));
        SimpleParticleType replacementType = shine$fallingLeafReplacementType(config, options, sourceLeaves);
        double color = shine$fallingLeafTint(options, sourceLeaves, this.level, BlockPos.containing(x, y, z));
        Particle first = null;
        for (int i = 0; i < count; i++) {
            // The first leaf keeps the vanilla position; extra leaves land on a ring 0.20 to 0.48
            // blocks out.
            double offsetRadius = i == 0 ? 0.0 : 0.20 + SHINE_VANILLA_LEAF_RANDOM.nextDouble() * 0.28;
            double offsetAngle = SHINE_VANILLA_LEAF_RANDOM.nextDouble() * Math.PI * 2.0;
            // Direction and tint are passed through the velocity arguments.
            Particle particle = ((ParticleEngine) (Object) this).createParticle(
                replacementType,
                x + Math.cos(offsetAngle) * offsetRadius,
                y + SHINE_VANILLA_LEAF_RANDOM.nextDouble() * 0.10,
                z + Math.sin(offsetAngle) * offsetRadius,
                shine$fallingLeafDirectionX(config, replacementType),
                color,
                shine$fallingLeafDirectionZ(config, replacementType)
            );
            // Only the first particle is returned to the original caller.
            if (first == null) {
                first = particle;
            }
            // The counter counts every attempt, including nested calls that returned null.
            shine$vanillaLeafSpawnedThisTick++;
        }
        cir.setReturnValue(first);
    }

    /**
     * Weather strength is the larger of rain and thunder, and the scale blends from 1 in clear
     * weather to the multiplier in a full storm; rain 0.5 with multiplier 3 gives 2.0.
     */
    private double shine$fallingLeafWeatherDensityScale(ExperimentalConfig config) {
        double weather = Math.max(
            Mth.clamp(this.level.getRainLevel(1.0F), 0.0F, 1.0F),
            Mth.clamp(this.level.getThunderLevel(1.0F), 0.0F, 1.0F)
        );
        double multiplier = Mth.clamp(config.fallingLeavesWeatherDensityMultiplier, 0.0, 100.0);
        return Mth.lerp(weather, 1.0, multiplier);
    }

    private static int shine$weatherScaledFallingLeafCap(ExperimentalConfig config, double weatherDensityScale) {
        int baseCap = Mth.clamp(config.fallingLeavesParticleCap, 0, 4096);
        if (baseCap <= 0) {
            return 0;
        }
        // The cap scale never drops below 1, so weather can raise the total cap but never lower
        // it; base 200 at scale 2.0 becomes 400, never above 4096.
        double capScale = Mth.clamp(Math.max(0.0, weatherDensityScale), 1.0, 48.0);
        return Mth.clamp(Mth.ceil(baseCap * capScale), 0, 4096);
    }

    private static int shine$weatherScaledFallingLeafMaxPerTick(int baseMaxThisTick, double weatherDensityScale) {
        // Unlike the cap, the per-tick maximum can shrink to a quarter: base 4 at scale 0.25 gives
        // 1, at scale 3 gives 12, with 192 as the ceiling.
        double spawnScale = Mth.clamp(weatherDensityScale, 0.25, 48.0);
        return Mth.clamp(Mth.ceil(baseMaxThisTick * spawnScale), 1, 192);
    }

    /**
     * A cancelled head injection returns before this runs, so replacement leaves are tagged by
     * their nested createParticle calls instead.
     */
    @Inject(method = "createParticle", at = @At("RETURN"))
    private void shine$tagCreatedParticleType(ParticleOptions options,
                                              double x,
                                              double y,
                                              double z,
                                              double velocityX,
                                              double velocityY,
                                              double velocityZ,
                                              CallbackInfoReturnable<Particle> cir) {
        shine$tagParticle(cir.getReturnValue(), options);
    }

    @Inject(method = "makeParticle", at = @At("RETURN"))
    private <T extends ParticleOptions> void shine$tagParticleType(T options,
                                                                   double x,
                                                                   double y,
                                                                   double z,
                                                                   double velocityX,
                                                                   double velocityY,
                                                                   double velocityZ,
                                                                   CallbackInfoReturnable<Particle> cir) {
        shine$tagParticle(cir.getReturnValue(), options);
    }

    /**
     * An unregistered type is tagged with an empty string. Particles without BloomParticleInfo are
     * left untagged. The bloom source strength configured for the type goes along with the id.
     */
    private static void shine$tagParticle(Particle particle, ParticleOptions options) {
        // Only particles that expose BloomParticleInfo and carry a type are tagged.
        if (!(particle instanceof BloomParticleInfo info) || options == null || options.getType() == null) {
            return;
        }
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        // The bloom strength is looked up from the id just stored, so both always agree.
        info.shine$setParticleTypeId(id == null ? "" : id.toString());
        ((ShineParticleBloomState) info).shine$setBloomSourceStrength(BloomSelection.getParticleSourceStrength(info.shine$getParticleTypeId()));
    }

    /**
     * Only these three vanilla leaf types are replaced; every other particle passes through.
     */
    private static boolean shine$isVanillaFallingLeaf(ParticleOptions options) {
        if (options == null || options.getType() == null) {
            return false;
        }
        ParticleType<?> type = options.getType();
        return type == ParticleTypes.CHERRY_LEAVES
            || type == ParticleTypes.PALE_OAK_LEAVES
            || type == ParticleTypes.TINTED_LEAVES;
    }

    /**
     * Cherry and pale oak map directly regardless of the block found; tinted leaves use the nearby
     * block only when per-tree textures are on and a level exists.
     */
    private SimpleParticleType shine$fallingLeafReplacementType(ExperimentalConfig config, ParticleOptions options, BlockState sourceLeaves) {
        ParticleType<?> type = options.getType();
        if (type == ParticleTypes.CHERRY_LEAVES) {
            return BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE;
        }
        if (type == ParticleTypes.PALE_OAK_LEAVES) {
            return BloomMod.WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE;
        }
        if (config != null && config.fallingLeavesPerTreeTextures && this.level != null) {
            return shine$fallingLeafTypeForBlock(sourceLeaves);
        }
        return BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE;
    }

    /**
     * Checks the block above, then the block itself, then the nearest leaf in the surrounding
     * 3x3x3 cube by squared distance, with ties keeping the first found in dy, dz, dx order;
     * returns null if none.
     */
    private BlockState shine$findSourceLeaves(BlockPos origin) {
        BlockState above = this.level.getBlockState(origin.above());
        if (above.is(BlockTags.LEAVES)) {
            return above;
        }

        BlockState direct = this.level.getBlockState(origin);
        if (direct.is(BlockTags.LEAVES)) {
            return direct;
        }

        BlockState closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    BlockPos candidate = origin.offset(dx, dy, dz);
                    BlockState state = this.level.getBlockState(candidate);
                    if (!state.is(BlockTags.LEAVES)) {
                        continue;
                    }

                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closest = state;
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Null or unlisted leaf blocks, such as oak, fall back to the generic leaf particle.
     */
    private static SimpleParticleType shine$fallingLeafTypeForBlock(BlockState state) {
        if (state == null) {
            return BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE;
        }
        if (state.is(Blocks.CHERRY_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE;
        }
        if (state.is(Blocks.PALE_OAK_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE;
        }
        if (state.is(Blocks.SPRUCE_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE;
        }
        if (state.is(Blocks.BIRCH_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE;
        }
        if (state.is(Blocks.JUNGLE_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE;
        }
        if (state.is(Blocks.ACACIA_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE;
        }
        if (state.is(Blocks.MANGROVE_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE;
        }
        if (state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.FLOWERING_AZALEA_LEAVES)) {
            return BloomMod.WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE;
        }
        return BloomMod.WORLD_AMBIENCE_FALLING_LEAF_PARTICLE;
    }

    /**
     * The tint travels as a double in the velocity Y slot: an override colour with the flag bit, a
     * packed vanilla tinted-leaf colour without it, or -1, which neither other branch can produce.
     */
    private static double shine$fallingLeafTint(ParticleOptions options, BlockState sourceLeaves, ClientLevel level, BlockPos pos) {
        if (ExperimentalLeafBlockColorResolver.hasOverride(level, pos, sourceLeaves)) {
            return SHINE_EXPLICIT_LEAF_COLOR_FLAG
                | (ExperimentalLeafBlockColorResolver.resolve(level, pos, sourceLeaves, 0) & 0x00FF_FFFF);
        }
        // Each channel is scaled to 0..255 and floored, so (0.2, 0.5, 0.1) packs to r=51, g=127,
        // b=25, giving 0x337F19.
        if (options.getType() == ParticleTypes.TINTED_LEAVES && options instanceof ColorParticleOption color) {
            int r = Mth.clamp(Mth.floor(color.getRed() * 255.0F), 0, 255);
            int g = Mth.clamp(Mth.floor(color.getGreen() * 255.0F), 0, 255);
            int b = Mth.clamp(Mth.floor(color.getBlue() * 255.0F), 0, 255);
            return (r << 16) | (g << 8) | b;
        }
        return -1.0;
    }

    /**
     * X and Z together form a unit wind direction from the profile angle; 90 degrees gives (0, 1).
     */
    private static double shine$fallingLeafDirectionX(ExperimentalConfig config, SimpleParticleType replacementType) {
        double radians = Math.toRadians(shine$fallingLeafProfile(config, replacementType).directionDegrees);
        return Math.cos(radians);
    }

    private static double shine$fallingLeafDirectionZ(ExperimentalConfig config, SimpleParticleType replacementType) {
        double radians = Math.toRadians(shine$fallingLeafProfile(config, replacementType).directionDegrees);
        return Math.sin(radians);
    }

    /**
     * Every type other than cherry and pale oak, including the per-tree types, uses the generic
     * profile.
     */
    private static ExperimentalConfig.FallingLeafSourceProfile shine$fallingLeafProfile(ExperimentalConfig config, SimpleParticleType type) {
        if (type == BloomMod.WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE) {
            return config.fallingLeafSourceProfile("cherry");
        }
        if (type == BloomMod.WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE) {
            return config.fallingLeafSourceProfile("pale_oak");
        }
        return config.fallingLeafSourceProfile("generic");
    }

    private void shine$resetVanillaLeafTickCounter() {
        // Game time keys the counter; with no level every call shares tick 0.
        long tick = this.level == null ? 0L : this.level.getGameTime();
        if (tick != shine$vanillaLeafSpawnTick) {
            shine$vanillaLeafSpawnTick = tick;
            shine$vanillaLeafSpawnedThisTick = 0;
        }
    }
}
