package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds the static state for world ambience particles that are drawn in their own pass after
 * clouds, not in the normal particle pass. It keeps one list, one vertex buffer, one gating flag
 * and one log-once flag per kind.
 */
public final class WorldAmbienceParticle {
    private static int activeCount;
    private static int activeLightRayCount;
    /**
     * Only particles in these lists reach a late pass. A light ray adds itself on construction and
     * drops out in remove().
     */
    private static final List<BirdParticle> ACTIVE_BIRDS = new ArrayList<>();
    private static final List<ButterflyParticle> ACTIVE_LATE_BUTTERFLIES = new ArrayList<>();
    private static final List<ImportedParticle> ACTIVE_LATE_LEAVES = new ArrayList<>();
    private static final List<ImportedParticle> ACTIVE_LATE_LIGHT_RAYS = new ArrayList<>();
    private static final LateParticleBuffer BIRD_BUFFER = new LateParticleBuffer("world ambience birds");
    private static final LateParticleBuffer BUTTERFLY_BUFFER = new LateParticleBuffer("world ambience butterflies");
    private static final LateParticleBuffer LEAF_BUFFER = new LateParticleBuffer("world ambience leaves");
    private static final LateParticleBuffer LIGHT_RAY_BUFFER = new LateParticleBuffer("world ambience light rays");
    /**
     * While one of these flags is false, the matching particle's extract emits nothing, so the
     * normal particle pass skips it. The kind is then drawn only by its late pass.
     */
    private static boolean renderingBirdsLate;
    private static boolean renderingButterfliesLate;
    private static boolean renderingLeavesLate;
    private static boolean renderingLightRaysLate;
    /**
     * Each kind logs its first late-render failure only. Later failures skip the frame silently.
     */
    private static boolean loggedBirdLateRenderFailure;
    private static boolean loggedButterflyLateRenderFailure;
    private static boolean loggedLeafLateRenderFailure;
    private static boolean loggedLightRayLateRenderFailure;

