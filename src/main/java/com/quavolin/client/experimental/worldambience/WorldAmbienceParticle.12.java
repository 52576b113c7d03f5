package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WorldAmbienceParticle {

    /**
     * A leaf particle that falls, may settle on a surface, or shrinks away after hitting a wall.
     * State 3 marks the wall fade.
     */
    private static final class FallingLeafParticle extends ImportedParticle {
        private final float baseSize;
        private final float phase;
        private final float worldSwayPhase;
        private final float worldOrbitDirection;
        private final float worldTiltPhase;
        private final float worldEdgePhase;
        private final float worldEdgeDirection;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final boolean worldFallingStyle;
        private final boolean stormSwirlStyle;
        private final boolean stormLooseStyle;
        private final int stormSwirlFallTicks;
        private int state = 0;
        private int sideCollisionFadeTicks;
        private float spinMomentum;
        private double worldOrbitOffsetX;
        private double worldOrbitOffsetZ;
        private double airbornePushX;
        private double airbornePushY;
        private double airbornePushZ;

        private record Surface(double y, boolean water) {
        }

        /**
         * One tick of falling: steer velocity toward a drift or storm target, add the orbit and
         * any player push, then settle, slide along a wall or fade.
         */
        private void tickFalling(ExperimentalConfig config) {
            // Swirl leaves fall for a fixed number of ticks and then fade, wherever they are.
            if (stormSwirlStyle && age > stormSwirlFallTicks) {
                startSideCollisionFade();
                return;
            }
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            double fallScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherFallSpeedMultiplier);
            double driftScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherDriftMultiplier);
            double flutterScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherFlutterMultiplier);
            float flutter = (float) (Mth.clamp((float) profile.flutter, 0.0F, 1.0F) * flutterScale);
            double drift = Mth.clamp(profile.windDrift, 0.0, 0.12) * driftScale;
            double terminalFall = -Mth.clamp(profile.fallSpeed, 0.010, 0.220) * fallScale;
            double sideFlutter = Mth.sin((age * 0.16F) + phase) * 0.018 * flutter;
            double forwardFlutter = Mth.cos((age * 0.11F) + phase) * 0.006 * flutter;
            if (!worldFallingStyle) {
                double billboardSway = Mth.clamp(profile.billboardSway, 0.0, 0.30);
                sideFlutter += Mth.sin((age * 0.083F) + worldSwayPhase) * billboardSway * (0.45 + flutter * 0.35);
                forwardFlutter += Mth.cos((age * 0.071F) + worldTiltPhase) * billboardSway * 0.32;
            }

            double targetX = directionX * (drift + forwardFlutter) + sideX * sideFlutter;
            double targetZ = directionZ * (drift + forwardFlutter) + sideZ * sideFlutter;
            double stormStrength = stormSwirlStyle ? fallingStormSwirlStrength(config) : 0.0;
            double looseVertical = 0.0;
            double looseFrequency = 1.0;
            if (stormStrength > 0.0 && stormLooseStyle) {
                looseFrequency = fallingStormLooseFrequency(config);
                double looseHorizontal = fallingStormLooseHorizontal(config) * stormStrength;
                looseVertical = fallingStormLooseVertical(config) * stormStrength;
                double time = age * looseFrequency;
                double sideSweep = Math.sin((time * 0.113) + phase) * looseHorizontal;
                double forwardSweep = Math.cos((time * 0.151) + worldSwayPhase) * looseHorizontal * 0.72;
                double slowBend = Math.sin((time * 0.047) + worldEdgePhase) * looseHorizontal * 0.38;
                double driftPush = drift * (0.16 + stormStrength * 0.08);
                targetX = directionX * (driftPush + forwardSweep) + sideX * (sideSweep + slowBend);
                targetZ = directionZ * (driftPush + forwardSweep) + sideZ * (sideSweep + slowBend);
                terminalFall = -fallingStormLooseFall(config) * (0.55 + stormStrength * 0.45);
            } else if (stormStrength > 0.0) {
                double sweep = Math.sin((age * (0.22 + stormStrength * 0.035)) + phase);
                double loose = Math.cos((age * 0.067) + worldEdgePhase);
                double cross = (0.070 + stormStrength * 0.025) * stormStrength;
                double push = (0.028 + loose * 0.012) * stormStrength;
                targetX += directionX * push + sideX * sweep * cross;
                targetZ += directionZ * push + sideZ * sweep * cross;
                terminalFall *= 1.12 + stormStrength * 0.26;
            }
            double response = (worldFallingStyle ? 0.078 : 0.055) + flutter * 0.035 + stormStrength * 0.070 + (stormLooseStyle ? 0.045 : 0.0);
            // Velocity moves a fraction of the way toward the target each tick. A world-style leaf
            // with flutter 0.5 and no storm uses 0.078 + 0.0175 = 0.0955.
            xd += (targetX - xd) * response;
            zd += (targetZ - zd) * response;
            // Gravity adds about 0.0018 per tick but is capped at terminalFall. For example,
            // fallSpeed 0.05 with scale 1 caps the descent at 0.05 per tick.
            yd = Math.max(
                    terminalFall,
                    yd - 0.0018 - flutter * 0.0006 + Math.sin((age * 0.19F) + phase) * 0.0009 * flutter
            );
            if (stormStrength > 0.0 && stormLooseStyle) {
                double time = age * looseFrequency;
                double verticalTarget = terminalFall
                        + Math.sin((time * 0.097) + worldTiltPhase) * looseVertical
                        + Math.sin((time * 0.061) + worldEdgePhase) * looseVertical * 0.36;
                yd += (verticalTarget - yd) * (0.14 + stormStrength * 0.055);
                // The upper bound is at least 0.01, so loose storm leaves may drift upward
                // briefly.
                yd = Mth.clamp(yd, -fallingStormLooseFall(config) * 1.85, Math.max(0.01, looseVertical * 0.95));
            } else if (stormStrength > 0.0) {
                yd += Math.sin((age * 0.135) + worldTiltPhase) * 0.0045 * stormStrength;
                // This allows a slight rise of up to 0.025 times the storm strength.
                yd = Mth.clamp(yd, terminalFall, 0.025 * stormStrength);
            }

            // The orbit is applied as a change in position, not folded into xd/zd. Only the
            // difference between this tick's desired offset and the stored one is added, so the
            // circle stays the same size instead of building up speed.
            double orbitDeltaX = 0.0;
            double orbitDeltaZ = 0.0;
            if (worldFallingStyle) {
                double worldSwaySpeed = Mth.clamp(profile.worldSwaySpeed, 0.10, 4.0) * flutterScale;
                double radiusScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherCircleRadiusMultiplier);
                double orbitRadius = fallingWorldOrbitRadius(profile) * radiusScale;
                double circlePhase = (age * 0.07 * worldSwaySpeed * worldOrbitDirection) + worldSwayPhase;
                double sideOffset = Math.sin(circlePhase) * orbitRadius;
                double forwardOffset = Math.cos(circlePhase) * orbitRadius * 0.65;
                double desiredOffsetX = directionX * forwardOffset + sideX * sideOffset;
                double desiredOffsetZ = directionZ * forwardOffset + sideZ * sideOffset;
                orbitDeltaX = desiredOffsetX - worldOrbitOffsetX;
                orbitDeltaZ = desiredOffsetZ - worldOrbitOffsetZ;
                worldOrbitOffsetX = desiredOffsetX;
                worldOrbitOffsetZ = desiredOffsetZ;
            }

            applyAirbornePlayerDisturbance(config);

            double nextX = x + xd + orbitDeltaX + airbornePushX;
            double nextY = y + yd + airbornePushY;
            double nextZ = z + zd + orbitDeltaZ + airbornePushZ;
            double landingSearchDistance = landingSurfaceSearchDistance(profile);
            double surfaceProbeX = nextX;
            double surfaceProbeZ = nextZ;
            Surface surface = surfaceBelow(nextX, nextY, nextZ, landingSearchDistance);
            // Landing is tested before the wall check, so a leaf that reaches a surface settles
            // rather than fading against a wall.
            if (canSettleOnFallingSurface(surface, nextY)) {
                settle(nextX, nextZ, surface, config);
                return;
            }
            if (!canOccupy(nextX, nextY, nextZ)) {
                boolean slidAlongWall = false;
                // Slide attempts run in a fixed order: drop all horizontal motion, then keep only
                // the Z move, then keep only the X move. If none fits, the leaf fades out instead
                // of moving.
                if (canOccupy(x, nextY, z)) {
                    nextX = x;
                    nextZ = z;
                    slidAlongWall = true;
                } else if (canOccupy(x, nextY, nextZ)) {
                    nextX = x;
                    slidAlongWall = true;
                } else if (canOccupy(nextX, nextY, z)) {
                    nextZ = z;
                    slidAlongWall = true;
                }
                if (slidAlongWall) {
                    xd *= 0.12;
                    zd *= 0.12;
                    // Both stored offset components roll back by this tick's delta, even when one
                    // axis kept its move. The next delta is then measured from the previous
                    // offset.
                    worldOrbitOffsetX -= orbitDeltaX;
                    worldOrbitOffsetZ -= orbitDeltaZ;
                }
                if (!slidAlongWall) {
                    startSideCollisionFade();
                    return;
                }
            }
            // The surface is probed again only when a wall slide changed the horizontal position.
            // Otherwise the probe from before the collision check is reused.
            if (nextX != surfaceProbeX || nextZ != surfaceProbeZ) {
                surface = surfaceBelow(nextX, nextY, nextZ, landingSearchDistance);
            }
            setPos(nextX, nextY, nextZ);
            float landingPrep = preLandingFlattenProgress(profile, nextX, nextY, nextZ, surface);
            // At full landing prep, roll keeps only 8% of its speed.
            float landingRollScale = 1.0F - (landingPrep * 0.92F);
            if (worldFallingStyle) {
                float spinScale = (float) Mth.clamp(profile.worldSpin, 0.0, 2.0);
                spinScale *= (float) flutterScale;
                roll += (spinMomentum + (Mth.sin((age * 0.21F) + phase) * 0.045F * flutter)) * spinScale * landingRollScale;
            } else {
                float rollSpeed = (float) Mth.clamp(profile.billboardRollSpeed, 0.0, 6.0);
                float rollWobble = (float) Mth.clamp(profile.billboardRollWobble, 0.0, 1.5);
                float stormRollScale = stormSwirlStyle ? (stormLooseStyle ? (1.15F + (float) stormStrength * 0.55F) : (1.35F + (float) stormStrength * 0.45F)) : 1.0F;
                roll += ((spinMomentum * (0.20F + rollSpeed * 0.45F)) + (Mth.sin((age * 0.23F) + phase) * 0.055F * flutter * rollWobble)) * (float) flutterScale * stormRollScale * landingRollScale;
            }
            spinMomentum *= 0.992F;
            if (landingPrep > 0.001F) {
                spinMomentum *= (1.0F - (landingPrep * 0.22F));
            }
            // The minimum spin shrinks from 0.03 to 0.004 as landing nears. copySign keeps the
            // current direction.
            float minimumSpin = Mth.lerp(landingPrep, 0.03F, 0.004F);
            if (Math.abs(spinMomentum) < minimumSpin) {
                spinMomentum = Math.copySign(minimumSpin, spinMomentum);
            }
            quadSize = baseSize;
            setAlpha(1.0F);
        }

        /**
         * Pushes and lifts the leaf when the local player moves through it. The push is stored
         * separately from velocity and decays each tick.
         */
        private void applyAirbornePlayerDisturbance(ExperimentalConfig config) {
            // Decay runs even when interaction is disabled, so leftover push dies out. For
            // example, recovery 0.05 keeps 95% of the push each tick.
            double recovery = Mth.clamp(config.fallingLeavesAirRecovery, 0.005, 0.50);
            double retention = 1.0 - recovery;
            airbornePushX *= retention;
            airbornePushY *= retention;
            airbornePushZ *= retention;
            if (!config.fallingLeavesAirInteractionEnabled) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft == null ? null : minecraft.player;
            if (player == null || !player.isAlive() || player.isSpectator() || player.getVehicle() != null) {
                return;
            }

            Vec3 movement = player.getDeltaMovement();
            double horizontalSpeed = Math.sqrt((movement.x() * movement.x())
                    + (movement.z() * movement.z()));
            double upwardSpeed = Math.max(0.0, movement.y());
            if (horizontalSpeed < 0.003 && upwardSpeed < 0.015) {
                return;
            }

            double radius = Mth.clamp(config.fallingLeavesAirInteractionRadius, 0.25, 3.0);
            AABB bounds = player.getBoundingBox();
            double centerX = (bounds.minX + bounds.maxX) * 0.5;
            double centerZ = (bounds.minZ + bounds.maxZ) * 0.5;
            // Example: radius 1.0 and a 0.6-wide box give a horizontal reach of 1.25 + 0.3 = 1.55
            // and a vertical reach of 1.8.
            double horizontalRadius = radius * 1.25 + Math.max(bounds.maxX - bounds.minX, bounds.maxZ - bounds.minZ) * 0.5;
            double verticalReach = 0.45 + radius * 1.35;
            double dx = x - centerX;
            double dz = z - centerZ;
            // Vertical distance is measured to the nearest point of the body's height span. A leaf
            // beside the torso gets dy 0.
            double nearestBodyY = Mth.clamp(y, bounds.minY, bounds.maxY);
            double dy = y - nearestBodyY;

            double normalizedX = dx / horizontalRadius;
            double normalizedY = dy / verticalReach;
            double normalizedZ = dz / horizontalRadius;
            // Ellipsoid test: values of 1 or more lie outside the reach.
            double normalizedDistanceSqr = normalizedX * normalizedX + normalizedY * normalizedY + normalizedZ * normalizedZ;
            if (normalizedDistanceSqr >= 1.0) {
                return;
            }

            double proximity = 1.0 - Math.sqrt(Math.max(0.0, normalizedDistanceSqr));
            // Smoothstep, so the effect fades in gently from the reach's edge.
            proximity = proximity * proximity * (3.0 - 2.0 * proximity);

            double horizontalDistance = Math.sqrt((dx * dx) + (dz * dz));
            // When the leaf is directly over the player's centre, the direction falls back to a
            // fixed angle taken from phase.
            double awayX = horizontalDistance > 0.0001 ? dx / horizontalDistance : Math.cos(phase);
            double awayZ = horizontalDistance > 0.0001 ? dz / horizontalDistance : Math.sin(phase);
            double flowX = awayX;
            double flowZ = awayZ;
            // A moving player pushes leaves along its own travel direction. The away direction is
            // used only for near-vertical motion.
            if (horizontalSpeed > 0.0001) {
                flowX = movement.x() / horizontalSpeed;
                flowZ = movement.z() / horizontalSpeed;
            }

            double pushStrength = Mth.clamp(config.fallingLeavesAirPushStrength, 0.0, 3.0);
            double liftStrength = Mth.clamp(config.fallingLeavesAirLiftStrength, 0.0, 3.0);
            // Example: horizontal speed 0.2 gives min(0.18, 0.14) = 0.14 before strength and
            // proximity.
            double desiredPush = Math.min(0.18, horizontalSpeed * 0.70 + upwardSpeed * 0.10) * pushStrength * proximity;
            double fallCancellation = Math.max(0.0, -yd) * Math.min(1.0, liftStrength) * proximity;
            double jumpLift = Math.min(0.24, upwardSpeed * 0.48) * liftStrength * proximity;
            double desiredLift = fallCancellation + jumpLift;
            double response = 0.45 + proximity * 0.35;

            airbornePushX += flowX * desiredPush * response;
            airbornePushZ += flowZ * desiredPush * response;
            // While the player rises, lift eases toward the target. Otherwise the push is held at
            // least at desiredLift but capped at the current fall speed, so it can cancel falling
            // but never lift the leaf.
            if (upwardSpeed >= 0.015 && desiredLift > airbornePushY) {
                airbornePushY += (desiredLift - airbornePushY) * response;
            } else {
                airbornePushY = Math.min(Math.max(airbornePushY, desiredLift), Math.max(0.0, -yd));
            }

            double horizontalCap = 0.18 * pushStrength;
            double horizontalImpulse = Math.sqrt((airbornePushX * airbornePushX) + (airbornePushZ * airbornePushZ));
            // Both conditions also keep the division from running with a near-zero length.
            if (horizontalImpulse > horizontalCap && horizontalImpulse > 0.000001) {
                double scale = horizontalCap / horizontalImpulse;
                airbornePushX *= scale;
                airbornePushZ *= scale;
            }
            airbornePushY = Mth.clamp(airbornePushY, 0.0, Math.max(0.0, -yd) + 0.24 * liftStrength);

            float spinKick = (float) ((desiredPush * 0.55 + desiredLift * 0.35) * Math.sin(phase + age * 0.41) * response);
            spinMomentum = Mth.clamp(spinMomentum + spinKick, -0.65F, 0.65F);
        }

        private boolean canSettleOnFallingSurface(Surface surface, double nextY) {
            if (surface == null) {
                return false;
            }
            double targetSurfaceY = settledSurfaceY(surface);
            // A leaf settles only if it is not rising, its next y is at most 0.12 above the
            // surface, and its current y is no more than 0.08 below it.
            return !(yd > 0.0) && !(nextY > targetSurfaceY + 0.12) && y >= targetSurfaceY - 0.08F;
        }

        private void startSideCollisionFade() {
            // state 3: shrinking away after hitting a wall
            state = 3;
            sideCollisionFadeTicks = 0;
            xd *= 0.12;
            // Only downward speed is kept, cut to 30%. Any upward speed becomes zero.
            yd = Math.min(0.0, yd) * 0.30;
            zd *= 0.12;
            setAlpha(1.0F);
        }

        private void tickSideCollisionFade() {
            sideCollisionFadeTicks++;
            yd = Math.max(-0.012, yd - 0.0007);
            double nextY = y + yd;
            // A blocked leaf stays put but still shrinks and is removed after 14 ticks.
            if (canOccupy(x, nextY, z)) {
                setPos(x, nextY, z);
            }
            roll += spinMomentum * 0.25F;
            spinMomentum *= 0.90F;
            float progress = Mth.clamp(sideCollisionFadeTicks / 14.0F, 0.0F, 1.0F);
            float eased = progress * progress * (3.0F - 2.0F * progress);
            quadSize = baseSize * (1.0F - eased);
            setAlpha(1.0F);
            if (sideCollisionFadeTicks >= 14) {
                remove();
            }
        }

        private float fallingLeafStretchXScale(ExperimentalConfig config, float partialTick) {
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            float amount = (float) Mth.clamp(profile.stretchAmount, 0.0, 0.95);
            float frequency = (float) Mth.clamp(profile.stretchFrequency, 0.0, 12.0);
            if (amount <= 0.001F || frequency <= 0.001F) {
                return 1.0F;
            }
            // Ticks divided by 20 give seconds, so frequency is in cycles per second. Phase
            // divided by 2π offsets each leaf within the cycle.
            float cycle = ((age + partialTick) / 20.0F * frequency) + (phase / 6.2831855F);
            float progress = cycle - (float) Math.floor(cycle);
            float triangle = progress < 0.5F ? progress * 2.0F : (1.0F - progress) * 2.0F;
            float eased = smooth(triangle);
            // The scale swings between 1 - amount and 1 + amount. For example, amount 0.3 gives
            // 0.7 to 1.3.
            return Mth.clamp(1.0F + ((eased * 2.0F - 1.0F) * amount), 0.05F, 16.0F);
        }

        /**
         * Builds the world-space orientation of a world-style leaf from its travel direction, sway
         * tilt, camera side and landing progress.
         */
        private Quaternionf fallingWorldRotation(ExperimentalConfig config, float partialTick, Vec3 cameraPos,
                                                 double renderWorldX, double renderWorldY, double renderWorldZ) {
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            float swaySpeed = (float) (Mth.clamp(profile.worldSwaySpeed, 0.10, 4.0) * fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherFlutterMultiplier));
            float t = (float) (((age + partialTick) * 0.07 * swaySpeed * worldOrbitDirection) + worldSwayPhase);
            Vector3f forward = new Vector3f((float) xd, 0.0F, (float) zd);
            if (worldFallingStyle) {
                double radiusScale = fallingWeatherMovementScale(config, config == null ? 1.0 : config.fallingLeavesWeatherCircleRadiusMultiplier);
                double orbitRadius = fallingWorldOrbitRadius(profile) * radiusScale;
                double angularSpeed = 0.07 * swaySpeed * worldOrbitDirection;
                // These terms are the time derivative of the orbit offsets used in tickFalling:
                // sin gives the side term and cos times 0.65 the forward term. The leaf therefore
                // faces along its actual circular path.
                float orbitForwardVelocity = (float) (-Math.sin(t) * orbitRadius * 0.65 * angularSpeed);
                float orbitSideVelocity = (float) (Math.cos(t) * orbitRadius * angularSpeed);
                forward.add(
                        directionX * orbitForwardVelocity + sideX * orbitSideVelocity,
                        0.0F,
                        directionZ * orbitForwardVelocity + sideZ * orbitSideVelocity
                );
            }
            // Fallbacks: the source direction, then +X, when motion is too small to normalize.
            if (forward.lengthSquared() < 0.00001F) {
                forward.set(directionX, 0.0F, directionZ);
            }
            if (forward.lengthSquared() < 0.00001F) {
                forward.set(1.0F, 0.0F, 0.0F);
            } else {
                forward.normalize();
            }

            Vector3f wing = new Vector3f(-forward.z, 0.0F, forward.x).normalize();
            float tilt = (float) Mth.clamp(profile.worldTilt, 0.0, 1.20);
            // The 0.22 offset and 0.82 factor, clamped, leave the pulse at zero whenever sin is
            // below -0.22.
            float edgePulse = Mth.clamp((Mth.sin((t * 0.58F) + worldEdgePhase) + 0.22F) * 0.82F, 0.0F, 1.0F);
            edgePulse = edgePulse * edgePulse * (3.0F - 2.0F * edgePulse);
            // The loss of upward component is capped at 0.62, so the normal keeps some lift before
            // tilting.
            float edgeLiftReduction = Math.min(0.62F, tilt * 1.10F) * edgePulse;
            Vector3f normal = new Vector3f(0.0F, 1.0F - edgeLiftReduction, 0.0F);
            Vector3f edgeAxis = new Vector3f(wing).mul(worldEdgeDirection);
            edgeAxis.add(new Vector3f(forward).mul(Mth.sin(worldEdgePhase * 1.73F) * 0.28F)).normalize();
            float forwardTilt = -Mth.cos(t) * tilt * 0.72F;
            float sideTilt = Mth.sin(t + worldTiltPhase * 0.23F) * tilt;
            float edgeTilt = edgePulse * tilt * 3.20F;
            normal.add(new Vector3f(forward).mul(forwardTilt))
                    .add(new Vector3f(wing).mul(sideTilt))
                    .add(edgeAxis.mul(edgeTilt))
                    .normalize();

            Vector3f cameraFacingNormal = new Vector3f(
                    (float) (cameraPos.x() - renderWorldX),
                    (float) (cameraPos.y() - renderWorldY),
                    (float) (cameraPos.z() - renderWorldZ)
            );
            if (cameraFacingNormal.lengthSquared() > 0.0001F) {
                cameraFacingNormal.normalize();
                // The camera direction loses its forward component, so pulling toward the camera
                // only turns the leaf about its forward axis. The 18% pull applies only when the
                // camera is already on the normal's side.
                cameraFacingNormal.sub(new Vector3f(forward).mul(cameraFacingNormal.dot(forward)));
                if (cameraFacingNormal.lengthSquared() > 0.0001F && cameraFacingNormal.dot(normal) > 0.0F) {
                    normal.lerp(cameraFacingNormal.normalize(), 0.18F).normalize();
                }
            }

            float landingFlatten = preLandingFlattenProgress(profile, renderWorldX, renderWorldY, renderWorldZ);
            if (landingFlatten > 0.001F) {
                normal.lerp(new Vector3f(0.0F, 1.0F, 0.0F), landingFlatten).normalize();
            }

            // The frame is made orthogonal again after the tilts and lerps. Forward stays fixed,
            // and wing and normal are rebuilt from it.
            wing = new Vector3f(forward).cross(normal).normalize();
            normal = new Vector3f(wing).cross(forward).normalize();
            // The matrix columns map local X to wing, local Y to forward and local Z to normal.
            Quaternionf rotation = new Matrix3f(wing, forward, normal).getNormalizedRotation(new Quaternionf());
            // Roll is post-multiplied, so the leaf spins about its own normal, within its plane.
            rotation.rotateZ(Mth.lerp(partialTick, oRoll, roll));
            return blendTowardGroundedRotation(rotation, partialTick, landingFlatten);
        }

    }

}
