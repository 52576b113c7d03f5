/*
 * Spawns lava ambience on the client around the local player: rising embers, drifting glowing ash,
 * big and small surface pops, and spray bursts with an optional flash and sound. tick runs once
 * per client tick and drives the rest, calling ember, ash, pop-cache, big-pop, small-pop and spray
 * steps in that order. Each effect keeps fractional spawn credit between ticks, and every whole
 * unit becomes one spawn attempt, bounded by a per-tick maximum and a live-particle cap. Pops and
 * spray share a sampled cache of exposed lava source surfaces and a map of recent surface events
 * that keeps nearby events apart for a short cooldown. All state is static and unsynchronized and
 * persists across calls until a reset or level change clears it.
 */
package com.quavolin.client.experimental.lavaparticles;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LavaParticlesSpawner {
    /**
     * One shared random source drives every position, angle, burst size, sound choice and pitch in
     * this class.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Base spawns per tick at density 1.0, before other factors; at ember density 5 in a dry
     * overworld this gives 0.12 * 5 = 0.6 credit per tick, roughly one ember every one to two
     * ticks.
     */
    private static final double EMBER_BASE_SPAWN_RATE = 0.12D;
    private static final double ASH_BASE_SPAWN_RATE = 0.085D;
    private static final double BIG_POP_BASE_SPAWN_RATE = 0.055D;
    private static final double SMALL_POP_BASE_SPAWN_RATE = 0.11D;
    private static final double SPRAY_BURST_BASE_SPAWN_RATE = 0.02D;
    /**
     * Divisor that turns a surface count into a rate scale: 64 cached surfaces give 1.0, 32 give
     * 0.5, and the 192-entry cache maximum gives 3.0.
     */
    private static final double SURFACE_RATE_REFERENCE_BLOCKS = 64.0D;
    /**
     * For 12 ticks after a pop or spray, new events within 1.5 blocks horizontally and 1 block
     * vertically of it are skipped; with integer block offsets the squared radius 2.25 admits
     * straight and diagonal neighbours only.
     */
    private static final int LOCAL_SURFACE_COOLDOWN_TICKS = 12;
    private static final double LOCAL_SURFACE_COOLDOWN_RADIUS_SQUARED = 1.5D * 1.5D;
    /**
     * Spray sound variants; playLavaSpraySound avoids picking the same index twice in a row when
     * more than one exists.
     */
    private static final SoundEvent[] SPRAY_SOUNDS = new SoundEvent[] {
        BloomMod.LAVA_SPRAY_01_SOUND,
        BloomMod.LAVA_SPRAY_02_SOUND
    };

    /**
     * Fractional spawn credit carried between ticks; each loop spends 1.0 per successful spawn and
     * 0.35 on a failed search.
     */
    private static double emberAccumulator;
    private static double ashAccumulator;
    private static double bigPopAccumulator;
    private static double smallPopAccumulator;
    private static double sprayBurstAccumulator;
    /**
     * Exposed lava source surfaces near the player, kept without duplicates so removal by value
     * drops the only copy; a list allows random index picks, and the oldest entries are dropped
     * past 192.
     */
    private static final List<BlockPos> POP_SURFACE_CACHE = new ArrayList<BlockPos>();
    /**
     * Maps a surface to the game time of its last pop or spray, read by the cooldown check and
     * pruned once per cache update.
     */
    private static final Map<BlockPos, Long> RECENT_SURFACE_EVENTS = new HashMap<BlockPos, Long>();
    /**
     * Ticks since the last full cache revalidation; a sweep runs when it reaches 20 or the player
     * moves far enough.
     */
    private static int popCacheValidationTicker;
    /**
     * Player block position at the last movement-triggered revalidation; null means none yet, so
     * the next check triggers a sweep.
     */
    private static BlockPos lastPopCacheCenter;
    /**
     * Identity hash of the level seen last tick, compared each tick to detect a new level
     * instance.
     */
    private static int lastLevelIdentity;
    /**
     * Index of the last spray variant actually played, or -1 when none has played.
     */
    private static int lastSpraySoundIndex = -1;

    /**
     * Holds only static state and helpers, so no instance is ever created.
     */
    private LavaParticlesSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // Without a level, player or particle engine, everything including the particle classes'
        // active counts is cleared so nothing carries into the next session.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            reset();
            return;
        }
        // While paused, state is left untouched so accumulated credit resumes unchanged when play
        // continues.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // A different level instance means a world or dimension change: start fresh.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            emberAccumulator = 0.0D;
            ashAccumulator = 0.0D;
            bigPopAccumulator = 0.0D;
            smallPopAccumulator = 0.0D;
            sprayBurstAccumulator = 0.0D;
            POP_SURFACE_CACHE.clear();
            RECENT_SURFACE_EVENTS.clear();
            popCacheValidationTicker = 0;
            lastPopCacheCenter = null;
            lastSpraySoundIndex = -1;
            LavaEmberParticle.resetActiveCount();
            GlowingAshParticle.resetActiveCount();
            LavaPopParticle.resetActiveCounts();
            LavaSprayParticle.resetActiveCount();
            LavaDropletSplashParticle.resetActiveCount();
        }

        // When disabled, credit and caches are cleared but the level identity, cache anchor and
        // sound index survive, so re-enabling in the same level does not redo the level-change
        // clearing.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled) {
            emberAccumulator = 0.0D;
            ashAccumulator = 0.0D;
            bigPopAccumulator = 0.0D;
            smallPopAccumulator = 0.0D;
            sprayBurstAccumulator = 0.0D;
            POP_SURFACE_CACHE.clear();
            RECENT_SURFACE_EVENTS.clear();
            return;
        }

        // Order matters: the surface cache is refreshed before the pop and spray steps that read
        // it, while embers and ash search for lava on their own.
        tickEmbers(level, minecraft.player, config);
        tickGlowingAsh(level, minecraft.player, config);
        updatePopSurfaceCache(level, minecraft.player, config);
        // Big pops run before small ones; both mark the shared cooldown map, so a big pop this
        // tick can block a small pop at the same spot.
        tickLavaPops(level, minecraft.player, config, false);
        tickLavaPops(level, minecraft.player, config, true);
        tickLavaSpray(level, minecraft.player, config);
    }

    private static void tickLavaSpray(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (!config.lavaSprayEnabled || config.lavaSprayBurstRate <= 0.0D || config.lavaSprayParticleCap <= 0) {
            sprayBurstAccumulator = 0.0D;
            return;
        }

        // A configured cap above 512 is treated as 512.
        int cap = Mth.clamp(config.lavaSprayParticleCap, 0, 512);
        // At the cap, credit is held at most 1.0 so one burst is ready once room frees, without a
        // backlog building up.
        if (LavaSprayParticle.activeCount() >= cap) {
            sprayBurstAccumulator = Math.min(sprayBurstAccumulator, 1.0D);
            return;
        }

        if (POP_SURFACE_CACHE.isEmpty()) {
            sprayBurstAccumulator = 0.0D;
            return;
        }

        double rate = Mth.clamp(config.lavaSprayBurstRate, 0.0D, 20.0D);
        // Only cached surfaces inside the spray range count toward the rate, so a large cache
        // mostly outside that range still yields few bursts.
        double spraySurfaceScale = spraySurfaceRateScale(player, config);
        if (spraySurfaceScale <= 0.0D) {
            sprayBurstAccumulator = 0.0D;
            return;
        }

        // With rate 1, a dry overworld and 64 eligible surfaces this is 0.02 credit per tick,
        // about one burst every 50 ticks.
        double perTick = SPRAY_BURST_BASE_SPAWN_RATE * rate * lavaDimensionMultiplier(level) * spraySurfaceScale;
        // Credit is capped between 1.0 and 4.0; at perTick 0.02 the cap is max(1, 1.04) = 1.04, so
        // only one burst can be banked.
        double accumulatorCap = Math.min(4.0D, Math.max(1.0D, perTick * 2.0D + 1.0D));
        sprayBurstAccumulator = Math.min(accumulatorCap, sprayBurstAccumulator + perTick);
        int bursts = 0;
        // At most two bursts per tick, and the active count is re-read before each because a burst
        // adds many particles.
        while (sprayBurstAccumulator >= 1.0D && bursts < 2 && LavaSprayParticle.activeCount() < cap) {
            if (!trySpawnLavaSprayBurst(level, player, config, cap)) {
                // A failed search costs 0.35 credit and ends the tick, so the spawner waits to
                // re-accumulate rather than retrying in the same tick.
                sprayBurstAccumulator = Math.max(0.0D, sprayBurstAccumulator - 0.35D);
                break;
            }
            sprayBurstAccumulator -= 1.0D;
            bursts++;
        }
    }

    private static void tickLavaPops(ClientLevel level, LocalPlayer player, ExperimentalConfig config, boolean small) {
        boolean enabled = small ? config.lavaPopSmallEnabled : config.lavaPopBigEnabled;
        double density = small ? config.lavaPopSmallDensity : config.lavaPopBigDensity;
        int configuredCap = small ? config.lavaPopSmallParticleCap : config.lavaPopBigParticleCap;
        if (!enabled || density <= 0.0D || configuredCap <= 0) {
            setPopAccumulator(small, 0.0D);
            return;
        }

        // Caps above 512 are treated as 512, separately for big and small pops.
        int cap = Mth.clamp(configuredCap, 0, 512);
        int active = small ? LavaPopParticle.activeSmallCount() : LavaPopParticle.activeBigCount();
        if (active >= cap) {
            setPopAccumulator(small, Math.min(popAccumulator(small), 1.0D));
            return;
        }

        if (POP_SURFACE_CACHE.isEmpty()) {
            setPopAccumulator(small, 0.0D);
            return;
        }

        double safeDensity = Mth.clamp(density, 0.0D, 20.0D);
        double base = small ? SMALL_POP_BASE_SPAWN_RATE : BIG_POP_BASE_SPAWN_RATE;
        // Big pops at density 1 with 128 cached surfaces in a dry overworld get 0.055 * 1 * 1.0 *
        // 2.0 = 0.11 credit per tick.
        double perTick = base * safeDensity * lavaDimensionMultiplier(level) * surfaceRateScale();
        // The per-tick spawn limit grows with density: density 4 gives ceil(2.0) = 2, density 20
        // gives ceil(6.0) = 6.
        int maxThisTick = Math.min(8, Math.max(1, Mth.ceil(1.0D + safeDensity * 0.25D)));
        // Credit is capped at twice the per-tick limit, and tighter when the rate is low; at
        // perTick 0.11 the cap is max(1, 1.22) = 1.22.
        double accumulatorCap = Math.min((double) maxThisTick * 2.0D, Math.max(1.0D, perTick * 2.0D + 1.0D));
        double accumulator = Math.min(accumulatorCap, popAccumulator(small) + perTick);
        int spawned = 0;
        // The active count is tracked locally, incremented per spawn, instead of being re-read
        // from the particle class.
        while (accumulator >= 1.0D && spawned < maxThisTick && active < cap) {
            if (!trySpawnLavaPop(level, player, config, small)) {
                accumulator = Math.max(0.0D, accumulator - 0.35D);
                break;
            }
            accumulator -= 1.0D;
            spawned++;
            active++;
        }
        // Pop credit lives in two shared fields, so the local copy is written back once at the
        // end.
        setPopAccumulator(small, accumulator);
    }

    private static void tickEmbers(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (!config.lavaEmbersEnabled || config.lavaEmberDensity <= 0.0D || config.lavaEmberParticleCap <= 0) {
            emberAccumulator = 0.0D;
            return;
        }

        // Embers allow a larger cap, clamped to at most 2000.
        int cap = Mth.clamp(config.lavaEmberParticleCap, 0, 2000);
        if (LavaEmberParticle.activeCount() >= cap) {
            emberAccumulator = Math.min(emberAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.lavaEmberDensity, 0.0D, 40.0D);
        // Ember rate is not scaled by the surface cache; each attempt finds its own lava by a
        // random column search.
        double perTick = EMBER_BASE_SPAWN_RATE * density * lavaDimensionMultiplier(level);
        // Density 10 allows ceil(1 + 6) = 7 embers per tick; the highest accepted density, 40,
        // allows 25.
        int maxThisTick = Math.min(32, Math.max(1, (int) Math.ceil(1.0D + density * 0.6D)));
        // Credit is capped at twice the per-tick limit, e.g. 14 at density 10.
        emberAccumulator = Math.min((double) maxThisTick * 2.0D, emberAccumulator + perTick);

        int spawned = 0;
        // The live ember count is re-read on each pass so the cap holds even within one tick.
        while (emberAccumulator >= 1.0D && spawned < maxThisTick && LavaEmberParticle.activeCount() < cap) {
            if (!trySpawnEmber(level, player, config)) {
                emberAccumulator = Math.max(0.0D, emberAccumulator - 0.35D);
                break;
            }
            emberAccumulator -= 1.0D;
            spawned++;
        }
    }

    private static void tickGlowingAsh(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (!config.glowingAshEnabled || config.glowingAshDensity <= 0.0D || config.glowingAshParticleCap <= 0) {
            ashAccumulator = 0.0D;
            return;
        }

        // Glowing ash allows up to 3000 live particles.
        int cap = Mth.clamp(config.glowingAshParticleCap, 0, 3000);
        if (GlowingAshParticle.activeCount() >= cap) {
            ashAccumulator = Math.min(ashAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.glowingAshDensity, 0.0D, 40.0D);
        double perTick = ASH_BASE_SPAWN_RATE * density * lavaDimensionMultiplier(level);
        // Density 10 allows ceil(1 + 7) = 8 ash particles per tick; density 40 allows 29.
        int maxThisTick = Math.min(36, Math.max(1, (int) Math.ceil(1.0D + density * 0.7D)));
        ashAccumulator = Math.min((double) maxThisTick * 2.0D, ashAccumulator + perTick);

        int spawned = 0;
        while (ashAccumulator >= 1.0D && spawned < maxThisTick && GlowingAshParticle.activeCount() < cap) {
            if (!trySpawnGlowingAsh(level, player, config)) {
                ashAccumulator = Math.max(0.0D, ashAccumulator - 0.35D);
                break;
            }
            ashAccumulator -= 1.0D;
            spawned++;
        }
    }

    private static boolean trySpawnEmber(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // Search parameters are clamped so an out-of-range config still yields a bounded search of
        // 4 to 96 columns.
        double spawnRange = Mth.clamp(config.lavaEmberSpawnRange, 4.0D, 64.0D);
        double verticalRange = Mth.clamp(config.lavaEmberVerticalRange, 2.0D, 48.0D);
        int attempts = Mth.clamp(config.lavaEmberSearchAttempts, 4, 96);

        for (int i = 0; i < attempts; i++) {
            BlockPos lavaPos = randomLavaSurface(level, player, spawnRange, verticalRange);
            if (lavaPos == null) {
                continue;
            }

            // The ember starts 0.1 inside the block edges and just above the full block height,
            // independent of the lava's actual fluid height.
            double x = lavaPos.getX() + 0.1D + RANDOM.nextDouble() * 0.8D;
            double y = lavaPos.getY() + 1.015D + RANDOM.nextDouble() * 0.045D;
            double z = lavaPos.getZ() + 0.1D + RANDOM.nextDouble() * 0.8D;
            // The block the particle would start in must be air or replaceable without fluid, so
            // embers do not begin inside a solid block or water.
            if (!isOpenSpawn(level, BlockPos.containing(x, y, z))) {
                continue;
            }

            double xSpeed = 0.0D;
            // Only vertical speed is set, taken from the config without clamping.
            double ySpeed = config.lavaEmberRiseSpeed;
            double zSpeed = 0.0D;
            level.addParticle(BloomMod.LAVA_EMBER_PARTICLE, x, y, z, xSpeed, ySpeed, zSpeed);
            return true;
        }

        // Every sampled column missed, which makes the caller deduct 0.35 credit.
        return false;
    }

    private static boolean trySpawnGlowingAsh(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double spawnRange = Mth.clamp(config.glowingAshSpawnRange, 4.0D, 64.0D);
        double verticalRange = Mth.clamp(config.glowingAshVerticalRange, 2.0D, 48.0D);
        int attempts = Mth.clamp(config.glowingAshSearchAttempts, 4, 96);

        for (int i = 0; i < attempts; i++) {
            BlockPos lavaPos = randomLavaSurface(level, player, spawnRange, verticalRange);
            if (lavaPos == null) {
                continue;
            }

            // Horizontal scatter scales with the vertical range: range 16 gives 1.92 blocks, small
            // ranges floor at 0.75 and large ones stop at 4.
            double spread = Math.min(4.0D, Math.max(0.75D, verticalRange * 0.12D));
            double x = lavaPos.getX() + 0.5D + randomCentered(spread);
            // Ash starts 1.15 to at most 7.15 blocks above the lava block; with vertical range 16
            // the extra height is up to 5.6.
            double y = lavaPos.getY() + 1.15D + RANDOM.nextDouble()
                * Math.min(6.0D, Math.max(1.0D, verticalRange * 0.35D));
            double z = lavaPos.getZ() + 0.5D + randomCentered(spread);
            if (!isOpenSpawn(level, BlockPos.containing(x, y, z))) {
                continue;
            }

            // The horizontal drift direction is uniformly random, with magnitude equal to the
            // configured speed clamped to 0..4.
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double speed = Mth.clamp(config.glowingAshSpeed, 0.0D, 4.0D);
            double xSpeed = Math.cos(angle) * speed;
            double ySpeed = config.glowingAshDrift;
            double zSpeed = Math.sin(angle) * speed;
            level.addParticle(BloomMod.GLOWING_ASH_PARTICLE, x, y, z, xSpeed, ySpeed, zSpeed);
            return true;
        }

        return false;
    }

    private static boolean trySpawnLavaPop(ClientLevel level, LocalPlayer player, ExperimentalConfig config, boolean small) {
        if (POP_SURFACE_CACHE.isEmpty()) {
            return false;
        }

        // Up to 12 random picks with replacement, so a small cache may test the same entry more
        // than once.
        int attempts = Math.min(12, POP_SURFACE_CACHE.size());
        for (int i = 0; i < attempts; i++) {
            BlockPos lavaPos = POP_SURFACE_CACHE.get(RANDOM.nextInt(POP_SURFACE_CACHE.size()));
            // Entries that have gone stale are pruned here as well as in the periodic sweep,
            // shrinking the cache for later picks.
            if (!isValidPopSurface(level, player, lavaPos, config)) {
                POP_SURFACE_CACHE.remove(lavaPos);
                if (POP_SURFACE_CACHE.isEmpty()) {
                    return false;
                }
                continue;
            }
            // A surface near a recent pop or spray is skipped but stays cached for later ticks.
            if (isSurfaceEventCoolingDown(lavaPos, level.getGameTime())) {
                continue;
            }

            BlockState lavaState = level.getBlockState(lavaPos);
            // The fluid height places the pop on the visible lava surface rather than the block
            // top.
            double surfaceHeight = lavaState.getFluidState().getHeight(level, lavaPos);
            if (surfaceHeight <= 0.0D) {
                continue;
            }

            // The pop lands 0.16 inside the block edges, slightly above the fluid surface.
            double x = lavaPos.getX() + 0.16D + RANDOM.nextDouble() * 0.68D;
            double y = lavaPos.getY() + surfaceHeight + 0.012D;
            double z = lavaPos.getZ() + 0.16D + RANDOM.nextDouble() * 0.68D;
            // Small pops choose between two particle types with equal chance; big pops always use
            // one type.
            SimpleParticleType particleType = small
                ? (RANDOM.nextBoolean() ? BloomMod.LAVA_POP_SMALL_PARTICLE : BloomMod.LAVA_POP_SNAPPY_PARTICLE)
                : BloomMod.LAVA_POP_BIG_PARTICLE;
            level.addParticle(particleType, x, y, z, 0.0D, 0.0D, 0.0D);
            markSurfaceEvent(lavaPos, level.getGameTime());
            return true;
        }

        return false;
    }

    private static boolean isWithinSprayRange(LocalPlayer player, BlockPos pos, ExperimentalConfig config) {
        // Spray range is horizontal only, clamped to 4..48, and measured from the block centre, so
        // spray may use a subset of the pop surfaces.
        double range = Mth.clamp(config.lavaSpraySpawnRange, 4.0D, 48.0D);
        double dx = pos.getX() + 0.5D - player.getX();
        double dz = pos.getZ() + 0.5D - player.getZ();
        return dx * dx + dz * dz <= range * range;
    }

    private static boolean trySpawnLavaSprayBurst(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int cap) {
        if (POP_SURFACE_CACHE.isEmpty()) {
            return false;
        }

        // Spray tries up to 32 picks, more than pops, since the range and cooldown filters reject
        // more candidates.
        int attempts = Math.min(32, POP_SURFACE_CACHE.size());
        for (int i = 0; i < attempts; i++) {
            BlockPos lavaPos = POP_SURFACE_CACHE.get(RANDOM.nextInt(POP_SURFACE_CACHE.size()));
            if (!isValidPopSurface(level, player, lavaPos, config)) {
                POP_SURFACE_CACHE.remove(lavaPos);
                if (POP_SURFACE_CACHE.isEmpty()) {
                    return false;
                }
                continue;
            }
            if (!isWithinSprayRange(player, lavaPos, config)) {
                continue;
            }
            if (isSurfaceEventCoolingDown(lavaPos, level.getGameTime())) {
                continue;
            }

            BlockState lavaState = level.getBlockState(lavaPos);
            double surfaceHeight = lavaState.getFluidState().getHeight(level, lavaPos);
            if (surfaceHeight <= 0.0D) {
                continue;
            }

            double originX = lavaPos.getX() + 0.2D + RANDOM.nextDouble() * 0.6D;
            double originY = lavaPos.getY() + surfaceHeight + 0.025D;
            double originZ = lavaPos.getZ() + 0.2D + RANDOM.nextDouble() * 0.6D;
            // Burst size is drawn uniformly from min..max inclusive: min 4 and max 8 gives 4 +
            // nextInt(5), so 4 to 8; a max below min is lifted to min.
            int minCount = Mth.clamp(config.lavaSprayMinBurstParticles, 1, 32);
            int maxCount = Mth.clamp(config.lavaSprayMaxBurstParticles, minCount, 32);
            int requested = minCount + (maxCount > minCount ? RANDOM.nextInt(maxCount - minCount + 1) : 0);
            // The burst is trimmed to the room left under the cap: cap 100 with 97 active gives at
            // most 3 droplets.
            int count = Math.min(requested, Math.max(0, cap - LavaSprayParticle.activeCount()));
            if (count <= 0) {
                return false;
            }

            double launchForce = Mth.clamp(config.lavaSprayLaunchForce, 0.02D, 0.6D);
            double launchVariation = Mth.clamp(config.lavaSprayLaunchVariation, 0.0D, 1.0D);
            double spread = Mth.clamp(config.lavaSpraySpread, 0.0D, 0.35D);
            double angleOffset = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Droplets fan out evenly around the origin, each jittered within its own sector.
            for (int particle = 0; particle < count; particle++) {
                // Each droplet gets an equal slice of the circle and is jittered by up to 3/8 of
                // it either way; 6 droplets give 60° sectors and ±22.5° jitter.
                double sector = Math.PI * 2.0D / count;
                double angle = angleOffset + sector * particle + (RANDOM.nextDouble() - 0.5D) * sector * 0.75D;
                // Horizontal speed ranges from 0.35 to 1.25 times the clamped spread.
                double horizontalSpeed = spread * (0.35D + RANDOM.nextDouble() * 0.9D);
                double xSpeed = Math.cos(angle) * horizontalSpeed;
                // Vertical launch multiplier spans 1 ± variation, e.g. 0.5..1.5 at variation 0.5;
                // the 0.15..1.85 clamp bounds it when variation is 1.
                double ySpeed = launchForce
                    * Mth.clamp(1.0D + (RANDOM.nextDouble() * 2.0D - 1.0D) * launchVariation, 0.15D, 1.85D);
                double zSpeed = Math.sin(angle) * horizontalSpeed;
                level.addParticle(
                    BloomMod.LAVA_SPRAY_PARTICLE,
                    originX + randomCentered(0.035D),
                    originY,
                    originZ + randomCentered(0.035D),
                    xSpeed,
                    ySpeed,
                    zSpeed
                );
            }
            // The flash is a single extra particle, spawned only when enabled with nonzero
            // opacity, and it does not count toward the spray burst size.
            if (config.lavaSprayFlashEnabled && config.lavaSprayFlashOpacity > 0.0D) {
                level.addParticle(BloomMod.LAVA_SPRAY_FLASH_PARTICLE, originX, originY + 0.03D, originZ, 0.0D, 0.0D, 0.0D);
            }
            playLavaSpraySound(level, originX, originY, originZ, config);
            // The cooldown is recorded whether or not the sound actually played.
            markSurfaceEvent(lavaPos, level.getGameTime());
            return true;
        }

        return false;
    }

    private static void playLavaSpraySound(ClientLevel level, double x, double y, double z, ExperimentalConfig config) {
        if (!config.lavaSpraySoundsEnabled) {
            return;
        }

        // A chance of N plays the sound on average once in N bursts; 1 plays it every time.
        int chance = Mth.clamp(config.lavaSpraySoundChance, 1, 100);
        if (chance > 1 && RANDOM.nextInt(chance) != 0) {
            return;
        }

        float volume = (float) Mth.clamp(config.lavaSpraySoundVolume, 0.0D, 2.0D);
        if (volume <= 0.0F) {
            return;
        }

        // Avoid playing the same variant twice in a row.
        int soundIndex = RANDOM.nextInt(SPRAY_SOUNDS.length);
        // Bumping to the next index avoids repeating the last played variant.
        if (SPRAY_SOUNDS.length > 1 && soundIndex == lastSpraySoundIndex) {
            soundIndex = (soundIndex + 1) % SPRAY_SOUNDS.length;
        }
        SoundEvent sound = SPRAY_SOUNDS[soundIndex];
        // The external interop check can veto playback, in which case the last played index is not
        // updated.
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.LAVA_SPRAY, level, x, y, z, sound)) {
            return;
        }
        lastSpraySoundIndex = soundIndex;
        float variation = (float) Mth.clamp(config.lavaSpraySoundPitchVariation, 0.0D, 0.5D);
        // Pitch varies by up to ±variation around 1.0, e.g. 0.5..1.5 at the 0.5 limit, then is
        // kept within 0.5..2.0.
        float pitch = 1.0F + (RANDOM.nextFloat() * 2.0F - 1.0F) * variation;
        pitch = Mth.clamp(pitch, 0.5F, 2.0F);
        // The final false requests no distance delay for the local sound.
        level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);
    }

    private static void updatePopSurfaceCache(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // None of the three cache users is enabled, so sampling is skipped and the cache and
        // cooldowns are dropped.
        if (!config.lavaPopBigEnabled && !config.lavaPopSmallEnabled && !config.lavaSprayEnabled) {
            POP_SURFACE_CACHE.clear();
            RECENT_SURFACE_EVENTS.clear();
            return;
        }

        // Expired cooldowns are pruned once per tick here, keeping later linear scans short.
        pruneSurfaceEventCooldowns(level.getGameTime());
        double spawnRange = Mth.clamp(config.lavaPopSpawnRange, 4.0D, 64.0D);
        double verticalRange = Mth.clamp(config.lavaPopVerticalRange, 2.0D, 48.0D);
        int configuredSamples = Mth.clamp(config.lavaPopSearchAttempts, 4, 96);
        BlockPos currentCenter = player.blockPosition();
        // Computed before sampling; this call also moves the anchor when it reports movement.
        boolean movedFarEnoughToRevalidate = movedFromPopCacheCenter(currentCenter);
        // Sampling uses half the configured attempts, clamped to 4..48; 24 attempts give 12
        // samples per tick.
        int samplesPerTick = Mth.clamp(configuredSamples / 2, 4, 48);
        for (int i = 0; i < samplesPerTick; i++) {
            BlockPos surface = randomLavaPopSurface(level, player, spawnRange, verticalRange);
            // Surfaces without enough nearby lava or already cached are skipped; contains is a
            // linear scan over at most 192 entries.
            if (surface == null || !hasLavaArea(level, surface) || POP_SURFACE_CACHE.contains(surface)) {
                continue;
            }
            POP_SURFACE_CACHE.add(surface);
            // Over the 192-entry cap the oldest entries are removed from the front, so the cache
            // favours recent samples.
            while (POP_SURFACE_CACHE.size() > 192) {
                POP_SURFACE_CACHE.remove(0);
            }
        }

        // Revalidate periodically, or right away after the player has moved.
        popCacheValidationTicker++;
        // A full validity sweep runs every 20 ticks, or immediately once the player has moved far
        // enough.
        if (popCacheValidationTicker < 20 && !movedFarEnoughToRevalidate) {
            return;
        }
        popCacheValidationTicker = 0;
        // Removal goes through the iterator to avoid a concurrent modification error while
        // sweeping.
        Iterator<BlockPos> iterator = POP_SURFACE_CACHE.iterator();
        while (iterator.hasNext()) {
            if (!isValidPopSurface(level, player, iterator.next(), config)) {
                iterator.remove();
            }
        }
    }

    private static BlockPos randomLavaPopSurface(ClientLevel level, LocalPlayer player, double spawnRange,
                                                 double verticalRange) {
        // The square root makes samples uniform over the disc area instead of bunching near the
        // player.
        double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
        // Unlike the ember and ash search, this scans the full vertical range above and below the
        // player.
        int range = Math.max(1, Mth.ceil(verticalRange));
        // Both bounds stay one block inside the world limits so the check of the block above stays
        // in range.
        int maxY = Mth.clamp(Mth.floor(player.getY()) + range, level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(Mth.floor(player.getY()) - range, level.getMinY() + 1, level.getMaxY() - 2);

        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);
        // Scanning top-down returns the highest exposed lava surface in the column.
        for (int y = maxY; y >= minY; y--) {
            mutable.set(x, y, z);
            if (isExposedLavaSurface(level, mutable)) {
                return mutable.immutable();
            }
        }
        return null;
    }

    private static boolean isValidPopSurface(ClientLevel level, LocalPlayer player, BlockPos pos, ExperimentalConfig config) {
        if (!isExposedLavaSurface(level, pos) || !hasLavaArea(level, pos)) {
            return false;
        }

        // Validity allows 4 extra blocks horizontally and 2 vertically beyond the sampling range,
        // so a surface sampled at the edge stays cached during small movements.
        double horizontalRange = Mth.clamp(config.lavaPopSpawnRange, 4.0D, 64.0D) + 4.0D;
        double dx = pos.getX() + 0.5D - player.getX();
        double dz = pos.getZ() + 0.5D - player.getZ();
        if (dx * dx + dz * dz > horizontalRange * horizontalRange) {
            return false;
        }

        double verticalRange = Mth.clamp(config.lavaPopVerticalRange, 2.0D, 48.0D) + 2.0D;
        return Math.abs(pos.getY() + 0.5D - player.getY()) <= verticalRange;
    }

    // True when at least three lava blocks lie in the 3x3 area at and below the center.
    private static boolean hasLavaArea(ClientLevel level, BlockPos center) {
        int lavaBlocks = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Only the centre's layer and the one below are checked; the centre counts, flowing lava
        // counts, and the scan stops at the third hit.
        for (int dy = -1; dy <= 0; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.getFluidState(mutable).is(FluidTags.LAVA)) {
                        lavaBlocks++;
                        if (lavaBlocks >= 3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static double surfaceRateScale() {
        // Scale from every cached surface, e.g. 96 surfaces give 1.5.
        return POP_SURFACE_CACHE.size() / SURFACE_RATE_REFERENCE_BLOCKS;
    }

    private static double spraySurfaceRateScale(LocalPlayer player, ExperimentalConfig config) {
        int eligible = 0;
        for (BlockPos surface : POP_SURFACE_CACHE) {
            if (isWithinSprayRange(player, surface, config)) {
                eligible++;
            }
        }
        // Counts only cached surfaces inside spray range, so spray rate falls to zero when all
        // nearby lava lies beyond it.
        return eligible / SURFACE_RATE_REFERENCE_BLOCKS;
    }

    private static boolean movedFromPopCacheCenter(BlockPos currentCenter) {
        // With no anchor yet, the current position becomes it and a sweep is requested.
        if (lastPopCacheCenter == null) {
            lastPopCacheCenter = currentCenter.immutable();
            return true;
        }
        long dx = (long) currentCenter.getX() - (long) lastPopCacheCenter.getX();
        long dy = (long) currentCenter.getY() - (long) lastPopCacheCenter.getY();
        long dz = (long) currentCenter.getZ() - (long) lastPopCacheCenter.getZ();
        // Movement counts as far once the horizontal distance reaches 4 blocks (squared 16) or the
        // vertical shift reaches 4 blocks; long math avoids overflow in the squares.
        if (dx * dx + dz * dz >= 16L || Math.abs(dy) >= 4L) {
            lastPopCacheCenter = currentCenter.immutable();
            return true;
        }
        return false;
    }

    private static boolean isSurfaceEventCoolingDown(BlockPos candidate, long gameTime) {
        for (Map.Entry<BlockPos, Long> entry : RECENT_SURFACE_EVENTS.entrySet()) {
            // Entries at least 12 ticks old are ignored here, since pruning runs only once per
            // tick.
            if (gameTime - entry.getValue() >= LOCAL_SURFACE_COOLDOWN_TICKS) {
                continue;
            }
            BlockPos recent = entry.getKey();
            if (Math.abs(candidate.getY() - recent.getY()) > 1) {
                continue;
            }
            double dx = candidate.getX() - recent.getX();
            double dz = candidate.getZ() - recent.getZ();
            if (dx * dx + dz * dz <= LOCAL_SURFACE_COOLDOWN_RADIUS_SQUARED) {
                return true;
            }
        }
        return false;
    }

    private static void markSurfaceEvent(BlockPos surface, long gameTime) {
        // A newer event at the same surface replaces the older time, extending its cooldown.
        RECENT_SURFACE_EVENTS.put(surface.immutable(), gameTime);
    }

    private static void pruneSurfaceEventCooldowns(long gameTime) {
        // Drops entries whose 12-tick cooldown has passed.
        RECENT_SURFACE_EVENTS.entrySet().removeIf(entry -> gameTime - entry.getValue() >= LOCAL_SURFACE_COOLDOWN_TICKS);
    }

    private static double popAccumulator(boolean small) {
        return small ? smallPopAccumulator : bigPopAccumulator;
    }

    private static void setPopAccumulator(boolean small, double value) {
        if (small) {
            smallPopAccumulator = value;
        } else {
            bigPopAccumulator = value;
        }
    }

    private static BlockPos randomLavaSurface(ClientLevel level, LocalPlayer player, double spawnRange, double verticalRange) {
        // Same uniform disc sampling as the pop search, but the vertical scan covers only half the
        // range each way.
        double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
        return findExposedLavaSurface(level, x, Mth.floor(player.getY()), z, verticalRange);
    }

    private static BlockPos findExposedLavaSurface(ClientLevel level, int x, int centerY, int z, double verticalRange) {
        // Vertical range 16 scans 8 blocks above and below the player, at least 1 each way.
        int halfRange = Math.max(1, Mth.ceil(verticalRange * 0.5D));
        int maxY = Mth.clamp(centerY + halfRange, level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(centerY - halfRange, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);
        for (int y = maxY; y >= minY; y--) {
            mutable.set(x, y, z);
            if (isExposedLavaSurface(level, mutable)) {
                return mutable.immutable();
            }
        }
        return null;
    }

    private static boolean isExposedLavaSurface(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only source lava counts, so flowing lava never produces particles.
        if (!state.getFluidState().is(FluidTags.LAVA) || !state.getFluidState().isSource()) {
            return false;
        }

        BlockState above = level.getBlockState(pos.above());
        // The block above must hold neither lava nor water and be air or replaceable and
        // non-occluding.
        return !above.getFluidState().is(FluidTags.LAVA)
            && !above.getFluidState().is(FluidTags.WATER)
            && isOpenAboveLava(above);
    }

    private static boolean isOpenAboveLava(BlockState state) {
        if (state.isAir()) {
            return true;
        }
        return state.canBeReplaced()
            && !state.canOcclude()
            && !state.getFluidState().is(FluidTags.LAVA)
            && !state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isOpenSpawn(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A spawn block qualifies if it is air or replaceable with no fluid.
        return state.isAir() || (state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    private static double randomCentered(double amount) {
        // Uniform value in [-amount, amount), used to scatter positions around a centre.
        return (RANDOM.nextDouble() * 2.0D - 1.0D) * amount;
    }

    private static double lavaDimensionMultiplier(ClientLevel level) {
        // The Nether gets a flat 1.2; elsewhere the factor rises from 1.0 to 1.2 with the rain
        // level.
        return level.dimension().equals(Level.NETHER) ? 1.2D : 1.0D + Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F) * 0.2D;
    }

    private static void reset() {
        // Zeroing the stored identity makes the next valid tick compare against a fresh value
        // alongside the rest of the cleared state.
        lastLevelIdentity = 0;
        emberAccumulator = 0.0D;
        ashAccumulator = 0.0D;
        bigPopAccumulator = 0.0D;
        smallPopAccumulator = 0.0D;
        sprayBurstAccumulator = 0.0D;
        POP_SURFACE_CACHE.clear();
        RECENT_SURFACE_EVENTS.clear();
        popCacheValidationTicker = 0;
        lastPopCacheCenter = null;
        lastSpraySoundIndex = -1;
        // The particle classes' live counts are reset too, so caps start from zero with the next
        // level.
        LavaEmberParticle.resetActiveCount();
        GlowingAshParticle.resetActiveCount();
        LavaPopParticle.resetActiveCounts();
        LavaSprayParticle.resetActiveCount();
        LavaDropletSplashParticle.resetActiveCount();
    }
}
