/*
 * Spawns client-side rain particles, ground splashes and drizzle sounds around the local player
 * for three rain kinds: light rain, a clearing drizzle that fades out after native rain stops, and
 * custom rain that follows native rain when the blended profile's rainType is 1. tick() decides
 * which kind is active and feeds shared accumulators that turn fractional spawn rates into whole
 * spawns. The spawn helpers then pick random columns near the player until one passes the biome,
 * height and block checks. The static helpers (rainMotion, opacity, sizes, splash values) return
 * per-kind settings read through the same flags. They share the gust multiplier and the per-tick
 * profile cache held in static fields.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * All state is static, so every caller shares one set of accumulators, gust values, last-rain tick
 * and profile cache. reset() and the level-identity check in tick() are the only places that clear
 * the state together.
 */
public final class CustomRainSpawner {
    /**
     * One shared random source serves column sampling, gust rolls and sound pitch.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * These three limits cap the random column picks per spawn call, so an area where no column
     * qualifies costs a bounded amount of work.
     */
    private static final int MAX_SPAWN_ATTEMPTS = 10;
    private static final int MAX_SPLASH_SPAWN_ATTEMPTS = 12;
    private static final int MAX_SOUND_SPAWN_ATTEMPTS = 10;
    /**
     * Markers go into the particle's x-velocity argument. 1.0 tags clearing rain, 2.0 tags light
     * rain and 0.0 tags normal rain. The particle and splash helpers below take matching
     * clearing/light flags.
     */
    static final double CLEARING_PARTICLE_MARKER = 1.0D;
    static final double LIGHT_RAIN_PARTICLE_MARKER = 2.0D;

    /**
     * Fractional spawn budgets carried between calls. Each call adds a rate, and each whole unit
     * pays for one spawn or one sound.
     */
    private static double spawnAccumulator;
    private static double splashAccumulator;
    private static double drizzleSoundAccumulator;
    /**
     * gustCurrent scales fall speed in rainMotion and eases toward gustTarget. 1.0 means no gust.
     */
    private static double gustCurrent = 1.0D;
    private static double gustTarget = 1.0D;
    private static int gustTicksRemaining;
    /**
     * System.identityHashCode of the last seen level, so tick() can detect a level change and
     * reset. reset() puts it back to 0.
     */
    private static int lastLevelIdentity;
    /**
     * Game time of the most recent call that saw native rain above zero. Long.MIN_VALUE means no
     * rain has been seen since the last reset, which turns clearing rain off.
     */
    private static long lastRainTick = Long.MIN_VALUE;
    /**
     * Cache key for activeRainProfile. A hit needs the same config and level references and the
     * same game tick.
     */
    private static ExperimentalConfig cachedRainProfileConfig;
    private static ClientLevel cachedRainProfileLevel;
    private static long cachedRainProfileTick = Long.MIN_VALUE;
    private static ExperimentalConfig.CustomRainProfile cachedRainProfile;

    private CustomRainSpawner() {
    }

