package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Quaternionf;

public final class WorldAmbienceParticle {
    /**
     * Counts live gust leaves only.
     */
    private static int activeLeafCount;
    /**
     * Particles drawn only while renderingLeavesLate is set. Each one removes itself in remove().
     */
    private static final List<ImportedParticle> ACTIVE_LATE_LEAVES = new ArrayList<>();

    private static boolean renderingLeavesLate;
    private static double fallingLeafWeatherAmount;

    private static final class FallingLeafParticle extends ImportedParticle {
        private final int waterRestTicks;
        private final boolean preserveTextureColor;
        private final FallingLeafSource source;

        /**
         * Scans downward for the first water or solid support and returns null if none is found.
         * The scan always covers at least one block below. For example, y = 64.5 and search 0.5
         * give rows 64 down to 63.
         */
        private Surface surfaceBelow(double x, double y, double z, double searchDistance) {
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            int startY = Mth.floor(y + 0.18D);
            int endY = Mth.floor(y - Math.max(0.08F, searchDistance)) - 1;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
            for (int supportY = startY; supportY >= endY; supportY--) {
                mutable.set(blockX, supportY, blockZ);
                BlockState support = this.level.getBlockState(mutable);
                if (isWater(support)) {
                    // Rests the leaf just above the fluid's actual surface height, not at the
                    // block top.
                    return new Surface(mutable.getY() + support.getFluidState().getHeight(this.level, mutable) + 0.03F, true);
                }
                if (this.isSolidSupportBlock(support, mutable)) {
                    VoxelShape shape = support.getCollisionShape(this.level, mutable);
                    // Mud has a lowered collision box, so leaves rest on its visual top instead.
                    double supportHeight = support.is(Blocks.MUD) ? 1.0D : shape.max(Direction.Axis.Y);
                    return new Surface(mutable.getY() + supportHeight + 0.026F, false);
                }
            }
            return null;
        }

        /**
         * Air, water, leaves and replaceable blocks can be occupied. Other blocks holding a fluid
         * cannot. The rest can only if their collision top is no higher than 0.16 of a block.
         */
        private boolean canOccupy(double x, double y, double z) {
            BlockPos pos = BlockPos.containing(x, y, z);
            BlockState state = this.level.getBlockState(pos);
            if (!isWater(state) && !state.isAir() && !state.is(BlockTags.LEAVES) && !state.canBeReplaced()) {
                if (!state.getFluidState().isEmpty()) {
                    return false;
                }
                VoxelShape shape = state.getCollisionShape(this.level, pos);
                return shape.isEmpty() || shape.max(Direction.Axis.Y) <= 0.16D;
            }
            return true;
        }

        /**
         * Leaves and fluid-holding blocks never support, and neither do shapes whose top is at
         * 0.01 or below.
         */
        private boolean isSolidSupportBlock(BlockState state, BlockPos pos) {
            if (!state.isAir() && !state.is(BlockTags.LEAVES) && state.getFluidState().isEmpty()) {
                VoxelShape shape = state.getCollisionShape(this.level, pos);
                return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.01D;
            }
            return false;
        }

        private static boolean isWater(BlockState state) {
            return state.getFluidState().is(FluidTags.WATER);
        }

        private static double horizontalSpeed(double x, double z) {
            return Math.sqrt(x * x + z * z);
        }

        /**
         * The low 24 bits are RGB. A black or white value that is not marked explicit means "no
         * color given". With preserveTextureColor it becomes a white tint, and so does any
         * negative value. Otherwise it becomes the default green. For example, 0x01FFFFFF stays
         * white, while 0x00FFFFFF becomes green or a white tint.
         */
        private void applyColor(int packedColor) {
            // Bit 24 marks a color that was chosen explicitly and must not be replaced.
            boolean explicitColor = (packedColor & 0x01000000) != 0;
            int rgb = packedColor & 0x00FFFFFF;
            if (this.preserveTextureColor && !explicitColor && (packedColor < 0 || rgb == 0 || rgb == 0x00FFFFFF)) {
                this.setColor(1.0F, 1.0F, 1.0F);
                return;
            }
            if (!explicitColor && (rgb == 0 || rgb == 0x00FFFFFF)) {
                rgb = 0x58AD45;
            }
            float red = ((rgb >> 16) & 0xFF) / 255.0F;
            float green = ((rgb >> 8) & 0xFF) / 255.0F;
            float blue = (rgb & 0xFF) / 255.0F;
            this.setColor(red, green, blue);
        }

