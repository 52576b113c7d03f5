package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds the bird particle type. ACTIVE_BIRDS is one static list shared by every bird; flockSteer
 * reads it to find neighbours.
 */
public final class WorldAmbienceParticle {
    private static final List<BirdParticle> ACTIVE_BIRDS = new ArrayList<>();

    private static final class BirdParticle extends ImportedParticle {
        private final RandomSource birdRandom;
        private final float wanderX;
        private final float wanderZ;
        private final int birdFamily;
        private float groundedSize;
        private int state = 0;
        private int stateTicks;
        private int nextDecisionTicks;
        private int reactionCooldownTicks;
        private int flyAwaySoundCooldownTicks;
        private boolean countedBirdActive = true;
        private double targetX;
        private double targetY;
        private double targetZ;
        private double facingX = 1.0;
        private double facingZ;
        private BlockPos perchPos;
        private int landingPhase;
        private double landingX;
        private double landingY;
        private double landingZ;
        private double approachX;
        private double approachY;
        private double approachZ;
        private float landingProgress;
        private float previousAirborneBlend;
        private float airborneBlend = 1.0F;

        private void beginSpooked(ExperimentalConfig config, Vec3 threat) {
            // A grounded bird restarts its airborne blend at 0 so it animates out of the grounded
            // pose. The fly-away sound only plays when leaving the ground.
            boolean wasGrounded = this.isGroundedState();
            if (wasGrounded) {
                this.airborneBlend = 0.0F;
                this.previousAirborneBlend = 0.0F;
            }

            this.state = 4;
            this.stateTicks = 0;
            // Next decision in 24 to 65 ticks; no new reaction for 55 to 99 ticks.
            this.nextDecisionTicks = 24 + this.birdRandom.nextInt(42);
            this.reactionCooldownTicks = 55 + this.birdRandom.nextInt(45);
            this.perchPos = null;
            this.landingProgress = 0.0F;
            this.chooseFleeTarget(config, threat);
            this.applyFleeImpulse(config, threat, 0.70);
            if (wasGrounded) {
                this.playFlyAwaySound(config);
            }
        }

        /**
         * Pushes velocity away from the threat horizontally and forces a climb of at least 0.085
         * to 0.16. Example: min speed 0.1, max 0.4, multiplier 0.70 gives a burst of 0.28, so each
         * unit component of the away vector adds 0.154.
         */
        private void applyFleeImpulse(ExperimentalConfig config, Vec3 threat, double speedMultiplier) {
            double dx = this.x - threat.x;
            double dz = this.z - threat.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // A threat at the bird's own position has no away direction, so a random heading is
            // used.
            if (dist < 0.0001) {
                double angle = this.birdRandom.nextDouble() * Math.PI * 2.0;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                dist = 1.0;
            }

            double awayX = dx / dist;
            double awayZ = dz / dist;
            double burstSpeed = Math.max(birdMinSpeed(config), birdMaxSpeed(config) * speedMultiplier);
            this.xd += awayX * burstSpeed * 0.55;
            this.zd += awayZ * burstSpeed * 0.55;
            this.yd = Math.max(this.yd, 0.085 + this.birdRandom.nextDouble() * 0.075);
        }

        private void chooseFleeTarget(ExperimentalConfig config, Vec3 threat) {
            double dx = this.x - threat.x;
            double dz = this.z - threat.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 0.0001) {
                double angle = this.birdRandom.nextDouble() * Math.PI * 2.0;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                dist = 1.0;
            }

