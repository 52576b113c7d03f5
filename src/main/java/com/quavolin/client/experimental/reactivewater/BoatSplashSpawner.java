/*
 * Spawns pairs of boat-splash particles ahead of the local player's boat on each tick call. It
 * does this only while the experimental config enables reactive water and the boat's horizontal
 * speed is above a threshold. A static accumulator turns density and speed into fractional spawns
 * carried across calls, limited to three pairs per call and by the live-particle cap read from
 * BoatSplashParticle.activeCount. spawnPair picks a forward distance and two side offsets.
 * spawnOne places each particle just above the water surface and gives it the boat's velocity plus
 * an outward push and a lift.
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

public final class BoatSplashSpawner {
    /**
     * One random source is shared by all spawn calculations.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Horizontal speed at which normalized reaches 1.
     */
    private static final double FULL_SPEED = 0.38;
    /**
     * Carries fractional pair counts between calls and is reset to zero whenever spawning is
     * blocked by speed, density or cap.
     */
    private static double spawnAccumulator;

    private BoatSplashSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // A paused game returns before the accumulator is touched, so it keeps its value.
        if (minecraft == null || minecraft.isPaused() || minecraft.level == null || minecraft.player == null) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || (!config.enabled || !config.reactiveWaterEnabled)) {
            return;
        }

        LocalPlayer player = minecraft.player;
        if (player.isSpectator()) {
            return;
        }

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof AbstractBoat boat) || !boat.isInWater()) {
            return;
        }

        Vec3 movement = boat.getDeltaMovement();
        double speed = Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());
        double threshold = Mth.clamp(config.reactiveWaterBoatSplashSpeedThreshold, 0.0, 0.45);
        double density = Mth.clamp(config.reactiveWaterBoatSplashDensity, 0.0, 2.0);
        int activeCap = Mth.clamp(config.reactiveWaterBoatSplashParticleCap, 0, 100);
        if (activeCap <= 0 || density <= 0.0 || speed <= threshold || BoatSplashParticle.activeCount() >= activeCap) {
            spawnAccumulator = 0.0;
            return;
        }

        // For example, threshold 0.10 and speed 0.24 gives 0.14 / 0.28 = 0.5. The 0.04 floor keeps
        // the divisor positive when the threshold, which may be up to 0.45, reaches or passes
        // FULL_SPEED.
        double normalized = Mth.clamp((speed - threshold) / Math.max(0.04, FULL_SPEED - threshold), 0.0, 1.0);
        int budget = activeCap - BoatSplashParticle.activeCount();
        // Particles come in twos, so a budget of 5 allows 2 pairs and a budget of 1 allows none.
        int pairBudget = budget / 2;
        // Each call adds density × (0.18 to 1.0), capped at 6; density 1 at normalized 0.5 adds
        // 0.59, giving roughly one pair every other call.
        spawnAccumulator = Math.min(6.0, spawnAccumulator + density * (0.18 + normalized * 0.82));
        // Only the whole part is spent, at most three pairs; the fraction left over stays for
        // later calls.
        int pairCount = Math.min(pairBudget, Mth.clamp((int) spawnAccumulator, 0, 3));
        if (pairCount <= 0) {
            return;
        }
        spawnAccumulator -= pairCount;

        // Yaw 0 faces +Z and yaw 90 degrees faces −X.
        double yawRadians = boat.getYRot() * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin((float) yawRadians);
        double forwardZ = Mth.cos((float) yawRadians);
        double invSpeed = 1.0 / Math.max(0.00001, speed);
        double motionX = movement.x() * invSpeed;
        double motionZ = movement.z() * invSpeed;
        // When the boat moves against its heading (dot product below −0.15), forward is flipped so
        // the splashes lead the actual motion.
        if (forwardX * motionX + forwardZ * motionZ < -0.15) {
            forwardX = -forwardX;
            forwardZ = -forwardZ;
        }

        // Forward rotated 90 degrees in the horizontal plane gives the sideways axis.
        double sideX = -forwardZ;
        double sideZ = forwardX;
        ClientLevel level = minecraft.level;
        for (int i = 0; i < pairCount; i++) {
            spawnPair(level, boat, config, forwardX, forwardZ, sideX, sideZ, speed, normalized, i, pairCount);
        }
    }

    private static void spawnPair(ClientLevel level, AbstractBoat boat, ExperimentalConfig config, double forwardX, double forwardZ,
                                  double sideX, double sideZ, double speed, double normalized, int pairIndex, int pairCount) {
        // Widths below 1 are raised to 1, so offsets are never narrower than a one-block boat.
        double boatWidth = Math.max(1.0, boat.getBbWidth());
        double bowOffset = Mth.clamp(config.reactiveWaterBoatSplashForwardOffset, 0.0, 3.0);
        double spread = Mth.clamp(config.reactiveWaterBoatSplashSpread, 0.0, 1.5);
        // At the minimum width of 1 this is 0.16 at rest speed and 0.24 at full speed.
        double baseForward = boatWidth * (0.10 + normalized * 0.08) + 0.06;
        double offsetForward = bowOffset * (0.95 + normalized * 0.25);
        // Later pairs in the same burst start farther forward so they don't stack on one spot.
        double burstStagger = pairCount > 1 ? pairIndex * (0.11 + normalized * 0.05) : 0.0;
        double randomForward = burstStagger + RANDOM.nextDouble() * (0.05 + bowOffset * 0.045);
        double forwardDistance = baseForward + offsetForward + randomForward;
        double spreadRatio = Mth.clamp(spread / 1.5, 0.0, 1.0);
        // The config value still controls both spawn width and outward travel, but
        // low values keep the pair close to the bow so "0" truly feels centered.
        double spawnHalfWidth = boatWidth * Mth.lerp(spreadRatio, 0.018, 0.48);
        // The two offsets are drawn independently, so both particles can land on the same side.
        double sideA = sampleBowSideOffset(spawnHalfWidth);
        double sideB = sampleBowSideOffset(spawnHalfWidth);
        Vec3 boatVelocity = boat.getDeltaMovement();

        spawnOne(level, boat, config, forwardX, forwardZ, sideX, sideZ, boatVelocity, speed, normalized, forwardDistance, sideA, spread);
        spawnOne(level, boat, config, forwardX, forwardZ, sideX, sideZ, boatVelocity, speed, normalized, forwardDistance, sideB, spread);
    }

    private static double sampleBowSideOffset(double halfWidth) {
        if (halfWidth <= 0.0) {
            return 0.0;
        }

        // Sometimes bias toward the centre of the bow, otherwise sample uniformly across its width.
        if (RANDOM.nextDouble() < 0.45) {
            return (RANDOM.nextDouble() - RANDOM.nextDouble()) * halfWidth;
        }
        return (RANDOM.nextDouble() * 2.0 - 1.0) * halfWidth;
    }

    private static void spawnOne(ClientLevel level, AbstractBoat boat, ExperimentalConfig config, double forwardX, double forwardZ,
                                 double sideX, double sideZ, Vec3 boatVelocity, double speed, double normalized,
                                 double forwardDistance, double side, double spread) {
        double x = boat.getX() + forwardX * forwardDistance + sideX * side;
        double z = boat.getZ() + forwardZ * forwardDistance + sideZ * side;
        double y = waterSurfaceY(level, boat, x, z) + 0.10 + RANDOM.nextDouble() * 0.08;
        double pushStrength = Mth.clamp(config.reactiveWaterBoatSplashPushStrength, 0.0, 2.0);
        // For example, speed 0.38, normalized 1 and push strength 1 give 0.115 + 0.38 × 1.9 ≈
        // 0.837.
        double push = (0.115 + speed * (1.35 + normalized * 0.55)) * pushStrength;
        // At the maximum spread of 1.5, the angle off forward stays within ±0.8625 radians.
        double randomAngle = (RANDOM.nextDouble() - 0.5) * spread * 1.15;
        double angleCos = Math.cos(randomAngle);
        double angleSin = Math.sin(randomAngle);
        double splashX = forwardX * angleCos + sideX * angleSin;
        double splashZ = forwardZ * angleCos + sideZ * angleSin;
        double pushVariance = 0.84 + RANDOM.nextDouble() * (0.18 + spread * 0.16);
        double liftStrength = Mth.clamp(config.reactiveWaterBoatSplashLift, 0.0, 4.0);
        // With lift strength 1 this ranges from 0.040 to 0.108. Passed as yd, it sets the
        // particle's size and opacity strength, which spans 0.030 to 0.085.
        double lift = (0.040 + normalized * 0.046 + RANDOM.nextDouble() * 0.022) * liftStrength;
        // The boat's own velocity is added so splashes keep pace with the hull before the push
        // spreads them.
        double velocityX = boatVelocity.x() + splashX * push * pushVariance;
        double velocityZ = boatVelocity.z() + splashZ * push * pushVariance;

        level.addParticle(BloomMod.BOAT_SPLASH_PARTICLE, x, y, z, velocityX, lift, velocityZ);
    }

    private static double waterSurfaceY(ClientLevel level, AbstractBoat boat, double x, double z) {
        int baseY = Mth.floor(boat.getY());
        // Scans the spawn column from two blocks above to two below the boat's block. It returns
        // the water top plus 0.035, or 0.08 above the boat when no water is found there.
        for (int offset = 2; offset >= -2; offset--) {
            BlockPos pos = BlockPos.containing(x, baseY + offset, z);
            FluidState state = level.getFluidState(pos);
            if (state.is(FluidTags.WATER)) {
                return pos.getY() + state.getHeight(level, pos) + 0.035;
            }
        }
        return boat.getY() + 0.08;
    }
}
