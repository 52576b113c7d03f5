/*
 * Each client tick, this code finds grass surfaces around the active contact bodies and turns each
 * body's proximity into push targets on quarter-block cells. It then steps a spring per cell
 * toward its target, and lets cells with no target relax until they are dropped. The cell springs,
 * the field origin and a dirty flag are static state shared by all methods. tick updates them,
 * ensureTexture rasterizes current and previous offsets into one texture when needed, and the bind
 * and upload methods hand that texture and the uniforms to vanilla or Sodium terrain programs. The
 * same surface scan also reports blade sound contacts.
 */
package com.quavolin.client.experimental.grassblades;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.foliagesway.FoliageSwayController;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.quavolin.client.render.ShineRenderBackend;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;

/**
 * Simulates grass-blade displacement caused by nearby bodies and exposes it to terrain shaders
 * as a dynamic field texture (current and previous tick side by side) plus uniforms.
 */
public final class GrassBladeInteractionController {
    /**
     * The field texture is registered under this identifier the first time ensureTexture creates
     * it; later rasters reuse the same texture object.
     */
    public static final Identifier FIELD_TEXTURE_ID =
            Identifier.fromNamespaceAndPath("shine", "runtime/grass_blade_interaction");

    /**
     * Sampler name for the vanilla RenderPass path, bound in bindVanillaTerrainSampler.
     */
    public static final String VANILLA_SAMPLER = "ShineGrassBladeInteractionSampler";
    /**
     * Sampler name for Sodium; the RenderPass path binds it by name, and the raw GL path points it
     * at texture unit 10 in bindSodiumSampler.
     */
    public static final String SODIUM_SAMPLER = "u_ShineGrassBladeInteractionTex";
    /**
     * Each uniform name is looked up once per program by UniformLocations; a shader that omits one
     * gets location -1, and its upload is skipped.
     */
    public static final String ENABLED_UNIFORM = "u_ShineGrassBladeInteractionEnabled";
    public static final String ORIGIN_UNIFORM = "u_ShineGrassBladeInteractionOrigin";
    public static final String WORLD_SIZE_UNIFORM = "u_ShineGrassBladeInteractionWorldSize";
    public static final String MAX_OFFSET_UNIFORM = "u_ShineGrassBladeInteractionMaxOffset";
    public static final String TICK_ALPHA_UNIFORM = "u_ShineTerrainInteractionTickAlpha";
    public static final String LOD_ENABLED_UNIFORM = "u_ShineGrassBladeLodEnabled";
    public static final String LOD_FULL_DETAIL_UNIFORM = "u_ShineGrassBladeLodFullDetail";
    public static final String LOD_RENDER_DISTANCE_UNIFORM = "u_ShineGrassBladeLodRenderDistance";
    public static final String LOD_FAR_DENSITY_UNIFORM = "u_ShineGrassBladeLodFarDensity";
    public static final String WIND_ENABLED_UNIFORM = "u_ShineGrassBladeWindEnabled";
    public static final String WIND_RESPONSE_UNIFORM = "u_ShineGrassBladeWindResponse";
    public static final String WIND_STIFFNESS_UNIFORM = "u_ShineGrassBladeWindStiffness";
    public static final String WIND_STIFFNESS_VARIATION_UNIFORM = "u_ShineGrassBladeWindStiffnessVariation";
    public static final String WIND_PHASE_VARIATION_UNIFORM = "u_ShineGrassBladeWindPhaseVariation";
    public static final String WIND_TIP_LAG_UNIFORM = "u_ShineGrassBladeWindTipLag";
    /**
     * The field covers 64 blocks on X and Z around the player, and the same 64 blocks vertically
     * are spread over the 0 to 255 height byte.
     */
    public static final int FIELD_WORLD_SIZE = 64;
    public static final int FIELD_SUBDIVISIONS = 4;
    /**
     * Four texels per block gives 256 texels per side; a fine coordinate is block * 4 + local, so
     * block x 5 spans fine x 20 to 23.
     */
    public static final int FIELD_TEXTURE_SIZE = FIELD_WORLD_SIZE * FIELD_SUBDIVISIONS;
    /** Current-tick field on the left half, previous-tick field on the right half. */
    public static final int FIELD_ATLAS_SIZE = FIELD_TEXTURE_SIZE * 2;
    /**
     * Maximum horizontal blade offset in blocks; spring magnitudes and Draft targets are capped
     * here, and encodeSigned maps -0.75..0.75 onto 0..255.
     */
    public static final float MAX_ENCODED_OFFSET = 0.75f;
    /** Four encoded height steps span one terrain block. */
    public static final float HEIGHT_STEPS_PER_BLOCK = (float) FIELD_SUBDIVISIONS;

    private static final int SODIUM_TEXTURE_UNIT_INDEX = 10;
    private static final int SODIUM_TEXTURE_UNIT = GL13.GL_TEXTURE0 + SODIUM_TEXTURE_UNIT_INDEX;
    /**
     * 50 ms is one client tick at 20 ticks per second; elapsed time over this gives the
     * interpolation alpha between tick snapshots.
     */
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * The target magnitude is force * 0.55, capped at MAX_ENCODED_OFFSET; a force of 1.0 gives
     * 0.55, and a force of 2.0 would give 1.1, which is capped to 0.75.
     */
    private static final double TARGET_DISPLACEMENT_SCALE = 0.55;
    /**
     * A spring whose offset and speed are both at or below these thresholds is dropped from
     * ACTIVE; rasterize skips offsets at or below half the offset threshold.
     */
    private static final double REMOVE_OFFSET_THRESHOLD = 0.0025;
    private static final double REMOVE_VELOCITY_THRESHOLD = 0.0015;
    /**
     * Contact radius passed to the blade model when deciding whether a body touches a generated
     * blade for sound.
     */
    private static final double PLAYER_BLADE_CONTACT_RADIUS = 0.26;

    /**
     * One spring per fine cell. tick rebuilds it wholesale each tick; accumulateSurfaceCells reads
     * it for a fallback direction, and rasterize and the uniform code read it too.
     */
    private static final Map<InteractionCell, SpringState> ACTIVE = new HashMap<>();
    /**
     * Uniform locations cached per program id; markDirty clears it so locations are queried again.
     */
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Scratch buffer with one score per texel of one field half, reused by every raster; rasterize
     * is reached only through the synchronized ensureTexture.
     */
    private static final float[] RASTER_SCORES = new float[FIELD_TEXTURE_SIZE * FIELD_TEXTURE_SIZE];

