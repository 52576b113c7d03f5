/*
 * Emits boat trail particles each client tick while the local player rides a moving boat in water.
 * Any failed precondition (no level, paused, feature off, not in a boat, too slow, zero cap)
 * resets the fractional accumulators. Spawn rate and per-pass densities build up in these
 * accumulators across ticks, so fractional rates average out. Each pass is anchored at a point
 * between the boat's previous and current position. It adds foam and outward splashes, limited by
 * per-pass maxima and by the headroom under the configured cap of live particles from
 * BoatTrailSplashParticle. All state is static, so only one boat is tracked at a time.
 */
package com.quavolin.client.experimental.reactivewater;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public final class BoatTrailSplashSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Horizontal speed, in blocks per tick, at which normalised speed reaches 1.
     */
    private static final double FULL_SPEED = 0.38D;
    /**
     * Spawn points are pushed ahead by 1.5 ticks of the boat's movement.
     */
    private static final double EMITTER_LEAD_TICKS = 1.5D;

    /**
     * Dividing the boat's width by this gives the scale applied to spawn offsets.
     */
    private static final double NOMINAL_BOAT_WIDTH = 1.375D;
    /**
     * Share of the boat's velocity that particles inherit, further scaled by the follow strength
     * setting.
     */
    private static final double FOLLOW_VELOCITY_SHARE = 0.64D;

    // Emission is split into several passes per tick, each anchored at a point interpolated
    // between the boat's previous and current position, so the trail has no gaps.
    private static final double FOAM_EMISSION_MULTIPLIER = 1.5D;
    /**
     * Turns the per-second spawn rate into passes per tick, assuming one call per tick.
     */
    private static final double TICKS_PER_SECOND = 20.0D;
    private static final int MAX_EMISSION_PASSES_PER_TICK = 3;
    private static final int MAX_FOAM_PER_PASS = 18;
    private static final int MAX_OUTWARD_PER_PASS = 6;

    /**
     * Fractional particle and pass counts carried between ticks. Whole parts are spent, and the
     * remainder waits for the next tick.
     */
    private static double foamAccumulator;
    private static double outwardAccumulator;
    private static double emissionPassAccumulator;
    private static double previousBoatX;
    private static double previousBoatZ;
    /**
     * Sentinel meaning no boat is tracked; it forces the previous position to be seeded again.
     */
    private static int activeBoatId = Integer.MIN_VALUE;
    private static boolean hasPreviousBoatPosition;
    /**
     * Alternates outward splashes between the two sides of the boat, carrying on across passes and
     * ticks.
     */
    private static boolean nextOutwardSide;
    /**
     * Kept only to detect a level change by reference.
     */
    private static ClientLevel activeLevel;

    private BoatTrailSplashSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.isPaused() || minecraft.level == null || minecraft.player == null) {
            // While paused, the particle count is kept; it is reset only when the level is gone.
            if (minecraft == null || minecraft.level == null) {
                activeLevel = null;
                BoatTrailSplashParticle.resetActiveCount();
            }
            resetAccumulators();
            return;
        }
        // A new level starts a fresh particle count and fresh emission state.
        if (minecraft.level != activeLevel) {
            activeLevel = minecraft.level;
            BoatTrailSplashParticle.resetActiveCount();
            resetAccumulators();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.boatTrailSplashesEnabled) {
            resetAccumulators();
            return;
        }

        LocalPlayer player = minecraft.player;
        Entity vehicle = player.getVehicle();
        if (player.isSpectator() || !(vehicle instanceof AbstractBoat boat) || !boat.isInWater()) {
            resetAccumulators();
            return;
        }

        Vec3 movement = boat.getDeltaMovement();
        // Only horizontal speed is used; bobbing and vertical motion are ignored.
        double speed = Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());
        double threshold = Mth.clamp(config.boatTrailSplashSpeedThreshold,
                0.0D, 0.45D);
        int activeCap = Mth.clamp(config.boatTrailSplashParticleCap, 0, 512);
        if (speed <= threshold || activeCap <= 0) {
            resetAccumulators();
            return;
        }

        // The denominator floor matters because the threshold can reach 0.45, above FULL_SPEED.
        // For example, threshold 0.1 at speed 0.24 gives 0.14 / 0.28 = 0.5, while threshold 0.4
        // divides by 0.04.
        double normalizedSpeed = Mth.clamp((speed - threshold) / Math.max(0.04D, FULL_SPEED - threshold), 0.0D, 1.0D);
        double spawnRate = Mth.clamp(config.boatTrailSplashSpawnRate,
                5.0D,
                60.0D);
        double foamDensity = Mth.clamp(config.boatTrailSplashFoamDensity,
                0.0D, 12.0D);
        double outwardDensity = Mth.clamp(config.boatTrailSplashOutwardDensity,
                0.0D,
                6.0D);
        // Faster boats weight densities from 0.88 up to 1.0.
        double speedWeight = 0.88D + normalizedSpeed * 0.12D;

        // On the first tick, or on a new boat, the previous position is seeded one tick back, so
        // the first anchors span this tick's movement.
        if (!hasPreviousBoatPosition || activeBoatId != boat.getId()) {
            foamAccumulator = 0.0D;
            outwardAccumulator = 0.0D;
            emissionPassAccumulator = 0.0D;
            activeBoatId = boat.getId();
            previousBoatX = boat.getX() - movement.x();
            previousBoatZ = boat.getZ() - movement.z();
            hasPreviousBoatPosition = true;
        }

        double startX = previousBoatX;
        double startZ = previousBoatZ;
        // Rate 30 gives 1.5 passes per tick: the first tick runs 1 pass and keeps 0.5, the next
        // runs 2. The 60 cap keeps this within the 3-pass limit.
        double passesPerTick = spawnRate / TICKS_PER_SECOND;
        double emissionPhase = emissionPassAccumulator;
        emissionPassAccumulator += passesPerTick;
        int emissionPasses = Math.min(MAX_EMISSION_PASSES_PER_TICK,
                (int) emissionPassAccumulator);
        emissionPassAccumulator -= emissionPasses;
        // Updated even when no pass runs, so the next tick interpolates only over that tick's
        // movement.
        previousBoatX = boat.getX();
        previousBoatZ = boat.getZ();
        if (emissionPasses <= 0) {
            return;
        }

        int available = Math.max(0, activeCap - BoatTrailSplashParticle.activeCount());
        if (available <= 0) {
            // At the cap, accumulators are held to 1 so no burst fires when room frees up.
            foamAccumulator = Math.min(foamAccumulator, 1.0D);
            outwardAccumulator = Math.min(outwardAccumulator, 1.0D);
            return;
        }

        // Forward is (-sin yaw, cos yaw) on the horizontal plane.
        double yawRadians = boat.getYRot() * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin((float) yawRadians);
        double forwardZ = Mth.cos((float) yawRadians);
        double invSpeed = 1.0D / Math.max(0.00001D, speed);
        // When the boat travels against its facing (dot below -0.15, e.g. reversing), forward is
        // flipped so offsets follow the real travel direction.
        if (forwardX * movement.x() * invSpeed + forwardZ * movement.z() * invSpeed < -0.15D) {
            forwardX = -forwardX;
            forwardZ = -forwardZ;
        }
        // Side is forward rotated 90° horizontally.
        double sideX = -forwardZ;
        double sideZ = forwardX;

        for (int pass = 0; pass < emissionPasses; pass++) {
            if (available <= 0) {
                foamAccumulator = Math.min(foamAccumulator, 1.0D);
                outwardAccumulator = Math.min(outwardAccumulator, 1.0D);
                break;
            }

            // Places pass k at fraction (k + 1 − phase) / passesPerTick. With phase 0.5 and 1.5
            // passes per tick, the two passes land at 0.333 and 1.0.
            double interpolationFraction = Mth.clamp((pass + 1.0D - emissionPhase)
                    / passesPerTick, 0.0D, 1.0D);
            double anchorX = Mth.lerp(interpolationFraction, startX, boat.getX());
            double anchorZ = Mth.lerp(interpolationFraction, startZ, boat.getZ());

            // The 36 and 12 caps bound how far the accumulators can build up.
            foamAccumulator = Math.min(36.0D, foamAccumulator
                    + foamDensity * FOAM_EMISSION_MULTIPLIER * speedWeight);
            outwardAccumulator = Math.min(12.0D,
                    outwardAccumulator + outwardDensity * speedWeight);

            // Foam is spent first, so outward splashes only get whatever headroom remains.
            int foamToSpawn = Math.min(available, Math.min(MAX_FOAM_PER_PASS, (int) foamAccumulator));
            foamAccumulator -= foamToSpawn;
            for (int i = 0; i < foamToSpawn; i++) {
                spawnFoam(minecraft.level, boat, config, movement, speed, anchorX, anchorZ,
                        forwardX, forwardZ, sideX, sideZ);
            }
            available -= foamToSpawn;

            int outwardToSpawn = Math.min(available, Math.min(MAX_OUTWARD_PER_PASS, (int) outwardAccumulator));
            outwardAccumulator -= outwardToSpawn;
            for (int i = 0; i < outwardToSpawn; i++) {
                double side = nextOutwardSide ? 1.0D : -1.0D;
                spawnOutward(minecraft.level, boat, config, movement, speed, anchorX, anchorZ,
                        forwardX, forwardZ, sideX, sideZ, side);
                nextOutwardSide = !nextOutwardSide;
            }
            available -= outwardToSpawn;
        }
    }

    private static void spawnFoam(
            ClientLevel level,
            AbstractBoat boat,
            ExperimentalConfig config,
            Vec3 movement,
            double speed,
            double anchorX,
            double anchorZ,
            double forwardX,
            double forwardZ,
            double sideX,
            double sideZ) {
        double spread = Mth.clamp(config.boatTrailSplashHullSpread,
                0.3D,
                2.0D);
        double length = Mth.clamp(config.boatTrailSplashTrailLength,
                0.0D,
                3.0D);
        double boatScale = Math.max(0.85D, boat.getBbWidth() / NOMINAL_BOAT_WIDTH);
        // Trail length 1 gives a span of 1.0 × boatScale along the hull.
        double longitudinalSpan = (0.55D + length * 0.45D) * boatScale;
        double radialScatter = (0.50D + RANDOM.nextDouble() * 0.30D) * spread * boatScale;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        // The spawn point is uniform along the span, plus a random point on a circle of radius
        // radialScatter.
        double localForwardOffset = (RANDOM.nextDouble() - 0.5D) * longitudinalSpan
                + Math.cos(angle) * radialScatter;
        double localSideOffset = Math.sin(angle) * radialScatter;

        double leadX = anchorX + movement.x() * EMITTER_LEAD_TICKS;
        double leadZ = anchorZ + movement.z() * EMITTER_LEAD_TICKS;
        double x = leadX + forwardX * localForwardOffset + sideX * localSideOffset;
        double z = leadZ + forwardZ * localForwardOffset + sideZ * localSideOffset;
        double surfaceY = waterSurfaceY(level, boat, x, z);
        double follow = Mth.clamp(config.boatTrailSplashFollowStrength,
                0.0D,
                1.5D);
        double outwardScale = Mth.clamp(config.boatTrailSplashOutwardSpeed,
                0.0D,
                2.0D);
        double random = RANDOM.nextDouble() * 2.0D - 1.0D;
        // Raising |r| to 0.65 pushes values away from zero; the 1.15 factor widens the range to
        // ±1.15.
        random = Math.copySign(Math.pow(Math.abs(random), 0.65D) * 1.15D, random);
        double lateralSpeed = speed * 0.25D * outwardScale * random;
        double xSpeed = movement.x() * follow * FOLLOW_VELOCITY_SHARE + sideX * lateralSpeed;
        double zSpeed = movement.z() * follow * FOLLOW_VELOCITY_SHARE + sideZ * lateralSpeed;
        // Spawned at the same 0.024 surface offset the foam particle snaps to, with no vertical
        // speed.
        level.addParticle(BloomMod.BOAT_TRAIL_FOAM_PARTICLE,
                x, surfaceY + 0.024D,
                z, xSpeed, 0.0D, zSpeed);
    }

    private static void spawnOutward(
            ClientLevel level,
            AbstractBoat boat,
            ExperimentalConfig config,
            Vec3 movement,
            double speed,
            double anchorX,
            double anchorZ,
            double forwardX,
            double forwardZ,
            double sideX,
            double sideZ,
            double sideSign) {
        double boatScale = Math.max(0.85D, boat.getBbWidth() / NOMINAL_BOAT_WIDTH);
        // Outward splashes sit a fixed 0.64 × boatScale to the side chosen by sideSign.
        double localSideOffset = sideSign * 0.64D * boatScale;
        double length = Mth.clamp(config.boatTrailSplashTrailLength,
                0.0D,
                3.0D);
        // A non-negative offset along the hull that leans towards the far end of its range.
        double localForwardOffset = BoatWakeBehavior.outwardForwardOffset(
                boat.getBbWidth(), length, RANDOM.nextDouble());
        double leadX = anchorX + movement.x() * EMITTER_LEAD_TICKS;
        double leadZ = anchorZ + movement.z() * EMITTER_LEAD_TICKS;
        double x = leadX + forwardX * localForwardOffset + sideX * localSideOffset;
        double z = leadZ + forwardZ * localForwardOffset + sideZ * localSideOffset;
        double surfaceY = waterSurfaceY(level, boat, x, z);
        double follow = Mth.clamp(config.boatTrailSplashFollowStrength,
                0.0D,
                1.5D);
        double outwardScale = Mth.clamp(config.boatTrailSplashOutwardSpeed,
                0.0D,
                2.0D);
        double lateralSpeed = speed * 0.18D * outwardScale
                * (0.80D + RANDOM.nextDouble() * 0.35D);
        double liftScale = Mth.clamp(config.boatTrailSplashLift,
                0.0D,
                4.0D);
        // Lift scales with speed; the particle reverses this formula to size its early gravity.
        double lift = speed * (0.16D + RANDOM.nextDouble() * 0.04D)
                * liftScale;
        double xSpeed = movement.x() * follow * FOLLOW_VELOCITY_SHARE
                + sideX * sideSign * lateralSpeed;
        double zSpeed = movement.z() * follow * FOLLOW_VELOCITY_SHARE
                + sideZ * sideSign * lateralSpeed;
        // The lift is passed as vertical speed, which only outward particles keep.
        level.addParticle(BloomMod.BOAT_TRAIL_WAKE_PARTICLE,
                x, surfaceY + 0.032D, z,
                xSpeed, lift, zSpeed);
    }

    /**
     * Scans five blocks, from two above the boat's block down to two below, at the spawn column.
     * Falls back to 0.08 above the boat's Y when no water is found.
     */
    private static double waterSurfaceY(ClientLevel level, AbstractBoat boat, double x, double z) {
        int baseY = Mth.floor(boat.getY());
        for (int offset = 2; offset >= -2; offset--) {
            BlockPos pos = BlockPos.containing(x, baseY + offset, z);
            FluidState fluidState = level.getFluidState(pos);
            if (fluidState.is(FluidTags.WATER)) {
                return pos.getY() + fluidState.getHeight(level, pos);
            }
        }
        return boat.getY() + 0.08D;
    }

    /**
     * Clearing the boat id and previous-position flag forces the previous position to be seeded
     * again on the next valid tick.
     */
    private static void resetAccumulators() {
        foamAccumulator = 0.0D;
        outwardAccumulator = 0.0D;
        emissionPassAccumulator = 0.0D;
        activeBoatId = Integer.MIN_VALUE;
        hasPreviousBoatPosition = false;
    }
}
