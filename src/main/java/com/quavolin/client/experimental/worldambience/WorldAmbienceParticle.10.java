package com.quavolin.client.experimental.worldambience;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.shinepack.ShinePackManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3fc;

public final class WorldAmbienceParticle {
    private static int activeLeafCount;
    private static final List<ImportedParticle> ACTIVE_LATE_LEAVES = new ArrayList<>();
    private static boolean renderingLeavesLate;

    private static final class BirdParticle extends ImportedParticle {
        private final RandomSource birdRandom;
        private final float wanderX;
        private final float wanderZ;
        private final int flapOffset;
        private final ShinePackManager.BirdSpecies birdSpecies;
        private int state = 0;
        private boolean facingRight;
        private double targetX;
        private double targetY;
        private double targetZ;
        private double facingX = 1.0D;
        private double facingZ = 0.0D;

        private boolean isInsidePlayerAvoidance(double x, double z, ExperimentalConfig config) {
            Vec3 camera = cameraPosition();
            if (camera == null) {
                return false;
            }

            double radius = birdAvoidRadius(config) + 6.0D;
            // With default config the avoid radius is max(14, 8*1.85)+6 = 20.8 and the preferred
            // term is min(40, 64*0.55) = 35.2, giving a radius of 35.2.
            radius = Math.max(radius, Math.min(40.0D, birdPreferredDistance(config) * 0.55D));
            return horizontalDistanceSqr(x, z, camera.x, camera.z) < radius * radius;
        }

        private double horizontalDistanceSqr(double x, double z, double otherX, double otherZ) {
            double dx = x - otherX;
            double dz = z - otherZ;
            return dx * dx + dz * dz;
        }

        private double horizontalDistance(double x, double z, double otherX, double otherZ) {
            return Math.sqrt(horizontalDistanceSqr(x, z, otherX, otherZ));
        }

        private double blendAngles(double current, double target, double alpha) {
            double clampedAlpha = Mth.clamp(alpha, 0.0D, 1.0D);
            double x = Math.cos(current) * (1.0D - clampedAlpha) + Math.cos(target) * clampedAlpha;
            double z = Math.sin(current) * (1.0D - clampedAlpha) + Math.sin(target) * clampedAlpha;
            // Angles are blended as unit vectors, so a blend across the ±π seam stays near π
            // instead of passing through 0. Exactly opposite angles at alpha 0.5 cancel to a
            // near-zero vector, so target is used.
            if (x * x + z * z < 0.0001D) {
                return target;
            }
            return Math.atan2(z, x);
        }

        private void steerTowardTarget(ExperimentalConfig config, double horizontalBlend, double verticalBlend) {
            Vec3 toTarget = new Vec3(targetX - x, targetY - y, targetZ - z);
            if (toTarget.lengthSqr() < 0.0001D) {
                return;
            }

            // The cruise speed is 78% of max speed, and horizontal and vertical speed are eased
            // separately.
            Vec3 desired = toTarget.normalize().scale(birdMaxSpeed(config) * 0.78D);
            xd += (desired.x - xd) * horizontalBlend;
            yd += (desired.y - yd) * verticalBlend;
            zd += (desired.z - zd) * horizontalBlend;
        }

        private void constrainCruiseHeight(ExperimentalConfig config) {
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            // The band runs from 2.2 above the heightmap to the configured flight height. It only
            // nudges vertical speed and never clamps the position.
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
            double minimum = ground + 2.2D;
            double maximum = ground + birdFlightHeight(config);
            if (y < minimum) {
                yd += 0.028D;
            } else if (y > maximum) {
                yd -= 0.020D;
            }
        }

        private boolean moveBird(ExperimentalConfig config) {
            double nextX = x + xd;
            double nextY = y + yd;
            double nextZ = z + zd;

            if (isBlocked(nextX, nextY, nextZ)) {
                // A side escape is tried only under a ceiling or while climbing. It reports the
                // move as done even though no position is set here this tick.
                if (hasBlockedCeiling() || yd > 0.0D) {
                    Vec3 sideEscape = sideEscapeVector();
                    if (sideEscape != null) {
                        applySideEscape(config, sideEscape, 1.15D);
                        return true;
                    }
                }

                xd *= -0.22D;
                // Horizontal motion reverses at 22%. Under a ceiling, upward speed is dropped;
                // otherwise the bird climbs at no less than 0.055 per tick.
                yd = hasBlockedCeiling() ? Math.min(0.0D, yd) : Math.max(0.055D, Math.abs(yd) * 0.45D);
                zd *= -0.22D;
                // false means the bird stayed where it was this tick.
                return false;
            }

            setPos(nextX, nextY, nextZ);
            return true;
        }

