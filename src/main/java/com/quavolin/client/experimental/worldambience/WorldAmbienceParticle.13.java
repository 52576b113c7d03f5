package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.leaflitter.LeafLitterParticle;
import com.quavolin.client.experimental.leaflitter.LeafLitterSoundController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WorldAmbienceParticle {

    private static final class FallingLeafParticle extends ImportedParticle {
        private final RandomSource leafRandom;
        private final float baseSize;
        private final float phase;
        private final float worldSwayPhase;
        private final float worldOrbitDirection;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final int groundRestTicks;
        private final int groundFadeTicks;
        private final int waterRestTicks;
        private final boolean leafLitterHandoff;
        private final LeafLitterParticle.ReturnedLitterData leafLitterReturnData;
        private final double leafLitterLandingOffset;
        private final boolean worldFallingStyle;
        private boolean leafLitterReservationActive;
        // 0 = airborne, 1 = settled on ground, 2 = floating on water
        private int state = 0;
        private int settledTicks;
        private float spinMomentum;
        private int landingFace;
        private double surfaceY;
        private double worldOrbitOffsetX;
        private double worldOrbitOffsetZ;
        private double airbornePushX;
        private double airbornePushY;
        private double airbornePushZ;

        private record Surface(double y, boolean water) {}

        /**
         * Builds the leaf's orientation from an orthonormal basis: wing as X, forward as Y and
         * normal as Z. The normal starts out facing the camera. It is pulled toward the plane that
         * contains the motion by align, then toward straight up by landingFlatten. Each fallback
         * below handles a degenerate vector so that normalize never sees near-zero length.
         */
        private Quaternionf fallingBillboardRotation(
            float partialTick,
            Vec3 cameraPos,
            double renderWorldX,
            double renderWorldY,
            double renderWorldZ,
            float align,
            float landingFlatten
        ) {
            Vector3f cameraNormal = new Vector3f((float)(cameraPos.x() - renderWorldX), (float)(cameraPos.y() - renderWorldY), (float)(cameraPos.z() - renderWorldZ));
            if (cameraNormal.lengthSquared() < 1.0E-4F) {
                cameraNormal.set(0.0F, 0.0F, 1.0F);
            } else {
                cameraNormal.normalize();
            }

            Vector3f movement = new Vector3f((float)(this.xd + this.airbornePushX), (float)(this.yd + this.airbornePushY), (float)(this.zd + this.airbornePushZ));
            if (movement.lengthSquared() < 1.0E-6F) {
                movement.set(this.directionX, -0.2F, this.directionZ);
            }
            movement.normalize();

            // Removes the motion component from the camera direction, so the leaf's face contains
            // its path. If motion points at the camera, it tries world-up with motion removed. If
            // motion is vertical, it uses the horizontal perpendicular (-z, 0, x).
            Vector3f motionNormal = new Vector3f(cameraNormal).sub(new Vector3f(movement).mul(cameraNormal.dot(movement)));
            if (motionNormal.lengthSquared() < 1.0E-4F) {
                motionNormal.set(0.0F, 1.0F, 0.0F).sub(new Vector3f(movement).mul(movement.y));
            }
            if (motionNormal.lengthSquared() < 1.0E-4F) {
                motionNormal.set(-movement.z, 0.0F, movement.x);
            }
            motionNormal.normalize();

            Vector3f normal = new Vector3f(cameraNormal)
                .lerp(motionNormal, align)
                .lerp(new Vector3f(0.0F, 1.0F, 0.0F), landingFlatten)
                .normalize();
            Vector3f forward = new Vector3f(movement).sub(new Vector3f(normal).mul(movement.dot(normal)));
            if (forward.lengthSquared() < 1.0E-4F) {
                forward.set(this.directionX, 0.0F, this.directionZ);
                forward.sub(new Vector3f(normal).mul(forward.dot(normal)));
            }
            if (forward.lengthSquared() < 1.0E-4F) {
                forward.set(0.0F, 1.0F, 0.0F).sub(new Vector3f(normal).mul(normal.y));
            }
            if (forward.lengthSquared() < 1.0E-4F) {
                forward.set(1.0F, 0.0F, 0.0F);
            } else {
                forward.normalize();
            }

            Vector3f wing = new Vector3f(forward).cross(normal);
            if (wing.lengthSquared() < 1.0E-4F) {
                wing.set(1.0F, 0.0F, 0.0F);
            } else {
                wing.normalize();
            }
            // Recomputes the normal from wing and forward, because the fallbacks above can leave
            // them non-perpendicular. Matrix3f needs orthonormal columns to yield a clean
            // rotation.
            normal = new Vector3f(wing).cross(forward).normalize();

            Quaternionf rotation = new Matrix3f(wing, forward, normal).getNormalizedRotation(new Quaternionf());
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            return blendTowardGroundedRotation(rotation, partialTick, landingFlatten);
        }

        private float preLandingFlattenProgress(ExperimentalConfig.FallingLeafSourceProfile profile, double x, double y, double z) {
            double prepDistance = landingPrepDistance(profile);
            if (prepDistance <= 0.001D) {
                return 0.0F;
            }

            if (this.yd + this.airbornePushY > 0.002D) {
                return 0.0F;
            }

            // This search depth must match landingSurfaceSearchDistance: the prep zone plus 0.08
            // plus 0.35 of slack.
            Surface surface = surfaceBelow(x, y, z, prepDistance + 0.08F + 0.35D);
            return preLandingFlattenProgress(profile, x, y, z, surface);
        }

        private float preLandingFlattenProgress(
            ExperimentalConfig.FallingLeafSourceProfile profile,
            double x,
            double y,
            double z,
            Surface surface
        ) {
            double prepDistance = landingPrepDistance(profile);
            // Repeats the guards of the other overload, because callers may pass a surface they
            // found themselves.
            if (prepDistance <= 0.001D || this.yd + this.airbornePushY > 0.002D) {
                return 0.0F;
            }
            if (surface == null) {
                return 0.0F;
            }

            // Zones by height above the resting surface: more than 0.08 below gives 0, within
            // ±0.08 gives fully flat, and at or beyond prepDistance gives 0. In between, a
            // smoothstep ramp applies. Example: prep 0.85 and distance 0.465 give span 0.77,
            // progress 0.5, and a result of 0.5.
            double distance = y - settledSurfaceY(surface);
            if (distance < -0.08F) {
                return 0.0F;
            }
            if (distance <= 0.08F) {
                return 1.0F;
            }

            if (distance >= prepDistance) {
                return 0.0F;
            }

            double span = Math.max(0.001D, prepDistance - 0.08F);
            float progress = Mth.clamp((float)((prepDistance - distance) / span), 0.0F, 1.0F);
            return progress * progress * (3.0F - 2.0F * progress);
        }

        private static double landingPrepDistance(ExperimentalConfig.FallingLeafSourceProfile profile) {
            // A null profile uses 0.85; configured values are clamped to 0..4.
            return profile == null ? 0.85D : Mth.clamp(profile.landingPrepDistance, 0.0D, 4.0D);
        }

        private static double landingSurfaceSearchDistance(ExperimentalConfig.FallingLeafSourceProfile profile) {
            double prepDistance = landingPrepDistance(profile);
            // With no prep zone, the search only reaches the default 0.08 that surfaceBelow uses.
            return prepDistance <= 0.001D ? 0.08F : prepDistance + 0.08F + 0.35D;
        }

        private Quaternionf groundedRotation(float partialTick) {
            // A landingFace of 0, meaning not yet chosen, is treated as the positive face.
            return groundedRotation(partialTick, this.landingFace < 0 ? -1 : 1);
        }

        private Quaternionf groundedRotation(float partialTick, int face) {
            float flatPitch = face < 0 ? (-Mth.HALF_PI) : Mth.HALF_PI;
            Quaternionf rotation = new Quaternionf().rotationX(flatPitch);
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            return rotation;
        }

        /**
         * The flat face is picked once, when flattening begins: whichever of the two flat poses is
         * closer to the current pose. This keeps a landing leaf from flipping over mid-blend. The
         * face resets to 0 while flatten is near zero, so the next descent chooses again. Note
         * that slerp writes into airborneRotation.
         */
        private Quaternionf blendTowardGroundedRotation(Quaternionf airborneRotation, float partialTick, float landingFlatten) {
            if (landingFlatten <= 0.001F) {
                this.landingFace = 0;
                return airborneRotation;
            }

            if (this.landingFace == 0) {
                Quaternionf firstFace = groundedRotation(partialTick, 1);
                Quaternionf secondFace = groundedRotation(partialTick, -1);
                this.landingFace = quaternionCloseness(airborneRotation, secondFace) > quaternionCloseness(airborneRotation, firstFace)
                    ? -1
                    : 1;
            }

            float blend = landingFlatten * landingFlatten * (3.0F - 2.0F * landingFlatten);
            return airborneRotation.slerp(groundedRotation(partialTick), blend);
        }

        private static float quaternionCloseness(Quaternionf left, Quaternionf right) {
            // Uses the absolute dot product, because q and -q describe the same rotation.
            return Math.abs(left.x * right.x + left.y * right.y + left.z * right.z + left.w * right.w);
        }

        private void tickGrounded(ExperimentalConfig config) {
            this.settledTicks++;
            this.yd = 0.0D;

            if (config.fallingLeavesInteractiveEnabled) {
                applySettledPlayerPush(config);
                applySettledLandingPuff(config);
                applySettledWindWave(config);
                double nextX = this.x + this.xd;
                double nextZ = this.z + this.zd;
                // Probes the next position starting 0.08 above the current resting height. No
                // surface there, or a drop of more than 0.16, counts as a ledge.
                Surface surface = surfaceBelow(nextX, this.surfaceY + 0.08D, nextZ);
                if (surface == null) {
                    resumeFallingFromLedge(nextX, nextZ, config);
                    return;
                }
                double targetSurfaceY = settledSurfaceY(surface);
                if (targetSurfaceY < this.surfaceY - 0.16F) {
                    resumeFallingFromLedge(nextX, nextZ, config);
                    return;
                }
                // Eases toward the new height by 35% per tick, so small steps are followed without
                // snapping.
                this.surfaceY += (targetSurfaceY - this.surfaceY) * 0.35D;
                // A grounded leaf that slides onto water switches to floating.
                if (surface.water()) {
                    this.state = 2;
                }
                setPos(nextX, this.surfaceY, nextZ);
                applySettledFriction(config, this.state == 2);
            } else {
                this.xd *= 0.35D;
                this.zd *= 0.35D;
                setPos(this.x + this.xd, this.surfaceY, this.z + this.zd);
            }
            this.roll += this.spinMomentum;
            this.spinMomentum *= config.fallingLeavesInteractiveEnabled ? settledRotationRetention(config) : 0.88F;

            // Water rest is clamped to at least zero; ground rest is used as given. Removal
            // happens once rest plus fade ticks have passed.
            int rest = this.state == 2 ? Math.max(0, this.waterRestTicks) : this.groundRestTicks;
            if (this.settledTicks >= rest + this.groundFadeTicks) {
                remove();
                return;
            }
            // Fading is done by shrinking the quad while alpha stays at 1.
            this.quadSize = this.baseSize * settledFade(this.settledTicks, rest, this.groundFadeTicks);
            setAlpha(1.0F);
        }

        private void applySettledPlayerPush(ExperimentalConfig config) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.player == null) {
                return;
            }

            LocalPlayer player = minecraft.player;
            double radius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);
            // The contact height sits slightly below the resting height: 0.03 on water and 0.026
            // on ground. isBodyOnSameLevel uses the same offsets.
            double leafSurfaceY = this.state == 2 ? this.surfaceY - 0.03F : this.surfaceY - 0.026F;
            InteractiveContactBody.Contact contact = InteractiveContactBody.closestContact(
                player,
                config,
                this.x,
                this.z,
                leafSurfaceY,
                0.45D,
                radius,
                1.25D,
                this.state == 2,
                0.62D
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
            double awayX = dx / distance;
            double awayZ = dz / distance;
            double directionX = awayX;
            double directionZ = awayZ;
            // Blends the direction away from the player (weight 0.62) with the player's unit
            // movement, then renormalizes. A nearly still player gives a purely outward push.
            if (moveSpeed > 0.0001D) {
                directionX = directionX * 0.62D + moveX / moveSpeed;
                directionZ = directionZ * 0.62D + moveZ / moveSpeed;
                double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
                if (directionLength > 0.0001D) {
                    directionX /= directionLength;
                    directionZ /= directionLength;
                }
            }
            double proximity = contact.proximity();
            double pushMultiplier = contact.waterInteraction() ? 1.45D : 1.0D;
            // Example: push 0.1, proximity 1, player speed 0.1 on ground gives 0.1 × (0.55 + 0.7)
            // = 0.125. The speed term saturates at a speed of 0.2.
            double strength = Mth.clamp(config.leafLitterPushStrength, 0.0D, 0.22D)
                    * proximity
                    * (0.55D + Math.min(1.4D, moveSpeed * 7.0D))
                    * pushMultiplier
                    * contact.pushMultiplier();
            this.xd += directionX * strength;
            this.zd += directionZ * strength;
            this.spinMomentum += randomCentered(this.leafRandom, (float)(strength * 7.5D));
            capSettledVelocity();
        }

        private void applySettledWindWave(ExperimentalConfig config) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.player == null) {
                return;
            }

            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(minecraft.player, config, this.x, this.surfaceY, this.z);
            if (wave == null) {
                return;
            }

            double waterScale = this.state == 2 ? 0.62D : 1.0D;
            double strength = Mth.clamp(config.leafLitterPushStrength, 0.0D, 0.22D) * wave.strength() * 0.42D * waterScale;
            this.xd += wave.directionX() * strength;
            this.zd += wave.directionZ() * strength;
            this.spinMomentum += randomCentered(this.leafRandom, (float)(strength * 5.5D));
            capSettledVelocity();
        }

        private void applySettledLandingPuff(ExperimentalConfig config) {
            Minecraft minecraft = Minecraft.getInstance();
            // The landing puff applies only to leaf-litter handoff leaves resting on ground.
            if (!this.leafLitterHandoff || minecraft == null || minecraft.player == null || this.state != 1) {
                return;
            }

            double radius = Mth.clamp(config.leafLitterReactionRadius, 0.2D, 4.0D);
            double leafSurfaceY = this.surfaceY - 0.026F;
            InteractiveContactBody.LandingContact contact = InteractiveContactBody.landingContact(
                minecraft.player,
                config,
                this.x,
                this.z,
                leafSurfaceY,
                radius / 0.75D
            );
            if (contact == null) {
                return;
            }

            double directionX = contact.dx() / contact.distance();
            double directionZ = contact.dz() / contact.distance();
            // Within 0.025 the outward direction is unreliable, so a random heading replaces it.
            if (contact.distance() < 0.025D) {
                float angle = this.leafRandom.nextFloat() * (float)(Math.PI * 2.0D);
                directionX = Math.cos(angle);
                directionZ = Math.sin(angle);
            }

            double strength = Mth.clamp(config.leafLitterPushStrength, 0.0D, 0.22D)
                    * contact.proximity()
                    * contact.strength()
                    * 2.45D;
            this.xd += directionX * strength;
            this.zd += directionZ * strength;
            this.spinMomentum += randomCentered(this.leafRandom, (float)(strength * 8.5D));
            LeafLitterSoundController.recordLanding(
                this.x,
                this.surfaceY,
                this.z,
                contact.proximity() * contact.strength() * 0.85D
            );
            capSettledVelocity();
        }

        private void tickFloating(ExperimentalConfig config) {
            this.settledTicks++;
            if (config.fallingLeavesInteractiveEnabled) {
                applySettledPlayerPush(config);
                applySettledWindWave(config);
            }

            // Drift pulls velocity 6% per tick toward a target. The forward part ranges from 0.07
            // to 0.43 of waterDrift and is always forward. The side part sways both ways.
            double waterDrift = Mth.clamp(config.fallingLeavesWaterDrift, 0.0D, 0.1D);
            double sideDrift = Mth.sin(this.age * 0.075F + this.phase) * waterDrift;
            double forwardDrift = waterDrift * (0.25D + 0.18D * Mth.cos(this.age * 0.051F + this.phase));
            this.xd += (this.directionX * forwardDrift + this.sideX * sideDrift - this.xd) * 0.06D;
            this.zd += (this.directionZ * forwardDrift + this.sideZ * sideDrift - this.zd) * 0.06D;
            if (config.fallingLeavesInteractiveEnabled) {
                applySettledFriction(config, true);
            } else {
                this.xd *= 0.992D;
                this.zd *= 0.992D;
            }

            double nextX = this.x + this.xd;
            double nextZ = this.z + this.zd;
            Surface surface = surfaceBelow(nextX, this.surfaceY + 0.08D, nextZ);
            // Leaving water damps the velocity and holds the position, so a floating leaf never
            // drifts onto land.
            if (surface != null && surface.water()) {
                this.surfaceY += (surface.y() - this.surfaceY) * 0.18D;
            } else {
                this.xd *= 0.45D;
                this.zd *= 0.45D;
                nextX = this.x;
                nextZ = this.z;
            }

            double bob = Mth.clamp(config.fallingLeavesWaterBob, 0.0D, 0.2D);
            // bobWave lies in 0..1, so the leaf rides between the surface and surface plus bob,
            // never below it.
            double bobWave = (Math.sin(this.age * 0.12F + this.phase) + 1.0D) * 0.5D;
            setPos(nextX, this.surfaceY + bobWave * bob, nextZ);
            this.roll += this.spinMomentum + Mth.sin(this.age * 0.09F + this.phase) * 0.007F;
            // Floating spin keeps at least 92% of its momentum per tick, so it lasts longer than
            // on ground.
            this.spinMomentum *= config.fallingLeavesInteractiveEnabled ? Math.max(0.92F, settledRotationRetention(config)) : 0.94F;

            int rest = Math.max(0, this.waterRestTicks);
            if (this.settledTicks >= rest + this.groundFadeTicks) {
                remove();
                return;
            }
            this.quadSize = this.baseSize * settledFade(this.settledTicks, rest, this.groundFadeTicks);
            setAlpha(1.0F);
        }

        /**
         * Returns a settled leaf to the airborne state when the ground under its next position
         * vanishes or drops away. Downward speed is at least 0.55 of the fall speed, with a floor
         * of 0.01. A faster existing descent is kept. Example: fall speed 0.06 gives yd = -0.033.
         * The leaf starts one step below its old surface.
         */
        private void resumeFallingFromLedge(double nextX, double nextZ, ExperimentalConfig config) {
            this.state = 0;
            this.landingFace = 0;
            this.settledTicks = 0;
            this.airbornePushX = 0.0D;
            this.airbornePushY = 0.0D;
            this.airbornePushZ = 0.0D;
            ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
            double fallScale = fallingWeatherMovementScale(
                config,
                config == null ? 1.0D : config.fallingLeavesWeatherFallSpeedMultiplier
            );
            double fallSpeed = Math.max(0.018D, Mth.clamp(profile.fallSpeed, 0.01D, 0.22D) * fallScale);
            this.yd = Math.min(this.yd, -Math.max(0.01D, fallSpeed * 0.55D));
            setPos(nextX, this.surfaceY + this.yd, nextZ);
            this.spinMomentum += randomCentered(this.leafRandom, 0.025F);
            // Recomputes the orbit offset for the current age, so the resumed fall picks up at the
            // phase that age implies.
            syncWorldFallingOrbit(config, profile);
            this.quadSize = this.baseSize;
            setAlpha(1.0F);
        }

        private void syncWorldFallingOrbit(ExperimentalConfig config, ExperimentalConfig.FallingLeafSourceProfile profile) {
            if (!this.worldFallingStyle) {
                return;
            }

            double flutterScale = fallingWeatherMovementScale(
                config,
                config == null ? 1.0D : config.fallingLeavesWeatherFlutterMultiplier
            );
            double worldSwaySpeed = Mth.clamp(profile.worldSwaySpeed, 0.1D, 4.0D) * flutterScale;
            double radiusScale = fallingWeatherMovementScale(
                config,
                config == null ? 1.0D : config.fallingLeavesWeatherCircleRadiusMultiplier
            );
            double orbitRadius = fallingWorldOrbitRadius(profile) * radiusScale;
            // The orbit direction sign sets which way the leaf circles. The forward axis is scaled
            // by 0.65, so the path is an ellipse.
            double circlePhase = this.age * 0.07D * worldSwaySpeed * this.worldOrbitDirection + this.worldSwayPhase;
            double sideOffset = Math.sin(circlePhase) * orbitRadius;
            double forwardOffset = Math.cos(circlePhase) * orbitRadius * 0.65D;
            this.worldOrbitOffsetX = this.directionX * forwardOffset + this.sideX * sideOffset;
            this.worldOrbitOffsetZ = this.directionZ * forwardOffset + this.sideZ * sideOffset;
        }

        private boolean isBodyOnSameLevel(InteractiveContactBody body) {
            double leafSurfaceY = this.state == 2 ? this.surfaceY - 0.03F : this.surfaceY - 0.026F;
            return body.isNearLevel(leafSurfaceY, 0.45D);
        }

        private void applySettledFriction(ExperimentalConfig config, boolean waterSurface) {
            // Ground friction subtracts 0.07 before clamping to 0.62..0.92. Water friction clamps
            // to 0.80..0.999. Speeds under 0.0008 snap to zero, so the leaf comes fully to rest.
            double friction = waterSurface
                ? Mth.clamp(config.leafLitterWaterFriction, 0.80D, 0.999D)
                : Mth.clamp(config.leafLitterFriction - 0.07D, 0.62D, 0.92D);
            this.xd *= friction;
            this.zd *= friction;
            if (Math.abs(this.xd) < 0.0008D) {
                this.xd = 0.0D;
            }
            if (Math.abs(this.zd) < 0.0008D) {
                this.zd = 0.0D;
            }
        }

        private float settledRotationRetention(ExperimentalConfig config) {
            // Retention ranges from 0.25 to 1.
            return (float)(1.0D - Mth.clamp(config.leafLitterRotationFriction, 0.0D, 0.75D));
        }

        private void capSettledVelocity() {
            double speed = WorldAmbienceParticle.horizontalSpeed(this.xd, this.zd);
            // Scales both axes together, so the direction is kept while speed is capped.
            double cap = this.state == 2 ? 0.18D : 0.16D;
            if (speed > cap) {
                double scale = cap / speed;
                this.xd *= scale;
                this.zd *= scale;
            }
        }

        /**
         * Impact speeds are captured first, because the damping below overwrites them. With return
         * data, the landing is offered to leaf litter at the raw surface height. If litter accepts
         * it, this particle clears its reservation and removes itself. Otherwise it settles as
         * usual.
         */
        private void settle(double x, double z, Surface surface, ExperimentalConfig config) {
            double impactVerticalSpeed = this.yd;
            double impactHorizontalSpeed = WorldAmbienceParticle.horizontalSpeed(this.xd, this.zd);
            if (this.leafLitterReturnData != null) {
                this.surfaceY = settledSurfaceY(surface);
                if (LeafLitterParticle.spawnReturnedFromFalling(this.level, x, surface.y(), z, this.leafLitterReturnData)) {
                    if (surface.water()) {
                        this.level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, x, this.surfaceY + 0.006D, z, 0.0D, 0.0D, 0.0D);
                        playWaterImpactSound();
                    } else {
                        LeafLitterSoundController.recordLanding(
                            x,
                            this.surfaceY,
                            z,
                            Math.abs(impactVerticalSpeed) * 8.0D + impactHorizontalSpeed * 4.0D
                        );
                    }
                    this.leafLitterReservationActive = false;
                    remove();
                    return;
                }
            }

            this.state = surface.water() ? 2 : 1;
            this.settledTicks = 0;
            this.surfaceY = settledSurfaceY(surface);
            // Water keeps 30% of the horizontal speed and ground keeps 8%, so floating leaves
            // carry more drift after impact.
            this.xd *= surface.water() ? 0.30D : 0.08D;
            this.zd *= surface.water() ? 0.30D : 0.08D;
            this.yd = 0.0D;
            this.spinMomentum *= surface.water() ? 0.45F : 0.18F;
            setPos(x, this.surfaceY, z);
            if (surface.water()) {
                this.level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, this.x, this.surfaceY + 0.006D, this.z, 0.0D, 0.0D, 0.0D);
                playWaterImpactSound();
            } else if (this.leafLitterHandoff) {
                LeafLitterSoundController.recordLanding(
                    this.x,
                    this.surfaceY,
                    this.z,
                    Math.abs(impactVerticalSpeed) * 8.0D + impactHorizontalSpeed * 4.0D
                );
            }
            // The initial size uses the fade at tick 0, matching what the tick methods compute
            // later.
            this.quadSize = this.baseSize * settledFade(0, surface.water() ? this.waterRestTicks : this.groundRestTicks, this.groundFadeTicks);
            setAlpha(1.0F);
        }

        private double settledSurfaceY(Surface surface) {
            // The landing offset applies only to handoff leaves on ground. A null surface falls
            // back to the current height.
            if (surface != null && !surface.water() && this.leafLitterHandoff) {
                return surface.y() + this.leafLitterLandingOffset;
            }
            return surface == null ? this.y : surface.y();
        }

        private void playWaterImpactSound() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.fallingLeavesWaterSoundEnabled) {
                return;
            }
            float volumeScale = (float)Mth.clamp(config.fallingLeavesWaterSoundVolume, 0.0D, 2.0D);
            // A zero volume scale skips playback entirely.
            if (volumeScale <= 0.0F) {
                return;
            }

            // Volume ranges from 0.14 to 0.22 times the scale, and pitch from 0.92 to 1.08. Both
            // draws happen before the playback check, so the random sequence advances even when
            // playback is declined.
            float volume = (0.14F + this.leafRandom.nextFloat() * 0.08F) * volumeScale;
            float pitch = 0.92F + this.leafRandom.nextFloat() * 0.16F;
            if (!ShineSoundInterop.allowsPlayback(
                this.leafLitterHandoff ? ShineFeatures.LEAF_LITTER : ShineFeatures.FALLING_LEAVES,
                this.level,
                this.x,
                this.surfaceY,
                this.z,
                BloomMod.FALLING_LEAF_WATER_SOUND
            )) {
                return;
            }
            this.level.playLocalSound(this.x, this.surfaceY, this.z, BloomMod.FALLING_LEAF_WATER_SOUND, SoundSource.BLOCKS, volume, pitch, false);
        }

        private Surface surfaceBelow(double x, double y, double z) {
            return surfaceBelow(x, y, z, 0.08F);
        }
    }
}