    /**
     * Runs one spawning step. It works out the active rain kind and amount, updates gusts, runs
     * drizzle sound and surface splashes, then spends the particle accumulator on spawn attempts
     * under both the per-call and active-particle caps.
     */
    public static void tick(Minecraft client) {
        if (client == null
                || client.level == null
                || client.player == null
                || client.particleEngine == null) {
            // A missing client, level, player or particle engine clears every accumulator, the
            // gust state, the profile cache and both particle counts.
            reset();
            return;
        }
        // Pausing keeps all state as it is, so rain picks up where it left off when play resumes.
        if (client.isPaused()) {
            return;
        }

        ClientLevel level = client.level;
        int identity = System.identityHashCode(level);
        // On a level change, game time and particle counts from the old level no longer apply, so
        // the accumulators, gusts, last-rain tick and particle counts restart. The profile cache
        // needs no clearing, because its key compares the level reference.
        if (identity != lastLevelIdentity) {
            lastLevelIdentity = identity;
            spawnAccumulator = 0.0D;
            splashAccumulator = 0.0D;
            drizzleSoundAccumulator = 0.0D;
            gustCurrent = 1.0D;
            gustTarget = 1.0D;
            gustTicksRemaining = 0;
            lastRainTick = Long.MIN_VALUE;
            CustomRainParticle.resetActiveCount();
            CustomRainSplashParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A disabled or missing config stops spawning and forgets the last rain, so clearing rain
        // cannot start from rain seen before it was turned off. Gust state is left alone.
        if (config == null || !config.enabled) {
            spawnAccumulator = 0.0D;
            splashAccumulator = 0.0D;
            drizzleSoundAccumulator = 0.0D;
            lastRainTick = Long.MIN_VALUE;
            return;
        }

        long gameTime = level.getGameTime();
        float nativeRain = ShineWeatherInterop.rain(level);
        // Custom rain replaces native rain only when the profile blended for the current thunder
        // level has rainType 1.
        boolean customRealRain = activeRainProfile(config, level).rainType == 1;
        if (nativeRain > 0.0F) {
            // Updated on every rainy call, so the clearing fade counts from the last tick that had
            // rain.
            lastRainTick = gameTime;
        }

        double clearingRain = customRealRain
                ? clearingRainLevel(config, level, gameTime, nativeRain)
                : 0.0D;
        // Clearing rain needs native rain at zero. clearingRainLevel also returns 0 while native
        // rain is above zero. Light rain is asked only when neither native nor clearing rain is
        // present, so at most one of the two flags is ever true.
        boolean clearingRainActive = nativeRain <= 0.0F && clearingRain > 0.0D;
        double lightRain = !clearingRainActive && nativeRain <= 0.0F
                ? LightRainController.intensity(level)
                : 0.0D;
        boolean lightRainActive = lightRain > 0.0D;
        // Priority is light rain, then clearing rain, then native rain. Example: native 0,
        // clearing 0.4 gives rain = 0.4.
        double rain = lightRainActive ? lightRain : (clearingRainActive ? clearingRain : nativeRain);
        // Reaching past here means light rain, clearing rain or custom rain is active. Native rain
        // alone, without rainType 1, spawns nothing.
        if (!lightRainActive && !clearingRainActive && !customRealRain) {
            spawnAccumulator = 0.0D;
            splashAccumulator = 0.0D;
            drizzleSoundAccumulator = 0.0D;
            return;
        }
        tickGustState(config, level, lightRainActive);

        double density = currentDensity(config, level, client.player, clearingRainActive, lightRainActive);
        // Custom rain with native rain at zero and no clearing fade lands here and resets the
        // budgets.
        if (rain <= 0.0D || density <= 0.0D) {
            spawnAccumulator = 0.0D;
            splashAccumulator = 0.0D;
            drizzleSoundAccumulator = 0.0D;
            return;
        }

        if (clearingRainActive) {
            tickDrizzleSound(level, client.player, config, rain);
        } else {
            drizzleSoundAccumulator = 0.0D;
        }

        // Given the return above, this call reaches tickSurfaceSplashes only while clearing rain
        // is active. Light rain and custom real rain clear the splash budget instead.
        if (lightRainActive || (!clearingRainActive && customRealRain)) {
            splashAccumulator = 0.0D;
        } else {
            tickSurfaceSplashes(level, client.player, config, rain, clearingRainActive, lightRainActive);
        }

        int particleCap = activeParticleCap(config, level, clearingRainActive, lightRainActive);
        // At the cap, the budget is held at 1 or less, so freed slots don't set off a burst of
        // stored spawns.
        if (CustomRainParticle.activeCount() >= particleCap) {
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double spawnsPerSecond = 18.0D * density * rain;
        double thunder = ShineWeatherInterop.thunder(level);

        // Thunder raises the upper bound. Example: thunder 0 gives 128 and thunder 0.5 gives
        // floor(576) = 576. The density-based tickSpawnCap is normally the smaller of the two.
        int thunderSpawnCap = Mth.floor(Mth.lerp(thunder, 128.0, 1024.0));
        // Example: density 2 and rain 1 give spawnsPerSecond 36 and tickSpawnCap max(4, ceil(18 +
        // 36)) = 54. With thunder 0, min(128, 54) allows 54 spawns this call.
        int tickSpawnCap = Math.max(4, (int) Math.ceil(18.0D + density * 18.0D));
        int maxSpawnsThisTick = Math.min(thunderSpawnCap, tickSpawnCap);

        // The budget may hold at most two calls' worth of spawns. Example: a cap of 54 limits it
        // to 108.
        spawnAccumulator = Math.min(maxSpawnsThisTick * 2.0D, spawnAccumulator + spawnsPerSecond);

        int spawned = 0;
        while (spawnAccumulator >= 1.0D
                && spawned < maxSpawnsThisTick
                && CustomRainParticle.activeCount() < particleCap) {
            if (trySpawn(level, client.player, config, clearingRainActive, lightRainActive)) {
                spawnAccumulator -= 1.0D;
                spawned++;
            } else {
                // A failed attempt means none of the sampled columns qualified. The budget drops
                // by 0.35 and the loop stops, so covered or dry areas don't retry every unit in
                // one call.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
        }
    }

    /**
     * Tries up to MAX_SPAWN_ATTEMPTS random columns near the player and adds one rain particle in
     * the first that qualifies. It returns false if none qualify.
     */
    private static boolean trySpawn(
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            boolean clearingRainActive,
            boolean lightRainActive
    ) {
        double spawnRange = rainSpawnRange(config, level, clearingRainActive, lightRainActive);
        double anchorX = player.getX();
        double anchorZ = player.getZ();
        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeed = velocity.horizontalDistance();
        // Shift the spawn area ahead of the player in the direction of travel.
        if (horizontalSpeed > 0.05D) {
            // The lead grows with speed, up to 42% of the range. Example: speed 0.5 and range 32
            // give clamp(0.225) × 32 = 7.2 blocks ahead.
            double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.45D, 0.0D, 0.42D);
            anchorX += velocity.x / horizontalSpeed * lead;
            anchorZ += velocity.z / horizontalSpeed * lead;
        }

        for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
            // Taking the square root of the uniform value spreads columns evenly over the disc's
            // area instead of crowding them near the centre.
            double radial = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;

            int columnX = Mth.floor(anchorX + Math.cos(angle) * radial);
            int columnZ = Mth.floor(anchorZ + Math.sin(angle) * radial);
            int skyTopY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);
            int playerY = Mth.floor(player.getEyeY());
            // Example: range 32 gives 25.6. Range 4 is raised to the floor of 6.
            double verticalRange = Mth.clamp(spawnRange * 0.80D, 6.0D, 28.0D);

            // Skips columns whose top surface is far above the player's eyes, such as when the
            // player stands under a high roof or overhang.
            if (skyTopY > playerY + verticalRange + 2.0D) {
                continue;
            }

            // Biome and precipitation are checked at the column top or at eye level, whichever is
            // higher.
            BlockPos weatherPos = new BlockPos(columnX, Math.max(skyTopY, playerY), columnZ);
            if (!isRainAt(level, weatherPos)) {
                continue;
            }
            if (lightRainActive && !lightRainEnabledAt(config, level, weatherPos)) {
                continue;
            }

            // The drop starts 3 to 3 + verticalRange blocks above the eyes, and always at least
            // 1.25 blocks above the column's top surface.
            double spawnY = Math.max(
                    player.getEyeY() + 3.0D + RANDOM.nextDouble() * verticalRange,
                    skyTopY + 1.25D
            );
            if (spawnY > level.getMaxY() - 1.0D) {
                continue;
            }

            // The offsets keep the drop inside the chosen block column, 0.08 to 0.92 across.
            double x = columnX + 0.08D + RANDOM.nextDouble() * 0.84D;
            double z = columnZ + 0.08D + RANDOM.nextDouble() * 0.84D;
            BlockPos particlePos = BlockPos.containing(x, spawnY, z);
            BlockState state = level.getBlockState(particlePos);
            // Air or replaceable blocks such as grass are fine. Anything else at the spawn point
            // rejects the column.
            if (!state.isAir() && !state.canBeReplaced()) {
                continue;
            }

            // The particle's x velocity argument carries which rain kind spawned it.
            double marker = lightRainActive ? LIGHT_RAIN_PARTICLE_MARKER : clearingRainActive ? CLEARING_PARTICLE_MARKER : 0.0D;
            level.addParticle(BloomMod.CUSTOM_RAIN_PARTICLE, x, spawnY, z, marker, 0.0D, 0.0D);
            return true;
        }
        return false;
    }

