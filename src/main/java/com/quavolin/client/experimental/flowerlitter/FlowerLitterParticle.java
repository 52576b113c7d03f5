/*
 * Client-side particle that draws a small flower standing on a block and sways it when the local
 * player or a wind wave passes. Each tick re-reads the config and the biome profile, removes the
 * flower when it is disabled or too far from the player, starts a short shrink-and-fade when its
 * supporting block no longer fits, and then advances a damped spring bend. Rendering builds two
 * crossed vertical planes, drawn straight or as stacked curved segments, plus a flat head quad,
 * with a canopy shade applied to the colours only for that frame. Static state is shared by all
 * instances: an active list and counter for density queries, a biome profile cache, and a reload
 * flag that is applied later.
 */
package com.quavolin.client.experimental.flowerlitter;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.quavolin.client.shinepack.ShinePackManager;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class FlowerLitterParticle extends SingleQuadParticle {
    /**
     * Standard source-over blending, so the alpha set by the fades lets whatever lies behind show
     * through.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Built and registered once when the class loads; culling is off so both faces of each crossed
     * plane are drawn, and depth writes stay on.
     */
    private static final Layer FLOWER_LAYER = new Layer(
        true,
        ShinePackManager.ATLAS_TEXTURE,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/flower_litter_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_depth_alpha"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        )
    );
    /**
     * Every constructed particle is added here; remove() takes it out, and the two query methods
     * also drop dead or uncounted entries they come across.
     */
    private static final List<FlowerLitterParticle> ACTIVE = new ArrayList<>();
    /**
     * Maps biome id to profile, and is valid only for the level, config instance and game tick
     * cached below; profileFor clears it when any of the three changes.
     */
    private static final Map<String, ExperimentalConfig.FlowerLitterBiomeProfile> PROFILE_CACHE = new HashMap<>();
    /**
     * Each plane region is split into this many stacked quads when bent, so a bent plane emits 12
     * quads.
     */
    private static final int CURVE_SEGMENTS = 6;
    /**
     * Stem quad width as a fraction of the full flower height.
     */
    private static final float WIDTH_TO_HEIGHT = 0.5833333f;
    /**
     * The head takes the top 41.7% of the sprite and the stem the bottom 58.3%; the two texture
     * ratios sum to 1.
     */
    private static final float HEAD_TEXTURE_HEIGHT_RATIO = 0.41666666f;
    private static final float STEM_TEXTURE_HEIGHT_RATIO = 0.5833334f;
    /**
     * On screen the split is reversed: the stem covers the lower 42% of the height and the head
     * the upper 58%, again summing to 1.
     */
    private static final float HEAD_VISUAL_HEIGHT_RATIO = 0.58f;
    private static final float STEM_VISUAL_HEIGHT_RATIO = 0.42000002f;
    /**
     * Width-to-depth ratio of the flat head quad, passed to the squish encoder.
     */
    private static final float HEAD_WIDTH_TO_DEPTH = 1.4f;
    /**
     * Below this bend on both axes, extract draws the cheaper straight planes.
     */
    private static final float MIN_RENDERED_BEND = 0.0025f;
    /**
     * Upper limit on the length of the (bendX, bendZ) vector; the offset is bend × curve × height,
     * so the tip moves at most 48% of the height sideways.
     */
    private static final float MAX_BEND = 0.48f;
    private static final double PLAYER_LEVEL_TOLERANCE = 0.45D;
    /**
     * Sampling slightly below y makes a flower sitting exactly on a block top read that block: y =
     * 64.0 samples 63.92, which is block 63.
     */
    private static final double SUPPORT_SAMPLE_OFFSET = 0.08D;
    /**
     * Number of ticks of shrinking and fading before a flower whose support failed is removed.
     */
    private static final int SUPPORT_FADE_TICKS = 8;

    /**
     * Incremented in the constructor and decremented at most once per particle in remove(), never
     * below zero.
     */
    private static int activeCount;
    private static ClientLevel cachedProfileLevel;
    private static ExperimentalConfig cachedProfileConfig;
    /**
     * Long.MIN_VALUE is also the tick profileFor uses for a null level, so the first null-level
     * call keeps the empty cache.
     */
    private static long cachedProfileTick = Long.MIN_VALUE;
    /**
     * Volatile, so a request set on one thread is seen by whichever thread later calls
     * applyPendingResourceReloadReset.
     */
    private static volatile boolean resourceReloadResetPending;

    /**
     * The provider's RandomSource, kept for the small random jitter added to wobble impulses.
     */
    private final RandomSource litterRandom;
    /**
     * Captured once at spawn, so the profile stays tied to the biome the flower spawned in.
     */
    private final String biomeId;
    private final float sizeVariation;
    private final float variantSizeMultiplier;
    /**
     * Not final: tick() recomputes it from the current profile, so config changes resize flowers
     * that are already alive.
     */
    private float baseHeight;
    private final float baseAlpha;
    private final float baseYaw;
    private final float brightnessVariation;
    /**
     * Guards remove() so the counter and list are updated only once per particle.
     */
    private boolean countedActive = true;
    /**
     * Horizontal tip offset as a fraction of height; the o-fields hold last tick's values for
     * interpolation, and the velocities are the spring state.
     */
    private float bendX;
    private float bendZ;
    private float oBendX;
    private float oBendZ;
    private float bendVelocityX;
    private float bendVelocityZ;
    /**
     * One-way switch: once set it is never cleared, and the particle is removed after
     * SUPPORT_FADE_TICKS.
     */
    private boolean supportFade;
    private int supportFadeAge;
    /**
     * -1 means no cached light; a real value is set only while extract is running.
     */
    private int renderPackedLight = -1;

    private FlowerLitterParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double xSpeed,
        double ySpeed,
        double zSpeed,
        ShinePackManager.FlowerVariant variant,
        RandomSource random
    ) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, variant.sprite());
        // May be null; profileFor then falls back to default profiles.
        ExperimentalConfig activeConfig = ExperimentalConfigManager.fastConfig();
        this.litterRandom = random;
        this.biomeId = biomeId(level, BlockPos.containing(x, y, z));
        // Gives a size factor in [0.78, 1.22).
        this.sizeVariation = 0.78f + random.nextFloat() * 0.44f;
        this.variantSizeMultiplier = (float)variant.sizeMultiplier();
        // tick() never calls super.tick() and never changes x, y or z, so the flower stays where
        // it spawned whatever speeds were given.
        this.hasPhysics = false;
        this.friction = 1.0f;
        // Never expires by age; removal is driven by range, config and support checks in tick().
        this.lifetime = Integer.MAX_VALUE;
        // With profile size 0.34, variation 1.0 and a variant multiplier of 1.0, the height is
        // 0.34 blocks.
        this.baseHeight = resolvedHeight(profileFor(level, activeConfig, this.biomeId), this.sizeVariation) * this.variantSizeMultiplier;
        this.baseAlpha = 0.88f + random.nextFloat() * 0.12f;
        this.baseYaw = random.nextFloat() * ((float)Math.PI * 2.0f);
        this.brightnessVariation = 0.88f + random.nextFloat() * 0.12f;
        // Matches what updateVisuals gives at fade 0, where lerp(0, 0.7, 1) is 0.7.
        this.quadSize = this.baseHeight * 0.7f;
        this.setSprite(variant.sprite());
        // The tint is read as 0xRRGGBB; 0xFF8040 gives 1.0, 0.502 and 0.251, each then scaled by
        // the brightness factor.
        float red = ((variant.tint() >> 16) & 0xFF) / 255.0f;
        float green = ((variant.tint() >> 8) & 0xFF) / 255.0f;
        float blue = (variant.tint() & 0xFF) / 255.0f;
        this.setColor(this.brightnessVariation * red, this.brightnessVariation * green, this.brightnessVariation * blue);
        // The flower starts invisible and fades in over its first 16 ticks through updateVisuals.
        this.setAlpha(0.0f);
        activeCount++;
        ACTIVE.add(this);
    }

    public static void registerFactory() {
        // Provider::new receives the sprite set for the flower litter particle type.
        ParticleProviderRegistry.getInstance().register(BloomMod.FLOWER_LITTER_PARTICLE, Provider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    /**
     * Clears the bookkeeping but does not call remove() on live particles; the zero floor in
     * remove() keeps their later removals from making the counter negative.
     */
    public static void resetActiveCount() {
        activeCount = 0;
        ACTIVE.clear();
        PROFILE_CACHE.clear();
        cachedProfileLevel = null;
        cachedProfileConfig = null;
        cachedProfileTick = Long.MIN_VALUE;
    }

    public static void requestResourceReloadReset() {
        resourceReloadResetPending = true;
    }

    public static void applyPendingResourceReloadReset() {
        if (!resourceReloadResetPending) {
            return;
        }
        resourceReloadResetPending = false;
        // Iterates over a copy, because each remove() deletes from ACTIVE.
        for (FlowerLitterParticle particle : new ArrayList<>(ACTIVE)) {
            if (particle != null) {
                particle.remove();
            }
        }
        // Also clears the profile cache and its keys once every particle is gone.
        resetActiveCount();
    }

    /**
     * Checks whether a live flower lies within the horizontal radius at roughly the same height,
     * pruning dead entries from the active list along the way.
     */
    public static boolean hasNearby(double x, double y, double z, double radius) {
        // Comparing squared distances avoids a square root; radius 2 compares against 4.
        double radiusSq = radius * radius;
        // Walking backwards keeps indices valid while entries are removed.
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            FlowerLitterParticle particle = ACTIVE.get(index);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(index);
                continue;
            }
            // Only flowers within 0.85 blocks vertically count, so layers on different floors
            // don't block each other.
            if (Math.abs(particle.y - y) > 0.85D) {
                continue;
            }
            double dx = particle.x - x;
            double dz = particle.z - z;
            if (dx * dx + dz * dz <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts live flowers in the given block column near the given height,
     * pruning dead entries from the active list along the way.
     */
    public static int countInColumn(int blockX, int blockZ, double y) {
        int count = 0;
        for (int index = ACTIVE.size() - 1; index >= 0; index--) {
            FlowerLitterParticle particle = ACTIVE.get(index);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(index);
                continue;
            }
            // Mth.floor maps negative coordinates to the right column: x = -0.3 is column -1.
            if (Mth.floor(particle.x) == blockX
                && Mth.floor(particle.z) == blockZ
                && Math.abs(particle.y - y) <= 0.85D) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void tick() {
        // Previous position and bend are stored first, so extract interpolates between last tick
        // and this one.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oBendX = this.bendX;
        this.oBendZ = this.bendZ;

        // With lifetime at Integer.MAX_VALUE this check effectively never fires.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Turning the feature off removes the flower at once, with no fade.
        if (config == null || !config.enabled || !config.flowerLitterEnabled) {
            this.remove();
            return;
        }

        ExperimentalConfig.FlowerLitterBiomeProfile profile = profileFor(this.level, config, this.biomeId);
        this.baseHeight = resolvedHeight(profile, this.sizeVariation) * this.variantSizeMultiplier;
        if (!profile.enabled || profile.density <= 0.0D) {
            // The biome profile no longer allows flowers: fade this one out.
            this.startSupportFade();
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            this.remove();
            return;
        }

        // A spawn range of 24 keeps flowers up to 32 blocks away, compared squared against 1024;
        // the range never drops below 8.
        double maxLocalDistance = Math.max(8.0D, config.flowerLitterSpawnRange + 8.0D);
        if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > maxLocalDistance * maxLocalDistance) {
            this.remove();
            return;
        }

        // Support is checked every tick; any failure starts the fade, which cannot be undone.
        if (!this.hasValidSupport()) {
            this.startSupportFade();
        }
        // While fading, no new pushes are added; velocity decays by 0.65 on top of the spring
        // damping, and removal happens on the tick supportFadeAge reaches 8, when alpha has
        // reached 0.
        if (this.supportFade) {
            this.supportFadeAge++;
            this.bendVelocityX *= 0.65f;
            this.bendVelocityZ *= 0.65f;
            this.stepBend(profile);
            this.updateVisuals();
            if (this.supportFadeAge >= SUPPORT_FADE_TICKS) {
                this.remove();
            }
            return;
        }

        // Impulses go into the velocity first; stepBend then integrates them, and updateVisuals
        // applies the fades.
        this.applyPlayerWobble(minecraft.player, config, profile);
        this.applyWindWave(minecraft.player, config, profile);
        this.stepBend(profile);
        this.updateVisuals();
    }

    @Override
    public Layer getLayer() {
        return FLOWER_LAYER;
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // The current quad size acts as the full flower height for every quad below.
        float scale = this.getQuadSize(partialTick);
        if (scale <= 0.0f || this.alpha <= 0.0f) {
            return;
        }

        // Light is probed at 85% of the height, at least 0.2 above the base, so it reads the block
        // around the head; a height of 0.34 probes at 0.289.
        double shadeProbeY = this.y + Math.max(0.2f, this.baseHeight * 0.85f);
        int rawPackedLight = LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, shadeProbeY, this.z));
        // The returned multiplier darkens the colour channels for this frame only.
        double shadeMultiplier = ExperimentalCanopyShadeTint.multiplier(rawPackedLight);
        float originalRed = this.rCol;
        float originalGreen = this.gCol;
        float originalBlue = this.bCol;
        // Cached so the up to 25 quads (24 bent segments plus the head, or 5 when straight) reuse
        // one light lookup through getLightCoords.
        this.renderPackedLight = rawPackedLight;
        this.rCol *= (float)shadeMultiplier;
        this.gCol *= (float)shadeMultiplier;
        this.bCol *= (float)shadeMultiplier;
        // The finally block restores the colours and clears the cache, so shading never builds up
        // across frames, even if a quad call throws.
        try {
            Vec3 cameraPos = camera.position();
            float renderWorldX = (float)(Mth.lerp(partialTick, this.xo, this.x) - cameraPos.x());
            float renderWorldY = (float)(Mth.lerp(partialTick, this.yo, this.y) - cameraPos.y());
            float renderWorldZ = (float)(Mth.lerp(partialTick, this.zo, this.z) - cameraPos.z());
            float bendAmountX = Mth.lerp(partialTick, this.oBendX, this.bendX);
            float bendAmountZ = Mth.lerp(partialTick, this.oBendZ, this.bendZ);
            boolean needsBentQuad = Math.abs(bendAmountX) > MIN_RENDERED_BEND || Math.abs(bendAmountZ) > MIN_RENDERED_BEND;

            if (needsBentQuad) {
                // Two planes at yaw and yaw + 90° form a cross that looks solid from any side.
                this.extractBentPlane(renderState, renderWorldX, renderWorldY, renderWorldZ, scale, bendAmountX, bendAmountZ, this.baseYaw, partialTick);
                this.extractBentPlane(renderState, renderWorldX, renderWorldY, renderWorldZ, scale, bendAmountX, bendAmountZ, this.baseYaw + (float)Math.PI / 2.0f, partialTick);
            } else {
                this.extractStraightPlane(renderState, renderWorldX, renderWorldY, renderWorldZ, scale, this.baseYaw, partialTick);
                this.extractStraightPlane(renderState, renderWorldX, renderWorldY, renderWorldZ, scale, this.baseYaw + (float)Math.PI / 2.0f, partialTick);
            }
            // The head is always drawn and moves with the bend at its own height.
            this.extractTopFlowerHead(renderState, renderWorldX, renderWorldY, renderWorldZ, scale, bendAmountX, bendAmountZ, partialTick);
        } finally {
            this.rCol = originalRed;
            this.gCol = originalGreen;
            this.bCol = originalBlue;
            this.renderPackedLight = -1;
        }
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Returns the value cached during extract; otherwise it repeats the same probe.
        if (this.renderPackedLight >= 0) {
            return this.renderPackedLight;
        }
        double sampleY = this.y + Math.max(0.2f, this.baseHeight * 0.85f);
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, sampleY, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
            ACTIVE.remove(this);
        }
        super.remove();
    }

    private void applyPlayerWobble(
        LocalPlayer player,
        ExperimentalConfig config,
        ExperimentalConfig.FlowerLitterBiomeProfile profile
    ) {
        // Reaction radius is limited to [0.2, 4] blocks.
        double fullRadius = Mth.clamp(profile.reactionRadius, 0.2D, 4.0D);
        InteractiveContactBody.Contact contact = InteractiveContactBody.closestContact(
            player,
            config,
            this.x,
            this.z,
            this.y,
            PLAYER_LEVEL_TOLERANCE,
            fullRadius,
            1.0D,
            false,
            0.55D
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
        // Normalises the contact offset into a unit direction.
        double pushX = dx / distance;
        double pushZ = dz / distance;
        // When the body moves, its movement direction dominates: an offset of (1, 0) with movement
        // (0, 1) gives (0.45, 1), which renormalises to about (0.41, 0.91).
        if (moveSpeed > 0.0001D) {
            pushX = pushX * 0.45D + moveX / moveSpeed;
            pushZ = pushZ * 0.45D + moveZ / moveSpeed;
            double pushLength = Math.sqrt(pushX * pushX + pushZ * pushZ);
            if (pushLength > 0.0001D) {
                pushX /= pushLength;
                pushZ /= pushLength;
            }
        }

        double closeness = contact.proximity();
        // Ranges from 0.5 to 2.1; a move speed of 0.1 gives 1.2, and the boost reaches its cap at
        // a speed of about 0.229.
        double speedBoost = 0.5D + Math.min(1.6D, moveSpeed * 7.0D);
        // Wobble strength is capped at 0.35, so every impulse here is bounded.
        double profileWobble = Mth.clamp(profile.wobbleStrength, 0.0D, 0.35D);
        double strength = profileWobble * closeness * speedBoost * contact.pushMultiplier();
        if (strength <= 0.0D) {
            return;
        }

        // Jitter adds up to ±8% of the strength on each axis, so neighbouring flowers don't sway
        // in lockstep.
        this.bendVelocityX += (float)pushX * strength + randomCentered(this.litterRandom, (float)strength * 0.16f);
        this.bendVelocityZ += (float)pushZ * strength + randomCentered(this.litterRandom, (float)strength * 0.16f);
        this.clampBendVelocity();
    }

    private void applyWindWave(
        LocalPlayer player,
        ExperimentalConfig config,
        ExperimentalConfig.FlowerLitterBiomeProfile profile
    ) {
        InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
        if (wave == null) {
            return;
        }

        double profileWobble = Mth.clamp(profile.wobbleStrength, 0.0D, 0.35D);
        // Wind pushes at 45% of the profile wobble, with ±5% jitter per axis.
        double strength = profileWobble * wave.strength() * 0.45D;
        if (strength <= 0.0D) {
            return;
        }

        this.bendVelocityX += (float)wave.directionX() * strength + randomCentered(this.litterRandom, (float)strength * 0.1f);
        this.bendVelocityZ += (float)wave.directionZ() * strength + randomCentered(this.litterRandom, (float)strength * 0.1f);
        this.clampBendVelocity();
    }

    private boolean isBodyOnSameLevel(InteractiveContactBody body) {
        // Uses the same vertical tolerance as the contact search.
        return body.isNearLevel(this.y, PLAYER_LEVEL_TOLERANCE);
    }

    private boolean hasValidSupport() {
        BlockPos support = BlockPos.containing(this.x, this.y - SUPPORT_SAMPLE_OFFSET, this.z);
        BlockState supportState = this.level.getBlockState(support);
        // The block below must still admit a flower variant for the position above it.
        if (!ShinePackManager.hasFlowerVariant(this.level, support.above(), supportState)) {
            return false;
        }
        BlockState occupantState = this.level.getBlockState(support.above());
        // The space the flower occupies must still be open.
        return FlowerLitterSpawner.isOpenFlowerSpace(occupantState);
    }

    /**
     * Idempotent: repeated calls don't restart the countdown.
     */
    private void startSupportFade() {
        if (!this.supportFade) {
            this.supportFade = true;
            this.supportFadeAge = 0;
        }
    }

    /**
     * Damped spring: velocity is pulled toward zero bend, damped, then added to the bend; with
     * bend 0.2, return 0.1 and damping 0.8, velocity becomes -0.016 and the bend 0.184.
     */
    private void stepBend(ExperimentalConfig.FlowerLitterBiomeProfile profile) {
        float springStrength = (float)Mth.clamp(profile.wobbleReturn, 0.02D, 0.55D);
        float damping = (float)Mth.clamp(profile.wobbleDamping, 0.35D, 0.96D);
        this.bendVelocityX += -this.bendX * springStrength;
        this.bendVelocityZ += -this.bendZ * springStrength;
        this.bendVelocityX *= damping;
        this.bendVelocityZ *= damping;
        this.bendX += this.bendVelocityX;
        this.bendZ += this.bendVelocityZ;
        this.clampBend();
        // Each axis snaps to rest once both bend and velocity are tiny, which ends endless
        // micro-oscillation and lets extract use straight planes.
        if (Math.abs(this.bendX) < 0.0015f && Math.abs(this.bendVelocityX) < 0.0015f) {
            this.bendX = 0.0f;
            this.bendVelocityX = 0.0f;
        }
        if (Math.abs(this.bendZ) < 0.0015f && Math.abs(this.bendVelocityZ) < 0.0015f) {
            this.bendZ = 0.0f;
            this.bendVelocityZ = 0.0f;
        }
    }

    private void updateVisuals() {
        // Fades in over the first 16 ticks; the fade-out term stays at 1 because the lifetime is
        // so large.
        float fadeIn = smoothstep(0.0f, 16.0f, this.age);
        float fadeOut = smoothstep(0.0f, 50.0f, this.lifetime - this.age);
        float fade = Math.min(fadeIn, fadeOut);
        // Goes from 1 to 0 over 8 fade ticks, while the size shrinks toward 12%; at fade tick 4
        // alpha is 0.5 and scale 0.56.
        float supportFadeAlpha = this.supportFade ? 1.0f - smoothstep(0.0f, SUPPORT_FADE_TICKS, this.supportFadeAge) : 1.0f;
        float supportScale = this.supportFade ? Mth.lerp(supportFadeAlpha, 0.12f, 1.0f) : 1.0f;
        fade *= supportFadeAlpha;
        // A fully faded-in flower is drawn at baseHeight, and a fresh one starts at 70% of it.
        this.quadSize = this.baseHeight * Mth.lerp(fade, 0.70f, 1.0f) * supportScale;
        this.setAlpha(this.baseAlpha * fade);
    }

    /**
     * Unbent plane: one quad for the stem and one wider quad for the head, stacked and rotated by the yaw.
     */
    private void extractStraightPlane(
        QuadParticleRenderState renderState,
        float x,
        float y,
        float z,
        float height,
        float yaw,
        float partialTick
    ) {
        Quaternionf rotation = new Quaternionf().rotationY(yaw);
        // Stem region: 0 to 42% of the height on screen, mapped to the bottom 58.3% of the sprite.
        this.extractStraightRegion(
            renderState,
            x,
            y,
            z,
            height,
            0.0f,
            STEM_VISUAL_HEIGHT_RATIO,
            0.0f,
            STEM_TEXTURE_HEIGHT_RATIO,
            WIDTH_TO_HEIGHT,
            rotation,
            partialTick
        );
        // Head region: 42% to 100% of the height, using the top of the sprite at 0.812 of the
        // height in width.
        this.extractStraightRegion(
            renderState,
            x,
            y,
            z,
            height,
            STEM_VISUAL_HEIGHT_RATIO,
            1.0f,
            STEM_TEXTURE_HEIGHT_RATIO,
            1.0f,
            0.812f,
            rotation,
            partialTick
        );
    }

    private void extractBentPlane(
        QuadParticleRenderState renderState,
        float x,
        float y,
        float z,
        float height,
        float bendAmountX,
        float bendAmountZ,
        float yaw,
        float partialTick
    ) {
        // Sprite bounds are read once and shared by all segments of both regions.
        float u0 = this.getU0();
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();
        Quaternionf rotation = new Quaternionf().rotationY(yaw);
        this.extractBentRegion(
            renderState,
            x,
            y,
            z,
            height,
            bendAmountX,
            bendAmountZ,
            0.0f,
            STEM_VISUAL_HEIGHT_RATIO,
            0.0f,
            STEM_TEXTURE_HEIGHT_RATIO,
            WIDTH_TO_HEIGHT,
            u0,
            u1,
            v0,
            v1,
            rotation,
            partialTick
        );
        this.extractBentRegion(
            renderState,
            x,
            y,
            z,
            height,
            bendAmountX,
            bendAmountZ,
            STEM_VISUAL_HEIGHT_RATIO,
            1.0f,
            STEM_TEXTURE_HEIGHT_RATIO,
            1.0f,
            0.812f,
            u0,
            u1,
            v0,
            v1,
            rotation,
            partialTick
        );
    }

    private void extractStraightRegion(
        QuadParticleRenderState renderState,
        float x,
        float y,
        float z,
        float height,
        float startT,
        float endT,
        float startV,
        float endV,
        float quadWidthToHeight,
        Quaternionf rotation,
        float partialTick
    ) {
        // The floor of 0.001 keeps the width/half-height ratio finite for a zero-length region.
        float span = Math.max(0.001f, endT - startT);
        float segmentHeight = height * span;
        float segmentHalfHeight = segmentHeight * 0.5f;
        float segmentHalfWidth = height * quadWidthToHeight * 0.5f;
        // For a 0.34-tall stem the half-height is 0.0714 and the half-width 0.0992, so the ratio
        // passed in is about 1.39.
        float encodedQuadSize = WindParticleSquishEncoding.encode(segmentHalfHeight, segmentHalfWidth / segmentHalfHeight);
        float center = (startT + endT) * 0.5f;
        // V is flipped: endV is the upper edge, so it maps to the smaller V.
        float regionV0 = this.textureV(endV);
        float regionV1 = this.textureV(startV);
        this.addFlowerQuad(
            renderState,
            x,
            y + center * height,
            z,
            rotation,
            encodedQuadSize,
            this.getU0(),
            this.getU1(),
            regionV0,
            regionV1,
            partialTick
        );
    }

    private void extractBentRegion(
        QuadParticleRenderState renderState,
        float x,
        float y,
        float z,
        float height,
        float bendAmountX,
        float bendAmountZ,
        float startT,
        float endT,
        float startV,
        float endV,
        float quadWidthToHeight,
        float u0,
        float u1,
        float v0,
        float v1,
        Quaternionf rotation,
        float partialTick
    ) {
        // Each segment is a straight quad placed at the curve's midpoint, so together they
        // approximate the bent stem or head.
        for (int segment = 0; segment < CURVE_SEGMENTS; segment++) {
            float local0 = segment / (float)CURVE_SEGMENTS;
            float local1 = (segment + 1) / (float)CURVE_SEGMENTS;
            float t0 = Mth.lerp(local0, startT, endT);
            float t1 = Mth.lerp(local1, startT, endT);
            float midT = (t0 + t1) * 0.5f;
            // Curve is smoothstep squared, 0 at the base and 1 at the top; at t = 0.5 it is 0.25,
            // so the lower stem barely moves.
            float curve = bendCurve(midT);
            float segmentHeight = height * (t1 - t0);
            float halfHeight = segmentHeight * 0.5f;
            float halfWidth = height * quadWidthToHeight * 0.5f;
            float encodedQuadSize = WindParticleSquishEncoding.encode(halfHeight, halfWidth / halfHeight);

            float worldX = x + bendAmountX * curve * height;
            float worldY = y + midT * height;
            float worldZ = z + bendAmountZ * curve * height;
            float vStart = Mth.lerp(local0, startV, endV);
            float vEnd = Mth.lerp(local1, startV, endV);
            // Same bottom-to-top V flip as textureV, applied to each segment's slice.
            float segmentV0 = Mth.lerp(vEnd, v1, v0);
            float segmentV1 = Mth.lerp(vStart, v1, v0);
            this.addFlowerQuad(renderState, worldX, worldY, worldZ, rotation, encodedQuadSize, u0, u1, segmentV0, segmentV1, partialTick);
        }
    }

    private void extractTopFlowerHead(
        QuadParticleRenderState renderState,
        float x,
        float y,
        float z,
        float height,
        float bendAmountX,
        float bendAmountZ,
        float partialTick
    ) {
        // 0.71 is the middle of the head band, 0.42 + 0.58 / 2.
        float t = 0.71000004f;
        float curve = bendCurve(t);
        float worldX = x + bendAmountX * curve * height;
        float worldY = y + height * t;
        float worldZ = z + bendAmountZ * curve * height;
        float quadHalfDepth = height * HEAD_VISUAL_HEIGHT_RATIO * 0.5f;
        float encodedQuadSize = WindParticleSquishEncoding.encode(quadHalfDepth, HEAD_WIDTH_TO_DEPTH);
        // The head uses only the top 41.7% of the sprite.
        float headV1 = Mth.lerp(HEAD_TEXTURE_HEIGHT_RATIO, this.getV0(), this.getV1());
        // Rotating 90° about X lays the quad flat; rotating about Z then spins it in that plane to
        // the flower's yaw.
        Quaternionf rotation = new Quaternionf()
            .rotationX((float)Math.PI / 2.0f)
            .rotateZ(this.baseYaw);
        this.addFlowerQuad(renderState, worldX, worldY, worldZ, rotation, encodedQuadSize, this.getU0(), this.getU1(), this.getV0(), headV1, partialTick);
    }

    private float textureV(float bottomFraction) {
        return Mth.lerp(bottomFraction, this.getV1(), this.getV0());
    }

    private void addFlowerQuad(
        QuadParticleRenderState renderState,
        float x,
        float y,
        float z,
        Quaternionf rotation,
        float encodedQuadSize,
        float u0,
        float u1,
        float v0,
        float v1,
        float partialTick
    ) {
        // Channels are clamped to [0, 1] before packing, since shading scales them.
        int color = ARGB.colorFromFloat(this.alpha, clampColor(this.rCol), clampColor(this.gCol), clampColor(this.bCol));
        renderState.add(
            this.getLayer(),
            x,
            y,
            z,
            rotation.x,
            rotation.y,
            rotation.z,
            rotation.w,
            encodedQuadSize,
            u0,
            u1,
            v0,
            v1,
            color,
            this.getLightCoords(partialTick)
        );
    }

    private void clampBendVelocity() {
        float speed = (float)Math.sqrt(this.bendVelocityX * this.bendVelocityX + this.bendVelocityZ * this.bendVelocityZ);
        // Caps the velocity length at 0.264 and keeps its direction.
        if (speed > 0.264f) {
            float scale = 0.264f / speed;
            this.bendVelocityX *= scale;
            this.bendVelocityZ *= scale;
        }
    }

    private void clampBend() {
        float length = (float)Math.sqrt(this.bendX * this.bendX + this.bendZ * this.bendZ);
        if (length > MAX_BEND) {
            // (0.4, 0.4) has length 0.566 and scales by 0.849 to about (0.339, 0.339).
            float scale = MAX_BEND / length;
            this.bendX *= scale;
            this.bendZ *= scale;
        }
    }

    private static float bendCurve(float t) {
        float smooth = t * t * (3.0f - 2.0f * t);
        return smooth * smooth;
    }

    private static float resolvedHeight(ExperimentalConfig.FlowerLitterBiomeProfile profile, float sizeVariation) {
        // A null profile uses 0.34; the size is then clamped to [0.08, 1.2] blocks before
        // variation.
        float base = profile == null ? 0.34f : (float)profile.size;
        return Mth.clamp(base, 0.08f, 1.20f) * sizeVariation;
    }

    private static ExperimentalConfig.FlowerLitterBiomeProfile profileFor(
        ClientLevel level,
        ExperimentalConfig config,
        String biomeId
    ) {
        // Keying the cache on game time keeps each profile lookup to at most once per biome per
        // tick.
        long tick = level == null ? Long.MIN_VALUE : level.getGameTime();
        if (level != cachedProfileLevel || config != cachedProfileConfig || tick != cachedProfileTick) {
            PROFILE_CACHE.clear();
            cachedProfileLevel = level;
            cachedProfileConfig = config;
            cachedProfileTick = tick;
        }

        // A null biome id is stored under the empty key.
        String cleanBiomeId = biomeId == null ? "" : biomeId;
        return PROFILE_CACHE.computeIfAbsent(cleanBiomeId, ignored ->
            config == null
                ? ExperimentalConfig.FlowerLitterBiomeProfile.defaults()
                : config.resolvedFlowerLitterProfile(cleanBiomeId));
    }

    private static String biomeId(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return "";
        }
        // Yields the empty string when the biome holder has no key.
        return level.getBiome(pos)
            .unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("");
    }

    private static float randomCentered(RandomSource random, float amount) {
        // Uniform in [-amount/2, amount/2).
        return (random.nextFloat() - 0.5f) * amount;
    }

    private static float clampColor(float value) {
        return Mth.clamp(value, 0.0f, 1.0f);
    }

    private static float smoothstep(float min, float max, float value) {
        // Clamped Hermite smoothstep; the result stays in [0, 1].
        float t = Mth.clamp((value - min) / (max - min), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            RandomSource random
        ) {
            BlockPos source = BlockPos.containing(x, y, z);
            // The flower variant is chosen from the block directly below the spawn point.
            BlockState support = level.getBlockState(source.below());
            // No particle when no flower variant fits the block below.
            ShinePackManager.FlowerVariant variant = ShinePackManager.chooseFlower(
                level,
                source,
                support,
                random
            );
            if (variant == null) {
                return null;
            }
            return new FlowerLitterParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, variant, random);
        }
    }
}
