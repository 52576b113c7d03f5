/*
 * Spawns client-side mist particles around the local player, once per call to tick. Each tick
 * checks world, pause, level change and config, then samples player movement. It adds a fractional
 * spawn rate to a shared accumulator; the rate combines the biome rate, the sky mist rate and two
 * movement boosts. It then emits one particle per whole unit, up to a per-tick limit and the
 * global particle cap. trySpawn picks a position in priority order: sky mist, rain-hit water,
 * underwater, cave air, then a surface or cave column scan. shouldSpawnForContext filters each
 * position by the biome at that spot. The accumulator, last level identity and last player
 * position are static and shared across ticks, so sampleMovement compares against whatever
 * position the previous tick recorded.
 */
package com.quavolin.client.experimental.mist;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import com.quavolin.client.experimental.weather.NetherStormController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Only static members and a private constructor, so every caller works on the same accumulator and
 * movement baseline.
 */
public final class MistSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Number of outer attempts in trySpawn. Each attempt may also run an inner search of its own
     * (8, 12, 12 or 10 tries) before falling back to a column scan.
     */
    private static final int MAX_SEARCH_ATTEMPTS = 28;
    /**
     * findCandidate scans from 8 blocks above the sampled y down to 14 below it, clamped to the
     * world's height range.
     */
    private static final int VERTICAL_SEARCH_ABOVE = 8;
    private static final int VERTICAL_SEARCH_BELOW = 14;
    /**
     * The ground-mist movement boost is speed * 0.55 * densityScale, capped at
     * MAX_MOVEMENT_SPAWN_BOOST.
     */
    private static final double MOVEMENT_SPAWN_SCALE = 0.55D;
    private static final double MAX_MOVEMENT_SPAWN_BOOST = 4.0D;
    /**
     * Sky mist has its own scale and a slightly higher cap, because its boost is also multiplied
     * by precipitation strength.
     */
    private static final double SKY_MIST_MOVEMENT_SPAWN_SCALE = 0.52D;
    private static final double MAX_SKY_MIST_MOVEMENT_SPAWN_BOOST = 4.5D;
    /**
     * Caps speedBlocks so a teleport or very fast flight cannot produce an unbounded boost or
     * lead.
     */
    private static final double MAX_MOVEMENT_SPEED = 8.0D;
    /**
     * Lead distance is min(radius * 0.40, speed * 2.0); at speed 1.0 and radius 24 that is
     * min(9.6, 2.0) = 2.0 blocks.
     */
    private static final double MOVEMENT_LEAD_MULTIPLIER = 2.0D;
    private static final double MAX_MOVEMENT_LEAD_FRACTION = 0.40D;

    /**
     * Fractional spawn budget carried between ticks; each whole unit lets one particle be spawned.
     */
    private static double spawnAccumulator;
    /**
     * identityHashCode of the last seen ClientLevel; 0 after reset, so the next level always reads
     * as new.
     */
    private static int lastLevelIdentity;
    /**
     * False until a first position is recorded, so the first sample cannot report a jump from the
     * origin.
     */
    private static boolean hasLastPlayerPos;
    private static double lastPlayerX;
    private static double lastPlayerY;
    private static double lastPlayerZ;

    private MistSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // Any missing client piece means no world to render into, so everything is cleared,
        // including MistParticle's active count.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            reset();
            return;
        }
        // While paused only the budget is dropped. The last position is not updated, so the first
        // tick after unpausing measures movement across the whole pause.
        if (minecraft.isPaused()) {
            spawnAccumulator = 0.0D;
            return;
        }

        ClientLevel level = minecraft.level;
        int identity = System.identityHashCode(level);
        // A different identity means a new level object (joining a world or changing dimension),
        // so the old budget, particle count and movement baseline no longer apply.
        if (identity != lastLevelIdentity) {
            lastLevelIdentity = identity;
            spawnAccumulator = 0.0D;
            MistParticle.resetActiveCount();
            hasLastPlayerPos = false;
        }
        // Sampled before the config checks so the baseline stays current while mist is disabled;
        // re-enabling therefore does not see a huge jump.
        MovementSample movement = sampleMovement(minecraft.player);

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.mistEnabled) {
            spawnAccumulator = 0.0D;
            return;
        }

        BlockPos playerPos = minecraft.player.blockPosition();
        ExperimentalConfig.MistBiomeProfile playerProfile = resolveProfile(level, playerPos, config);
        float rain = ShineWeatherInterop.rain(level);
        float netherStorm = NetherStormController.intensity(level);
        boolean skyMistActive = isSkyMistActive(level, minecraft.player, config, playerProfile, rain, netherStorm);
        // A disabled profile blocks everything; a zero-density profile still allows spawning when
        // sky mist is active.
        if (!playerProfile.enabled || (playerProfile.density <= 0.0D && !skyMistActive)) {
            spawnAccumulator = 0.0D;
            return;
        }
        // With no sky mist and every ground context switched off, no candidate search could
        // succeed, so the budget is not built up.
        if (!skyMistActive && !playerProfile.surfaceEnabled && !playerProfile.underwaterEnabled && !playerProfile.caveEnabled && !playerProfile.caveAirEnabled) {
            spawnAccumulator = 0.0D;
            return;
        }

        // At the cap the budget is limited to 1 rather than cleared, so at most one spawn is
        // pending once room frees up.
        if (MistParticle.activeCount() >= config.mistParticleCap) {
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        // Clamp the profile density to 0..20 before it feeds any rate formula.
        double biomeDensity = Mth.clamp(playerProfile.density, 0.0D, 20.0D);
        double skyMistDensity = skyMistActive ? skyMistDensity(config, netherStorm) : 0.0D;
        // Four independent contributions are summed. Sky-mist terms return 0 when the density
        // passed in is 0, so an inactive sky adds nothing.
        double perTick = computeSpawnRate(level, config, playerProfile, biomeDensity, netherStorm)
                + computeSkyMistSpawnRate(level, config, skyMistDensity, netherStorm)
                + computeMovementSpawnBoost(movement, biomeDensity)
                + computeSkyMistMovementSpawnBoost(movement, skyMistDensity, rain, netherStorm);
        if (perTick <= 0.0D) {
            return;
        }

        // The per-tick limit follows the larger of the two densities, so heavy sky mist can raise
        // the limit even where ground density is low.
        int maxPerTick = maxSpawnsPerTick(Math.max(biomeDensity, skyMistDensity), movement.speedBlocks(), rain, netherStorm, config);
        // The backlog never exceeds two ticks' worth of spawns; with maxPerTick 4 and a budget of
        // 7.5 plus 1.2 per tick, it stops at 8.
        spawnAccumulator = Math.min(maxPerTick * 2.0D, spawnAccumulator + perTick);
        int spawned = 0;
        // The loop also rechecks the cap, because each spawn may push the active count to the
        // limit mid-tick.
        while (spawnAccumulator >= 1.0D && spawned < maxPerTick && MistParticle.activeCount() < config.mistParticleCap) {
            if (!trySpawn(minecraft, level, minecraft.player, config, playerProfile, movement)) {
                // A failed trySpawn already used all 28 attempts. Only 0.35 is taken off and the
                // loop stops, so terrain with no valid spot drains the budget slowly instead of
                // retrying every tick.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
            spawned++;
        }
    }

    /**
     * Ground mist rate: base = 0.06 * density, scaled by night and weather. For density 5, full
     * night, nightBoost 0.5 and no rain: 0.3 * 1.5 = 0.45 per tick. Outside the Overworld the base
     * is cut to 65%. The rain-on-water term is added separately, so night does not scale it.
     */
    private static double computeSpawnRate(ClientLevel level,
                                           ExperimentalConfig config,
                                           ExperimentalConfig.MistBiomeProfile profile,
                                           double density,
                                           float netherStorm) {
        float night = nightFactor(level.getOverworldClockTime());
        float rain = ShineWeatherInterop.rain(level);
        float thunder = ShineWeatherInterop.thunder(level);
        double base = 0.060D * density;
        double nightMultiplier = 1.0D + night * profile.nightBoost;
        double rainBoost = Mth.clamp(config.mistRainDensityBoost, 0.0D, 20.0D);
        double thunderBoost = Mth.clamp(config.mistThunderDensityBoost, 0.0D, 20.0D);
        double rainWaterBoost = Mth.clamp(config.mistRainWaterDensityBoost, 0.0D, 20.0D);
        double netherStormBoost = Mth.clamp(config.mistNetherStormDensityBoost, 0.0D, 40.0D);
        if (!level.dimension().equals(Level.OVERWORLD)) {
            base *= 0.65D;
        }
        return base * nightMultiplier * (1.0D + rain * rainBoost + thunder * thunderBoost + netherStorm * netherStormBoost)
                + density * rain * rainWaterBoost * 0.10D;
    }

    /**
     * Sky mist rate is zero unless it rains or a Nether storm is active. With skyDensity 4, rain 1
     * and no thunder: 4 * 0.2 * 1 = 0.8 per tick. Thunder only amplifies the rain part.
     */
    private static double computeSkyMistSpawnRate(ClientLevel level, ExperimentalConfig config, double skyDensity, float netherStorm) {
        if (skyDensity <= 0.0D || !config.mistSkyEnabled) {
            return 0.0D;
        }
        float rain = ShineWeatherInterop.rain(level);
        if (rain <= 0.0F && netherStorm <= 0.0F) {
            return 0.0D;
        }
        float thunder = ShineWeatherInterop.thunder(level);
        double thunderBoost = Mth.clamp(config.mistSkyThunderDensityBoost, 0.0D, 8.0D);
        return skyDensity * 0.20D * (rain * (1.0D + thunder * thunderBoost) + netherStorm);
    }

    /**
     * Ground movement boost. At speed 0.3 and density 5, densityScale = 0.5 + 0.6 = 1.1, giving
     * 0.3 * 0.55 * 1.1 ≈ 0.18 extra spawns per tick. Speeds at or below 0.05 count as standing
     * still.
     */
    private static double computeMovementSpawnBoost(MovementSample movement, double density) {
        if (movement.speedBlocks() <= 0.05D || density <= 0.0D) {
            return 0.0D;
        }
        double densityScale = Mth.clamp(0.5D + density * 0.12D, 0.5D, 2.2D);
        return Math.min(MAX_MOVEMENT_SPAWN_BOOST, movement.speedBlocks() * MOVEMENT_SPAWN_SCALE * densityScale);
    }

    /**
     * Sky movement boost, scaled by the stronger of rain and storm. speedFactor eases from 0 at
     * 0.035 to 1 at 0.20 blocks per tick. At speed 0.2, skyDensity 4 and rain 1: densityScale
     * 1.47, so (0.08 + 0.52) * 1.47 ≈ 0.88.
     */
    private static double computeSkyMistMovementSpawnBoost(MovementSample movement, double skyMistDensity, float rain, float netherStorm) {
        float precipitation = Math.max(rain, netherStorm);
        if (precipitation <= 0.0F || movement.speedBlocks() <= 0.035D || skyMistDensity <= 0.0D) {
            return 0.0D;
        }
        float speedFactor = smoothstep(0.035F, 0.20F, (float) Math.min(0.20D, movement.speedBlocks()));
        double densityScale = Mth.clamp(0.75D + skyMistDensity * 0.18D, 0.75D, 4.25D);
        return Math.min(MAX_SKY_MIST_MOVEMENT_SPAWN_BOOST, (0.08D + speedFactor * SKY_MIST_MOVEMENT_SPAWN_SCALE) * densityScale * precipitation);
    }

    /**
     * Per-tick spawn limit. The base is 4 up to density 5, then rises by 1 per 2 density units up
     * to 12 (density 9 gives 4 + 2 = 6). Movement, rain on water, rainy sky mist and Nether storm
     * each add a capped bonus, and the total never exceeds 48.
     */
    private static int maxSpawnsPerTick(double density, double movementSpeed, float rain, float netherStorm, ExperimentalConfig config) {
        double rainWaterBoost = Mth.clamp(config.mistRainWaterDensityBoost, 0.0D, 20.0D);
        int base = density <= 5.0D ? 4 : Math.min(12, 4 + (int) Math.ceil((density - 5.0D) / 2.0D));
        if (movementSpeed > 0.35D) {
            base += Math.min(6, (int) Math.ceil(movementSpeed * 1.25D));
        }
        if (rain > 0.0F && rainWaterBoost > 0.0D) {
            base += Math.min(12, (int) Math.ceil(rain * rainWaterBoost * 0.75D));
        }
        if (rain > 0.0F && config.mistSkyEnabled && config.mistSkyDensity > 0.0D) {
            // The rain sky-mist bonus uses the sky density without the storm term; the storm has
            // its own bonus below.
            base += Math.min(16, (int) Math.ceil(rain * skyMistDensity(config, 0.0F) * 1.15D + movementSpeed * 14.0D));
        }
        if (netherStorm > 0.0F) {
            double netherStormBoost = Mth.clamp(config.mistNetherStormDensityBoost + config.mistNetherStormSkyDensityBoost, 0.0D, 80.0D);
            base += Math.min(24, (int) Math.ceil(netherStorm * (netherStormBoost * 0.55D + movementSpeed * 10.0D)));
        }
        return Math.min(48, base);
    }

    /**
     * Returns true after adding exactly one particle, or false when none of the 28 attempts found
     * an accepted position. Weather and context are read once before the loop and reused by every
     * attempt.
     */
    private static boolean trySpawn(Minecraft minecraft,
                                    ClientLevel level,
                                    LocalPlayer player,
                                    ExperimentalConfig config,
                                    ExperimentalConfig.MistBiomeProfile playerProfile,
                                    MovementSample movement) {
        // Spawn radius is at least 4 blocks, kept half a block inside the larger of the profile's
        // view and depth distances.
        double maxRadius = Math.max(4.0D, Math.max(playerProfile.viewDistance, playerProfile.depthDistance) - 0.5D);
        boolean caveAirContext = isCaveAirContext(level, player);
        boolean underwaterContext = player.isInWater();
        float rain = ShineWeatherInterop.rain(level);
        float thunder = ShineWeatherInterop.thunder(level);
        float netherStorm = NetherStormController.intensity(level);
        double rainWaterBoost = Mth.clamp(config.mistRainWaterDensityBoost, 0.0D, 20.0D);
        boolean skyContext = isSkyMistActive(level, player, config, playerProfile, rain, netherStorm);
        boolean normalSpawnContext = playerProfile.surfaceEnabled || playerProfile.caveEnabled
                || (underwaterContext && playerProfile.underwaterEnabled)
                || (caveAirContext && playerProfile.caveAirEnabled);
        for (int attempt = 0; attempt < MAX_SEARCH_ATTEMPTS; attempt++) {
            double originX = player.getX();
            double originZ = player.getZ();
            // The search centre moves ahead of the player by 35–100% of the lead distance, so mist
            // tends to appear where the player is heading.
            if (movement.hasHorizontalMotion()) {
                double leadDistance = movement.leadDistance(maxRadius) * (0.35D + RANDOM.nextDouble() * 0.65D);
                originX += movement.unitX() * leadDistance;
                originZ += movement.unitZ() * leadDistance;
            }

            SpawnCandidate candidate = null;
            // Sky mist goes first. It is taken outright when it is the only context, otherwise
            // with a probability that grows with density, weather and speed.
            if (skyContext && (!normalSpawnContext || RANDOM.nextDouble() < skyMistCandidateChance(config, rain, thunder, netherStorm, movement))) {
                candidate = findSkyMistCandidate(level, player, config, movement, netherStorm);
            }
            SpawnCandidate rainWaterCandidate = null;
            // The chance of trying rain-hit water is rain * (0.35 + boost * 0.12), at most 0.95;
            // rain 1 and boost 2 give 0.59.
            if (candidate == null && rain > 0.0F && playerProfile.surfaceEnabled && rainWaterBoost > 0.0D
                    && RANDOM.nextDouble() < Mth.clamp(rain * (0.35D + rainWaterBoost * 0.12D), 0.0D, 0.95D)) {
                rainWaterCandidate = findRainWaterCandidate(level, playerProfile, maxRadius, originX, originZ);
            }
            SpawnCandidate underwaterCandidate = null;
            if (candidate == null && rainWaterCandidate == null && underwaterContext && playerProfile.underwaterEnabled) {
                underwaterCandidate = findUnderwaterCandidate(level, player, playerProfile, maxRadius, originX, originZ);
            }
            SpawnCandidate caveAirCandidate = null;
            if (candidate == null && rainWaterCandidate == null && underwaterCandidate == null
                    && caveAirContext && playerProfile.caveAirEnabled && playerProfile.caveAirAmount > 0.0D
                    && RANDOM.nextDouble() < playerProfile.caveAirAmount) {
                caveAirCandidate = findCaveAirCandidate(level, player, playerProfile, maxRadius, originX, originZ);
            }
            double radius = sampleSpawnRadius(maxRadius, playerProfile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(originX + Math.cos(angle) * radius);
            int z = Mth.floor(originZ + Math.sin(angle) * radius);
            int y = Mth.floor(player.getY()) + RANDOM.nextInt(7) - 3;

            SpawnCandidate resolved = candidate != null ? candidate
                    : rainWaterCandidate != null ? rainWaterCandidate
                    : underwaterCandidate != null ? underwaterCandidate
                    : caveAirCandidate != null ? caveAirCandidate
                    : findCandidate(level, x, y, z, playerProfile);
            // A candidate whose own biome rejects it only ends this attempt; no budget is spent.
            if (resolved == null || !shouldSpawnForContext(level, resolved, config)) {
                continue;
            }

            double particleX = resolved.pos.getX() + RANDOM.nextDouble();
            // Vertical placement depends on kind: sky mist spreads over 2.25 blocks, underwater
            // stays inside the water block, and others rise from their height offset by a
            // kind-specific jitter.
            double particleYBase = resolved.skyMist ? resolved.pos.getY() + RANDOM.nextDouble() * 2.25D
                    : resolved.underwater ? resolved.pos.getY() + 0.15D + RANDOM.nextDouble() * 0.70D
                    : resolved.pos.getY() + resolved.heightOffset + RANDOM.nextDouble() * (resolved.caveAir ? 0.80D : resolved.waterSurface ? 0.25D : 0.45D);
            double particleZ = resolved.pos.getZ() + RANDOM.nextDouble();
            // The candidate kind is passed in the vertical-velocity argument: 1024 for sky mist,
            // -1024 for water surface, 0.001 otherwise.
            double marker = resolved.skyMist ? 1024.0D : resolved.waterSurface ? -1024.0D : 0.001D;
            level.addParticle(BloomMod.MIST_PARTICLE, particleX, particleYBase, particleZ, 0.0D, marker, 0.0D);
            return true;
        }
        return false;
    }

    /**
     * Picks an air or water spot high above the player. During a Nether storm the rain and
     * sky-visibility checks are skipped, since the Nether has neither.
     */
    private static SpawnCandidate findSkyMistCandidate(ClientLevel level, LocalPlayer player, ExperimentalConfig config, MovementSample movement, float netherStorm) {
        BlockPos playerPos = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        boolean netherStormSky = netherStorm > 0.02F && level.dimension().equals(Level.NETHER);
        if (!netherStormSky && (!isRainAt(level, playerPos) || (!level.canSeeSky(playerPos) && !level.canSeeSky(playerPos.above())))) {
            return null;
        }
        double range = Mth.clamp(config.mistSkyRange, 2.0D, 96.0D);
        double height = Mth.clamp(config.mistSkyHeight, 4.0D, 96.0D);
        double centerX = player.getX();
        double centerZ = player.getZ();
        if (movement.hasHorizontalMotion()) {
            // The lead is limited to 35% of the sky range, so the sampled disc still covers the
            // player.
            double lead = Math.min(range * 0.35D, movement.leadDistance(range));
            centerX += movement.unitX() * lead;
            centerZ += movement.unitZ() * lead;
        }
        for (int attempt = 0; attempt < 8; attempt++) {
            // sqrt of a uniform value spreads points evenly over the disc's area instead of
            // bunching them at the centre.
            double radius = Math.sqrt(RANDOM.nextDouble()) * range;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double x = centerX + Math.cos(angle) * radius;
            // Jitter is ±min(7, 15% of height); height 20 gives a total spread of 6, so ±3 blocks.
            double y = player.getEyeY() + height + (RANDOM.nextDouble() - 0.5D) * Math.min(14.0D, height * 0.30D);
            double z = centerZ + Math.sin(angle) * radius;
            // Clamped a few blocks inside the world's vertical bounds so that below() and later
            // reads stay in range.
            int blockY = Mth.clamp(Mth.floor(y), level.getMinY() + 2, level.getMaxY() - 3);
            BlockPos pos = new BlockPos(Mth.floor(x), blockY, Mth.floor(z));
            if ((netherStormSky || level.canSeeSky(pos)) && isAirOrWater(level.getBlockState(pos)) && isAirOrWater(level.getBlockState(pos.below()))) {
                return new SpawnCandidate(pos, false, false, false, false, true, 0.0F);
            }
        }
        return null;
    }

    /**
     * Fallback search. The surface heightmap is tried first. Otherwise the column is scanned
     * downward, and the first non-air block that qualifies as a covered cave floor or an open
     * surface wins. Blocks that match neither are passed over and the scan continues below them.
     */
    private static SpawnCandidate findCandidate(ClientLevel level, int x, int centerY, int z, ExperimentalConfig.MistBiomeProfile profile) {
        if (profile.surfaceEnabled) {
            SpawnCandidate surface = findSurfaceCandidate(level, x, z);
            if (surface != null) {
                return surface;
            }
        }

        // The top stays 6 below the world maximum, leaving room for the two-block openness check
        // above the hit.
        int top = Math.min(level.getMaxY() - 6, centerY + VERTICAL_SEARCH_ABOVE);
        int bottom = Math.max(level.getMinY() + 1, centerY - VERTICAL_SEARCH_BELOW);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y >= bottom; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) {
                continue;
            }
            // No sky light above the block marks it as covered, which separates cave floors from
            // exposed stone.
            boolean covered = level.getBrightness(LightLayer.SKY, cursor.above()) <= 0;
            if (covered && isCaveBase(state) && profile.caveEnabled && isOpenEnough(level, cursor.above())) {
                return new SpawnCandidate(cursor.immutable(), true, false, false, false, false, 3.4F);
            }
            if (profile.surfaceEnabled && isSurfaceBase(state) && isOpenEnough(level, cursor.above())) {
                boolean waterSurface = state.getFluidState().is(FluidTags.WATER);
                // Water sits lower (1.15) than land surfaces (3.5); cave floors use 3.4.
                return new SpawnCandidate(cursor.immutable(), false, false, false, waterSurface, false, waterSurface ? 1.15F : 3.5F);
            }
        }
        return null;
    }

    /**
     * Looks for open water under rain near the origin. MOTION_BLOCKING includes water, so topY - 1
     * is the highest water or solid block in the column.
     */
    private static SpawnCandidate findRainWaterCandidate(ClientLevel level,
                                                         ExperimentalConfig.MistBiomeProfile profile,
                                                         double maxRadius,
                                                         double originX,
                                                         double originZ) {
        if (!profile.surfaceEnabled) {
            return null;
        }
        for (int attempt = 0; attempt < 12; attempt++) {
            double radius = sampleSpawnRadius(maxRadius, profile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(originX + Math.cos(angle) * radius);
            int z = Mth.floor(originZ + Math.sin(angle) * radius);
            int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Skips columns with nothing in them or topped right at the build limit.
            if (topY <= level.getMinY() || topY >= level.getMaxY() - 2) {
                continue;
            }
            BlockPos pos = new BlockPos(x, topY - 1, z);
            BlockState state = level.getBlockState(pos);
            if (state.getFluidState().is(FluidTags.WATER) && isOpenEnough(level, pos.above()) && isRainAt(level, pos.above())) {
                return new SpawnCandidate(pos, false, false, false, true, false, 1.10F);
            }
        }
        return null;
    }

    /**
     * Samples water blocks around the player's eye level. The horizontal radius is bounded by
     * depthDistance (at least 4). The vertical range is 18% of depthDistance, clamped to 3..14;
     * depthDistance 40 gives ±7.2 blocks.
     */
    private static SpawnCandidate findUnderwaterCandidate(ClientLevel level,
                                                          LocalPlayer player,
                                                          ExperimentalConfig.MistBiomeProfile profile,
                                                          double maxRadius,
                                                          double originX,
                                                          double originZ) {
        double depthLimitedRadius = Math.max(4.0D, Math.min(maxRadius, profile.depthDistance));
        double verticalSearch = Mth.clamp(profile.depthDistance * 0.18D, 3.0D, 14.0D);
        for (int attempt = 0; attempt < 12; attempt++) {
            double radius = sampleSpawnRadius(depthLimitedRadius, profile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(originX + Math.cos(angle) * radius);
            int y = Mth.floor(player.getEyeY() + (RANDOM.nextDouble() * 2.0D - 1.0D) * verticalSearch);
            int z = Mth.floor(originZ + Math.sin(angle) * radius);
            y = Mth.clamp(y, level.getMinY() + 1, level.getMaxY() - 2);
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (isWater(state)) {
                return new SpawnCandidate(pos, false, false, true, false, false, 0.0F);
            }
        }
        return null;
    }

    /**
     * Samples unlit open air around the eye. Horizontal reach is maxRadius * caveAirSpread (at
     * least 4) and vertical reach is ±caveAirHeight (at least 2). A spot needs zero sky light and
     * three air-like blocks stacked: below, at and above.
     */
    private static SpawnCandidate findCaveAirCandidate(ClientLevel level,
                                                       LocalPlayer player,
                                                       ExperimentalConfig.MistBiomeProfile profile,
                                                       double maxRadius,
                                                       double originX,
                                                       double originZ) {
        double caveRadius = Math.max(4.0D, maxRadius * profile.caveAirSpread);
        double verticalSearch = Math.max(2.0D, profile.caveAirHeight);
        for (int attempt = 0; attempt < 10; attempt++) {
            double radius = sampleSpawnRadius(caveRadius, profile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(originX + Math.cos(angle) * radius);
            int y = Mth.floor(player.getEyeY() + (RANDOM.nextDouble() * 2.0D - 1.0D) * verticalSearch);
            int z = Mth.floor(originZ + Math.sin(angle) * radius);
            y = Mth.clamp(y, level.getMinY() + 2, level.getMaxY() - 3);
            BlockPos pos = new BlockPos(x, y, z);
            if (level.getBrightness(LightLayer.SKY, pos) <= 0 && isOpenEnoughForCaveAir(level, pos)) {
                return new SpawnCandidate(pos, true, true, false, false, false, 0.0F);
            }
        }
        return null;
    }

    /**
     * Draws a distance that is uniform over the disc area, with the inner edge pushed out by up to
     * 55% of maxRadius. For farBias 1 and maxRadius 20 the result lies in 11..20; farBias 0 allows
     * 0..20.
     */
    private static double sampleSpawnRadius(double maxRadius, double farBias) {
        double uniformRadius = Math.sqrt(RANDOM.nextDouble());
        double farBiasFactor = Mth.clamp(farBias, 0.0D, 1.0D);
        double minFraction = farBiasFactor * 0.55D;
        return (minFraction + uniformRadius * (1.0D - minFraction)) * maxRadius;
    }

    /**
     * NO_LEAVES lets the heightmap see through tree canopies to the ground beneath; the block just
     * below the reported height is tested.
     */
    private static SpawnCandidate findSurfaceCandidate(ClientLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (y <= level.getMinY()) {
            return null;
        }
        BlockPos pos = new BlockPos(x, y - 1, z);
        BlockState state = level.getBlockState(pos);
        if (!isSurfaceBase(state) || !isOpenEnough(level, pos.above())) {
            return null;
        }
        boolean waterSurface = state.getFluidState().is(FluidTags.WATER);
        return new SpawnCandidate(pos, false, false, false, waterSurface, false, waterSurface ? 1.15F : 3.5F);
    }

    /**
     * Judges a candidate by the profile of the biome at the candidate, not at the player. Biomes
     * without a key fall back to the plains id.
     */
    private static boolean shouldSpawnForContext(ClientLevel level, SpawnCandidate candidate, ExperimentalConfig config) {
        String biomeId = level.getBiome(candidate.pos).unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
        ExperimentalConfig.MistBiomeProfile profile = config.resolvedMistProfile(biomeId);
        // For a disabled or zero-density biome, only sky mist can still pass, and only if the
        // biome profile itself is enabled.
        if (!profile.enabled || profile.density <= 0.0D) {
            return candidate.skyMist && profile.enabled && config.mistSkyEnabled
                    && skyMistDensity(config, NetherStormController.intensity(level)) > 0.0D;
        }
        // Sky mist outside the Overworld needs a storm above 0.02.
        if (candidate.skyMist) {
            return config.mistSkyEnabled && skyMistDensity(config, NetherStormController.intensity(level)) > 0.0D
                    && (level.dimension().equals(Level.OVERWORLD) || NetherStormController.intensity(level) > 0.02F);
        }
        if (candidate.caveAir) {
            return profile.caveAirEnabled && profile.caveAirAmount > 0.0D;
        }
        if (candidate.underwater) {
            return profile.underwaterEnabled;
        }
        if (candidate.cave && !profile.caveEnabled) {
            return false;
        }
        if (!candidate.cave && !profile.surfaceEnabled) {
            return false;
        }
        // Dry Overworld biomes reject every surface, water-surface and cave candidate that reaches
        // this point.
        if (level.dimension().equals(Level.OVERWORLD) && isDryBiome(biomeId)) {
            return false;
        }
        if (candidate.waterSurface) {
            return true;
        }
        if (candidate.cave) {
            return true;
        }
        // In the End, only end stone surfaces count.
        if (level.dimension().equals(Level.END)) {
            return level.getBlockState(candidate.pos).is(Blocks.END_STONE);
        }
        if (level.dimension().equals(Level.NETHER)) {
            // In the Nether, recognised Nether biomes always pass and others pass 35% of the time.
            return isNetherBiome(biomeId) || RANDOM.nextDouble() < 0.35D;
        }
        // Overworld surface mist passes at night or in foggy biomes; otherwise 45% of candidates
        // pass.
        float night = nightFactor(level.getOverworldClockTime());
        if (night > 0.35F || isFogBiome(biomeId)) {
            return true;
        }
        return RANDOM.nextDouble() < 0.45D;
    }

    /**
     * Uses the same plains fallback as shouldSpawnForContext, so both resolve identically for
     * unkeyed biomes.
     */
    private static ExperimentalConfig.MistBiomeProfile resolveProfile(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
        String biomeId = level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
        return config.resolvedMistProfile(biomeId);
    }

    /**
     * Sky mist needs the feature on, positive density, an enabled profile and a player out of
     * water. A Nether storm above 0.02 is enough in the Nether. In the Overworld it also needs
     * rain above 0.02, rain (not snow) at eye level, and open sky at the eye or one block higher.
     */
    private static boolean isSkyMistActive(ClientLevel level,
                                           LocalPlayer player,
                                           ExperimentalConfig config,
                                           ExperimentalConfig.MistBiomeProfile profile,
                                           float rain,
                                           float netherStorm) {
        if (!config.mistSkyEnabled || skyMistDensity(config, netherStorm) <= 0.0D || player.isInWater() || !profile.enabled) {
            return false;
        }
        if (netherStorm > 0.02F && level.dimension().equals(Level.NETHER)) {
            return true;
        }
        if (!level.dimension().equals(Level.OVERWORLD) || rain <= 0.02F) {
            return false;
        }
        BlockPos playerPos = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        return isRainAt(level, playerPos) && (level.canSeeSky(playerPos) || level.canSeeSky(playerPos.above()));
    }

    /**
     * Sky density is the base (0..20) plus storm * boost (boost 0..40), clamped to 60.
     */
    private static double skyMistDensity(ExperimentalConfig config, float netherStorm) {
        double base = Mth.clamp(config.mistSkyDensity, 0.0D, 20.0D);
        double stormBoost = Mth.clamp(config.mistNetherStormSkyDensityBoost, 0.0D, 40.0D);
        return Mth.clamp(base + netherStorm * stormBoost, 0.0D, 60.0D);
    }

    /**
     * Chance of trying sky mist before ground mist, capped at 0.98 so ground mist keeps a small
     * share. With density 4, rain 1 and everything else 0: 0.38 + 0.30 + 0.20 = 0.88.
     */
    private static double skyMistCandidateChance(ExperimentalConfig config, float rain, float thunder, float netherStorm, MovementSample movement) {
        double density = skyMistDensity(config, netherStorm);
        double movementBoost = Mth.clamp(movement.speedBlocks() * 2.2D, 0.0D, 0.32D);
        return Mth.clamp(0.38D + density * 0.075D + rain * 0.20D + thunder * 0.12D + netherStorm * 0.22D + movementBoost, 0.0D, 0.98D);
    }

    /**
     * A spawn needs two passable blocks stacked above the base.
     */
    private static boolean isOpenEnough(ClientLevel level, BlockPos pos) {
        return isAirOrWater(level.getBlockState(pos)) && isAirOrWater(level.getBlockState(pos.above()));
    }

    private static boolean isOpenEnoughForCaveAir(ClientLevel level, BlockPos pos) {
        return isAirLikeForCave(level.getBlockState(pos))
                && isAirLikeForCave(level.getBlockState(pos.above()))
                && isAirLikeForCave(level.getBlockState(pos.below()));
    }

    private static boolean isCaveAirContext(ClientLevel level, LocalPlayer player) {
        BlockPos playerPos = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        return FogFxProfileResolver.isCaveContext(level, playerPos);
    }

    /**
     * Replaceable, non-occluding blocks count as open, as do water-filled blocks.
     */
    private static boolean isAirOrWater(BlockState state) {
        return state.isAir() || state.getFluidState().is(FluidTags.WATER) || (state.canBeReplaced() && !state.canOcclude());
    }

    /**
     * Unlike isAirOrWater, water is excluded, so cave-air mist never lands in submerged spaces.
     */
    private static boolean isAirLikeForCave(BlockState state) {
        return state.isAir() || (state.canBeReplaced() && !state.canOcclude() && !state.getFluidState().is(FluidTags.WATER));
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    /**
     * Water counts as a surface base, which is why callers check the fluid afterward to set
     * waterSurface.
     */
    private static boolean isSurfaceBase(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MUD)
                || state.is(Blocks.PALE_MOSS_BLOCK)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.TERRACOTTA)
                || state.getFluidState().is(FluidTags.WATER)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.END_STONE)
                || isNetherBase(state);
    }

    private static boolean isCaveBase(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.STONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.SCULK)
                || state.is(Blocks.DEEPSLATE_BRICKS)
                || state.is(Blocks.CRACKED_DEEPSLATE_BRICKS)
                || state.is(Blocks.DEEPSLATE_TILES)
                || state.is(Blocks.POLISHED_BASALT);
    }

    private static boolean isNetherBase(BlockState state) {
        return state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.SOUL_SAND)
                || state.is(Blocks.SOUL_SOIL)
                || state.is(Blocks.CRIMSON_NYLIUM)
                || state.is(Blocks.WARPED_NYLIUM)
                || state.is(Blocks.BASALT)
                || state.is(Blocks.BLACKSTONE);
    }

    /**
     * Matched by substring on the full id, so any biome whose id contains these words counts,
     * whatever its namespace.
     */
    private static boolean isFogBiome(String biomeId) {
        return biomeId.contains("forest")
                || biomeId.contains("taiga")
                || biomeId.contains("swamp")
                || biomeId.contains("jungle")
                || biomeId.contains("pale_garden")
                || biomeId.contains("mushroom")
                || biomeId.contains("meadow")
                || biomeId.contains("cherry")
                || biomeId.contains("river")
                || biomeId.contains("ocean");
    }

    private static boolean isDryBiome(String biomeId) {
        return biomeId.contains("desert")
                || biomeId.contains("badlands")
                || biomeId.contains("savanna");
    }

    private static boolean isNetherBiome(String biomeId) {
        return biomeId.contains("nether")
                || biomeId.contains("soul_sand_valley")
                || biomeId.contains("crimson")
                || biomeId.contains("warped")
                || biomeId.contains("basalt");
    }

    /**
     * True only where the biome reports rain at this position; snowing spots are excluded.
     */
    private static boolean isRainAt(ClientLevel level, BlockPos pos) {
        Biome biome = level.getBiome(pos).value();
        return biome.hasPrecipitation()
                && biome.getPrecipitationAt(pos, level.getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    /**
     * Returns 0 by day, 1 from 13000 to 23000, and eases in and out at dusk and dawn; at 12250 the
     * curve is at its midpoint, 0.5. floorMod keeps negative clock values in 0..23999.
     */
    private static float nightFactor(long dayTime) {
        long time = Math.floorMod(dayTime, 24000L);
        if (time >= 13000L && time <= 23000L) {
            return 1.0F;
        }
        if (time >= 11500L && time < 13000L) {
            return smoothstep(11500.0F, 13000.0F, time);
        }
        if (time > 23000L) {
            return 1.0F - smoothstep(23000.0F, 24000.0F, time);
        }
        return 0.0F;
    }

    /**
     * Cubic ease 3x² − 2x³ on the clamped fraction; a and b must differ.
     */
    private static float smoothstep(float a, float b, float value) {
        float x = Mth.clamp((value - a) / (b - a), 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Returns this tick's displacement since the previous call and stores the current position as
     * the new baseline. The first call after a reset returns STILL. For dx 0.3, dz 0.4 and dy 0.2:
     * horizontal 0.5 and speedBlocks 0.5 + 0.07 = 0.57.
     */
    private static MovementSample sampleMovement(LocalPlayer player) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        if (!hasLastPlayerPos) {
            hasLastPlayerPos = true;
            lastPlayerX = x;
            lastPlayerY = y;
            lastPlayerZ = z;
            return MovementSample.STILL;
        }

        double dx = x - lastPlayerX;
        double dy = y - lastPlayerY;
        double dz = z - lastPlayerZ;
        lastPlayerX = x;
        lastPlayerY = y;
        lastPlayerZ = z;

        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double speedBlocks = Math.min(MAX_MOVEMENT_SPEED, horizontalSpeed + Math.abs(dy) * 0.35D);
        return new MovementSample(dx, dz, horizontalSpeed, speedBlocks);
    }

    /**
     * Zeroing the level identity forces the next valid tick to treat its level as new.
     */
    private static void reset() {
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0D;
        MistParticle.resetActiveCount();
        hasLastPlayerPos = false;
    }

    /**
     * A chosen spawn position plus flags for its kind. heightOffset lifts surface and cave spawns
     * above the base block.
     */
    private record SpawnCandidate(BlockPos pos, boolean cave, boolean caveAir, boolean underwater, boolean waterSurface, boolean skyMist, float heightOffset) {
    }

    /**
     * One tick's horizontal displacement, its length, and a speed that also weights vertical
     * motion at 35%.
     */
    private record MovementSample(double dx, double dz, double horizontalSpeed, double speedBlocks) {
        private static final MovementSample STILL = new MovementSample(0.0D, 0.0D, 0.0D, 0.0D);

        /**
         * Below 0.05 blocks per tick the direction is treated as noise and no lead is applied.
         */
        boolean hasHorizontalMotion() {
            return horizontalSpeed > 0.05D;
        }

        /**
         * The unit vector is only computed when moving, so there is no division by a near-zero
         * length.
         */
        double unitX() {
            return hasHorizontalMotion() ? dx / horizontalSpeed : 0.0D;
        }

        double unitZ() {
            return hasHorizontalMotion() ? dz / horizontalSpeed : 0.0D;
        }

        double leadDistance(double maxRadius) {
            return Math.min(maxRadius * MAX_MOVEMENT_LEAD_FRACTION, speedBlocks * MOVEMENT_LEAD_MULTIPLIER);
        }
    }
}
