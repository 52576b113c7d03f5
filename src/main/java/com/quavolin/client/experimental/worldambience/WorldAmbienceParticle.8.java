package com.quavolin.client.experimental.worldambience;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class WorldAmbienceParticle {
    private static int activeBirdCount;
    private static final List<BirdParticle> ACTIVE_BIRDS = new ArrayList<>();
    private static boolean renderingBirdsLate;

    private static final class BirdParticle extends ImportedParticle {
        private final RandomSource birdRandom;
        private final BirdHingedWingRenderer.Visual hingedVisual;
        private float previousVisualSize;
        private float visualSize;
        private float previousVisibilityAlpha;
        private float visibilityAlpha;
        private float hingedFlapRateScale;
        private float hingedFlapRateStartScale;
        private float hingedFlapRateTargetScale;
        private int hingedFlapRateTransitionTick;
        private int hingedFlapRateTransitionTicks;
        // 0 flying, 1 landing, 2 and 3 perched, 4 spooked
        private int state = 0;
        private int stateTicks;
        private int nextDecisionTicks;
        private int reactionCooldownTicks;
        private int nextCallTicks;
        private boolean countedBirdActive = true;
        private double targetX;
        private double targetY;
        private double targetZ;
        private double facingX = 1.0;
        private double facingZ = 0.0;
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
        private float previousVisualDirectionX = 1.0F;
        private float previousVisualDirectionZ;
        private float visualDirectionX = 1.0F;
        private float visualDirectionZ;
        private float previousVisualBank;
        private float visualBank;
        private float visualBankVelocity;
        private float previousVisualPitch;
        private float visualPitch;
        private float visualPitchVelocity;
        private float flapCycle;
        private float previousWingAngle;
        private float wingAngle;
        private float wingVelocity;
        private int hingedGlideTicks;
        private int hingedGlideCooldownTicks;

        private void tickHingedVisual(ExperimentalConfig config) {
            if (hingedVisual == null) {
                return;
            }
            boolean airborne = !isGroundedState();
            tickVisualDirection();
            double newDirectionX = visualDirectionX;
            double newDirectionZ = visualDirectionZ;
            double oldLength = Math.sqrt(previousVisualDirectionX * previousVisualDirectionX
                    + previousVisualDirectionZ * previousVisualDirectionZ);
            double newLength = Math.sqrt(newDirectionX * newDirectionX + newDirectionZ * newDirectionZ);
            float targetBank = 0.0F;
            if (airborne && oldLength > 0.0001 && newLength > 0.0001) {
                double oldX = previousVisualDirectionX / oldLength;
                double oldZ = previousVisualDirectionZ / oldLength;
                double newX = newDirectionX / newLength;
                double newZ = newDirectionZ / newLength;
                // Signed turn angle between the previous and the current heading
                double turn = Math.atan2(oldX * newZ - oldZ * newX, oldX * newX + oldZ * newZ);
                double limitDegrees = state == 1 && landingPhase == 1 ? 16.0
                        : state == 4 ? 35.0 : 30.0;
                double limit = Math.toRadians(limitDegrees);
                // Bank leans against the turn, at 4.8 times the per-tick turn angle. For example,
                // a 5° turn asks for a 24° bank, which is inside the usual 30° limit. Landing
                // flares allow only 16° and spooked flight allows 35°.
                targetBank = (float) Mth.clamp(-turn * 4.8, -limit, limit);
            }
            // Bank is a damped spring. Each tick the velocity takes 22% of the remaining error and
            // then keeps 64% of itself, so the bank settles without snapping.
            visualBankVelocity += (targetBank - visualBank) * 0.22F;
            visualBankVelocity *= 0.64F;
            visualBank += visualBankVelocity;

            double horizontalSpeed = Math.sqrt(xd * xd + zd * zd);
            float targetPitch = airborne
                    ? (float) Mth.clamp(Math.atan2(yd, Math.max(0.025, horizontalSpeed)), Math.toRadians(-24.0),
                    Math.toRadians(32.0))
                    : 0.0F;
            visualPitchVelocity += (targetPitch - visualPitch) * 0.20F;
            visualPitchVelocity *= 0.66F;
            visualPitch += visualPitchVelocity;

            float targetWingAngle = 0.0F;
            boolean gliding = tickHingedGlide(config, airborne, horizontalSpeed);
            tickHingedFlapRate(config);
            if (airborne && !gliding) {
                double rate = birdHingedFlapSpeed(config) * hingedFlapRateScale;
                if (state == 4) {
                    rate *= 1.28;
                } else if (state == 1) {
                    // The 0.04 floor keeps the division defined when the configured max speed is
                    // zero or tiny.
                    double speedRatio = Mth.clamp(horizontalSpeed / Math.max(0.04, birdMaxSpeed(config)), 0.0, 1.0);
                    double landingBoost = birdHingedLandingBoost(config);
                    double flareBoost = landingPhase == 1
                            ? 1.0 + landingProgress * (landingBoost - 1.0) + (1.0 - speedRatio) * 0.4
                            : 1.1;
                    rate *= Mth.clamp(flareBoost, 1.0, landingBoost + 0.35);
                }
                // One unit of flapCycle is one full wingbeat. A rate of 1 adds 0.1075 per tick,
                // which is about 2.15 beats per second.
                flapCycle += (float) (rate * 2.15 / 20.0);
                // Only the fractional part is read, so dropping the whole part keeps the phase and
                // stops float precision loss as the cycle grows.
                if (flapCycle > 4096.0F) {
                    flapCycle -= (float) Math.floor(flapCycle);
                }
                targetWingAngle = hingedWingTarget(config);
            }
            float smoothness = (float) birdHingedSmoothness(config);
            // Higher smoothness means a weaker pull and more damping. At 0 the response is 0.42
            // with damping 0.54 in the air; at 1 it is 0.18 with 0.74.
            float response = Mth.lerp(smoothness, 0.42F, 0.18F);
            float damping = airborne ? Mth.lerp(smoothness, 0.54F, 0.74F) : Mth.lerp(smoothness, 0.60F, 0.80F);
            wingVelocity += (targetWingAngle - wingAngle) * response;
            wingVelocity *= damping;
            wingAngle += wingVelocity;
        }

        private void tickHingedFlapRate(ExperimentalConfig config) {
            double minimum = birdHingedFlapMinScale(config);
            double maximum = Math.max(minimum, birdHingedFlapMaxScale(config));
            // A fresh bird has zero transition ticks, and a config change can leave the target
            // outside the range. Either case starts a new transition before the division below.
            if (hingedFlapRateTransitionTicks <= 0
                    || hingedFlapRateTargetScale < minimum
                    || hingedFlapRateTargetScale > maximum) {
                scheduleHingedFlapRateTransition(config);
            }
            // The tick is capped so progress never exceeds 1.
            hingedFlapRateTransitionTick = Math.min(hingedFlapRateTransitionTicks, hingedFlapRateTransitionTick + 1);
            float progress = (float) hingedFlapRateTransitionTick / hingedFlapRateTransitionTicks;
            // Smoothstep eases both ends of the flap-rate change.
            float smoothProgress = progress * progress * (3.0F - 2.0F * progress);
            hingedFlapRateScale = Mth.lerp(smoothProgress, hingedFlapRateStartScale, hingedFlapRateTargetScale);
            // A finished transition hands over at once, so the scale never holds still for a tick.
            if (hingedFlapRateTransitionTick >= hingedFlapRateTransitionTicks) {
                scheduleHingedFlapRateTransition(config);
            }
        }

        private void scheduleHingedFlapRateTransition(ExperimentalConfig config) {
            // Starting from the current scale avoids a jump in flap rate.
            hingedFlapRateStartScale = hingedFlapRateScale;
            hingedFlapRateTargetScale = nextHingedFlapRateScale(config);
            // Duration is jittered to 75%–125% of the configured seconds. For example, 4 s becomes
            // 60 to 100 ticks.
            double seconds = birdHingedFlapVariationSeconds(config) * (0.75 + birdRandom.nextDouble() * 0.5);
            // At least one tick keeps the progress division valid.
            hingedFlapRateTransitionTicks = Math.max(1, Mth.floor(seconds * 20.0));
            hingedFlapRateTransitionTick = 0;
        }

        private float nextHingedFlapRateScale(ExperimentalConfig config) {
            double minimum = birdHingedFlapMinScale(config);
            // An inverted range collapses to the minimum.
            double maximum = Math.max(minimum, birdHingedFlapMaxScale(config));
            return (float) (minimum + birdRandom.nextDouble() * (maximum - minimum));
        }

        /**
         * Turns the drawn heading toward facing at a limited rate, faster when spooked or landing.
         */
        private void tickVisualDirection() {
            double targetLength = Math.sqrt(facingX * facingX + facingZ * facingZ);
            // A zero facing vector leaves the heading unchanged.
            if (targetLength <= 0.0001) {
                return;
            }
            double currentLength = Math.sqrt(visualDirectionX * visualDirectionX + visualDirectionZ * visualDirectionZ);
            // A degenerate drawn heading snaps straight to facing.
            if (currentLength <= 0.0001) {
                visualDirectionX = (float) (facingX / targetLength);
                visualDirectionZ = (float) (facingZ / targetLength);
                return;
            }
            double currentAngle = Math.atan2(visualDirectionZ / currentLength, visualDirectionX / currentLength);
            double targetAngle = Math.atan2(facingZ / targetLength, facingX / targetLength);
            // The difference is wrapped into -π..π so the bird turns the short way.
            double difference = Math.atan2(Math.sin(targetAngle - currentAngle), Math.cos(targetAngle - currentAngle));
            double response = state == 4 ? 0.40 : state == 1 ? 0.34 : 0.30;
            double maximumDegrees = state == 4 ? 14.0 : state == 1 ? 10.0 : 8.0;
            double maximumTurn = Math.toRadians(maximumDegrees);
            // For example, a 90° difference times 0.30 gives 27°, which is capped at 8° per tick
            // in normal flight.
            double step = Mth.clamp(difference * response, -maximumTurn, maximumTurn);
            double resolved = currentAngle + step;
            visualDirectionX = (float) Math.cos(resolved);
            visualDirectionZ = (float) Math.sin(resolved);
        }

        private float hingedWingTarget(ExperimentalConfig config) {
            float progress = flapCycle - (float) Math.floor(flapCycle);
            float raised = (float) birdHingedUpstrokeDegrees(config);
            float lowered = (float) -birdHingedDownstrokeDegrees(config);
            // Downstroke takes the first 42% of the cycle, upstroke the rest
            if (progress < 0.42F) {
                return Mth.lerp(smooth(progress / 0.42F), raised, lowered);
            }
            return Mth.lerp(smooth((progress - 0.42F) / 0.58F), lowered, raised);
        }

        private boolean tickHingedGlide(ExperimentalConfig config, boolean airborne, double horizontalSpeed) {
            if (!usesHingedFlight(config)) {
                hingedGlideTicks = 0;
                hingedGlideCooldownTicks = 0;
                return false;
            }
            // Cooldown counts down every tick, whether or not a glide is possible.
            if (hingedGlideCooldownTicks > 0) {
                hingedGlideCooldownTicks--;
            }
            // Glides happen only while cruising (state 0), gently descending, and above the glide
            // speed.
            boolean eligible = airborne
                    && state == 0
                    && yd < -0.006
                    && horizontalSpeed >= birdHingedGlideMinimumSpeed(config);
            // A running glide ends early once eligibility is lost, and a cooldown follows.
            if (hingedGlideTicks > 0) {
                if (!eligible) {
                    hingedGlideTicks = 0;
                    scheduleHingedGlideCooldown();
                    return false;
                }
                hingedGlideTicks--;
                if (hingedGlideTicks <= 0) {
                    scheduleHingedGlideCooldown();
                }
                return true;
            }
            if (eligible && hingedGlideCooldownTicks <= 0) {
                double frequency = birdHingedGlideFrequency(config);
                if (frequency <= 0.0) {
                    return false;
                }
                // Per-second frequency turned into a per-tick probability
                double chanceThisTick = 1.0 - Math.exp(-frequency / 20.0);
                if (birdRandom.nextDouble() >= chanceThisTick) {
                    return false;
                }
                // This tick already glides, so one tick is taken off the drawn length.
                hingedGlideTicks = Math.max(0, nextHingedGlideTicks(config) - 1);
                if (hingedGlideTicks <= 0) {
                    scheduleHingedGlideCooldown();
                }
                return true;
            }
            return false;
        }

        private double birdHingedGlideMinimumSpeed(ExperimentalConfig config) {
            double minimum = birdMinSpeed(config);
            double maximum = birdMaxSpeed(config);
            // The threshold is 20% of the way from min to max speed, and never below 0.10. For
            // example, min 0.1 and max 0.3 give 0.14.
            return Math.max(0.10, Mth.lerp(0.20, minimum, maximum));
        }

        private int nextHingedGlideTicks(ExperimentalConfig config) {
            double minimum = birdHingedGlideMinSeconds(config);
            double maximum = Math.max(minimum, birdHingedGlideMaxSeconds(config));
            return Math.max(1, Mth.floor((minimum + birdRandom.nextDouble() * (maximum - minimum)) * 20.0));
        }

        private void scheduleHingedGlideCooldown() {
            // Cooldown is 12 to 28 ticks; a longer cooldown already pending is kept.
            hingedGlideCooldownTicks = Math.max(hingedGlideCooldownTicks, 12 + birdRandom.nextInt(17));
        }

        /**
         * Hinged flight needs the visual plus all three config flags, so turning any flag off
         * falls back to the billboard.
         */
        private boolean usesHingedFlight(ExperimentalConfig config) {
            return hingedVisual != null
                    && config != null
                    && config.enabled
                    && config.worldAmbienceBirdsEnabled
                    && config.worldAmbienceBirdHingedWings;
        }

        private void syncHingedVisual() {
            if (hingedVisual == null) {
                return;
            }
            // Both previous and current values are passed so the wing model can interpolate
            // between ticks.
            hingedVisual.update(xo, yo, zo, x, y, z,
                    previousVisualDirectionX, previousVisualDirectionZ,
                    visualDirectionX, visualDirectionZ,
                    previousVisualSize, visualSize,
                    previousVisibilityAlpha, visibilityAlpha,
                    previousAirborneBlend, airborneBlend,
                    previousVisualBank, visualBank,
                    previousVisualPitch, visualPitch,
                    previousWingAngle, wingAngle);
        }

        private void tickBirdCall(ExperimentalConfig config) {
            if (config == null || !config.enabled || !config.worldAmbienceBirdsEnabled) {
                return;
            }
            if (nextCallTicks > 0) {
                nextCallTicks--;
                return;
            }
            // The interval is reset before the call attempt, so the next attempt waits a full
            // interval whatever maybePlay does.
            nextCallTicks = BirdCallSoundController.nextIntervalTicks(config, birdRandom);
            BirdCallSoundController.maybePlay(config, x, y, z, birdRandom);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return BIRD_LAYER;
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            // Birds draw only during the late bird pass; other passes skip them.
            if (!renderingBirdsLate) {
                return;
            }
            // Size and alpha are swapped for interpolated values only during extraction. The
            // finally block restores them on every return path.
            float originalSize = this.quadSize;
            float originalAlpha = this.alpha;
            this.quadSize = Mth.lerp(partialTick, previousVisualSize, visualSize);
            float visibility = Mth.lerp(partialTick, previousVisibilityAlpha, visibilityAlpha);
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            try {
                if (usesHingedFlight(config)) {
                    // The billboard fades out while the hinged wing model takes over in flight
                    float blend = smooth(Mth.lerp(partialTick, previousAirborneBlend, airborneBlend));
                    float billboardAlpha = visibility * (1.0F - blend);
                    // Skips a billboard that is almost fully faded.
                    if (billboardAlpha <= 0.002F) {
                        return;
                    }
                    this.setAlpha(billboardAlpha);
                    super.extract(renderState, camera, partialTick);
                    return;
                }
                this.setAlpha(visibility);
                super.extract(renderState, camera, partialTick);
            } finally {
                this.quadSize = originalSize;
                this.setAlpha(originalAlpha);
            }
        }

        @Override
        public int getLightCoords(float partialTick) {
            // Light is sampled at the bird's current block.
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }

        @Override
        public void remove() {
            // The wing model is removed on every call.
            if (hingedVisual != null) {
                hingedVisual.remove();
            }
            // The flag makes the count and list update happen once even if remove runs twice;
            // max(0) keeps the count non-negative.
            if (countedBirdActive) {
                countedBirdActive = false;
                activeBirdCount = Math.max(0, activeBirdCount - 1);
                ACTIVE_BIRDS.remove(this);
            }
            super.remove();
        }

        private void tickFlying() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (tryBeginSpooked(config)) {
                updateFacingFromVelocity();
                updateBirdSprite();
                return;
            }
            // A new target is chosen when the timer expires or within 5 blocks (25 is 5 squared).
            if (nextDecisionTicks <= 0 || distanceToTargetSqr() < 25.0D) {
                // Perching is considered only after 80 ticks of flight.
                if (stateTicks > 80 && birdRandom.nextDouble() < birdPerchChance(config) && chooseLandingTarget(config)) {
                    updateBirdSprite();
                    return;
                }
                chooseCruiseTarget(config, false);
            }
            steerTowardTarget(config, 0.06, 0.04);
            Vec3 flock = flockSteer(config);
            this.xd += flock.x;
            this.yd += flock.y;
            this.zd += flock.z;
            constrainCruiseHeight(config);
            avoidSolidAhead(config);
            clampSpeed(birdMinSpeed(config), birdMaxSpeed(config));
            // A blocked move re-targets and forces a climb of at least 0.06.
            if (!moveBird(config)) {
                chooseCruiseTarget(config, false);
                this.yd = Math.max(0.06, Math.abs(this.yd));
            }
            updateFacingFromVelocity();
            updateBirdSprite();
        }

        private void tickLanding() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (tryBeginSpooked(config)) {
                updateFacingFromVelocity();
                updateBirdSprite();
                return;
            }
            // Landing is abandoned after 240 ticks or when the perch or landing spot stops being
            // usable.
            if (stateTicks > 240 || !canLandOn(this.perchPos) || isBlocked(this.landingX, this.landingY, this.landingZ)) {
                takeOff();
                return;
            }
            if (landingPhase == 0) {
                this.targetX = approachX;
                this.targetY = approachY;
                this.targetZ = approachZ;
                landingProgress = 0.0F;
                steerTowardTarget(config, 0.105, 0.075);
                avoidSolidAhead(config);
                // Approach speed is held to at most 0.085 minimum and 0.30 maximum.
                clampSpeed(Math.min(birdMinSpeed(config), 0.085), Math.min(birdMaxSpeed(config), 0.30));
                double landingHorizontalDistance = horizontalDistance(x, z, landingX, landingZ);
                // 2.1025 is 1.45 squared. The flare starts within 1.45 blocks of the approach
                // point or within 5.5 blocks horizontally of the landing spot.
                if (distanceToTargetSqr() < 2.1025D || landingHorizontalDistance < 5.5) {
                    beginLandingFlare();
                } else if (!moveBird(config)) {
                    takeOff();
                    return;
                }
            } else {
                // False means the bird has perched or taken off, so facing and sprite are not
                // touched here.
                if (!tickLandingFlare(config)) {
                    return;
                }
            }
            updateFacingFromVelocity();
            updateBirdSprite();
        }

        private void beginLandingFlare() {
            landingPhase = 1;
            targetX = landingX;
            targetY = landingY;
            targetZ = landingZ;
            landingProgress = 0.0F;
        }

        private boolean tickLandingFlare(ExperimentalConfig config) {
            double dx = landingX - x;
            double dz = landingZ - z;
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            double heightDifference = landingY - this.y;
            // Progress is 0 at 6 or more blocks out and 1 at the spot. At 3 blocks it gives 0.5.
            float progress = smooth((float) (1.0 - Mth.clamp(horizontalDistance / 6.0, 0.0, 1.0)));
            landingProgress = progress;
            double cruiseSpeed = Math.min(birdMaxSpeed(config), 0.24);
            double desiredHorizontalSpeed = Mth.lerp(progress, cruiseSpeed, 0.035);
            // At the spot, the current facing stands in for the direction to avoid dividing by
            // zero.
            double directionX = horizontalDistance > 0.0001 ? dx / horizontalDistance : facingX;
            double directionZ = horizontalDistance > 0.0001 ? dz / horizontalDistance : facingZ;
            double desiredX = directionX * desiredHorizontalSpeed;
            double desiredZ = directionZ * desiredHorizontalSpeed;
            double horizontalResponse = Mth.lerp(progress, 0.14, 0.28);
            xd += (desiredX - xd) * horizontalResponse;
            zd += (desiredZ - zd) * horizontalResponse;

            // Vertical target is 15% of the height gap, held between -0.105 and 0.022. For
            // example, 1 block below gives -0.15, which becomes -0.105.
            double desiredY = Mth.clamp(heightDifference * 0.15, -0.105, 0.022);
            // Beyond 2 blocks out, descent is gentler.
            if (horizontalDistance > 2.0) {
                desiredY = Math.max(desiredY, -0.075);
            }
            double verticalResponse = Mth.lerp(progress, 0.12, 0.24);
            yd += (desiredY - yd) * verticalResponse;
            // Horizontal speed may exceed the desired value by 18%, and the cap is never below
            // 0.045.
            clampHorizontalSpeed(Math.max(0.045, desiredHorizontalSpeed * 1.18));
            if (horizontalDistance > 1.4) {
                avoidSolidAhead(config);
            }

            // The tightest snap applies before moving: within 0.42 horizontally and 0.30
            // vertically.
            if (horizontalDistance < 0.42 && Math.abs(heightDifference) < 0.30) {
                setPerched(landingX, landingY, landingZ);
                return false;
            }
            if (!moveBird(config)) {
                // After a blocked move, a looser tolerance still counts as landed.
                if (horizontalDistance < 0.78 && y <= landingY + 0.45) {
                    setPerched(landingX, landingY, landingZ);
                } else {
                    takeOff();
                }
                return false;
            }
            // After a normal move, the bird perches once close and no more than 0.13 above the
            // spot.
            if (horizontalDistance < 0.72 && y <= landingY + 0.13) {
                setPerched(landingX, landingY, landingZ);
                return false;
            }
            return true;
        }

        private void tickPerched() {
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // A lost perch is checked before threats.
            if (!hasPerchBelow()) {
                takeOff();
                return;
            }
            if (tryBeginSpooked(config)) {
                updateFacingFromVelocity();
                updateBirdSprite();
                return;
            }
            // The threshold is re-rolled each tick (170–389), so take-off becomes likely after
            // about 170 ticks.
            if (stateTicks > 170 + birdRandom.nextInt(220)) {
                takeOff();
                return;
            }
            if (nextDecisionTicks <= 0) {
                // From state 2 there is a 1-in-4 chance of state 3; state 3 always returns to 2.
                state = state == 2 && birdRandom.nextInt(4) == 0 ? 3 : 2;
                if (birdRandom.nextBoolean()) {
                    turnPerchedFacing();
                }
                nextDecisionTicks = 22 + birdRandom.nextInt(58);
            }
            updateBirdSprite();
        }

        private void tickSpooked() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            Vec3 threat = nearestEntityPosition(birdAvoidRadius(config));
            if (threat != null) {
                // The flee target is re-chosen during the first 18 ticks, on the timer, or when it
                // lies too close to the threat.
                if (stateTicks < 18 || nextDecisionTicks <= 0 || targetTooCloseToThreat(config, threat)) {
                    chooseFleeTarget(config, threat);
                    nextDecisionTicks = 24 + birdRandom.nextInt(34);
                }
                // The flee impulse is applied only for the first 38 ticks.
                if (stateTicks < 38) {
                    applyFleeImpulse(config, threat, 0.22);
                }
            }
            if (nextDecisionTicks <= 0 || distanceToTargetSqr() < 16.0D) {
                if (threat == null) {
                    chooseCruiseTarget(config, false);
                } else {
                    chooseFleeTarget(config, threat);
                }
            }
            steerTowardTarget(config, threat == null ? 0.05 : 0.11, threat == null ? 0.035 : 0.06);
            if (threat == null) {
                Vec3 flock = flockSteer(config);
                this.xd += flock.x * 0.65;
                this.yd += flock.y * 0.65;
                this.zd += flock.z * 0.65;
            }
            constrainCruiseHeight(config);
            avoidSolidAhead(config);
            // With a threat, minimum speed is at least 55% of max speed.
            double minSpeed = threat == null
                    ? birdMinSpeed(config)
                    : Math.max(birdMinSpeed(config), birdMaxSpeed(config) * 0.55);
            clampSpeed(minSpeed, birdMaxSpeed(config));
            if (!moveBird(config)) {
                if (threat == null) {
                    chooseCruiseTarget(config, false);
                } else {
                    chooseFleeTarget(config, threat);
                }
                this.yd = Math.max(0.06, Math.abs(this.yd));
            }
            // After 55 ticks with no threat, the bird returns to cruising.
            if (threat == null && stateTicks > 55) {
                state = 0;
                stateTicks = 0;
                nextDecisionTicks = 35 + birdRandom.nextInt(65);
                chooseCruiseTarget(config, false);
            }
            updateFacingFromVelocity();
            updateBirdSprite();
        }

        /**
         * A close threat spooks the bird even during cooldown; the wider avoid radius counts only
         * once cooldown is over.
         */
        private boolean tryBeginSpooked(ExperimentalConfig config) {
            Vec3 closeThreat = nearestEntityPosition(birdReactionDistance(config));
            if (closeThreat != null) {
                beginSpooked(config, closeThreat);
                return true;
            }
            if (reactionCooldownTicks > 0) {
                return false;
            }
            Vec3 threat = nearestEntityPosition(birdAvoidRadius(config));
            if (threat == null) {
                return false;
            }
            beginSpooked(config, threat);
            return true;
        }

    }
}
