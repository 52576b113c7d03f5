package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WorldAmbienceParticle {
    private static final float[] LENS_FLARE_ASPECTS = {4.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.25F, 0.25F};
    private static final float[] LENS_FLARE_ALPHA_MULTIPLIERS = {0.48F, 0.34F, 0.30F, 0.24F, 0.20F, 0.36F, 0.22F};
    private static int activeDistantLightRayCount;
    private static final List<ImportedParticle> ACTIVE_LATE_LIGHT_RAYS = new ArrayList<>();
    private static boolean renderingLightRaysLate;

    private static final class DistantLightRayParticle extends ImportedParticle {
        private static final float TEXTURE_ASPECT = 5.53125F;
        private final float alphaVariation;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        private final float[] fieldOffsetX;
        private final float[] fieldOffsetY;
        private final float[] fieldOffsetZ;
        private final float[] fieldSizeScale;
        private final float[] fieldAlphaScale;
        private final float[] fieldPhase;
        private boolean countedDistant = true;

        DistantLightRayParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, distantLightRaySize(), distantLightRayLifetimeTicks(), false);
            // Every instance is counted and listed here; remove() is the only place that undoes
            // both.
            activeDistantLightRayCount++;
            ACTIVE_LATE_LIGHT_RAYS.add(this);
            Vector3f direction = new Vector3f((float) xd, (float) yd, (float) zd);
            // A near-zero direction cannot be normalized, so a fixed downward-slanted direction is
            // used instead.
            if (direction.lengthSquared() < 0.00001F) {
                direction.set(1.0F, -0.25F, 0.0F);
            }
            direction.normalize();
            this.directionX = direction.x;
            this.directionY = direction.y;
            this.directionZ = direction.z;
            this.alphaVariation = 0.78F + random.nextFloat() * 0.32F;

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Without a config this falls back to 8 layers, a spread of 72 and a size variation of
            // 0.35.
            int fieldLayers = config == null ? 8 : Mth.clamp(config.worldAmbienceDistantLightRayFieldLayers, 1, 16);
            float fieldSpread = config == null ? 72.0F : (float) Mth.clamp(config.worldAmbienceDistantLightRayFieldSpread, 0.0, 256.0);
            float sizeVariation = config == null ? 0.35F : (float) Mth.clamp(config.worldAmbienceDistantLightRaySizeVariation, 0.0, 1.0);
            this.fieldOffsetX = new float[fieldLayers];
            this.fieldOffsetY = new float[fieldLayers];
            this.fieldOffsetZ = new float[fieldLayers];
            this.fieldSizeScale = new float[fieldLayers];
            this.fieldAlphaScale = new float[fieldLayers];
            this.fieldPhase = new float[fieldLayers];
            for (int i = 0; i < fieldLayers; i++) {
                // The square root of a uniform value spreads offsets evenly over the disc's area.
                // Layer 0 stays at the particle's own position.
                float radius = i == 0 ? 0.0F : Mth.sqrt(random.nextFloat()) * fieldSpread;
                float angle = random.nextFloat() * (float) Math.PI * 2.0F;
                this.fieldOffsetX[i] = Mth.cos(angle) * radius;
                this.fieldOffsetZ[i] = Mth.sin(angle) * radius;
                this.fieldOffsetY[i] = i == 0 ? 0.0F : randomCentered(random, fieldSpread * 0.20F);
                this.fieldSizeScale[i] = Mth.clamp(1.0F + randomCentered(random, 1.0F) * sizeVariation, 0.25F, 2.0F);
                this.fieldAlphaScale[i] = 0.72F + random.nextFloat() * 0.38F;
                this.fieldPhase[i] = random.nextFloat() * (float) Math.PI * 2.0F;
            }
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            this.roll = 0.0F;
            this.oRoll = 0.0F;
            setColor(1.0F, 0.88F, 0.58F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return WorldAmbienceParticle.LIGHT_RAY_LAYER;
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft == null ? null : minecraft.player;
            // The ray is dropped, not faded, when any toggle is off, when it rains or thunders, or
            // once the player's eyes are within 2 blocks of the ray's height or above it.
            if (config == null
                    || !config.enabled
                    || !config.worldAmbienceImportEnabled
                    || !config.worldAmbienceLightRaysEnabled
                    || !config.worldAmbienceDistantLightRaysEnabled
                    || player == null
                    || level.getRainLevel(1.0F) > 0.0F
                    || level.getThunderLevel(1.0F) > 0.0F
                    || player.getEyeY() >= y - 2.0) {
                remove();
                return;
            }

            double minDistance = Mth.clamp(config.worldAmbienceDistantLightRayMinDistance, 32.0, 768.0);
            // maxDistance is never below minDistance, so the distance band cannot invert.
            double maxDistance = Math.max(minDistance, Mth.clamp(config.worldAmbienceDistantLightRayMaxDistance, 32.0, 768.0));
            double dx = x - player.getX();
            double dz = z - player.getZ();
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            // Rays are kept in a band wider than the min/max range so they can fade at both edges.
            // For example, min 64 gives nearWidth 16, so rays closer than 40 are removed. Max 256
            // gives farWidth 51.2, so rays beyond 332.8 are removed.
            double nearWidth = Math.max(16.0, minDistance * 0.25);
            double farWidth = Math.max(24.0, maxDistance * 0.20);
            if (horizontalDistance < Math.max(1.0, minDistance - nearWidth * 1.5)
                    || horizontalDistance > maxDistance + farWidth * 1.5) {
                remove();
                return;
            }

            float nearFade = smooth((float) ((horizontalDistance - minDistance) / nearWidth));
            float farFade = smooth((float) ((maxDistance - horizontalDistance) / farWidth));
            float heightFade = smooth((float) ((y - player.getEyeY()) / 32.0));
            // Sky light two blocks above the player is scaled from 0..15 to 0..1, so rays fade out
            // when the player is under cover.
            float skyVisibility = Mth.clamp(level.getBrightness(LightLayer.SKY, player.blockPosition().above(2)) / 15.0F, 0.0F, 1.0F);
            // Seconds become ticks at 20 per second, clamped to 1..200 ticks.
            float fadeTicks = (float) Mth.clamp(config.worldAmbienceDistantLightRayFadeSeconds * 20.0, 1.0, 200.0);
            float opacity = (float) Mth.clamp(config.worldAmbienceDistantLightRayOpacity, 0.0, 2.0);
            float intensity = (float) Mth.clamp(config.worldAmbienceImportIntensity, 0.0, 2.0);
            setAlpha(Mth.clamp(opacity * intensity * alphaVariation * lifetimeFade(fadeTicks) * nearFade * farFade * heightFade * skyVisibility, 0.0F, 1.0F));
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            // Draws nothing unless the late light-ray pass has set this flag, so these rays appear
            // only in that pass.
            if (!WorldAmbienceParticle.renderingLightRaysLate) {
                return;
            }

            float baseQuadSize = quadSize;
            float baseAlpha = alpha;
            // Dividing by the square root of the layer count keeps stacked layers from adding up
            // too bright: 8 layers give about 0.354 each, 16 give 0.25.
            float opacityNormalization = 1.0F / Mth.sqrt(Math.max(1, fieldOffsetX.length));
            double baseWorldX = Mth.lerp(partialTick, xo, x);
            double baseWorldY = Mth.lerp(partialTick, yo, y);
            double baseWorldZ = Mth.lerp(partialTick, zo, z);
            Vec3 cameraPos = camera.position();
            for (int i = 0; i < fieldOffsetX.length; i++) {
                double renderWorldX = baseWorldX + fieldOffsetX[i];
                double renderWorldY = baseWorldY + fieldOffsetY[i];
                double renderWorldZ = baseWorldZ + fieldOffsetZ[i];
                float renderX = (float) (renderWorldX - cameraPos.x());
                float renderY = (float) (renderWorldY - cameraPos.y());
                float renderZ = (float) (renderWorldZ - cameraPos.z());
                // Each layer pulses between 0.76 and 1.00, with its own phase so the layers do not
                // flicker together.
                float layerPulse = 0.88F + 0.12F * Mth.sin((age + partialTick) * 0.07F + fieldPhase[i]);
                setAlpha(Mth.clamp(baseAlpha * fieldAlphaScale[i] * layerPulse * opacityNormalization, 0.0F, 1.0F));
                quadSize = WindParticleSquishEncoding.encode(baseQuadSize * fieldSizeScale[i], TEXTURE_ASPECT);
                extractRotatedQuad(renderState, distantRayRotation(cameraPos, renderWorldX, renderWorldY, renderWorldZ), renderX, renderY, renderZ, partialTick);
            }
            // quadSize and alpha were overwritten per layer above; restoring them keeps the state
            // that tick() computes intact.
            quadSize = baseQuadSize;
            setAlpha(baseAlpha);
        }

        @Override
        public void remove() {
            // The flag makes removal idempotent, so the shared count and list are undone only once
            // even if remove() runs again.
            if (countedDistant) {
                countedDistant = false;
                activeDistantLightRayCount = Math.max(0, activeDistantLightRayCount - 1);
                ACTIVE_LATE_LIGHT_RAYS.remove(this);
            }
            super.remove();
        }

        /**
         * Builds a rotation that keeps the quad's long side on the ray direction and turns its
         * face about that axis toward the camera.
         */
        private Quaternionf distantRayRotation(Vec3 cameraPos, double renderX, double renderY, double renderZ) {
            Vector3f axis = new Vector3f(directionX, directionY, directionZ).normalize();
            Vector3f toCamera = new Vector3f((float) (cameraPos.x() - renderX), (float) (cameraPos.y() - renderY), (float) (cameraPos.z() - renderZ));
            if (toCamera.lengthSquared() < 0.00001F) {
                toCamera.set(0.0F, 0.0F, 1.0F);
            } else {
                toCamera.normalize();
            }

            // This removes the part of toCamera along the axis, leaving the direction toward the
            // camera in the plane across the ray.
            Vector3f normal = new Vector3f(toCamera).sub(new Vector3f(axis).mul(toCamera.dot(axis)));
            // When the camera looks straight along the axis, a world axis not close to the ray is
            // projected instead.
            if (normal.lengthSquared() < 0.00001F) {
                Vector3f fallback = Math.abs(axis.y) < 0.92F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
                normal.set(fallback).sub(new Vector3f(axis).mul(fallback.dot(axis)));
            }
            normal.normalize();
            // The normal is flipped if needed so the quad's face points toward the camera.
            if (normal.dot(toCamera) < 0.0F) {
                normal.negate();
            }

            // This completes the basis. The matrix columns are axis, thickness and normal.
            Vector3f thickness = new Vector3f(normal).cross(axis).normalize();
            return new Matrix3f(axis, thickness, normal).getNormalizedRotation(new Quaternionf());
        }

    }

    private static final class LensFlareParticle extends ImportedParticle {
        private final int piece;
        private final float baseAlpha;
        private final float aspect;

        LensFlareParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            // xd selects both the flare piece and its size, yd is the visibility and zd feeds the
            // roll. The piece index must be 0..6 to fit both lookup tables.
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, lensFlareSize(xd), 3);
            this.piece = lensFlarePiece(xd);
            this.aspect = LENS_FLARE_ASPECTS[piece];

            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            float intensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            float strength = config == null ? 0.35F : (float) config.worldAmbienceLensFlareStrength;
            float visibility = Mth.clamp((float) yd, 0.0F, 1.0F);
            // The alpha is scaled by the per-piece multiplier and divided by 3, then capped at
            // 0.35 below.
            this.baseAlpha = 0.72F * intensity * strength * visibility * LENS_FLARE_ALPHA_MULTIPLIERS[piece] / 3.0F;
            this.roll = lensFlareRoll(piece, zd);
            this.oRoll = roll;
            setSprite(this.sprites.get(piece, 7));
            // Pieces 5 and 6, the narrow 0.25-aspect ones, get a paler tint.
            if (piece >= 5) {
                setColor(1.0F, 0.86F, 0.46F);
            } else {
                setColor(1.0F, 0.78F, 0.36F);
            }
            setAlpha(Mth.clamp(baseAlpha, 0.0F, 0.35F));
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }
            setAlpha(Mth.clamp(baseAlpha, 0.0F, 0.35F));
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return WorldAmbienceParticle.LENS_FLARE_LAYER;
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            extractWithAspect(renderState, camera, partialTick, aspect);
        }
    }

    private static final class WindGustParticle extends ImportedParticle {
        private final float baseAlpha;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        private final float movementSpeed;
        private final float aspect;

        WindGustParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            // The lifetime is 30 to 40 ticks, since nextInt(11) yields 0..10.
            super(level, x, y, z, xd, yd, zd, sprites, windSize(random, xd, yd, zd), 30 + random.nextInt(11));
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            float velocityLength = velocityLength(xd, yd, zd);
            boolean leafBurstWind = isLeafGustWind(velocityLength);
            // Leaf-burst gusts take their strength from the burst density, clamped to 0.25..1.35.
            // For example, density 2 gives 0.45 + 0.44 = 0.89.
            float intensity = config == null ? 1.0F : leafBurstWind
                    ? Mth.clamp(0.45F + (float) config.leafGustBurstDensity * 0.22F, 0.25F, 1.35F)
                    : (float) config.worldAmbienceWindIntensity;
            // The random factor ranges over 0.65..1.15. Leaf-burst gusts start fainter.
            this.baseAlpha = (leafBurstWind ? 0.20F : 0.32F) * intensity * (0.65F + random.nextFloat() * 0.50F);
            // A zero velocity falls back to +X so the direction is always a unit vector.
            if (velocityLength > 0.0001F) {
                this.directionX = (float) xd / velocityLength;
                this.directionY = (float) yd / velocityLength;
                this.directionZ = (float) zd / velocityLength;
            } else {
                this.directionX = 1.0F;
                this.directionY = 0.0F;
                this.directionZ = 0.0F;
            }
            this.movementSpeed = windMovementSpeed(config, velocityLength);
            this.aspect = windAspect(quadSize, random);
            this.roll = 0.0F;
            this.oRoll = roll;
            setSprite(this.sprites.get(0, 36));
            setColor(0.82F, 0.90F, 1.00F);
        }

        @Override
        public void tick() {
            if (!tickAge()) {
                return;
            }
            // Velocity is rebuilt each tick from the fixed direction and speed, so the gust moves
            // in a straight line at constant speed.
            xd = directionX * movementSpeed;
            yd = directionY * movementSpeed;
            zd = directionZ * movementSpeed;
            setPos(x + xd, y + yd, z + zd);
            roll = 0.0F;
            // The sprite steps through 36 frames by age and wraps around.
            setSprite(sprites.get(Math.floorMod(age, 36), 36));
            setAlpha(Mth.clamp(baseAlpha * lifetimeFade(8.0F), 0.0F, 0.65F));
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            float oldQuadSize = quadSize;
            // The aspect is packed into quadSize only for this draw, then put back so that later
            // ticks see the plain size.
            quadSize = WindParticleSquishEncoding.encode(oldQuadSize, aspect);
            extractRotatedQuad(renderState, camera, windDirectionRotation(), partialTick);
            quadSize = oldQuadSize;
        }

        private Quaternionf windDirectionRotation() {
            Vector3f xAxis = new Vector3f(directionX, directionY, directionZ);
            if (xAxis.lengthSquared() < 0.0001F) {
                xAxis.set(1.0F, 0.0F, 0.0F);
            } else {
                xAxis.normalize();
            }

            // The helper up axis is world Y, unless the gust is nearly vertical, in which case
            // world Z is used.
            Vector3f yAxis = Math.abs(xAxis.y) > 0.96F ? new Vector3f(0.0F, 0.0F, 1.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
            yAxis.sub(new Vector3f(xAxis).mul(yAxis.dot(xAxis)));
            if (yAxis.lengthSquared() < 0.0001F) {
                // If the projection still vanishes, Z minus its part along the direction is used
                // as the up axis.
                yAxis.set(0.0F, 0.0F, 1.0F).sub(new Vector3f(xAxis).mul(xAxis.z));
            }
            yAxis.normalize();
            Vector3f zAxis = new Vector3f(xAxis).cross(yAxis).normalize();
            return new Matrix3f(xAxis, yAxis, zAxis).getNormalizedRotation(new Quaternionf());
        }
    }

}