    /**
     * Created lazily by ensureTexture and then refilled in place on later rasters.
     */
    private static DynamicTexture fieldTexture;
    /**
     * Starts true so the first ensureTexture call rasterizes; tick, updateOrigin, deactivate and
     * markDirty set it, and ensureTexture clears it after uploading.
     */
    private static boolean fieldDirty = true;
    /**
     * Set by tick; only when it is true are grass cells rasterized and the shader's enable uniform
     * set.
     */
    private static boolean interactionEnabled;

    /**
     * Minimum corner of the field cube in block coordinates, recomputed by updateOrigin.
     */
    private static int originX;
    private static int originY;
    private static int originZ;
    /**
     * Identity hash of the last level seen; deactivate resets it to 0 so the next level is treated
     * as a change.
     */
    private static int levelIdentity;
    /**
     * Set at the end of each tick path; tickAlpha is measured from this moment.
     */
    private static long lastTickNanos;
    private static long lastRasterNanos;
    /**
     * Compared with FoliageSwayController.fieldVersion() so a change in the foliage field forces a
     * re-raster even when no grass spring moved.
     */
    private static long lastFoliageFieldVersion = Long.MIN_VALUE;

    /**
     * Records whether unit 10's previous texture and sampler are saved. bindSodiumSampler saves
     * them on the first bind, and restoreSodiumTerrainSampler puts them back and clears the flag.
     */
    private static boolean sodiumTextureUnitBound;
    private static int previousSodiumTexture;
    private static int previousSodiumSampler;

    private GrassBladeInteractionController() {
    }

    /**
     * Steps the field once per client tick. It detects a level change, moves the origin, and reads
     * the config. It then collects force drafts from every active body, steps driven and undriven
     * springs into a new map, swaps that map into ACTIVE and marks the field dirty. The sound
     * controller is ticked on every return path.
     */
    public static void tick(Minecraft minecraft) {
        // Without a level or player, all springs are cleared and the interaction flag is turned
        // off.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            deactivate();
            GrassBladeSoundController.tick(minecraft);
            return;
        }

        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        int currentLevelIdentity = System.identityHashCode(level);
        // A different level object means the stored cells belong to another world, so they are
        // discarded.
        if (currentLevelIdentity != levelIdentity) {
            ACTIVE.clear();
            levelIdentity = currentLevelIdentity;
            fieldDirty = true;
        }

        // The origin follows the player before any enable check, so the field stays centred even
        // while the feature is off.
        updateOrigin(player);