    private static void renderBirdsAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_BIRDS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        // Clamped to [0, 1] so interpolation between previous and current position never
        // extrapolates.
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        // The flag is cleared in finally, so an exception from extract cannot leave it set for the
        // normal particle pass.
        renderingBirdsLate = true;
        try {
            for (int i = 0; i < ACTIVE_BIRDS.size(); i++) {
                BirdParticle bird = ACTIVE_BIRDS.get(i);
                if (bird != null && bird.countedBirdActive && bird.isAlive()) {
                    bird.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingBirdsLate = false;
        }

        // A failed draw loses only this frame for this kind. It does not propagate into the
        // caller's frame.
        try {
            renderLateState(renderState, BIRD_BUFFER, target, "shine_late_birds", minecraft);
        } catch (RuntimeException e) {
            if (!loggedBirdLateRenderFailure) {
                loggedBirdLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine bird late render failed; birds are skipped for this frame.", e);
            }
        }
    }

    private static void renderButterfliesAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_LATE_BUTTERFLIES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        renderingButterfliesLate = true;
        try {
            for (int i = 0; i < ACTIVE_LATE_BUTTERFLIES.size(); i++) {
                ButterflyParticle butterfly = ACTIVE_LATE_BUTTERFLIES.get(i);
                if (butterfly != null && butterfly.countedButterflyActive && butterfly.isAlive()) {
                    butterfly.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingButterfliesLate = false;
        }

        try {
            renderLateState(renderState, BUTTERFLY_BUFFER, target, "shine_late_butterflies", minecraft);
        } catch (RuntimeException e) {
            if (!loggedButterflyLateRenderFailure) {
                loggedButterflyLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine butterfly late render failed; butterflies are skipped for this frame.", e);
            }
        }
    }

    private static void renderLeavesAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_LATE_LEAVES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        renderingLeavesLate = true;
        try {
            for (int i = 0; i < ACTIVE_LATE_LEAVES.size(); i++) {
                ImportedParticle leaf = ACTIVE_LATE_LEAVES.get(i);
                if (leaf != null && leaf.isAlive()) {
                    leaf.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingLeavesLate = false;
        }

        try {
            renderLateState(renderState, LEAF_BUFFER, target, "shine_late_leaves", minecraft);
        } catch (RuntimeException e) {
            if (!loggedLeafLateRenderFailure) {
                loggedLeafLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine leaf late render failed; leaves are skipped for this frame.", e);
            }
        }
    }

    private static void renderLightRaysAfterClouds(RenderTarget target) {
        if (target == null || ACTIVE_LATE_LIGHT_RAYS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) {
            return;
        }

        QuadParticleRenderState renderState = new QuadParticleRenderState();
        Camera camera = minecraft.gameRenderer.mainCamera();
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);

        renderingLightRaysLate = true;
        try {
            for (int i = 0; i < ACTIVE_LATE_LIGHT_RAYS.size(); i++) {
                ImportedParticle lightRay = ACTIVE_LATE_LIGHT_RAYS.get(i);
                if (lightRay != null && lightRay.isAlive()) {
                    lightRay.extract(renderState, camera, partialTick);
                }
            }
        } finally {
            renderingLightRaysLate = false;
        }

        try {
            renderLateState(renderState, LIGHT_RAY_BUFFER, target, "shine_late_light_rays", minecraft);
        } catch (RuntimeException e) {
            if (!loggedLightRayLateRenderFailure) {
                loggedLightRayLateRenderFailure = true;
                BloomMod.LOGGER.warn("Shine light ray late render failed; light rays are skipped for this frame.", e);
            }
        }
    }

    /**
     * Uploads the collected quads and draws them into the target. When prepare finds nothing, it
     * returns before any pass is created and before endFrame.
     */
    private static void renderLateState(QuadParticleRenderState renderState, LateParticleBuffer buffer, RenderTarget target, String passName, Minecraft minecraft) {
        if (!buffer.prepare(renderState)) {
            return;
        }

        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // The pass is closed by try-with-resources before the finally block ends the buffer
            // frame.
            try (RenderPass renderPass = createLateRenderPass(encoder, target, passName)) {
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.setUniform(
                    "DynamicTransforms",
                    RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy())
                );
                // The level lightmap is bound as Sampler2 next to each layer's atlas texture.
                renderPass.bindTexture(
                    "Sampler2",
                    minecraft.gameRenderer.levelLightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
                );
                buffer.draw(renderPass, minecraft.getTextureManager());
            }
        } finally {
            // Runs even when opening or drawing the pass throws, so the buffer's frame is closed
            // either way.
            buffer.endFrame();
        }
    }

    /**
     * Depth is attached only when the target uses depth and has a depth view. Otherwise the pass
     * writes color alone.
     */
    private static RenderPass createLateRenderPass(CommandEncoder encoder, RenderTarget target, String name) {
        if (target.useDepth && target.getDepthTextureView() != null) {
            return encoder.createRenderPass(
                () -> name,
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
            );
        }
        return encoder.createRenderPass(() -> name, target.getColorTextureView(), Optional.empty());
    }

    private static final class LateParticleBuffer {
        /**
         * 1048576 = 2^20, the starting size handed to the staging buffer.
         */
        private static final int INITIAL_BUFFER_SIZE = 1048576;

        private final StagedVertexBuffer buffer;
        /**
         * A LinkedHashMap keeps layers in the order renderState.layers() produced them, so draw
         * order is stable across frames.
         */
        private final Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> draws = new LinkedHashMap<>();

        private LateParticleBuffer(String name) {
            this.buffer = new StagedVertexBuffer(() -> "Shine " + name, INITIAL_BUFFER_SIZE);
        }

        private boolean prepare(QuadParticleRenderState renderState) {
            // Previous draws are closed and forgotten before the empty check. Otherwise a frame
            // with nothing to draw could replay stale draws.
            this.buffer.endDraw();
            this.draws.clear();
            if (renderState == null || renderState.isEmpty()) {
                return false;
            }

            for (SingleQuadParticle.Layer layer : renderState.layers()) {
                StagedVertexBuffer.Draw draw = this.buffer.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
                renderState.buildLayer(layer, this.buffer.getVertexBuilder(draw));
                this.draws.put(layer, draw);
            }
            this.buffer.upload();
            return !this.draws.isEmpty();
        }