        /**
         * The maximum is clamped to at least the minimum, so the range is never inverted. The
         * defaults of 5 to 10 seconds give 100 to 200 ticks, inclusive. When min equals max, no
         * random value is drawn.
         */
        private static int randomRestTicks(ExperimentalConfig config, RandomSource random) {
            double minSeconds = config == null ? 5.0D : Mth.clamp(config.fallingLeavesGroundMinSeconds, 0.0D, 30.0D);
            double maxSeconds = config == null ? 10.0D
                    : Mth.clamp(config.fallingLeavesGroundMaxSeconds, minSeconds, 30.0D);
            int minTicks = Math.max(0, Mth.floor(minSeconds * 20.0D));
            int maxTicks = Math.max(minTicks, Mth.floor(maxSeconds * 20.0D));
            return minTicks + (maxTicks == minTicks ? 0 : random.nextInt(maxTicks - minTicks + 1));
        }

        private static int fadeTicks(ExperimentalConfig config) {
            // At least one tick, so the fade never has a zero length. The default of 2 seconds is
            // 40 ticks.
            double seconds = config == null ? 2.0D : Mth.clamp(config.fallingLeavesFadeSeconds, 0.25D, 10.0D);
            return Math.max(1, Mth.floor(seconds * 20.0D));
        }

        private static int waterRestTicks(ExperimentalConfig config) {
            // The default of 12 seconds is 240 ticks. A value of 0 means no resting time on water.
            double seconds = config == null ? 12.0D : Mth.clamp(config.fallingLeavesWaterFloatSeconds, 0.0D, 60.0D);
            return Math.max(0, Mth.floor(seconds * 20.0D));
        }

        /**
         * This is the base lifetime plus or minus 20%. The default of 4 seconds is 80 ticks, with
         * a jitter of 16, giving 64 to 96 ticks.
         */
        private static int stormSwirlLifetimeTicks(ExperimentalConfig config, RandomSource random) {
            double seconds = config == null ? 4.0D : Mth.clamp(config.fallingLeavesStormSwirlLifetimeSeconds, 1.0D, 12.0D);
            int baseTicks = Math.max(1, Mth.floor(seconds * 20.0D));
            int jitter = Math.max(1, baseTicks / 5);
            return Math.max(1, baseTicks - jitter + random.nextInt(jitter * 2 + 1));
        }

        /**
         * Weather 0 gives a scale of 1, and weather 1 gives the clamped multiplier. With no
         * config, the scale is always 1.
         */
        private double fallingWeatherMovementScale(ExperimentalConfig config, double multiplier) {
            if (config == null) {
                return 1.0D;
            }
            double weather = WorldAmbienceParticle.fallingLeafWeatherAmount(this.level);
            double clamped = Mth.clamp(multiplier, 0.0D, 8.0D);
            return Mth.lerp(weather, 1.0D, clamped);
        }

        private ExperimentalConfig.FallingLeafSourceProfile sourceProfile(ExperimentalConfig config) {
            return config == null
                    ? ExperimentalConfig.FallingLeafSourceProfile.fromGlobal(null, source.defaultWorldStyleChance)
                    : config.fallingLeafSourceProfile(source.key);
        }

        private static double worldStyleChance(ExperimentalConfig.FallingLeafSourceProfile profile) {
            return profile == null ? 0.50D : Mth.clamp(profile.worldStyleChance, 0.0D, 1.0D);
        }

        /**
         * Mode 0 always picks the world style and mode 1 never does. Mode 2, also used when there
         * is no config, picks it at random with the profile's chance. That chance is 0.5 when
         * there is no profile.
         */
        private static boolean chooseWorldFallingStyle(ExperimentalConfig config, ExperimentalConfig.FallingLeafSourceProfile profile, RandomSource random) {
            int mode = config == null ? 2 : Mth.clamp(config.fallingLeavesRenderStyle, 0, 2);
            if (mode == 0) {
                return true;
            }
            if (mode == 1) {
                return false;
            }
            return random.nextDouble() < worldStyleChance(profile);
        }