    /**
     * Spends the splash budget the same way tick() spends the particle budget. From tick() it runs
     * only during clearing rain, so the light-rain branches here are not taken on that path.
     */
    private static void tickSurfaceSplashes(
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            double rain,
            boolean clearingRainActive,
            boolean lightRainActive
    ) {
        // A disabled splash toggle for the active kind clears the budget so no stored splashes
        // fire later.
        boolean enabled = lightRainActive
                ? config.lightRainSurfaceSplashes
                : clearingRainActive
                        ? config.customRainClearingSurfaceSplashes
                        : activeRainProfile(config, level).surfaceSplashes;
        if (!enabled) {
            splashAccumulator = 0.0D;
            return;
        }

        int particleCap = surfaceSplashCap(config, level, clearingRainActive, lightRainActive);
        // A cap of zero disables splashes. At the cap, the budget is held at 1 or less.
        if (particleCap <= 0 || CustomRainSplashParticle.activeCount() >= particleCap) {
            splashAccumulator = Math.min(splashAccumulator, 1.0D);
            return;
        }

        double density = surfaceSplashDensity(config, level, clearingRainActive, lightRainActive);
        if (density <= 0.0D) {
            splashAccumulator = 0.0D;
            return;
        }

        // Example: density 10 and rain 1 add 16 per call. The per-call limit is min(96, max(2,
        // ceil(4 + 40))) = 44, and the budget is capped at 88.
        double splashesPerSecond = 1.6D * density * rain;
        int maxSpawnsThisTick = Math.min(96, Math.max(2, (int) Math.ceil(4.0D + density * 4.0D)));
        splashAccumulator = Math.min(maxSpawnsThisTick * 2.0D, splashAccumulator + splashesPerSecond);

        int spawned = 0;
        while (splashAccumulator >= 1.0D
                && spawned < maxSpawnsThisTick
                && CustomRainSplashParticle.activeCount() < particleCap) {
            if (trySpawnSurfaceSplash(level, player, config, clearingRainActive, lightRainActive)) {
                splashAccumulator -= 1.0D;
                spawned++;
            } else {
                // The same 0.35 penalty and early stop as for rain particles when no column
                // qualifies.
                splashAccumulator = Math.max(0.0D, splashAccumulator - 0.35D);
                break;
            }
        }
    }

    /**
     * Finds a surface near the player where a splash can sit and adds a splash particle just above
     * it. The lead is smaller than for falling drops (at most 32% of the range).
     */
    private static boolean trySpawnSurfaceSplash(
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            boolean clearingRainActive,
            boolean lightRainActive
    ) {
        double spawnRange = surfaceSplashRange(config, level, clearingRainActive, lightRainActive);
        double anchorX = player.getX();
        double anchorZ = player.getZ();
        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeed = velocity.horizontalDistance();
        if (horizontalSpeed > 0.05D) {
            double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.35D, 0.0D, 0.32D);
            anchorX += velocity.x / horizontalSpeed * lead;
            anchorZ += velocity.z / horizontalSpeed * lead;
        }

        int playerY = Mth.floor(player.getEyeY());
        double verticalRange = Mth.clamp(spawnRange * 0.90D, 6.0D, 30.0D);
        for (int attempt = 0; attempt < MAX_SPLASH_SPAWN_ATTEMPTS; attempt++) {
            double radial = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int columnX = Mth.floor(anchorX + Math.cos(angle) * radial);
            int columnZ = Mth.floor(anchorZ + Math.sin(angle) * radial);
            int skyTopY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);
            // MOTION_BLOCKING height is the first y above the column's top blocking block. Values
            // at the world floor mean the column has no surface, and values near the top leave no
            // room, so both are skipped.
            if (skyTopY <= level.getMinY() + 1 || skyTopY >= level.getMaxY() - 2) {
                continue;
            }
            // Accepts surfaces from verticalRange + 2 above the eyes down to 1.25 × verticalRange
            // below them, so lower ground in view still gets splashes.
            if (skyTopY > playerY + verticalRange + 2.0D || skyTopY < playerY - verticalRange * 1.25D) {
                continue;
            }

            BlockPos weatherPos = new BlockPos(columnX, Math.max(skyTopY, playerY), columnZ);
            if (!isRainAt(level, weatherPos)) {
                continue;
            }
            if (lightRainActive && !lightRainEnabledAt(config, level, weatherPos)) {
                continue;
            }