        // fastConfig may return null, in which case defaults are used for this tick.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            config = ExperimentalConfig.defaults();
        }
        boolean featureEnabled = ShineMasterToggle.enabled() && config.enabled
                && config.grassBladesEnabled;
        interactionEnabled = featureEnabled
                && config.grassBladesEntityBendEnabled
                && config.grassBladesEntityBendIntensity > 0.0;
        // Sound contact is tracked independently of the visual bend.
        boolean soundInteractionEnabled = featureEnabled
                && config.grassBladesSoundsEnabled
                && config.grassBladesSoundVolume > 0.0;
        // With neither bend nor sound wanted, springs are cleared; the field is only marked dirty
        // when there was something to clear, which avoids re-rasterizing every tick.
        if (!interactionEnabled && !soundInteractionEnabled) {
            if (!ACTIVE.isEmpty()) {
                ACTIVE.clear();
                fieldDirty = true;
            }
            // The tick timestamp is refreshed even on early exits so tickAlpha keeps measuring
            // from the latest tick.
            lastTickNanos = System.nanoTime();
            GrassBladeSoundController.tick(minecraft);
            return;
        }

        // Config values are clamped to safe ranges before use, whatever was stored.
        double radius = Mth.clamp(config.grassBladesEntityBendRadius, 0.25, 4.0);
        double intensity = Mth.clamp(config.grassBladesEntityBendIntensity, 0.0, 3.0);
        double springStrength = Mth.clamp(config.grassBladesSpringStrength, 0.02, 0.65);
        double springBounce = Mth.clamp(config.grassBladesSpringBounce, 0.0, 1.0);
        double springRecovery = Mth.clamp(config.grassBladesSpringRecovery, 0.1, 3.0);
        boolean persistentFlattening = config.grassBladesPersistentFlatteningEnabled;
        // The hold time in seconds becomes ticks, with a minimum of 1; 1.5 s gives 30 ticks and
        // 0.1 s gives 2.
        int flatteningHoldTicks = Math.max(1, (int) Math.round(
                Mth.clamp(config.grassBladesFlatteningHoldTime, 0.1, 3.0) * 20.0));

        // Drafts collect force from all bodies for this tick; a cell touched by two bodies sums
        // both weighted directions.
        Map<InteractionCell, Draft> drafts = new HashMap<>();
        List<InteractiveContactBody> bodies = InteractiveContactBody.activeBodies(player, config);
        for (InteractiveContactBody body : bodies) {
            accumulateBody(level, body, config, radius, intensity,
                    interactionEnabled, soundInteractionEnabled, drafts);
        }

        // In sound-only mode the bodies were scanned for sound contacts above, but no springs are
        // kept.
        if (!interactionEnabled) {
            if (!ACTIVE.isEmpty()) {
                ACTIVE.clear();
                fieldDirty = true;
            }
            lastTickNanos = System.nanoTime();
            GrassBladeSoundController.tick(minecraft);
            return;
        }

        HashMap<InteractionCell, SpringState> next = new HashMap<>(Math.max(16, ACTIVE.size() + drafts.size()));
        // Driven cells reuse their existing spring so velocity carries over; a new spring starts
        // at rest with zero offset.
        for (Map.Entry<InteractionCell, Draft> entry : drafts.entrySet()) {
            SpringState state = ACTIVE.get(entry.getKey());
            if (state == null) {
                state = new SpringState();
            }
            Target target = entry.getValue().target();
            state.step(target.x, target.z, true,
                    config.grassBladesSpringEnabled, springStrength, springBounce, springRecovery,
                    persistentFlattening, flatteningHoldTicks);
            next.put(entry.getKey(), state);
        }

        // Undriven springs relax toward zero and are dropped once isActive is false. Cells also
        // present in drafts were already stepped in the loop above and are skipped so they do not
        // step twice in one tick.
        for (Map.Entry<InteractionCell, SpringState> entry : ACTIVE.entrySet()) {
            if (drafts.containsKey(entry.getKey())) {
                continue;
            }
            SpringState state = entry.getValue();
            state.step(0.0, 0.0, false,
                    config.grassBladesSpringEnabled, springStrength, springBounce, springRecovery,
                    persistentFlattening, flatteningHoldTicks);
            if (state.isActive()) {
                next.put(entry.getKey(), state);
            }
        }

        // The field is dirty whenever springs existed before or after this tick, so it is
        // re-rasterized every tick while anything moves, and once more after the last cell is
        // dropped.
        boolean fieldChanged = !ACTIVE.isEmpty() || !next.isEmpty();
        ACTIVE.clear();
        ACTIVE.putAll(next);
        lastTickNanos = System.nanoTime();
        if (fieldChanged) {
            fieldDirty = true;
        }
        GrassBladeSoundController.tick(minecraft);
    }

    /**
     * Binds the field texture on a vanilla render pass; ensureTexture may re-raster first. Nearest
     * filtering with clamp to edge keeps encoded texels from blending with neighbours or wrapping.
     */
    public static void bindVanillaTerrainSampler(RenderPass renderPass) {
        if (renderPass == null) {
            return;
        }
        DynamicTexture texture = ensureTexture();
        if (texture == null || texture.getTextureView() == null) {
            return;
        }
        renderPass.bindTexture(VANILLA_SAMPLER, texture.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    /**
     * Same binding for a Sodium RenderPass, under Sodium's sampler name.
     */
    public static void bindSodiumTerrainSampler(RenderPass renderPass) {
        if (renderPass == null) {
            return;
        }
        DynamicTexture texture = ensureTexture();
        if (texture == null || texture.getTextureView() == null) {
            return;
        }
        renderPass.bindTexture(SODIUM_SAMPLER, texture.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    /**
     * The vanilla path only needs uniforms here because its sampler is bound through the
     * RenderPass.
     */
    public static void uploadVanillaTerrainUniforms(int programId) {
        uploadUniforms(programId);
    }

    /**
     * The raw GL Sodium path binds unit 10 before the uniforms; glUniform calls apply to the
     * program in use, so programId must be the current program.
     */
    public static void uploadSodiumTerrainUniforms(int programId) {
        bindSodiumSampler(programId);
        uploadUniforms(programId);
    }

    /**
     * Rasterizes and uploads the field if needed, without binding it anywhere.
     */
    public static void prepareSodiumTerrainField() {
        ensureTexture();
    }

    /**
     * Puts back the texture and sampler that unit 10 held before bindSodiumSampler, then reselects
     * whichever unit was active; it does nothing unless a bind happened since the last restore.
     */
    public static void restoreSodiumTerrainSampler() {
        if (!ShineRenderBackend.canUseRawOpenGl() || !sodiumTextureUnitBound) {
            return;
        }
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(SODIUM_TEXTURE_UNIT);
        GlStateManager._bindTexture(previousSodiumTexture);
        GL33C.glBindSampler(SODIUM_TEXTURE_UNIT_INDEX, previousSodiumSampler);
        GlStateManager._activeTexture(activeTexture);
        sodiumTextureUnitBound = false;
    }

    /**
     * Forces a re-raster and drops cached uniform locations here and in the foliage controller, so
     * later uploads query the locations again.
     */
    public static void markDirty() {
        fieldDirty = true;
        UNIFORM_LOCATIONS.clear();
        FoliageSwayController.clearUniformCache();
    }

    public static boolean isEligibleGrassSurface(BlockState state) {
        return GrassBladesModel.isGrassSurface(state);
    }

    public static boolean isEligibleReplacementPlant(BlockState state) {
        return GrassBladesModel.isReplaceablePlant(state);
    }

    /**
     * The origin is floor(position) - 32 on each axis; a player at x 10.7 gives origin x -22, so
     * the field spans x -22 to 41. It only changes when the player crosses a block boundary, and
     * then the field is marked dirty.
     */
    private static void updateOrigin(LocalPlayer player) {
        int nextX = Mth.floor(player.getX()) - FIELD_WORLD_SIZE / 2;
        int nextY = Mth.floor(player.getY()) - FIELD_WORLD_SIZE / 2;
        int nextZ = Mth.floor(player.getZ()) - FIELD_WORLD_SIZE / 2;
        if (nextX != originX || nextY != originY || nextZ != originZ) {
            originX = nextX;
            originY = nextY;
            originZ = nextZ;
            fieldDirty = true;
        }
    }

    /**
     * Scans block columns within ceil(bodyRadius) of the body, four layers high, resolving each
     * position to a blade surface. A radius of 1.0 with multiplier 1.5 gives bodyRadius 1.5 and
     * horizontalRadius 2, so 5 x 5 columns x 4 layers = 100 lookups.
     */
    private static void accumulateBody(ClientLevel level, InteractiveContactBody body,
                                       ExperimentalConfig config, double configuredRadius,
                                       double configuredIntensity,
                                       boolean collectVisualInteraction,
                                       boolean collectSoundInteraction,
                                       Map<InteractionCell, Draft> drafts) {
        double bodyRadius = configuredRadius * body.radiusMultiplier();
        int horizontalRadius = Math.max(1, (int) Math.ceil(bodyRadius));
        int baseX = Mth.floor(body.x());
        int baseY = Mth.floor(body.y());
        int baseZ = Mth.floor(body.z());
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // A grass block and the plant above it both resolve to the same surface, as do both halves
        // of a double plant, so this set makes sure each surface contributes once per body.
        Set<BlockPos> visitedSurfaces = new HashSet<>();

        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                // Scan from two blocks below to one above the body to follow uneven terrain;
                // surfaces far from the body's level are skipped.
                for (int y = -2; y <= 1; y++) {
                    mutable.set(baseX + x, baseY + y, baseZ + z);
                    BlockPos surface = resolveSurface(level, mutable,
                            config.grassBladesReplaceVanillaPlants);
                    if (surface == null || !visitedSurfaces.add(surface)
                            || !body.isNearLevel(surface.getY(), 1.15)) {
                        continue;
                    }

                    if (collectSoundInteraction && !body.isMob() && !body.isBoat()) {
                        // Mobs and boats bend blades but make no blade sounds.
                        recordSoundContact(level, body, surface, config);
                    }

                    // In sound-only mode no visual cells are accumulated.
                    if (!collectVisualInteraction) {
                        continue;
                    }
                    accumulateSurfaceCells(body, surface, bodyRadius, configuredIntensity, drafts);
                }
            }
        }
    }

    /**
     * Picks the block whose model generates the blades. That is the surface itself when it is a
     * replaceable plant and replacement is on; otherwise it is the block below, the grass under
     * the blade space. A contact is recorded only when the model reports a touched blade.
     */
    private static void recordSoundContact(ClientLevel level, InteractiveContactBody body,
                                           BlockPos surface, ExperimentalConfig config) {
        BlockPos modelPos = surface;
        BlockState modelState = level.getBlockState(modelPos);
        if (!config.grassBladesReplaceVanillaPlants || !isEligibleReplacementPlant(modelState)) {
            modelPos = surface.below();
            modelState = level.getBlockState(modelPos);
        }
        double bladeContact = GrassBladesModel.generatedBladeContactStrength(
                level, modelPos, modelState, config, body.x(), body.z(), PLAYER_BLADE_CONTACT_RADIUS);
        if (bladeContact <= 0.0) {
            // No generated blade is touched, so nothing is heard.
            return;
        }

        // The speed response runs from 0.65 when standing still to 1.65 at speeds of 0.125 or
        // more; a speed of 0.05 gives 1.05.
        double speedResponse = 0.65 + Math.min(1.0, body.horizontalSpeed() * 8.0);
        double force = bladeContact * body.pushMultiplier() * speedResponse;
        GrassBladeSoundController.recordContact(surface.getX() + 0.5, surface.getY() + 0.2,
                surface.getZ() + 0.5, force, body.horizontalSpeed());
    }

    /**
     * Samples the centres of the 16 quarter-block cells of one surface and adds a push draft for
     * each cell inside the body radius. For surface x 5 and localX 0, fineX is 20 and sampleX is
     * 20.5 / 4 = 5.125.
     */
    private static void accumulateSurfaceCells(InteractiveContactBody body, BlockPos surface,
                                               double bodyRadius, double configuredIntensity,
                                               Map<InteractionCell, Draft> drafts) {
        double radiusSquared = bodyRadius * bodyRadius;
        double speedResponse = 0.65 + Math.min(1.0, body.horizontalSpeed() * 8.0);
        Vec3 movement = body.movement();
        double movementLength = Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());

        for (int localZ = 0; localZ < FIELD_SUBDIVISIONS; localZ++) {
            for (int localX = 0; localX < FIELD_SUBDIVISIONS; localX++) {
                int fineX = surface.getX() * FIELD_SUBDIVISIONS + localX;
                int fineZ = surface.getZ() * FIELD_SUBDIVISIONS + localZ;
                double sampleX = (fineX + 0.5) / FIELD_SUBDIVISIONS;
                double sampleZ = (fineZ + 0.5) / FIELD_SUBDIVISIONS;
                double dx = sampleX - body.x();
                double dz = sampleZ - body.z();
                double distanceSquared = dx * dx + dz * dz;
                if (distanceSquared > radiusSquared) {
                    continue;
                }
                // The 1e-8 floor keeps the square root and the divisions below finite when the
                // body sits exactly on a sample.
                double distance = Math.sqrt(Math.max(1.0e-8, distanceSquared));
                // With bodyRadius 1.0, distance 0.5 gives proximity 0.5, which stays 0.5 after the
                // smoothstep; distance 0.25 gives 0.75, which becomes 0.84375.
                double proximity = 1.0 - Mth.clamp(distance / bodyRadius, 0.0, 1.0);
                // Smoothstep falloff keeps the bend continuous towards the edge of the radius.
                proximity = proximity * proximity * (3.0 - 2.0 * proximity);
                double force = proximity * configuredIntensity * body.pushMultiplier() * speedResponse;
                // Very weak contributions are dropped so the edge of the radius does not create
                // near-zero cells.
                if (force <= 0.002) {
                    continue;
                }

                InteractionCell key = new InteractionCell(fineX, surface.getY(), fineZ);
                double nx;
                double nz;
                // Blades lean away from the body; dx and dz point from the body to the sample.
                if (distance > 0.06) {
                    nx = dx / distance;
                    nz = dz / distance;
                } else if (movementLength > 1.0e-5) {
                    nx = -movement.x() / movementLength;
                    nz = -movement.z() / movementLength;
                } else {
                    // A still body over the cell keeps the cell's current lean direction, so the
                    // bend does not flip from tick to tick.
                    SpringState old = ACTIVE.get(key);
                    if (old != null && old.magnitude() > 1.0e-5) {
                        nx = old.x / old.magnitude();
                        nz = old.z / old.magnitude();
                    } else {
                        // With no lean yet, a per-cell hashed angle is used, so neighbouring cells
                        // under a still body bend in differing directions.
                        double angle = stableAngle(key);
                        nx = Math.cos(angle);
                        nz = Math.sin(angle);
                    }
                }
                drafts.computeIfAbsent(key, ignored -> new Draft()).add(nx, nz, force);
            }
        }
    }

    /**
     * Returns the position where blades stand: the block above a grass surface, or the plant's own
     * position, using the lower half for the upper half of a double plant. It returns null for
     * anything else. Positions are made immutable because the caller reuses one mutable position
     * and stores results in a HashSet.
     */
    private static BlockPos resolveSurface(ClientLevel level, BlockPos pos, boolean replaceVanillaPlants) {
        BlockState state = level.getBlockState(pos);
        if (isEligibleGrassSurface(state)) {
            return pos.above().immutable();
        }
        if (replaceVanillaPlants && isEligibleReplacementPlant(state)) {
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                return pos.below().immutable();
            }
            return pos.immutable();
        }
        return null;
    }

    /**
     * Deterministic hash of the cell coordinates reduced to 16 bits and scaled to 0..2π, so a cell
     * gets the same angle on every tick.
     */
    private static double stableAngle(InteractionCell cell) {
        long hash = cell.fineX() * 73428767L
                ^ cell.surfaceY() * 912931L
                ^ cell.fineZ() * 43828921L;
        hash ^= hash >>> 13;
        hash *= 1274126177L;
        return ((hash >>> 16) & 0xFFFF) / 65535.0 * Math.PI * 2.0;
    }

    /**
     * Resetting levelIdentity to 0 makes the next level seen count as new, which clears ACTIVE
     * again.
     */
    private static void deactivate() {
        interactionEnabled = false;
        levelIdentity = 0;
        if (!ACTIVE.isEmpty()) {
            ACTIVE.clear();
            fieldDirty = true;
        }
        lastTickNanos = System.nanoTime();
    }

    /**
     * Uploads field, LOD and wind uniforms to the current program, skipping program 0 and any
     * uniform the shader lacks. The enable flag also needs an existing texture and at least one
     * spring. A missing config falls back to fixed defaults.
     */
    private static void uploadUniforms(int programId) {
        if (programId == 0) {
            return;
        }
        UniformLocations uniforms = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        boolean shaderEnabled = interactionEnabled && fieldTexture != null && !ACTIVE.isEmpty();
        if (uniforms.enabled >= 0) {
            GL20.glUniform1i(uniforms.enabled, shaderEnabled ? 1 : 0);
        }
        if (uniforms.origin >= 0) {
            GL20.glUniform3f(uniforms.origin, originX, originY, originZ);
        }
        if (uniforms.worldSize >= 0) {
            GL20.glUniform1f(uniforms.worldSize, FIELD_WORLD_SIZE);
        }
        if (uniforms.maxOffset >= 0) {
            GL20.glUniform1f(uniforms.maxOffset, MAX_ENCODED_OFFSET);
        }
        if (uniforms.tickAlpha >= 0) {
            // Smoothstep keeps the interpolation between tick snapshots continuous.
            double alpha = Mth.clamp((System.nanoTime() - lastTickNanos) / (double) TICK_NANOS, 0.0, 1.0);
            alpha = alpha * alpha * (3.0 - 2.0 * alpha);
            GL20.glUniform1f(uniforms.tickAlpha, (float) alpha);
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean lodEnabled = ShineMasterToggle.enabled() && config != null && config.enabled
                && config.grassBladesEnabled && config.grassBladesLodEnabled;
        float fullDetail = config == null ? 16.0f
                : (float) Mth.clamp(config.grassBladesFullDetailDistance, 4.0, 64.0);
        float renderDistance = config == null ? 96.0f
                : (float) Mth.clamp(config.grassBladesRenderDistance, 32.0, 192.0);
        // Full detail is kept at least 8 blocks inside the render distance; full detail 64 with
        // render distance 48 becomes 40.
        fullDetail = Math.min(fullDetail, renderDistance - 8.0f);
        float farDensity = config == null ? 0.20f
                : (float) Mth.clamp(config.grassBladesFarDensity, 0.05, 0.60);
        if (uniforms.lodEnabled >= 0) {
            GL20.glUniform1i(uniforms.lodEnabled, lodEnabled ? 1 : 0);
        }
        if (uniforms.lodFullDetail >= 0) {
            GL20.glUniform1f(uniforms.lodFullDetail, fullDetail);
        }
        if (uniforms.lodRenderDistance >= 0) {
            GL20.glUniform1f(uniforms.lodRenderDistance, renderDistance);
        }
        if (uniforms.lodFarDensity >= 0) {
            GL20.glUniform1f(uniforms.lodFarDensity, farDensity);
        }
        boolean bladeWindEnabled = ShineMasterToggle.enabled() && config != null
                && config.enabled && config.grassBladesEnabled && config.grassBladesWindEnabled;
        float windResponse = config == null ? 1.0f
                : (float) Mth.clamp(config.grassBladesWindResponse, 0.0, 2.0);
        float windStiffness = config == null ? 0.35f
                : (float) Mth.clamp(config.grassBladesWindStiffness, 0.0, 1.0);
        float stiffnessVariation = config == null ? 0.40f
                : (float) Mth.clamp(config.grassBladesWindStiffnessVariation, 0.0, 1.0);
        float phaseVariation = config == null ? 0.65f
                : (float) Mth.clamp(config.grassBladesWindPhaseVariation, 0.0, 1.0);
        float tipLag = config == null ? 0.30f
                : (float) Mth.clamp(config.grassBladesWindTipLag, 0.0, 1.0);
        if (uniforms.windEnabled >= 0) {
            GL20.glUniform1i(uniforms.windEnabled, bladeWindEnabled ? 1 : 0);
        }
        if (uniforms.windResponse >= 0) {
            GL20.glUniform1f(uniforms.windResponse, windResponse);
        }
        if (uniforms.windStiffness >= 0) {
            GL20.glUniform1f(uniforms.windStiffness, windStiffness);
        }
        if (uniforms.windStiffnessVariation >= 0) {
            GL20.glUniform1f(uniforms.windStiffnessVariation, stiffnessVariation);
        }
        if (uniforms.windPhaseVariation >= 0) {
            GL20.glUniform1f(uniforms.windPhaseVariation, phaseVariation);
        }
        if (uniforms.windTipLag >= 0) {
            GL20.glUniform1f(uniforms.windTipLag, tipLag);
        }
        // Foliage sway uniforms are uploaded to the same program.
        FoliageSwayController.uploadTerrainUniforms(programId);
    }

    /** Snapshot of the terrain uniform values for Sodium's Vulkan path. */
    public static VulkanUniforms sodiumVulkanUniforms() {
        // Computes the same values as uploadUniforms with the same clamps and defaults, so a
        // change to one needs the same change in the other.
        boolean shaderEnabled = interactionEnabled && fieldTexture != null && !ACTIVE.isEmpty();
        double alpha = Mth.clamp((System.nanoTime() - lastTickNanos) / (double) TICK_NANOS, 0.0, 1.0);
        alpha = alpha * alpha * (3.0 - 2.0 * alpha);
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean lodEnabled = ShineMasterToggle.enabled() && config != null && config.enabled
                && config.grassBladesEnabled && config.grassBladesLodEnabled;
        float fullDetail = config == null ? 16.0f
                : (float) Mth.clamp(config.grassBladesFullDetailDistance, 4.0, 64.0);
        float renderDistance = config == null ? 96.0f
                : (float) Mth.clamp(config.grassBladesRenderDistance, 32.0, 192.0);
        fullDetail = Math.min(fullDetail, renderDistance - 8.0f);
        float farDensity = config == null ? 0.20f
                : (float) Mth.clamp(config.grassBladesFarDensity, 0.05, 0.60);
        boolean windEnabled = ShineMasterToggle.enabled() && config != null
                && config.enabled && config.grassBladesEnabled && config.grassBladesWindEnabled;
        float windResponse = config == null ? 1.0f
                : (float) Mth.clamp(config.grassBladesWindResponse, 0.0, 2.0);
        float windStiffness = config == null ? 0.35f
                : (float) Mth.clamp(config.grassBladesWindStiffness, 0.0, 1.0);
        float stiffnessVariation = config == null ? 0.40f
                : (float) Mth.clamp(config.grassBladesWindStiffnessVariation, 0.0, 1.0);
        float phaseVariation = config == null ? 0.65f
                : (float) Mth.clamp(config.grassBladesWindPhaseVariation, 0.0, 1.0);
        float tipLag = config == null ? 0.30f
                : (float) Mth.clamp(config.grassBladesWindTipLag, 0.0, 1.0);
        // Foliage enable, tick alpha, bend and bounds are copied from the foliage controller's own
        // snapshot.
        FoliageSwayController.VulkanUniforms foliage = FoliageSwayController.sodiumVulkanUniforms();
        return new VulkanUniforms(shaderEnabled,
                lodEnabled,
                windEnabled,
                foliage.enabled(), originX, originY, originZ,
                FIELD_WORLD_SIZE, MAX_ENCODED_OFFSET, (float) alpha, fullDetail,
                renderDistance, farDensity,
                windResponse, windStiffness, stiffnessVariation, phaseVariation, tipLag,
                foliage.tickAlpha(), foliage.bend(), foliage.minX(), foliage.minZ(),
                foliage.maxX(), foliage.maxZ());
    }

    /**
     * Points the Sodium sampler uniform at unit 10 holding the field texture. The location is
     * queried on every call, and the call is skipped while no GL texture exists.
     */
    private static void bindSodiumSampler(int programId) {
        if (programId == 0) {
            return;
        }
        int samplerUniform = GL20.glGetUniformLocation(programId, SODIUM_SAMPLER);
        if (samplerUniform < 0) {
            return;
        }
        int textureId = existingTextureId();
        if (textureId <= 0) {
            return;
        }

        // Whichever unit is active on entry is reselected at the end, so only unit 10's binding
        // changes.
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(SODIUM_TEXTURE_UNIT);
        // The previous binding is saved only on the first bind since the last restore, so repeated
        // binds do not overwrite the original state.
        if (!sodiumTextureUnitBound) {
            previousSodiumTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            previousSodiumSampler = GL30C.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, SODIUM_TEXTURE_UNIT_INDEX);
            sodiumTextureUnitBound = true;
        }
        GlStateManager._bindTexture(textureId);
        // These parameters go on the texture object itself: one mip level, clamped edges and
        // nearest filtering.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Unbinding any sampler object lets the texture's own parameters apply, since a bound
        // sampler would override them.
        GL33C.glBindSampler(SODIUM_TEXTURE_UNIT_INDEX, 0);
        GL20.glUniform1i(samplerUniform, SODIUM_TEXTURE_UNIT_INDEX);
        GlStateManager._activeTexture(previousActiveTexture);
    }

    /**
     * Returns the GL id without creating the texture; it returns 0 while none exists or when the
     * texture is not GL-backed.
     */
    private static int existingTextureId() {
        DynamicTexture texture = fieldTexture;
        if (texture != null && texture.getTexture() instanceof GlTexture glTexture) {
            return glTexture.glId();
        }
        return 0;
    }

    /**
     * Re-rasterizes only when the texture is missing, the field is dirty or the foliage version
     * changed, and otherwise returns the cached texture. Synchronized because the shared score
     * buffer and field state are written here.
     */
    private static synchronized DynamicTexture ensureTexture() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            return null;
        }
        long now = System.nanoTime();
        long foliageVersion = FoliageSwayController.fieldVersion();
        boolean needsRaster = fieldTexture == null
                || fieldDirty
                || foliageVersion != lastFoliageFieldVersion;
        if (!needsRaster) {
            return fieldTexture;
        }
        NativeImage image = rasterize(now);
        boolean rawOpenGl = ShineRenderBackend.canUseRawOpenGl();
        // With raw GL available, unit 10 is selected during creation or upload, and its binding
        // and the active unit are restored in finally, so the upload leaves Sodium's unit as it
        // was.
        int previousActiveTexture = rawOpenGl ? GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE) : 0;
        if (rawOpenGl) {
            GlStateManager._activeTexture(SODIUM_TEXTURE_UNIT);
        }
        int previousUploadTexture = rawOpenGl ? GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) : 0;
        try {
            if (fieldTexture == null) {
                fieldTexture = new DynamicTexture(
                        () -> "Shine terrain interaction field",
                        image);
                minecraft.getTextureManager().register(FIELD_TEXTURE_ID, fieldTexture);
            } else {
                fieldTexture.setPixels(image);
                fieldTexture.upload();
            }
        } finally {
            if (rawOpenGl) {
                GlStateManager._bindTexture(previousUploadTexture);
                GlStateManager._activeTexture(previousActiveTexture);
            }
        }
        // These flags are only cleared after a successful upload; if creation or upload throws,
        // the next call tries again.
        fieldDirty = false;
        lastRasterNanos = now;
        lastFoliageFieldVersion = foliageVersion;
        return fieldTexture;
    }

    /**
     * Builds the atlas image. When bending is off or no springs exist, only the foliage field is
     * drawn into it.
     */
    private static NativeImage rasterize(long now) {
        NativeImage image = new NativeImage(
                FIELD_ATLAS_SIZE, FIELD_ATLAS_SIZE, true);
        if (!interactionEnabled || ACTIVE.isEmpty()) {
            FoliageSwayController.rasterizeField(image, originX, originY, originZ,
                    FIELD_WORLD_SIZE, FIELD_TEXTURE_SIZE);
            return image;
        }
        // Keep the strongest displacement per texel, counting the previous tick's state as well,
        // and prefer cells close to the field's vertical centre.
        float[] scores = RASTER_SCORES;
        Arrays.fill(scores, -1.0f);
        for (Map.Entry<InteractionCell, SpringState> entry : ACTIVE.entrySet()) {
            InteractionCell cell = entry.getKey();
            // Texel coordinates are relative to the origin's fine coordinate; origin x -22 gives
            // fine origin -88, so fineX -80 lands on texel 8.
            int texelX = cell.fineX() - originX * FIELD_SUBDIVISIONS;
            int texelZ = cell.fineZ() - originZ * FIELD_SUBDIVISIONS;
            if (texelX < 0 || texelX >= FIELD_TEXTURE_SIZE || texelZ < 0 || texelZ >= FIELD_TEXTURE_SIZE) {
                continue;
            }
            int encodedHeight = Math.round((cell.surfaceY() - originY) * HEIGHT_STEPS_PER_BLOCK);
            // Cells below the origin or 64 or more blocks above it cannot be encoded in the height
            // byte and are left out.
            if (encodedHeight < 0 || encodedHeight > 255) {
                continue;
            }
            SpringState state = entry.getValue();
            double currentMagnitude = Math.sqrt(state.x * state.x + state.z * state.z);
            double previousMagnitude = Math.sqrt(state.previousX * state.previousX
                    + state.previousZ * state.previousZ);
            // The larger of the current and previous magnitudes is used, so a cell that just
            // returned to rest still writes the previous offset the shader interpolates from.
            double magnitude = Math.max(currentMagnitude, previousMagnitude);
            if (magnitude <= REMOVE_OFFSET_THRESHOLD * 0.5) {
                continue;
            }
            int index = texelZ * FIELD_TEXTURE_SIZE + texelX;
            // Cells at different heights can share a texel; the score favours the field's vertical
            // centre, so a cell 10 blocks from it is weighted 1 / 1.3 ≈ 0.77.
            double verticalPreference = 1.0 / (1.0 + Math.abs(cell.surfaceY() - (originY + FIELD_WORLD_SIZE * 0.5)) * 0.03);
            float score = (float) (magnitude * verticalPreference);
            if (score > scores[index]) {
                scores[index] = score;
                // The current offset goes to the left half and the previous offset to the same
                // texel 256 columns to the right, always with the same height.
                image.setPixel(texelX, texelZ, encodeGrassPixel(state.x, state.z, encodedHeight));
                image.setPixel(texelX + FIELD_TEXTURE_SIZE, texelZ,
                        encodeGrassPixel(state.previousX, state.previousZ, encodedHeight));
            }
        }
        FoliageSwayController.rasterizeField(image, originX, originY, originZ,
                FIELD_WORLD_SIZE, FIELD_TEXTURE_SIZE);
        return image;
    }

    private static int encodeGrassPixel(double x, double z, int encodedHeight) {
        // Opaque pixel: X offset in bits 16-23, Z offset in bits 8-15, encoded height in bits 0-7.
        int red = encodeSigned(x);
        int green = encodeSigned(z);
        return 0xFF000000 | (red << 16) | (green << 8) | encodedHeight;
    }

    /**
     * Examples: an offset of 0 maps to round(127.5) = 128, 0.375 maps to 191, and -0.75 or less
     * maps to 0.
     */
    private static int encodeSigned(double value) {
        double normalized = Mth.clamp(value / MAX_ENCODED_OFFSET, -1.0, 1.0) * 0.5 + 0.5;
        return Mth.clamp((int) Math.round(normalized * 255.0), 0, 255);
    }

    /**
     * Key for one spring: quarter-block X and Z, plus the block Y where the blades stand.
     */
    private record InteractionCell(int fineX, int surfaceY, int fineZ) {
    }

    /**
     * Sums unit directions weighted by force. The target points along the weighted sum, with a
     * magnitude taken from the total force, so two equal opposite pushes cancel to a zero target
     * despite a large force.
     */
    private static final class Draft {
        private double weightedX;
        private double weightedZ;
        private double force;

        private void add(double nx, double nz, double amount) {
            weightedX += nx * amount;
            weightedZ += nz * amount;
            force += amount;
        }

        private Target target() {
            double length = Math.sqrt(weightedX * weightedX + weightedZ * weightedZ);
            if (length <= 1.0e-8 || force <= 0.0) {
                return new Target(0.0, 0.0);
            }
            double magnitude = Math.min(MAX_ENCODED_OFFSET, force * TARGET_DISPLACEMENT_SCALE);
            return new Target(weightedX / length * magnitude, weightedZ / length * magnitude);
        }
    }

    /**
     * Two-dimensional blade offset with velocity. The previous offset is kept for tick
     * interpolation, and the held offset and counter are kept for persistent flattening.
     */
    private static final class SpringState {
        private static final int RECOVERY_EASE_IN_TICKS = 10;
        private static final double RECOVERY_EASE_FLOOR = 0.04;

        private double x;
        private double z;
        private double velocityX;
        private double velocityZ;
        private double previousX;
        private double previousZ;
        private double heldX;
        private double heldZ;
        private int holdTicksRemaining;
        /** Undriven ticks since the last target, used to ease recovery in. */
        private int recoveryTicksElapsed;

        /**
         * Advances one tick. The current offset is copied to previous first, so the rasterized
         * pair always spans exactly one step.
         */
        private void step(double targetX, double targetZ, boolean hasTarget,
                          boolean springEnabled, double strength, double bounce, double recovery,
                          boolean persistentFlattening, int configuredHoldTicks) {
            previousX = x;
            previousZ = z;

            // With persistent flattening the last pressed offset is held until the hold time runs out.
            if (!hasTarget && persistentFlattening && holdTicksRemaining > 0) {
                x = heldX;
                z = heldZ;
                velocityX = 0.0;
                velocityZ = 0.0;
                holdTicksRemaining--;
                recoveryTicksElapsed = 0;
                return;
            }

            // Without persistent flattening, any leftover hold is dropped so turning the option
            // off takes effect at once.
            if (!persistentFlattening) {
                holdTicksRemaining = 0;
            }

            double recoveryEase = 1.0;
            if (hasTarget) {
                recoveryTicksElapsed = 0;
            } else {
                // Over undriven ticks 1 to 10 the ease rises from 0.04 + 0.96 * 0.028 ≈ 0.067 on
                // tick 1 to 1.0 on tick 10.
                recoveryTicksElapsed = Math.min(RECOVERY_EASE_IN_TICKS, recoveryTicksElapsed + 1);
                double progress = recoveryTicksElapsed / (double) RECOVERY_EASE_IN_TICKS;
                // Smoothstep ease-in from a small floor so recovery starts gently.
                double smoothProgress = progress * progress * (3.0 - 2.0 * progress);
                recoveryEase = RECOVERY_EASE_FLOOR + (1.0 - RECOVERY_EASE_FLOOR) * smoothProgress;
            }

            if (springEnabled) {
                // Driven springs use the strength directly; undriven ones use strength * recovery
                // * ease. Strength 0.3, recovery 1 and ease 0.067 give about 0.020.
                double stiffness = hasTarget ? strength : strength * recovery * recoveryEase;
                stiffness = Mth.clamp(stiffness, 0.005, 0.85);
                // Damping runs from 0.46 at bounce 0 to 0.93 at bounce 1; it multiplies the
                // velocity every step, so higher bounce oscillates longer.
                double damping = 0.46 + bounce * 0.47;
                // Velocity is updated first and then added to the position in the same step.
                velocityX = (velocityX + (targetX - x) * stiffness) * damping;
                velocityZ = (velocityZ + (targetZ - z) * stiffness) * damping;
                x += velocityX;
                z += velocityZ;
            } else {
                // Without the spring, the offset moves a fixed fraction toward the target. Driven
                // cells use 0.334 to 0.775 over the strength range 0.02 to 0.65; undriven cells
                // use (1 - e^(-0.14 * recovery)) * ease, about 0.13 * ease for recovery 1.
                double follow = hasTarget
                        ? Mth.clamp(0.32 + strength * 0.70, 0.15, 0.78)
                        : (1.0 - Math.exp(-recovery * 0.14)) * recoveryEase;
                x += (targetX - x) * follow;
                z += (targetZ - z) * follow;
                velocityX = 0.0;
                velocityZ = 0.0;
            }
            // The offset is capped at MAX_ENCODED_OFFSET after both update modes.
            softClamp();

            // Every driven tick records the latest offset and restarts the hold, so a 30-tick hold
            // counts from the last contact, not the first.
            if (hasTarget) {
                heldX = x;
                heldZ = z;
                holdTicksRemaining = persistentFlattening ? Math.max(1, configuredHoldTicks) : 0;
            }
        }

        /**
         * Scales offset and velocity by the same factor, keeping direction and limiting magnitude
         * to 0.75.
         */
        private void softClamp() {
            double magnitude = magnitude();
            if (magnitude <= MAX_ENCODED_OFFSET || magnitude <= 1.0e-8) {
                return;
            }
            double scale = MAX_ENCODED_OFFSET / magnitude;
            x *= scale;
            z *= scale;
            velocityX *= scale;
            velocityZ *= scale;
        }

        private double magnitude() {
            return Math.sqrt(x * x + z * z);
        }

        /**
         * A spring stays in ACTIVE while its offset exceeds 0.0025 or its speed exceeds 0.0015.
         */
        private boolean isActive() {
            double velocity = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
            return magnitude() > REMOVE_OFFSET_THRESHOLD || velocity > REMOVE_VELOCITY_THRESHOLD;
        }
    }

    /**
     * Desired offset for one tick: the unit direction scaled by the capped magnitude.
     */
    private record Target(double x, double z) {
    }

    /**
     * Cached uniform locations for one program; -1 marks a uniform the program does not declare.
     */
    private record UniformLocations(int enabled, int origin, int worldSize, int maxOffset, int tickAlpha,
                                    int lodEnabled, int lodFullDetail, int lodRenderDistance,
                                    int lodFarDensity, int windEnabled, int windResponse,
                                    int windStiffness, int windStiffnessVariation,
                                    int windPhaseVariation, int windTipLag) {
        /**
         * Queries all fifteen uniform names once when a program is first seen by uploadUniforms.
         */
        private UniformLocations(int programId) {
            this(GL20.glGetUniformLocation(programId, ENABLED_UNIFORM),
                    GL20.glGetUniformLocation(programId, ORIGIN_UNIFORM),
                    GL20.glGetUniformLocation(programId, WORLD_SIZE_UNIFORM),
                    GL20.glGetUniformLocation(programId, MAX_OFFSET_UNIFORM),
                    GL20.glGetUniformLocation(programId, TICK_ALPHA_UNIFORM),
                    GL20.glGetUniformLocation(programId, LOD_ENABLED_UNIFORM),
                    GL20.glGetUniformLocation(programId, LOD_FULL_DETAIL_UNIFORM),
                    GL20.glGetUniformLocation(programId, LOD_RENDER_DISTANCE_UNIFORM),
                    GL20.glGetUniformLocation(programId, LOD_FAR_DENSITY_UNIFORM),
                    GL20.glGetUniformLocation(programId, WIND_ENABLED_UNIFORM),
                    GL20.glGetUniformLocation(programId, WIND_RESPONSE_UNIFORM),
                    GL20.glGetUniformLocation(programId, WIND_STIFFNESS_UNIFORM),
                    GL20.glGetUniformLocation(programId, WIND_STIFFNESS_VARIATION_UNIFORM),
                    GL20.glGetUniformLocation(programId, WIND_PHASE_VARIATION_UNIFORM),
                    GL20.glGetUniformLocation(programId, WIND_TIP_LAG_UNIFORM));
        }
    }

    /** Terrain uniform values for Sodium's Vulkan path. */
    public record VulkanUniforms(boolean interactionEnabled, boolean lodEnabled, boolean windEnabled,
                                 boolean foliageInteractionEnabled,
                                 float originX, float originY, float originZ, float worldSize,
                                 float maxOffset, float tickAlpha, float lodFullDetail,
                                 float lodRenderDistance, float lodFarDensity,
                                 float windResponse, float windStiffness,
                                 float windStiffnessVariation, float windPhaseVariation,
                                 float windTipLag,
                                 float foliageTickAlpha, float foliageBend,
                                 float foliageMinX, float foliageMinZ,
                                 float foliageMaxX, float foliageMaxZ) {
    }
}