        private void setVelocityTowardTarget(double speed) {
            Vec3 toTarget = new Vec3(targetX - x, targetY - y, targetZ - z);
            // When already at the target, the bird flies level along its current facing.
            if (toTarget.lengthSqr() < 0.0001D) {
                xd = facingX * speed;
                yd = 0.0D;
                zd = facingZ * speed;
                return;
            }

            Vec3 desired = toTarget.normalize().scale(speed);
            xd = desired.x;
            yd = desired.y;
            zd = desired.z;
        }

        private double distanceToTargetSqr() {
            double dx = targetX - x;
            double dy = targetY - y;
            double dz = targetZ - z;
            return dx * dx + dy * dy + dz * dz;
        }

        private void updateFacingFromVelocity() {
            setFacingFromVector(xd, zd);
        }

        private void setFacingFromVector(double x, double z) {
            double length = Math.sqrt(x * x + z * z);
            if (length > 0.0001D) {
                facingX = x / length;
                facingZ = z / length;
            } else {
                // A zero velocity falls back to the wander direction for facing.
                facingX = wanderX;
                facingZ = wanderZ;
            }

            facingRight = spriteFacesRight(facingX, facingZ);
        }

        private void turnPerchedFacing() {
            // The perched turn is 0.65 to 1.5 radians, to the left or right at random.
            double angle = Math.atan2(facingZ, facingX) + (birdRandom.nextBoolean() ? 1.0D : -1.0D) * (0.65D + birdRandom.nextDouble() * 0.85D);
            facingX = Math.cos(angle);
            facingZ = Math.sin(angle);
            facingRight = spriteFacesRight(facingX, facingZ);
        }

        /**
         * Facing is projected onto the camera's left vector, and a negative result means the bird
         * faces screen-right. When the bird faces almost straight toward or away from the camera,
         * the previous value is kept.
         */
        private boolean spriteFacesRight(double facingX, double facingZ) {
            double faceLength = Math.sqrt(facingX * facingX + facingZ * facingZ);
            if (faceLength < 0.0001D) {
                return facingX >= 0.0D;
            }

            Vector3fc cameraLeft = cameraLeftVector();
            if (cameraLeft == null) {
                return facingX >= 0.0D;
            }

            double screenLeft = facingX * cameraLeft.x() + facingZ * cameraLeft.z();
            if (Math.abs(screenLeft) < 0.0001D) {
                return facingRight;
            }

            return screenLeft < 0.0D;
        }