            BlockPos surfacePos = new BlockPos(columnX, skyTopY, columnZ);
            BlockPos supportPos = surfacePos.below();
            BlockState surfaceState = level.getBlockState(surfacePos);
            BlockState supportState = level.getBlockState(supportPos);
            if (!canHostSplash(surfaceState, supportState)) {
                continue;
            }

            // A 0.12 margin keeps splashes away from the block edges.
            double x = columnX + 0.12D + RANDOM.nextDouble() * 0.76D;
            double z = columnZ + 0.12D + RANDOM.nextDouble() * 0.76D;
            // The splash floats just above the surface: 0.018 over water and 0.012 over solid
            // ground.
            double y = skyTopY + (supportState.getFluidState().is(net.minecraft.tags.FluidTags.WATER) ? 0.018D : 0.012D);
            double marker = lightRainActive ? LIGHT_RAIN_PARTICLE_MARKER
                    : clearingRainActive ? CLEARING_PARTICLE_MARKER
                    : 0.0D;
            level.addParticle(BloomMod.CUSTOM_RAIN_SPLASH_PARTICLE, x, y, z, marker, 0.0D, 0.0D);
            return true;
        }
        return false;
    }

    /**
     * A splash needs an empty, non-fluid space (air or replaceable) over either water or a block
     * that is neither air nor replaceable. Foliage in either position blocks it.
     */
    private static boolean canHostSplash(BlockState surfaceState, BlockState supportState) {
        if (isSplashBlockingFoliage(surfaceState) || isSplashBlockingFoliage(supportState)) {
            return false;
        }
        if (!surfaceState.getFluidState().isEmpty()) {
            return false;
        }
        if (!surfaceState.isAir() && !surfaceState.canBeReplaced()) {
            return false;
        }
        return supportState.getFluidState().is(net.minecraft.tags.FluidTags.WATER)
                || (!supportState.isAir() && !supportState.canBeReplaced());
    }

    /**
     * Waterlogged foliage has a non-empty fluid state, so it does not count as blocking.
     */
    private static boolean isSplashBlockingFoliage(BlockState state) {
        return state.getFluidState().isEmpty()
                && (state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES));
    }

    /**
     * Checks the struck block and the block above it. Plants or leaves at either height suppress
     * the impact splash.
     */
    private static boolean isFoliageCoveredImpact(ClientLevel level, BlockPos impactPos) {
        return isSplashBlockingFoliage(level.getBlockState(impactPos))
                || isSplashBlockingFoliage(level.getBlockState(impactPos.above()));
    }

    /**
     * Adds one light-rain splash and a bounce arc just above the top face of impactPos (y +
     * 1.012). Nothing spawns if splashes are off, foliage covers the spot or the splash cap
     * (clamped to 0 to 4000) is reached.
     */
    static void spawnLightRainImpactSplash(ClientLevel level, BlockPos impactPos, double x, double z, ExperimentalConfig config) {
        if (level == null || impactPos == null || config == null || !config.lightRainSurfaceSplashes) {
            return;
        }
        if (isFoliageCoveredImpact(level, impactPos)) {
            return;
        }
        int particleCap = Mth.clamp(config.lightRainSurfaceSplashCap, 0, 4000);
        if (particleCap <= 0 || CustomRainSplashParticle.activeCount() >= particleCap) {
            return;
        }
        double y = impactPos.getY() + 1.012D;
        level.addParticle(BloomMod.CUSTOM_RAIN_SPLASH_PARTICLE, x, y, z, LIGHT_RAIN_PARTICLE_MARKER, 0.0D, 0.0D);
        LightRainBounceArcRenderer.spawn(level, x, y + 0.018D, z, config);
    }

    /**
     * The splash particle depends on the active profile's toggle and cap. The bounce arc is
     * spawned whenever the null and foliage checks pass, even if the splash is skipped.
     */
    static void spawnNormalRainImpactSplash(ClientLevel level, BlockPos impactPos, double x, double z, ExperimentalConfig config) {
        if (level == null || impactPos == null || config == null) {
            return;
        }
        if (isFoliageCoveredImpact(level, impactPos)) {
            return;
        }
        ExperimentalConfig.CustomRainProfile normalRain = activeRainProfile(config, level);
        double y = impactPos.getY() + 1.012D;
        if (normalRain.surfaceSplashes) {
            int particleCap = Mth.clamp(normalRain.surfaceSplashCap, 0, 4000);
            if (particleCap > 0 && CustomRainSplashParticle.activeCount() < particleCap) {
                level.addParticle(BloomMod.CUSTOM_RAIN_SPLASH_PARTICLE, x, y, z, 0.0D, 0.0D, 0.0D);
            }
        }
        LightRainBounceArcRenderer.spawn(level, x, y + 0.018D, z, config);
    }

    /**
     * Plays drizzle sounds only during clearing rain. A budget grows with density, frequency and
     * rain, and each whole unit plays one sound at a random wet surface.
     */
    private static void tickDrizzleSound(
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            double rain
    ) {
        if (!config.customRainClearingSoundEnabled) {
            drizzleSoundAccumulator = 0.0D;
            return;
        }
        // The first check asks ShineSoundInterop whether any clearing-rain playback is allowed at
        // all. The position-specific check comes later, once a spot is found.
        if (!ShineSoundInterop.allowsAnyPlayback(ShineFeatures.CLEARING_RAIN)) {
            drizzleSoundAccumulator = 0.0D;
            return;
        }

        double volume = Mth.clamp(config.customRainClearingSoundVolume, 0.0D, 8.0D);
        double frequency = Mth.clamp(config.customRainClearingSoundFrequency, 0.0D, 4.0D);
        if (volume <= 0.0D || frequency <= 0.0D) {
            drizzleSoundAccumulator = 0.0D;
            return;
        }

        double density = Mth.clamp(config.customRainClearingDensity, 0.0D, 20.0D);
        double clampedRain = Mth.clamp(rain, 0.0D, 1.0D);
        // Example: density 5, frequency 1 and rain 1 add 0.118 per call, so a sound plays about
        // every ninth call. The budget is capped at 2.
        double playsPerSecond = (0.018D + density * 0.020D) * frequency * clampedRain;
        drizzleSoundAccumulator = Math.min(2.0D, drizzleSoundAccumulator + playsPerSecond);
        if (drizzleSoundAccumulator < 1.0D) {
            return;
        }

        BlockPos soundPos = findDrizzleSoundPos(level, player, config);
        if (soundPos == null) {
            // With no suitable spot, only 0.1 is taken off, so the budget stays near 1 and the
            // search runs again on the next call.
            drizzleSoundAccumulator = Math.max(0.0D, drizzleSoundAccumulator - 0.10D);
            return;
        }

        // Example: volume 1 and rain 1 give 0.18 × 1 × 1 = 0.18. At rain 0 the factor drops to
        // 0.35.
        float volumeF = (float) Mth.clamp(0.18D * volume * (0.35D + clampedRain * 0.65D), 0.0D, 8.0D);
        float pitch = (float) (0.96D + RANDOM.nextDouble() * 0.08D);
        // A refused playback returns without spending the budget, so the sound is tried again on
        // the next call.
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.CLEARING_RAIN, level, soundPos, BloomMod.WEATHER_DRIZZLE_SOUND)) {
            return;
        }
        level.playLocalSound(
                soundPos,
                BloomMod.WEATHER_DRIZZLE_SOUND,
                SoundSource.WEATHER,
                volumeF,
                pitch,
                false
        );
        drizzleSoundAccumulator -= 1.0D;
    }

    /**
     * Uses the clearing-rain spawn range and samples columns like the splash search. It returns
     * the top blocking block of the first rainy column that is not plain air, or null after
     * MAX_SOUND_SPAWN_ATTEMPTS misses.
     */
    private static BlockPos findDrizzleSoundPos(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double spawnRange = rainSpawnRange(config, level, true, false);
        double anchorX = player.getX();
        double anchorZ = player.getZ();
        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeed = velocity.horizontalDistance();
        if (horizontalSpeed > 0.05D) {
            double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.35D, 0.0D, 0.30D);
            anchorX += velocity.x / horizontalSpeed * lead;
            anchorZ += velocity.z / horizontalSpeed * lead;
        }

        int playerY = Mth.floor(player.getEyeY());
        double verticalRange = Mth.clamp(spawnRange * 0.90D, 6.0D, 30.0D);
        for (int attempt = 0; attempt < MAX_SOUND_SPAWN_ATTEMPTS; attempt++) {
            double radial = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int columnX = Mth.floor(anchorX + Math.cos(angle) * radial);
            int columnZ = Mth.floor(anchorZ + Math.sin(angle) * radial);
            int skyTopY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);
            if (skyTopY <= level.getMinY() + 1 || skyTopY >= level.getMaxY() - 2) {
                continue;
            }
            if (skyTopY > playerY + verticalRange + 2.0D || skyTopY < playerY - verticalRange * 1.25D) {
                continue;
            }

            BlockPos weatherPos = new BlockPos(columnX, Math.max(skyTopY, playerY), columnZ);
            if (!isRainAt(level, weatherPos)) {
                continue;
            }

            // MOTION_BLOCKING height is one above the top block, so skyTopY - 1 is the surface
            // block itself.
            BlockPos soundPos = new BlockPos(columnX, skyTopY - 1, columnZ);
            BlockState support = level.getBlockState(soundPos);
            if (support.isAir() && support.getFluidState().isEmpty()) {
                continue;
            }
            return soundPos;
        }
        return null;
    }

    /**
     * Builds one drop's velocity. Fall speed comes from the kind's speed and fallBase, scaled by
     * the shared gust multiplier. Sideways drift comes from the tilt angle, wind and a position-
     * and time-based sway, pointed along the configured direction.
     */
    static RainMotion rainMotion(
            ExperimentalConfig config,
            ClientLevel level,
            double fallBase,
            double phase,
            double x,
            double z,
            boolean clearingRainParticle,
            boolean lightRainParticle
    ) {
        ExperimentalConfig.CustomRainProfile customRain = activeRainProfile(config, level);
        double speed = lightRainParticle
                ? config.lightRainSpeed
                : clearingRainParticle
                        ? config.customRainClearingSpeed
                        : customRain.speed;
        speed = Mth.clamp(speed, 0.0D, 4.0D);
        // Example: speed 1 and fallBase 1 give a fall of 0.6. A gustCurrent of 1.5 raises it to
        // 0.9.
        double fall = (0.26D + speed * 0.34D) * fallBase;
        fall *= Mth.clamp(gustCurrent, 0.25D, 3.5D);

        double angle = lightRainParticle
                ? config.lightRainAngle
                : clearingRainParticle
                        ? config.customRainClearingAngle
                        : customRain.angle;
        double direction = lightRainParticle
                ? config.lightRainDirection
                : clearingRainParticle
                        ? config.customRainClearingDirection
                        : customRain.direction;
        double wind = lightRainParticle
                ? config.lightRainWindStrength
                : clearingRainParticle
                        ? config.customRainClearingWindStrength
                        : customRain.windStrength;
        double angleRadians = Math.toRadians(Mth.clamp(angle, -65.0D, 65.0D));
        double directionRadians = Math.toRadians(Mth.clamp(direction, 0.0D, 360.0D));
        wind = Mth.clamp(wind, 0.0D, 6.0D);
        // The wind value from ShineWeatherInterop adds up to 35% per unit, and the result never
        // exceeds 6.
        wind = Math.min(6.0D, wind * (1.0D + ShineWeatherInterop.wind() * 0.35D));
        // Example: angle 20°, fall 0.6, wind 1 and no extra wind give tan(20°) × 0.6 × 0.46 ≈ 0.10
        // sideways.
        double side = Math.tan(angleRadians) * fall * 0.46D * wind;
        double variation = lightRainParticle
                ? config.lightRainWindVariation
                : clearingRainParticle
                        ? config.customRainClearingWindVariation
                        : customRain.windVariation;
        double gustSpeed = lightRainParticle
                ? config.lightRainGustSpeed
                : clearingRainParticle
                        ? config.customRainClearingGustSpeed
                        : customRain.gustSpeed;
        variation = Mth.clamp(variation, 0.0D, 3.0D);
        gustSpeed = Mth.clamp(gustSpeed, 0.0D, 6.0D);
        // The sine mixes x, z and game time, so nearby drops sway together. The per-drop phase
        // keeps them from moving in perfect step. gustSpeed speeds up the sway over time.
        double gust = Math.sin(x * 0.19D + z * 0.13D + level.getGameTime() * 0.035D * (0.35D + gustSpeed) + phase)
                * variation
                * 0.12D
                * fall;
        side += gust;

        // A direction of 0° pushes along +x and 90° along +z. The y part is negative because drops
        // fall.
        return new RainMotion(
                Math.cos(directionRadians) * side,
                -fall,
                Math.sin(directionRadians) * side
        );
    }

    /**
     * Rain strength for a particle's kind: light-rain intensity, native rain when it is above
     * zero, otherwise the clearing fade for clearing particles and 0 for the rest.
     */
    static double rainVisualAmount(
            ExperimentalConfig config,
            ClientLevel level,
            boolean clearingRainParticle,
            boolean lightRainParticle
    ) {
        if (config == null || level == null) {
            return 0.0D;
        }
        if (lightRainParticle) {
            return LightRainController.intensity(level);
        }
        float nativeRain = ShineWeatherInterop.rain(level);
        if (nativeRain > 0.0F) {
            return nativeRain;
        }
        // The clearing level depends on lastRainTick, which only tick() records.
        return clearingRainParticle ? clearingRainLevel(config, level, level.getGameTime(), nativeRain) : 0.0D;
    }

    /**
     * Returns the clearing fade for the current game time. It is 0 while native rain is above
     * zero, when clearing is disabled, or when no rain has been seen since reset.
     */
    public static double clearingRainAmount(ExperimentalConfig config, ClientLevel level) {
        if (config == null || level == null) {
            return 0.0D;
        }
        float nativeRain = ShineWeatherInterop.rain(level);
        return clearingRainLevel(config, level, level.getGameTime(), nativeRain);
    }

    static double rainOpacity(ExperimentalConfig config, ClientLevel level, boolean clearingRainParticle, boolean lightRainParticle) {
        double opacity = lightRainParticle
                ? config.lightRainOpacity
                : clearingRainParticle
                        ? config.customRainClearingOpacity
                        : activeRainProfile(config, level).opacity;
        return Mth.clamp(opacity, 0.0D, 2.0D);
    }

    /**
     * A configured size of zero or less falls back to fallbackSize before clamping to 0.1 to 3.
     */
    static double rainXSize(
            ExperimentalConfig config,
            ClientLevel level,
            boolean clearingRainParticle,
            boolean lightRainParticle,
            double fallbackSize
    ) {
        double size = lightRainParticle
                ? config.lightRainXSize
                : clearingRainParticle
                        ? config.customRainClearingXSize
                        : activeRainProfile(config, level).xSize;
        return resolvedAxisSize(size, fallbackSize);
    }

    static double rainYSize(
            ExperimentalConfig config,
            ClientLevel level,
            boolean clearingRainParticle,
            boolean lightRainParticle,
            double fallbackSize
    ) {
        double size = lightRainParticle
                ? config.lightRainYSize
                : clearingRainParticle
                        ? config.customRainClearingYSize
                        : activeRainProfile(config, level).ySize;
        return resolvedAxisSize(size, fallbackSize);
    }

    static double splashSize(ExperimentalConfig config, ClientLevel level, boolean clearingRainParticle, boolean lightRainParticle) {
        double size = lightRainParticle
                ? config.lightRainSurfaceSplashSize
                : clearingRainParticle
                        ? config.customRainClearingSurfaceSplashSize
                        : activeRainProfile(config, level).surfaceSplashSize;
        return Mth.clamp(size, 0.05D, 3.0D);
    }

    static double splashOpacity(ExperimentalConfig config, ClientLevel level, boolean clearingRainParticle, boolean lightRainParticle) {
        double opacity = lightRainParticle
                ? config.lightRainSurfaceSplashOpacity
                : clearingRainParticle
                        ? config.customRainClearingSurfaceSplashOpacity
                        : activeRainProfile(config, level).surfaceSplashOpacity;
        return Mth.clamp(opacity, 0.0D, 1.0D);
    }

    static double splashSpeed(ExperimentalConfig config, ClientLevel level, boolean clearingRainParticle, boolean lightRainParticle) {
        double speed = lightRainParticle
                ? config.lightRainSurfaceSplashSpeed
                : clearingRainParticle
                        ? config.customRainClearingSurfaceSplashSpeed
                        : activeRainProfile(config, level).surfaceSplashSpeed;
        return Mth.clamp(speed, 0.1D, 4.0D);
    }

    /**
     * Savanna biomes always count as rain. Other biomes count only if they have precipitation and
     * it resolves to rain (not snow) at this position for the level's sea level.
     */
    public static boolean isRainAt(Level level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        return biome.is(BiomeTags.IS_SAVANNA)
                || (biome.value().hasPrecipitation()
                        && biome.value().getPrecipitationAt(pos, level.getSeaLevel())
                                == Biome.Precipitation.RAIN);
    }

    /**
     * A biome holder without a registry key passes an empty id to the config lookup.
     */
    private static boolean lightRainEnabledAt(ExperimentalConfig config, ClientLevel level, BlockPos pos) {
        String biomeId = level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
        return config.lightRainEnabledInBiome(biomeId);
    }

    /**
     * Example: density 4, movementBoost 1 and horizontal speed 0.3 give 4 × (1 + 0.3) = 5.2. The
     * extra factor is capped at movementBoost × 1.8. The profile's density is used as stored;
     * light and clearing densities are clamped to 0 to 20.
     */
    private static double currentDensity(
            ExperimentalConfig config,
            ClientLevel level,
            LocalPlayer player,
            boolean clearingRainActive,
            boolean lightRainActive
    ) {
        ExperimentalConfig.CustomRainProfile customRain = activeRainProfile(config, level);
        double density = lightRainActive
                ? Mth.clamp(config.lightRainDensity, 0.0D, 20.0D)
                : clearingRainActive
                        ? Mth.clamp(config.customRainClearingDensity, 0.0D, 20.0D)
                        : customRain.density;

        double movementBoost = lightRainActive
                ? config.lightRainMovementBoost
                : clearingRainActive
                        ? config.customRainClearingMovementBoost
                        : customRain.movementBoost;
        movementBoost = Mth.clamp(movementBoost, 0.0D, 3.0D);
        if (movementBoost > 0.0D) {
            double horizontalSpeed = player.getDeltaMovement().horizontalDistance();
            density *= 1.0D + Mth.clamp(horizontalSpeed * movementBoost, 0.0D, movementBoost * 1.8D);
        }
        return density;
    }

    /**
     * The floor of 64 means a configured cap below 64 still allows 64 particles.
     */
    private static int activeParticleCap(ExperimentalConfig config, ClientLevel level, boolean clearingRainActive, boolean lightRainActive) {
        int configured = lightRainActive
                ? config.lightRainParticleCap
                : clearingRainActive
                        ? config.customRainClearingParticleCap
                        : activeRainProfile(config, level).particleCap;
        return Mth.clamp(configured, 64, 5000);
    }

    private static double rainSpawnRange(ExperimentalConfig config, ClientLevel level, boolean clearingRainActive, boolean lightRainActive) {
        double configured = lightRainActive
                ? config.lightRainSpawnRange
                : clearingRainActive
                        ? config.customRainClearingSpawnRange
                        : activeRainProfile(config, level).spawnRange;
        return Mth.clamp(configured, 4.0D, 64.0D);
    }

    /**
     * Only clearing rain has its own value here. Other cases read the active profile's value, and
     * the same holds for surfaceSplashRange.
     */
    private static double surfaceSplashDensity(ExperimentalConfig config, ClientLevel level, boolean clearingRainActive, boolean lightRainActive) {
        double configured = clearingRainActive
                ? config.customRainClearingSurfaceSplashDensity
                : activeRainProfile(config, level).surfaceSplashDensity;
        return Mth.clamp(configured, 0.0D, 40.0D);
    }

    private static double surfaceSplashRange(ExperimentalConfig config, ClientLevel level, boolean clearingRainActive, boolean lightRainActive) {
        double configured = clearingRainActive
                ? config.customRainClearingSurfaceSplashRange
                : activeRainProfile(config, level).surfaceSplashRange;
        return Mth.clamp(configured, 4.0D, 64.0D);
    }

    private static int surfaceSplashCap(ExperimentalConfig config, ClientLevel level, boolean clearingRainActive, boolean lightRainActive) {
        int configured = lightRainActive
                ? config.lightRainSurfaceSplashCap
                : clearingRainActive
                        ? config.customRainClearingSurfaceSplashCap
                        : activeRainProfile(config, level).surfaceSplashCap;
        return Mth.clamp(configured, 0, 4000);
    }

    /**
     * Example: value 0 with fallback 0.5 gives 0.5, and value 5 is clamped to 3.
     */
    private static double resolvedAxisSize(double value, double fallback) {
        double resolved = value <= 0.0D ? fallback : value;
        return Mth.clamp(resolved, 0.1D, 3.0D);
    }

    /**
     * Returns the normal profile, or a lerp toward the thunder profile by the current thunder
     * level. The result is cached, so the many calls per tick from tick() and the particle helpers
     * blend only once. A null config gets a new default profile each time.
     */
    static ExperimentalConfig.CustomRainProfile activeRainProfile(ExperimentalConfig config, ClientLevel level) {
        if (config == null) {
            return new ExperimentalConfig.CustomRainProfile();
        }
        // The blended profile is cached per config, level and game tick.
        long tickKey = level == null ? Long.MIN_VALUE : level.getGameTime();
        if (cachedRainProfile != null
                && cachedRainProfileConfig == config
                && cachedRainProfileLevel == level
                && cachedRainProfileTick == tickKey) {
            return cachedRainProfile;
        }

        ExperimentalConfig.CustomRainProfile normal = ExperimentalConfig.CustomRainProfile.fromNormal(config, false);
        double thunder = ShineWeatherInterop.thunder(level);
        if (thunder <= 0.0D) {
            cachedRainProfile = normal;
        } else {
            ExperimentalConfig.CustomRainProfile thunderProfile = config.customRainThunderProfile != null
                    ? config.customRainThunderProfile
                    : ExperimentalConfig.CustomRainProfile.fromNormal(config, true);
            cachedRainProfile = ExperimentalConfig.CustomRainProfile.lerp(normal, thunderProfile, thunder);
        }
        cachedRainProfileConfig = config;
        cachedRainProfileLevel = level;
        cachedRainProfileTick = tickKey;
        return cachedRainProfile;
    }

    /**
     * Returns a value from 1 down to 0 over the configured duration after native rain stops. It
     * returns 0 while native rain is above zero, once the duration has passed, or when no rain was
     * seen.
     */
    private static double clearingRainLevel(ExperimentalConfig config, ClientLevel level, long gameTime, double nativeRain) {
        if (!config.customRainClearingEnabled || nativeRain > 0.0D || lastRainTick == Long.MIN_VALUE) {
            return 0.0D;
        }

        double durationSeconds = Mth.clamp(config.customRainClearingDurationSeconds, 0.0D, 600.0D);
        // Example: 30 seconds gives 600 ticks. Durations are clamped to at most 600 seconds (12000
        // ticks).
        int durationTicks = Mth.ceil(durationSeconds * 20.0D);
        if (durationTicks <= 0) {
            return 0.0D;
        }

        long ticksSinceRain = gameTime - lastRainTick;
        // A negative difference means game time went backwards since the last rain, and counts as
        // no clearing rain.
        if (ticksSinceRain < 0L || ticksSinceRain > durationTicks) {
            return 0.0D;
        }

        // Fades smoothly from full rain to none over the configured duration.
        double progress = Mth.clamp((double) ticksSinceRain / (double) durationTicks, 0.0D, 1.0D);
        // Example with 600 ticks: 150 ticks after rain, progress 0.25 gives smooth 0.15625, for a
        // level of about 0.84. At 300 ticks the level is 0.5.
        return 1.0D - smooth(progress);
    }

    /**
     * Updates the gust multiplier once per spawning call. Outside light rain it takes the larger
     * of the normal and clearing values, so one gust state serves both kinds.
     */
    private static void tickGustState(ExperimentalConfig config, ClientLevel level, boolean lightRainActive) {
        ExperimentalConfig.CustomRainProfile customRain = activeRainProfile(config, level);
        double normalVariation = Mth.clamp(customRain.windVariation, 0.0D, 3.0D);
        double clearingVariation = Mth.clamp(config.customRainClearingWindVariation, 0.0D, 3.0D);
        double lightVariation = Mth.clamp(config.lightRainWindVariation, 0.0D, 3.0D);
        double variation = lightRainActive ? lightVariation : Math.max(normalVariation, clearingVariation);

        double normalFrequency = Mth.clamp(customRain.gustFrequency, 0.0D, 5.0D);
        double clearingFrequency = Mth.clamp(config.customRainClearingGustFrequency, 0.0D, 5.0D);
        double lightFrequency = Mth.clamp(config.lightRainGustFrequency, 0.0D, 5.0D);
        double frequency = lightRainActive ? lightFrequency : Math.max(normalFrequency, clearingFrequency);

        double normalSpeed = Mth.clamp(customRain.gustSpeed, 0.0D, 6.0D);
        double clearingSpeed = Mth.clamp(config.customRainClearingGustSpeed, 0.0D, 6.0D);
        double lightSpeed = Mth.clamp(config.lightRainGustSpeed, 0.0D, 6.0D);
        double speed = lightRainActive ? lightSpeed : Math.max(normalSpeed, clearingSpeed);
        // With no variation or no speed, gusts stop and the multiplier snaps back to 1.
        if (variation <= 0.0D || speed <= 0.0D) {
            gustCurrent = 1.0D;
            gustTarget = 1.0D;
            gustTicksRemaining = 0;
            return;
        }

        if (gustTicksRemaining > 0) {
            gustTicksRemaining--;
        } else if (RANDOM.nextDouble() < frequency / 320.0D) {
            double direction = RANDOM.nextBoolean() ? 1.0D : -1.0D;
            double strength = variation * (0.35D + RANDOM.nextDouble() * 0.90D);
            gustTarget = Math.max(0.15D, 1.0D + direction * strength);
            gustTicksRemaining = 18 + RANDOM.nextInt(56);
        } else {
            // Between gusts the target returns to 1, and gustCurrent eases back toward it.
            gustTarget = 1.0D;
        }

        // Example: speed 1 gives a blend of 0.068, so gustCurrent closes about 6.8% of the gap to
        // the target per call.
        double blend = Mth.clamp(0.018D + speed * 0.05D, 0.018D, 0.36D);
        gustCurrent += (gustTarget - gustCurrent) * blend;
    }

    /**
     * Restores every static field to its starting value, including the profile cache, and zeroes
     * both particle counts.
     */
    private static void reset() {
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0D;
        splashAccumulator = 0.0D;
        drizzleSoundAccumulator = 0.0D;
        gustCurrent = 1.0D;
        gustTarget = 1.0D;
        gustTicksRemaining = 0;
        lastRainTick = Long.MIN_VALUE;
        cachedRainProfileConfig = null;
        cachedRainProfileLevel = null;
        cachedRainProfileTick = Long.MIN_VALUE;
        cachedRainProfile = null;
        CustomRainParticle.resetActiveCount();
        CustomRainSplashParticle.resetActiveCount();
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so the
     * clearing fade starts and ends gently.
     */
    private static double smooth(double value) {
        double clamped = Mth.clamp(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /**
     * Velocity returned by rainMotion. y is the negative fall speed, and x/z hold the sideways
     * drift.
     */
    record RainMotion(double x, double y, double z) {
    }
}
