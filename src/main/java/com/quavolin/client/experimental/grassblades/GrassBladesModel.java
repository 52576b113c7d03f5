/*
 * Wraps baked grass-block, short-grass, fern, tall-grass and large-fern models so that chunk
 * meshing draws the wrapped model, unless a plant is being replaced, plus generated double-sided
 * blade quads. Blade layout comes from random streams seeded by block position and kind, so
 * rebuilds repeat exactly, and buildContactLayout replays the same draws to answer contact queries
 * from cached roots. Per-section LOD tiers, chosen from horizontal camera distance, thin or hide
 * blades. tick re-evaluates them with hysteresis and marks changed sections dirty, while mesh
 * workers pin a section's tier between beginGeometryLodSectionBuild and
 * endGeometryLodSectionBuild. init must run before model loading.
 */
package com.quavolin.client.experimental.grassblades;

import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.render.LevelRendererRebuilds;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadAtlas;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Wraps grass blocks and vanilla grass plants and emits generated blade geometry during chunk meshing.
 */
public final class GrassBladesModel implements BlockStateModel, FabricBlockStateModel {
    /**
     * Compared by equals in isBladeTextureId. bladeSprite also requires it as the name of the
     * sprite it returns before caching that sprite.
     */
    public static final Identifier BLADE_TEXTURE_ID = Identifier.fromNamespaceAndPath("shine", "block/grass_blade");
    /**
     * Fixed upper bits of every blade quad tag. Its low byte is zero, so OR-ing in a 5-bit LOD
     * rank (0 to 31) leaves these bits intact, and isBladeQuadTag recognises the tag after masking
     * the rank off.
     */
    public static final int BLADE_QUAD_TAG =
            ('G' << 24) | ('R' << 16) | ('B' << 8);
    /**
     * Matches the 0 to 31 range that bladeLodRank takes from the top five bits of a mixed seed,
     * and sets the 32 rank buckets that GeometryLod.keeps divides by.
     */
    public static final int BLADE_ID_MASK = 31;
    /**
     * Root cells per block axis encoded in the blade marker; together with the block's X/Z parity
     * this yields the marker codes.
     */
    public static final int BLADE_INTERACTION_SUBDIVISIONS = 4;
    /**
     * A blade's vertex alpha is this base plus a 0 to 63 interaction code, so marked alphas run
     * from 191 to 254; withBladeMarker clamps to that range.
     */
    public static final int BLADE_MARKER_ALPHA_BASE = 191;
    /**
     * 4 × 4 root cells times the four X/Z block parity combinations gives 64 codes.
     */
    public static final int BLADE_MARKER_CODE_COUNT = BLADE_INTERACTION_SUBDIVISIONS
            * BLADE_INTERACTION_SUBDIVISIONS * 4;
    private static final Identifier BLADE_MODEL_ID =
            Identifier.fromNamespaceAndPath("shine", "block/grass_blade");
    private static final ExtraModelKey<BlockStateModel> BLADE_MODEL_KEY =
            ExtraModelKey.create(() -> "shine grass blade material");
    /**
     * 180 ms. Each further settings change pushes the rebuild deadline back by this much, so a
     * burst of changes leads to one rebuild once it stops.
     */
    private static final long REBUILD_DEBOUNCE_NANOS = 180_000_000L;
    /**
     * Lift of blade bases above the supporting surface, in block units.
     */
    private static final float SURFACE_EPSILON = 0.0025F;
    /**
     * Floor for a blade's full height, so heights scaled near zero by variation still reach the
     * visibility test with this value.
     */
    private static final float MIN_RENDERED_BLADE_HEIGHT = 0.018F;
    /**
     * Width, in block units, of the strip along an exposed edge that receives extra edge blades
     * and over which edgeInfluence falls from 1 to 0.
     */
    private static final float EDGE_BAND_WIDTH = 0.30F;
    /**
     * Edge bits equal 1 << index into HORIZONTAL_EDGES. exposedEdgeMask sets bits by loop index,
     * and edgeAt walks them in the same order.
     */
    private static final int EDGE_NORTH = 1;
    private static final int EDGE_EAST = 2;
    private static final int EDGE_SOUTH = 4;
    private static final int EDGE_WEST = 8;
    private static final Direction[] HORIZONTAL_EDGES = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };
    /**
     * Segments per blade when adaptive geometry is off, and the most any blade gets.
     */
    private static final int MAX_BLADE_SEGMENTS = 3;
    /**
     * With adaptive geometry, blades up to this height use one segment, blades up to
     * TWO_SEGMENT_HEIGHT use two, and taller ones use three.
     */
    private static final float ONE_SEGMENT_HEIGHT = 0.24F;
    private static final float TWO_SEGMENT_HEIGHT = 0.82F;
    /**
     * Micro tufts sit on a world grid of 1.5-block cells that is independent of block boundaries.
     */
    private static final float MICRO_TUFT_CELL_SIZE = 1.5F;
    private static final float MICRO_TUFT_HEIGHT_VARIATION = 0.22F;
    /**
     * Salt mixed into every micro tuft cell seed. The emission path and the contact path use the
     * same value, so their tufts line up.
     */
    private static final long MICRO_TUFT_CELL_SALT = 0x4D49_4352_4F54_5546L;
    /**
     * Per-blade step for micro tuft seeds. It is also folded into the LOD rank seed in
     * bladeLodRank.
     */
    private static final long MICRO_TUFT_BLADE_STEP = 0x9E37_79B9_7F4A_7C15L;
    /** Maximum number of cached block contact layouts. */
    private static final int CONTACT_LAYOUT_CACHE_LIMIT = 1024;
    /** Per-section geometry LOD tiers. */
    private static final byte GEOMETRY_LOD_FULL = 0;
    private static final byte GEOMETRY_LOD_MEDIUM = 1;
    private static final byte GEOMETRY_LOD_FAR = 2;
    /**
     * Tiers are ordered by distance. HIDDEN drops every blade of the section, and the profile maps
     * any byte outside 0 to 3 to its fallback LOD.
     */
    private static final byte GEOMETRY_LOD_HIDDEN = 3;
    /** Ticks between LOD re-evaluations and the maximum number of sections marked dirty per pass. */
    private static final int GEOMETRY_LOD_UPDATE_INTERVAL_TICKS = 5;
    private static final int GEOMETRY_LOD_REBUILD_BUDGET = 12;
    /** Per-thread scratch array holding the base tint in HSB. */
    private static final ThreadLocal<float[]> BLADE_HSB = ThreadLocal.withInitial(() -> new float[3]);
    /**
     * Per-thread stack of the sections currently being meshed. When no matching section is active,
     * queries fall back to the shared per-section tier map.
     */
    private static final ThreadLocal<GeometryLodSectionBuildStack> GEOMETRY_LOD_SECTION_BUILDS =
            ThreadLocal.withInitial(GeometryLodSectionBuildStack::new);
    /** Access-ordered cache of generated blade root layouts used by contact queries. */
    private static final Map<ContactLayoutKey, ContactLayout> CONTACT_LAYOUT_CACHE =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ContactLayoutKey, ContactLayout> eldest) {
                    // Because access ordering is set above, the eldest entry is the least recently
                    // read one, so the cache evicts in LRU order once it holds more than 1024
                    // entries.
                    return size() > CONTACT_LAYOUT_CACHE_LIMIT;
                }
            };
    /** Selected LOD tier per section, keyed by packed section position. */
    private static final Map<Long, Byte> SECTION_GEOMETRY_LODS = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE means no signature has been recorded yet; tick treats the first signature it
     * sees as a baseline rather than as a change.
     */
    private static long lastSettingsSignature = Long.MIN_VALUE;
    /**
     * Signature the contact cache was filled under. A query with a different signature clears the
     * cache before using it.
     */
    private static long contactLayoutSettingsSignature = Long.MIN_VALUE;
    /**
     * Deadline, in System.nanoTime units, after which a pending rebuild may be requested.
     */
    private static long rebuildAfterNanos;
    private static boolean rebuildPending;
    private static boolean initialized;
    private static int geometryLodTick;
    /**
     * Compared by identity to detect a level switch, which resets the tier map and the tick
     * counter.
     */
    private static Object geometryLodLevel;
    /**
     * NaN while there is no player. sectionDistance then reports 0, so sections seen for the first
     * time start at full detail.
     */
    private static volatile double geometryLodCameraX = Double.NaN;
    private static volatile double geometryLodCameraZ = Double.NaN;
    /**
     * Cleared on resource reload so the sprite is looked up again from the rebuilt atlas.
     */
    private static volatile TextureAtlasSprite cachedBladeSprite;
    /**
     * The settings cache is keyed on ExperimentalConfigManager.version(); see settings().
     */
    private static volatile long cachedSettingsVersion = Long.MIN_VALUE;
    private static volatile Settings cachedSettings;
    /**
     * Profile built from the last config instance seen. It is reused only while that same instance
     * is passed in.
     */
    private static volatile GeometryLodProfile cachedGeometryLodProfile;

    /**
     * Wrapped baked model. emitParent casts it to FabricBlockStateModel to draw it.
     */
    private final BlockStateModel parent;

    private GrassBladesModel(BlockStateModel parent) {
        this.parent = parent;
    }

    /**
     * True when the bits above the rank field equal BLADE_QUAD_TAG, whatever rank the low five
     * bits hold. For example, BLADE_QUAD_TAG | 7 matches, but a tag with any other upper bit set
     * does not.
     */
    public static boolean isBladeQuadTag(int tag) {
        return (tag & ~BLADE_ID_MASK) == BLADE_QUAD_TAG;
    }

    /**
     * Returns the LOD rank stored in a blade tag, or -1 for any other tag.
     */
    public static int bladeIdFromTag(int tag) {
        return isBladeQuadTag(tag) ? (tag & BLADE_ID_MASK) : -1;
    }

    /**
     * Out-of-range ids are masked, so an id of 33 would be stored as 1.
     */
    private static int bladeQuadTag(int bladeId) {
        return BLADE_QUAD_TAG | (bladeId & BLADE_ID_MASK);
    }

    /**
     * The initialized flag makes repeated calls register the loading plugin only once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        ModelLoadingPlugin.register(context -> {
            // Requests the blade model as an extra model so it is loaded alongside the block
            // models.
            context.addModel(BLADE_MODEL_KEY, SimpleUnbakedExtraModel.blockStateModel(BLADE_MODEL_ID));
            // Runs in the wrap phase after baking. Every baked block model whose state passes
            // isPotentialTarget is wrapped, and the instanceof check stops a model from being
            // wrapped twice.
            context.modifyBlockModelAfterBake().register(ModelModifier.WRAP_PHASE,
                    (ModelModifier.AfterBakeBlock) (model, modelContext) -> {
                        BlockState state = modelContext.state();
                        if (state != null && !(model instanceof GrassBladesModel) && isPotentialTarget(state)) {
                            return new GrassBladesModel(model);
                        }
                        return model;
                    });
        });
    }

    /**
     * Runs once per client tick. It updates the camera used for LOD distances, detects settings
     * changes by signature, and re-evaluates section tiers. Once the debounce has elapsed, it
     * requests a single chunk geometry rebuild.
     */
    public static void tick(Minecraft minecraft) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        updateGeometryLodCamera(minecraft);
        long signature = settingsSignature(config, ShineMasterToggle.enabled());
        if (lastSettingsSignature == Long.MIN_VALUE) {
            lastSettingsSignature = signature;
        } else if (signature != lastSettingsSignature) {
            lastSettingsSignature = signature;
            SECTION_GEOMETRY_LODS.clear();
            rebuildAfterNanos = System.nanoTime() + REBUILD_DEBOUNCE_NANOS;
            rebuildPending = true;
        }
        updateGeometryLodSections(minecraft, config);
        // The rebuild stays pending until a level and a renderer exist, so a change made with no
        // level loaded is applied once one is.
        if (rebuildPending && System.nanoTime() >= rebuildAfterNanos
                && minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
            rebuildPending = false;
            ShineFpsDiagnostics.recordSectionInvalidation("Grass geometry settings changed");
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    /**
     * Called first in tick so that tier decisions made this tick use the current player position.
     */
    private static void updateGeometryLodCamera(Minecraft minecraft) {
        Object level = minecraft == null ? null : minecraft.level;
        // Identity comparison. Switching level, or leaving one (null), discards tiers that were
        // measured in another world.
        if (level != geometryLodLevel) {
            geometryLodLevel = level;
            SECTION_GEOMETRY_LODS.clear();
            geometryLodTick = 0;
        }
        // Without a player the camera becomes NaN, which sectionDistance reads as distance 0.
        if (minecraft == null || minecraft.player == null) {
            geometryLodCameraX = Double.NaN;
            geometryLodCameraZ = Double.NaN;
            return;
        }
        geometryLodCameraX = minecraft.player.getX();
        geometryLodCameraZ = minecraft.player.getZ();
    }

    /**
     * Moves known sections between tiers as the camera moves, and marks each changed section dirty
     * so it is re-meshed with its new tier.
     */
    private static void updateGeometryLodSections(Minecraft minecraft, ExperimentalConfig config) {
        // Order matters here. The tick counter only advances when every earlier condition passes,
        // so re-evaluation runs on every fifth eligible tick. An empty tier map also skips the
        // pass, because no section has been meshed under LOD yet.
        if (minecraft == null || minecraft.level == null || minecraft.levelRenderer == null
                || minecraft.player == null || config == null || !config.enabled || !config.grassBladesEnabled
                || !config.grassBladesLodEnabled || SECTION_GEOMETRY_LODS.isEmpty()
                || ++geometryLodTick % GEOMETRY_LOD_UPDATE_INTERVAL_TICKS != 0) {
            return;
        }
        GeometryLodProfile profile = geometryLodProfile(config);
        int rebuilds = 0;
        // Only sections already in the map are visited. New sections get their first tier from
        // resolveGeometryLod when they are meshed.
        for (Map.Entry<Long, Byte> entry : SECTION_GEOMETRY_LODS.entrySet()) {
            long section = entry.getKey();
            byte previousTier = entry.getValue();
            byte desiredTier = transitionedGeometryLodTier(
                    sectionDistance(section), previousTier, profile);
            // replace succeeds only if the entry still holds previousTier. A tier that a mesh
            // worker wrote concurrently, or that tick cleared, is therefore not overwritten, and
            // that section is skipped.
            if (desiredTier == previousTier || !SECTION_GEOMETRY_LODS.replace(
                    section, previousTier, desiredTier)) continue;
            minecraft.levelExtractor.setSectionDirty(
                    SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
            ShineFpsDiagnostics.recordSectionInvalidation("Grass geometry LOD");
            // At most 12 sections are marked dirty per pass. The rest keep their old tier and are
            // reconsidered on a later pass.
            if (++rebuilds >= GEOMETRY_LOD_REBUILD_BUDGET) break;
        }
    }

    /**
     * init uses this to decide which baked models get wrapped. No config is consulted, so wrapping
     * does not depend on settings.
     */
    public static boolean isPotentialTarget(BlockState state) {
        return isGrassSurface(state) || isReplaceablePlant(state);
    }

    /** Establishes the current section for the mesh worker executing on this thread. */
    public static int beginGeometryLodSectionBuild(long section) {
        // Returns the depth before the push. Pass it to endGeometryLodSectionBuild so this
        // thread's stack unwinds to that level.
        return GEOMETRY_LOD_SECTION_BUILDS.get().push(section);
    }

    /**
     * A depth that is not below the current depth clears this thread's whole stack, leaving later
     * queries on the shared tier map.
     */
    public static void endGeometryLodSectionBuild(int previousDepth) {
        GEOMETRY_LOD_SECTION_BUILDS.get().pop(previousDepth);
    }

    public static boolean isGrassSurface(BlockState state) {
        return state != null && state.is(Blocks.GRASS_BLOCK);
    }

    public static boolean isReplaceablePlant(BlockState state) {
        return state != null && (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN)
                || state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN));
    }

    /**
     * Returns a value from 0 to 1: the strongest smoothstep falloff between a point and any
     * generated blade root of this block, or 0 when the block grows no blades. Roots are rebuilt
     * without emitting quads and cached by position, block kind, settings signature and view
     * identity.
     */
    public static double generatedBladeContactStrength(BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                                                       ExperimentalConfig config, double worldX, double worldZ,
                                                       double contactRadius) {
        // States holding fluid grow no blades, mirroring the fluid check in emitQuads.
        if (pos == null || state == null || config == null || !config.grassBladesEnabled
                || !state.getFluidState().isEmpty()) return 0.0;
        boolean grassSurface = isGrassSurface(state);
        boolean replacePlant = config.grassBladesReplaceVanillaPlants
                && isReplaceablePlant(state);
        if (!grassSurface && !replacePlant) return 0.0;
        Settings settings = settings(config);
        // The signature is computed with the master switch treated as on, so toggling that switch
        // does not clear the contact cache.
        long signature = settingsSignature(config, true);
        if (signature != contactLayoutSettingsSignature) {
            CONTACT_LAYOUT_CACHE.clear();
            contactLayoutSettingsSignature = signature;
        }
        // The block above is checked on every query instead of being cached with the layout.
        if (grassSurface) {
            // These two checks repeat emitQuads: a fluid or collidable block above, or a
            // replaceable plant above while replacement is on, means this grass block grows no
            // blades.
            if (isTopObstructed(blockView, pos)) return 0.0;
            if (config.grassBladesReplaceVanillaPlants
                    && isReplaceablePlant(blockView.getBlockState(pos.above()))) return 0.0;
        }
        // The view's identity hash is part of the key, so layouts built through different view
        // objects are stored as separate entries.
        ContactLayoutKey key = new ContactLayoutKey(pos.asLong(), blockSeedCode(state), signature,
                System.identityHashCode(blockView));
        ContactLayout layout = CONTACT_LAYOUT_CACHE.get(key);
        if (layout == null) {
            layout = buildContactLayout(blockView, pos, state, settings);
            CONTACT_LAYOUT_CACHE.put(key, layout);
        }
        // Roots are stored block-relative, and strongestContact adds the block's X and Z back.
        return layout.strongestContact(pos.getX(), pos.getZ(), worldX, worldZ, contactRadius);
    }

    /**
     * Replays root placement from emitBladeCluster and emitMicroTuftLayer draw for draw, keeping
     * each visible blade's block-relative root and half width. The random draws here must stay in
     * step with emission, or contacts would stop matching the rendered blades.
     */
    private static ContactLayout buildContactLayout(BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                                                    Settings settings) {
        BlockPos seedPos = lowerHalfPosition(pos, state);
        // Seeds from the lower half's position so both halves of a tall plant share one layout.
        // The block kind's code goes in the high bits, so different kinds at one position get
        // different seeds.
        long seed = seedPos.asLong() ^ ((long) blockSeedCode(state) << 32);
        // Seeded with mixSeed(seed), the same value that emitQuads passes to setSeed before
        // emitting.
        RandomSource random = RandomSource.create(mixSeed(seed));
        // Consumes a draw only when the regional multiplier is fractional, exactly as in
        // emitQuads.
        int density = regionalBladeCount(pos, random, settings);
        // Capacity hint of at least eight roots; the builder grows if more are added.
        ContactLayoutBuilder roots = new ContactLayoutBuilder(Math.max(8, density));
        if (density > 0) {
            // Plants measure edges from the block below their lower half, which is the ground they
            // stand on.
            BlockPos supportPos = isGrassSurface(state) ? pos : lowerHalfPosition(pos, state).below();
            int edgeMask = exposedEdgeMask(blockView, supportPos, settings);
            int exposedEdgeCount = Integer.bitCount(edgeMask);
            int extraEdgeBlades = 0;
            if (exposedEdgeCount > 0 && settings.edgeDensity > 0.0001F) {
                // Example: density 16, one exposed edge and edgeDensity 1 give ceil(16 × 0.30 × 1
                // × 1) = 5 extra blades. The total is capped at twice the density.
                extraEdgeBlades = Mth.ceil(density * EDGE_BAND_WIDTH * exposedEdgeCount * settings.edgeDensity);
                extraEdgeBlades = Mth.clamp(extraEdgeBlades, 0, density * 2);
            }
            int totalDensity = density + extraEdgeBlades;
            boolean tallPlant = isTallPlant(state);
            boolean fernPlant = !isGrassSurface(state) && state.is(Blocks.FERN);
            DoubleBlockHalf half = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    ? state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) : DoubleBlockHalf.LOWER;
            // Two phases, drawn after the count just as in emitBladeCluster, offset the even
            // placement sequence for each block.
            float placementPhaseX = random.nextFloat();
            float placementPhaseZ = random.nextFloat();
            for (int index = 0; index < totalDensity; index++) {
                boolean extraEdgeBlade = index >= density;
                // Same draw order as emission: height variation, then width, then the two
                // placement jitters.
                float heightScale = variedHeightScale(random, settings.heightVariation);
                float fullHeight = Math.max(MIN_RENDERED_BLADE_HEIGHT, settings.height * heightScale);
                float widthScale = 0.84F + random.nextFloat() * 0.32F;
                // Taller blades are made thinner and shorter ones wider. For example, heightScale
                // 2 gives 1 − 0.18 = 0.82, which is clamped to 0.88.
                widthScale *= Mth.clamp(1.0F - (heightScale - 1.0F) * 0.18F, 0.88F, 1.12F);
                float halfWidth = settings.width * widthScale * 0.5F;
                // Tall plants span two blocks. Their height is multiplied by 2.25 and kept between
                // 1.25 and 2.0 blocks.
                if (tallPlant) fullHeight = Mth.clamp(fullHeight * 2.25F, 1.25F, 2.0F);
                else if (fernPlant) fullHeight *= 1.15F;
                // Keeps roots about a half width away from the block sides. Example: halfWidth
                // 0.05 gives safeEdge 0.0605 and a span of min(coverage, 0.879).
                float safeEdge = Math.min(0.20F, halfWidth * 1.05F + 0.008F);
                float usableSpan = Math.max(0.05F, Math.min(settings.coverage, 1.0F - safeEdge * 2.0F));
                float origin = 0.5F - usableSpan * 0.5F;
                // Stepping the index by fixed fractional constants and wrapping spreads successive
                // roots evenly over the square. placementRandomness then blends each root toward a
                // uniform random point.
                float evenX = fractional(placementPhaseX + (float) index * 0.618034F);
                float evenZ = fractional(placementPhaseZ + (float) index * 0.7548777F);
                float unitX = Mth.lerp(settings.placementRandomness, evenX, random.nextFloat());
                float unitZ = Mth.lerp(settings.placementRandomness, evenZ, random.nextFloat());
                float rootX;
                float rootZ;
                // Extra edge blades cycle through the exposed edges in mask order: the first extra
                // blade goes on the first exposed edge, the second on the next, and so on.
                if (extraEdgeBlade) {
                    int edge = edgeAt(edgeMask, (index - density) % exposedEdgeCount);
                    float edgeOrigin = safeEdge;
                    float edgeSpan = Math.max(0.05F, 1.0F - safeEdge * 2.0F);
                    // Depth of the edge strip. It is at most EDGE_BAND_WIDTH and at most 0.48 of
                    // the span, so the strips on opposite edges never overlap.
                    float edgeDepth = Math.min(EDGE_BAND_WIDTH, edgeSpan * 0.48F);
                    // North and south strips run along X near Z = 0 or Z = 1. East and west strips
                    // run along Z near X = 1 or X = 0, and the default branch handles west.
                    rootX = switch (edge) {
                        case EDGE_NORTH -> edgeOrigin + unitX * edgeSpan;
                        case EDGE_EAST -> 1.0F - edgeOrigin - unitX * edgeDepth;
                        case EDGE_SOUTH -> edgeOrigin + unitX * edgeSpan;
                        default -> edgeOrigin + unitX * edgeDepth;
                    };
                    rootZ = switch (edge) {
                        case EDGE_NORTH -> edgeOrigin + unitZ * edgeDepth;
                        case EDGE_EAST -> edgeOrigin + unitZ * edgeSpan;
                        case EDGE_SOUTH -> 1.0F - edgeOrigin - unitZ * edgeDepth;
                        default -> edgeOrigin + unitZ * edgeSpan;
                    };
                } else {
                    rootX = origin + unitX * usableSpan;
                    rootZ = origin + unitZ * usableSpan;
                }
                // In emission, a blade with no visible part in this half makes no further draws.
                // So only visible blades are recorded, and only they advance the stream.
                if (generatedBladeHasVisibleSegment(fullHeight, tallPlant, half)) {
                    roots.add(rootX, rootZ, halfWidth);
                    // Match emission exactly. The later random draws there determine shape and color,
                    // so the next blade's root would otherwise diverge immediately.
                    advanceGeneratedBladeRandom(random);
                }
            }
        }
        // Micro tufts reseed per cell and per blade, so this part of the layout does not depend on
        // the draws above.
        if (settings.microTuftsEnabled && settings.microTuftFrequency > 0.0001F) {
            float spread = settings.microTuftSpread;
            // Only cells whose tufts could reach this block are visited. A tuft's blades lie
            // within spread of its centre, and that centre lies inside its cell.
            int minimumCellX = Mth.floor((pos.getX() - spread) / MICRO_TUFT_CELL_SIZE);
            int maximumCellX = Mth.floor((pos.getX() + 1.0F + spread) / MICRO_TUFT_CELL_SIZE);
            int minimumCellZ = Mth.floor((pos.getZ() - spread) / MICRO_TUFT_CELL_SIZE);
            int maximumCellZ = Mth.floor((pos.getZ() + 1.0F + spread) / MICRO_TUFT_CELL_SIZE);
            for (int cellX = minimumCellX; cellX <= maximumCellX; cellX++) {
                for (int cellZ = minimumCellZ; cellZ <= maximumCellZ; cellZ++) {
                    long coordinateSeed = (long) cellX * 0x632BE59BD9B4E019L
                            ^ (long) cellZ * 0x94D049BB133111EBL ^ MICRO_TUFT_CELL_SALT;
                    long cellSeed = mixSeed(coordinateSeed);
                    random.setSeed(cellSeed);
                    if (random.nextFloat() >= settings.microTuftFrequency) continue;
                    float centerX = (cellX + 0.12F + random.nextFloat() * 0.76F) * MICRO_TUFT_CELL_SIZE;
                    float centerZ = (cellZ + 0.12F + random.nextFloat() * 0.76F) * MICRO_TUFT_CELL_SIZE;
                    // Discards the clump-tone draw that emission reads at this point, so the
                    // following count draw lines up.
                    random.nextFloat();
                    // Example: microTuftCount 8, scaled by 0.78 to 1.22, rounds to 6 to 10 blades.
                    // The result is then clamped to 2 to 20.
                    int bladeCount = Mth.clamp(Math.round(settings.microTuftCount
                            * (0.78F + random.nextFloat() * 0.44F)), 2, 20);
                    for (int bladeIndex = 0; bladeIndex < bladeCount; bladeIndex++) {
                        long bladeSeed = mixSeed(cellSeed
                                ^ ((long) (bladeIndex + 1) * MICRO_TUFT_BLADE_STEP));
                        random.setSeed(bladeSeed);
                        float angle = random.nextFloat() * (Mth.TWO_PI);
                        // Raising the draw to 1.65 pulls blades toward the tuft centre, while the
                        // radius still never exceeds spread.
                        float radius = spread * (float) Math.pow(random.nextFloat(), 1.65D);
                        float rootWorldX = centerX + Mth.cos(angle) * radius;
                        float rootWorldZ = centerZ + Mth.sin(angle) * radius;
                        // Each blade belongs to the block that contains its root. A tuft spanning
                        // a border is therefore split between neighbours, with each blade handled
                        // by exactly one block.
                        if (Mth.floor(rootWorldX) != pos.getX() || Mth.floor(rootWorldZ) != pos.getZ()) {
                            continue;
                        }
                        float heightScale = 1.0F + (random.nextFloat() * 2.0F - 1.0F)
                                * MICRO_TUFT_HEIGHT_VARIATION;
                        float fullHeight = Math.max(MIN_RENDERED_BLADE_HEIGHT,
                                settings.microTuftHeight * heightScale);
                        float halfWidth = settings.microTuftWidth * (0.82F + random.nextFloat() * 0.36F) * 0.5F;
                        boolean tallPlant = isTallPlant(state);
                        DoubleBlockHalf half = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                                ? state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                                : DoubleBlockHalf.LOWER;
                        if (generatedBladeHasVisibleSegment(fullHeight, tallPlant, half)) {
                            roots.add(rootWorldX - pos.getX(), rootWorldZ - pos.getZ(), halfWidth);
                        }
                    }
                }
            }
        }
        return roots.build();
    }

    /**
     * Consumes the seven draws emitGeneratedBlade makes after its checks: angle, lean angle, lean,
     * bow, and three for tint (both tint functions draw three).
     */
    private static void advanceGeneratedBladeRandom(RandomSource random) {
        for (int draw = 0; draw < 7; draw++) random.nextFloat();
    }

    /**
     * Same clipping as emitGeneratedBlade. A tall plant's lower half keeps heights up to 1 and its
     * upper half keeps heights above 1; other blocks keep 0 to fullHeight. Example: fullHeight
     * 1.003 on an upper half leaves 0.003, below 0.005, so the blade counts as invisible.
     */
    private static boolean generatedBladeHasVisibleSegment(float fullHeight, boolean tallPlant, DoubleBlockHalf half) {
        float globalStart = tallPlant && half == DoubleBlockHalf.UPPER ? 1.0F : 0.0F;
        float globalEnd = tallPlant && half == DoubleBlockHalf.LOWER
                ? Math.min(1.0F, fullHeight) : fullHeight;
        return globalEnd > globalStart + 0.005F;
    }

    /**
     * Smoothstep falloff. The radius is the contact radius widened by the blade's half width, and
     * is at least 0.02. Example: radius 0.3 at distance 0.15 gives proximity 0.5 and contact 0.5;
     * at distance 0.3 or more the contact is 0.
     */
    private static double bladeRootContact(double rootX, double rootZ, double halfWidth,
                                           double worldX, double worldZ, double contactRadius) {
        double radius = Math.max(0.02, contactRadius + halfWidth);
        double dx = rootX - worldX;
        double dz = rootZ - worldZ;
        double distanceSquared = dx * dx + dz * dz;
        if (distanceSquared >= radius * radius) return 0.0;
        double proximity = 1.0 - Math.sqrt(distanceSquared) / radius;
        return proximity * proximity * (3.0 - 2.0 * proximity);
    }

    /**
     * Clears every cache tied to loaded resources or settings, and resets the contact signature so
     * the next query starts fresh.
     */
    public static void onResourceReload() {
        cachedBladeSprite = null;
        CONTACT_LAYOUT_CACHE.clear();
        SECTION_GEOMETRY_LODS.clear();
        contactLayoutSettingsSignature = Long.MIN_VALUE;
    }

    /**
     * Does nothing when no position is given or nothing is cached.
     */
    public static void onBlockUpdated(BlockPos changedPos) {
        if (changedPos == null || CONTACT_LAYOUT_CACHE.isEmpty()) return;
        // Edge exposure and the space above depend on nearby blocks, so evict only layouts around the change.
        CONTACT_LAYOUT_CACHE.keySet().removeIf(key -> {
            long packed = key.position();
            // The ±2 Y window also reaches layouts of tall plants and of grass that sit above or
            // below the changed block.
            return Math.abs(BlockPos.getX(packed) - changedPos.getX()) <= 1
                    && Math.abs(BlockPos.getY(packed) - changedPos.getY()) <= 2
                    && Math.abs(BlockPos.getZ(packed) - changedPos.getZ()) <= 1;
        });
    }

    /**
     * Drops every contact layout; each is rebuilt on its next query.
     */
    public static void onChunkTopologyChanged() {
        CONTACT_LAYOUT_CACHE.clear();
    }

    /**
     * Drops the LOD tiers of every section in the chunk column, at any height, so the column
     * starts from a fresh initial tier when it is meshed again.
     */
    public static void onChunkUnloaded(int chunkX, int chunkZ) {
        SECTION_GEOMETRY_LODS.keySet().removeIf(section ->
                SectionPos.x(section) == chunkX && SectionPos.z(section) == chunkZ);
    }

    public static boolean isBladeTextureId(Identifier textureId) {
        return BLADE_TEXTURE_ID.equals(textureId);
    }

    /**
     * Defaults to enabled when no config is available.
     */
    public static boolean rimLightEnabled() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config == null || config.grassBladesRimLightEnabled;
    }

    /**
     * Particle material, parts and material flags all come from the wrapped model unchanged. Only
     * emitQuads adds blades.
     */
    @Override
    public Material.Baked particleMaterial() {
        return parent.particleMaterial();
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        parent.collectParts(random, output);
    }

    @Override
    public int materialFlags() {
        return parent.materialFlags();
    }

    /**
     * Draws the wrapped model, then this block's blades under the current LOD. For a replaced
     * vanilla plant the wrapped model is skipped, so only blades remain.
     */
    @Override
    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                          RandomSource random, Predicate<Direction> cullTest) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Feature gate: the master toggle, the global switch and the blade switch, followed by
        // ShineSpawnInterop for this position.
        boolean featureEnabled = ShineMasterToggle.enabled() && config != null && config.enabled
                && config.grassBladesEnabled;
        if (featureEnabled) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft == null ? null : minecraft.level;
            featureEnabled = ShineSpawnInterop.allowsAt(ShineFeatures.GRASS_BLADES, level, pos, state);
        }
        boolean grassSurface = isGrassSurface(state);
        // Plant replacement requires the feature to be enabled, so with the feature off the
        // vanilla plant is always drawn.
        boolean replacePlant = featureEnabled
                && config.grassBladesReplaceVanillaPlants
                && isReplaceablePlant(state);

        if (!replacePlant) {
            emitParent(emitter, blockView, pos, state, random, cullTest);
        }
        // States holding fluid, and blocks that are neither grass nor replaced plants, stop after
        // the parent model.
        if (!featureEnabled || (!grassSurface && !replacePlant) || !state.getFluidState().isEmpty()) return;

        if (grassSurface) {
            // A culled or blocked top face means no blades; the parent model has already been
            // drawn.
            if (isTopCulled(cullTest) || isTopObstructed(blockView, pos)) return;
            // When the plant above is replaced by blades, that plant draws its own, so the grass
            // block below adds none.
            if (config.grassBladesReplaceVanillaPlants && isReplaceablePlant(blockView.getBlockState(pos.above()))) return;
        }

        Settings settings = settings(config);
        // Resolved before seeding, so a hidden section emits nothing and makes no draws.
        GeometryLod geometryLod = geometryLod(pos, config);
        if (geometryLod.hidden()) return;

        // Seeding here must match buildContactLayout, which derives roots from the same seed and
        // draw order.
        BlockPos seedPos = lowerHalfPosition(pos, state);
        long seed = seedPos.asLong() ^ ((long) blockSeedCode(state) << 32);
        // The renderer's random is reseeded, so the output does not depend on its earlier state.
        random.setSeed(mixSeed(seed));
        int density = regionalBladeCount(pos, random, settings);
        boolean microTuftsEnabled = settings.microTuftsEnabled && settings.microTuftFrequency > 0.0001F;
        // With no regional blades and no tufts there is nothing to draw.
        if (density <= 0 && !microTuftsEnabled) return;

        // Null until the blade sprite is found in the block atlas; blades are skipped until then.
        TextureAtlasSprite sprite = bladeSprite();
        if (sprite == null) return;

        // Grass-block blades stand in the block above the grass, so light is sampled there. Plants
        // sample their own position.
        BlockPos lightPos = grassSurface ? pos.above() : pos;
        int bladeLight = LightCoordsUtil.getLightCoords(blockView, lightPos);
        // A multiplier below 1 darkens blade colours; emitGeneratedBlade applies it to each
        // segment.
        double canopyShadeMultiplier = ExperimentalCanopyShadeTint.multiplier(bladeLight);
        int biomeTint = bladeBiomeTint(blockView, pos, state);
        BlockPos supportPos = grassSurface ? pos : lowerHalfPosition(pos, state).below();
        long generatedQuads = 0;
        if (density > 0) {
            int edgeMask = exposedEdgeMask(blockView, supportPos, settings);
            // The cluster uses the freshly seeded stream. Micro tufts reseed per cell, so they do
            // not depend on what the cluster drew.
            generatedQuads += emitBladeCluster(emitter, sprite, pos, state, random, settings, geometryLod,
                    grassSurface, bladeLight, canopyShadeMultiplier, biomeTint, edgeMask, density);
        }
        if (microTuftsEnabled) {
            generatedQuads += emitMicroTuftLayer(emitter, sprite, pos, state, random, settings,
                    geometryLod, grassSurface, bladeLight, canopyShadeMultiplier, biomeTint);
        }
        if (generatedQuads > 0L) {
            ShineFpsDiagnostics.recordGrassQuads("Grass blades", generatedQuads);
        }
    }

    /**
     * Draws the wrapped model's own quads with the same random and cull test.
     */
    private void emitParent(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                            RandomSource random, Predicate<Direction> cullTest) {
        ((FabricBlockStateModel) parent).emitQuads(emitter, blockView, pos, state, random, cullTest);
    }

    /**
     * Emits the block's blade cluster and returns the quad count. It draws density regular blades
     * inside the covered square, plus extra blades in strips along exposed edges.
     */
    private static long emitBladeCluster(QuadEmitter emitter, TextureAtlasSprite sprite, BlockPos pos,
                                         BlockState state, RandomSource random, Settings settings,
                                         GeometryLod geometryLod, boolean grassSurface, int bladeLight,
                                         double canopyShadeMultiplier, int biomeTint, int edgeMask,
                                         int density) {
        Vec3 modelOffset = state.hasOffsetFunction() ? state.getOffset(pos) : Vec3.ZERO;
        // Grass blades start just above the block top, plant blades just above the floor. The
        // state's model offset is subtracted, as it is from roots in emitGeneratedBlade.
        float baseY = (grassSurface ? 1.0F + SURFACE_EPSILON : SURFACE_EPSILON) - (float) modelOffset.y;
        boolean tallPlant = isTallPlant(state);
        DoubleBlockHalf half = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        ? state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        : DoubleBlockHalf.LOWER;
        boolean fernPlant = !grassSurface && state.is(Blocks.FERN);
        int tintRgb = biomeTint & 0xFFFFFF;
        // Per-thread scratch array, filled with the biome tint in HSB and read by every blade's
        // tint variation.
        float[] baseHsb = BLADE_HSB.get();
        Color.RGBtoHSB((tintRgb >> 16) & 0xFF, (tintRgb >> 8) & 0xFF, tintRgb & 0xFF, baseHsb);
        int exposedEdgeCount = Integer.bitCount(edgeMask);
        int extraEdgeBlades = 0;
        if (exposedEdgeCount > 0 && settings.edgeDensity > 0.0001F) {
            extraEdgeBlades = Mth.ceil(density * EDGE_BAND_WIDTH * exposedEdgeCount * settings.edgeDensity);
            extraEdgeBlades = Mth.clamp(extraEdgeBlades, 0, density * 2);
        }
        int totalDensity = density + extraEdgeBlades;

        // A half-texel inset on each side keeps UVs inside the sprite's pixels. Example: a
        // 16-pixel-wide sprite is inset by 1/32 of its U range at each end.
        float insetU = 0.5F / Math.max(1, sprite.contents().width());
        float insetV = 0.5F / Math.max(1, sprite.contents().height());
        float spriteU0 = Mth.lerp(insetU, sprite.getU0(), sprite.getU1());
        float spriteU1 = Mth.lerp(1.0F - insetU, sprite.getU0(), sprite.getU1());
        float spriteV0 = Mth.lerp(insetV, sprite.getV0(), sprite.getV1());
        float spriteV1 = Mth.lerp(1.0F - insetV, sprite.getV0(), sprite.getV1());
        // Drawn in the same order as in buildContactLayout; a change to the draws here needs the
        // same change there.
        float placementPhaseX = random.nextFloat();
        float placementPhaseZ = random.nextFloat();

        long generatedQuads = 0;
        for (int index = 0; index < totalDensity; index++) {
            boolean extraEdgeBlade = index >= density;
            float heightScale = variedHeightScale(random, settings.heightVariation);
            float fullHeight = Math.max(MIN_RENDERED_BLADE_HEIGHT, settings.height * heightScale);
            float widthScale = 0.84F + random.nextFloat() * 0.32F;
            widthScale *= Mth.clamp(1.0F - (heightScale - 1.0F) * 0.18F, 0.88F, 1.12F);
            float halfWidth = settings.width * widthScale * 0.5F;
            if (tallPlant) {
                fullHeight = Mth.clamp(fullHeight * 2.25F, 1.25F, 2.0F);
            } else if (fernPlant) {
                fullHeight *= 1.15F;
            }
            float safeEdge = Math.min(0.20F, halfWidth * 1.05F + 0.008F);
            float usableSpan = Math.max(0.05F, Math.min(settings.coverage, 1.0F - safeEdge * 2.0F));
            float origin = 0.5F - usableSpan * 0.5F;
            float evenX = fractional(placementPhaseX + (float) index * 0.618034F);
            float evenZ = fractional(placementPhaseZ + (float) index * 0.7548777F);
            float unitX = Mth.lerp(settings.placementRandomness, evenX, random.nextFloat());
            float unitZ = Mth.lerp(settings.placementRandomness, evenZ, random.nextFloat());
            float rootX;
            float rootZ;
            if (extraEdgeBlade) {
                int edge = edgeAt(edgeMask, (index - density) % exposedEdgeCount);
                float edgeOrigin = safeEdge;
                float edgeSpan = Math.max(0.05F, 1.0F - safeEdge * 2.0F);
                float edgeDepth = Math.min(EDGE_BAND_WIDTH, edgeSpan * 0.48F);
                rootX = switch (edge) {
                    case EDGE_NORTH -> edgeOrigin + unitX * edgeSpan;
                    case EDGE_EAST -> 1.0F - edgeOrigin - unitX * edgeDepth;
                    case EDGE_SOUTH -> edgeOrigin + unitX * edgeSpan;
                    default -> edgeOrigin + unitX * edgeDepth;
                };
                rootZ = switch (edge) {
                    case EDGE_NORTH -> edgeOrigin + unitZ * edgeDepth;
                    case EDGE_EAST -> edgeOrigin + unitZ * edgeSpan;
                    case EDGE_SOUTH -> 1.0F - edgeOrigin - unitZ * edgeDepth;
                    default -> edgeOrigin + unitZ * edgeSpan;
                };
            } else {
                rootX = origin + unitX * usableSpan;
                rootZ = origin + unitZ * usableSpan;
            }
            // Blades near an exposed edge grow taller by up to edgeHeight, scaled by
            // edgeInfluence. This uses no random draws, so the stream is unaffected.
            if (edgeMask != 0 && settings.edgeHeight > 0.0001F) {
                fullHeight += settings.edgeHeight * edgeInfluence(edgeMask, rootX, rootZ);
            }
            // The index serves as the blade identity for the LOD rank, so the same blade keeps its
            // rank across rebuilds.
            generatedQuads += emitGeneratedBlade(emitter, pos, random, settings, geometryLod, modelOffset, baseY,
                    tallPlant, half, baseHsb, rootX, rootZ, fullHeight, halfWidth, bladeLight,
                    canopyShadeMultiplier, index, spriteU0, spriteU1, spriteV0, spriteV1,
                    false, 0.0F);
        }
        return generatedQuads;
    }

    /**
     * Emits small blade tufts placed on a world-space cell grid, so a tuft can straddle block borders;
     * only the blades rooted inside this block are emitted here.
     */
    private static long emitMicroTuftLayer(QuadEmitter emitter, TextureAtlasSprite sprite, BlockPos pos,
                                           BlockState state, RandomSource random, Settings settings,
                                           GeometryLod geometryLod, boolean grassSurface,
                                           int bladeLight, double canopyShadeMultiplier, int biomeTint) {
        Vec3 modelOffset = state.hasOffsetFunction() ? state.getOffset(pos) : Vec3.ZERO;
        float baseY = (grassSurface ? 1.0F + SURFACE_EPSILON : SURFACE_EPSILON) - (float) modelOffset.y;
        boolean tallPlant = isTallPlant(state);
        DoubleBlockHalf half = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                ? state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) : DoubleBlockHalf.LOWER;
        int tintRgb = biomeTint & 0xFFFFFF;
        float[] baseHsb = BLADE_HSB.get();
        Color.RGBtoHSB((tintRgb >> 16) & 0xFF, (tintRgb >> 8) & 0xFF, tintRgb & 0xFF, baseHsb);
        float insetU = 0.5F / Math.max(1, sprite.contents().width());
        float insetV = 0.5F / Math.max(1, sprite.contents().height());
        float spriteU0 = Mth.lerp(insetU, sprite.getU0(), sprite.getU1());
        float spriteU1 = Mth.lerp(1.0F - insetU, sprite.getU0(), sprite.getU1());
        float spriteV0 = Mth.lerp(insetV, sprite.getV0(), sprite.getV1());
        float spriteV1 = Mth.lerp(1.0F - insetV, sprite.getV0(), sprite.getV1());
        float spread = settings.microTuftSpread;
        // Example: block X 10 with spread 0.42 visits cells floor(9.58 / 1.5) = 6 through
        // floor(11.42 / 1.5) = 7.
        int minimumCellX = Mth.floor((pos.getX() - spread) / MICRO_TUFT_CELL_SIZE);
        int maximumCellX = Mth.floor((pos.getX() + 1.0F + spread) / MICRO_TUFT_CELL_SIZE);
        int minimumCellZ = Mth.floor((pos.getZ() - spread) / MICRO_TUFT_CELL_SIZE);
        int maximumCellZ = Mth.floor((pos.getZ() + 1.0F + spread) / MICRO_TUFT_CELL_SIZE);
        long generatedQuads = 0;
        for (int cellX = minimumCellX; cellX <= maximumCellX; cellX++) {
            for (int cellZ = minimumCellZ; cellZ <= maximumCellZ; cellZ++) {
                // The seed depends only on the cell, so every block that visits a cell sees the
                // same tuft.
                long coordinateSeed = (long) cellX * 0x632BE59BD9B4E019L
                        ^ (long) cellZ * 0x94D049BB133111EBL ^ MICRO_TUFT_CELL_SALT;
                long cellSeed = mixSeed(coordinateSeed);
                random.setSeed(cellSeed);
                if (random.nextFloat() >= settings.microTuftFrequency) continue;
                float centerX = (cellX + 0.12F + random.nextFloat() * 0.76F) * MICRO_TUFT_CELL_SIZE;
                float centerZ = (cellZ + 0.12F + random.nextFloat() * 0.76F) * MICRO_TUFT_CELL_SIZE;
                // Clump tone, from −1 to 1, is shared by every blade of the tuft and shifts their
                // brightness together.
                float clumpTone = random.nextFloat() * 2.0F - 1.0F;
                int bladeCount = Mth.clamp(Math.round(settings.microTuftCount
                        * (0.78F + random.nextFloat() * 0.44F)), 2, 20);
                for (int bladeIndex = 0; bladeIndex < bladeCount; bladeIndex++) {
                    // Each blade reseeds from the cell seed and its index, so skipping a blade
                    // rooted in another block leaves the others unchanged.
                    long bladeSeed = mixSeed(cellSeed
                            ^ ((long) (bladeIndex + 1) * MICRO_TUFT_BLADE_STEP));
                    random.setSeed(bladeSeed);
                    float angle = random.nextFloat() * (Mth.TWO_PI);
                    float radius = spread * (float) Math.pow(random.nextFloat(), 1.65D);
                    float rootWorldX = centerX + Mth.cos(angle) * radius;
                    float rootWorldZ = centerZ + Mth.sin(angle) * radius;
                    if (Mth.floor(rootWorldX) != pos.getX() || Mth.floor(rootWorldZ) != pos.getZ()) {
                        continue;
                    }
                    float rootX = rootWorldX - pos.getX();
                    float rootZ = rootWorldZ - pos.getZ();
                    float heightScale = 1.0F + (random.nextFloat() * 2.0F - 1.0F)
                            * MICRO_TUFT_HEIGHT_VARIATION;
                    float fullHeight = Math.max(MIN_RENDERED_BLADE_HEIGHT,
                            settings.microTuftHeight * heightScale);
                    float halfWidth = settings.microTuftWidth * (0.82F + random.nextFloat() * 0.36F) * 0.5F;
                    // Folds the blade seed into an int identity for the LOD rank. The identity is
                    // stable across rebuilds because the seed is.
                    int identity = (int) (bladeSeed ^ (bladeSeed >>> 32));
                    generatedQuads += emitGeneratedBlade(emitter, pos, random, settings, geometryLod,
                            modelOffset, baseY, tallPlant, half, baseHsb, rootX, rootZ, fullHeight,
                            halfWidth, bladeLight, canopyShadeMultiplier, identity,
                            spriteU0, spriteU1, spriteV0, spriteV1, true, clumpTone);
                }
            }
        }
        return generatedQuads;
    }

    /**
     * Emits one blade and returns the number of quads written, or 0 when the blade is clipped away or
     * dropped by the geometry LOD.
     */
    private static int emitGeneratedBlade(QuadEmitter emitter, BlockPos pos, RandomSource random,
                                          Settings settings, GeometryLod geometryLod, Vec3 modelOffset,
                                          float baseY, boolean tallPlant, DoubleBlockHalf half,
                                          float[] baseHsb, float rootX, float rootZ, float fullHeight,
                                          float halfWidth, int bladeLight, double canopyShadeMultiplier,
                                          int bladeIdentity, float spriteU0, float spriteU1,
                                          float spriteV0, float spriteV1, boolean microTuft,
                                          float clumpTone) {
        // Clipping range in blade height. generatedBladeHasVisibleSegment must agree with this
        // test.
        float globalStart = tallPlant && half == DoubleBlockHalf.UPPER ? 1.0F : 0.0F;
        float globalEnd = tallPlant && half == DoubleBlockHalf.LOWER
                ? Math.min(1.0F, fullHeight) : fullHeight;
        if (globalEnd <= globalStart + 0.005F) return 0;

        // Root shifted by the state's model offset.
        float centerX = rootX - (float) modelOffset.x;
        float centerZ = rootZ - (float) modelOffset.z;
        // Root cell on a 4 × 4 grid. A root at exactly 1.0 is clamped into cell 3.
        int interactionCellX = Mth.clamp(Mth.floor(rootX * BLADE_INTERACTION_SUBDIVISIONS), 0,
                BLADE_INTERACTION_SUBDIVISIONS - 1);
        int interactionCellZ = Mth.clamp(Mth.floor(rootZ * BLADE_INTERACTION_SUBDIVISIONS), 0,
                BLADE_INTERACTION_SUBDIVISIONS - 1);
        // Code = cellX + 4 × cellZ + 16 × X parity + 32 × Z parity, from 0 to 63. Example: root
        // (0.6, 0.1) in block X 5, Z −2 gives 2 + 0 + 16 + 0 = 18, so alpha is 209.
        int interactionCode = interactionCellX + interactionCellZ * BLADE_INTERACTION_SUBDIVISIONS
                + (Math.floorMod(pos.getX(), 2) << 4) + (Math.floorMod(pos.getZ(), 2) << 5);
        int markerAlpha = BLADE_MARKER_ALPHA_BASE + interactionCode;
        // A rank from 0 to 31 derived from position, identity and code, independent of the random
        // stream.
        int lodRank = bladeLodRank(pos.getX(), pos.getZ(), bladeIdentity, interactionCode);
        // Blades whose rank fails the retention test are dropped. For example, retention 0.5 keeps
        // ranks 0 to 15.
        if (!geometryLod.keeps(lodRank)) {
            // Skipping the dropped blade must not perturb any subsequent blade's deterministic stream.
            advanceGeneratedBladeRandom(random);
            return 0;
        }
        // The tag carries the rank, which bladeIdFromTag reads back.
        int bladeTag = bladeQuadTag(lodRank);
        // Seven draws follow in a fixed order (angle, lean angle, lean, bow, then three for tint).
        // advanceGeneratedBladeRandom must consume the same number.
        float angle = random.nextFloat() * Mth.TWO_PI;
        float sideX = Mth.cos(angle);
        float sideZ = Mth.sin(angle);
        // The lean direction stays within about ±1.05 radians of the face direction.
        float leanAngle = angle + (random.nextFloat() - 0.5F) * 2.1F;
        float leanDirectionX = Mth.cos(leanAngle);
        float leanDirectionZ = Mth.sin(leanAngle);
        // The bow bends perpendicular to the lean direction.
        float bowDirectionX = -leanDirectionZ;
        float bowDirectionZ = leanDirectionX;
        // Lean at the tip is 2.5 % to 10 % of the height; bow is up to ±4.5 %.
        float lean = fullHeight * (0.025F + random.nextFloat() * 0.075F);
        float bow = fullHeight * (random.nextFloat() - 0.5F) * 0.09F;
        int bladeTint = microTuft
                ? varyMicroBladeTint(baseHsb, random, settings.microTuftColorVariation, clumpTone)
                : varyBladeTint(baseHsb, random);

        // The far LOD forces one segment. Otherwise adaptive geometry picks 1 to 3 segments by
        // height.
        int segmentCount = geometryLod.singleSegment()
                ? 1 : bladeSegmentCount(fullHeight, settings.adaptiveGeometry);
        int generatedQuads = 0;
        for (int segment = 0; segment < segmentCount; segment++) {
            // Segments split the full height evenly and are then clipped to this half. A segment
            // lying entirely outside is skipped.
            float segmentStart = fullHeight * segment / segmentCount;
            float segmentEnd = fullHeight * (segment + 1) / segmentCount;
            float clippedStart = Math.max(globalStart, segmentStart);
            float clippedEnd = Math.min(globalEnd, segmentEnd);
            if (clippedEnd <= clippedStart + 0.001F) continue;
            // Progress runs from 0 at the root to 1 at the tip and drives shape, width, UV and
            // shading.
            float startProgress = clippedStart / fullHeight;
            float endProgress = clippedEnd / fullHeight;
            // Lean grows with the square of progress, so the blade curves more near the tip. The
            // bow follows sin(π·progress): it peaks halfway and is 0 at both ends.
            float startCurve = curve(startProgress);
            float endCurve = curve(endProgress);
            float startBowWeight = Mth.sin(Mth.PI * startProgress);
            float endBowWeight = Mth.sin(Mth.PI * endProgress);
            float startCenterX = centerX + leanDirectionX * lean * startCurve
                    + bowDirectionX * bow * startBowWeight;
            float startCenterZ = centerZ + leanDirectionZ * lean * startCurve
                    + bowDirectionZ * bow * startBowWeight;
            float endCenterX = centerX + leanDirectionX * lean * endCurve
                    + bowDirectionX * bow * endBowWeight;
            float endCenterZ = centerZ + leanDirectionZ * lean * endCurve
                    + bowDirectionZ * bow * endBowWeight;
            float startHalfWidth = halfWidth * widthProfile(startProgress,
                    settings.style, settings.tipSharpness);
            float endHalfWidth = halfWidth * widthProfile(endProgress,
                    settings.style, settings.tipSharpness);
            // Upper halves of tall plants draw heights above 1, shifted down one block into their
            // own block space.
            float localStartY = baseY + (tallPlant && half == DoubleBlockHalf.UPPER
                    ? clippedStart - 1.0F : clippedStart);
            float localEndY = baseY + (tallPlant && half == DoubleBlockHalf.UPPER
                    ? clippedEnd - 1.0F : clippedEnd);
            float startShadeProgress = startProgress;
            float endShadeProgress = endProgress;
            // Style 0 gives each segment one flat colour taken at its middle (the second of three
            // segments uses 0.5), producing banded blades. Style 1 shades smoothly from root to
            // tip.
            if (settings.style == 0) {
                float bandProgress = (segment + 0.5F) / segmentCount;
                startShadeProgress = bandProgress;
                endShadeProgress = bandProgress;
            }
            // The marker alpha replaces the opaque alpha written by shadeBladeColor.
            int startColor = withBladeMarker(shadeBladeColor(bladeTint,
                    gradientBrightness(settings, startShadeProgress)), markerAlpha);
            int endColor = withBladeMarker(shadeBladeColor(bladeTint,
                    gradientBrightness(settings, endShadeProgress)), markerAlpha);
            // Multipliers of 0.9999 or more are treated as no shade and skip the multiply.
            if (canopyShadeMultiplier < 0.9999) {
                startColor = ExperimentalCanopyShadeTint.multiplyArgb(startColor, canopyShadeMultiplier);
                endColor = ExperimentalCanopyShadeTint.multiplyArgb(endColor, canopyShadeMultiplier);
            }
            emitBladeSegment(emitter, startCenterX, startCenterZ, endCenterX, endCenterZ,
                    localStartY, localEndY, startHalfWidth, endHalfWidth, sideX, sideZ,
                    startProgress, endProgress, spriteU0, spriteU1, spriteV0, spriteV1,
                    startColor, endColor, bladeLight, bladeTag);
            // Every segment is emitted as two quads, a front face and a back face.
            generatedQuads += 2;
        }
        return generatedQuads;
    }

    /**
     * Sets bit i when the neighbour at root level on HORIZONTAL_EDGES[i] can occlude and would
     * render its face toward the root space. Returns 0 without reading any blocks when both edge
     * settings are off.
     */
    private static int exposedEdgeMask(BlockAndTintGetter blockView, BlockPos supportPos, Settings settings) {
        if (settings.edgeHeight <= 0.0001F && settings.edgeDensity <= 0.0001F) return 0;
        // The root space is the block above the support, where the blades stand.
        BlockPos rootSpacePos = supportPos.above();
        BlockState rootSpaceState = blockView.getBlockState(rootSpacePos);
        int mask = 0;
        // An edge counts as exposed when the occluding neighbour renders its face toward the root space.
        for (int index = 0; index < HORIZONTAL_EDGES.length; index++) {
            Direction direction = HORIZONTAL_EDGES[index];
            BlockState adjacentWall = blockView.getBlockState(rootSpacePos.relative(direction));
            boolean higherNeighbor = adjacentWall.canOcclude()
                    && Block.shouldRenderFace(adjacentWall, rootSpaceState, direction.getOpposite());
            if (higherNeighbor) mask |= 1 << index;
        }
        return mask;
    }

    /**
     * Returns the bit of the ordinal-th exposed edge in N, E, S, W order. Example: mask 10 (east
     * and west) with ordinal 1 gives west. Callers keep ordinal below the number of set bits.
     */
    private static int edgeAt(int edgeMask, int ordinal) {
        for (int index = 0; index < HORIZONTAL_EDGES.length; index++) {
            int edge = 1 << index;
            if ((edgeMask & edge) == 0) continue;
            if (ordinal-- == 0) return edge;
        }
        // Reached only when ordinal is not below the number of set bits.
        return EDGE_WEST;
    }

    /**
     * Weight that falls from 1 at the nearest exposed edge to 0 at EDGE_BAND_WIDTH inward.
     * Example: 0.15 from the edge gives 1 − smoothstep(0.5) = 0.5.
     */
    private static float edgeInfluence(int edgeMask, float rootX, float rootZ) {
        float distance = Float.POSITIVE_INFINITY;
        if ((edgeMask & EDGE_NORTH) != 0) distance = Math.min(distance, rootZ);
        if ((edgeMask & EDGE_EAST) != 0) distance = Math.min(distance, 1.0F - rootX);
        if ((edgeMask & EDGE_SOUTH) != 0) distance = Math.min(distance, 1.0F - rootZ);
        if ((edgeMask & EDGE_WEST) != 0) distance = Math.min(distance, rootX);
        // An empty mask leaves the distance infinite, which yields 0.
        return Float.isFinite(distance) ? 1.0F - smoothstep(distance / EDGE_BAND_WIDTH) : 0.0F;
    }

    /**
     * Builds a segment's four corners by offsetting the start and end centres along the face
     * direction. It then emits a front face and a slightly displaced back face.
     */
    private static void emitBladeSegment(QuadEmitter emitter, float startCenterX, float startCenterZ, float endCenterX,
                                         float endCenterZ, float startY, float endY, float startHalfWidth,
                                         float endHalfWidth, float sideX, float sideZ, float startProgress,
                                         float endProgress, float u0, float u1, float spriteV0,
                                         float spriteV1, int startColor, int endColor, int bladeLight,
                                         int bladeTag) {
        float x0 = startCenterX - sideX * startHalfWidth;
        float z0 = startCenterZ - sideZ * startHalfWidth;
        float x1 = startCenterX + sideX * startHalfWidth;
        float z1 = startCenterZ + sideZ * startHalfWidth;
        float x2 = endCenterX + sideX * endHalfWidth;
        float z2 = endCenterZ + sideZ * endHalfWidth;
        float x3 = endCenterX - sideX * endHalfWidth;
        float z3 = endCenterZ - sideZ * endHalfWidth;
        // The normal is the face direction turned a quarter turn in the XZ plane, so it is always
        // horizontal.
        float normalX = -sideZ;
        float normalZ = sideX;
        // V runs from the sprite's V1 at the root to its V0 at the tip, following height progress.
        float v0 = Mth.lerp(startProgress, spriteV1, spriteV0);
        float v1 = Mth.lerp(endProgress, spriteV1, spriteV0);
        emitBladeFace(emitter, x0, z0, x1, z1, x2, z2, x3, z3, startY, endY, u0, u1, v0, v1,
                startColor, endColor, bladeLight, bladeTag, normalX, normalZ, false);
        emitBladeFace(emitter, x0, z0, x1, z1, x2, z2, x3, z3, startY, endY, u0, u1, v0, v1,
                startColor, endColor, bladeLight, bladeTag, -normalX, -normalZ, true);
    }

    /**
     * Writes one quad with flat horizontal normals, per-edge colours and a fixed lightmap.
     */
    private static void emitBladeFace(QuadEmitter emitter, float x0, float z0, float x1, float z1, float x2,
                                      float z2, float x3, float z3, float startY, float endY, float u0, float u1,
                                      float v0, float v1, int startColor, int endColor, int bladeLight,
                                      int bladeTag, float normalX, float normalZ, boolean reverse) {
        // The back face is pushed 0.0008 along its own, negated, normal so the two faces do not
        // share a plane.
        if (reverse) {
            float faceSeparation = 0.0008F;
            x0 += normalX * faceSeparation;
            x1 += normalX * faceSeparation;
            x2 += normalX * faceSeparation;
            x3 += normalX * faceSeparation;
            z0 += normalZ * faceSeparation;
            z1 += normalZ * faceSeparation;
            z2 += normalZ * faceSeparation;
            z3 += normalZ * faceSeparation;
        }
        if (!reverse) {
            emitter.pos(0, x0, startY, z0).uv(0, u0, v0).normal(0, normalX, 0.0F, normalZ);
            emitter.pos(1, x1, startY, z1).uv(1, u1, v0).normal(1, normalX, 0.0F, normalZ);
            emitter.pos(2, x2, endY, z2).uv(2, u1, v1).normal(2, normalX, 0.0F, normalZ);
            emitter.pos(3, x3, endY, z3).uv(3, u0, v1).normal(3, normalX, 0.0F, normalZ);
        } else {
            // Reversed winding for the back face. U still runs from u0 at vertex 0 to u1 at vertex
            // 1.
            emitter.pos(0, x1, startY, z1).uv(0, u0, v0).normal(0, normalX, 0.0F, normalZ);
            emitter.pos(1, x0, startY, z0).uv(1, u1, v0).normal(1, normalX, 0.0F, normalZ);
            emitter.pos(2, x3, endY, z3).uv(2, u1, v1).normal(2, normalX, 0.0F, normalZ);
            emitter.pos(3, x2, endY, z2).uv(3, u0, v1).normal(3, normalX, 0.0F, normalZ);
        }
        // Colours follow vertex order: the two base vertices get startColor and the two top
        // vertices get endColor.
        emitter.color(startColor, startColor, endColor, endColor);
        emitter.lightmap(bladeLight, bladeLight, bladeLight, bladeLight);
        // With no nominal or cull face, blades are never dropped by neighbour face culling.
        emitter.nominalFace(null);
        emitter.cullFace(null);
        emitter.chunkLayer(ChunkSectionLayer.CUTOUT);
        emitter.atlas(QuadAtlas.BLOCK);
        // Tint index is -1 because biome tint, gradient and canopy shade are already baked into
        // the vertex colour.
        emitter.tintIndex(-1);
        emitter.emissive(false);
        // Diffuse shading and ambient occlusion are off, so brightness comes only from vertex
        // colour and the lightmap.
        emitter.diffuseShade(false);
        emitter.ambientOcclusion(TriState.FALSE);
        emitter.tag(bladeTag);
        emitter.emit();
    }

    /**
     * Quadratic lean curve: progress 0.5 gives a quarter of the full lean.
     */
    private static float curve(float progress) {
        return progress * progress;
    }

    /**
     * Example with adaptive geometry: height 0.2 gives 1 segment, 0.5 gives 2, and 1.0 gives 3.
     */
    private static int bladeSegmentCount(float fullHeight, boolean adaptiveGeometry) {
        if (!adaptiveGeometry) return MAX_BLADE_SEGMENTS;
        if (fullHeight <= ONE_SEGMENT_HEIGHT) return 1;
        return fullHeight <= TWO_SEGMENT_HEIGHT ? 2 : MAX_BLADE_SEGMENTS;
    }

    /**
     * With LOD off every block is full detail. Otherwise a mesh worker inside a build for the same
     * section uses its pinned LOD, and other callers read or create the shared tier.
     */
    private static GeometryLod geometryLod(BlockPos pos, ExperimentalConfig config) {
        if (!config.grassBladesLodEnabled) return GeometryLod.FULL;
        long section = SectionPos.asLong(pos);
        GeometryLod snapshot = GEOMETRY_LOD_SECTION_BUILDS.get().resolve(section, config);
        return snapshot != null ? snapshot : resolveGeometryLod(section, geometryLodProfile(config));
    }

    /**
     * A section's first use stores its initial tier for the current distance. Later calls return
     * the stored tier, which only tick moves.
     */
    private static GeometryLod resolveGeometryLod(long section, GeometryLodProfile profile) {
        byte tier = SECTION_GEOMETRY_LODS.computeIfAbsent(
                section,
                ignored -> initialGeometryLodTier(sectionDistance(section), profile));
        return profile.geometryLod(tier);
    }

    /**
     * Horizontal distance from the camera to the section's centre column; height is ignored, and a
     * NaN camera gives 0.
     */
    private static double sectionDistance(long section) {
        double cameraX = geometryLodCameraX;
        double cameraZ = geometryLodCameraZ;
        if (!Double.isFinite(cameraX) || !Double.isFinite(cameraZ)) return 0.0D;
        double dx = SectionPos.x(section) * 16.0D + 8.0D - cameraX;
        double dz = SectionPos.z(section) * 16.0D + 8.0D - cameraZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Overload resolving the LOD profile from a config. */
    static byte initialGeometryLodTier(double distance, ExperimentalConfig config) {
        return initialGeometryLodTier(distance, geometryLodProfile(config));
    }

    /**
     * Example with fullDetail 24 and render distance 96 (boundaries 52.8 and 74.4): distance 60
     * starts MEDIUM, 80 starts FAR, and 100 starts HIDDEN.
     */
    private static byte initialGeometryLodTier(double distance, GeometryLodProfile profile) {
        GeometryLodDistances distances = profile.distances();
        if (distance > distances.renderDistance()) return GEOMETRY_LOD_HIDDEN;
        if (distance > distances.farBoundary()) return GEOMETRY_LOD_FAR;
        if (distance > distances.mediumBoundary()) return GEOMETRY_LOD_MEDIUM;
        return GEOMETRY_LOD_FULL;
    }

    /** Hysteresis keeps sections from flipping tiers every time the camera crosses a boundary. */
    static byte transitionedGeometryLodTier(double distance, byte previousTier, ExperimentalConfig config) {
        return transitionedGeometryLodTier(distance, previousTier, geometryLodProfile(config));
    }

    /**
     * An upgrade needs the distance below boundary + prewarm, and a downgrade needs it above
     * boundary + downgrade; between the two, the previous tier is kept. Example with boundaries
     * 52.8 and 74.4, prewarm 7.2 and downgrade 11.2: FULL turns MEDIUM past 64.0, but MEDIUM
     * returns to FULL only below 60.0.
     */
    private static byte transitionedGeometryLodTier(double distance, byte previousTier, GeometryLodProfile profile) {
        GeometryLodDistances distances = profile.distances();
        double prewarm = profile.prewarm();
        double downgrade = profile.downgrade();
        return switch (previousTier) {
            case GEOMETRY_LOD_FULL -> distance > distances.renderDistance() + downgrade ? GEOMETRY_LOD_HIDDEN
                    : distance > distances.farBoundary() + downgrade ? GEOMETRY_LOD_FAR
                    : distance > distances.mediumBoundary() + downgrade ? GEOMETRY_LOD_MEDIUM : GEOMETRY_LOD_FULL;
            case GEOMETRY_LOD_MEDIUM -> distance < distances.mediumBoundary() + prewarm ? GEOMETRY_LOD_FULL
                    : distance > distances.renderDistance() + downgrade ? GEOMETRY_LOD_HIDDEN
                    : distance > distances.farBoundary() + downgrade ? GEOMETRY_LOD_FAR : GEOMETRY_LOD_MEDIUM;
            case GEOMETRY_LOD_FAR -> distance < distances.mediumBoundary() + prewarm ? GEOMETRY_LOD_FULL
                    : distance < distances.farBoundary() + prewarm ? GEOMETRY_LOD_MEDIUM
                    : distance > distances.renderDistance() + downgrade ? GEOMETRY_LOD_HIDDEN : GEOMETRY_LOD_FAR;
            // HIDDEN, and any unknown byte, comes back once the distance is within render distance
            // + prewarm.
            default -> distance < distances.mediumBoundary() + prewarm ? GEOMETRY_LOD_FULL
                    : distance < distances.farBoundary() + prewarm ? GEOMETRY_LOD_MEDIUM
                    : distance < distances.renderDistance() + prewarm ? GEOMETRY_LOD_FAR : GEOMETRY_LOD_HIDDEN;
        };
    }

    /** Resolves the geometry LOD of a tier under the given config. */
    static GeometryLod geometryLod(byte tier, ExperimentalConfig config) {
        return geometryLodProfile(config).geometryLod(tier);
    }

    /**
     * Full detail is clamped to 4..64 and render distance to 32..192, and full detail is kept at
     * least 8 below render distance. Boundaries fall at 40 % and 70 % of the span, so 24 and 96
     * give 52.8 and 74.4.
     */
    private static GeometryLodDistances geometryLodDistances(ExperimentalConfig config) {
        double fullDetail = Mth.clamp(config.grassBladesFullDetailDistance, 4.0D, 64.0D);
        double renderDistance = Mth.clamp(config.grassBladesRenderDistance, 32.0D, 192.0D);
        fullDetail = Math.min(fullDetail, renderDistance - 8.0D);
        double span = renderDistance - fullDetail;
        return new GeometryLodDistances(fullDetail, fullDetail + span * 0.40D,
                fullDetail + span * 0.70D, renderDistance);
    }

    /**
     * Cached on config identity; a new config object rebuilds the profile.
     */
    private static GeometryLodProfile geometryLodProfile(ExperimentalConfig config) {
        GeometryLodProfile cached = cachedGeometryLodProfile;
        if (cached != null && cached.sourceConfig() == config) return cached;
        GeometryLodProfile created = GeometryLodProfile.create(config);
        cachedGeometryLodProfile = created;
        return created;
    }

    /**
     * Share of blades kept at a distance: all of them up to fullDetail, easing to farDensity by 72
     * % of the span, then fading to zero from 82 % of the span to the render distance. Example:
     * progress 0.3 and farDensity 0.3 give smoothstep(0.417) ≈ 0.376 and retention ≈ 0.737.
     */
    private static float geometryRetentionAtDistance(double distance, GeometryLodDistances distances,
                                                     ExperimentalConfig config) {
        float progress = (float) Mth.clamp((distance - distances.fullDetail())
                / (distances.renderDistance() - distances.fullDetail()), 0.0D, 1.0D);
        float densityBlend = smoothstep(progress / 0.72F);
        float farDensity = (float) Mth.clamp(config.grassBladesFarDensity, 0.05D, 0.60D);
        float retention = Mth.lerp(densityBlend, 1.0F, farDensity);
        // Fade retention to zero over the outermost part of the render range.
        return retention * (1.0F - smoothstep((progress - 0.82F) / 0.18F));
    }

    /**
     * Mixes block position, blade identity and interaction code, then keeps the top five bits of
     * the result, giving a stable rank from 0 to 31.
     */
    private static int bladeLodRank(int blockX, int blockZ, int bladeIdentity, int interactionCode) {
        long seed = (long) blockX * 0x632BE59BD9B4E019L
                ^ (long) blockZ * 0x94D049BB133111EBL
                ^ (long) bladeIdentity * MICRO_TUFT_BLADE_STEP
                ^ (long) interactionCode * -3335678366873096957L;
        return (int) (mixSeed(seed) >>> 59);
    }

    /**
     * Returns a height multiplier. Variation 0 returns 1 without drawing, in both paths. Variation
     * 0.75 gives full intensity and a range of 0.03 to 3.5; 0.375 gives intensity 0.5^1.75 ≈ 0.30
     * and a range of about 0.71 to 1.74.
     */
    private static float variedHeightScale(RandomSource random, float configuredVariation) {
        float normalized = Mth.clamp(configuredVariation / 0.75F, 0.0F, 1.0F);
        if (normalized <= 0.0001F) {
            return 1.0F;
        }
        float intensity = (float) Math.pow(normalized, 1.75D);
        float sample = random.nextFloat();
        // Ease-in/ease-out pushes samples toward both ends, favouring short and tall blades
        // over the mid-height bias of one uniform sample.
        float extremeSample;
        if (sample < 0.5F) {
            extremeSample = 0.5F * (float) Math.pow(sample * 2.0F, 1.65D);
        } else {
            extremeSample = 1.0F - 0.5F * (float) Math.pow((1.0F - sample) * 2.0F, 1.65D);
        }
        float shapedSample = Mth.lerp(intensity, sample, extremeSample);
        float minimumScale = Mth.lerp(intensity, 1.0F, 0.03F);
        float maximumScale = Mth.lerp(intensity, 1.0F, 3.50F);
        return Mth.lerp(shapedSample, minimumScale, maximumScale);
    }

    /**
     * Example: density 20 with multiplier 0.37 gives 7.4, so 7 blades, plus one more when the draw
     * is below 0.4. A zero or full multiplier returns without drawing.
     */
    private static int regionalBladeCount(BlockPos pos, RandomSource random, Settings settings) {
        float multiplier = regionalDensityMultiplier(pos, settings.regionalCoverage, settings.patchSize);
        if (multiplier <= 0.0001F) return 0;
        if (multiplier >= 0.9999F) return settings.density;

        float exactCount = settings.density * multiplier;
        int count = Mth.floor(exactCount);
        if (random.nextFloat() < exactCount - count) count++;
        return count;
    }

    /**
     * Thresholds a two-octave value noise in world space. Coverage 0.6 sets the threshold to 0.4:
     * a field of 0.4 gives 0.5, a field of 0.51 or more gives 1, and 0.29 or less gives 0.
     */
    private static float regionalDensityMultiplier(BlockPos pos, float coverage, float patchSize) {
        float safeCoverage = Mth.clamp(coverage, 0.0F, 1.0F);
        if (safeCoverage >= 0.9999F) return 1.0F;
        if (safeCoverage <= 0.0001F) return 0.0F;

        // Patch size is the noise cell size in blocks, at least 2.
        float scale = Math.max(2.0F, patchSize);
        float worldX = (pos.getX() + 0.5F) / scale;
        float worldZ = (pos.getZ() + 0.5F) / scale;
        float broad = regionalValueNoise(worldX, worldZ);
        // A second octave at about twice the frequency, with a fixed offset, weighted 22 %.
        float detail = regionalValueNoise(worldX * 2.07F + 19.31F, worldZ * 2.07F - 11.73F);
        float field = broad * 0.78F + detail * 0.22F;

        float threshold = 1.0F - safeCoverage;
        float feather = 0.11F;
        return smoothstep((field - (threshold - feather)) / (feather * 2.0F));
    }

    /**
     * Bilinear value noise that blends four lattice values with smoothstep weights.
     */
    private static float regionalValueNoise(float x, float z) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        float blendX = smoothstep(x - x0);
        float blendZ = smoothstep(z - z0);
        float north = Mth.lerp(blendX, regionalLatticeValue(x0, z0), regionalLatticeValue(x0 + 1, z0));
        float south = Mth.lerp(blendX, regionalLatticeValue(x0, z0 + 1), regionalLatticeValue(x0 + 1, z0 + 1));
        return Mth.lerp(blendZ, north, south);
    }

    /**
     * Hashes the lattice point and keeps the 24 bits above bit 40, scaled to the range 0 to 1
     * inclusive.
     */
    private static float regionalLatticeValue(int x, int z) {
        long coordinateSeed = (long) x * 0x632BE59BD9B4E019L
                ^ (long) z * 0x9E3779B97F4A7C15L ^ 0x5245_4749_4F4E_414CL;
        long mixed = mixSeed(coordinateSeed);
        return (mixed >>> 40 & 0xFFFFFFL) / 16_777_215.0F;
    }

    /**
     * Width multiplier along the blade. Style 0 keeps full width up to 75 % of the height and then
     * narrows. Style 1 widens from 0.8 at the base to 1 at two thirds, then narrows. Example:
     * sharpness 0.5 gives a tip ratio of 0.51.
     */
    private static float widthProfile(float progress, int style, float tipSharpness) {
        float height = Mth.clamp(progress, 0.0F, 1.0F);
        float sharpness = Mth.clamp(tipSharpness, 0.0F, 1.0F);
        // Sharpness 0 keeps the full width at the tip; 1 narrows the tip almost to a point.
        float tipRatio = Mth.lerp(sharpness, 1.0F, 0.02F);
        if (style == 0) {
            if (height <= 0.75F) return 1.0F;
            float tipBlend = smoothstep((height - 0.75F) / 0.25F);
            return Mth.lerp(tipBlend, 1.0F, tipRatio);
        }
        if (height <= 2.0F / 3.0F) {
            return Mth.lerp(smoothstep(height / (2.0F / 3.0F)), 0.80F, 1.0F);
        }
        float tipBlend = smoothstep((height - 2.0F / 3.0F) / 0.3333333F);
        return Mth.lerp(tipBlend, 1.0F, tipRatio);
    }

    /**
     * Brightness between the base and tip values, shaped by the curve exponent and multiplied by
     * overall brightness. Example: base 0.8, tip 1.2 and curve 2 at progress 0.5 give shaped 0.25
     * and a result of 0.9.
     */
    private static float gradientBrightness(Settings settings, float progress) {
        float shaped = (float) Math.pow(Mth.clamp(progress, 0.0F, 1.0F),
                Math.max(0.001F, settings.gradientCurve));
        return settings.brightness * Mth.lerp(shaped,
                settings.gradientBaseBrightness, settings.gradientTipBrightness);
    }

    /**
     * Three draws: hue ±0.018 wrapped into 0..1, saturation ±0.045 and value ±0.065, the last two
     * clamped.
     */
    private static int varyBladeTint(float[] baseHsb, RandomSource random) {
        float hue = baseHsb[0] + (random.nextFloat() * 2.0F - 1.0F) * 0.018F;
        hue -= Mth.floor(hue);
        float saturation = Mth.clamp(baseHsb[1] + (random.nextFloat() * 2.0F - 1.0F) * 0.045F, 0.0F, 1.0F);
        float value = Mth.clamp(baseHsb[2] + (random.nextFloat() * 2.0F - 1.0F) * 0.065F, 0.0F, 1.0F);
        return Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }

    /**
     * Three draws, like varyBladeTint, scaled by variation (at most 0.35). clumpTone shifts the
     * value of the whole tuft by up to ±variation before each blade's own jitter.
     */
    private static int varyMicroBladeTint(float[] baseHsb, RandomSource random, float variation,
                                          float clumpTone) {
        float amount = Mth.clamp(variation, 0.0F, 0.35F);
        float hue = baseHsb[0] + (random.nextFloat() * 2.0F - 1.0F)
                * (0.006F + amount * 0.035F);
        hue -= Mth.floor(hue);
        float saturation = Mth.clamp(baseHsb[1]
                + (random.nextFloat() * 2.0F - 1.0F) * amount * 0.24F, 0.0F, 1.0F);
        float sharedValue = baseHsb[2] * (1.0F + clumpTone * amount);
        float value = Mth.clamp(sharedValue
                * (1.0F + (random.nextFloat() * 2.0F - 1.0F) * amount * 0.28F), 0.0F, 1.0F);
        return Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }

    /**
     * Scales each channel and clamps it to 0..255. The 0xFE alpha is later replaced by
     * withBladeMarker.
     */
    private static int shadeBladeColor(int rgb, float brightness) {
        int red = Mth.clamp(Math.round(((rgb >> 16) & 255) * brightness), 0, 255);
        int green = Mth.clamp(Math.round(((rgb >> 8) & 255) * brightness), 0, 255);
        int blue = Mth.clamp(Math.round((rgb & 255) * brightness), 0, 255);
        return 0xFE000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Alpha is clamped to 191..254, so an out-of-range code cannot produce an alpha outside the
     * marker range.
     */
    private static int withBladeMarker(int color, int markerAlpha) {
        return (Mth.clamp(markerAlpha, BLADE_MARKER_ALPHA_BASE,
                BLADE_MARKER_ALPHA_BASE + BLADE_MARKER_CODE_COUNT - 1) << 24) | (color & 0xFFFFFF);
    }

    /**
     * The input is clamped to 0..1 first, so callers can pass unbounded ratios.
     */
    private static float smoothstep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Fractional part in 0..1, also for negative values: −0.25 gives 0.75.
     */
    private static float fractional(float value) {
        return value - Mth.floor(value);
    }

    /**
     * Tint from the block colour source at tint index 0. A missing source or a result of -1 gives
     * white; a missing client, missing block colours or a black result give a fixed green.
     */
    private static int bladeBiomeTint(BlockAndTintGetter blockView, BlockPos pos, BlockState state) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getBlockColors() == null) return 0x7FB957;
        BlockTintSource tintSource = minecraft.getBlockColors().getTintSource(state, 0);
        int tint = tintSource == null ? -1 : tintSource.colorInWorld(state, blockView, pos);
        if (tint == -1) return 0xFFFFFF;
        int rgb = tint & 0xFFFFFF;
        return rgb == 0 ? 0x7FB957 : rgb;
    }

    /**
     * A null cull test never culls.
     */
    private static boolean isTopCulled(Predicate<Direction> cullTest) {
        return cullTest != null && cullTest.test(Direction.UP);
    }

    /**
     * Blocked by any fluid or any collision shape above, so only dry blocks without collision
     * leave room for blades.
     */
    private static boolean isTopObstructed(BlockAndTintGetter blockView, BlockPos pos) {
        BlockPos abovePos = pos.above();
        BlockState above = blockView.getBlockState(abovePos);
        return !above.getFluidState().isEmpty()
                || !above.getCollisionShape(blockView, abovePos).isEmpty();
    }

    private static boolean isTallPlant(BlockState state) {
        return state != null && (state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN));
    }

    /**
     * Upper halves of double plants map to the block below; every other state keeps its position.
     */
    private static BlockPos lowerHalfPosition(BlockPos pos, BlockState state) {
        if (state != null && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }

    /**
     * A distinct code per block kind, 0 for anything else, mixed into seeds and contact keys.
     */
    private static int blockSeedCode(BlockState state) {
        if (state.is(Blocks.GRASS_BLOCK)) return 'G' << 24 | 'R' << 16 | 'A' << 8 | 'S';
        if (state.is(Blocks.SHORT_GRASS)) return 'S' << 24 | 'H' << 16 | 'O' << 8 | 'R';
        if (state.is(Blocks.FERN)) return 'F' << 24 | 'E' << 16 | 'R' << 8 | 'N';
        if (state.is(Blocks.TALL_GRASS)) return 'T' << 24 | 'A' << 16 | 'L' << 8 | 'L';
        if (state.is(Blocks.LARGE_FERN)) return 'L' << 24 | 'A' << 16 | 'R' << 8 | 'G';
        return 0;
    }

    /**
     * Looks up the blade sprite in the block atlas and caches it only when the returned sprite
     * carries the blade texture name. Otherwise it returns null and tries again on the next call.
     */
    private static TextureAtlasSprite bladeSprite() {
        TextureAtlasSprite cached = cachedBladeSprite;
        if (cached != null) return cached;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) return null;
        if (!(minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas)) {
            return null;
        }
        TextureAtlasSprite resolved = atlas.getSprite(BLADE_TEXTURE_ID);
        if (resolved == null || resolved.contents() == null
                || !BLADE_TEXTURE_ID.equals(resolved.contents().name())) {
            return null;
        }
        cachedBladeSprite = resolved;
        return resolved;
    }

    /**
     * Returns clamped Settings built from the current config, rebuilt only when the manager's
     * version changes. The passed config is used only when there is no current one.
     */
    private static Settings settings(ExperimentalConfig config) {
        long version = ExperimentalConfigManager.version();
        Settings resolved = cachedSettings;
        // Keyed only on the manager's version counter. The config is read again after the version,
        // so a config changed in between is not cached under the newer version.
        if (resolved != null && version == cachedSettingsVersion) return resolved;
        ExperimentalConfig current = ExperimentalConfigManager.fastConfig();
        resolved = Settings.from(current != null ? current : config);
        cachedSettings = resolved;
        cachedSettingsVersion = version;
        return resolved;
    }

    /**
     * Xors in a fixed constant, then applies the SplitMix64 finalizer's multiplies and shifts, so
     * nearby inputs such as adjacent positions spread over all 64 bits.
     */
    private static long mixSeed(long seed) {
        seed ^= 0x5EEDC0DEF17A9B3DL;
        seed ^= seed >>> 30;
        seed *= 0xBF58476D1CE4E5B9L;
        seed ^= seed >>> 27;
        seed *= 0x94D049BB133111EBL;
        return seed ^ seed >>> 31;
    }

    /**
     * A base-31 hash over the master switch and every blade setting. A change triggers a debounced
     * rebuild in tick and clears the contact cache.
     */
    private static long settingsSignature(ExperimentalConfig config, boolean masterEnabled) {
        if (config == null) return masterEnabled ? 1L : 0L;
        long result = masterEnabled ? 1L : 0L;
        result = result * 31L + (config.enabled ? 1L : 0L);
        result = result * 31L + (config.grassBladesEnabled ? 1L : 0L);
        result = result * 31L + config.grassBladesDensity;
        result = result * 31L + Double.doubleToLongBits(config.grassBladesHeight);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesHeightVariation);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesWidth);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesCoverage);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesRegionalCoverage);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesPatchSize);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesEdgeHeight);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesEdgeDensity);
        result = result * 31L + (config.grassBladesMicroTuftsEnabled ? 1L : 0L);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesMicroTuftFrequency);
        result = result * 31L + config.grassBladesMicroTuftCount;
        result = result * 31L + Double.doubleToLongBits(config.grassBladesMicroTuftHeight);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesMicroTuftWidth);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesMicroTuftSpread);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesMicroTuftColorVariation);
        result = result * 31L + (config.grassBladesLodEnabled ? 1L : 0L);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesFullDetailDistance);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesRenderDistance);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesFarDensity);
        result = result * 31L + (config.grassBladesAdaptiveGeometryEnabled ? 1L : 0L);
        result = result * 31L + config.grassBladesStyle;
        result = result * 31L + Double.doubleToLongBits(config.grassBladesTipSharpness);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesPlacementRandomness);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesBrightness);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesGradientBaseBrightness);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesGradientTipBrightness);
        result = result * 31L + Double.doubleToLongBits(config.grassBladesGradientCurve);
        result = result * 31L + (config.grassBladesRimLightEnabled ? 1L : 0L);
        result = result * 31L + (config.grassBladesReplaceVanillaPlants ? 1L : 0L);
        return result;
    }

    /**
     * Contact cache key: packed position, block kind code, settings signature and view identity
     * hash.
     */
    private record ContactLayoutKey(long position, int stateCode, long settingsSignature,
                                    int levelIdentity) {}

    /**
     * Distances in ascending order: the full-detail limit, the medium and far tier boundaries, and
     * the distance past which blades are hidden.
     */
    record GeometryLodDistances(double fullDetail, double mediumBoundary,
                                double farBoundary, double renderDistance) {}

    /** Fraction of blades kept, whether blades collapse to one segment, and whether the section is hidden. */
    record GeometryLod(float retention, boolean singleSegment, boolean hidden) {
        /**
         * FULL keeps every rank, since (31 + 0.5) / 32 < 1; HIDDEN keeps none.
         */
        private static final GeometryLod FULL = new GeometryLod(1.0F, false, false);
        private static final GeometryLod HIDDEN = new GeometryLod(0.0F, true, true);

        /**
         * Rank r is kept when (r + 0.5) / 32 is below retention, so about retention × 32 of the 32
         * ranks survive. Example: 0.737 keeps ranks 0 to 23.
         */
        private boolean keeps(int rank) {
            return (rank + 0.5F) / (float) (BLADE_ID_MASK + 1) < retention;
        }
    }

    /** Distances, hysteresis margins and per-tier LODs derived from one config instance. */
    private record GeometryLodProfile(ExperimentalConfig sourceConfig, GeometryLodDistances distances,
                                      double prewarm, double downgrade, GeometryLod medium,
                                      GeometryLod far, GeometryLod fallback) {
        /**
         * Margins come from the span: prewarm is 10 % of it, clamped to 4..8 blocks, and downgrade
         * is 4 more. Medium and far retention are evaluated prewarm blocks inside each boundary.
         * Example: a span of 72 gives prewarm 7.2 and downgrade 11.2.
         */
        private static GeometryLodProfile create(ExperimentalConfig config) {
            GeometryLodDistances distances = geometryLodDistances(config);
            double span = distances.renderDistance() - distances.fullDetail();
            double prewarm = Mth.clamp(span * 0.10D, 4.0D, 8.0D);
            double downgrade = prewarm + 4.0D;
            float mediumRetention = geometryRetentionAtDistance(
                    distances.mediumBoundary() - prewarm, distances, config);
            float farRetention = geometryRetentionAtDistance(
                    distances.farBoundary() - prewarm, distances, config);
            // Far collapses blades to one segment, while the fallback uses far retention with full
            // segments.
            return new GeometryLodProfile(config, distances, prewarm, downgrade,
                    new GeometryLod(mediumRetention, false, false),
                    new GeometryLod(farRetention, true, false),
                    new GeometryLod(farRetention, false, false));
        }

        private GeometryLod geometryLod(byte tier) {
            return switch (tier) {
                case GEOMETRY_LOD_FULL -> GeometryLod.FULL;
                case GEOMETRY_LOD_MEDIUM -> medium;
                case GEOMETRY_LOD_FAR -> far;
                case GEOMETRY_LOD_HIDDEN -> GeometryLod.HIDDEN;
                default -> fallback;
            };
        }
    }

    /**
     * Per-thread stack of sections being meshed. Each entry caches the resolved profile and LOD;
     * an unmatched pop clears the stack so queries fall back to the shared tier map.
     */
    static final class GeometryLodSectionBuildStack {
        /**
         * Parallel arrays indexed by depth, holding the section, cached profile and cached LOD of
         * each active build.
         */
        private long[] sections = new long[4];
        private GeometryLodProfile[] profiles = new GeometryLodProfile[4];
        private GeometryLod[] lods = new GeometryLod[4];
        private int depth;

        /**
         * A new entry starts with nothing cached; the first resolve fills it.
         */
        int push(long section) {
            int previousDepth = depth;
            ensureCapacity(previousDepth + 1);
            sections[previousDepth] = section;
            profiles[previousDepth] = null;
            lods[previousDepth] = null;
            depth = previousDepth + 1;
            return previousDepth;
        }

        /**
         * Valid depths are below the current depth; any other value resets the stack.
         */
        void pop(int previousDepth) {
            if (previousDepth < 0 || previousDepth >= depth) {
                clear();
                return;
            }
            // Drop references held by the popped entries; the backing arrays stay allocated.
            for (int index = previousDepth; index < depth; index++) {
                profiles[index] = null;
                lods[index] = null;
            }
            depth = previousDepth;
        }

        /**
         * Only the innermost entry is consulted, and null is returned when no build is active or
         * it is for another section. The LOD is computed once per config instance and reused for
         * the rest of the build.
         */
        GeometryLod resolve(long section, ExperimentalConfig config) {
            int index = depth - 1;
            if (index < 0 || sections[index] != section) return null;
            GeometryLodProfile profile = profiles[index];
            if (profile == null || profile.sourceConfig() != config) {
                profile = geometryLodProfile(config);
                profiles[index] = profile;
                lods[index] = resolveGeometryLod(section, profile);
            }
            return lods[index];
        }

        int depth() {
            return depth;
        }

        /**
         * Long.MIN_VALUE when no build is active.
         */
        long activeSection() {
            return depth == 0 ? Long.MIN_VALUE : sections[depth - 1];
        }

        /**
         * Grows all three arrays together, at least doubling their length.
         */
        private void ensureCapacity(int required) {
            if (required <= sections.length) return;
            int capacity = Math.max(required, sections.length * 2);
            sections = Arrays.copyOf(sections, capacity);
            profiles = Arrays.copyOf(profiles, capacity);
            lods = Arrays.copyOf(lods, capacity);
        }

        private void clear() {
            for (int index = 0; index < depth; index++) {
                profiles[index] = null;
                lods[index] = null;
            }
            depth = 0;
        }
    }

    /**
     * Flat array of (rootX, rootZ, halfWidth) triples, relative to the block.
     */
    private record ContactLayout(float[] roots) {
        private double strongestContact(int blockX, int blockZ, double worldX, double worldZ,
                                        double contactRadius) {
            double strongest = 0.0D;
            // Takes the maximum over all roots, so overlapping blades do not add up.
            for (int index = 0; index < roots.length; index += 3) {
                strongest = Math.max(strongest,
                        bladeRootContact(blockX + roots[index], blockZ + roots[index + 1],
                                roots[index + 2], worldX, worldZ, contactRadius));
            }
            return strongest;
        }
    }

    /**
     * Accumulates root triples and trims them into a ContactLayout.
     */
    private static final class ContactLayoutBuilder {
        private float[] roots;
        private int size;

        private ContactLayoutBuilder(int expectedRoots) {
            // Three floats per expected root, with room for at least one root.
            roots = new float[Math.max(3, expectedRoots * 3)];
        }

        private void add(float rootX, float rootZ, float halfWidth) {
            // Grows to at least double the length when the next triple would not fit.
            if (size + 3 > roots.length) roots = Arrays.copyOf(roots, Math.max(size + 3, roots.length * 2));
            roots[size++] = rootX;
            roots[size++] = rootZ;
            roots[size++] = halfWidth;
        }

        /**
         * Trims the array to the used length.
         */
        private ContactLayout build() {
            return new ContactLayout(Arrays.copyOf(roots, size));
        }
    }

    /**
     * Snapshot of blade settings, with every value clamped to its supported range.
     */
    private record Settings(int density, float height, float heightVariation, float width, float coverage,
                            float regionalCoverage, float patchSize, float edgeHeight, float edgeDensity,
                            boolean microTuftsEnabled, float microTuftFrequency, int microTuftCount,
                            float microTuftHeight, float microTuftWidth, float microTuftSpread,
                            float microTuftColorVariation, boolean adaptiveGeometry,
                            int style, float tipSharpness, float placementRandomness, float brightness,
                            float gradientBaseBrightness, float gradientTipBrightness,
                            float gradientCurve) {
        /**
         * Example: density 60 becomes 48, height 0.1 becomes 0.20, and style 3 becomes 1.
         */
        private static Settings from(ExperimentalConfig config) {
            return new Settings(
            Mth.clamp(config.grassBladesDensity, 4, 48),
            (float) Mth.clamp(config.grassBladesHeight, 0.20D, 1.50D),
            (float) Mth.clamp(config.grassBladesHeightVariation, 0.0D, 0.75D),
            (float) Mth.clamp(config.grassBladesWidth, 0.025D, 0.200D),
            (float) Mth.clamp(config.grassBladesCoverage, 0.10D, 1.00D),
            (float) Mth.clamp(config.grassBladesRegionalCoverage, 0.0D, 1.0D),
            (float) Mth.clamp(config.grassBladesPatchSize, 2.0D, 32.0D),
            (float) Mth.clamp(config.grassBladesEdgeHeight, 0.0D, 2.0D),
            (float) Mth.clamp(config.grassBladesEdgeDensity, 0.0D, 2.0D),
            config.grassBladesMicroTuftsEnabled,
            (float) Mth.clamp(config.grassBladesMicroTuftFrequency, 0.0D, 1.0D),
            Mth.clamp(config.grassBladesMicroTuftCount, 2, 20),
            (float) Mth.clamp(config.grassBladesMicroTuftHeight, 0.04D, 0.35D),
            (float) Mth.clamp(config.grassBladesMicroTuftWidth, 0.015D, 0.120D),
            (float) Mth.clamp(config.grassBladesMicroTuftSpread, 0.04D, 0.42D),
            (float) Mth.clamp(config.grassBladesMicroTuftColorVariation, 0.0D, 0.35D),
            config.grassBladesAdaptiveGeometryEnabled,
            Mth.clamp(config.grassBladesStyle, 0, 1),
            (float) Mth.clamp(config.grassBladesTipSharpness, 0.0D, 1.0D),
            (float) Mth.clamp(config.grassBladesPlacementRandomness, 0.0D, 1.0D),
            (float) Mth.clamp(config.grassBladesBrightness, 0.25D, 2.0D),
            (float) Mth.clamp(config.grassBladesGradientBaseBrightness, 0.25D, 2.0D),
            (float) Mth.clamp(config.grassBladesGradientTipBrightness, 0.25D, 2.0D),
            (float) Mth.clamp(config.grassBladesGradientCurve, 0.1D, 4.0D));
        }
    }
}
