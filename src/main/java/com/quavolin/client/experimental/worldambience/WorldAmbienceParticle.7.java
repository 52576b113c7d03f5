package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.shinepack.ShinePackManager;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/**
 * Counters and the bird list are static, so they are shared by every particle instance.
 */
public final class WorldAmbienceParticle {
    private static int activeWaterPollenCount;
    private static int activeBirdCount;
    private static final List<BirdParticle> ACTIVE_BIRDS = new ArrayList<>();

    private static final class WaterPollenParticle extends ImportedParticle {
        private static final float WATER_FLOAT_OFFSET = 0.03F;
        private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
        private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.02F;
        private static final float SUPPORT_PROBE_DEPTH = 0.08F;
        private final float baseAlpha;
        private final float baseSize;
        private final float directionX;
        private final float directionZ;
        private final float sideX;
        private final float sideZ;
        private final float phase;
        private final int fadeTicks;
        private double surfaceY;
        private float swimFade = 1.0F;
        private boolean disturbedBySwim;
        private boolean countedWaterPollen = true;

        WaterPollenParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY,
                double velocityZ, SpriteSet sprites, RandomSource random) {
            // Velocity goes to the base class as zero; the given velocity only sets the drift
            // direction below.
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, pollenSize(level, x, y, z, random), waterPollenLifetime(), false);
            // Paired with the single guarded decrement in remove(), so the static count tracks
            // live water pollen.
            activeWaterPollenCount++;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            ExperimentalConfig.WorldAmbiencePollenProfile profile = pollenProfile(config, level, x, y, z);
            float intensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            this.baseAlpha = (float) profile.waterAlpha
                    * intensity
                    * (0.72F + random.nextFloat() * 0.28F);
            this.baseSize = quadSize;
            this.fadeTicks = waterPollenFadeTicks();
            this.surfaceY = y;
            // Horizontal velocity is normalized, so (3, 4) gives direction (0.6, 0.8). A near-zero
            // vector falls back to a random heading to avoid dividing by zero.
            float directionLength = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
            if (directionLength > 0.0001F) {
                this.directionX = (float) velocityX / directionLength;
                this.directionZ = (float) velocityZ / directionLength;
            } else {
                float angle = random.nextFloat() * 6.2831855F;
                this.directionX = Mth.cos(angle);
                this.directionZ = Mth.sin(angle);
            }
            // Side vector is the direction turned 90 degrees in the XZ plane: (0.6, 0.8) gives
            // (-0.8, 0.6).
            this.sideX = -this.directionZ;
            this.sideZ = this.directionX;
            this.phase = random.nextFloat() * 6.2831855F;
            this.xd = this.directionX * 0.0015F + randomCentered(random, 0.0012F);
            this.zd = this.directionZ * 0.0015F + randomCentered(random, 0.0012F);
            this.roll = random.nextFloat() * 6.2831855F;
            this.oRoll = this.roll;
            setSprite(this.sprites.first());
            setColor(1.0F, 1.0F, 1.0F);
        }

        @Override
        public void remove() {
            // The flag makes remove() idempotent for the counter: a second call skips the
            // decrement, and Math.max keeps the shared count from going negative.
            if (countedWaterPollen) {
                countedWaterPollen = false;
                activeWaterPollenCount = Math.max(0, activeWaterPollenCount - 1);
            }
            super.remove();
        }

        @Override
        public void tick() {
            if (!tickAge()) return;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.enabled || !config.worldAmbiencePollenEnabled) {
                remove();
                return;
            }
            ExperimentalConfig.WorldAmbiencePollenProfile profile = pollenProfile(config, this.level, x, surfaceY, z);
            if (!profile.enabled || profile.waterDensity <= 0.0 || profile.waterAlpha <= 0.0) {
                remove();
                return;
            }
            // Drift is clamped to 0..0.08 whatever the config holds.
            double drift = Mth.clamp(config.worldAmbienceWaterPollenDrift, 0.0, 0.08);
            double lateral = Mth.sin(age * 0.075F + phase) * drift;
            // Forward speed stays between 0.07 and 0.43 of drift, so the particle never reverses
            // along its heading.
            double forward = drift * (0.25 + 0.18 * Mth.cos(age * 0.051F + phase));
            // Velocity eases 6% per tick toward the wandering target instead of jumping to it.
            xd += (directionX * forward + sideX * lateral - xd) * 0.06;
            zd += (directionZ * forward + sideZ * lateral - zd) * 0.06;
            applyWindWave(config, drift);
            xd *= 0.992;
            zd *= 0.992;
            double nextX = x + xd;
            double nextZ = z + zd;
            Surface surface = waterSurfaceBelow(nextX, surfaceY + 0.08, nextZ);
            if (surface == null || !surface.water()) {
                remove();
                return;
            }
            // Surface height is followed at 18% per tick, so steps in fluid height do not snap the
            // particle.
            surfaceY += (surface.y() - surfaceY) * 0.18;
            double bob = Mth.clamp(config.worldAmbienceWaterPollenBob, 0.0, 0.08);
            // bobWave stays in 0..1, so the particle sits between the surface and bob above it,
            // never below.
            double bobWave = (Math.sin(age * 0.12F + phase) + 1.0) * 0.5;
            setPos(nextX, surfaceY + bobWave * bob, nextZ);
            this.roll += Mth.sin(age * 0.09F + phase) * 0.004F;
            tickSwimFade();
            // tickSwimFade may have removed the particle; size and alpha are not updated after
            // that.
            if (!isAlive()) return;
            this.quadSize = baseSize;
            setAlpha(Mth.clamp(baseAlpha * easedLifetimeFade(fadeTicks) * swimFade, 0.0F, 1.0F));
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return ALPHA_LAYER;
        }

        @Override
        public void extract(
                QuadParticleRenderState renderState,
                Camera camera,
                float partialTick
        ) {
            Quaternionf render = new Quaternionf().rotationX(1.5707964F);
            render.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
            Vec3 cameraPos = camera.position();
            double renderWorldX = Mth.lerp(partialTick, this.xo, this.x);
            double renderWorldY = Mth.lerp(partialTick, this.yo, this.y);
            double renderWorldZ = Mth.lerp(partialTick, this.zo, this.z);
            float renderX = (float) (renderWorldX - cameraPos.x());
            float renderY = (float) (renderWorldY - cameraPos.y());
            float renderZ = (float) (renderWorldZ - cameraPos.z());
            extractRotatedQuad(renderState, render, renderX, renderY, renderZ, partialTick);
            // Subtracting the float offset recovers the fluid surface. The underside quad is drawn
            // only when the camera is more than the margin below it.
            double waterSurfaceY = this.surfaceY - WATER_FLOAT_OFFSET;
            // Seen from below the water, draw a second quad just under the surface
            if (cameraPos.y() < waterSurfaceY - WATER_UNDERSIDE_CAMERA_MARGIN) {
                float undersideY = (float) (waterSurfaceY
                        - WATER_UNDERSIDE_RENDER_DEPTH
                        - cameraPos.y());
                extractRotatedQuad(renderState, new Quaternionf(render), renderX, undersideY, renderZ, partialTick);
            }
        }

        @Override
        public int getLightCoords(float partialTick) {
            // Light comes from just above the surface height, not the bobbing y.
            return LightCoordsUtil.getLightCoords(
                    level,
                    BlockPos.containing(x, surfaceY + 0.1, z)
            );
        }

        private void applyWindWave(ExperimentalConfig config, double drift) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, x, surfaceY, z);
            if (wave == null) return;
            // Wind push has a floor of 0.0015 times strength, so waves move pollen even with zero
            // drift.
            double push = Math.max(0.0015, drift * 0.30) * wave.strength();
            xd += wave.directionX() * push;
            zd += wave.directionZ() * push;
            roll = (float) (roll + wave.strength() * 0.01F);
        }

        private void tickSwimFade() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            for (InteractiveContactBody body : InteractiveContactBody.activeBodies(player, ExperimentalConfigManager.fastConfig())) {
                if (!body.isWaterInteraction()) continue;
                double dx = x - body.x();
                double dz = z - body.z();
                double speed = body.horizontalSpeed();
                // Radius grows with speed, but the speed term is capped at 0.55. Speed 0.1 gives
                // 0.55 + 0.35 = 0.9, and any speed from about 0.157 up gives 1.1, before the body
                // multiplier.
                double radius = (0.55 + Math.min(0.55, speed * 3.5)) * body.radiusMultiplier();
                double contactDistance = Math.abs(body.y() - surfaceY);
                double eyeDistance = Math.abs(player.getEyeY() - surfaceY);
                // Boats and mobs count only on body contact within 1.35 blocks; other bodies also
                // count when the local player's eye is within 1.55 blocks of the surface.
                boolean verticalHit = body.isBoat() || body.isMob() ? contactDistance <= 1.35 : contactDistance <= 1.25 || eyeDistance <= 1.55;
                if (dx * dx + dz * dz <= radius * radius && verticalHit) {
                    // Once set, the flag stays set, so the fade keeps running even after the body
                    // moves away.
                    disturbedBySwim = true;
                    break;
                }
            }
            if (!disturbedBySwim) return;
            // At 0.11 per tick, full opacity reaches the removal threshold in about nine ticks.
            swimFade = Math.max(0.0F, swimFade - 0.11F);
            if (swimFade <= 0.01F) {
                remove();
            }
        }

        private Surface waterSurfaceBelow(double x, double y, double z) {
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            // Scans from just above the probe height down past the support depth. For y = 64.5
            // this checks blocks 64 and 63. Only source water counts, so drifting onto flowing
            // water or off the water removes the particle.
            int startY = Mth.floor(y + 0.18);
            int endY = Mth.floor(y - SUPPORT_PROBE_DEPTH) - 1;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
            for (int supportY = startY; supportY >= endY; supportY--) {
                mutable.set(blockX, supportY, blockZ);
                BlockState support = this.level.getBlockState(mutable);
                if (support.getFluidState().is(FluidTags.WATER) && support.getFluidState().isSource()) {
                    // Surface height is the block bottom plus the fluid height, raised by the
                    // float offset.
                    return new Surface(mutable.getY() + support.getFluidState().getHeight(this.level, mutable) + WATER_FLOAT_OFFSET, true);
                }
            }
            return null;
        }

        private record Surface(double y, boolean water) {
        }

        private float easedLifetimeFade(float fadeTicks) {
            // The floor of one tick keeps the divisions below from dividing by zero.
            float fade = Math.max(1.0F, fadeTicks);
            return easeInOut(age / fade) * easeInOut((lifetime - age) / fade);
        }

        /**
         * Smoothstep 3x² - 2x³ on the clamped input. 0.5 maps to 0.5 and 0.25 maps to about 0.156.
         */
        private float easeInOut(float value) {
            float clamped = Mth.clamp(value, 0.0F, 1.0F);
            return clamped * clamped * (3.0F - 2.0F * clamped);
        }

        private static int waterPollenLifetime() {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            double seconds = config == null ? 16.0 : Mth.clamp(config.worldAmbienceWaterPollenFloatSeconds, 1.0, 120.0);
            // Float time plus the fade ticks. The default 16 seconds gives 320 + 32 = 352 ticks.
            // Seconds are clamped to 1..120.
            return Math.max(1, Mth.floor(seconds * 20.0)) + waterPollenFadeTicks();
        }

        private static int waterPollenFadeTicks() {
            return 32;
        }
    }

    private static final class BirdParticle extends ImportedParticle {
        private static final int FLYING = 0;
        private static final int LANDING = 1;
        private static final int PERCHED = 2;
        private static final int CHECKING = 3;
        private static final int SPOOKED = 4;
        private static final int LANDING_APPROACH = 0;
        private static final int LANDING_FLARE = 1;
        private static final float TAKEOFF_BLEND_STEP = 0.125F;
        private static final float TOUCHDOWN_BLEND_STEP = 0.16666667F;
        private static final float SIZE_BLEND_STEP = 0.18F;
        private static final float APPEAR_FADE_TICKS = 18.0F;
        private static final float LIFETIME_FADE_TICKS = 24.0F;
        private static final double DISTANCE_FADE_BLOCKS = 24.0;
        private static final double CEILING_PROBE_HEIGHT = 0.82;
        private static final double CEILING_CLEARANCE_HEIGHT = 1.35;
        private static final double SIDE_ESCAPE_TARGET_DISTANCE = 12.0;
        private final RandomSource birdRandom;
        private final float baseSize;
        private final float phase;
        private final float wanderX;
        private final float wanderZ;
        private final int flapOffset;
        private final int birdFamily;
        private final ShinePackManager.BirdSpecies birdSpecies;
        private final BirdHingedWingRenderer.Visual hingedVisual;
        private float groundedSize;
        private float previousVisualSize;
        private float visualSize;
        private float previousVisibilityAlpha;
        private float visibilityAlpha;
        private float hingedFlapRateScale;
        private float hingedFlapRateStartScale;
        private float hingedFlapRateTargetScale;
        private int hingedFlapRateTransitionTick;
        private int hingedFlapRateTransitionTicks;
        private int state = FLYING;
        private int stateTicks;
        private int nextDecisionTicks;
        private int reactionCooldownTicks;
        private int nextCallTicks;
        private int flyAwaySoundCooldownTicks;
        private boolean countedBirdActive = true;
        private boolean facingRight;
        private double targetX;
        private double targetY;
        private double targetZ;
        private double facingX = 1.0;
        private double facingZ = 0.0;
        private BlockPos perchPos;
        private int landingPhase = LANDING_APPROACH;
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

        BirdParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, int birdFamily, ShinePackManager.BirdSpecies birdSpecies, RandomSource random) {
            super(
                    level,
                    x,
                    y,
                    z,
                    velocityX,
                    velocityY,
                    velocityZ,
                    ShinePackManager.sprites(),
                    birdSize(level, x, y, z) * (float) birdSpecies.sizeMultiplier(),
                    6000,
                    false
            );
            // Every constructed bird is counted and added to the shared list.
            activeBirdCount++;
            ACTIVE_BIRDS.add(this);
            this.birdRandom = random;
            this.birdFamily = birdFamily;
            this.birdSpecies = birdSpecies;
            // NONE leaves hingedVisual null, which marks a bird without hinged wings.
            this.hingedVisual = switch (birdSpecies.hingedStyle()) {
                case NONE -> null;
                case BROWN -> BirdHingedWingRenderer.create(false);
                case BLACK -> BirdHingedWingRenderer.create(true);
            };
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.baseSize = quadSize;
            this.groundedSize = baseSize;
            this.visualSize = baseSize;
            this.previousVisualSize = visualSize;
            this.phase = random.nextFloat() * 6.2831855F;
            this.flapOffset = random.nextInt(48);
            this.flapCycle = random.nextFloat();
            this.hingedGlideCooldownTicks = random.nextInt(40);
            float angle = random.nextFloat() * 6.2831855F;
            this.wanderX = Mth.cos(angle);
            this.wanderZ = Mth.sin(angle);
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            this.hingedFlapRateScale = nextHingedFlapRateScale(config);
            this.hingedFlapRateStartScale = this.hingedFlapRateScale;
            scheduleHingedFlapRateTransition(config);
            this.nextCallTicks = BirdCallSoundController.nextIntervalTicks(config, random);
            setFacingFromVector(velocityX, velocityZ);
            // A bird with a perch below starts perched 60% of the time; otherwise it starts
            // cruising.
            if (hasPerchBelow() && random.nextFloat() < 0.60F) {
                setPerched(this.x, this.y, this.z);
            } else {
                chooseCruiseTarget(config, false);
                // Start speed lies between the minimum and the minimum plus 40% of the speed
                // range. The range is floored at 0.01.
                double speed = birdMinSpeed(config) + random.nextDouble() * Math.max(0.01, birdMaxSpeed(config) - birdMinSpeed(config)) * 0.40;
                setVelocityTowardTarget(speed);
            }
            // Blend starts at its target, so a bird does not animate a takeoff or touchdown at
            // spawn.
            this.airborneBlend = isGroundedState() ? 0.0F : 1.0F;
            this.previousAirborneBlend = this.airborneBlend;
            this.visualDirectionX = (float) facingX;
            this.visualDirectionZ = (float) facingZ;
            this.previousVisualDirectionX = visualDirectionX;
            this.previousVisualDirectionZ = visualDirectionZ;
            updateBirdSprite();
            setColor(1.0F, 1.0F, 1.0F);
            // Starts invisible; birdVisibilityAlpha fades it in over the appear ticks.
            setAlpha(0.0F);
            syncHingedVisual();
        }

        @Override
        public void tick() {
            if (!tickAge()) return;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.enabled || !config.worldAmbienceBirdsEnabled) {
                remove();
                return;
            }
            // Previous values are copied before any update, so rendering can interpolate between
            // last tick and this tick.
            this.previousVisualSize = visualSize;
            this.previousVisibilityAlpha = visibilityAlpha;
            this.previousAirborneBlend = airborneBlend;
            this.previousVisualDirectionX = visualDirectionX;
            this.previousVisualDirectionZ = visualDirectionZ;
            this.previousVisualBank = visualBank;
            this.previousVisualPitch = visualPitch;
            this.previousWingAngle = wingAngle;
            this.stateTicks++;
            this.nextDecisionTicks--;
            if (reactionCooldownTicks > 0) {
                reactionCooldownTicks--;
            }
            if (flyAwaySoundCooldownTicks > 0) {
                flyAwaySoundCooldownTicks--;
            }
            if (isTooFarFromCamera()) {
                remove();
                return;
            }
            // Captured before the state handlers run, so a bird that was grounded, landing or near
            // a surface at the start of this tick can still trigger the fly-away sound after it
            // switches to flight.
            boolean wasGroundedForFlyAway = isGroundedState() || state == LANDING || isNearFlyAwaySurface();
            if (state == PERCHED || state == CHECKING) {
                tickPerched();
            } else if (state == SPOOKED) {
                tickSpooked();
            } else if (state == LANDING) {
                tickLanding();
            } else {
                tickFlying();
            }
            tickAirborneBlend();
            tickVisualSize();
            this.visibilityAlpha = birdVisibilityAlpha(config);
            tickHingedVisual(config);
            syncHingedVisual();
            maybePlayFlyAwayFromTransition(config, wasGroundedForFlyAway);
            tickBirdCall(config);
            this.quadSize = visualSize;
            setAlpha(visibilityAlpha);
        }

        private void tickAirborneBlend() {
            // Takeoff reaches full blend in 8 ticks and touchdown in 6.
            float target = isGroundedState() ? 0.0F : 1.0F;
            if (airborneBlend < target) {
                airborneBlend = Math.min(target, airborneBlend + TAKEOFF_BLEND_STEP);
            } else if (airborneBlend > target) {
                airborneBlend = Math.max(target, airborneBlend - TOUCHDOWN_BLEND_STEP);
            }
        }

        private void tickVisualSize() {
            float target = isGroundedState() ? groundedSize : baseSize;
            // Eases 18% of the gap each tick and snaps once within 0.001, so the size settles
            // exactly on its target.
            this.visualSize += (target - visualSize) * SIZE_BLEND_STEP;
            if (Math.abs(target - visualSize) < 0.001F) {
                this.visualSize = target;
            }
        }

        /**
         * Alpha is appear fade times end-of-life fade times distance fade. Without a camera, the
         * distance fade is skipped.
         */
        private float birdVisibilityAlpha(ExperimentalConfig config) {
            float appear = smooth(age / APPEAR_FADE_TICKS);
            float lifetime = smooth((this.lifetime - age) / LIFETIME_FADE_TICKS);
            Vec3 camera = cameraPosition();
            if (camera == null) return appear * lifetime;
            double despawnDistance = birdDespawnDistance(config);
            // Distance fade covers the last 24 blocks before despawn distance. For a despawn
            // distance of 64, fading starts at 40. A despawn distance under 24 starts the fade at
            // zero, and the divisor is kept at least 1.
            double fadeStart = Math.max(0.0, despawnDistance - DISTANCE_FADE_BLOCKS);
            double distance = Math.sqrt(camera.distanceToSqr(x, y, z));
            float distanceFade = distance <= fadeStart
                    ? 1.0F
                    : smooth((float) ((despawnDistance - distance) / Math.max(1.0, despawnDistance - fadeStart)));
            return Mth.clamp(appear * lifetime * distanceFade, 0.0F, 1.0F);
        }

    }
}