        private static double fallingStormSwirlStrength(ExperimentalConfig config) {
            if (config != null && config.fallingLeavesStormSwirlEnabled) {
                return Mth.clamp(config.fallingLeavesStormSwirlStrength, 0.0D, 2.0D);
            }
            return 0.0D;
        }

        private static double fallingStormLooseHorizontal(ExperimentalConfig config) {
            return config == null ? 0.14D : Mth.clamp(config.fallingLeavesStormLooseHorizontal, 0.0D, 0.3D);
        }

        private static double fallingStormLooseVertical(ExperimentalConfig config) {
            return config == null ? 0.13D : Mth.clamp(config.fallingLeavesStormLooseVertical, 0.0D, 0.3D);
        }

        private static double fallingStormLooseFrequency(ExperimentalConfig config) {
            return config == null ? 1.0D : Mth.clamp(config.fallingLeavesStormLooseFrequency, 0.1D, 3.0D);
        }

        private static double fallingStormLooseFall(ExperimentalConfig config) {
            return config == null ? 0.035D : Mth.clamp(config.fallingLeavesStormLooseFall, 0.0D, 0.2D);
        }

        private static double fallingWorldOrbitRadius(ExperimentalConfig.FallingLeafSourceProfile profile) {
            return profile == null ? 2.25D : Mth.clamp(profile.circleSize, 0.0D, 8.0D);
        }

        /**
         * Fully opaque until restTicks, then a smoothstep to zero over fadeTicks. For example,
         * rest 100, fade 40 and tick 120 give progress 0.5 and alpha 0.5.
         */
        private static float settledFade(int ticks, int restTicks, int fadeTicks) {
            if (ticks <= restTicks) {
                return 1.0F;
            }
            float progress = Mth.clamp((float) (ticks - restTicks) / Math.max(1, fadeTicks), 0.0F, 1.0F);
            float eased = progress * progress * (3.0F - 2.0F * progress);
            return 1.0F - eased;
        }

        private record Surface(double y, boolean water) {
        }
    }

    private static final class LeafWaterSplashParticle extends ImportedParticle {
        private final float baseSize;
        private final float playbackSpeed;

        LeafWaterSplashParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, RandomSource random) {
            // The spawn speed is ignored, and the splash stays in place.
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites, splashSize(), splashLifetime(), false);
            ACTIVE_LATE_LEAVES.add(this);
            this.hasPhysics = false;
            this.friction = 1.0F;
            // Each splash varies by plus or minus 8% around the configured size.
            this.baseSize = quadSize * (0.92F + random.nextFloat() * 0.16F);
            this.quadSize = this.baseSize;
            this.playbackSpeed = splashSpeed();
            this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.oRoll = this.roll;
            this.setAlpha(1.0F);
            this.setColor(0.92F, 0.98F, 1.0F);
            this.setSprite(this.sprites.get(0, 15));
        }

        @Override
        public void tick() {
            if (!super.tickAge()) {
                return;
            }
            // The 16 sprite frames advance at playbackSpeed per tick. At speed 1, the last frame
            // is reached at age 15.
            int frame = Mth.clamp(Mth.floor((float) this.age * this.playbackSpeed), 0, 15);
            this.setSprite(this.sprites.get(frame, 15));
            // Alpha fades out over the final 4 ticks.
            float fade = Mth.clamp((float) (this.lifetime - this.age) / 4.0F, 0.0F, 1.0F);
            this.setAlpha(fade);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return LEAF_DEPTH_LAYER;
        }

        @Override
        public void extract(QuadParticleRenderState quadParticleRenderState, Camera camera, float partialTick) {
            if (!renderingLeavesLate) {
                return;
            }
            // Tips the quad 90 degrees about X so it lies flat, then spins it in that plane by the
            // roll.
            Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0D));
            rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            Vec3 camPos = camera.position();
            float lerpX = (float)(Mth.lerp((double)partialTick, this.xo, this.x) - camPos.x());
            float lerpY = (float)(Mth.lerp((double)partialTick, this.yo, this.y) - camPos.y());
            float lerpZ = (float)(Mth.lerp((double)partialTick, this.zo, this.z) - camPos.z());
            this.extractRotatedQuad(quadParticleRenderState, rotation, lerpX, lerpY, lerpZ, partialTick);
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.1D, this.z));
        }

        @Override
        public void remove() {
            ACTIVE_LATE_LEAVES.remove(this);
            super.remove();
        }

        private static float splashSize() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double value = config == null ? 0.30D : Mth.clamp(config.fallingLeavesSplashSize, 0.05D, 2.00D);
            return (float) value;
        }

        private static float splashSpeed() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double value = config == null ? 1.0D : Mth.clamp(config.fallingLeavesSplashSpeed, 0.25D, 4.0D);
            return (float) value;
        }

        /**
         * Gives enough ticks to play all 16 frames. Speed 1 gives 17 ticks, speed 4 gives 5 ticks,
         * and speed 0.25 gives 68 ticks.
         */
        private static int splashLifetime() {
            return Math.max(4, Mth.ceil(17.0F / splashSpeed()));
        }
    }

    private static final class LeafGustParticle extends ImportedParticle {
        private static final float APPEAR_TICKS = 7.0F;
        private static final float DISAPPEAR_TICKS = 24.0F;

        private final RandomSource leafRandom;
        private final float baseSize;
        private final float phase;
        private final float speedPhase;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final float speed;
        private final float speedVariance;
        private final float straightness;
        private final float endDispersion;
        private final float endSideDrift;
        private final float endVerticalDrift;
        private boolean countedLeafActive = true;
        private float spinMomentum;
        private float spinFlutter;

        LeafGustParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, RandomSource random) {
            // Only the horizontal spawn speed is used, for direction and strength; the particle
            // itself starts still and gets its velocity below.
            super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites, leafSize(random) * 0.92F, 48 + random.nextInt(5));
            // Counted up here and down only in remove(), which must stay paired with this.
            activeLeafCount++;
            ACTIVE_LATE_LEAVES.add(this);
            this.leafRandom = random;
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.baseSize = this.quadSize;
            this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.speedPhase = random.nextFloat() * (float) (Math.PI * 2.0D);

            // A near-zero direction falls back to +X so the division is never by zero.
            float length = (float) Math.sqrt(xSpeed * xSpeed + zSpeed * zSpeed);
            if (length > 0.0001F) {
                this.directionX = (float) xSpeed / length;
                this.directionZ = (float) zSpeed / length;
            } else {
                this.directionX = 1.0F;
                this.directionZ = 0.0F;
            }
            // The side axis is the direction rotated 90 degrees in the XZ plane, and it is used
            // for end dispersion.
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // With a config, the speed is the larger of the spawn speed and the configured burst
            // speed, capped at 18.
            this.speed = config == null ? Math.max(1.0F, length) : Mth.clamp(Math.max(length, (float) config.leafGustBurstSpeed), 0.0F, 18.0F);
            this.speedVariance = 0.86F + random.nextFloat() * 0.30F;
            this.straightness = config == null ? 0.94F : Mth.clamp((float) config.leafGustBurstStraightness, 0.0F, 1.0F);
            this.endDispersion = config == null ? 0.0F : Mth.clamp((float) config.leafGustBurstEndDispersion, 0.0F, 3.0F);
            this.endSideDrift = randomSignedMagnitude(random);
            this.endVerticalDrift = randomSignedMagnitude(random);

            // Straightness 1 means no random offset. At the start, the curve is about 0.42, so
            // speed 1 gives roughly 0.016 blocks per tick.
            double burstSpeed = 0.038D * this.speed * this.speedVariance * gustSpeedCurve(0.0F);
            float turbulence = 1.0F - this.straightness;
            this.xd = this.directionX * burstSpeed + randomCentered(random, 0.035F * turbulence);
            this.yd = randomCentered(random, 0.020F * turbulence) - 0.002F * turbulence;
            this.zd = this.directionZ * burstSpeed + randomCentered(random, 0.035F * turbulence);

            this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.oRoll = this.roll;
            this.spinMomentum = (0.16F + random.nextFloat() * 0.52F) * (random.nextBoolean() ? 1.0F : -1.0F);
            this.spinFlutter = (0.025F + random.nextFloat() * 0.085F) * (random.nextBoolean() ? 1.0F : -1.0F);
            // The vertical speed argument carries a packed color rather than a speed, so it is
            // rounded back to an int before decoding.
            this.applyColor((int) Math.round(ySpeed));
            this.setAlpha(1.0F);
        }

        @Override
        public void tick() {
            if (!super.tickAge()) {
                return;
            }

            float lifeProgress = Mth.clamp((float) this.age / (float) this.lifetime, 0.0F, 1.0F);
            double burstSpeed = 0.038D * this.speed * this.speedVariance * gustSpeedCurve(lifeProgress);
            double turbulence = 1.0F - this.straightness;
            double flutter = 0.004D * turbulence;
            double flutterX = Math.sin(this.age * 0.25F + this.phase) * flutter;
            double flutterZ = Math.cos(this.age * 0.22F + this.phase) * flutter;
            // Steers the velocity toward the gust direction. The pull ranges from 0.16 (loose) to
            // 0.44 (straight) of the gap per tick.
            double directionPull = 0.16D + this.straightness * 0.28D;
            this.xd += (this.directionX * burstSpeed - this.xd) * directionPull + flutterX;
            this.zd += (this.directionZ * burstSpeed - this.zd) * directionPull + flutterZ;
            double verticalFlutter = Math.sin(this.age * 0.16F + this.phase) * 0.0018D * turbulence;
            double targetFall = -0.045D * turbulence - 0.003D * this.straightness;
            this.yd = Math.max(targetFall, this.yd - 0.0009D * turbulence + verticalFlutter);
            // Very straight gusts have their vertical speed damped toward level flight.
            if (this.straightness > 0.72F) {
                this.yd += (0.0D - this.yd) * (this.straightness - 0.72F) * 0.28D;
            }
            this.applyEndDispersion(lifeProgress);

            double nextX = this.x + this.xd;
            double nextY = this.y + this.yd;
            double nextZ = this.z + this.zd;

            // While blocked, the position is not advanced. After 8 ticks, hitting a block always
            // removes the leaf. Before that, a 1-in-3 roll removes it, and otherwise it slows and
            // bounces back weakly.
            if (this.isBlocked(nextX, nextY, nextZ)) {
                if (this.age > 8 || this.leafRandom.nextInt(3) == 0) {
                    this.remove();
                    return;
                }
                this.xd *= 0.45D;
                this.zd *= 0.45D;
                this.yd *= -0.10D;
            } else {
                this.setPos(nextX, nextY, nextZ);
            }

            this.roll += this.spinMomentum + Mth.sin(this.age * 0.17F + this.phase) * this.spinFlutter;
            // Spin decays by 1.5% per tick but keeps its sign and never drops below 0.045 in
            // magnitude.
            this.spinMomentum *= 0.985F;
            if (Math.abs(this.spinMomentum) < 0.045F) {
                this.spinMomentum = Math.copySign(0.045F, this.spinMomentum);
            }
            this.setAlpha(1.0F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return LEAF_DEPTH_LAYER;
        }

        @Override
        public void extract(QuadParticleRenderState quadParticleRenderState, Camera camera, float partialTick) {
            if (!renderingLeavesLate) {
                return;
            }

            float originalQuadSize = this.quadSize;
            float lifecycleScale = this.lifecycleScale(partialTick);
            float directionalWidth = 0.38F + lifecycleScale * 0.62F;
            // quadSize briefly holds the encoded size and squish value for the render pass, then
            // is restored so ticking still sees the plain size.
            this.quadSize = WindParticleSquishEncoding.encode(this.baseSize * lifecycleScale, directionalWidth);
            super.extract(quadParticleRenderState, camera, partialTick);
            this.quadSize = originalQuadSize;
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }

        @Override
        public void remove() {
            // This guard makes a second remove() skip the decrement, so activeLeafCount drops only
            // once per leaf.
            if (this.countedLeafActive) {
                this.countedLeafActive = false;
                activeLeafCount = Math.max(0, activeLeafCount - 1);
                ACTIVE_LATE_LEAVES.remove(this);
            }
            super.remove();
        }

        /**
         * Ramps up over the first 38% of life and slows from 58% to 92%. At mid-life, the value is
         * about 1.2. The result stays within 0.34 to 1.22.
         */
        private float gustSpeedCurve(float lifeProgress) {
            float clamped = Mth.clamp(lifeProgress, 0.0F, 1.0F);
            float acceleration = easeInOut(clamped / 0.38F);
            float deceleration = easeInOut((clamped - 0.58F) / 0.34F);
            float burst = acceleration * (1.0F - deceleration);
            float wobble = Mth.sin(clamped * 9.0F + this.speedPhase) * 0.03F * (0.45F + burst * 0.55F);
            float baseSpeed = 0.42F + burst * 0.78F - deceleration * 0.06F + wobble;
            return Mth.clamp(baseSpeed, 0.34F, 1.22F);
        }

        /**
         * Only the sideways part of the velocity and the vertical speed are changed, never the
         * forward part. The effect starts at 28% of life and is full from 90%.
         */
        private void applyEndDispersion(float lifeProgress) {
            if (this.endDispersion <= 0.0F) {
                return;
            }
            float lifeRamp = easeInOut((lifeProgress - 0.28F) / 0.62F);
            if (lifeRamp <= 0.0F) {
                return;
            }
            double amount = this.endDispersion * lifeRamp;
            double currentSideSpeed = this.xd * this.sideX + this.zd * this.sideZ;
            double targetSideSpeed = (this.endSideDrift * 0.046D + Mth.sin(this.age * 0.19F + this.phase) * 0.018D) * amount;
            double targetVerticalSpeed = (this.endVerticalDrift * 0.056D + Mth.cos(this.age * 0.15F + this.phase) * 0.020D) * amount;
            double sideLerp = Mth.clamp(0.18D + amount * 0.07D, 0.18D, 0.46D);
            double verticalLerp = Mth.clamp(0.20D + amount * 0.08D, 0.20D, 0.50D);

            double sideCorrection = (targetSideSpeed - currentSideSpeed) * sideLerp;
            this.xd += this.sideX * sideCorrection;
            this.zd += this.sideZ * sideCorrection;
            this.yd += (targetVerticalSpeed - this.yd) * verticalLerp;
        }

        private float randomSignedMagnitude(RandomSource random) {
            return (0.35F + random.nextFloat() * 0.65F) * (random.nextBoolean() ? 1.0F : -1.0F);
        }

        /**
         * Grows in over 7 ticks and shrinks over the last 24 ticks. The 0.001 floor keeps the
         * scale from reaching zero.
         */
        private float lifecycleScale(float partialTick) {
            return Math.max(0.001F, this.appearScale(partialTick) * this.disappearScale(partialTick));
        }

        private float appearScale(float partialTick) {
            float lifeRamp = Mth.clamp(((float) this.age + partialTick) / APPEAR_TICKS, 0.0F, 1.0F);
            return easeInOut(lifeRamp);
        }

        private float disappearScale(float partialTick) {
            float remaining = (float) this.lifetime - ((float) this.age + partialTick);
            if (remaining >= DISAPPEAR_TICKS) {
                return 1.0F;
            }
            float lifeRamp = Mth.clamp(remaining / DISAPPEAR_TICKS, 0.0F, 1.0F);
            return easeInOut(lifeRamp);
        }

        private float easeInOut(float value) {
            float clamped = Mth.clamp(value, 0.0F, 1.0F);
            return clamped * clamped * (3.0F - 2.0F * clamped);
        }

        /**
         * Unlike the falling leaf, there is no explicit-color bit here. Black and white always
         * turn into the default green.
         */
        private void applyColor(int color) {
            int rgb = color & 0x00FFFFFF;
            if (rgb == 0 || rgb == 0x00FFFFFF) {
                rgb = 0x58AD45;
            }
            float red = ((rgb >> 16) & 0xFF) / 255.0F;
            float green = ((rgb >> 8) & 0xFF) / 255.0F;
            float blue = (rgb & 0xFF) / 255.0F;
            this.setColor(red, green, blue);
        }

        /**
         * Leaves never block, so gusts pass through canopies. Any fluid blocks, including water.
         */
        private boolean isBlocked(double x, double y, double z) {
            BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
            if (state.is(BlockTags.LEAVES)) {
                return false;
            }
            return !state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced());
        }
    }

    /**
     * The setting is scaled by 0.24 and clamped to 0.26 to 2.25, then varied by a factor of 0.82
     * to 1.28. The default of 5.5 gives 1.32, which becomes 1.08 to 1.69.
     */
    private static float lightRayThickness(RandomSource random) {
        ExperimentalConfig initialConfig = ExperimentalConfigManager.fastConfig();
        float setting = initialConfig == null ? 5.5F : (float) initialConfig.worldAmbienceLightRaySize;
        float thin = Mth.clamp(setting * 0.24F, 0.26F, 2.25F);
        return thin * (0.82F + random.nextFloat() * 0.46F);
    }

}