        private void draw(RenderPass renderPass, TextureManager textureManager) {
            for (Map.Entry<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> entry : this.draws.entrySet()) {
                StagedVertexBuffer.ExecuteInfo executeInfo = this.buffer.getExecuteInfo(entry.getValue());
                // Layers without execute info are skipped rather than failing the whole pass.
                if (executeInfo == null) {
                    continue;
                }

                SingleQuadParticle.Layer layer = entry.getKey();
                AbstractTexture texture = textureManager.getTexture(layer.textureAtlasLocation());
                renderPass.setPipeline(layer.pipeline());
                renderPass.setVertexBuffer(0, executeInfo.vertexBuffer().slice());
                renderPass.setIndexBuffer(executeInfo.indexBuffer(), executeInfo.indexType());
                renderPass.bindTexture("Sampler0", texture.getTextureView(), texture.getSampler());
                renderPass.drawIndexed(executeInfo.indexCount(), 1, executeInfo.firstIndex(), executeInfo.baseVertex(), 0);
            }
        }

        private void endFrame() {
            this.buffer.endFrame();
            this.draws.clear();
        }
    }

    /**
     * Base for imported quads. They have no collision and no velocity damping, a lifetime of at
     * least 1 tick, and alpha starting at 0 so nothing shows before the first tick.
     */
    private abstract static class ImportedParticle extends SingleQuadParticle {
        protected final SpriteSet sprites;
        private boolean countedActive = true;

        ImportedParticle(ClientLevel level, double x, double y, double z,
                         double velocityX, double velocityY, double velocityZ,
                         SpriteSet sprites, float size, int lifetime) {
            this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, size, lifetime, true);
        }

        ImportedParticle(ClientLevel level, double x, double y, double z,
                         double velocityX, double velocityY, double velocityZ,
                         SpriteSet sprites, float size, int lifetime,
                         boolean countAgainstImportCap) {
            super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
            this.sprites = sprites;
            this.hasPhysics = false;
            this.friction = 1.0F;
            this.lifetime = Math.max(1, lifetime);
            this.quadSize = size;
            this.setAlpha(0.0F);

            // Only particles created with countAgainstImportCap add to activeCount.
            this.countedActive = countAgainstImportCap;
            if (this.countedActive) {
                activeCount++;
            }
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return ADDITIVE_LAYER;
        }

        @Override
        public int getLightCoords(float partialTick) {
            // Uses the same light value for every particle, ignoring position and partialTick.
            return 15728880;
        }

        @Override
        public void remove() {
            // The flag makes a repeated remove() decrement the count only once. Math.max keeps the
            // count from going below zero.
            if (this.countedActive) {
                this.countedActive = false;
                activeCount = Math.max(0, activeCount - 1);
            }
            super.remove();
        }

        /**
         * Copies the current state into the previous fields before aging, so interpolation shows
         * no jump. Because of the post-increment, with lifetime 3 the call that sees age 3 removes
         * the particle and returns false.
         */
        protected boolean tickAge() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;

            if (this.age++ >= this.lifetime) {
                this.remove();
                return false;
            }

