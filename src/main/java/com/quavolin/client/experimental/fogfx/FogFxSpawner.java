/*
 * Emits client-side fog particles around the player each tick. It places them on the ground, on
 * cave floors, in open air or underwater. tick gates on world, pause, config, interop rules and
 * the profile resolved at the player's eye. It then adds a base rate plus a refill toward a target
 * population into a fractional accumulator and calls trySpawn until the accumulator, the per-tick
 * limit or the particle cap runs out. All state is static and shared between calls: the
 * accumulator, the last level identity, the previous player position with its smoothed motion, and
 * a grace counter for air spawns. Search centres are shifted ahead of the player's smoothed
 * horizontal motion.
 */
package com.quavolin.client.experimental.fogfx;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FogFxSpawner {
    /**
     * One shared random source drives every radius, angle, height jitter and probability roll in
     * this class.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Upper bound on placement attempts in one trySpawn call before the spawn counts as failed.
     */
    private static final int MAX_SEARCH_ATTEMPTS = 28;

    /**
     * The vertical scan in findCandidate covers 8 blocks above and 14 below a jittered player Y.
     */
    private static final int VERTICAL_SEARCH_ABOVE = 8;
    private static final int VERTICAL_SEARCH_BELOW = 14;
    /**
     * 140 ticks. It turns a per-tick spawn rate into a steady-state population: population is
     * roughly rate times lifetime.
     */
    private static final double AVERAGE_PARTICLE_LIFETIME_TICKS = 20.0 * 7.0;
    /**
     * Caps speedBlocks at 8 blocks per tick, so a teleport-like jump under 32 blocks cannot
     * inflate the spawn limit without bound.
     */
    private static final double MAX_MOVEMENT_SPEED = 8.0;
    /**
     * The movement lead never exceeds 45% of the spawn radius, so the spawn disc always still
     * overlaps the player.
     */
    private static final double MAX_MOVEMENT_LEAD_FRACTION = 0.45;
    /**
     * Smoothing weight while moving. The weight used when almost still is smaller, so the last
     * direction fades out over several ticks instead of snapping to zero.
     */
    private static final double MOVEMENT_DIRECTION_RESPONSE = 0.35;
    private static final double MOVEMENT_STOP_RESPONSE = 0.12;
    /**
     * The population count is centred 67.5% of the way along the full lead, roughly the middle of
     * the 35–100% range trySpawn samples.
     */
    private static final double SPAWN_FOCUS_LEAD_FACTOR = 0.675;
    /**
     * Air-volume spawns stay allowed for 12 ticks after the player leaves the ground, covering
     * jumps and short falls.
     */
    private static final int AIR_SPAWN_GROUND_GRACE_TICKS = 12;

    /**
     * Fractional spawns carried between ticks; each whole unit consumed is one particle placed.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the last seen ClientLevel; a different value is treated as a new world and
     * clears all per-world state.
     */
    private static int lastLevelIdentity;
    /**
     * Counts down from 12 while airborne; reset to 12 on ground and to 0 when flying or
     * spectating.
     */
    private static int airSpawnGroundGraceTicks;
    private static boolean hasLastPlayerPos;
    /**
     * Player position from the previous sampleMovement call; valid only while hasLastPlayerPos is
     * true.
     */
    private static double lastPlayerX;
    private static double lastPlayerY;
    private static double lastPlayerZ;
    /**
     * Exponentially smoothed per-tick horizontal displacement; its direction sets where spawns
     * lead.
     */
    private static double smoothedMotionX;
    private static double smoothedMotionZ;

    private FogFxSpawner() {}

    public static void tick(Minecraft minecraft) {
        // Without a level, player or particle engine, nothing can spawn, so any backlog and air
        // grace are dropped.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            spawnAccumulator = 0.0;
            airSpawnGroundGraceTicks = 0;
            return;
        }

        // While paused, the backlog is cleared but motion history is kept, so resuming doesn't
        // register a jump.
        if (minecraft.isPaused()) {
            spawnAccumulator = 0.0;
            return;
        }

        ClientLevel level = minecraft.level;
        // A new level instance resets the backlog, the particle count and the motion history.
        // Without this reset, the first sample would measure the distance between two worlds as
        // movement.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0;
            FogFxParticle.resetActiveCount();
            hasLastPlayerPos = false;
            smoothedMotionX = 0.0;
            smoothedMotionZ = 0.0;
            airSpawnGroundGraceTicks = 0;
        }
        // Both run before the config check, so the motion history and the grace counter stay
        // current even while the effect is disabled.
        MovementSample movement = sampleMovement(minecraft.player);
        boolean allowAirVolumeSpawns = updateAirSpawnGrounding(minecraft.player);

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.fogFxEnabled) {
            spawnAccumulator = 0.0;
            airSpawnGroundGraceTicks = 0;
            return;
        }

        // The eye block position is used both for the interop rules and for resolving the player's
        // profile.
        BlockPos playerEye = BlockPos.containing(minecraft.player.getX(), minecraft.player.getEyeY(), minecraft.player.getZ());
        if (!ShineInteropManager.isFeatureAllowed(ShineFeatures.FOG_FX)) {
            spawnAccumulator = 0.0;
            return;
        }
        // Contextual rules receive the dimension id, the biome id (an empty string if the biome
        // has no key) and the block and fluid at the eye.
        if (ShineInteropManager.hasContextualRules(ShineFeatures.FOG_FX)) {
            String dimension = level.dimension().identifier().toString();
            String biome = level.getBiome(playerEye).unwrapKey().map(key -> key.identifier().toString()).orElse("");
            ShineContext content = ShineContentContexts.blockAndFluid(level.getBlockState(playerEye));
            if (!ShineInteropManager.isFeatureAllowed(ShineFeatures.FOG_FX, dimension, biome, content)) {
                spawnAccumulator = 0.0;
                return;
            }
        }
        FogFxProfileResolver.Resolution playerResolution = FogFxProfileResolver.resolve(level, playerEye, config);
        ExperimentalConfig.FogFxBiomeProfile playerProfile = playerResolution.profile();
        // Stops when the profile is off, has no density, or enables none of the five spawn kinds.
        if (!playerProfile.enabled
                || playerProfile.density <= 0.0
                || (!playerProfile.surfaceEnabled && !playerProfile.surfaceAirEnabled && !playerProfile.underwaterEnabled && !playerProfile.caveEnabled && !playerProfile.caveAirEnabled)) {
            spawnAccumulator = 0.0;
            return;
        }

        if (FogFxParticle.activeCount() >= config.fogFxParticleCap) {
            // At the cap, the backlog is held at most at 1, so freeing room later doesn't release
            // a burst.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0);
            return;
        }

        double density = Mth.clamp(playerProfile.density, 0.0, 20.0);
        float netherStorm = NetherStormController.intensity(level);
        // basePerTick is the steady rate; the refill below only adds to it while the area near the
        // focus is under-populated.
        double basePerTick = computeSpawnRate(level, config, playerProfile, density, netherStorm, playerResolution.caveContext());

        double maxDistance = spawnMaxDistance(playerProfile);
        double lookaheadSeconds = Mth.clamp(config.fogFxMovementLookaheadSeconds, 0.0, 5.0);
        // Example: maxDistance 23.5, lookahead 2 s, smoothed speed 0.2 blocks/tick gives lead
        // min(10.575, 8) = 8, so the focus sits 5.4 blocks ahead.
        double focusLead = movement.leadDistance(maxDistance, lookaheadSeconds) * SPAWN_FOCUS_LEAD_FACTOR;
        double focusX = minecraft.player.getX() + movement.unitX() * focusLead;
        double focusZ = minecraft.player.getZ() + movement.unitZ() * focusLead;
        // Example: basePerTick 0.4 gives ceil(0.4 × 140) = 56 particles, at least 1 and never
        // above the particle cap.
        int targetPopulation = Math.min(config.fogFxParticleCap, Math.max(1, (int) Math.ceil(basePerTick * AVERAGE_PARTICLE_LIFETIME_TICKS)));
        int localPopulation = FogFxParticle.activeCountWithin(focusX, focusZ, maxDistance);
        double fillTimeSeconds = Mth.clamp(config.fogFxFillTimeSeconds, 0.25, 10.0);
        // Spreads the deficit over the fill time. With target 56, local 20 and fill time 2 s, the
        // refill is min(36, 56 / 40) = 1.4 extra per tick.
        double refillPerTick = localPopulation < targetPopulation
                ? Math.min(targetPopulation - localPopulation, targetPopulation / Math.max(1.0, fillTimeSeconds * 20.0))
                : 0.0;
        double perTick = basePerTick + refillPerTick;
        if (perTick <= 0.0) {
            return;
        }

        int maxSpawnsThisTick = maxSpawnsPerTick(config, density, movement.speedBlocks(), netherStorm, perTick);
        // The backlog is capped at twice the per-tick limit, so failed ticks cannot build an
        // unbounded burst.
        spawnAccumulator = Math.min(maxSpawnsThisTick * 2.0, spawnAccumulator + perTick);

        int spawnCount = 0;
        while (spawnAccumulator >= 1.0
                && spawnCount < maxSpawnsThisTick
                && FogFxParticle.activeCount() < config.fogFxParticleCap) {
            // trySpawn returns true only after one particle is actually added.
            if (trySpawn(minecraft, level, minecraft.player, config, playerProfile, playerResolution.caveContext(), movement, allowAirVolumeSpawns)) {
                spawnCount++;
                spawnAccumulator -= 1.0;
            } else {
                // A failure already spent up to 28 attempts, so this tick stops and loses 0.35 of
                // the backlog, which slows retries in places with no valid spots.
                spawnAccumulator = Math.max(0.0, spawnAccumulator - 0.35);
                break;
            }
        }
    }

    /**
     * Example: density 5 in the overworld at full night with nightBoost 0.5, no rain and no storm
     * gives 0.4 × 1.5 = 0.6 spawns per tick. Cave context ignores both night and rain.
     */
    private static double computeSpawnRate(ClientLevel level, ExperimentalConfig config, ExperimentalConfig.FogFxBiomeProfile profile, double density, float netherStorm, boolean caveContext) {
        float night = caveContext ? 0.0F : nightFactor(level.getOverworldClockTime());
        float rain = caveContext ? 0.0F : Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        // Full rain cuts the rate to 45%.
        double weatherFactor = 1.0 - rain * 0.55;
        double base = 0.08 * density;
        double nightMultiplier = 1.0 + night * profile.nightBoost;
        double stormBoost = Mth.clamp(config.fogFxNetherStormDensityBoost, 0.0, 40.0);

        // Every dimension other than the overworld runs at 65% of the base rate.
        if (!level.dimension().equals(Level.OVERWORLD)) {
            base *= 0.65;
        }

        // A storm scales the rate linearly: intensity 1 with boost 4 multiplies it by 5.
        return base * nightMultiplier * weatherFactor * (1.0 + netherStorm * stormBoost);
    }

    /**
     * Example: density 10 gives 4 + ceil(2) = 6. Speed 0.5 adds ceil(0.75) = 1 for a total of 7. A
     * request of 2.3 needs only 4, so 7 stands.
     */
    private static int maxSpawnsPerTick(ExperimentalConfig config, double density, double movementSpeed, float netherStorm, double requestedPerTick) {
        double oldMax = 5.0;
        int max;
        if (density <= oldMax) {
            max = 4;
        } else {
            max = Math.min(10, 4 + (int) Math.ceil((density - oldMax) / 2.5));
        }

        if (movementSpeed > 0.35) {
            max += Math.min(8, (int) Math.ceil(movementSpeed * 1.5));
        }

        if (netherStorm > 0.0F) {
            double stormBoost = Mth.clamp(config.fogFxNetherStormDensityBoost, 0.0, 40.0);
            max += Math.min(18, (int) Math.ceil(netherStorm * (stormBoost * 0.5 + movementSpeed * 8.0)));
        }

        // Always leaves room for at least one spawn beyond the requested rate, subject to the
        // final cap.
        max = Math.max(max, (int) Math.ceil(requestedPerTick) + 1);

        // Hard ceiling of 30 per tick, even if the requested rate is higher.
        return Math.min(30, max);
    }

    /**
     * On each attempt, the search centre moves ahead of the player by a fresh 35–100% of the lead.
     * A candidate is preferred in this order: underwater, then air volume, then the ground sample.
     * It must then pass the per-position profile check and the interop rules at that position.
     */
    private static boolean trySpawn(Minecraft minecraft, ClientLevel level, LocalPlayer player, ExperimentalConfig config, ExperimentalConfig.FogFxBiomeProfile playerProfile, boolean playerCaveContext, MovementSample movement, boolean allowAirVolumeSpawns) {
        double maxDistance = spawnMaxDistance(playerProfile);
        // Cave air is offered only while the player is in cave context; outdoor air only while the
        // player is neither in a cave nor in water.
        boolean caveAirContext = playerCaveContext;
        boolean underwaterContext = player.isInWater();
        boolean outdoorAirContext = !playerCaveContext && !underwaterContext;

        for (int i = 0; i < MAX_SEARCH_ATTEMPTS; i++) {
            double centerX = player.getX();
            double centerZ = player.getZ();
            if (movement.hasHorizontalMotion()) {
                double lookaheadSeconds = Mth.clamp(config.fogFxMovementLookaheadSeconds, 0.0, 5.0);
                double lead = movement.leadDistance(maxDistance, lookaheadSeconds) * (0.35 + RANDOM.nextDouble() * 0.65);
                centerX += movement.unitX() * lead;
                centerZ += movement.unitZ() * lead;
            }

            SpawnCandidate underwaterCandidate = null;
            if (underwaterContext && playerProfile.underwaterEnabled) {
                underwaterCandidate = findUnderwaterCandidate(level, player, playerProfile, maxDistance, centerX, centerZ);
            }

            SpawnCandidate airCandidate = null;
            // Cave and surface air both use caveAirAmount as the per-attempt chance of searching
            // an air volume.
            if (allowAirVolumeSpawns && caveAirContext && playerProfile.caveAirEnabled && playerProfile.caveAirAmount > 0.0 && RANDOM.nextDouble() < playerProfile.caveAirAmount) {
                airCandidate = findCaveAirCandidate(level, player, playerProfile, maxDistance, centerX, centerZ);
            } else if (allowAirVolumeSpawns && outdoorAirContext && playerProfile.surfaceAirEnabled && playerProfile.caveAirAmount > 0.0 && RANDOM.nextDouble() < playerProfile.caveAirAmount) {
                airCandidate = findOutdoorAirCandidate(level, player, playerProfile, maxDistance, centerX, centerZ);
            }

            double radius = sampleSpawnRadius(maxDistance, playerProfile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            int x = Mth.floor(centerX + Math.cos(angle) * radius);
            int z = Mth.floor(centerZ + Math.sin(angle) * radius);
            // The ground scan starts within ±3 blocks of the player's feet.
            int centerY = Mth.floor(player.getY()) + RANDOM.nextInt(7) - 3;

            SpawnCandidate candidate = underwaterCandidate != null ? underwaterCandidate : (airCandidate != null ? airCandidate : findCandidate(level, x, centerY, z, playerProfile, playerCaveContext));
            // A rejected candidate only uses up this attempt; the loop draws a new centre and
            // tries again.
            if (candidate == null || !shouldSpawnForContext(level, candidate, config)) {
                continue;
            }
            if (ShineInteropManager.hasContextualRules(ShineFeatures.FOG_FX)) {
                String dimension = level.dimension().identifier().toString();
                String biome = level.getBiome(candidate.pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
                ShineContext content = ShineContentContexts.blockAndFluid(level.getBlockState(candidate.pos));
                if (!ShineInteropManager.isFeatureAllowed(ShineFeatures.FOG_FX, dimension, biome, content)) {
                    continue;
                }
            }

            // X and Z are jittered anywhere inside the chosen block.
            double spawnX = candidate.pos.getX() + RANDOM.nextDouble();
            // Underwater particles sit 0.15–0.85 into the water block. Others start heightOffset
            // above the base block's bottom, with extra jitter of up to 0.8 for air volumes or
            // 0.45 for ground spots.
            double spawnY = candidate.underwater
                    ? candidate.pos.getY() + 0.15 + RANDOM.nextDouble() * 0.7
                    : candidate.pos.getY() + candidate.heightOffset + RANDOM.nextDouble() * (candidate.airVolume() ? 0.8 : 0.45);
            double spawnZ = candidate.pos.getZ() + RANDOM.nextDouble();
            // The only initial motion is a slight upward drift of 0.001 per tick.
            level.addParticle(BloomMod.FOG_FX_PARTICLE, spawnX, spawnY, spawnZ, 0.0, 0.001, 0.0);
            return true;
        }

        return false;
    }

    /**
     * Returns whether air-volume spawns are allowed this tick and updates the grace counter as a
     * side effect.
     */
    private static boolean updateAirSpawnGrounding(LocalPlayer player) {
        if (player.onGround()) {
            airSpawnGroundGraceTicks = AIR_SPAWN_GROUND_GRACE_TICKS;
            return true;
        }

        // Flying and spectating clear the grace at once, so air spawns stop while hovering.
        if (player.isSpectator() || player.getAbilities().flying) {
            airSpawnGroundGraceTicks = 0;
            return false;
        }

        if (airSpawnGroundGraceTicks > 0) {
            airSpawnGroundGraceTicks--;
            return true;
        }

        return false;
    }

    /**
     * Example: view distance 16 and depth distance 24 give 23.5; the result is never under 4.
     */
    private static double spawnMaxDistance(ExperimentalConfig.FogFxBiomeProfile profile) {
        return Math.max(4.0, Math.max(profile.viewDistance, profile.depthDistance) - 0.5);
    }

    /**
     * Outside caves, the heightmap surface is tried first. Otherwise the scan runs top-down, and
     * non-air blocks that fit neither test are skipped. The first block with the right base and
     * two open blocks above it wins.
     */
    private static SpawnCandidate findCandidate(ClientLevel level, int x, int centerY, int z, ExperimentalConfig.FogFxBiomeProfile profile, boolean playerCaveContext) {
        if (!playerCaveContext && profile.surfaceEnabled) {
            SpawnCandidate surface = findSurfaceCandidate(level, x, z);
            if (surface != null) {
                return surface;
            }
        }

        // The top of the scan stays 6 blocks below the world ceiling and the bottom 1 above the
        // floor.
        int maxY = Math.min(level.getMaxY() - 6, centerY + VERTICAL_SEARCH_ABOVE);
        int minY = Math.max(level.getMinY() + 1, centerY - VERTICAL_SEARCH_BELOW);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);

        for (int y = maxY; y >= minY; y--) {
            mutable.set(x, y, z);
            BlockState state = level.getBlockState(mutable);
            if (state.isAir()) {
                continue;
            }

            // A spot counts as a cave only when the block above gets no sky light and the block
            // itself is stone-like.
            boolean cave = level.getBrightness(LightLayer.SKY, mutable.above()) <= 0 && isCaveBase(state);
            if (cave && profile.caveEnabled && isOpenEnough(level, mutable.above())) {
                return new SpawnCandidate(mutable.immutable(), true, false, false, false, 3.4F);
            }
            if (profile.surfaceEnabled && isSurfaceBase(state) && isOpenEnough(level, mutable.above())) {
                boolean water = state.getFluidState().is(FluidTags.WATER);
                // Water surfaces spawn lower (1.3) than solid ground (3.7), measured from the base
                // block's bottom.
                return new SpawnCandidate(mutable.immutable(), false, false, false, false, water ? 1.3F : 3.7F);
            }
        }

        return null;
    }

    private static SpawnCandidate findUnderwaterCandidate(ClientLevel level, LocalPlayer player, ExperimentalConfig.FogFxBiomeProfile profile, double baseMaxDistance, double centerX, double centerZ) {
        // The horizontal reach is limited by depthDistance. The vertical range is 18% of it,
        // clamped to 3–14; for example, depth 40 gives ±7.2 blocks around the eyes.
        double maxDistance = Math.max(4.0, Math.min(baseMaxDistance, profile.depthDistance));
        double verticalRange = Mth.clamp(profile.depthDistance * 0.18, 3.0, 14.0);

        for (int attempt = 0; attempt < 12; attempt++) {
            double radius = sampleSpawnRadius(maxDistance, profile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            int x = Mth.floor(centerX + Math.cos(angle) * radius);
            int y = Mth.floor(player.getEyeY() + (RANDOM.nextDouble() * 2.0 - 1.0) * verticalRange);
            int z = Mth.floor(centerZ + Math.sin(angle) * radius);
            y = Mth.clamp(y, level.getMinY() + 1, level.getMaxY() - 2);

            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            // The first sampled block holding water is accepted, with no check of what is around
            // it.
            if (isWater(state)) {
                return new SpawnCandidate(pos, false, false, false, true, 0.0F);
            }
        }

        return null;
    }

    private static SpawnCandidate findCaveAirCandidate(ClientLevel level, LocalPlayer player, ExperimentalConfig.FogFxBiomeProfile profile, double baseMaxDistance, double centerX, double centerZ) {
        // caveAirSpread scales the radius; the vertical spread around the eyes is caveAirHeight,
        // at least 2 blocks.
        double maxDistance = Math.max(4.0, baseMaxDistance * profile.caveAirSpread);
        double verticalRange = Math.max(2.0, profile.caveAirHeight);

        for (int attempt = 0; attempt < 10; attempt++) {
            double radius = sampleSpawnRadius(maxDistance, profile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            int x = Mth.floor(centerX + Math.cos(angle) * radius);
            int y = Mth.floor(player.getEyeY() + (RANDOM.nextDouble() * 2.0 - 1.0) * verticalRange);
            int z = Mth.floor(centerZ + Math.sin(angle) * radius);
            y = Mth.clamp(y, level.getMinY() + 2, level.getMaxY() - 3);

            BlockPos pos = new BlockPos(x, y, z);
            // Any sky light rules a spot out as cave air.
            if (level.getBrightness(LightLayer.SKY, pos) > 0) {
                continue;
            }

            // Three stacked air-like blocks are required, centred on the sampled one.
            if (isOpenEnoughForCaveAir(level, pos)) {
                return new SpawnCandidate(pos, true, true, false, false, 0.0F);
            }
        }

        return null;
    }

    private static SpawnCandidate findOutdoorAirCandidate(ClientLevel level, LocalPlayer player, ExperimentalConfig.FogFxBiomeProfile profile, double baseMaxDistance, double centerX, double centerZ) {
        // Same sampling as cave air, but the spot must be exposed to the sky instead of dark.
        double maxDistance = Math.max(4.0, baseMaxDistance * profile.caveAirSpread);
        double verticalRange = Math.max(2.0, profile.caveAirHeight);

        for (int attempt = 0; attempt < 10; attempt++) {
            double radius = sampleSpawnRadius(maxDistance, profile.farBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            int x = Mth.floor(centerX + Math.cos(angle) * radius);
            int y = Mth.floor(player.getEyeY() + (RANDOM.nextDouble() * 2.0 - 1.0) * verticalRange);
            int z = Mth.floor(centerZ + Math.sin(angle) * radius);
            y = Mth.clamp(y, level.getMinY() + 2, level.getMaxY() - 3);

            BlockPos pos = new BlockPos(x, y, z);
            if (!isExposedOutdoorAir(level, pos)) {
                continue;
            }

            if (isOpenEnoughForCaveAir(level, pos)) {
                return new SpawnCandidate(pos, false, false, true, false, 0.0F);
            }
        }

        return null;
    }

    /**
     * The End uses the motion-blocking heightmap instead of canSeeSky: a spot counts as exposed
     * when it is at or above the top solid block.
     */
    private static boolean isExposedOutdoorAir(ClientLevel level, BlockPos pos) {
        if (!level.dimension().equals(Level.END)) {
            return level.canSeeSky(pos);
        }

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        return pos.getY() >= surfaceY;
    }

    // sqrt spreads samples evenly over the disc area; farBias pushes the inner edge outward
    private static double sampleSpawnRadius(double maxDistance, double farBias) {
        double normalized = Math.sqrt(RANDOM.nextDouble());
        // Example: farBias 1 gives a floor of 0.55, so the radius falls between 55% and 100% of
        // maxDistance; farBias 0 uses the whole disc.
        double farFloor = Mth.clamp(farBias, 0.0, 1.0) * 0.55;
        return (farFloor + normalized * (1.0 - farFloor)) * maxDistance;
    }

    private static SpawnCandidate findSurfaceCandidate(ClientLevel level, int x, int z) {
        // The heightmap gives the Y just above the top blocking block, so topY - 1 is that block
        // itself.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (topY <= level.getMinY()) {
            return null;
        }

        BlockPos pos = new BlockPos(x, topY - 1, z);
        BlockState state = level.getBlockState(pos);
        if (!isSurfaceBase(state) || !isOpenEnough(level, pos.above())) {
            return null;
        }

        boolean water = state.getFluidState().is(FluidTags.WATER);
        return new SpawnCandidate(pos, false, false, false, false, water ? 1.3F : 3.7F);
    }

    /**
     * Re-resolves the profile at the candidate, so a spot in a neighbouring biome follows that
     * biome's switches. The checks run in order: air-volume kinds, underwater, caves, then
     * dimension and time rolls. A biome without a key is treated as plains.
     */
    private static boolean shouldSpawnForContext(ClientLevel level, SpawnCandidate candidate, ExperimentalConfig config) {
        String biomeId = level.getBiome(candidate.pos).unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
        ExperimentalConfig.FogFxBiomeProfile profile = FogFxProfileResolver.resolve(level, candidate.pos, config).profile();
        if (!profile.enabled || profile.density <= 0.0) {
            return false;
        }

        if (candidate.caveAir) {
            return profile.caveAirEnabled && profile.caveAirAmount > 0.0;
        }

        if (candidate.surfaceAir && (!profile.surfaceAirEnabled || profile.caveAirAmount <= 0.0)) {
            return false;
        }

        if (candidate.underwater) {
            return profile.underwaterEnabled;
        }

        if (candidate.cave && !profile.caveEnabled) {
            return false;
        }
        // Ground candidates that are neither cave nor surface air need surfaceEnabled.
        if (!candidate.cave && !candidate.surfaceAir && !profile.surfaceEnabled) {
            return false;
        }

        if (candidate.cave) {
            return true;
        }

        // In the End, only surface air or end stone ground is accepted.
        if (level.dimension().equals(Level.END)) {
            return candidate.surfaceAir || level.getBlockState(candidate.pos).is(Blocks.END_STONE);
        }

        if (level.dimension().equals(Level.NETHER)) {
            // In the Nether, biomes whose ids match always pass; any other Nether biome passes 35%
            // of the time.
            return isNetherBiome(biomeId) || RANDOM.nextDouble() < 0.35;
        }

        float night = nightFactor(level.getOverworldClockTime());
        // In overworld-style dimensions, ground and surface-air spots always pass at night. By day
        // they pass 55% of the time in fog-prone biomes and 35% elsewhere.
        if (night > 0.35F) {
            return true;
        }

        if (isFogBiome(biomeId)) {
            return RANDOM.nextDouble() < 0.55;
        }

        return RANDOM.nextDouble() < 0.35;
    }

    /**
     * Needs two open blocks above the base; water counts as open here.
     */
    private static boolean isOpenEnough(ClientLevel level, BlockPos pos) {
        return isAirOrWater(level.getBlockState(pos)) && isAirOrWater(level.getBlockState(pos.above()));
    }

    /**
     * Needs three air-like blocks (below, at and above the spot); water excluded.
     */
    private static boolean isOpenEnoughForCaveAir(ClientLevel level, BlockPos pos) {
        return isAirLikeForCave(level.getBlockState(pos))
                && isAirLikeForCave(level.getBlockState(pos.above()))
                && isAirLikeForCave(level.getBlockState(pos.below()));
    }

    /**
     * Air, water, or a replaceable block that doesn't occlude.
     */
    private static boolean isAirOrWater(BlockState state) {
        return state.isAir()
                || state.getFluidState().is(FluidTags.WATER)
                || (state.canBeReplaced() && !state.canOcclude());
    }

    /**
     * Like isAirOrWater but rejects any block holding water, so cave air never lands inside water.
     */
    private static boolean isAirLikeForCave(BlockState state) {
        return state.isAir()
                || (state.canBeReplaced() && !state.canOcclude() && !state.getFluidState().is(FluidTags.WATER));
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    /**
     * Water and Nether ground count as surface bases too, so ponds and Nether floors can host
     * ground fog.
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
     * Substring matching on the full id, so an id from any namespace containing one of these words
     * matches.
     */
    private static boolean isFogBiome(String biomeId) {
        return biomeId.contains("forest")
                || biomeId.contains("taiga")
                || biomeId.contains("swamp")
                || biomeId.contains("jungle")
                || biomeId.contains("pale_garden")
                || biomeId.contains("mushroom")
                || biomeId.contains("meadow")
                || biomeId.contains("cherry");
    }

    private static boolean isNetherBiome(String biomeId) {
        return biomeId.contains("nether")
                || biomeId.contains("soul_sand_valley")
                || biomeId.contains("crimson")
                || biomeId.contains("warped")
                || biomeId.contains("basalt");
    }

    /**
     * Full night from 13000 to 23000, easing in over 11500–13000 and out over 23000–24000.
     * Example: 12250 gives t = 0.5 and a factor of 0.5.
     */
    private static float nightFactor(long dayTime) {
        long wrapped = Math.floorMod(dayTime, 24000L);
        if (wrapped >= 13000L && wrapped <= 23000L) return 1.0F;
        if (wrapped >= 11500L && wrapped < 13000L) return smoothstep(11500.0F, 13000.0F, (float)wrapped);
        if (wrapped > 23000L) return 1.0F - smoothstep(23000.0F, 24000.0F, (float)wrapped);
        return 0.0F;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // t is clamped to 0..1; the curve 3t² − 2t³ has zero slope at both ends.
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Compares the player's position with the previous call's position. The first call and any
     * horizontal jump over 32 blocks return STILL with zeroed smoothing, but the new position is
     * still stored as the next reference.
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
            smoothedMotionX = 0.0;
            smoothedMotionZ = 0.0;
            return MovementSample.STILL;
        }

        double dx = x - lastPlayerX;
        double dy = y - lastPlayerY;
        double dz = z - lastPlayerZ;
        lastPlayerX = x;
        lastPlayerY = y;
        lastPlayerZ = z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Large jumps are treated as teleports rather than movement
        if (horizontal > 32.0) {
            smoothedMotionX = 0.0;
            smoothedMotionZ = 0.0;
            return MovementSample.STILL;
        }

        // Example: going from rest to dx 0.2 moves the smoothed value to 0.07 in one tick. After
        // stopping, it decays by only 12% each tick.
        double response = horizontal > 0.01 ? MOVEMENT_DIRECTION_RESPONSE : MOVEMENT_STOP_RESPONSE;
        smoothedMotionX += (dx - smoothedMotionX) * response;
        smoothedMotionZ += (dz - smoothedMotionZ) * response;
        double smoothedHorizontal = Math.sqrt(smoothedMotionX * smoothedMotionX + smoothedMotionZ * smoothedMotionZ);
        // Vertical movement counts at 35% weight in the speed used for spawn limits, though not in
        // the lead direction.
        double speedBlocks = Math.min(MAX_MOVEMENT_SPEED, horizontal + Math.abs(dy) * 0.35);
        return new MovementSample(smoothedMotionX, smoothedMotionZ, smoothedHorizontal, speedBlocks);
    }

    /**
     * The flags record which search produced the candidate. heightOffset applies only to ground
     * spots; air and underwater candidates use 0.
     */
    private record SpawnCandidate(BlockPos pos, boolean cave, boolean caveAir, boolean surfaceAir, boolean underwater, float heightOffset) {
        boolean airVolume() {
            return caveAir || surfaceAir;
        }
    }

    private record MovementSample(double dx, double dz, double horizontalSpeed, double speedBlocks) {
        /**
         * Shared zero sample for the first call, teleports and no motion.
         */
        private static final MovementSample STILL = new MovementSample(0.0, 0.0, 0.0, 0.0);

        /**
         * Below 0.05 blocks per tick of smoothed motion, no lead is applied.
         */
        boolean hasHorizontalMotion() {
            return horizontalSpeed > 0.05;
        }

        double unitX() {
            // Returns zero below the threshold, which also avoids dividing by a near-zero speed.
            return hasHorizontalMotion() ? dx / horizontalSpeed : 0.0;
        }

        double unitZ() {
            return hasHorizontalMotion() ? dz / horizontalSpeed : 0.0;
        }

        /**
         * Lead is speed × seconds × 20 ticks, capped at 45% of maxDistance.
         */
        double leadDistance(double maxDistance, double lookaheadSeconds) {
            return Math.min(maxDistance * MAX_MOVEMENT_LEAD_FRACTION, horizontalSpeed * lookaheadSeconds * 20.0);
        }
    }
}
