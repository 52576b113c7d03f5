package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WorldAmbienceParticle {
    private static int activeGooseCount;
    private static final List<GooseParticle> ACTIVE_GEESE = new ArrayList<>();

    private static final class ButterflyParticle extends ImportedParticle {
        private final float phase;
        private final float speed;
        private final float wander;
        private final float flapSpeed;
        private final float hingedFlapRateScale;
        private final int butterflyFamily;
        private final ButterflyHingedWingRenderer.Visual hingedVisual;
        private double targetX;
        private double targetY;
        private double targetZ;
        private float flightX = 1.0F;
        private float flightY;
        private float flightZ;
        private float headingX = 1.0F;
        private float headingZ;
        private float pitch;
        private float oPitch;
        private float flapCycle;
        private float wingAngle;
        private float previousWingAngle;
        private float wingVelocity;
        private float visualBank;
        private float previousVisualBank;

        private void setVelocityFromDirection(Vec3 direction) {
            // A near-zero direction falls back to the current horizontal heading.
            Vec3 normalized = direction.lengthSqr() < 0.0001D
                    ? new Vec3(this.headingX, 0.0D, this.headingZ)
                    : direction.normalize();
            this.xd = normalized.x * this.speed;
            this.yd = normalized.y * this.speed;
            this.zd = normalized.z * this.speed;
        }

        private void updateFlightVector() {
            float length = (float) Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
            // When nearly stopped, the last flight direction is kept instead of normalizing a zero
            // vector.
            if (length > 0.0001F) {
                this.flightX = (float) this.xd / length;
                this.flightY = (float) this.yd / length;
                this.flightZ = (float) this.zd / length;
            }

            // The heading eases towards the horizontal velocity so turns stay smooth.
            float horizontalLength = (float) Math.sqrt(this.xd * this.xd + this.zd * this.zd);
            if (horizontalLength > 0.0001F) {
                float targetX = (float) this.xd / horizontalLength;
                float targetZ = (float) this.zd / horizontalLength;
                // The heading closes 22% of the gap to the velocity direction on each call, then
                // is normalized again.
                this.headingX += (targetX - this.headingX) * 0.22F;
                this.headingZ += (targetZ - this.headingZ) * 0.22F;
                float headingLength = (float) Math.sqrt(this.headingX * this.headingX + this.headingZ * this.headingZ);
                if (headingLength > 0.0001F) {
                    this.headingX /= headingLength;
                    this.headingZ /= headingLength;
                }
            }
        }

        private void updatePitch() {
            float horizontal = (float) Math.sqrt(this.flightX * this.flightX + this.flightZ * this.flightZ);
            // atan2 gives radians; the limits keep the pitch between about -30° and 64°, and the
            // max() stops a division by zero when flight is vertical.
            float targetPitch = Mth.clamp(
                    (float) Math.atan2(this.flightY, Math.max(0.0001F, horizontal)),
                    -0.52F,
                    1.12F
            );
            // The pitch moves 32% of the way to its target on each call.
            this.pitch += (targetPitch - this.pitch) * 0.32F;
        }

        private Quaternionf butterflyPlaneRotation(
                float partialTick,
                Vec3 cameraPos,
                double renderWorldX,
                double renderWorldY,
                double renderWorldZ
        ) {
            Vector3f forward = new Vector3f(this.headingX, 0.0F, this.headingZ);
            if (forward.lengthSquared() < 0.0001F) {
                forward.set(1.0F, 0.0F, 0.0F);
            } else {
                forward.normalize();
            }
            // The wing axis is forward turned 90° in the horizontal plane.
            Vector3f wing = new Vector3f(-forward.z, 0.0F, forward.x).normalize();
            Vector3f normal = new Vector3f(0.0F, 1.0F, 0.0F);

            float renderPitch = Mth.lerp(partialTick, this.oPitch, this.pitch);
            float pitchCos = Mth.cos(renderPitch);
            float pitchSin = Mth.sin(renderPitch);
            // Forward and normal are rotated together about the wing axis by the interpolated
            // pitch.
            Vector3f pitchedForward = new Vector3f(forward).mul(pitchCos)
                    .add(new Vector3f(normal).mul(pitchSin))
                    .normalize();
            Vector3f pitchedNormal = new Vector3f(normal).mul(pitchCos)
                    .sub(new Vector3f(forward).mul(pitchSin))
                    .normalize();
            forward = pitchedForward;
            normal = pitchedNormal;

            // Bank wobble peaks at 0.08, scaled by wander clamped to 0..1.
            float bank = Mth.sin(this.age * 0.13F + this.phase) * 0.08F * Mth.clamp(this.wander, 0.0F, 1.0F);
            normal.add(new Vector3f(wing).mul(bank)).normalize();

            // Tilt the wing plane partly towards the camera when it already faces it.
            Vector3f cameraFacingNormal = new Vector3f(
                    (float) (cameraPos.x() - renderWorldX),
                    (float) (cameraPos.y() - renderWorldY),
                    (float) (cameraPos.z() - renderWorldZ)
            );
            if (cameraFacingNormal.lengthSquared() > 0.0001F) {
                cameraFacingNormal.normalize();
                // Only the part of the camera direction perpendicular to flight is kept, so the
                // tilt turns the wing plane about its forward axis and never changes its heading.
                cameraFacingNormal.sub(new Vector3f(forward).mul(cameraFacingNormal.dot(forward)));
                // The tilt applies only when the camera is already on the normal's side, so the
                // plane never flips to show its back.
                if (cameraFacingNormal.lengthSquared() > 0.0001F && cameraFacingNormal.dot(normal) > 0.0F) {
                    normal.lerp(cameraFacingNormal.normalize(), 0.3F).normalize();
                }
            }

            // Banking and the camera tilt bend the normal off square with forward, so the basis is
            // rebuilt by two cross products to keep it orthonormal.
            wing = new Vector3f(forward).cross(normal).normalize();
            normal = new Vector3f(wing).cross(forward).normalize();
            // The matrix columns are wing, forward and normal, so the quad's local X runs along
            // the wings, Y along the flight direction and Z out of the wing plane.
            return new Matrix3f(wing, forward, normal).getNormalizedRotation(new Quaternionf());
        }

        private double distanceToTargetSqr() {
            double dx = this.targetX - this.x;
            double dy = this.targetY - this.y;
            double dz = this.targetZ - this.z;
            return dx * dx + dy * dy + dz * dz;
        }

        private boolean isBlocked(double x, double y, double z) {
            BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
            // Any fluid blocks; a solid block blocks only when it cannot be replaced, so
            // replaceable plants let the butterfly through.
            return !state.getFluidState().isEmpty() || !state.isAir() && !state.canBeReplaced();
        }

        private float lifecycleScale() {
            float fadeIn = smooth(this.age / 8.0F);
            float fadeOut = smooth((this.lifetime - this.age) / 18.0F);
            // Scale rises over 8 ticks and falls over the last 18; the 0.001 floor keeps the quad
            // from vanishing to zero size.
            return Math.max(0.001F, Math.min(fadeIn, fadeOut));
        }

        private float easedLifetimeFade(float fadeInTicks, float fadeOutTicks) {
            // A floor of 1 tick guards against division by zero for tiny fade lengths.
            float fadeIn = smooth(this.age / Math.max(1.0F, fadeInTicks));
            float fadeOut = smooth((this.lifetime - this.age) / Math.max(1.0F, fadeOutTicks));
            return fadeIn * fadeOut;
        }

        private int flapFrame() {
            // Four-step cycle 0, 1, 2, 1 over the three sprite frames.
            int cycle = Math.floorMod((int) Math.floor((this.age + this.phase * 2.0F) * this.flapSpeed / 3.0F), 4);
            return cycle == 3 ? 1 : cycle;
        }

        private void setSpriteFrame(int frame) {
            int clampedFrame = Mth.clamp(frame, 0, 2);
            int atlasFrame = this.butterflyFamily * 3 + clampedFrame;
            // SpriteSet.get takes an age against a maximum, so 14 makes atlas index 14 pick the
            // last sprite; the clamp keeps the index within 0..14, five families of three frames.
            this.setSprite(this.sprites.get(Mth.clamp(atlasFrame, 0, 14), 14));
        }

        private float butterflySquishXScale(ExperimentalConfig config, float partialTick) {
            float amplitude = butterflySquishAmplitude(config);
            float frequency = butterflySquishFrequency(config);
            // With a near-zero amplitude or frequency, the scale stays at 1.
            if (!(amplitude <= 0.001F) && !(frequency <= 0.001F)) {
                // The age is turned into seconds times frequency, and the phase is normalized by
                // 2π to an offset of 0..1 cycle.
                float cycle = (this.age + partialTick) / 20.0F * frequency + this.phase / 6.2831855F;
                float progress = cycle - (float) Math.floor(cycle);
                float triangle = progress < 0.5F ? progress * 2.0F : (1.0F - progress) * 2.0F;
                float eased = smooth(triangle);
                // The eased triangle is mapped to 1 ± amplitude; amplitude 0.2 sweeps the X scale
                // between 0.8 and 1.2.
                return Mth.clamp(1.0F + (eased * 2.0F - 1.0F) * amplitude, 0.05F, 16.0F);
            }
            return 1.0F;
        }

        private void tickHingedWings(ExperimentalConfig config) {
            float rate = (float) butterflyHingedFlapSpeed(config) * this.hingedFlapRateScale;
            // The rate is in cycles per second at 20 ticks per second; 4.2 at scale 1 adds 0.21
            // cycle per tick.
            this.flapCycle += rate / 20.0F;
            // Keep only the fractional part once the cycle grows large, to preserve float precision.
            if (this.flapCycle > 4096.0F) {
                this.flapCycle -= (float) Math.floor(this.flapCycle);
            }
            float target = this.hingedWingTarget(config);
            float smoothness = (float) butterflyHingedSmoothness(config);
            // Smoothness 0 gives response 0.46 and damping 0.5, a stiff wing; smoothness 1 gives
            // 0.2 and 0.72, a softer, laggier wing.
            float response = Mth.lerp(smoothness, 0.46F, 0.2F);
            float damping = Mth.lerp(smoothness, 0.5F, 0.72F);
            // This is a damped spring, so the wing trails and can overshoot the target instead of
            // jumping to it.
            this.wingVelocity += (target - this.wingAngle) * response;
            this.wingVelocity *= damping;
            this.wingAngle += this.wingVelocity;
        }

        private float hingedWingTarget(ExperimentalConfig config) {
            float progress = this.flapCycle - (float) Math.floor(this.flapCycle);
            float raised = (float) butterflyHingedUpstrokeDegrees(config);
            float lowered = (float) -butterflyHingedDownstrokeDegrees(config);
            // Downstroke takes the first 38% of the cycle, upstroke the rest.
            if (progress < 0.38F) {
                // Example: progress 0.19 is halfway through the downstroke, giving smooth(0.5)
                // between raised and lowered.
                return Mth.lerp(smooth(progress / 0.38F), raised, lowered);
            }
            return Mth.lerp(smooth((progress - 0.38F) / 0.62F), lowered, raised);
        }

        private boolean usesHingedWings(ExperimentalConfig config) {
            // A missing config turns hinged wings off.
            return config != null
                    && config.enabled
                    && config.worldAmbienceButterfliesEnabled
                    && config.worldAmbienceButterflyHingedWings;
        }

        private void syncHingedVisual() {
            this.hingedVisual.update(
                    this.xo,
                    this.yo,
                    this.zo,
                    this.x,
                    this.y,
                    this.z,
                    this.headingX,
                    this.headingZ,
                    this.quadSize,
                    this.alpha,
                    this.oPitch,
                    this.pitch,
                    this.previousVisualBank,
                    this.visualBank,
                    this.previousWingAngle,
                    this.wingAngle
            );
        }

        private static double butterflyHingedFlapSpeed(ExperimentalConfig config) {
            // A missing config falls back to defaults; otherwise values are clamped to safe
            // ranges.
            return config == null ? 4.2D : Mth.clamp(config.worldAmbienceButterflyHingedFlapSpeed, 0.5D, 9.0D);
        }

        private static double butterflyHingedUpstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 75.0D : Mth.clamp(config.worldAmbienceButterflyHingedUpstrokeDegrees, 5.0D, 120.0D);
        }

        private static double butterflyHingedDownstrokeDegrees(ExperimentalConfig config) {
            return config == null ? 75.0D : Mth.clamp(config.worldAmbienceButterflyHingedDownstrokeDegrees, 5.0D, 120.0D);
        }

        private static double butterflyHingedSmoothness(ExperimentalConfig config) {
            return config == null ? 0.25D : Mth.clamp(config.worldAmbienceButterflyHingedSmoothness, 0.0D, 1.0D);
        }
    }

    private static final class GooseParticle extends ImportedParticle {
        private final float baseAlpha;
        private final float baseSize;
        private final float phase;
        private final float speed;
        private final float flapSpeed;
        private final float fadeTicks;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final int animationOffsetTicks;
        private final GooseHingedWingRenderer.Visual hingedVisual;
        private boolean countedGooseActive = true;
        private float previousVisualRoll;
        private float previousWingAngle;
        private float wingAngle;
        private float wingVelocity;
        private double pathX;
        private double pathY;
        private double pathZ;

        GooseParticle(
                ClientLevel level,
                double x,
                double y,
                double z,
                double directionX,
                double yRotationDegrees,
                double directionZ,
                SpriteSet sprites,
                RandomSource random
        ) {
            super(level, x, y, z, directionX, 0.0D, directionZ, sprites, gooseSize(random), gooseLifetime(), false);
            // Each goose registers itself when built, and remove() is the only place that
            // unregisters it.
            activeGooseCount++;
            ACTIVE_GEESE.add(this);
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            this.baseAlpha = 0.88F + random.nextFloat() * 0.10F;
            this.baseSize = this.quadSize * (1.55F + random.nextFloat() * 0.18F);
            this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.speed = gooseSpeed(config);
            this.flapSpeed = gooseFlapSpeed(config) * (0.88F + random.nextFloat() * 0.24F);
            this.fadeTicks = gooseFadeTicks(config);
            // This offsets each bird's flap cycle by |yRotationDegrees| * 31 ticks plus a random
            // 0..30 ticks.
            this.animationOffsetTicks = Math.max(0, Mth.floor(Math.abs(yRotationDegrees) * 31.0D)) + random.nextInt(31);

            // A horizontal direction of zero picks a random heading, so a goose always moves.
            float horizontalLength = (float) Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (horizontalLength > 0.0001F) {
                this.directionX = (float) directionX / horizontalLength;
                this.directionZ = (float) directionZ / horizontalLength;
            } else {
                float angle = random.nextFloat() * (float) (Math.PI * 2.0D);
                this.directionX = Mth.cos(angle);
                this.directionZ = Mth.sin(angle);
            }
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            this.pathX = x;
            this.pathY = y;
            this.pathZ = z;

            this.xd = this.directionX * this.speed;
            this.yd = 0.0D;
            this.zd = this.directionZ * this.speed;
            this.quadSize = this.baseSize;
            this.setColor(1.0F, 1.0F, 1.0F);
            // Starting the spring at its target keeps the wing from swinging in from zero on the
            // first tick.
            this.wingAngle = hingedWingTarget();
            this.previousWingAngle = this.wingAngle;
            this.hingedVisual = GooseHingedWingRenderer.create();
            // This gives the visual a valid state before the first tick.
            this.syncHingedVisual();
        }

        @Override
        public void tick() {
            if (!this.tickAge()) {
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Geese are removed as soon as the config is missing or the flock feature is off.
            if (config == null || !config.enabled || !config.worldAmbienceGooseFlocksEnabled) {
                this.remove();
                return;
            }

            // The straight path advances on its own, and the sway and bob are added on top of it,
            // so the waves never build up drift.
            this.pathX += this.directionX * this.speed;
            this.pathZ += this.directionZ * this.speed;
            this.xd = this.directionX * this.speed;
            this.zd = this.directionZ * this.speed;
            float sideWave = Mth.sin(this.age * 0.035F + this.phase)
                    * (0.10F + this.baseSize * 0.055F)
                    + Mth.sin(this.age * 0.010F + this.phase * 1.7F)
                    * (0.06F + this.baseSize * 0.035F);
            float verticalBob = Mth.sin(this.age * 0.043F + this.phase) * (0.10F + this.baseSize * 0.035F)
                    + Mth.sin(this.age * 0.017F + this.phase * 1.3F) * 0.08F;
            // The old roll is saved first so the visual can interpolate between ticks.
            this.previousVisualRoll = this.roll;
            this.roll = Mth.sin(this.age * 0.030F + this.phase) * 0.04F;
            this.setPos(
                    this.pathX + this.sideX * sideWave,
                    this.pathY + verticalBob,
                    this.pathZ + this.sideZ * sideWave
            );
            this.quadSize = this.baseSize;
            this.setAlpha(Mth.clamp(this.baseAlpha * this.lifecycleFade(), 0.0F, 1.0F));
            this.tickHingedWings();
            this.syncHingedVisual();
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return BIRD_LAYER;
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        }

        @Override
        public void remove() {
            // remove() can run more than once; the flag makes the count and list bookkeeping
            // happen once per goose.
            this.hingedVisual.remove();
            if (this.countedGooseActive) {
                this.countedGooseActive = false;
                // The floor at zero keeps the shared count from going negative.
                activeGooseCount = Math.max(0, activeGooseCount - 1);
                ACTIVE_GEESE.remove(this);
            }
            super.remove();
        }

        private float lifecycleFade() {
            float in = smooth(this.age / Math.max(1.0F, this.fadeTicks));
            // Both ends of the fade use fadeTicks, floored at 1 to avoid dividing by zero.
            float out = smooth((this.lifetime - this.age) / Math.max(1.0F, this.fadeTicks));
            return in * out;
        }

        private void tickHingedWings() {
            this.previousWingAngle = this.wingAngle;
            final float target = this.hingedWingTarget();
            final float response = 0.28F;
            final float damping = 0.68F;
            this.wingVelocity += (target - this.wingAngle) * response;
            this.wingVelocity *= damping;
            this.wingAngle += this.wingVelocity;
        }

        private float hingedWingTarget() {
            // One flap cycle takes 16 / flapSpeed ticks; flapSpeed 1 gives 16 ticks per flap.
            final float cycle = (this.age + this.animationOffsetTicks) * this.flapSpeed / 16.0F;
            final float phase = cycle - (float) Math.floor(cycle);
            final float range = 48.0F;
            // The four quarters run -48, 0, 48, 0, -48, so the target stays continuous where the
            // phase wraps from 1 back to 0.
            if (phase < 0.25F) {
                return Mth.lerp(smooth(phase * 4.0F), -range, 0.0F);
            }
            if (phase < 0.50F) {
                return Mth.lerp(smooth((phase - 0.25F) * 4.0F), 0.0F, range);
            }
            if (phase < 0.75F) {
                return Mth.lerp(smooth((phase - 0.50F) * 4.0F), range, 0.0F);
            }
            return Mth.lerp(smooth((phase - 0.75F) * 4.0F), 0.0F, -range);
        }

        private void syncHingedVisual() {
            this.hingedVisual.update(
                    this.xo,
                    this.yo,
                    this.zo,
                    this.x,
                    this.y,
                    this.z,
                    this.directionX,
                    this.directionZ,
                    this.quadSize,
                    this.alpha,
                    this.previousVisualRoll,
                    this.roll,
                    this.previousWingAngle,
                    this.wingAngle
            );
        }
    }

    private static final class PollenParticle extends ImportedParticle {
        private static final float APPEAR_FRACTION = 0.22F;
        private static final float DISAPPEAR_FRACTION = 0.34F;

        private final float baseAlpha;
        private final float baseSize;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final float movementSpeed;
        private final float randomness;
        private final float verticalDrift;
        private final float phase;

        PollenParticle(
                ClientLevel level,
                double x,
                double y,
                double z,
                double xa,
                double ya,
                double za,
                SpriteSet sprites,
                RandomSource random
        ) {
            // Lifetime is 62 to 119 ticks.
            super(
                    level,
                    x,
                    y,
                    z,
                    xa,
                    0.0D,
                    za,
                    sprites,
                    pollenSize(level, x, y, z, random),
                    62 + random.nextInt(58)
            );
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            ExperimentalConfig.WorldAmbiencePollenProfile audioProfile = pollenProfile(config, level, x, y, z);
            float importIntensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            this.baseAlpha = (float) audioProfile.alpha * importIntensity * (0.72F + random.nextFloat() * 0.28F);
            this.baseSize = this.quadSize;

            float horizontalLength = (float) Math.sqrt(xa * xa + za * za);
            if (horizontalLength > 0.0001F) {
                this.directionX = (float) xa / horizontalLength;
                this.directionZ = (float) za / horizontalLength;
            } else {
                this.directionX = 1.0F;
                this.directionZ = 0.0F;
            }
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            // Example: a horizontal length of 1 gives 0.006 + 0.02 = 0.026 per tick; lengths above
            // 20 are capped.
            this.movementSpeed = 0.006F + Mth.clamp(horizontalLength, 0.0F, 20.0F) * 0.020F;
            // The ya argument is read as a randomness of 0..2, not as vertical speed, which is why
            // 0 is passed to the superclass.
            this.randomness = Mth.clamp((float) ya, 0.0F, 2.0F);
            this.verticalDrift = randomCentered(random, Mth.clamp((float) audioProfile.heightSpread, 0.0F, 32.0F)) * 0.0035F;
            this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
            this.xd = this.directionX * this.movementSpeed + this.sideX * randomCentered(random, 0.0028F * this.randomness);
            this.yd = this.verticalDrift * 0.5F + randomCentered(random, 0.0022F * this.randomness);
            this.zd = this.directionZ * this.movementSpeed + this.sideZ * randomCentered(random, 0.0028F * this.randomness);
            this.setSprite(this.sprites.first());
            this.setColor(1.0F, 1.0F, 1.0F);
        }

        @Override
        public void tick() {
            if (!this.tickAge()) {
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            ExperimentalConfig.WorldAmbiencePollenProfile audioProfile = pollenProfile(config, this.level, this.x, this.y, this.z);
            float pollenFlow = (float) WorldAmbienceEffectsSpawner.currentPollenFlow(audioProfile);
            // The flow factor is sampled every tick, so the target speed follows the current
            // pollen flow.
            float speed = this.movementSpeed * pollenFlow;
            float motionStrength = Mth.clamp(this.randomness / 2.0F, 0.0F, 1.0F);
            float lateralWave = Mth.sin(this.age * 0.08F + this.phase) * 0.0014F * this.randomness;
            float verticalWave = this.verticalDrift + Mth.cos(this.age * 0.07F + this.phase) * 0.0011F * this.randomness;
            // Response runs from 0.34 at randomness 0 to 0.18 at randomness 2, so more random
            // pollen steers toward its path more slowly.
            float velocityResponse = 0.18F + (1.0F - motionStrength) * 0.16F;
            this.xd += (this.directionX * speed - this.xd) * velocityResponse + this.sideX * lateralWave;
            this.zd += (this.directionZ * speed - this.zd) * velocityResponse + this.sideZ * lateralWave;
            this.yd += (verticalWave - this.yd) * 0.12F;
            this.applyWindWave(config, motionStrength);
            this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
            this.quadSize = this.baseSize * this.pollenLifecycleScale();
            // Alpha fades over a fixed 18 ticks at each end, while size follows fractions of the
            // lifetime.
            this.setAlpha(Mth.clamp(this.baseAlpha * this.easedLifetimeFade(18.0F), 0.0F, 1.0F));
        }

        private void applyWindWave(ExperimentalConfig config, float motionStrength) {
            if (config == null || !config.interactiveWindWaveAirPollenEnabled) {
                return;
            }

            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return;
            }

            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
            if (wave == null) {
                return;
            }

            // The wind push is proportional to the particle's own base speed and the wave
            // strength.
            double strength = this.movementSpeed * (0.48D + motionStrength * 0.18D) * wave.strength();
            this.xd += wave.directionX() * strength;
            this.zd += wave.directionZ() * strength;
            this.yd += randomCentered(this.random, (float) (strength * 0.10D));
        }

        private float pollenLifecycleScale() {
            return Math.max(0.001F, this.pollenAppearScale() * this.pollenDisappearScale());
        }

        private float pollenAppearScale() {
            // The grow-in spans the first 22% of the lifetime; a lifetime of 100 gives 22 ticks.
            float progress = Mth.clamp(this.age / (this.lifetime * APPEAR_FRACTION), 0.0F, 1.0F);
            return easeInOut(progress);
        }

        private float pollenDisappearScale() {
            // The shrink-out spans the last 34% of the lifetime.
            float progress = Mth.clamp((this.lifetime - this.age) / (this.lifetime * DISAPPEAR_FRACTION), 0.0F, 1.0F);
            return easeInOut(progress);
        }

        private float easedLifetimeFade(float fadeTicks) {
            float fade = Math.max(1.0F, fadeTicks);
            float fadeIn = easeInOut(this.age / fade);
            float fadeOut = easeInOut((this.lifetime - this.age) / fade);
            return fadeIn * fadeOut;
        }

        private float easeInOut(float value) {
            float clamped = Mth.clamp(value, 0.0F, 1.0F);
            // This is smoothstep, 3t² − 2t³, which is flat at 0 and 1.
            return clamped * clamped * (3.0F - 2.0F * clamped);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return ALPHA_LAYER;
        }

        @Override
        public int getLightCoords(float partialTick) {
            return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
        }
    }

}