            return true;
        }

        /**
         * Product of a fade-in and a fade-out. With lifetime 100 and fadeTicks 14, age 7 gives
         * 0.5, age 50 gives 1, and age 93 gives 0.5. fadeTicks below 1 is treated as 1 to avoid
         * dividing by zero.
         */
        protected float lifetimeFade(float fadeTicks) {
            float fade = Math.max(1.0F, fadeTicks);
            float fadeIn = Mth.clamp((float) this.age / fade, 0.0F, 1.0F);
            float fadeOut = Mth.clamp((float) (this.lifetime - this.age) / fade, 0.0F, 1.0F);
            return fadeIn * fadeOut;
        }

        /**
         * The aspect is packed into quadSize only for this extract call. The real size is restored
         * right after.
         */
        protected void extractWithAspect(QuadParticleRenderState renderState, Camera camera, float partialTick, float aspect) {
            float oldQuadSize = this.quadSize;
            this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, aspect);
            super.extract(renderState, camera, partialTick);
            this.quadSize = oldQuadSize;
        }

    }

    /**
     * A light ray is not counted against the import cap. It is tracked by activeLightRayCount and
     * the late light ray list instead.
     */
    private static final class LightRayParticle extends ImportedParticle {
        private static final float LIGHT_RAY_CAMERA_FALLBACK_DISTANCE = 0.015F;
        private static final float LIGHT_RAY_CAMERA_BLEND_DISTANCE = 0.165F;

        private final float baseAlpha;
        private final float phase;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        private final float rayXScale;
        private final float rayYScale;
        private float billboardNormalX;
        private float billboardNormalY;
        private float billboardNormalZ;
        private boolean countedLightRay = true;

        LightRayParticle(ClientLevel level, double x, double y, double z,
                         double velocityX, double velocityY, double velocityZ,
                         SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, velocityX, velocityY, velocityZ, sprites,
                lightRayThickness(random), lightRayLifetimeTicks(), false);
            activeLightRayCount++;
            ACTIVE_LATE_LIGHT_RAYS.add(this);
            // The velocity gives only the ray's direction and half length. Motion is zeroed
            // further down, so the ray stays in place.
            float length = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
            if (length > 0.0001F) {
                this.directionX = (float) velocityX / length;
                this.directionY = (float) velocityY / length;
                this.directionZ = (float) velocityZ / length;
            } else {
                // Near-zero velocity falls back to pointing straight down, with a half length of
                // quadSize * 5.53.
                this.directionX = 0.0F;
                this.directionY = -1.0F;
                this.directionZ = 0.0F;
            }
            Vector3f axis = new Vector3f(this.directionX, this.directionY, this.directionZ).normalize();
            // Close to vertical, the up vector is nearly parallel to the axis, so X is used as the
            // reference. The next step removes the axis component to get a normal perpendicular to
            // the ray.
            Vector3f initialReference = Math.abs(axis.y) < 0.92F
                ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(1.0F, 0.0F, 0.0F);
            Vector3f initialNormal = initialReference
                .sub(new Vector3f(axis).mul(initialReference.dot(axis))).normalize();
            this.billboardNormalX = initialNormal.x;
            this.billboardNormalY = initialNormal.y;
            this.billboardNormalZ = initialNormal.z;
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Stretch values are clamped to [0.25, 8]. With no config, both stretches are 1.
            float xStretch = config == null ? 1.0F : (float) Mth.clamp(config.worldAmbienceLightRayXStretch, 0.25D, 8.0D);
            this.rayYScale = config == null ? 1.0F : (float) Mth.clamp(config.worldAmbienceLightRayYStretch, 0.25D, 8.0D);
            float halfLength = length > 0.0001F ? length : this.quadSize * 5.53F;
            float encodedHalfHeight = Math.max(0.01F, this.quadSize * this.rayYScale);
            // Half length expressed in units of the encoded half height. With length 2, xStretch
            // 1, quadSize 0.1 and rayYScale 1, this gives 2 / 0.1 = 20, within [0.25, 64].
            this.rayXScale = Mth.clamp((halfLength * xStretch) / encodedHalfHeight, 0.25F, 64.0F);
            float intensity = config == null ? 1.0F : (float) config.worldAmbienceImportIntensity;
            // With intensity 1 this gives 0.34 * [0.65, 1.1), about 0.22 to 0.37.
            this.baseAlpha = 0.34F * intensity * (0.65F + random.nextFloat() * 0.45F);
            // A random phase in [0, 2π) keeps the rays from pulsing in step.
            this.phase = random.nextFloat() * 6.2831855F;
            this.roll = 0.0F;
            this.oRoll = this.roll;
            this.xd = 0.0D;
            this.yd = 0.0D;
            this.zd = 0.0D;
            this.setColor(1.0F, 0.88F, 0.58F);
        }

        @Override
        public SingleQuadParticle.Layer getLayer() {
            return LIGHT_RAY_LAYER;
        }

        @Override
        public void tick() {
            if (!this.tickAge()) {
                return;
            }

            // The pulse ranges over 0.76 to 1.0. The final alpha is capped at 0.55.
            float pulse = 0.88F + 0.12F * Mth.sin(this.age * 0.08F + this.phase);
            this.setAlpha(Mth.clamp(this.baseAlpha * pulse * this.lifetimeFade(14.0F), 0.0F, 0.55F));
        }

        @Override
        public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
            if (!renderingLightRaysLate) {
                return;
            }
            float oldQuadSize = this.quadSize;
            // The Y stretch is folded into the size and the X scale is passed as the aspect. The
            // size is restored after the quad is emitted.
            this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize * this.rayYScale, this.rayXScale);
            this.extractRotatedQuad(renderState, camera, this.lightRayRotation(camera, partialTick), partialTick);
            this.quadSize = oldQuadSize;
        }

        @Override
        public void remove() {
            // Guards against double removal, so the counter and the list change only once.
            if (this.countedLightRay) {
                this.countedLightRay = false;
                activeLightRayCount = Math.max(0, activeLightRayCount - 1);
                ACTIVE_LATE_LIGHT_RAYS.remove(this);
            }
            super.remove();
        }

        /**
         * Builds an axis-locked billboard. The quad stays along the ray direction and turns its
         * flat side toward the camera only as far as the view allows.
         */
        private Quaternionf lightRayRotation(Camera camera, float partialTick) {
            Vector3f axis = new Vector3f(this.directionX, this.directionY, this.directionZ).normalize();
            double worldX = Mth.lerp(partialTick, this.xo, this.x);
            double worldY = Mth.lerp(partialTick, this.yo, this.y);
            double worldZ = Mth.lerp(partialTick, this.zo, this.z);
            Vec3 cameraPos = camera.position();
            Vector3f toCamera = new Vector3f(
                (float) (cameraPos.x() - worldX),
                (float) (cameraPos.y() - worldY),
                (float) (cameraPos.z() - worldZ)
            );
            // If the camera sits on the ray's position, a fixed direction is used so normalize
            // never sees a zero vector.
            if (toCamera.lengthSquared() < 1.0e-6F) {
                toCamera.set(0.0F, 0.0F, 1.0F);
            } else {
                toCamera.normalize();
            }

            Vector3f previousNormal = new Vector3f(this.billboardNormalX, this.billboardNormalY, this.billboardNormalZ);
            Vector3f cameraNormal = new Vector3f(toCamera)
                .sub(new Vector3f(axis).mul(toCamera.dot(axis)));
            float cameraNormalLength = cameraNormal.length();
            Vector3f normal = previousNormal;
            // When the camera looks almost straight along the axis, the projected direction is
            // meaningless. The previous normal is kept unchanged.
            if (cameraNormalLength > 0.00001F) {
                cameraNormal.div(cameraNormalLength);
                // The sign is flipped to stay on the previous normal's side, so the quad never
                // snaps through 180 degrees.
                if (cameraNormal.dot(previousNormal) < 0.0F) {
                    cameraNormal.negate();
                }

                // Below 0.015 the result is 0 (keep the previous normal), and from 0.18 up it is 1
                // (face the camera fully). At 0.0975 the linear value is 0.5.
                float cameraFacing = Mth.clamp(
                    (cameraNormalLength - LIGHT_RAY_CAMERA_FALLBACK_DISTANCE)
                        / LIGHT_RAY_CAMERA_BLEND_DISTANCE,
                    0.0F,
                    1.0F
                );
                // Smoothstep. The linear value 0.5 stays 0.5, and 0.25 becomes about 0.16.
                cameraFacing = cameraFacing * cameraFacing * (3.0F - 2.0F * cameraFacing);

                // Ease the flat side toward the camera and keep the result for the next frame.
                normal = previousNormal.lerp(cameraNormal, cameraFacing).normalize();
                this.billboardNormalX = normal.x;
                this.billboardNormalY = normal.y;
                this.billboardNormalZ = normal.z;
            }

            // The thickness axis is perpendicular to both the normal and the ray, completing the
            // frame.
            Vector3f thicknessAxis = new Vector3f(normal).cross(axis).normalize();
            // The columns are ray axis, thickness axis and normal, so the quad's local X runs
            // along the ray.
            Matrix3f basis = new Matrix3f(axis, thicknessAxis, normal);
            return basis.getNormalizedRotation(new Quaternionf());
        }
    }
}
