/*
 * Simulates and draws interactive ground litter (branches, pebbles, beach pebbles, shells and
 * petals) as client particles that rest on block tops or, for petals, float on water. Each
 * particle joins static per-kind lists and counters when built and leaves them when removed;
 * hasNearby, countInColumn and localPileHeight query those lists, and tickContactSounds scans them
 * to play one contact sound per kind. Every tick applies player push, landing puff and wind, then
 * stepMotion resolves falling, landing, ledges, water and friction. extract draws a flat petal
 * quad or small block-textured cuboids, tinted for canopy shade and water depth.
 */
package com.quavolin.client.experimental.groundlitter;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.experimental.interaction.InteractiveWindWaveController;
import com.quavolin.client.experimental.leaflitter.LeafLitterSoundController;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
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
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class InteractiveGroundLitterParticle extends SingleQuadParticle {
    /**
     * Draw order value registered for the petal and model layers in the static block; drawPriority
     * reads the registered value back from ParticleLayerDrawOrder rather than this constant.
     */
    private static final int DRAW_PRIORITY = -20;
    /**
     * Ordinary source-alpha blending, shared by every pipeline below so translucent faces and
     * faded petals mix with what is already drawn.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    /**
     * Layer for petal quads: it samples the particle atlas because petal sprites come from the
     * particle's SpriteSet, uses the depth-alpha fragment shader, writes depth, and turns culling
     * off so a flat quad is visible from above and below.
     */
    private static final Layer LITTER_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/interactive_ground_litter_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_depth_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build())
    );
    /**
     * Layer for all non-petal kinds: the same setup as the petal layer, but it samples the block
     * atlas, because the cuboid models take their textures from block sprites looked up in
     * blockSprite.
     */
    private static final Layer LITTER_MODEL_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_BLOCKS,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/interactive_ground_litter_model_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_depth_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build())
    );
    private static final Layer LITTER_PRE_WATER_MODEL_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_BLOCKS,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/interactive_ground_litter_pre_water_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build())
    );
    /**
     * Layer for slow-sinking litter in water: depth compare ALWAYS_PASS with depth writes off, so
     * its faces are drawn whatever the depth buffer holds; modelLayer picks it while the litter
     * sinks or sits in a water block.
     */
    private static final Layer LITTER_UNDERWATER_MODEL_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_BLOCKS,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/interactive_ground_litter_underwater_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build())
    );
    /**
     * Block texture ids used by the cuboid models; blockSprite resolves each one from the block
     * atlas once per atlas instance and serves later lookups from the cached fields.
     */
    private static final Identifier STONE_SPRITE_ID = Identifier.withDefaultNamespace("block/stone");
    private static final Identifier OAK_LOG_SPRITE_ID = Identifier.withDefaultNamespace("block/oak_log");
    private static final Identifier SAND_SPRITE_ID = Identifier.withDefaultNamespace("block/sand");
    private static final Identifier SANDSTONE_SPRITE_ID = Identifier.withDefaultNamespace("block/sandstone");
    private static final Identifier RED_SAND_SPRITE_ID = Identifier.withDefaultNamespace("block/red_sand");
    private static final Identifier RED_SANDSTONE_SPRITE_ID = Identifier.withDefaultNamespace("block/red_sandstone");
    private static final Identifier TERRACOTTA_SPRITE_ID = Identifier.withDefaultNamespace("block/terracotta");
    private static final Identifier WHITE_CONCRETE_SPRITE_ID = Identifier.withDefaultNamespace("block/white_concrete");
    /**
     * Height above a solid block's top at which resting litter sits; surfaceBelow adds it, and the
     * contact code subtracts it again, with restOffset, to get the ground level under the litter.
     */
    private static final float GROUND_OFFSET = 0.026F;
    /**
     * Height above a water surface at which floating petals sit; surfaceBelow adds it, and
     * applyPlayerPush, isBodyOnSameLevel and the petal underside quad subtract it to get back to
     * the water line.
     */
    private static final float WATER_FLOAT_OFFSET = 0.03F;
    private static final float WATER_UNDERSIDE_RENDER_DEPTH = 0.018F;
    private static final float WATER_UNDERSIDE_CAMERA_MARGIN = 0.02F;
    /**
     * How far below the current y surfaceBelow starts probing, so litter resting at GROUND_OFFSET
     * above a block finds that block's row: at y = 64.026, floor(64.026 - 0.075) = 63, the block
     * it rests on.
     */
    private static final float SUPPORT_PROBE_DEPTH = 0.075F;
    /**
     * Litter higher than this above the surface under it is treated as falling, and falling litter
     * that comes within this distance of the next surface snaps onto it and lands.
     */
    private static final float LANDING_SNAP_DISTANCE = 0.08F;
    /**
     * Grounded litter follows surface height changes smaller than this; a bigger drop, such as
     * stepping off a half block (0.5), makes it start falling instead of teleporting down.
     */
    private static final float LEDGE_DROP_THRESHOLD = 0.16F;
    /**
     * Fall tuning used by applyGravity: the configured fall speed is scaled by 1.55, acceleration
     * is 18% of that, and kinds with long-fall acceleration get a terminal speed up to 2.4 times
     * higher, capped at 0.45 per tick.
     */
    private static final double FALL_SPEED_MULTIPLIER = 1.55;
    private static final double FALL_ACCELERATION_MULTIPLIER = 0.18;
    private static final double LONG_FALL_TERMINAL_MULTIPLIER = 2.4;
    private static final double MAX_LONG_FALL_TERMINAL_SPEED = 0.45;
    /**
     * Subtracted from the configured friction before clamping in surfaceFriction, so a configured
     * 0.90 becomes a per-tick keep factor of 0.83 on the ground.
     */
    private static final double GROUND_FRICTION_OFFSET = 0.07;
    /**
     * Water scaling for player contact: pushes through water are 1.45 times stronger, and 1.25 is
     * passed to closestContact as its water reaction radius multiplier.
     */
    private static final double WATER_PUSH_MULTIPLIER = 1.45;
    private static final double WATER_REACTION_RADIUS_MULTIPLIER = 1.25;
    /**
     * Sinking tuning read by applyWaterSinkingMotion for kinds that sink slowly: terminal sink
     * speed is 20% of fall speed, acceleration 5.5% of that, plus a sideways sway driven at phase
     * rate 0.18 toward a target side speed of 0.01.
     */
    private static final double BRANCH_WATER_SINK_SPEED_MULTIPLIER = 0.20;
    private static final double BRANCH_WATER_SINK_ACCELERATION_MULTIPLIER = 0.055;
    private static final double BRANCH_WATER_SWAY_SPEED = 0.18;
    private static final double BRANCH_WATER_SWAY_VELOCITY = 0.01;
    private static final double BRANCH_WATER_SWAY_RESPONSE = 0.12;
    /**
     * Underwater tint strength starts at 0.42 right under the surface and eases up to 1.0 at 1.8
     * blocks of depth; see underwaterVisualStrength.
     */
    private static final float BRANCH_UNDERWATER_VISUAL_BASE = 0.42F;
    private static final float BRANCH_UNDERWATER_VISUAL_DEPTH = 1.8F;
    /**
     * Vertical tolerance passed to contact-body level checks, so a body counts only when its level
     * is within this distance of the litter's ground or water level.
     */
    private static final double PLAYER_LEVEL_TOLERANCE = 0.45;
    /**
     * Smallest radius localPileHeight will weight with, so a tiny or zero request still counts
     * close neighbours instead of dividing by zero.
     */
    private static final double LOCAL_HEIGHT_WEIGHT_RADIUS_MIN = 0.20;
    /**
     * Each petal gets a fixed random render lift in [0.0008, 0.0068] so overlapping flat petals do
     * not share the exact same height.
     */
    private static final float PETAL_RENDER_DEPTH_BIAS_MIN = 0.0008F;
    private static final float PETAL_RENDER_DEPTH_BIAS_RANGE = 0.006F;
    /**
     * One model pixel (1/16 block); pebble cuboid dimensions are divided by it so a particle size
     * of 0.0625 draws the rock at its listed size.
     */
    private static final float MODEL_UNIT = 0.0625F;
    /**
     * Stick dimensions in blocks; rendering rescales them so the stick length equals the particle
     * size, and the stick is turned -22.5 degrees around Y.
     */
    private static final float GROUND_LITTER_STICK_LENGTH = 0.375F;
    private static final float GROUND_LITTER_STICK_HEIGHT = 0.0625F;
    private static final float GROUND_LITTER_STICK_DEPTH = 0.0625F;
    private static final float GROUND_LITTER_STICK_YAW = (float) Math.toRadians(-22.5);
    private static final float BRANCH_TWIG_THICKNESS = 0.72F;
    /**
     * Rock cuboid dimensions in blocks, applied to pebble kinds and scaled by size / MODEL_UNIT.
     */
    private static final float GROUND_LITTER_ROCK_LENGTH = 0.3125F;
    private static final float GROUND_LITTER_ROCK_HEIGHT = 0.0625F;
    private static final float GROUND_LITTER_ROCK_DEPTH = 0.1875F;
    /**
     * Shell body and rib dimensions in blocks; renderBeachShellModel rescales them so the shell
     * length equals the particle size.
     */
    private static final float BEACH_SHELL_LENGTH = 0.2875F;
    private static final float BEACH_SHELL_HEIGHT = 0.021875F;
    private static final float BEACH_SHELL_DEPTH = 0.2375F;
    private static final float BEACH_SHELL_RIB_THICKNESS = 0.01125F;
    /**
     * Gates for contact sounds. The first three apply to sounds triggered from a particle's own
     * push or puff, the SCAN pair to the per-kind scan in tickContactSounds; entry proximity
     * allows a sound when contact first begins even without movement.
     */
    private static final double CONTACT_SOUND_MIN_PLAYER_SPEED = 0.004;
    private static final double CONTACT_SOUND_MIN_PROXIMITY = 0.10;
    private static final double CONTACT_SOUND_ENTRY_PROXIMITY = 0.065;
    private static final double CONTACT_SOUND_SCAN_MIN_PLAYER_SPEED = 0.002;
    private static final double CONTACT_SOUND_SCAN_MIN_PROXIMITY = 0.035;
    /**
     * Live, counted particles per kind; the constructor adds, remove() takes out, and the query
     * methods drop entries that are dead or no longer counted when they walk past them.
     */
    private static final EnumMap<Kind, List<InteractiveGroundLitterParticle>> ACTIVE = new EnumMap<>(Kind.class);
    /**
     * Per-kind counters kept next to the lists so activeCount needs no list walk; they move with
     * the constructor, remove(), resetActiveCount and removeAll.
     */
    private static final int[] ACTIVE_COUNTS = new int[Kind.values().length];
    /**
     * Game time of each kind's last contact sound, used as a cooldown; Long.MIN_VALUE means no
     * sound has played yet.
     */
    private static final long[] LAST_CONTACT_SOUND_TICKS = new long[Kind.values().length];
    /**
     * Atlas instance the cached sprites came from; blockSprite compares by identity and reloads
     * all sprites when the texture manager hands back a different atlas.
     */
    private static TextureAtlas cachedBlockAtlas;
    private static TextureAtlasSprite cachedStoneSprite;
    private static TextureAtlasSprite cachedOakLogSprite;
    private static TextureAtlasSprite cachedSandSprite;
    private static TextureAtlasSprite cachedSandstoneSprite;
    private static TextureAtlasSprite cachedRedSandSprite;
    private static TextureAtlasSprite cachedRedSandstoneSprite;
    private static TextureAtlasSprite cachedTerracottaSprite;
    private static TextureAtlasSprite cachedWhiteConcreteSprite;
    private final Kind kind;
    /**
     * Random source from the spawn, kept for later spin, puff direction and sound pitch draws.
     */
    private final RandomSource litterRandom;
    private final float baseSize;
    private final float baseAlpha;
    /**
     * Petal render lift in blocks; zero for every other kind.
     */
    private final float petalRenderDepthBias;
    /**
     * Extra height above the ground, taken from the spawn's y argument and clamped to the kind's
     * pile height bounds; added when the particle is built and in surfaceBelow, subtracted
     * whenever the ground level under the litter is needed.
     */
    private final double restOffset;
    /**
     * Branch side-twig shape, fixed at construction from bits of the spawn seed so the same spawn
     * arguments always give the same twig.
     */
    private final boolean branchHasSideTwig;
    private final boolean desertPebbleVisual;
    private final float branchTwigSide;
    private final float branchTwigAlong;
    private final float branchTwigLength;
    private final float branchTwigYaw;
    /**
     * Random phase in [0, 2π) so several sinking pieces do not sway in step.
     */
    private final float waterSinkPhase;
    /**
     * Value 0 to 7 from the spawn seed; selects sprites and colour palettes for sand, desert and
     * shell looks.
     */
    private final int visualVariant;
    /**
     * Sign, -1 or 1, of the yaw a rolling pebble gains as it travels.
     */
    private final float pebbleYawDirection;
    /**
     * True while the particle is in ACTIVE and included in ACTIVE_COUNTS; remove() clears it once
     * so repeated removal does not decrement twice, and every scan treats false as dead.
     */
    private boolean countedActive = true;
    /**
     * Motion state: falling means gravity or sinking applies; onWaterSurface marks litter resting
     * on water; sinkingInWater marks the slow water sink. stepMotion sets and clears them
     * together.
     */
    private boolean falling;
    private boolean onWaterSurface;
    private boolean sinkingInWater;
    /**
     * Set once a splash has been spawned, after which waterImpactBetween is no longer called for
     * this particle.
     */
    private boolean waterImpactPlayed;
    /**
     * Whether a contact body touched the litter last tick; the change from false to true counts as
     * entering contact for the sound gate.
     */
    private boolean playerContacting;
    private int waterSinkTicks;
    /**
     * Spin added to roll each tick and then decayed by the kind's rotation retention.
     */
    private float spinMomentum;
    /**
     * Cuboid angles for pebble kinds, with previous-tick copies for interpolation; stepMotion only
     * advances the yaw and keeps pitch and roll at zero.
     */
    private float cubePitch;
    private float cubeRoll;
    private float cubeYaw;
    private float oCubePitch;
    private float oCubeRoll;
    private float oCubeYaw;
    /**
     * Light value cached during extract so every face of one frame uses the same light; -1 outside
     * extract makes getLightCoords sample the world instead.
     */
    private int renderPackedLight = -1;

    static {
        ParticleLayerDrawOrder.register(LITTER_LAYER, DRAW_PRIORITY, false);
        ParticleLayerDrawOrder.register(LITTER_MODEL_LAYER, DRAW_PRIORITY, false);
        for (Kind kind : Kind.values()) {
            ACTIVE.put(kind, new ArrayList<>());
            LAST_CONTACT_SOUND_TICKS[kind.ordinal()] = Long.MIN_VALUE;
        }
    }

    /**
     * Builds one litter piece. The spawn's yv argument is used as the rest height rather than as
     * motion, and most visual choices are derived either from the random source or from a seed
     * hashed from the spawn arguments.
     */
    private InteractiveGroundLitterParticle(Kind kind, ClientLevel level, double x, double y, double z,
                                            double xv, double yv, double zv, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, xv, yv, zv, sprites.first());
        // fastConfig may be null here; randomSize falls back to the kind's default size in that
        // case.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.kind = kind;
        this.litterRandom = random;
        // Vanilla movement and collision are off; stepMotion does its own block checks for
        // support, walls and water.
        this.hasPhysics = false;
        this.friction = 1.0F;
        // With friction 1 and lifetime Integer.MAX_VALUE the age check in tick is reached only
        // after that many ticks, so removal comes from config changes, distance, or water impact.
        this.lifetime = Integer.MAX_VALUE;
        this.baseSize = randomSize(kind, config, random);
        // Petals get a random opacity in [0.80, 0.96]; every other kind is fully opaque.
        this.baseAlpha = kind == Kind.PETAL ? 0.80F + random.nextFloat() * 0.16F : 1.0F;
        this.petalRenderDepthBias = kind == Kind.PETAL
                ? PETAL_RENDER_DEPTH_BIAS_MIN + random.nextFloat() * PETAL_RENDER_DEPTH_BIAS_RANGE
                : 0.0F;
        // yv becomes the rest offset, clamped between the kind's min and max pile heights; a spawn
        // with yv = 0.12 rests 0.12 blocks above the ground surface.
        this.restOffset = Mth.clamp(yv, kind.minPileHeight(), kind.maxPileHeight());
        // Deterministic hash of the spawn position and horizontal arguments, so identical spawn
        // calls produce identical twig shape, variant and pebble yaw direction.
        long branchVisualSeed = branchVisualSeed(x, y, z, xv, zv);
        // Three seed bits (39 to 41) give a variant from 0 to 7.
        this.visualVariant = (int) ((branchVisualSeed >>> 39) & 7L);
        // Only pebble kinds check the biome, sampled 0.05 below the spawn point, to switch to sand
        // or terracotta looks.
        this.desertPebbleVisual = kind.rollsLikePebble()
                && isDesertLikeBiome(level, BlockPos.containing(x, y - 0.05, z));
        // A branch gets a side twig only when seed bits 2 and 3 are both zero, i.e. for one of the
        // four possible values.
        this.branchHasSideTwig = kind == Kind.BRANCH && ((branchVisualSeed >>> 2) & 3L) == 0L;
        this.branchTwigSide = ((branchVisualSeed >>> 6) & 1L) == 0L ? -1.0F : 1.0F;
        // Twig placement in model pixels: along the stick in [-1.75, 1.75], length in [1.55,
        // 2.60], and angle off the stick in [48, 76] degrees, each from 10 seed bits via hashUnit.
        this.branchTwigAlong = -1.75F + hashUnit(branchVisualSeed, 8) * 3.5F;
        this.branchTwigLength = 1.55F + hashUnit(branchVisualSeed, 18) * 1.05F;
        this.branchTwigYaw = (float) Math.toRadians(48.0F + hashUnit(branchVisualSeed, 28) * 28.0F);
        this.waterSinkPhase = random.nextFloat() * (float) (Math.PI * 2.0);
        this.pebbleYawDirection = ((branchVisualSeed >>> 37) & 1L) == 0L ? -1.0F : 1.0F;
        // Moves the particle up by its rest offset so it starts at the height surfaceBelow will
        // report for it.
        this.y += this.restOffset;
        // Provisional size; updateVisuals replaces it on the first tick with the fade-in size.
        this.quadSize = this.baseSize * 0.55F;
        this.roll = random.nextFloat() * (float) (Math.PI * 2.0);
        this.oRoll = this.roll;
        // Initial spin in [-amount/2, amount/2]: 0.026 wide for petals, 0.010 for pebbles, 0.018
        // otherwise.
        this.spinMomentum = randomCentered(random, kind == Kind.PETAL ? 0.026F : kind.rollsLikePebble() ? 0.010F : 0.018F);
        this.cubeYaw = this.roll;
        this.oCubeYaw = this.cubeYaw;
        this.xd = xv;
        // yd starts at zero because the spawn's vertical argument was spent on restOffset.
        this.yd = 0.0;
        this.zd = zv;
        if (kind == Kind.PETAL) {
            // Petals pick among their sprites through SpriteSet.get with an index from 0 to 3
            // against a span of 3, so each index selects a different point along the set.
            this.setSprite(sprites.get(random.nextInt(4), 3));
        }
        applyInitialColor(kind, random);
        // Starts invisible; updateVisuals sets the real alpha once the fade-in passes its
        // threshold.
        this.setAlpha(0.0F);
        // Registration must match remove(), which decrements exactly once while countedActive is
        // true.
        ACTIVE_COUNTS[kind.ordinal()]++;
        ACTIVE.get(kind).add(this);
    }

    /**
     * Binds each registered litter particle type to a Provider carrying its Kind, so created
     * particles know which behaviour and model to use.
     */
    public static void registerFactories() {
        ParticleProviderRegistry.getInstance().register(
                BloomMod.BRANCH_LITTER_PARTICLE,
                sprites -> new Provider(Kind.BRANCH, sprites)
        );
        ParticleProviderRegistry.getInstance().register(
                BloomMod.PEBBLE_LITTER_PARTICLE,
                sprites -> new Provider(Kind.PEBBLE, sprites)
        );
        ParticleProviderRegistry.getInstance().register(
                BloomMod.BEACH_PEBBLE_LITTER_PARTICLE,
                sprites -> new Provider(Kind.BEACH_PEBBLE, sprites)
        );
        ParticleProviderRegistry.getInstance().register(
                BloomMod.SHELL_LITTER_PARTICLE,
                sprites -> new Provider(Kind.SHELL, sprites)
        );
        ParticleProviderRegistry.getInstance().register(
                BloomMod.PETAL_LITTER_PARTICLE,
                sprites -> new Provider(Kind.PETAL, sprites)
        );
    }

    /**
     * Counter value only; it is not recomputed from the list, so it reflects constructor and
     * remove() bookkeeping.
     */
    public static int activeCount(Kind kind) {
        return ACTIVE_COUNTS[kind.ordinal()];
    }

    /**
     * Clears the bookkeeping without removing the particles; those particles keep countedActive
     * true, so their later remove() still decrements, and the Math.max in remove() keeps the
     * counter from going below zero.
     */
    public static void resetActiveCount(Kind kind) {
        ACTIVE_COUNTS[kind.ordinal()] = 0;
        ACTIVE.get(kind).clear();
    }

    /**
     * Removes every live particle of a kind, then clears the list and counter.
     */
    public static void removeAll(Kind kind) {
        List<InteractiveGroundLitterParticle> particles = ACTIVE.get(kind);
        if (particles == null || particles.isEmpty()) {
            return;
        }
        // Iterates a copy because each remove() call takes the particle out of this same list.
        for (InteractiveGroundLitterParticle particle : new ArrayList<>(particles)) {
            if (particle != null && particle.isAlive()) {
                particle.remove();
            }
        }
        // Forces zero even though each remove() already decremented, covering entries that were
        // dead or uncounted and so skipped.
        ACTIVE_COUNTS[kind.ordinal()] = 0;
        particles.clear();
    }

    /**
     * Plays one contact sound per enabled litter kind, for the particle that scores highest
     * against the active contact bodies.
     */
    public static void tickContactSounds(Minecraft minecraft, ExperimentalConfig config) {
        if (minecraft == null
                || minecraft.level == null
                || minecraft.player == null
                || config == null
                || !config.enabled) {
            return;
        }
        LocalPlayer player = minecraft.player;
        List<InteractiveContactBody> bodies = InteractiveContactBody.activeBodies(player, config);
        if (bodies.isEmpty()) {
            return;
        }
        // Each kind is handled on its own: it is skipped when disabled or muted, and at most one
        // sound plays per kind per call, further limited by the kind's cooldown in
        // playContactSound.
        for (Kind kind : Kind.values()) {
            if (!kind.enabled(config)) {
                continue;
            }
            double kindVolume = soundVolume(kind.contactVolume(config));
            if (kindVolume <= 0.0) {
                continue;
            }
            List<InteractiveGroundLitterParticle> particles = ACTIVE.get(kind);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            // Score = proximity × (0.70 + min(1.65, bodySpeed × 8.5)) × body push multiplier +
            // min(0.85, particle speed × 7). Example: proximity 0.5, body speed 0.1, multiplier 1
            // and particle speed 0.02 give 0.5 × 1.55 + 0.14 = 0.915.
            double bestScore = 0.0;
            InteractiveGroundLitterParticle best = null;
            for (int i = particles.size() - 1; i >= 0; i--) {
                InteractiveGroundLitterParticle particle = particles.get(i);
                if (particle == null || !particle.isAlive() || !particle.countedActive) {
                    continue;
                }
                for (InteractiveContactBody body : bodies) {
                    double bodySpeed = body.horizontalSpeed();
                    // Bodies that are barely moving are ignored here, so a standing player does
                    // not keep scoring against nearby litter.
                    if (bodySpeed < CONTACT_SOUND_SCAN_MIN_PLAYER_SPEED) {
                        continue;
                    }
                    if (!particle.isBodyOnSameLevel(body)) {
                        continue;
                    }
                    // The kind's reaction radius is scaled per body; beyond it, or with proximity
                    // under 0.035 at its edge, the pair is skipped.
                    double radius = kind.reactionRadius(config) * body.radiusMultiplier();
                    double dx = particle.x - body.x();
                    double dz = particle.z - body.z();
                    double distanceSq = dx * dx + dz * dz;
                    if (distanceSq > radius * radius) {
                        continue;
                    }
                    // The 1.0E-6 floor keeps the distance nonzero for a body standing exactly on
                    // the particle.
                    double distance = Math.sqrt(Math.max(1.0E-6, distanceSq));
                    double proximity = 1.0 - Mth.clamp(distance / radius, 0.0, 1.0);
                    if (proximity < CONTACT_SOUND_SCAN_MIN_PROXIMITY) {
                        continue;
                    }
                    double particleSpeed = horizontalSpeed(particle.xd, particle.zd);
                    double score = proximity
                            * (0.70 + Math.min(1.65, bodySpeed * 8.5))
                            * body.pushMultiplier()
                            + Math.min(0.85, particleSpeed * 7.0);
                    if (score > bestScore) {
                        bestScore = score;
                        best = particle;
                    }
                }
            }
            // The best pair must score at least 0.06; its score, clamped to [0, 1], becomes the
            // hit strength that sets volume and pitch.
            if (best != null && bestScore >= 0.06) {
                double hit = Mth.clamp(bestScore, 0.0, 1.0);
                playContactSound(minecraft, kind, best.litterRandom, best.x, best.y, best.z, kindVolume, hit);
            }
        }
    }

    public static void renderSubmergedBeforeWater(LevelRenderContext context) {
        // Intentionally empty.
    }

    /**
     * True as soon as one live particle of the kind lies within radius horizontally and within
     * 1.25 blocks vertically; dead or uncounted entries visited along the way are pruned from the
     * list.
     */
    public static boolean hasNearby(Kind kind, double x, double y, double z, double radius) {
        double radiusSq = radius * radius;
        List<InteractiveGroundLitterParticle> active = ACTIVE.get(kind);
        // Walking backwards lets entries be removed by index without skipping the next one.
        for (int i = active.size() - 1; i >= 0; i--) {
            InteractiveGroundLitterParticle particle = active.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                active.remove(i);
                continue;
            }
            if (Math.abs(particle.y - y) > 1.25) {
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
     * Counts live particles whose x and z floor to the given block column and whose y is within
     * 1.25 of the given height, pruning dead entries while it walks.
     */
    public static int countInColumn(Kind kind, int blockX, int blockZ, double y) {
        int count = 0;
        List<InteractiveGroundLitterParticle> active = ACTIVE.get(kind);
        for (int i = active.size() - 1; i >= 0; i--) {
            InteractiveGroundLitterParticle particle = active.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                active.remove(i);
                continue;
            }
            if (Mth.floor(particle.x) == blockX
                    && Mth.floor(particle.z) == blockZ
                    && Math.abs(particle.y - y) <= 1.25) {
                count++;
            }
        }
        return count;
    }

    /**
     * Estimates how high litter already stacks near a point: each neighbour within the radius adds
     * a weight falling linearly from 1 at the centre to 0 at the edge, and eight full weights
     * reach maxHeight. Example: maxHeight 0.3 and four neighbours at half radius give 0.3 × 2 / 8
     * = 0.075.
     */
    public static double localPileHeight(Kind kind, double x, double y, double z, double radius, double maxHeight) {
        double safeRadius = Math.max(LOCAL_HEIGHT_WEIGHT_RADIUS_MIN, radius);
        double radiusSq = safeRadius * safeRadius;
        double weightedCount = 0.0;
        List<InteractiveGroundLitterParticle> active = ACTIVE.get(kind);
        for (int i = active.size() - 1; i >= 0; i--) {
            InteractiveGroundLitterParticle particle = active.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                active.remove(i);
                continue;
            }
            // Compares ground levels (y minus restOffset), so a neighbour already lifted by its
            // own pile height is still matched by its base.
            if (Math.abs(particle.y - particle.restOffset - y) > 1.25) {
                continue;
            }
            double dx = particle.x - x;
            double dz = particle.z - z;
            double distanceSq = dx * dx + dz * dz;
            if (distanceSq > radiusSq) {
                continue;
            }
            double distance = Math.sqrt(distanceSq);
            double weight = 1.0 - Mth.clamp(distance / safeRadius, 0.0, 1.0);
            weightedCount += weight;
        }
        // Clamped so a crowded area cannot exceed maxHeight.
        return Mth.clamp(maxHeight * weightedCount / 8.0, 0.0, maxHeight);
    }

    @Override
    public void tick() {
        // Previous position and angles are saved before anything changes so extract and
        // modelBodyRotation can interpolate with partialTicks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        this.oCubePitch = this.cubePitch;
        this.oCubeRoll = this.cubeRoll;
        this.oCubeYaw = this.cubeYaw;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Litter disappears as soon as the feature or its kind is switched off, and it also
        // decrements the active bookkeeping on the way out.
        if (config == null || !config.enabled || !this.kind.enabled(config)) {
            this.remove();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            this.remove();
            return;
        }
        // Keeps litter up to 8 blocks beyond its spawn range; since the range is clamped to at
        // least 4, the limit is at least 12. A range of 32 removes litter farther than 40 blocks
        // from the player.
        double maxDistance = Math.max(8.0, this.kind.spawnRange(config) + 8.0);
        if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > maxDistance * maxDistance) {
            this.remove();
            return;
        }
        // Push, puff and wind only change motion; stepMotion then applies all of it together with
        // friction, so they must run first.
        applyPlayerPush(minecraft.player, config);
        applyLandingPuff(minecraft.player, config);
        applyWindWave(minecraft.player, config);
        stepMotion(config);
        // stepMotion can remove the particle on water impact, in which case the visual update is
        // skipped.
        if (!this.isAlive()) {
            return;
        }
        updateVisuals();
    }

    @Override
    public Layer getLayer() {
        // Petals use the flat quad layer; every other kind draws cuboids on the model layer,
        // though extract may route them to the underwater layer through modelLayer.
        return this.kind == Kind.PETAL ? LITTER_LAYER : LITTER_MODEL_LAYER;
    }

    /**
     * Lets other render code recognise this class's model layer by identity.
     */
    public static boolean isGroundModelRenderLayer(Layer layer) {
        return layer == LITTER_MODEL_LAYER;
    }

    public static int drawPriority() {
        return ParticleLayerDrawOrder.priority(LITTER_MODEL_LAYER);
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTicks) {
        Vec3 cameraPos = camera.position();
        double renderWorldX = Mth.lerp(partialTicks, this.xo, this.x);
        double renderWorldY = Mth.lerp(partialTicks, this.yo, this.y);
        double renderWorldZ = Mth.lerp(partialTicks, this.zo, this.z);
        // Light is sampled once and cached in renderPackedLight so every face built during this
        // call, which asks getLightCoords again, gets the same value.
        int packedLight = this.getLightCoords(partialTicks);
        double canopyShadeMultiplier = ExperimentalCanopyShadeTint.multiplier(packedLight);
        float oldRed = this.rCol;
        float oldGreen = this.gCol;
        float oldBlue = this.bCol;
        this.renderPackedLight = packedLight;
        // Canopy shade is multiplied into the colour fields only for this call; the finally block
        // restores them so the tint does not compound from frame to frame.
        this.rCol *= (float) canopyShadeMultiplier;
        this.gCol *= (float) canopyShadeMultiplier;
        this.bCol *= (float) canopyShadeMultiplier;
        try {
            if (this.kind == Kind.PETAL) {
                // Turns the quad flat onto the ground, then spins it around its own normal by the
                // interpolated roll.
                Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0));
                rotation.rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));
                float renderX = (float) (renderWorldX - cameraPos.x());
                float renderY = (float) (renderWorldY + this.petalRenderDepthBias - cameraPos.y());
                float renderZ = (float) (renderWorldZ - cameraPos.z());
                extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTicks);
                // When a floating petal is seen from below the water (the camera more than 0.02
                // under the water line), a second copy is drawn 0.018 below the surface so it
                // stays visible from underneath.
                if (this.onWaterSurface) {
                    double waterSurfaceY = renderWorldY + this.petalRenderDepthBias - WATER_FLOAT_OFFSET;
                    if (cameraPos.y() < waterSurfaceY - WATER_UNDERSIDE_CAMERA_MARGIN) {
                        float undersideY = (float) (waterSurfaceY - WATER_UNDERSIDE_RENDER_DEPTH - cameraPos.y());
                        extractRotatedQuad(renderState, new Quaternionf(rotation), renderX, undersideY, renderZ, partialTicks);
                    }
                }
            } else {
                float renderX = (float) (renderWorldX - cameraPos.x());
                float renderY = (float) (renderWorldY - cameraPos.y());
                float renderZ = (float) (renderWorldZ - cameraPos.z());
                extractGroundLitterModel(renderState, renderX, renderY, renderZ, partialTicks);
            }
        } finally {
            this.rCol = oldRed;
            this.gCol = oldGreen;
            this.bCol = oldBlue;
            this.renderPackedLight = -1;
        }
    }

    @Override
    public int getLightCoords(float partialTicks) {
        if (this.renderPackedLight >= 0) {
            return this.renderPackedLight;
        }
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.15D, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            ACTIVE_COUNTS[this.kind.ordinal()] = Math.max(0, ACTIVE_COUNTS[this.kind.ordinal()] - 1);
            ACTIVE.get(this.kind).remove(this);
        }
        super.remove();
    }

    /**
     * Pushes the litter away from, and along, the closest contact body and may play a contact
     * sound. A null contact resets the contact flag so the next touch counts as entering.
     */
    private void applyPlayerPush(LocalPlayer player, ExperimentalConfig config) {
        double radius = this.kind.reactionRadius(config);
        // Floating litter measures from the water line, grounded litter from the ground under it,
        // so a player at that level can reach it.
        double litterSurfaceY = this.onWaterSurface ? this.y - WATER_FLOAT_OFFSET : this.y - this.restOffset - GROUND_OFFSET;
        InteractiveContactBody.Contact contact = InteractiveContactBody.closestContact(
                player,
                config,
                this.x,
                this.z,
                litterSurfaceY,
                PLAYER_LEVEL_TOLERANCE,
                radius,
                WATER_REACTION_RADIUS_MULTIPLIER,
                this.kind.floatsOnWater() && this.onWaterSurface,
                0.62
        );
        if (contact == null) {
            this.playerContacting = false;
            return;
        }

        double dx = contact.dx();
        double dz = contact.dz();
        double distance = contact.distance();
        Vec3 movement = contact.movement();
        double moveX = movement.x();
        double moveZ = movement.z();
        double moveSpeed = contact.moveSpeed();
        double proximity = contact.proximity();
        // A sound on entry needs a new contact with proximity of at least 0.065; the flag is then
        // set until a tick with no contact.
        boolean enteringContact = !this.playerContacting && proximity >= CONTACT_SOUND_ENTRY_PROXIMITY;
        this.playerContacting = true;
        double awayX = dx / distance;
        double awayZ = dz / distance;
        double directionX = awayX;
        double directionZ = awayZ;
        // Direction blends 0.62 of the away direction with the body's movement direction and
        // renormalises. Example: away (1, 0) and movement (0, 1) give (0.62, 1) with length 1.177,
        // so about (0.53, 0.85).
        if (moveSpeed > 0.0001) {
            directionX = directionX * 0.62 + moveX / moveSpeed;
            directionZ = directionZ * 0.62 + moveZ / moveSpeed;
            double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            if (directionLength > 0.0001) {
                directionX /= directionLength;
                directionZ /= directionLength;
            }
        }

        double pushMultiplier = contact.waterInteraction() ? WATER_PUSH_MULTIPLIER : 1.0;
        // Strength = pushStrength × proximity × (0.55 + min(1.40, moveSpeed × 7)) × water and body
        // multipliers. Example: 0.1 × 0.5 × (0.55 + 1.40) = 0.0975 for a body moving at 0.2.
        double strength = this.kind.pushStrength(config)
                * proximity
                * (0.55 + Math.min(1.40, moveSpeed * 7.0))
                * pushMultiplier
                * contact.pushMultiplier();
        // The sound is decided from this tick's strength before motion changes, so the sound
        // matches the push that caused it.
        playContactSoundIfNeeded(config, strength, moveSpeed, proximity, enteringContact);
        this.xd += directionX * strength;
        this.zd += directionZ * strength;
        // Harder pushes add more random spin, up to ±3.75 times the strength.
        this.spinMomentum += randomCentered(this.litterRandom, (float) (strength * 7.5));
        capHorizontalVelocity();
    }

    /**
     * Adds a passing wind wave's push, sampled at the litter's position; nothing happens when no
     * wave is active there.
     */
    private void applyWindWave(LocalPlayer player, ExperimentalConfig config) {
        InteractiveWindWaveController.Wave wave = InteractiveWindWaveController.sample(player, config, this.x, this.y, this.z);
        if (wave == null) {
            return;
        }
        // Material response to wind: petals 0.78, pebbles 0.16, shells 0.26, branches 0.34, and
        // 72% of that on or in water.
        double materialScale = this.kind == Kind.PETAL ? 0.78 : this.kind.rollsLikePebble() ? 0.16 : this.kind == Kind.SHELL ? 0.26 : 0.34;
        if (this.onWaterSurface || this.sinkingInWater) {
            materialScale *= 0.72;
        }
        double strength = this.kind.pushStrength(config) * wave.strength() * materialScale;
        this.xd += wave.directionX() * strength;
        this.zd += wave.directionZ() * strength;
        // Grounded non-pebble litter gets a small upward kick, at least 0.0018 × wave strength,
        // which stepMotion then treats as leaving the surface.
        if (!this.falling && !this.onWaterSurface && !this.sinkingInWater && !this.kind.rollsLikePebble()) {
            this.yd = Math.max(this.yd, 0.0018 * wave.strength());
        }
        this.spinMomentum += randomCentered(this.litterRandom, (float) (strength * 4.0));
        capHorizontalVelocity();
    }

    /**
     * Scatters grounded litter away from a contact body landing nearby, lifting it into a short
     * fall; litter on or in water is ignored.
     */
    private void applyLandingPuff(LocalPlayer player, ExperimentalConfig config) {
        if (this.onWaterSurface || this.sinkingInWater) {
            return;
        }
        // The landing search radius is the reaction radius divided by 0.75, about a third wider
        // than the push radius.
        double radius = this.kind.reactionRadius(config);
        double litterSurfaceY = this.y - this.restOffset - GROUND_OFFSET;
        InteractiveContactBody.LandingContact contact = InteractiveContactBody.landingContact(
                player,
                config,
                this.x,
                this.z,
                litterSurfaceY,
                radius / 0.75
        );
        if (contact == null) {
            return;
        }

        double directionX = contact.dx() / contact.distance();
        double directionZ = contact.dz() / contact.distance();
        // When the landing point is almost on top of the litter, a random direction avoids
        // dividing into a meaningless or near-zero vector.
        if (contact.distance() < 0.025) {
            float angle = this.litterRandom.nextFloat() * (float) (Math.PI * 2.0);
            directionX = Math.cos(angle);
            directionZ = Math.sin(angle);
        }

        // Material weight for puffs: petals 1.08, branches 0.90, shells 0.78, pebbles 0.72; it
        // scales both the sideways push and the lift.
        double materialWeight = this.kind == Kind.PETAL ? 1.08 : this.kind.rollsLikePebble() ? 0.72 : this.kind == Kind.SHELL ? 0.78 : 0.90;
        double strength = this.kind.pushStrength(config)
                * contact.proximity()
                * contact.strength()
                * 2.25
                * materialWeight;
        this.xd += directionX * strength;
        this.zd += directionZ * strength;

        // Lift is at least 0.010 × proximity × landing strength × material × configured lift
        // (clamped to [0, 3]), and never lowers an existing upward motion.
        double liftScale = Mth.clamp(config.interactiveLandingPuffLift, 0.0, 3.0);
        this.yd = Math.max(this.yd, 0.010 * contact.proximity() * contact.strength() * materialWeight * liftScale);
        // Forcing falling makes stepMotion apply gravity to the lift instead of snapping the
        // litter back onto its surface.
        this.falling = true;
        this.spinMomentum += randomCentered(this.litterRandom, (float) (strength * 7.0));
        // Treated as an entering contact with a synthetic body speed of 0.12 plus 7% of the
        // landing strength, so puffs pass the movement gate.
        playContactSoundIfNeeded(config, strength, 0.12 + contact.strength() * 0.07, contact.proximity(), true);
        capHorizontalVelocity();
    }

    /**
     * Decides whether a push or puff is strong enough to sound and how hard. Hit = strength / kind
     * reference + speed × 3 + proximity × 0.8, clamped to [0, 1]; for a pebble, strength 0.01,
     * speed 0.05 and proximity 0.3 give 0.18 + 0.15 + 0.24 = 0.57.
     */
    private void playContactSoundIfNeeded(ExperimentalConfig config,
                                          double strength,
                                          double moveSpeed,
                                          double proximity,
                                          boolean enteringContact) {
        if (config == null) {
            return;
        }
        // Either the body moves fast enough while close enough, or contact has just begun at entry
        // proximity; otherwise no sound is considered.
        boolean movingContact = moveSpeed >= CONTACT_SOUND_MIN_PLAYER_SPEED
                && proximity >= CONTACT_SOUND_MIN_PROXIMITY;
        boolean entryContact = enteringContact && proximity >= CONTACT_SOUND_ENTRY_PROXIMITY;
        if (!movingContact && !entryContact) {
            return;
        }
        double kindVolume = soundVolume(this.kind.contactVolume(config));
        if (kindVolume <= 0.0) {
            return;
        }
        // An entry contact is scored as if moving at least 0.035 and at the entry proximity, so a
        // slow first touch still produces an audible hit.
        double effectiveMoveSpeed = Math.max(moveSpeed, entryContact ? 0.035 : 0.0);
        double effectiveProximity = Math.max(proximity, entryContact ? CONTACT_SOUND_ENTRY_PROXIMITY : 0.0);
        double hit = Mth.clamp(strength / this.kind.contactReferenceStrength()
                + effectiveMoveSpeed * 3.0
                + effectiveProximity * 0.8, 0.0, 1.0);
        playContactSound(Minecraft.getInstance(), this.kind, this.litterRandom, this.x, this.y, this.z, kindVolume, hit);
    }

    /**
     * Per-kind cooldown: returns false while fewer than contactCooldownTicks have passed since the
     * last sound. Example: last sound at 100 with a cooldown of 16 blocks 110 and allows 116; a
     * game time earlier than the stored one also allows playback.
     */
    private static boolean claimContactSoundSlot(Kind kind) {
        int ordinal = kind.ordinal();
        long gameTime = Minecraft.getInstance().level == null ? Long.MIN_VALUE : Minecraft.getInstance().level.getGameTime();
        long lastTick = LAST_CONTACT_SOUND_TICKS[ordinal];
        if (lastTick != Long.MIN_VALUE && gameTime >= lastTick && gameTime - lastTick < kind.contactCooldownTicks()) {
            return false;
        }
        LAST_CONTACT_SOUND_TICKS[ordinal] = gameTime;
        return true;
    }

    /**
     * Plays one positional contact sound, gated first by the sound interop check and then by the
     * kind's cooldown.
     */
    private static void playContactSound(Minecraft minecraft,
                                         Kind kind,
                                         RandomSource random,
                                         double x,
                                         double y,
                                         double z,
                                         double kindVolume,
                                         double hit) {
        if (minecraft == null || minecraft.level == null || minecraft.getSoundManager() == null) {
            return;
        }
        // The interop check comes first so a refused sound does not use up the cooldown slot.
        if (!ShineSoundInterop.allowsPlayback(kind.feature(), minecraft.level, x, y, z, kind.contactSound())
                || !claimContactSoundSlot(kind)) {
            return;
        }
        // Volume = clamped kind volume × gain for the hit, clamped again to [0, 3]; a pebble at
        // full hit and volume 1 asks for 2.13.
        float volume = (float) (kindVolume * kind.contactGain(hit));
        float pitch = kind.contactPitch(random, hit);
        minecraft.getSoundManager().play(new SimpleSoundInstance(
                kind.contactSound(),
                SoundSource.PLAYERS,
                Mth.clamp(volume, 0.0F, 3.0F),
                pitch,
                SoundInstance.createUnseededRandom(),
                x,
                y,
                z
        ));
    }

    /**
     * Uses the same reference height as applyPlayerPush, so the sound scan and the push agree on
     * which bodies are at the litter's level.
     */
    private boolean isBodyOnSameLevel(InteractiveContactBody body) {
        double litterSurfaceY = this.onWaterSurface ? this.y - WATER_FLOAT_OFFSET : this.y - this.restOffset - GROUND_OFFSET;
        return body.isNearLevel(litterSurfaceY, PLAYER_LEVEL_TOLERANCE);
    }

    /**
     * Moves the litter one tick: decide falling, apply vertical motion, block movement into solid
     * blocks, settle on the next surface or start a fall, handle water entry, then apply friction
     * and rotation. State flags are updated together at each step so they stay consistent for the
     * next tick.
     */
    private void stepMotion(ExperimentalConfig config) {
        Surface currentSurface = surfaceBelow(this.x, this.y, this.z);
        // No surface at all, or one more than LANDING_SNAP_DISTANCE below, means the litter is in
        // the air.
        if (currentSurface == null || this.y > currentSurface.y() + LANDING_SNAP_DISTANCE) {
            this.falling = true;
        }

        if (this.falling) {
            // Sinking continues only while the litter is still inside water; leaving the water
            // switches to normal gravity.
            if (this.sinkingInWater && isWaterAt(this.x, this.y, this.z)) {
                applyWaterSinkingMotion(config);
            } else {
                this.sinkingInWater = false;
                applyGravity(config);
            }
        } else {
            // Grounded litter is pinned to the surface height every tick, so small floor changes
            // and rest offset are followed exactly.
            this.yd = 0.0;
            this.sinkingInWater = false;
            this.waterSinkTicks = 0;
            if (currentSurface != null) {
                this.y = currentSurface.y();
                this.onWaterSurface = currentSurface.water();
            }
        }

        double nextX = this.x + this.xd;
        double nextY = this.y + this.yd;
        double nextZ = this.z + this.zd;
        // Probes 0.02 above the target; if that spot is solid, horizontal motion is reversed and
        // cut to 12% and the litter stays in place this tick, a small bounce off walls.
        if (!canOccupy(nextX, nextY + 0.02, nextZ)) {
            this.xd *= -0.12;
            this.zd *= -0.12;
            nextX = this.x;
            nextZ = this.z;
        }

        Surface nextSurface = surfaceBelow(nextX, nextY, nextZ);
        // No support below the target starts a fall; gravity is applied here only if the litter
        // was not already falling, since the falling branch above already did.
        if (nextSurface == null) {
            if (!this.falling) {
                this.falling = true;
                applyGravity(config);
            }
            nextY = this.y + this.yd;
            this.onWaterSurface = false;
        } else if (this.falling && nextY <= nextSurface.y() + LANDING_SNAP_DISTANCE) {
            nextY = nextSurface.y();
            this.yd = 0.0;
            this.falling = false;
            this.sinkingInWater = false;
            this.waterSinkTicks = 0;
            this.onWaterSurface = nextSurface.water();
            this.xd *= 0.62;
            this.zd *= 0.62;
        } else if (!this.falling) {
            // A drop bigger than LEDGE_DROP_THRESHOLD starts a fall; a slow-sinking kind starting
            // in water sinks instead of falling at full gravity.
            if (nextSurface.y() < this.y - LEDGE_DROP_THRESHOLD) {
                this.falling = true;
                this.onWaterSurface = false;
                this.sinkingInWater = this.kind.sinksSlowlyInWater() && isWaterAt(this.x, this.y, this.z);
                if (this.sinkingInWater) {
                    applyWaterSinkingMotion(config);
                } else {
                    applyGravity(config);
                }
                nextY = this.y + this.yd;
            } else {
                nextY = nextSurface.y();
                this.onWaterSurface = nextSurface.water();
            }
        }

        double oldX = this.x;
        double oldY = this.y;
        double oldZ = this.z;
        // Looks for a water-surface crossing between the old and new height unless a splash was
        // already spawned.
        WaterImpact waterImpact = this.waterImpactPlayed ? null : waterImpactBetween(oldY, nextX, nextY, nextZ);
        // A branch inside water counts as an impact even without a crossing, provided a water
        // surface is found within the next blocks above it; the impact below then removes it.
        if (waterImpact == null && this.kind == Kind.BRANCH && isWaterAt(nextX, nextY, nextZ)) {
            double surfaceY = waterSurfaceAbove(nextX, nextY, nextZ);
            if (!Double.isNaN(surfaceY)) {
                waterImpact = new WaterImpact(nextX, surfaceY, nextZ);
            }
        }
        // Position is committed before the splash so the splash and sound use the final
        // coordinates while the particle stays consistent.
        this.setPos(nextX, nextY, nextZ);
        if (waterImpact != null) {
            this.waterImpactPlayed = true;
            spawnWaterImpact(waterImpact.x(), waterImpact.y(), waterImpact.z());
            if (this.kind == Kind.BRANCH) {
                this.remove();
                return;
            }
            // Slow-sinking kinds start sinking just under the impact surface with at least a small
            // downward speed, 4% of the fall speed or 0.004, whichever is larger.
            if (this.kind.sinksSlowlyInWater()) {
                this.sinkingInWater = true;
                this.falling = true;
                this.onWaterSurface = false;
                this.waterSinkTicks = 0;
                this.setPos(this.x, Math.min(this.y, waterImpact.y() - 0.018), this.z);
                this.yd = Math.min(this.yd, -Math.max(0.004, this.kind.fallSpeed(config) * 0.04));
            }
            // Entering water damps horizontal motion to 55%, and downward motion too.
            this.xd *= 0.55;
            this.zd *= 0.55;
            if (this.yd < 0.0) {
                this.yd *= 0.55;
            }
        }

        double slideSpeed = horizontalSpeed(this.xd, this.zd);
        // Sliding grounded petals report to the leaf litter sound controller, which handles their
        // rustle separately from contact sounds.
        if (this.kind == Kind.PETAL && !this.falling && slideSpeed > 0.0015) {
            LeafLitterSoundController.recordSlide(this.x, this.y, this.z, slideSpeed, this.onWaterSurface);
        }

        // Sinking litter uses the water friction; otherwise the ground or floating friction.
        // Components under 0.0008 are zeroed so resting litter actually stops instead of drifting
        // by tiny amounts.
        double friction = this.sinkingInWater ? this.kind.waterFriction(config) : surfaceFriction(config, this.onWaterSurface);
        this.xd *= friction;
        this.zd *= friction;
        if (Math.abs(this.xd) < 0.0008) {
            this.xd = 0.0;
        }
        if (Math.abs(this.zd) < 0.0008) {
            this.zd = 0.0;
        }

        // Spin decays by the rotation retention each tick. Movement adds extra roll of (xd - zd) ×
        // 0.25, faded out when retention drops below 0.90.
        double rotationFriction = this.kind.rotationFriction(config);
        double rotationRetention = 1.0 - rotationFriction;
        float movementSpin = (float) ((this.xd - this.zd) * 0.25 * Mth.clamp(rotationRetention / 0.90, 0.0, 1.0));
        this.roll += this.spinMomentum + movementSpin;
        this.spinMomentum *= (float) rotationRetention;
        // Rolling pebbles gain yaw in proportion to distance moved over their size. Example: size
        // 0.03 moving 0.01 with full retention gives 0.333 × 0.12 = 0.04 radians, capped at 0.18
        // per tick.
        if (this.kind.rollsLikePebble() && !this.falling && slideSpeed > 0.0008) {
            float size = Math.max(0.01F, this.quadSize);
            double traveled = horizontalSpeed(this.x - oldX, this.z - oldZ);
            float yawDrive = (float) Mth.clamp(rotationRetention, 0.05, 1.0);
            float yawDelta = (float) (traveled / size) * 0.12F * yawDrive;
            this.cubePitch = 0.0F;
            this.cubeRoll = 0.0F;
            this.cubeYaw += Mth.clamp(yawDelta, 0.0F, 0.18F) * this.pebbleYawDirection + movementSpin * 0.08F;
        }
    }

    /**
     * Accelerates downward up to a terminal speed. Example: fall speed 0.08 gives base 0.124,
     * acceleration 0.0223, and for long-fall kinds a terminal of min(0.45, 0.2976) = 0.2976,
     * reached after about 14 ticks; petals and shells stop at 0.124.
     */
    private void applyGravity(ExperimentalConfig config) {
        double baseFallSpeed = this.kind.fallSpeed(config) * FALL_SPEED_MULTIPLIER;
        // A configured fall speed of zero disables falling entirely, leaving the litter hovering
        // in place.
        if (baseFallSpeed <= 0.0) {
            this.yd = 0.0;
            return;
        }
        double terminalSpeed = this.kind.usesLongFallAcceleration()
                ? Math.min(MAX_LONG_FALL_TERMINAL_SPEED, baseFallSpeed * LONG_FALL_TERMINAL_MULTIPLIER)
                : baseFallSpeed;
        double acceleration = Math.max(0.006, baseFallSpeed * FALL_ACCELERATION_MULTIPLIER);
        this.yd = Math.max(-terminalSpeed, this.yd - acceleration);
    }

    /**
     * Sinks slowly with a sideways sway. Example: fall speed 0.08 gives a terminal sink of
     * max(0.006, 0.016) = 0.016 and acceleration max(0.00045, 0.00088) = 0.00088 per tick; any
     * upward motion is dropped first.
     */
    private void applyWaterSinkingMotion(ExperimentalConfig config) {
        this.waterSinkTicks++;
        double terminalSpeed = Math.max(0.006, this.kind.fallSpeed(config) * BRANCH_WATER_SINK_SPEED_MULTIPLIER);
        double acceleration = Math.max(0.00045, terminalSpeed * BRANCH_WATER_SINK_ACCELERATION_MULTIPLIER);
        this.yd = Math.max(-terminalSpeed, Math.min(this.yd, 0.0) - acceleration);

        // The sideways component, measured across the roll direction, is pulled 12% per tick
        // toward a sine target of ±0.01, and spin gets a matching small cosine push, giving a
        // side-to-side wobble.
        double wave = Math.sin(this.waterSinkTicks * 0.18 + this.waterSinkPhase);
        double sideX = -Math.sin(this.roll);
        double sideZ = Math.cos(this.roll);
        double sideVelocity = this.xd * sideX + this.zd * sideZ;
        double correction = (wave * BRANCH_WATER_SWAY_VELOCITY - sideVelocity) * BRANCH_WATER_SWAY_RESPONSE;
        this.xd += sideX * correction;
        this.zd += sideZ * correction;
        this.spinMomentum += (float) (Math.cos(this.waterSinkTicks * 0.18 + this.waterSinkPhase) * 0.0016);
    }

    /**
     * Floating petals use their water friction; ground friction is the configured value minus
     * 0.07, clamped to [0.05, 0.92] for pebbles and [0.62, 0.92] otherwise. Example: a pebble at
     * 0.10 gives 0.03, raised to 0.05.
     */
    private double surfaceFriction(ExperimentalConfig config, boolean waterSurface) {
        if (waterSurface && this.kind.floatsOnWater()) {
            return this.kind.waterFriction(config);
        }
        double configured = this.kind.friction(config);
        double min = this.kind.rollsLikePebble() ? 0.05 : 0.62;
        return Mth.clamp(configured - GROUND_FRICTION_OFFSET, min, 0.92);
    }

    /**
     * Finds the height the litter would rest at in its column. Scanning starts at the higher of
     * the water probe row and the ground probe row (the latter ignoring restOffset) and goes two
     * rows below the lower one. A row counts only if the block above is open; solid support
     * returns its top plus GROUND_OFFSET and restOffset, and water (for floating kinds) returns
     * the fluid height plus WATER_FLOAT_OFFSET.
     */
    private Surface surfaceBelow(double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int waterStartY = Mth.floor(y - SUPPORT_PROBE_DEPTH);
        int solidStartY = Mth.floor(y - this.restOffset - SUPPORT_PROBE_DEPTH);
        int maxY = Math.max(waterStartY, solidStartY);
        int minY = Math.min(waterStartY, solidStartY) - 2;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, maxY, blockZ);
        for (int supportY = maxY; supportY >= minY; supportY--) {
            mutable.set(blockX, supportY, blockZ);
            BlockState support = this.level.getBlockState(mutable);
            // Requiring open space above prevents resting on a block buried under another solid
            // block.
            if (!isSupportOpenSpace(this.level.getBlockState(mutable.above()))) {
                continue;
            }
            if (isSolidSupportBlock(support)) {
                return new Surface(mutable.getY() + 1.0 + GROUND_OFFSET + this.restOffset, false);
            }
            if (this.kind.floatsOnWater() && isWater(support)) {
                return new Surface(mutable.getY() + support.getFluidState().getHeight(this.level, mutable) + WATER_FLOAT_OFFSET, true);
            }
        }
        return null;
    }

    /**
     * Water and pass-through blocks can be entered; anything else blocks horizontal movement in
     * stepMotion.
     */
    private boolean canOccupy(double x, double y, double z) {
        BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
        return isWater(state) || isPassThrough(state);
    }

    /**
     * Support needs a block with no fluid, not in the pass-through set, that can occlude;
     * waterlogged blocks therefore never act as ground.
     */
    private static boolean isSolidSupportBlock(BlockState state) {
        return state.getFluidState().isEmpty() && !isPassThrough(state) && state.canOcclude();
    }

    private static boolean isOpenSpace(BlockState state) {
        return isPassThrough(state);
    }

    /**
     * While a slow-sinking kind is sinking, water counts as open space above, so a solid floor
     * under water can catch it.
     */
    private boolean isSupportOpenSpace(BlockState state) {
        return isOpenSpace(state)
                || (this.sinkingInWater && this.kind.sinksSlowlyInWater() && isWater(state));
    }

    /**
     * Any block holding fluid is excluded first, so waterlogged plants are not pass-through.
     * Otherwise air, leaves, flowers, replaceable blocks and the listed ground cover let litter
     * pass and rest beneath them.
     */
    private static boolean isPassThrough(BlockState state) {
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        return state.isAir()
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.canBeReplaced()
                || state.is(Blocks.LEAF_LITTER)
                || state.is(Blocks.WILDFLOWERS)
                || state.is(Blocks.PINK_PETALS)
                || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN)
                || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.DEAD_BUSH)
                || state.is(Blocks.FIREFLY_BUSH)
                || state.is(Blocks.MOSS_CARPET)
                || state.is(Blocks.PALE_MOSS_CARPET)
                || state.is(Blocks.VINE)
                || state.is(Blocks.GLOW_LICHEN)
                || state.is(Blocks.HANGING_ROOTS);
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private boolean isWaterAt(double x, double y, double z) {
        return isWater(this.level.getBlockState(BlockPos.containing(x, y, z)));
    }

    private boolean isSolidOccludedFromCamera(Vec3 cameraPos, double targetX, double targetY, double targetZ) {
        double dx = targetX - cameraPos.x();
        double dy = targetY - cameraPos.y();
        double dz = targetZ - cameraPos.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= 0.15) {
            return false;
        }
        int steps = Mth.clamp(Mth.ceil(distance * 5.0), 4, 96);
        BlockPos targetPos = BlockPos.containing(targetX, targetY, targetZ);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int step = 1; step < steps; step++) {
            double progress = step / (double) steps;
            if (distance * progress >= distance - 0.08) {
                break;
            }
            mutable.set(
                    Mth.floor(cameraPos.x() + dx * progress),
                    Mth.floor(cameraPos.y() + dy * progress),
                    Mth.floor(cameraPos.z() + dz * progress)
            );
            if (mutable.equals(targetPos)) {
                continue;
            }
            BlockState state = this.level.getBlockState(mutable);
            if (isManualOccluder(state)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isManualOccluder(BlockState state) {
        return !isWater(state) && !isPassThrough(state) && state.canOcclude();
    }

    /**
     * Scans the target column from 0.35 above the higher of the old and new heights down to 0.35
     * below the lower one, returning the first water surface crossed. Example: surface 64.0, old
     * height 64.2 and new 64.05 pass both checks (64.2 ≥ 63.97, 64.05 ≤ 64.08).
     */
    private WaterImpact waterImpactBetween(double previousY, double nextX, double nextY, double nextZ) {
        int blockX = Mth.floor(nextX);
        int blockZ = Mth.floor(nextZ);
        int startY = Mth.floor(Math.max(previousY, nextY) + 0.35);
        int endY = Mth.floor(Math.min(previousY, nextY) - 0.35);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
        for (int y = startY; y >= endY; y--) {
            mutable.set(blockX, y, blockZ);
            BlockState state = this.level.getBlockState(mutable);
            if (!isWater(state)) {
                continue;
            }
            double surfaceY = mutable.getY() + state.getFluidState().getHeight(this.level, mutable);
            if (previousY >= surfaceY - 0.03 && nextY <= surfaceY + 0.08) {
                return new WaterImpact(nextX, surfaceY, nextZ);
            }
        }
        return null;
    }

    /**
     * The splash particle spawns 0.006 above the surface so it is not hidden by the water face.
     */
    private void spawnWaterImpact(double x, double y, double z) {
        this.level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, x, y + 0.006, z, 0.0, 0.0, 0.0);
        playWaterImpactSound(x, y, z);
    }

    /**
     * Reuses the falling-leaves water sound settings; volume is 0.14 to 0.22 times the volume
     * scale clamped to [0, 2], and pitch 0.92 to 1.08.
     */
    private void playWaterImpactSound(double x, double y, double z) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.fallingLeavesWaterSoundEnabled) {
            return;
        }
        float volumeScale = (float) Mth.clamp(config.fallingLeavesWaterSoundVolume, 0.0, 2.0);
        if (volumeScale <= 0.0F) {
            return;
        }
        float volume = (0.14F + this.litterRandom.nextFloat() * 0.08F) * volumeScale;
        float pitch = 0.92F + this.litterRandom.nextFloat() * 0.16F;
        if (!ShineSoundInterop.allowsPlayback(this.kind.feature(), this.level, x, y, z, BloomMod.FALLING_LEAF_WATER_SOUND)) {
            return;
        }
        this.level.playLocalSound(x, y, z, BloomMod.FALLING_LEAF_WATER_SOUND, SoundSource.BLOCKS, volume, pitch, false);
    }

    /**
     * Grows the size in with a smoothstep over the first 18 ticks and would shrink it over the
     * last 60. Alpha switches on once fade exceeds 0.015: at age 1 the fade is about 0.009, so
     * still hidden, and at age 2 about 0.034, so visible.
     */
    private void updateVisuals() {
        float fadeIn = smoothstep(0.0F, 18.0F, this.age);
        float fadeOut = smoothstep(0.0F, 60.0F, this.lifetime - this.age);
        float fade = Math.min(fadeIn, fadeOut);
        this.quadSize = this.baseSize * fade;
        this.setAlpha(fade > 0.015F ? this.baseAlpha : 0.0F);
    }

    /**
     * Picks the layer per frame, so a branch switches to the underwater layer as soon as it is in
     * water.
     */
    private void extractGroundLitterModel(QuadParticleRenderState renderState, float x, float y, float z, float partialTicks) {
        extractGroundLitterModel(renderState, x, y, z, partialTicks, modelLayer());
    }

    private boolean shouldRenderSubmergedBeforeWater() {
        return this.kind == Kind.BRANCH
                && this.alpha > 0.0F
                && (this.sinkingInWater || isWaterAt(this.x, this.y, this.z));
    }

    /**
     * Builds the model for the litter's kind from one block sprite, skipping it while the size or
     * alpha is zero or the sprite is missing from the atlas.
     */
    private void extractGroundLitterModel(QuadParticleRenderState renderState, float x, float y, float z, float partialTicks, Layer modelLayer) {
        float size = this.getQuadSize(partialTicks);
        TextureAtlasSprite sprite = blockSprite(modelSpriteId());
        if (size <= 0.0F || this.alpha <= 0.0F || sprite == null) {
            return;
        }
        Quaternionf body = modelBodyRotation(partialTicks);
        if (this.kind == Kind.SHELL) {
            renderBeachShellModel(renderState, sprite, body, x, y, z, size, modelLayer);
            return;
        }
        if (this.kind.rollsLikePebble()) {
            // Pebbles scale the rock by size in model pixels: size 0.03 gives scale 0.48 and a
            // rock of 0.15 × 0.03 × 0.09 blocks, textured from a 5 by 3 pixel patch.
            float scale = size / MODEL_UNIT;
            renderGroundLitterCuboid(
                    renderState,
                    sprite,
                    body,
                    new Quaternionf(),
                    new Vector3f(),
                    x,
                    y,
                    z,
                    GROUND_LITTER_ROCK_LENGTH * scale,
                    GROUND_LITTER_ROCK_HEIGHT * scale,
                    GROUND_LITTER_ROCK_DEPTH * scale,
                    5.0F,
                    3.0F,
                    modelLayer
            );
        } else {
            // Sticks scale so the stick length equals the particle size; a side twig uses the same
            // scale so it stays in proportion.
            float scale = size / GROUND_LITTER_STICK_LENGTH;
            renderGroundLitterCuboid(
                    renderState,
                    sprite,
                    body,
                    new Quaternionf().rotationY(GROUND_LITTER_STICK_YAW),
                    new Vector3f(),
                    x,
                    y,
                    z,
                    GROUND_LITTER_STICK_LENGTH * scale,
                    GROUND_LITTER_STICK_HEIGHT * scale,
                    GROUND_LITTER_STICK_DEPTH * scale,
                    6.0F,
                    1.0F,
                    modelLayer
            );
            if (this.branchHasSideTwig) {
                renderBranchSideTwig(renderState, sprite, body, x, y, z, scale, modelLayer);
            }
        }
    }

    /**
     * Branches use the oak log texture, shells and petals white concrete tinted by the colour
     * fields, and pebble kinds stone or sand looks chosen by biome and variant.
     */
    private Identifier modelSpriteId() {
        return switch (this.kind) {
            case BRANCH -> OAK_LOG_SPRITE_ID;
            case PEBBLE -> this.desertPebbleVisual ? desertPebbleSpriteId() : STONE_SPRITE_ID;
            case BEACH_PEBBLE -> this.desertPebbleVisual ? desertPebbleSpriteId() : ((this.visualVariant & 1) == 0 ? SAND_SPRITE_ID : SANDSTONE_SPRITE_ID);
            case SHELL -> WHITE_CONCRETE_SPRITE_ID;
            case PETAL -> WHITE_CONCRETE_SPRITE_ID;
        };
    }

    /**
     * Desert pebbles cycle five looks by variant modulo 5; variants 0 to 7 give 0, 1, 2, 3, 4, 0,
     * 1, 2.
     */
    private Identifier desertPebbleSpriteId() {
        return switch (Math.floorMod(this.visualVariant, 5)) {
            case 0 -> SAND_SPRITE_ID;
            case 1 -> SANDSTONE_SPRITE_ID;
            case 2 -> RED_SAND_SPRITE_ID;
            case 3 -> RED_SANDSTONE_SPRITE_ID;
            default -> TERRACOTTA_SPRITE_ID;
        };
    }

    /**
     * A flat slab with three thin ribs on top, one straight and two turned ±0.42 radians and
     * shifted sideways by 22% of the shell depth.
     */
    private void renderBeachShellModel(QuadParticleRenderState renderState,
                                       TextureAtlasSprite sprite,
                                       Quaternionf body,
                                       float x,
                                       float y,
                                       float z,
                                       float size,
                                       Layer modelLayer) {
        float scale = size / BEACH_SHELL_LENGTH;
        float length = BEACH_SHELL_LENGTH * scale;
        float height = BEACH_SHELL_HEIGHT * scale;
        float depth = BEACH_SHELL_DEPTH * scale;
        renderGroundLitterCuboid(
                renderState,
                sprite,
                body,
                new Quaternionf(),
                new Vector3f(),
                x,
                y,
                z,
                length,
                height,
                depth,
                4.6F,
                3.8F,
                modelLayer
        );

        // Ribs are 72% of the shell length, the outer two shorter again (82%), and at least 0.001
        // high so they never collapse to zero.
        float ribLength = length * 0.72F;
        float ribHeight = Math.max(height * 0.48F, 0.001F);
        float ribThickness = BEACH_SHELL_RIB_THICKNESS * scale;
        renderShellRib(renderState, sprite, body, x, y, z, modelLayer, ribLength, ribHeight, ribThickness, 0.0F, 0.0F);
        renderShellRib(renderState, sprite, body, x, y, z, modelLayer, ribLength * 0.82F, ribHeight, ribThickness, -0.42F, -depth * 0.22F);
        renderShellRib(renderState, sprite, body, x, y, z, modelLayer, ribLength * 0.82F, ribHeight, ribThickness, 0.42F, depth * 0.22F);
    }

    /**
     * One rib cuboid, turned around Y by yaw and raised by 1.05 times its own height, with zOffset
     * moving it across the shell.
     */
    private void renderShellRib(QuadParticleRenderState renderState,
                                TextureAtlasSprite sprite,
                                Quaternionf body,
                                float x,
                                float y,
                                float z,
                                Layer modelLayer,
                                float length,
                                float height,
                                float thickness,
                                float yaw,
                                float zOffset) {
        renderGroundLitterCuboid(
                renderState,
                sprite,
                body,
                new Quaternionf().rotationY(yaw),
                new Vector3f(0.0F, height * 1.05F, zOffset),
                x,
                y,
                z,
                length,
                height,
                thickness,
                3.2F,
                0.4F,
                modelLayer
        );
    }

    /**
     * Adds a thin twig on one side of the stick. The attach point lies along the stick's direction
     * at the seeded offset and just outside its half depth on the chosen side; the twig's centre
     * is then moved half its length further along its own angle so one end meets the stick.
     */
    private void renderBranchSideTwig(QuadParticleRenderState renderState,
                                      TextureAtlasSprite sprite,
                                      Quaternionf body,
                                      float x,
                                      float y,
                                      float z,
                                      float scale,
                                      Layer modelLayer) {
        float twigLength = this.branchTwigLength * MODEL_UNIT * scale;
        float twigThickness = 0.045F * scale;
        float along = this.branchTwigAlong * MODEL_UNIT * scale;
        float mainHalfDepth = GROUND_LITTER_STICK_DEPTH * scale * 0.5F;
        float side = this.branchTwigSide;
        float twigYaw = GROUND_LITTER_STICK_YAW + side * this.branchTwigYaw;
        float mainDirX = (float) Math.cos(GROUND_LITTER_STICK_YAW);
        float mainDirZ = (float) Math.sin(GROUND_LITTER_STICK_YAW);
        float sideDirX = -mainDirZ * side;
        float sideDirZ = mainDirX * side;
        float twigDirX = (float) Math.cos(twigYaw);
        float twigDirZ = (float) Math.sin(twigYaw);
        float attachX = mainDirX * along + sideDirX * (mainHalfDepth + twigThickness * 0.15F);
        float attachZ = mainDirZ * along + sideDirZ * (mainHalfDepth + twigThickness * 0.15F);
        Vector3f twigOffset = new Vector3f(
                attachX + twigDirX * twigLength * 0.5F,
                GROUND_LITTER_STICK_HEIGHT * scale * 0.12F,
                attachZ + twigDirZ * twigLength * 0.5F
        );
        renderGroundLitterCuboid(
                renderState,
                sprite,
                body,
                new Quaternionf().rotationY(twigYaw),
                twigOffset,
                x,
                y,
                z,
                twigLength,
                twigThickness,
                twigThickness,
                this.branchTwigLength,
                0.72F,
                modelLayer
        );
    }

    /**
     * Pebbles turn only by their interpolated cuboid yaw; other kinds turn by interpolated roll
     * around Y, and sinking litter also tilts up to ±0.08 radians in time with its sway.
     */
    private Quaternionf modelBodyRotation(float partialTicks) {
        if (this.kind.rollsLikePebble()) {
            return new Quaternionf().rotateY(Mth.lerp(partialTicks, this.oCubeYaw, this.cubeYaw));
        }
        Quaternionf rotation = new Quaternionf().rotationY(Mth.lerp(partialTicks, this.oRoll, this.roll));
        if (this.sinkingInWater) {
            float sway = Mth.sin((this.waterSinkTicks + partialTicks) * 0.18F + this.waterSinkPhase) * 0.08F;
            rotation.rotateZ(sway);
        }
        return rotation;
    }

    /**
     * Emits six faces of a box whose base sits on the anchor point: bottom shaded 0.56, sides
     * between 0.68 and 0.82, and the top at full brightness lifted by 3% of the height (at least
     * 0.001) above the sides. Texture spans are in sprite pixels.
     */
    private void renderGroundLitterCuboid(QuadParticleRenderState renderState,
                                          TextureAtlasSprite sprite,
                                          Quaternionf body,
                                          Quaternionf elementRotation,
                                          Vector3f modelOffset,
                                          float x,
                                          float y,
                                          float z,
                                          float width,
                                          float height,
                                          float depth,
                                          float textureWidth,
                                          float textureDepth,
                                          Layer modelLayer) {
        float halfWidth = width * 0.5F;
        float halfDepth = depth * 0.5F;
        float topLift = Math.max(0.001F, height * 0.03F);
        // Reads light through getLightCoords so it gets the value cached by extract for this
        // frame.
        int light = this.getLightCoords(1.0F);

        renderModelFace(renderState, sprite, body, elementRotation, modelOffset, x, y, z,
                new Vector3f(0.0F, 0.0F, 0.0F), new Quaternionf().rotationX((float) (Math.PI / 2.0)),
                width, depth, 0.0F, 0.0F, textureWidth, textureDepth, 0.56F, light, modelLayer);
        renderModelFace(renderState, sprite, body, elementRotation, modelOffset, x, y, z,
                new Vector3f(0.0F, height * 0.5F, halfDepth), new Quaternionf(),
                width, height, 0.0F, 0.0F, textureWidth, 1.0F, 0.82F, light, modelLayer);
        renderModelFace(renderState, sprite, body, elementRotation, modelOffset, x, y, z,
                new Vector3f(0.0F, height * 0.5F, -halfDepth), new Quaternionf().rotationY((float) Math.PI),
                width, height, 0.0F, 0.0F, textureWidth, 1.0F, 0.72F, light, modelLayer);
        renderModelFace(renderState, sprite, body, elementRotation, modelOffset, x, y, z,
                new Vector3f(halfWidth, height * 0.5F, 0.0F), new Quaternionf().rotationY((float) (Math.PI / 2.0)),
                depth, height, 0.0F, 0.0F, textureDepth, 1.0F, 0.78F, light, modelLayer);
        renderModelFace(renderState, sprite, body, elementRotation, modelOffset, x, y, z,
                new Vector3f(-halfWidth, height * 0.5F, 0.0F), new Quaternionf().rotationY((float) -(Math.PI / 2.0)),
                depth, height, 0.0F, 0.0F, textureDepth, 1.0F, 0.68F, light, modelLayer);
        renderModelFace(renderState, sprite, body, elementRotation, modelOffset, x, y, z,
                new Vector3f(0.0F, height + topLift, 0.0F), new Quaternionf().rotationX((float) -(Math.PI / 2.0)),
                width, depth, 0.0F, 0.0F, textureWidth, textureDepth, 1.0F, light, modelLayer);
    }

    /**
     * Emits one quad. Its offset goes through the element rotation, then the model offset, then
     * the body rotation; its orientation is body × element × face. Half height and width-to-height
     * ratio are packed into the single size value through WindParticleSquishEncoding.
     */
    private void renderModelFace(QuadParticleRenderState renderState,
                                 TextureAtlasSprite sprite,
                                 Quaternionf body,
                                 Quaternionf elementRotation,
                                 Vector3f modelOffset,
                                 float x,
                                 float y,
                                 float z,
                                 Vector3f localOffset,
                                 Quaternionf faceRotation,
                                 float width,
                                 float height,
                                 float textureU0,
                                 float textureV0,
                                 float textureWidth,
                                 float textureHeight,
                                 float shade,
                                 int light,
                                 Layer layer) {
        // Height and ratio are floored at 0.001 so flat faces never produce a zero size or a
        // division by zero.
        float safeHeight = Math.max(0.001F, height);
        float halfHeight = safeHeight * 0.5F;
        float xScale = Math.max(0.001F, width / safeHeight);
        Vector3f offset = new Vector3f(localOffset).rotate(elementRotation).add(modelOffset).rotate(body);
        Quaternionf rotation = new Quaternionf(body).mul(elementRotation).mul(faceRotation);
        int color = modelFaceColor(shade);
        float encodedSize = WindParticleSquishEncoding.encode(halfHeight, xScale);
        renderState.add(
                layer,
                x + offset.x(),
                y + offset.y(),
                z + offset.z(),
                rotation.x,
                rotation.y,
                rotation.z,
                rotation.w,
                encodedSize,
                sprite.getU(textureU0 / 16.0F),
                sprite.getU(textureWidth / 16.0F),
                sprite.getV(textureV0 / 16.0F),
                sprite.getV(textureHeight / 16.0F),
                color,
                light
        );
    }

    /**
     * Multiplies the colour by the face shade and, under water, mixes toward the biome water
     * colour and darkens. Example at strength 0.42: tint 0.32, brightness 0.80 and alpha 0.86
     * times their normal values.
     */
    private int modelFaceColor(float shade) {
        float alpha = this.alpha;
        float red = this.rCol * shade;
        float green = this.gCol * shade;
        float blue = this.bCol * shade;
        float underwater = underwaterVisualStrength();
        if (underwater > 0.0F) {
            int waterColor = waterTintColor();
            float waterRed = ((waterColor >> 16) & 0xff) / 255.0F;
            float waterGreen = ((waterColor >> 8) & 0xff) / 255.0F;
            float waterBlue = (waterColor & 0xff) / 255.0F;
            float tint = 0.18F + underwater * 0.34F;
            float darken = 1.0F - underwater * 0.48F;
            red = Mth.lerp(tint, red, waterRed) * darken;
            green = Mth.lerp(tint, green, waterGreen) * darken;
            blue = Mth.lerp(tint, blue, waterBlue) * darken;
            alpha *= 1.0F - underwater * 0.34F;
        }
        return ARGB.colorFromFloat(alpha, red, green, blue);
    }

    /**
     * Only slow-sinking kinds in or sinking through water get a tint. Example: 0.9 blocks under
     * the surface gives smoothstep 0.5 and strength 0.42 + 0.5 × 0.58 = 0.71; with no surface
     * found the base 0.42 is used.
     */
    private float underwaterVisualStrength() {
        if (!this.kind.sinksSlowlyInWater() || (!this.sinkingInWater && !isWaterAt(this.x, this.y, this.z))) {
            return 0.0F;
        }
        double surfaceY = waterSurfaceAbove(this.x, this.y, this.z);
        if (Double.isNaN(surfaceY)) {
            return BRANCH_UNDERWATER_VISUAL_BASE;
        }
        float depth = (float) Math.max(0.0, surfaceY - this.y);
        return Mth.clamp(BRANCH_UNDERWATER_VISUAL_BASE + smoothstep(0.0F, BRANCH_UNDERWATER_VISUAL_DEPTH, depth)
                * (1.0F - BRANCH_UNDERWATER_VISUAL_BASE), 0.0F, 1.0F);
    }

    /**
     * Searches at most six blocks upward from just above the litter, stopping below the world top,
     * for the highest water block with no water over it, and returns its fluid surface height; NaN
     * when none is found.
     */
    private double waterSurfaceAbove(double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int startY = Mth.floor(y + 0.15);
        int maxY = Math.min(this.level.getMaxY() - 1, startY + 5);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);
        for (int blockY = startY; blockY <= maxY; blockY++) {
            mutable.set(blockX, blockY, blockZ);
            BlockState state = this.level.getBlockState(mutable);
            if (!isWater(state)) {
                continue;
            }
            BlockState above = this.level.getBlockState(mutable.above());
            if (!isWater(above)) {
                return mutable.getY() + state.getFluidState().getHeight(this.level, mutable);
            }
        }
        return Double.NaN;
    }

    private int waterTintColor() {
        return this.level.getBiome(BlockPos.containing(this.x, this.y, this.z)).value().getWaterColor();
    }

    /**
     * Chooses the underwater layer for slow-sinking kinds while sinking or inside a water block,
     * otherwise the normal model layer.
     */
    private Layer modelLayer() {
        if (this.kind.sinksSlowlyInWater() && (this.sinkingInWater || isWaterAt(this.x, this.y, this.z))) {
            return LITTER_UNDERWATER_MODEL_LAYER;
        }
        return LITTER_MODEL_LAYER;
    }

    /**
     * Resolves a block sprite for the models, or null when the texture manager or block atlas is
     * not available or the sprite resolves to the atlas's missing sprite. The whole sprite cache
     * is refetched whenever the atlas instance changes.
     */
    private static TextureAtlasSprite blockSprite(Identifier spriteId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            return null;
        }
        AbstractTexture texture = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        if (!(texture instanceof TextureAtlas atlas)) {
            return null;
        }
        if (cachedBlockAtlas != atlas) {
            cachedBlockAtlas = atlas;
            cachedStoneSprite = atlas.getSprite(STONE_SPRITE_ID);
            cachedOakLogSprite = atlas.getSprite(OAK_LOG_SPRITE_ID);
            cachedSandSprite = atlas.getSprite(SAND_SPRITE_ID);
            cachedSandstoneSprite = atlas.getSprite(SANDSTONE_SPRITE_ID);
            cachedRedSandSprite = atlas.getSprite(RED_SAND_SPRITE_ID);
            cachedRedSandstoneSprite = atlas.getSprite(RED_SANDSTONE_SPRITE_ID);
            cachedTerracottaSprite = atlas.getSprite(TERRACOTTA_SPRITE_ID);
            cachedWhiteConcreteSprite = atlas.getSprite(WHITE_CONCRETE_SPRITE_ID);
        }
        TextureAtlasSprite sprite = null;
        if (STONE_SPRITE_ID.equals(spriteId)) {
            sprite = cachedStoneSprite;
        } else if (OAK_LOG_SPRITE_ID.equals(spriteId)) {
            sprite = cachedOakLogSprite;
        } else if (SAND_SPRITE_ID.equals(spriteId)) {
            sprite = cachedSandSprite;
        } else if (SANDSTONE_SPRITE_ID.equals(spriteId)) {
            sprite = cachedSandstoneSprite;
        } else if (RED_SAND_SPRITE_ID.equals(spriteId)) {
            sprite = cachedRedSandSprite;
        } else if (RED_SANDSTONE_SPRITE_ID.equals(spriteId)) {
            sprite = cachedRedSandstoneSprite;
        } else if (TERRACOTTA_SPRITE_ID.equals(spriteId)) {
            sprite = cachedTerracottaSprite;
        } else if (WHITE_CONCRETE_SPRITE_ID.equals(spriteId)) {
            sprite = cachedWhiteConcreteSprite;
        }
        return sprite == null || sprite == atlas.missingSprite() ? null : sprite;
    }

    /**
     * Scales xd and zd together so their combined length stays under a per-kind cap: petals 0.24,
     * branches 0.20, shells 0.18, pebbles 0.16. Example: 0.3 for a pebble is scaled by 0.16 / 0.3.
     */
    private void capHorizontalVelocity() {
        double speed = horizontalSpeed(this.xd, this.zd);
        double cap = this.kind == Kind.PETAL ? 0.24 : this.kind.rollsLikePebble() ? 0.16 : this.kind == Kind.SHELL ? 0.18 : 0.20;
        if (speed > cap) {
            double scale = cap / speed;
            this.xd *= scale;
            this.zd *= scale;
        }
    }


    /**
     * Petals get a near-white colour with random brightness and warmth; shells and desert pebbles
     * pick one of five palette entries by variant and scale it by random brightness; beach pebbles
     * get a sandy colour; everything else stays white so the block sprite shows unchanged.
     */
    private void applyInitialColor(Kind kind, RandomSource random) {
        if (kind == Kind.PETAL) {
            float brightness = 0.92F + random.nextFloat() * 0.13F;
            float warmth = 0.96F + random.nextFloat() * 0.08F;
            this.setColor(
                    Mth.clamp(1.0F * brightness, 0.0F, 1.0F),
                    Mth.clamp(0.96F * warmth * brightness, 0.0F, 1.0F),
                    Mth.clamp(0.99F * brightness, 0.0F, 1.0F)
            );
            return;
        }
        if (kind == Kind.SHELL) {
            float[][] colors = {
                    {1.00F, 0.86F, 0.72F},
                    {0.96F, 0.78F, 0.86F},
                    {0.82F, 0.90F, 1.00F},
                    {0.94F, 0.88F, 0.68F},
                    {0.92F, 0.84F, 0.98F}
            };
            float[] color = colors[Math.floorMod(this.visualVariant, colors.length)];
            float brightness = 0.90F + random.nextFloat() * 0.20F;
            this.setColor(
                    Mth.clamp(color[0] * brightness, 0.0F, 1.0F),
                    Mth.clamp(color[1] * brightness, 0.0F, 1.0F),
                    Mth.clamp(color[2] * brightness, 0.0F, 1.0F)
            );
            return;
        }
        if (this.desertPebbleVisual) {
            float[][] colors = {
                    {1.00F, 0.94F, 0.74F},
                    {0.96F, 0.86F, 0.62F},
                    {1.00F, 0.72F, 0.46F},
                    {0.86F, 0.55F, 0.36F},
                    {0.78F, 0.56F, 0.40F}
            };
            float[] color = colors[Math.floorMod(this.visualVariant, colors.length)];
            float brightness = 0.86F + random.nextFloat() * 0.20F;
            this.setColor(
                    Mth.clamp(color[0] * brightness, 0.0F, 1.0F),
                    Mth.clamp(color[1] * brightness, 0.0F, 1.0F),
                    Mth.clamp(color[2] * brightness, 0.0F, 1.0F)
            );
            return;
        }
        if (kind == Kind.BEACH_PEBBLE) {
            float brightness = 0.86F + random.nextFloat() * 0.18F;
            float warmth = (this.visualVariant & 1) == 0 ? 0.98F : 1.08F;
            this.setColor(
                    Mth.clamp(1.0F * warmth * brightness, 0.0F, 1.0F),
                    Mth.clamp(0.94F * brightness, 0.0F, 1.0F),
                    Mth.clamp(0.78F * brightness, 0.0F, 1.0F)
            );
            return;
        }
        this.setColor(1.0F, 1.0F, 1.0F);
    }

    /**
     * The configured size is clamped to the kind's range and then varied by a factor in [0.72,
     * 1.28]; a branch size of 0.34 gives between 0.245 and 0.435.
     */
    private static float randomSize(Kind kind, ExperimentalConfig config, RandomSource random) {
        float base = config == null ? (float) kind.defaultSize() : (float) kind.size(config);
        return Mth.clamp(base, (float) kind.minSize(), (float) kind.maxSize()) * (0.72F + random.nextFloat() * 0.56F);
    }

    /**
     * Uniform value in [-amount/2, amount/2).
     */
    private static float randomCentered(RandomSource random, float amount) {
        return (random.nextFloat() - 0.5F) * amount;
    }

    /**
     * Mixes the bit patterns of the five spawn arguments with rotations, xors and shifts into one
     * seed; the result depends only on those arguments, so identical spawns look identical.
     */
    private static long branchVisualSeed(double x, double y, double z, double xv, double zv) {
        long seed = 5700357409661599973L;
        seed ^= Double.doubleToLongBits(x);
        seed = Long.rotateLeft(seed, 17) ^ Double.doubleToLongBits(y);
        seed = Long.rotateLeft(seed, 23) ^ Double.doubleToLongBits(z);
        seed = Long.rotateLeft(seed, 11) ^ Double.doubleToLongBits(xv);
        seed = Long.rotateLeft(seed, 31) ^ Double.doubleToLongBits(zv);
        seed ^= seed << 21;
        seed ^= seed >>> 35;
        seed ^= seed << 4;
        return seed;
    }

    /**
     * Reads ten bits starting at shift and maps them to [0, 1]; for example 511 gives about
     * 0.4995.
     */
    private static float hashUnit(long seed, int shift) {
        return ((seed >>> shift) & 1023L) / 1023.0F;
    }


    private static double horizontalSpeed(double xd, double zd) {
        return Math.sqrt(xd * xd + zd * zd);
    }


    /**
     * Matches the biome id text, lowercased, against "desert", "badlands" and "mesa", so any biome
     * whose id contains one of these words counts; a biome without a key counts as not
     * desert-like.
     */
    private static boolean isDesertLikeBiome(ClientLevel level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        String id = level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("").toLowerCase(Locale.ROOT);
        return id.contains("desert") || id.contains("badlands") || id.contains("mesa");
    }

    /**
     * Keeps configured volumes within [0, 3]; zero or below mutes the kind for contact sounds.
     */
    private static double soundVolume(double value) {
        return Mth.clamp(value, 0.0, 3.0);
    }

    /**
     * Standard smoothstep: 0 at edge0, 1 at edge1, eased in between; the midpoint gives 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Creates particles for one kind; the spawn's three extra arguments become xv, yv and zv, so
     * yAux sets the rest height rather than vertical motion.
     */
    private record Provider(Kind kind, SpriteSet sprites)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType options,
                                       ClientLevel level,
                                       double x,
                                       double y,
                                       double z,
                                       double xAux,
                                       double yAux,
                                       double zAux,
                                       RandomSource random) {
            return new InteractiveGroundLitterParticle(this.kind, level, x, y, z, xAux, yAux, zAux, this.sprites, random);
        }
    }

    /**
     * Resting y a surface offers, already including the ground or water offset, and whether that
     * surface is water.
     */
    private record Surface(double y, boolean water) {
    }

    /**
     * Point on a water surface where litter entered, used to place the splash.
     */
    private record WaterImpact(double x, double y, double z) {
    }

    /**
     * The litter kinds, with their fixed behaviour flags, sounds and tuning; each config accessor
     * reads the kind's own setting and clamps it to a fixed range.
     */
    public enum Kind {
        BRANCH,
        PEBBLE,
        BEACH_PEBBLE,
        SHELL,
        PETAL;

        public SimpleParticleType particleType() {
            return switch (this) {
                case BRANCH -> BloomMod.BRANCH_LITTER_PARTICLE;
                case PEBBLE -> BloomMod.PEBBLE_LITTER_PARTICLE;
                case BEACH_PEBBLE -> BloomMod.BEACH_PEBBLE_LITTER_PARTICLE;
                case SHELL -> BloomMod.SHELL_LITTER_PARTICLE;
                case PETAL -> BloomMod.PETAL_LITTER_PARTICLE;
            };
        }

        /**
         * Only petals rest on water; other kinds find no support in water and keep falling through
         * it.
         */
        boolean floatsOnWater() {
            return this == PETAL;
        }

        /**
         * Only branches use the slow sinking path, the underwater layer and the underwater tint.
         */
        boolean sinksSlowlyInWater() {
            return this == BRANCH;
        }

        boolean rollsLikePebble() {
            return this == PEBBLE || this == BEACH_PEBBLE;
        }

        /**
         * Branches and pebble kinds may fall faster than their base speed (see applyGravity);
         * petals and shells fall at a steady base speed.
         */
        boolean usesLongFallAcceleration() {
            return this == BRANCH || rollsLikePebble();
        }

        boolean beachBiomesOnly(ExperimentalConfig config) {
            return switch (this) {
                case BEACH_PEBBLE -> config.beachPebbleLitterBeachBiomesOnly;
                case SHELL -> config.shellLitterBeachBiomesOnly;
                default -> false;
            };
        }

        boolean cherryBiomesOnly(ExperimentalConfig config) {
            return this == PETAL && config.petalLitterCherryBiomesOnly;
        }

        boolean requiresBeachSurface() {
            return this == BEACH_PEBBLE || this == SHELL;
        }

        /**
         * Petals use the leaf litter sound, branches their own, and pebbles and shells share the
         * pebble sound.
         */
        SoundEvent contactSound() {
            if (this == PETAL) {
                return BloomMod.LEAF_LITTER_CONTACT_SOUND;
            }
            return this == BRANCH ? BloomMod.BRANCH_LITTER_CONTACT_SOUND : BloomMod.PEBBLE_LITTER_CONTACT_SOUND;
        }

        ShineFeatureKey feature() {
            return switch (this) {
                case BRANCH -> ShineFeatures.BRANCH_LITTER;
                case PEBBLE, BEACH_PEBBLE -> ShineFeatures.PEBBLES;
                case SHELL -> ShineFeatures.SHELLS;
                case PETAL -> ShineFeatures.PETAL_LITTER;
            };
        }

        double contactVolume(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> config.branchLitterContactVolume;
                case PEBBLE -> config.pebbleLitterContactVolume;
                case BEACH_PEBBLE -> config.beachPebbleLitterContactVolume;
                case SHELL -> config.shellLitterContactVolume;
                case PETAL -> config.petalLitterContactVolume;
            };
        }

        /**
         * Minimum game ticks between two contact sounds of one kind: 16 for branches and pebbles,
         * 6 for shells, 5 for petals.
         */
        int contactCooldownTicks() {
            return switch (this) {
                case BRANCH -> 16;
                case PEBBLE, BEACH_PEBBLE -> 16;
                case SHELL -> 6;
                case PETAL -> 5;
            };
        }

        /**
         * Push strength that alone gives a full hit in playContactSoundIfNeeded; lower values make
         * light kinds reach full loudness sooner.
         */
        double contactReferenceStrength() {
            return this == PETAL ? 0.050 : this == BRANCH ? 0.070 : this == SHELL ? 0.045 : 0.055;
        }

        /**
         * Gain grows linearly with hit; at hit 1 petals reach 1.34, branches 2.07, shells 1.64 and
         * pebbles 2.13, before the kind volume and final clamp.
         */
        double contactGain(double hit) {
            return this == PETAL
                    ? 0.42 + hit * 0.92
                    : this == BRANCH
                    ? 0.72 + hit * 1.35
                    : this == SHELL ? 0.54 + hit * 1.10 : 0.68 + hit * 1.45;
        }

        /**
         * Pitch centres on a per-kind base, moves slightly with hit, and adds a triangular random
         * spread from subtracting two random floats. Example: a shell at hit 1 centres on 1.23
         * with ±0.34 spread, clamped to [0.72, 1.48].
         */
        float contactPitch(RandomSource random, double hit) {
            if (this == PETAL) {
                float centeredVariation = (random.nextFloat() - random.nextFloat()) * 0.20F;
                return Mth.clamp(1.12F + (float) ((hit - 0.5) * 0.05) + centeredVariation, 0.86F, 1.42F);
            }
            float base = this == BRANCH ? 0.96F : this == SHELL ? 1.18F : 1.04F;
            float spread = this == BRANCH ? 0.24F : this == SHELL ? 0.34F : 0.30F;
            float impactLift = (float) ((hit - 0.5) * (this == BRANCH ? 0.06 : this == SHELL ? 0.10 : 0.08));
            float centeredVariation = (random.nextFloat() - random.nextFloat()) * spread;
            return Mth.clamp(base + impactLift + centeredVariation, 0.72F, 1.48F);
        }

        boolean enabled(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> config.branchLitterEnabled;
                case PEBBLE -> config.pebbleLitterEnabled;
                case BEACH_PEBBLE -> config.beachPebbleLitterEnabled;
                case SHELL -> config.shellLitterEnabled;
                case PETAL -> config.petalLitterEnabled;
            };
        }

        /**
         * Spawn settings clamped here: density [0, 30], particle cap [0, 4096], spawn range [4,
         * 96] blocks and scan attempts [1, 256].
         */
        double density(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterDensity, 0.0, 30.0);
                case PEBBLE -> Mth.clamp(config.pebbleLitterDensity, 0.0, 30.0);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterDensity, 0.0, 30.0);
                case SHELL -> Mth.clamp(config.shellLitterDensity, 0.0, 30.0);
                case PETAL -> Mth.clamp(config.petalLitterDensity, 0.0, 30.0);
            };
        }

        int particleCap(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterParticleCap, 0, 4096);
                case PEBBLE -> Mth.clamp(config.pebbleLitterParticleCap, 0, 4096);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterParticleCap, 0, 4096);
                case SHELL -> Mth.clamp(config.shellLitterParticleCap, 0, 4096);
                case PETAL -> Mth.clamp(config.petalLitterParticleCap, 0, 4096);
            };
        }

        double spawnRange(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterSpawnRange, 4.0, 96.0);
                case PEBBLE -> Mth.clamp(config.pebbleLitterSpawnRange, 4.0, 96.0);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterSpawnRange, 4.0, 96.0);
                case SHELL -> Mth.clamp(config.shellLitterSpawnRange, 4.0, 96.0);
                case PETAL -> Mth.clamp(config.petalLitterSpawnRange, 4.0, 96.0);
            };
        }

        int scanAttempts(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterScanAttempts, 1, 256);
                case PEBBLE -> Mth.clamp(config.pebbleLitterScanAttempts, 1, 256);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterScanAttempts, 1, 256);
                case SHELL -> Mth.clamp(config.shellLitterScanAttempts, 1, 256);
                case PETAL -> Mth.clamp(config.petalLitterScanAttempts, 1, 256);
            };
        }

        double size(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> config.branchLitterSize;
                case PEBBLE -> config.pebbleLitterSize;
                case BEACH_PEBBLE -> config.beachPebbleLitterSize;
                case SHELL -> config.shellLitterSize;
                case PETAL -> config.petalLitterSize;
            };
        }

        /**
         * Range randomSize clamps the configured size to: petals 0.04 to 1.0, branches 0.06 to
         * 1.5, pebbles and shells 0.01 to 0.35.
         */
        double minSize() {
            return this == PETAL ? 0.04 : this == BRANCH ? 0.06 : 0.01;
        }

        double maxSize() {
            return this == PETAL ? 1.0 : this == BRANCH ? 1.5 : 0.35;
        }

        /**
         * Size used when no config is available.
         */
        double defaultSize() {
            return this == BRANCH ? 0.34 : this == SHELL ? 0.12 : this == PETAL ? 0.13 : 0.035;
        }

        /**
         * Reaction radius is clamped to [0.2, 4.0] blocks and push strength to [0, 0.22]; both
         * feed the push, puff and wind strength formulas above.
         */
        double reactionRadius(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterReactionRadius, 0.2, 4.0);
                case PEBBLE -> Mth.clamp(config.pebbleLitterReactionRadius, 0.2, 4.0);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterReactionRadius, 0.2, 4.0);
                case SHELL -> Mth.clamp(config.shellLitterReactionRadius, 0.2, 4.0);
                case PETAL -> Mth.clamp(config.petalLitterReactionRadius, 0.2, 4.0);
            };
        }

        double pushStrength(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterPushStrength, 0.0, 0.22);
                case PEBBLE -> Mth.clamp(config.pebbleLitterPushStrength, 0.0, 0.22);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterPushStrength, 0.0, 0.22);
                case SHELL -> Mth.clamp(config.shellLitterPushStrength, 0.0, 0.22);
                case PETAL -> Mth.clamp(config.petalLitterPushStrength, 0.0, 0.22);
            };
        }

        /**
         * Pebble kinds allow friction down to 0.05 so they can roll almost freely; other kinds
         * keep at least 0.70.
         */
        double friction(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterFriction, 0.70, 0.98);
                case PEBBLE -> Mth.clamp(config.pebbleLitterFriction, 0.05, 0.98);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterFriction, 0.05, 0.98);
                case SHELL -> Mth.clamp(config.shellLitterFriction, 0.70, 0.98);
                case PETAL -> Mth.clamp(config.petalLitterFriction, 0.70, 0.98);
            };
        }

        /**
         * Petals have their own water friction; every other kind reads the branch water friction
         * setting.
         */
        double waterFriction(ExperimentalConfig config) {
            if (this == PETAL) {
                return Mth.clamp(config.petalLitterWaterFriction, 0.80, 0.999);
            }
            return Mth.clamp(config.branchLitterWaterFriction, 0.80, 0.999);
        }

        /**
         * Rotation friction is capped at 0.75, so at least a quarter of the spin survives each
         * tick.
         */
        double rotationFriction(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterRotationFriction, 0.0, 0.75);
                case PEBBLE -> Mth.clamp(config.pebbleLitterRotationFriction, 0.0, 0.75);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterRotationFriction, 0.0, 0.75);
                case SHELL -> Mth.clamp(config.shellLitterRotationFriction, 0.0, 0.75);
                case PETAL -> Mth.clamp(config.petalLitterRotationFriction, 0.0, 0.75);
            };
        }

        /**
         * Fall speed is clamped to [0, 0.24] before applyGravity and applyWaterSinkingMotion scale
         * it.
         */
        double fallSpeed(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterFallSpeed, 0.0, 0.24);
                case PEBBLE -> Mth.clamp(config.pebbleLitterFallSpeed, 0.0, 0.24);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterFallSpeed, 0.0, 0.24);
                case SHELL -> Mth.clamp(config.shellLitterFallSpeed, 0.0, 0.24);
                case PETAL -> Mth.clamp(config.petalLitterFallSpeed, 0.0, 0.24);
            };
        }

        /**
         * Pile settings clamped here: chance [0, 1], count [1, 192], radius [0.15, 5] blocks and
         * height [0, 1] block.
         */
        double pileChance(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterPileChance, 0.0, 1.0);
                case PEBBLE -> Mth.clamp(config.pebbleLitterPileChance, 0.0, 1.0);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterPileChance, 0.0, 1.0);
                case SHELL -> Mth.clamp(config.shellLitterPileChance, 0.0, 1.0);
                case PETAL -> Mth.clamp(config.petalLitterPileChance, 0.0, 1.0);
            };
        }

        int pileCount(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterPileCount, 1, 192);
                case PEBBLE -> Mth.clamp(config.pebbleLitterPileCount, 1, 192);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterPileCount, 1, 192);
                case SHELL -> Mth.clamp(config.shellLitterPileCount, 1, 192);
                case PETAL -> Mth.clamp(config.petalLitterPileCount, 1, 192);
            };
        }

        double pileRadius(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterPileRadius, 0.15, 5.0);
                case PEBBLE -> Mth.clamp(config.pebbleLitterPileRadius, 0.15, 5.0);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterPileRadius, 0.15, 5.0);
                case SHELL -> Mth.clamp(config.shellLitterPileRadius, 0.15, 5.0);
                case PETAL -> Mth.clamp(config.petalLitterPileRadius, 0.15, 5.0);
            };
        }

        double pileHeight(ExperimentalConfig config) {
            return switch (this) {
                case BRANCH -> Mth.clamp(config.branchLitterPileHeight, 0.0, 1.0);
                case PEBBLE -> Mth.clamp(config.pebbleLitterPileHeight, 0.0, 1.0);
                case BEACH_PEBBLE -> Mth.clamp(config.beachPebbleLitterPileHeight, 0.0, 1.0);
                case SHELL -> Mth.clamp(config.shellLitterPileHeight, 0.0, 1.0);
                case PETAL -> Mth.clamp(config.petalLitterPileHeight, 0.0, 1.0);
            };
        }

        double minPileHeight() {
            return this == PETAL ? 0.0 : this == BRANCH ? 0.0 : 0.0;
        }

        double maxPileHeight() {
            return this == PETAL ? 1.0 : this == BRANCH ? 1.0 : 1.0;
        }
    }

}