        private Vec3 cameraPosition() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
                return null;
            }
            return minecraft.gameRenderer.mainCamera().position();
        }

        private Vector3fc cameraLeftVector() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
                return null;
            }
            return minecraft.gameRenderer.mainCamera().leftVector();
        }

        private void updateBirdSprite() {
            facingRight = spriteFacesRight(facingX, facingZ);
            // States 2 and 3 use still sprites, with 3 showing the checking pose and 2 the idle
            // one. Every other state animates the flying frames.
            if (state != 2 && state != 3) {
                double flapSpeed = birdFlapSpeed(ExperimentalConfigManager.fastConfig());
                // With flap speed 1 the frame advances every 4 ticks, and with speed 2 every 2
                // ticks. flapOffset shifts each bird's cycle.
                int animationStep = (int) Math.floor((age + flapOffset) * flapSpeed / 4.0D);
                setSprite(birdSpecies.flying(facingRight, animationStep));
            } else {
                setSprite(state == 3 ? birdSpecies.checking(facingRight) : birdSpecies.idle(facingRight));
            }
        }

        private double birdX() {
            return x;
        }

        private double birdY() {
            return y;
        }

        private double birdZ() {
            return z;
        }

        /**
         * The vertical velocity argument is read as a species index: rounded, then clamped to
         * 0..count-1. With zero or one species the result is always 0, so velocity 2.6 with three
         * species gives 2, and -1.0 gives 0.
         */
        private static int birdFamilyFromVelocity(double velocityY) {
            return Mth.clamp((int) Math.round(velocityY), 0, Math.max(0, ShinePackManager.birdSpeciesCount() - 1));
        }

        /**
         * Each getter below returns a fixed default when config is null and otherwise clamps the
         * setting to the range shown.
         */
        private static double birdFlightHeight(ExperimentalConfig config) {
            return config == null ? 14.0D : Mth.clamp(config.worldAmbienceBirdFlightHeight, 2.0D, 64.0D);
        }

        private static double birdFlapSpeed(ExperimentalConfig config) {
            return config == null ? 1.0D : Mth.clamp(config.worldAmbienceBirdFlapSpeed, 0.1D, 6.0D);
        }

        private static double birdHingedFlapSpeed(ExperimentalConfig config) {
            return config == null ? 1.0D : Mth.clamp(config.worldAmbienceBirdHingedFlapSpeed, 0.2D, 4.0D);
        }

        private static double birdHingedFlapMinScale(ExperimentalConfig config) {
            return config == null ? 0.80D : Mth.clamp(config.worldAmbienceBirdHingedFlapMinScale, 0.25D, 1.0D);
        }

        private static double birdHingedFlapMaxScale(ExperimentalConfig config) {
            return config == null ? 1.20D : Mth.clamp(config.worldAmbienceBirdHingedFlapMaxScale, 1.0D, 2.0D);
        }

        private static double birdHingedFlapVariationSeconds(ExperimentalConfig config) {
            return config == null ? 2.5D : Mth.clamp(config.worldAmbienceBirdHingedFlapVariationSeconds, 0.25D, 8.0D);
        }

        private static double birdHingedUpstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 32.0D : Mth.clamp(config.worldAmbienceBirdHingedUpstrokeDegrees, 5.0D, 120.0D);
        }

        private static double birdHingedDownstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 48.0D : Mth.clamp(config.worldAmbienceBirdHingedDownstrokeDegrees, 5.0D, 120.0D);
        }

        private static double birdHingedLandingBoost(ExperimentalConfig config) {
            return config == null ? 1.85D : Mth.clamp(config.worldAmbienceBirdHingedLandingBoost, 1.0D, 3.0D);
        }

        private static double birdHingedSmoothness(ExperimentalConfig config) {
            return config == null ? 0.50D : Mth.clamp(config.worldAmbienceBirdHingedSmoothness, 0.0D, 1.0D);
        }

        private static double birdHingedGlideFrequency(ExperimentalConfig config) {
            return config == null ? 0.45D : Mth.clamp(config.worldAmbienceBirdHingedGlideFrequency, 0.0D, 2.0D);
        }

        private static double birdHingedGlideMinSeconds(ExperimentalConfig config) {
            return config == null ? 0.75D : Mth.clamp(config.worldAmbienceBirdHingedGlideMinSeconds, 0.25D, 10.0D);
        }

        private static double birdHingedGlideMaxSeconds(ExperimentalConfig config) {
            return config == null ? 1.75D : Mth.clamp(config.worldAmbienceBirdHingedGlideMaxSeconds, 0.25D, 10.0D);
        }

        private static double birdPreferredDistance(ExperimentalConfig config) {
            return config == null ? 64.0D : Mth.clamp(config.worldAmbienceBirdPreferredDistance, 8.0D, 160.0D);
        }

        private static double birdMinSpeed(ExperimentalConfig config) {
            return config == null ? 0.08D : Mth.clamp(config.worldAmbienceBirdMinSpeed, 0.01D, 1.50D);
        }

        /**
         * Max speed never drops below min speed, so min 0.5 and max 0.3 yield 0.5.
         */
        private static double birdMaxSpeed(ExperimentalConfig config) {
            double min = birdMinSpeed(config);
            double max = config == null ? 0.42D : Mth.clamp(config.worldAmbienceBirdMaxSpeed, 0.02D, 2.00D);
            return Math.max(min, max);
        }

        private static double birdReactionDistance(ExperimentalConfig config) {
            return config == null ? 8.0D : Mth.clamp(config.worldAmbienceBirdReactionDistance, 0.0D, 64.0D);
        }

        private static double birdAvoidRadius(ExperimentalConfig config) {
            return Math.max(14.0D, birdReactionDistance(config) * 1.85D);
        }

        private static double birdFlockRange(ExperimentalConfig config) {
            return config == null ? 22.0D : Mth.clamp(config.worldAmbienceBirdFlockRange, 0.0D, 80.0D);
        }

        private static double birdSeparationDistance(ExperimentalConfig config) {
            return config == null ? 2.40D : Mth.clamp(config.worldAmbienceBirdSeparationDistance, 0.0D, 16.0D);
        }

        private static double birdFlockStrength(ExperimentalConfig config) {
            return config == null ? 1.00D : Mth.clamp(config.worldAmbienceBirdFlockStrength, 0.0D, 3.0D);
        }

        private static double birdPerchChance(ExperimentalConfig config) {
            return config == null ? 0.18D : Mth.clamp(config.worldAmbienceBirdPerchChance, 0.0D, 1.0D);
        }

        private static double birdSpawnRange(ExperimentalConfig config) {
            return config == null ? 112.0D : Mth.clamp(config.worldAmbienceBirdSpawnRange, 8.0D, 192.0D);
        }

        /**
         * With default config, maxRoute is 112*0.58 = 64.96 and targetRoute is max(22*1.4,
         * 64*0.72) = 46.08, so the route distance is 46.08.
         */
        private static double birdCruiseRouteDistance(ExperimentalConfig config) {
            double visualRange = birdSpawnRange(config);
            double maxRoute = Math.max(24.0D, Math.min(96.0D, visualRange * 0.58D));
            double targetRoute = Math.max(birdFlockRange(config) * 1.4D, birdPreferredDistance(config) * 0.72D);
            return Mth.clamp(targetRoute, 22.0D, maxRoute);
        }

        private static double birdBlockAvoidDistance(ExperimentalConfig config) {
            // The default flight height of 14 gives 3.5. The result always lies between 2 and 8.
            return Math.max(2.0D, Math.min(8.0D, birdFlightHeight(config) * 0.25D));
        }
    }

    private static final class LeafParticle extends ImportedParticle {
        private static final int DESPAWN_TICKS = 12;

        private final RandomSource leafRandom;
        private final boolean preserveTextureColor;
        private final float baseSize;
        private final float phase;
        private final float directionX;
        private final float directionZ;
        private boolean countedLeafActive = true;
        private float spinMomentum;
        private int despawnTicks = -1;

        LeafParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                     SpriteSet sprites, RandomSource random, boolean preserveTextureColor, int variantLastIndex) {
            // The super call gets zero velocity because the incoming xd and zd only supply a
            // heading and yd carries colour. Lifetime is 92 to 159 ticks.
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites, WorldAmbienceParticle.leafSize(random), 92 + random.nextInt(68));
            // Each leaf is counted and listed exactly once here. remove() undoes both, so every
            // leaf must leave through remove().
            activeLeafCount++;
            ACTIVE_LATE_LEAVES.add(this);
            leafRandom = random;
            this.preserveTextureColor = preserveTextureColor;
            baseSize = quadSize;
            // With a last index of 0 or less, the sprite chosen by the super constructor is kept.
            int safeVariantLastIndex = Math.max(0, variantLastIndex);
            if (safeVariantLastIndex > 0) {
                setSprite(sprites.get(random.nextInt(safeVariantLastIndex + 1), safeVariantLastIndex));
            }
            hasPhysics = false;
            friction = 1.0F;
            phase = random.nextFloat() * Mth.TWO_PI;

            // Only the horizontal heading of the passed velocity is used. A zero heading defaults
            // to +X.
            float length = (float) Math.sqrt(xd * xd + zd * zd);
            if (length > 0.0001F) {
                directionX = (float) xd / length;
                directionZ = (float) zd / length;
            } else {
                directionX = 1.0F;
                directionZ = 0.0F;
            }

            this.xd = directionX * 0.012F + WorldAmbienceParticle.randomCentered(random, 0.018F);
            this.yd = -0.004F - random.nextFloat() * 0.014F;
            this.zd = directionZ * 0.012F + WorldAmbienceParticle.randomCentered(random, 0.018F);
            roll = random.nextFloat() * Mth.TWO_PI;
            oRoll = roll;
            spinMomentum = 0.10F + random.nextFloat() * 0.22F;
            // The vertical velocity argument carries a packed leaf colour.
            applyColor((int) Math.round(yd));
            setAlpha(1.0F);
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }
            if (despawnTicks >= 0) {
                tickDespawn();
                return;
            }
            // The fade starts 12 ticks before expiry, which gives the shrink and fade time to
            // finish.
            if (lifetime - age <= DESPAWN_TICKS) {
                beginDespawn();
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            float windSpeed = WorldAmbienceEffectsSpawner.currentLeafWindSpeed(config);
            float straightness = Mth.clamp(WorldAmbienceEffectsSpawner.currentLeafStraightness(config), 0.0F, 1.0F);
            double targetSpeed = 0.038D * windSpeed;
            double flutterScale = 0.0035D * (1.0F - straightness);
            double flutterX = Math.sin(age * 0.19F + phase) * flutterScale;
            double flutterZ = Math.cos(age * 0.17F + phase) * flutterScale;
            // Correction ranges from 0.035 to 0.175, and full straightness removes flutter, soft
            // fall and sway.
            double correction = 0.035D + straightness * 0.14D;
            xd += (directionX * targetSpeed - xd) * correction + flutterX;
            zd += (directionZ * targetSpeed - zd) * correction + flutterZ;

            double softFall = 0.0011D * (1.0F - straightness);
            double sway = Math.sin(age * 0.11F + phase) * 0.0009D * (1.0F - straightness);
            // Terminal fall ranges from -0.06 at straightness 0 to -0.006 at straightness 1.
            double terminalFall = -0.06D * (1.0F - straightness) - 0.006D * straightness;
            yd = Math.max(terminalFall, yd - softFall + sway);

            if (straightness > 0.70F) {
                // At straightness 1.0, vertical speed is pulled toward zero by 6.6% per tick.
                yd += (0.0D - yd) * (straightness - 0.70F) * 0.22D;
            }

            double nextX = x + xd;
            double nextY = y + yd;
            double nextZ = z + zd;
            // This only triggers when the leaf crosses into a different X/Z column. The leaf moves
            // into the solid or fluid block and fades there, while purely vertical hits are left
            // to isBlocked.
            if (entersOccupiedBlockSide(nextX, nextY, nextZ)) {
                setPos(nextX, nextY, nextZ);
                beginDespawn();
                return;
            }

            if (isBlocked(nextX, nextY, nextZ)) {
                // A falling leaf older than 6 ticks bounces up 1 time in 8. Otherwise it loses
                // most of its speed.
                if (yd < 0.0D && age > 6 && leafRandom.nextInt(8) == 0) {
                    yd = 0.012D + leafRandom.nextDouble() * 0.022D;
                    xd *= 0.54D;
                    zd *= 0.54D;
                    spinMomentum = Math.max(spinMomentum, 0.45F);
                } else {
                    xd *= 0.45D;
                    zd *= 0.45D;
                    yd *= -0.12D;
                }
                // Past 55% of its lifetime, a blocked leaf starts fading with a 1 in 12 chance per
                // tick.
                if (age > lifetime * 0.55F && leafRandom.nextInt(12) == 0) {
                    beginDespawn();
                }
            } else {
                setPos(nextX, nextY, nextZ);
            }

            roll += spinMomentum + Mth.sin(age * 0.13F + phase) * 0.055F;
            // Spin decays 2.5% per tick down to a floor of 0.025.
            spinMomentum = Math.max(0.025F, spinMomentum * 0.975F);
            setAlpha(1.0F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return WorldAmbienceParticle.LEAF_DEPTH_LAYER;
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            // Leaves draw only while the late pass flag is set, so any other extract call skips
            // them.
            if (!WorldAmbienceParticle.renderingLeavesLate) {
                return;
            }

            float oldSize = quadSize;
            float oldAlpha = alpha;
            if (despawnTicks >= 0) {
                float progress = Mth.clamp((despawnTicks + partialTick) / (float) DESPAWN_TICKS, 0.0F, 1.0F);
                // Size shrinks cubically and alpha quadratically. At progress 0.5, size is 0.875
                // of base and alpha is 0.75.
                quadSize = baseSize * Math.max(0.001F, 1.0F - progress * progress * progress);
                setAlpha(Math.max(0.0F, 1.0F - progress * progress));
            }
            super.extract(renderState, camera, partialTick);
            // The original size and alpha are restored so that render-only fading never alters
            // tick state.
            quadSize = oldSize;
            setAlpha(oldAlpha);
        }

        @Override
        public int getLightCoords(float partialTicks) {
            return LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z));
        }

        @Override
        public void remove() {
            // remove() may run more than once. The flag makes the count drop and the list removal
            // happen only on the first call, and the count never goes below zero.
            if (countedLeafActive) {
                countedLeafActive = false;
                activeLeafCount = Math.max(0, activeLeafCount - 1);
                ACTIVE_LATE_LEAVES.remove(this);
            }
            super.remove();
        }

        private void applyColor(int packedColor) {
            // Bit 0x01000000 marks an explicit colour. Without it, a texture-preserving leaf gets
            // a white tint, and a packed 0 or 0xFFFFFF falls back to 0x58AD45. With it, even
            // 0x000000 and 0xFFFFFF are used as given.
            boolean explicitColor = (packedColor & 0x01000000) != 0;
            if (preserveTextureColor && !explicitColor) {
                setColor(1.0F, 1.0F, 1.0F);
                return;
            }

            int color = packedColor & 0xFFFFFF;
            if (!explicitColor && (color == 0 || color == 0xFFFFFF)) {
                color = 0x58AD45;
            }
            float r = ((color >> 16) & 0xFF) / 255.0F;
            float g = ((color >> 8) & 0xFF) / 255.0F;
            float b = (color & 0xFF) / 255.0F;
            setColor(r, g, b);
        }

        private boolean isBlocked(double x, double y, double z) {
            BlockState state = level.getBlockState(BlockPos.containing(x, y, z));
            // Leaves never block, so drifting leaves pass through foliage. Fluids block, and
            // replaceable blocks do not.
            if (state.is(BlockTags.LEAVES)) {
                return false;
            }
            return !state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced());
        }

        private boolean entersOccupiedBlockSide(double nextX, double nextY, double nextZ) {
            BlockPos currentPos = BlockPos.containing(x, y, z);
            BlockPos nextPos = BlockPos.containing(nextX, nextY, nextZ);
            if (currentPos.getX() == nextPos.getX() && currentPos.getZ() == nextPos.getZ()) {
                return false;
            }

            BlockState state = level.getBlockState(nextPos);
            return !state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced());
        }

        private void beginDespawn() {
            if (despawnTicks >= 0) {
                return;
            }
            despawnTicks = 0;
            // Lifetime is stretched so the fade can run its full 12 ticks before age expires. For
            // example, age 100 with lifetime 105 becomes 113.
            lifetime = Math.max(lifetime, age + DESPAWN_TICKS + 1);
        }

        private void tickDespawn() {
            setPos(x + xd, y + yd, z + zd);
            roll += spinMomentum + Mth.sin(age * 0.13F + phase) * 0.055F;
            spinMomentum = Math.max(0.025F, spinMomentum * 0.975F);
            despawnTicks++;
            if (despawnTicks >= DESPAWN_TICKS) {
                remove();
            }
        }
    }

    private static final class FallingLeafParticle extends ImportedParticle {
        private static final int FALLING = 0;
        private static final int GROUNDED = 1;
        private static final int FLOATING = 2;
        private static final int SIDE_FADE = 3;

        private static final float GROUND_OFFSET = 0.026F;
        private static final float WATER_FLOAT_OFFSET = 0.030F;
        private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
        private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.020F;
        private static final float SUPPORT_PROBE_DEPTH = 0.08F;
        private static final float LANDING_SNAP_DISTANCE = 0.08F;
        private static final float LEDGE_DROP_THRESHOLD = 0.16F;
        private static final double LOW_DECORATION_COLLISION_HEIGHT = 0.16D;
        private static final double PLAYER_LEVEL_TOLERANCE = 0.45D;
        private static final double GROUND_FRICTION_OFFSET = 0.07D;
        private static final double WATER_PUSH_MULTIPLIER = 1.45D;
        private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.25D;
    }
}