            double awayX = dx / dist;
            double awayZ = dz / dist;
            double sideX = -awayZ;
            double sideZ = awayX;
            // triangle(0, 6) gives a sideways offset within 6 blocks either way.
            double side = this.birdRandom.triangle(0.0, 6.0);
            // Flee distance is at least avoid radius + 10 or 0.85 of the preferred distance, plus
            // up to 20 more.
            double travel = Math.max(birdAvoidRadius(config) + 10.0, birdPreferredDistance(config) * 0.85)
                    + this.birdRandom.nextDouble() * 20.0;
            this.targetX = threat.x + awayX * travel + sideX * side;
            this.targetZ = threat.z + awayZ * travel + sideZ * side;
            double terrainY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.targetX), Mth.floor(this.targetZ));
            double height = birdFlightHeight(config) * (0.65 + this.birdRandom.nextDouble() * 0.50);
            // Targets always stay 3 blocks above the world floor and 4 below the build limit.
            this.targetY = Mth.clamp(terrainY + height, this.level.getMinY() + 3.0, this.level.getMaxY() - 4.0);
        }

        private boolean targetTooCloseToThreat(ExperimentalConfig config, Vec3 threat) {
            double dx = this.targetX - threat.x;
            double dz = this.targetZ - threat.z;
            // This limit is looser than the flee travel in chooseFleeTarget, so a flee target just
            // chosen normally passes.
            double minDist = Math.max(birdAvoidRadius(config) + 6.0, birdPreferredDistance(config) * 0.65);
            return dx * dx + dz * dz < minDist * minDist;
        }

        private Vec3 flockSteer(ExperimentalConfig config) {
            double range = birdFlockRange(config);
            double strength = birdFlockStrength(config);
            if (range <= 0.0 || strength <= 0.0) {
                return Vec3.ZERO;
            }

            double separationDistance = birdSeparationDistance(config);
            double alignX = 0.0;
            double alignY = 0.0;
            double alignZ = 0.0;
            double centerX = 0.0;
            double centerY = 0.0;
            double centerZ = 0.0;
            double separateX = 0.0;
            double separateY = 0.0;
            double separateZ = 0.0;
            int count = 0;
            for (int i = 0; i < ACTIVE_BIRDS.size(); i++) {
                BirdParticle other = ACTIVE_BIRDS.get(i);
                // Birds with countedBirdActive cleared stay in the list but are skipped as
                // neighbours.
                if (other == this || !other.countedBirdActive) {
                    continue;
                }
                double dx = this.x - other.x;
                double dy = this.y - other.y;
                double dz = this.z - other.z;
                double distSq = dx * dx + dy * dy + dz * dz;
                // Pairs closer than about 0.03 blocks are ignored, since their offset has no
                // usable direction and would give a huge push.
                if (!(distSq > 0.001 && distSq < range * range)) {
                    continue;
                }

                boolean sameFamily = other.birdFamily == this.birdFamily;
                // Birds of another family are never averaged with, and are pushed away from at a
                // wider range: at least 5 blocks and 1.65 times the same-family distance. With a
                // separation of 2, that range is 3.3, raised to 5.
                double localSeparation = sameFamily
                        ? separationDistance
                        : Math.max(separationDistance * 1.65, 5.0);
                if (sameFamily) {
                    alignX += other.xd;
                    alignY += other.yd;
                    alignZ += other.zd;
                    centerX += other.x;
                    centerY += other.y;
                    centerZ += other.z;
                    count++;
                }
                if (localSeparation > 0.0 && distSq < localSeparation * localSeparation) {
                    // The push grows as neighbours get closer, but distSq is floored at 0.35 so it
                    // is capped at about 2.9 per unit of offset.
                    double invDistSq = 1.0 / Math.max(0.35, distSq);
                    separateX += (this.x - other.x) * invDistSq;
                    separateY += (this.y - other.y) * invDistSq;
                    separateZ += (this.z - other.z) * invDistSq;
                }
            }

            // With no same-family neighbour there is nothing to align with or gather around, so
            // only separation applies. A near-zero total returns ZERO.
            if (count == 0) {
                if (separateX * separateX + separateY * separateY + separateZ * separateZ <= 0.000001) {
                    return Vec3.ZERO;
                }
                return new Vec3(separateX * 0.018 * strength, separateY * 0.014 * strength, separateZ * 0.018 * strength);
            }

            double invCount = 1.0 / count;
            // Alignment pulls velocity toward the average neighbour velocity. Cohesion pulls
            // weakly toward the average neighbour position. Vertical terms are weaker than
            // horizontal ones, and strength scales all three.
            return new Vec3(((alignX * invCount - this.xd) * 0.030 + (centerX * invCount - this.x) * 0.0008 + separateX * 0.018) * strength,
                    ((alignY * invCount - this.yd) * 0.018 + (centerY * invCount - this.y) * 0.0005 + separateY * 0.014) * strength,
                    ((alignZ * invCount - this.zd) * 0.030 + (centerZ * invCount - this.z) * 0.0008 + separateZ * 0.018) * strength);
        }

        private void avoidSolidAhead() {
            this.avoidSolidAhead(ExperimentalConfigManager.fastConfig());
        }

        private void avoidSolidAhead(ExperimentalConfig config) {
            if (this.tryEscapeCeiling(config)) {
                return;
            }

            Vec3 motion = new Vec3(this.xd, this.yd, this.zd);
            if (motion.lengthSqr() < 0.0001) {
                return;
            }
            Vec3 ahead = new Vec3(this.x, this.y, this.z).add(motion.normalize().scale(Math.max(2.0, birdBlockAvoidDistance(config))));
            if (!this.isBlocked(ahead.x, ahead.y, ahead.z)) {
                return;
            }

            Vec3 side = this.sideEscapeVector();
            if (side != null) {
                this.applySideEscape(config, side, 0.62);
            } else {
                this.yd += 0.075;
                this.xd *= 0.6;
                this.zd *= 0.6;
            }
        }

        private boolean tryEscapeCeiling(ExperimentalConfig config) {
            if (!this.hasBlockedCeiling()) {
                return false;
            }

            Vec3 escape = this.sideEscapeVector();
            if (escape == null) {
                // With no open side, upward motion is cancelled and speed cut. Returning false
                // lets avoidSolidAhead still run its forward check.
                this.yd = Math.min(this.yd, 0.0);
                this.xd *= 0.78;
                this.zd *= 0.78;
                return false;
            }

            this.applySideEscape(config, escape, 1.0);
            return true;
        }

        private boolean hasBlockedCeiling() {
            return this.isBlocked(this.x, this.y + 0.82, this.z)
                    || this.isBlocked(this.x, this.y + 1.35, this.z);
        }

        private void applySideEscape(ExperimentalConfig config, Vec3 escape, double speedMultiplier) {
            double escapeSpeed = Math.max(birdMinSpeed(config), birdMaxSpeed(config) * 0.55);
            this.xd += escape.x * escapeSpeed * speedMultiplier;
            this.zd += escape.z * escapeSpeed * speedMultiplier;
            boolean ceiling = this.hasBlockedCeiling();
            if (ceiling) {
                // Under a ceiling the bird may barely rise; in the open it is given a small climb.
                this.yd = Math.min(this.yd, 0.012);
            } else {
                this.yd = Math.max(this.yd, 0.025);
            }

            double lookAhead = Math.max(12.0, birdBlockAvoidDistance(config) * 2.5);
            this.targetX = this.x + escape.x * lookAhead;
            this.targetZ = this.z + escape.z * lookAhead;
            this.targetY = Mth.clamp(this.y + (ceiling ? 0.15 : 0.9),
                    this.level.getMinY() + 3.0,
                    this.level.getMaxY() - 4.0);
            // Keeps the escape target for at least 28 ticks so the next decision cannot replace it
            // at once.
            this.nextDecisionTicks = Math.max(this.nextDecisionTicks, 28);
        }

        private Vec3 sideEscapeVector() {
            double angle = Math.atan2(this.facingZ, this.facingX);
            double[] offsets = {Math.PI / 2.0, -Math.PI / 2.0, Math.PI / 4.0, -Math.PI / 4.0,
                    Math.PI * 0.75, -Math.PI * 0.75, Math.PI};
            Vec3 best = null;
            double bestScore = -1.0;
            for (double offset : offsets) {
                double test = angle + offset;
                double tx = Math.cos(test);
                double tz = Math.sin(test);
                double score = this.sideEscapeScore(tx, tz);
                if (score > bestScore) {
                    bestScore = score;
                    best = new Vec3(tx, 0.0, tz);
                }
            }
            // Returns null when even the best direction hits a solid block at the first sample. On
            // ties the earlier offset wins, so square sideways turns are tried before diagonals
            // and straight back.
            return bestScore > 0.0 ? best : null;
        }

        private double sideEscapeScore(double dx, double dz) {
            double score = 0.0;
            // Each clear step scores 1, plus 2 for each clear sample of the two heights above. A
            // fully open direction scores 15. A block at the first step scores -2, and a block at
            // the second step after a clear, open first step scores 3.
            double[] distances = {0.9, 1.6, 2.4};
            for (double dist : distances) {
                double tx = this.x + dx * dist;
                double tz = this.z + dz * dist;
                if (this.isBlocked(tx, this.y, tz)) {
                    return score - 2.0;
                }
                score += 1.0;
                if (!this.isBlocked(tx, this.y + 0.82, tz)) {
                    score += 2.0;
                }
                if (!this.isBlocked(tx, this.y + 1.35, tz)) {
                    score += 2.0;
                }
            }
            return score;
        }

        private void clampSpeed(double min, double max) {
            double speed = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
            if (speed < 0.0001) {
                // A stalled bird restarts along its wander direction at min speed; yd is left
                // unchanged then.
                this.xd = this.wanderX * min;
                this.zd = this.wanderZ * min;
                return;
            }
            // Scaling all three components keeps the heading. Example: speed 0.5 with max 0.3
            // scales by 0.6.
            double next = Mth.clamp(speed, min, max);
            double scale = next / speed;
            this.xd *= scale;
            this.yd *= scale;
            this.zd *= scale;
        }

        private void clampHorizontalSpeed(double maxHorizontal) {
            double horizontal = Math.sqrt(this.xd * this.xd + this.zd * this.zd);
            if (horizontal <= maxHorizontal || horizontal < 0.00001) {
                return;
            }
            double scale = maxHorizontal / horizontal;
            this.xd *= scale;
            this.zd *= scale;
        }

        private void setPerched(double perchX, double perchY, double perchZ) {
            this.setPos(perchX, perchY, perchZ);
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            this.state = 2;
            this.stateTicks = 0;
            this.nextDecisionTicks = 20 + this.birdRandom.nextInt(45);
            // perchPos is the block under the bird, not the block it stands in.
            this.perchPos = BlockPos.containing(perchX, perchY - 0.55, perchZ);
            this.groundedSize = birdSize(this.level, perchX, perchY - 0.55, perchZ);
            this.landingProgress = 1.0F;
            this.updateBirdSprite();
        }

        private void takeOff() {
            boolean startingFromGround = this.isGroundedState();
            // A bird still approaching its perch also counts as leaving the ground.
            boolean countsAsGround = startingFromGround || this.state == 1;
            if (startingFromGround) {
                this.airborneBlend = 0.0F;
                this.previousAirborneBlend = 0.0F;
            }

            this.state = 0;
            this.stateTicks = 0;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            this.perchPos = null;
            this.landingProgress = 0.0F;
            this.chooseCruiseTarget(config, false);
            // Start speed is min speed plus up to 45% of the range. The 0.01 floor keeps some
            // variation when max is not above min. Example: min 0.1, max 0.4 gives 0.1 to 0.235.
            this.setVelocityTowardTarget(birdMinSpeed(config)
                    + this.birdRandom.nextDouble() * Math.max(0.01, birdMaxSpeed(config) - birdMinSpeed(config)) * 0.45);
            this.yd = Math.max(this.yd, 0.10 + this.birdRandom.nextDouble() * 0.08);
            this.updateFacingFromVelocity();
            this.updateBirdSprite();
            if (countsAsGround) {
                this.playFlyAwaySound(config);
            }
        }

        private boolean isGroundedState() {
            return this.state == 2 || this.state == 3;
        }

        private boolean isNearFlyAwaySurface() {
            if (this.perchPos != null && this.canLandOn(this.perchPos)) {
                return true;
            }
            BlockPos below = BlockPos.containing(this.x, this.y - 0.78, this.z);
            return this.canLandOn(below);
        }

        private void maybePlayFlyAwayFromTransition(ExperimentalConfig config, boolean wasGroundedForFlyAway) {
            if (!wasGroundedForFlyAway || this.flyAwaySoundCooldownTicks > 0) {
                return;
            }
            // The sound plays only for a bird that was grounded, has no sound cooldown, is now in
            // state 0 or 4, and is climbing faster than 0.015.
            if (this.state == 0 || this.state == 4) {
                if (this.yd > 0.015) {
                    this.playFlyAwaySound(config);
                }
            }
        }

        private void playFlyAwaySound(ExperimentalConfig config) {
            if (this.flyAwaySoundCooldownTicks > 0) {
                return;
            }
            BirdCallSoundController.playFlyAway(config, this.x, this.y, this.z);
            // At most one fly-away sound per bird every 30 ticks.
            this.flyAwaySoundCooldownTicks = 30;
        }

        private boolean canPerchAt(double perchX, double perchY, double perchZ) {
            // Perching is allowed only while descending.
            if (this.yd > -0.01) {
                return false;
            }
            BlockPos floor = BlockPos.containing(perchX, perchY - 0.65, perchZ);
            BlockState state = this.level.getBlockState(floor);
            VoxelShape shape = state.getCollisionShape(this.level, floor);
            // The supporting block must be dry and have a collision top above 0.45 blocks, so very
            // low shapes are rejected.
            return state.getFluidState().isEmpty() && !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.45;
        }

        private boolean hasPerchBelow() {
            BlockPos floor = BlockPos.containing(this.x, this.y - 0.65, this.z);
            BlockState state = this.level.getBlockState(floor);
            return !state.isAir() && state.getFluidState().isEmpty();
        }

        private boolean hasLandingSurfaceBelow() {
            BlockPos floor = BlockPos.containing(this.x, this.y - 0.65, this.z);
            return this.canLandOn(floor);
        }

        private boolean canLandOn(BlockPos pos) {
            if (pos == null) {
                return false;
            }
            BlockState state = this.level.getBlockState(pos);
            return state.getFluidState().isEmpty()
                    && !state.getCollisionShape(this.level, pos).isEmpty();
        }

        private boolean isBlocked(double x, double y, double z) {
            BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
            // Any fluid blocks flight. Replaceable blocks such as tall grass do not.
            return !state.getFluidState().isEmpty() || !state.isAir() && !state.canBeReplaced();
        }

        private boolean nearbyEntity(double radius) {
            return this.nearestEntityPosition(radius) != null;
        }

        private Vec3 nearestEntityPosition(double radius) {
            if (radius <= 0.0) {
                return null;
            }
            // AABB.ofSize takes full extents, so the box reaches radius / 2 from the bird on each
            // axis. Any entity class counts.
            AABB box = AABB.ofSize(new Vec3(this.x, this.y, this.z), radius, radius, radius);
            List<Entity> entities = this.level.getEntitiesOfClass(Entity.class, box);
            if (entities.isEmpty()) {
                return null;
            }

            Vec3 nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (Entity entity : entities) {
                // Dead entities are skipped, so this can still return null when the box held only
                // dead ones.
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                double entityDist = entity.distanceToSqr(this.x, this.y, this.z);
                if (entityDist < nearestDist) {
                    nearestDist = entityDist;
                    nearest = entity.position();
                }
            }
            return nearest;
        }

        private boolean isTooFarFromCamera() {
            Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double max = birdDespawnDistance(config);
            return camera.distanceToSqr(this.x, this.y, this.z) > max * max;
        }

        private static double birdDespawnDistance(ExperimentalConfig config) {
            // Example: spawn range 64 gives max(128, 88) = 128 blocks.
            return Math.max(128.0, birdSpawnRange(config) + 24.0);
        }

        private void chooseCruiseTarget(ExperimentalConfig config, boolean fleeing) {
            Vec3 camera = cameraPosition();
            double preferred = birdPreferredDistance(config);
            double currentDistance = camera == null
                    ? Double.MAX_VALUE
                    : Math.sqrt(horizontalDistanceSqr(this.x, this.z, camera.x, camera.z));
            // A bird already too near the camera flees instead of cruising, and waits 70 to 159
            // ticks before its next decision.
            if (!fleeing && camera != null && currentDistance < Math.max(birdAvoidRadius(config), preferred * 0.45)) {
                this.chooseFleeTarget(config, camera);
                this.nextDecisionTicks = 70 + this.birdRandom.nextInt(90);
                return;
            }

            double bestX = this.x;
            double bestZ = this.z;
            double routeDistance = birdCruiseRouteDistance(config);
            // Up to 12 random headings are tried. The first one that lands outside the preferred
            // ring around the camera is kept; otherwise the last try stands.
            for (int attempt = 0; attempt < 12; attempt++) {
                double baseAngle = Math.atan2(this.facingZ, this.facingX);
                if (camera != null) {
                    double awayAngle = Math.atan2(this.z - camera.z, this.x - camera.x);
                    if (fleeing || currentDistance < preferred) {
                        baseAngle = blendAngles(baseAngle, awayAngle, currentDistance < preferred * 0.70 ? 0.85 : 0.65);
                    } else if (currentDistance < preferred * 1.35 && this.birdRandom.nextFloat() < 0.70F) {
                        baseAngle = blendAngles(baseAngle, awayAngle, 0.45);
                    }
                }
                double spread = fleeing || currentDistance < preferred ? Math.toRadians(58.0) : Math.toRadians(38.0);
                double turnAngle = baseAngle + this.birdRandom.triangle(0.0, spread);
                double distance = routeDistance * (0.70 + this.birdRandom.nextDouble() * 0.80);
                if (fleeing && camera != null) {
                    // A fleeing bird travels at least far enough to clear the preferred ring by 18
                    // blocks.
                    distance = Math.max(distance, preferred - currentDistance + 18.0);
                }
                bestX = this.x + Math.cos(turnAngle) * distance;
                bestZ = this.z + Math.sin(turnAngle) * distance;

                if (camera == null || horizontalDistanceSqr(bestX, bestZ, camera.x, camera.z) >= preferred * preferred) {
                    break;
                }
            }

            // If no try left the ring, the target is placed straight away from the camera, beyond
            // the ring by at least 12 blocks, with up to 10 blocks of sideways offset.
            if (camera != null && horizontalDistanceSqr(bestX, bestZ, camera.x, camera.z) < preferred * preferred) {
                double awayAngle = Math.atan2(this.z - camera.z, this.x - camera.x);
                double side = this.birdRandom.triangle(0.0, 10.0);
                double awayDistance = preferred + 12.0 + this.birdRandom.nextDouble() * Math.max(12.0, routeDistance * 0.55);
                bestX = camera.x + Math.cos(awayAngle) * awayDistance + Math.cos(awayAngle + Math.PI / 2.0) * side;
                bestZ = camera.z + Math.sin(awayAngle) * awayDistance + Math.sin(awayAngle + Math.PI / 2.0) * side;
            }

            this.targetX = bestX;
            this.targetZ = bestZ;
            double terrainY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.targetX), Mth.floor(this.targetZ));
            double height = birdFlightHeight(config) * (0.55 + this.birdRandom.nextDouble() * 0.55);
            this.targetY = Mth.clamp(terrainY + height, this.level.getMinY() + 3.0, this.level.getMaxY() - 4.0);
            this.nextDecisionTicks = 135 + this.birdRandom.nextInt(180);
        }

        private boolean chooseLandingTarget(ExperimentalConfig config) {
            // Example: spawn range 80 gives a search radius of 22.4 blocks, clamped to 10 to 34.
            // Candidates lie 6 to 6 + radius blocks away.
            double searchRadius = Math.max(10.0, Math.min(34.0, birdSpawnRange(config) * 0.28));
            for (int attempt = 0; attempt < 8; attempt++) {
                double angle = this.birdRandom.nextDouble() * Math.PI * 2.0;
                double distance = 6.0 + this.birdRandom.nextDouble() * searchRadius;
                int blockX = Mth.floor(this.x + Math.cos(angle) * distance);
                int blockZ = Mth.floor(this.z + Math.sin(angle) * distance);
                int surfaceY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
                // The MOTION_BLOCKING height is the first free Y, so the block below it is the
                // surface to stand on.
                BlockPos perch = new BlockPos(blockX, surfaceY - 1, blockZ);
                BlockPos above = perch.above();
                if (surfaceY <= this.level.getMinY() + 1 || surfaceY >= this.level.getMaxY() - 2) {
                    continue;
                }
                if (!this.canLandOn(perch)) {
                    continue;
                }
                if (!this.level.getBlockState(above).isAir()) {
                    continue;
                }
                if (this.isInsidePlayerAvoidance(blockX + 0.5, blockZ + 0.5, config)) {
                    continue;
                }

                this.landingX = blockX + 0.5;
                this.landingY = surfaceY + 0.52;
                this.landingZ = blockZ + 0.5;
                double dx = this.landingX - this.x;
                double dz = this.landingZ - this.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                double facingX = dist > 0.0001 ? dx / dist : this.facingX;
                double facingZ = dist > 0.0001 ? dz / dist : this.facingZ;
                // The approach point sits behind the perch along the incoming line and above it.
                // Example: 20 blocks out gives 6.8 blocks back and 4.4 up. At 5 blocks the clamps
                // give 4.5 back and 2.6 up.
                double approachDistance = Mth.clamp(dist * 0.34, 4.5, 8.0);
                this.approachX = this.landingX - facingX * approachDistance;
                this.approachZ = this.landingZ - facingZ * approachDistance;
                this.approachY = this.landingY + Mth.clamp(dist * 0.22, 2.6, 5.2);
                // A candidate is used only if its approach point is free; after 8 failed tries
                // nothing changes and false is returned.
                if (!this.isBlocked(this.approachX, this.approachY, this.approachZ)) {
                    this.targetX = this.approachX;
                    this.targetY = this.approachY;
                    this.targetZ = this.approachZ;
                    this.perchPos = perch;
                    this.state = 1;
                    this.landingPhase = 0;
                    this.landingProgress = 0.0F;
                    this.stateTicks = 0;
                    this.nextDecisionTicks = 80;
                    return true;
                }
            }
            return false;
        }
    }
}
