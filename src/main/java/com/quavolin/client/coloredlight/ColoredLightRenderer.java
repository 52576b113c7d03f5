/*
 * Finds configured light-emitting blocks around the camera, keeps a ranked list of colored point
 * lights, and feeds them to terrain shaders. Each terrain frame, updateVisibleLights rebuilds
 * held-item and interop dynamic lights and decides whether to start a block scan. It advances any
 * running scan within a small time and position budget, publishes the results into ACTIVE_LIGHTS,
 * and picks up to 64 frustum-visible lights into UPLOAD_LIGHTS. The upload methods write those
 * lights as camera-relative uniforms for vanilla or Sodium terrain programs. Programs with a
 * light-data sampler, and the Vulkan path, instead get the static lights packed per Sodium region
 * into one cell-indexed texel atlas. All state is static and unsynchronized and is shared by these
 * entry points, so the per-frame update must run before the uploads; block emissions derived from
 * the lights are also pushed to DynamicHeldLightManager.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineColoredLight;
import com.quavolin.api.v2.ShineContentDecision;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineDynamicLight;
import com.quavolin.api.v2.ShineDynamicLightSample;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.render.ShineRenderBackend;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public final class ColoredLightRenderer {
    /**
     * Game ticks between rescans while no lights are active. Compared against lastScanGameTime in
     * updateVisibleLights.
     */
    private static final int IDLE_RESCAN_INTERVAL_TICKS = 200;
    /**
     * Minimum ticks between scans triggered by chunk loads. startScan moves
     * nextChunkLoadRescanGameTime this far ahead.
     */
    private static final int CHUNK_LOAD_RESCAN_INTERVAL_TICKS = 20;
    /**
     * resetForLevel opens a window of this many ticks. Inside it, an empty ACTIVE_LIGHTS list
     * triggers a rescan whenever the chunk-load throttle allows.
     */
    private static final int LEVEL_LOAD_RETRY_WINDOW_TICKS = 200;
    /**
     * Manhattan distance in blocks the camera must move from the last scan origin before a new
     * scan starts. A running scan is treated as outdated by the same distance.
     */
    private static final int RESCAN_CAMERA_MOVE_BLOCKS = 32;
    /**
     * Number of consecutive completed scans that may miss a previously active, in-range light
     * before publishStableLights drops it. A light missed a third time is removed.
     */
    private static final int MISSING_SCAN_RETENTION = 2;
    /**
     * Sort weight for lights that were already active: their squared distance is scaled by 0.8. An
     * existing light 10 blocks away (100 becomes 80) therefore ranks ahead of a new light 9.5
     * blocks away (90.25), which damps flicker at the cut-off.
     */
    private static final double ACTIVE_LIGHT_DISTANCE_BIAS = 0.8D;
    /**
     * Per-frame scan budget in block positions; processScanBudget also stops at the time limit
     * below, whichever comes first.
     */
    private static final int MAX_SCAN_POSITIONS_PER_FRAME = 8192;
    /**
     * One millisecond of wall time per frame for scanning.
     */
    private static final long MAX_SCAN_NANOS_PER_FRAME = 1_000_000L;
    /**
     * Cap on ACTIVE_LIGHTS after publishing, and on the lights gathered for one Sodium region in
     * collectSodiumRegionLights.
     */
    private static final int MAX_TRACKED_LIGHTS = 32768;
    /**
     * Cap on lights kept by one scan. Once it is reached, addScanLight swaps out the farthest
     * found light for closer ones, and a region's atlas block packs at most this many lights.
     */
    private static final int MAX_SCAN_FOUND_LIGHTS = 32768;
    /**
     * Length of the per-light uniform arrays. UPLOAD_LIGHTS, the per-light scratch FloatBuffers
     * and the loop bounds in the upload methods are all sized from it.
     */
    private static final int MAX_SHADER_LIGHTS = 64;
    /**
     * Limit on held-item lights taken from other players, counted per light, not per player.
     */
    private static final int MAX_OTHER_PLAYER_DYNAMIC_LIGHTS = 16;
    /**
     * Limit on accepted interop dynamic lights per frame.
     */
    private static final int MAX_EXTERNAL_DYNAMIC_LIGHTS = 16;
    /**
     * Edge length in blocks of one Sodium light-grid cell. A region's cell count per axis is its
     * block size divided by this, with at least 1.
     */
    private static final int SODIUM_LIGHT_CELL_SIZE_BLOCKS = 8;
    /**
     * Texture unit index used by the atlas texture buffer. The index is what the sampler uniform
     * receives; the enum below is the matching GL unit.
     */
    private static final int SODIUM_LIGHT_DATA_TEXTURE_UNIT_INDEX = 11;
    private static final int SODIUM_LIGHT_DATA_TEXTURE_UNIT = GL13.GL_TEXTURE0 + SODIUM_LIGHT_DATA_TEXTURE_UNIT_INDEX;

    /**
     * Origin of the animation clock. animationTimeSeconds counts from class initialization, and
     * both the CPU-side animation scale and the shader time uniform use it, so the two stay in
     * phase.
     */
    private static final long ANIMATION_TIME_ORIGIN_NANOS = System.nanoTime();
    /**
     * 50 ms step: animated static block emissions are re-synced at most once per step rather than
     * every frame.
     */
    private static final long ANIMATED_EMISSION_STEP_NANOS = 50_000_000L;

    /**
     * Published static block lights, sorted by biased camera distance and capped at
     * MAX_TRACKED_LIGHTS. They feed the upload selection and the Sodium region index.
     */
    private static final List<ActiveLight> ACTIVE_LIGHTS = new ArrayList<>(1024);
    /**
     * Per-frame dynamic lights: interop samples first, then held-item lights. Rebuilt on each
     * updateVisibleLights call and placed ahead of static lights in every upload.
     */
    private static final List<ActiveLight> DYNAMIC_HELD_LIGHTS = new ArrayList<>(4);
    /**
     * Scratch list of nearby other players, reused each frame to avoid allocation.
     */
    private static final List<AbstractClientPlayer> DYNAMIC_OTHER_PLAYERS = new ArrayList<>(8);
    /**
     * Client block-light emissions derived from ACTIVE_LIGHTS and handed to
     * DynamicHeldLightManager.updateStatic.
     */
    private static final List<DynamicHeldLightManager.Source> STATIC_BLOCK_EMISSIONS = new ArrayList<>(1024);
    /**
     * Emissions at held-light positions handed to DynamicHeldLightManager.update.
     */
    private static final List<DynamicHeldLightManager.Source> DYNAMIC_HELD_EMISSIONS = new ArrayList<>(4);
    /**
     * Lights chosen for the per-light uniform arrays this frame: dynamic lights first, then
     * frustum-visible static lights, at most 64 in total.
     */
    private static final List<ActiveLight> UPLOAD_LIGHTS = new ArrayList<>(MAX_SHADER_LIGHTS);
    /**
     * Scratch list of the lights affecting one Sodium region, used only on the per-light uniform
     * path when bounds are given.
     */
    private static final List<ActiveLight> SODIUM_REGION_LIGHTS = new ArrayList<>(MAX_SHADER_LIGHTS);
    /**
     * Vulkan atlas buffers replaced during the frame. They stay open until endVulkanFrame closes
     * them.
     */
    private static final List<GpuBuffer> SODIUM_RETIRED_GPU_BUFFERS = new ArrayList<>();
    /**
     * Memo of each block's highest light emission over all its states, clamped to 0..15.
     */
    private static final Map<Block, Integer> MAX_VANILLA_EMISSION_BY_BLOCK = new HashMap<>();
    /**
     * Block key mapped to the number of consecutive completed scans that did not find that
     * in-range active light.
     */
    private static final Map<String, Integer> MISSING_SCAN_COUNTS = new HashMap<>();
    /**
     * Uniform locations queried once per program id. Cleared on config change, because a reload
     * can reuse ids.
     */
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    private static final Set<Long> SODIUM_LIT_REGION_KEYS = new HashSet<>();
    /**
     * Region key mapped to the static lights whose influence box touches that region, built for
     * the current region size.
     */
    private static final Map<Long, SodiumRegionLightSet> SODIUM_REGION_LIGHT_INDEX = new HashMap<>();
    /**
     * Region key mapped to where that region's packed data starts in the atlas, its light count
     * and its min-block flag.
     */
    private static final Map<Long, SodiumRegionAtlasEntry> SODIUM_REGION_ATLAS = new HashMap<>();
    /**
     * Scratch for the per-light uniforms: a vec4 of position and radius, a vec4 of color and
     * 1/radius, and one float of minimum block light per light.
     */
    private static final FloatBuffer POS_RADIUS_BUFFER = BufferUtils.createFloatBuffer(MAX_SHADER_LIGHTS * 4);
    private static final FloatBuffer COLOR_BUFFER = BufferUtils.createFloatBuffer(MAX_SHADER_LIGHTS * 4);
    private static final FloatBuffer MIN_BLOCK_BUFFER = BufferUtils.createFloatBuffer(MAX_SHADER_LIGHTS);
    /**
     * Scratch for the dynamic-light uniforms of atlas programs, 64 vec4s each.
     */
    private static final FloatBuffer SODIUM_DYNAMIC_POS_RADIUS_BUFFER = BufferUtils.createFloatBuffer(64 * 4);
    private static final FloatBuffer SODIUM_DYNAMIC_COLOR_BUFFER = BufferUtils.createFloatBuffer(64 * 4);
    private static final FloatBuffer SODIUM_DYNAMIC_ANIMATION_BUFFER = BufferUtils.createFloatBuffer(64 * 4);
    /**
     * CPU copy of the whole atlas as RGBA32F texels of four floats each. It starts at 96K texels
     * and is replaced by a larger buffer when a rebuild needs more space.
     */
    private static FloatBuffer sodiumLightDataBuffer = BufferUtils.createFloatBuffer(96 * 1024 * 4);
    /**
     * Reusable per-region binning arrays: per-cell counts, start offsets, running write offsets,
     * and the flat list of light indices. They only grow.
     */
    private static int[] sodiumCellCounts = new int[256];
    private static int[] sodiumCellOffsets = new int[256];
    private static int[] sodiumCellWriteOffsets = new int[256];
    private static int[] sodiumCellLightIndices = new int[1024];
    /**
     * Seed and multiplier of the xor-then-multiply hash used for upload signatures and for Sodium
     * region keys.
     */
    private static final long UPLOAD_SIGNATURE_OFFSET = 0xcbf29ce484222325L;
    private static final long UPLOAD_SIGNATURE_PRIME = 0x100000001b3L;
    /**
     * Game time and camera block of the last started or finished scan. They drive the idle and
     * camera-move rescan tests.
     */
    private static long lastScanGameTime = Long.MIN_VALUE;
    private static BlockPos lastScanCameraBlock = BlockPos.ZERO;
    /**
     * Level the current state belongs to. A different level in updateVisibleLights triggers
     * resetForLevel.
     */
    private static ClientLevel lastLevel;
    private static long nextChunkLoadRescanGameTime = Long.MIN_VALUE;
    private static long levelLoadRetryUntilGameTime = Long.MIN_VALUE;
    /**
     * The scan in progress, or null. Only one runs at a time, and startScan replaces it outright.
     */
    private static ScanJob scanJob;
    /**
     * Forces a new scan on the next frame, even over a running one.
     */
    private static boolean dirty = true;
    /**
     * Set when a chunk loads. It is honored once gameTime reaches nextChunkLoadRescanGameTime and
     * no scan is running.
     */
    private static boolean chunkLoadDirty;
    /**
     * Set when the camera outruns a running scan. The finished scan is then not published, and
     * dirty is set so a fresh scan follows.
     */
    private static boolean rescanQueued;
    private static boolean loggedSodiumUpload;
    private static boolean loggedVanillaUpload;
    private static Frustum currentTerrainFrustum;
    /**
     * Camera captured by refreshUploadLights. All camera-relative uniforms use it so positions
     * match the frame the lights were chosen in; the live camera is the fallback when it is null.
     */
    private static Vec3 uploadCamera;
    /**
     * Snapshot of the last per-light uniform upload: program, count, content signature and camera.
     * sameUniformUpload compares against it to skip identical GL calls.
     */
    private static boolean cachedUniformUploadValid;
    private static int cachedUniformProgramId;
    private static int cachedUniformCount;
    private static long cachedUniformSignature;
    private static double cachedUniformCameraX;
    private static double cachedUniformCameraY;
    private static double cachedUniformCameraZ;
    private static int currentSodiumProgramId;
    /**
     * Single-entry cache in front of UNIFORM_LOCATIONS for the common case of repeated calls with
     * one program.
     */
    private static int cachedUniformLocationsProgramId;
    private static UniformLocations cachedUniformLocations;
    /**
     * Set whenever ACTIVE_LIGHTS changes. The region index is rebuilt on the next
     * ensureSodiumAtlas call.
     */
    private static boolean sodiumLitRegionCacheDirty = true;
    /**
     * Region size in blocks that the index and atlas were built for. Zero until the first build.
     */
    private static int sodiumRegionWidthBlocks;
    private static int sodiumRegionHeightBlocks;
    private static int sodiumRegionLengthBlocks;
    /**
     * GL buffer and texture object names. Zero means not yet created.
     */
    private static int sodiumLightDataBufferId;
    private static int sodiumLightDataTextureId;
    private static GpuBuffer sodiumLightDataGpuBuffer;
    /**
     * True once the texture object has been attached to the buffer. Later uploads only re-specify
     * the buffer data, so attaching happens once per texture object.
     */
    private static boolean sodiumLightDataTextureAttached;
    /**
     * Set when lights or the region index change. ensureSodiumAtlas repacks and uploads the atlas
     * only while it is set.
     */
    private static boolean sodiumAtlasDirty = true;
    /**
     * Whether the atlas was bound for the current pass, and to which program. Reset by
     * setCurrentSodiumProgramId so each pass binds once.
     */
    private static boolean sodiumAtlasBoundForCurrentPass;
    private static int sodiumAtlasBoundProgramId;
    /**
     * Results of uploadSodiumDynamicLights, reused by the per-region atlas upload for its
     * min-block flag.
     */
    private static int sodiumDynamicLightCount;
    private static boolean sodiumDynamicHasMinBlockLight;
    /**
     * True when any active light has both a client emission and an animation. It enables the 50 ms
     * emission resync.
     */
    private static boolean hasAnimatedStaticClientEmission;
    private static long lastAnimatedEmissionStep = Long.MIN_VALUE;

    private ColoredLightRenderer() {
    }

    /**
     * Requests a full rescan on the next updateVisibleLights. A running scan is replaced at that
     * point.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Cancels the running scan, because it holds the old config's block map, and forces a fresh
     * scan and atlas rebuild. It also runs after a resource reload, whose shaders may reuse a
     * program id with other uniform locations, so the cached locations are dropped.
     */
    public static void onConfigChanged() {
        dirty = true;
        chunkLoadDirty = true;
        rescanQueued = false;
        // Dropping the job discards its partial results. ACTIVE_LIGHTS stays published until the
        // new scan replaces it.
        scanJob = null;
        lastScanGameTime = Long.MIN_VALUE;
        MISSING_SCAN_COUNTS.clear();
        SODIUM_LIT_REGION_KEYS.clear();
        SODIUM_REGION_LIGHT_INDEX.clear();
        SODIUM_REGION_ATLAS.clear();
        sodiumLitRegionCacheDirty = true;
        sodiumAtlasDirty = true;
        invalidateUniformUploadCache();
        UNIFORM_LOCATIONS.clear();
        cachedUniformLocations = null;
    }

    /**
     * Only sets a flag. updateVisibleLights then rescans at most once per
     * CHUNK_LOAD_RESCAN_INTERVAL_TICKS.
     */
    public static void onChunkLoaded() {
        chunkLoadDirty = true;
    }

    /**
     * Preferred by currentFrustum over the render context's and the camera's captured frustum for
     * as long as it is set.
     */
    public static void setCurrentTerrainFrustum(Frustum frustum) {
        currentTerrainFrustum = frustum;
    }

    /**
     * Starting a new Sodium program pass clears the bound-atlas flag, so bindSodiumAtlasTexture
     * binds again for this pass.
     */
    public static void setCurrentSodiumProgramId(int programId) {
        currentSodiumProgramId = programId;
        sodiumAtlasBoundForCurrentPass = false;
        sodiumAtlasBoundProgramId = 0;
    }

    public static int currentSodiumProgramId() {
        return currentSodiumProgramId;
    }

    /**
     * Applies one block change at once instead of waiting for a scan. The light at pos is removed,
     * the new one is inserted, and lights are re-ranked and re-selected for upload. Old and new
     * states are resolved with the interop rules, so a change between two non-light states returns
     * early.
     */
    public static void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        ColoredLightConfig config = ColoredLightConfigManager.active();
        // lastLevel may be null before the first frame. resolveBlockLight then falls back to the
        // context-only checks, without dimension or biome.
        ColoredLightConfig.BlockLight oldLight = resolveBlockLight(lastLevel, pos, oldState, config.lightForState(oldState));
        ColoredLightConfig.BlockLight newLight = resolveBlockLight(lastLevel, pos, newState, config.lightForState(newState));
        if (oldLight == null && newLight == null) {
            return;
        }

        // Removal happens even when colored lighting is disabled, so a broken light disappears at
        // once.
        ACTIVE_LIGHTS.removeIf(light -> light.matchesBlock(pos));
        sodiumLitRegionCacheDirty = true;
        sodiumAtlasDirty = true;
        if (config.enabled && newLight != null) {
            Vec3 camera = currentCameraPosition();
            // Without a camera the new light is not inserted here; the rescan requested below
            // finds it.
            if (camera != null) {
                addOrReplaceLight(ACTIVE_LIGHTS, createActiveLight(pos, newLight, newState.getBlock()));
                // publishLights re-sorts the list and marks the Sodium index and atlas dirty.
                // Given ACTIVE_LIGHTS itself, it sorts a copy.
                publishLights(ACTIVE_LIGHTS, camera);
                refreshUploadLights(null, camera);
            }
        }
        // Keeps the client emissions in step with the edited light list.
        syncStaticBlockEmissions(lastLevel);
        // Setting dirty while a scan runs would make the next frame replace that scan. So while a
        // job exists, only chunkLoadDirty is set, and it takes effect once the scan ends and the
        // throttle allows.
        if (scanJob == null) {
            markDirty();
        } else {
            chunkLoadDirty = true;
        }
    }

    /**
     * Per-frame entry point for the terrain pass. Order matters: dynamic lights are rebuilt first,
     * then scan triggers are evaluated, then the scan advances, and finally UPLOAD_LIGHTS is
     * refreshed for the upload calls that follow.
     */
    public static void updateVisibleLights(LevelTerrainRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // With no level or camera everything is cleared, including lastLevel. The next world is
        // then treated as a new level.
        if (level == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
            clear();
            return;
        }

        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        BlockPos cameraBlock = BlockPos.containing(camera);
        long gameTime = level.getGameTime();
        // A new level wipes all lights and opens the level-load retry window.
        if (level != lastLevel) {
            resetForLevel(level, gameTime);
        }

        ColoredLightConfig config = ColoredLightConfigManager.active();
        // Dynamic and animated lights update even when no block lights are configured, so held
        // lights keep working.
        updateDynamicHeldLights(minecraft, level, config, camera);
        updateAnimatedStaticBlockEmissions(level);
        // Static lights are off when the feature is disabled, or when no block is configured and
        // no interop source contributes. The dynamic lights built above are still selected for
        // upload.
        if (!config.enabled || (config.blockLights.isEmpty() && !ShineInteropManager.hasColoredLightContributions())) {
            clearStaticLights(level);
            refreshUploadLights(context, camera);
            return;
        }

        // Scan triggers. All but the last require no running scan. For example, moving from block
        // (0,64,0) to (20,64,12) is Manhattan 32, which is enough for a camera rescan.
        boolean cameraScanNeeded = scanJob == null
                && cameraBlock.distManhattan(lastScanCameraBlock) >= RESCAN_CAMERA_MOVE_BLOCKS;
        // Idle retry: with nothing active, a new scan starts every IDLE_RESCAN_INTERVAL_TICKS.
        boolean idleScanNeeded = scanJob == null && ACTIVE_LIGHTS.isEmpty()
                && gameTime - lastScanGameTime >= IDLE_RESCAN_INTERVAL_TICKS;
        boolean chunkLoadScanNeeded = scanJob == null && chunkLoadDirty && gameTime >= nextChunkLoadRescanGameTime;
        // Level-load retry: shortly after entering a level, an empty result is retried each time
        // the chunk-load throttle expires.
        boolean levelLoadRetryNeeded = scanJob == null && ACTIVE_LIGHTS.isEmpty()
                && gameTime <= levelLoadRetryUntilGameTime && gameTime >= nextChunkLoadRescanGameTime;
        // Checked against the running job's own origin, not the last finished scan.
        boolean activeScanOutdated = scanJob != null
                && cameraBlock.distManhattan(scanJob.cameraBlock) >= RESCAN_CAMERA_MOVE_BLOCKS;
        // dirty restarts even a running scan, since startScan replaces scanJob.
        if (dirty) {
            startScan(minecraft, level, camera, cameraBlock, config, gameTime);
        } else if (cameraScanNeeded || idleScanNeeded || chunkLoadScanNeeded || levelLoadRetryNeeded) {
            startScan(minecraft, level, camera, cameraBlock, config, gameTime);
        } else if (activeScanOutdated) {
            rescanQueued = true;
        }

        if (scanJob == null) {
            refreshUploadLights(context, camera);
            return;
        }

        // Scan a bounded slice of the candidate sections each frame.
        boolean complete = processScanBudget(level, scanJob);
        // On completion the job is retired in any case; its results are published only while they
        // still match the camera and no rescan was queued.
        if (complete) {
            boolean completedScanIsOutdated = cameraBlock.distManhattan(scanJob.cameraBlock) >= RESCAN_CAMERA_MOVE_BLOCKS;
            if (!completedScanIsOutdated && !rescanQueued) {
                publishStableLights(scanJob, camera);
            }
            // Timing is recorded even for discarded results, so the idle and camera throttles
            // count from now.
            lastScanGameTime = gameTime;
            lastScanCameraBlock = cameraBlock.immutable();
            scanJob = null;
            // An outdated or queued scan sets dirty, which starts the replacement on the next
            // frame.
            dirty = completedScanIsOutdated || rescanQueued;
            rescanQueued = false;
        } else if (scanJob.foundChangedSincePublish
                && scanJob.found.size() - scanJob.lastPublishedFoundSize >= 256
                && !activeScanOutdated
                && !rescanQueued) {
            // Partial publish after at least 256 new finds, only while the results are current.
            // Found lights are merged over the old list, so lights appear progressively during a
            // long scan without dropping ones not yet re-found.
            publishPartialLights(scanJob, camera);
        }

        refreshUploadLights(context, camera);
    }

    /**
     * Unbounded upload. Atlas programs get pass-level setup; other programs get UPLOAD_LIGHTS.
     */
    public static void uploadSodiumUniforms(int programId) {
        uploadSodiumUniforms(programId, false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Per-region upload. The bounds are the region's world box, used to look up its atlas entry or
     * to collect nearby lights.
     */
    public static void uploadSodiumUniformsForBounds(
            int programId,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        uploadSodiumUniforms(programId, true, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Vulkan only. Must run before the render pass with the region size that
     * sodiumVulkanUniformsForBounds will later receive. It rebuilds the index and atlas when stale
     * and guarantees an open GPU buffer.
     */
    public static void prepareSodiumVulkanTerrainAtlas(int widthBlocks, int heightBlocks, int lengthBlocks) {
        if (!ShineRenderBackend.isVulkan()) {
            return;
        }
        // Build and upload the atlas before the render pass starts.
        ensureSodiumAtlas(Math.max(1, widthBlocks), Math.max(1, heightBlocks), Math.max(1, lengthBlocks));
        // ensureSodiumAtlas uploads only when it rebuilds. A buffer closed by
        // shutdownVulkanResources is therefore recreated here from the retained CPU copy.
        if (sodiumLightDataGpuBuffer == null || sodiumLightDataGpuBuffer.isClosed()) {
            uploadSodiumAtlasGpuBuffer();
        }
        // The upload returns early when there is no render device, which surfaces here as an
        // exception.
        if (sodiumLightDataGpuBuffer == null || sodiumLightDataGpuBuffer.isClosed()) {
            throw new IllegalStateException("Vulkan colored-light texel buffer is unavailable after pre-pass allocation");
        }
    }

    /**
     * Builds the per-region values for the Vulkan terrain path without any GL calls. It requires
     * the atlas to have been prepared for exactly this region size and throws rather than rebuild
     * inside a render pass.
     */
    public static SodiumVulkanUniforms sodiumVulkanUniformsForBounds(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        Vec3 camera = uploadCamera != null ? uploadCamera : currentCameraPosition();
        // Region size from the bounds, rounded to whole blocks and at least 1. For example, bounds
        // from 0 to 128 on X give a width of 128.
        int widthBlocks = Math.max(1, (int) Math.round(maxX - minX));
        int heightBlocks = Math.max(1, (int) Math.round(maxY - minY));
        int lengthBlocks = Math.max(1, (int) Math.round(maxZ - minZ));
        if (sodiumAtlasDirty
                || sodiumRegionWidthBlocks != widthBlocks
                || sodiumRegionHeightBlocks != heightBlocks
                || sodiumRegionLengthBlocks != lengthBlocks) {
            throw new IllegalStateException(
                    "Vulkan colored-light atlas was not prepared for this Sodium region size before the render pass");
        }

        // Region indices use floor division, so a region starting at x = -128 with width 128 has
        // index -1.
        long key = sodiumRegionKey(
                regionIndex(minX, widthBlocks),
                regionIndex(minY, heightBlocks),
                regionIndex(minZ, lengthBlocks));
        SodiumRegionAtlasEntry entry = SODIUM_REGION_ATLAS.get(key);
        // New arrays on each call, because the returned record exposes them directly.
        float[] dynamicPosRadius = new float[MAX_SHADER_LIGHTS * 4];
        float[] dynamicColor = new float[MAX_SHADER_LIGHTS * 4];
        float[] dynamicAnimation = new float[MAX_SHADER_LIGHTS * 4];
        int dynamicCount = 0;
        boolean dynamicHasMinBlock = false;
        if (camera != null) {
            // Dynamic lights are packed as in uploadSodiumDynamicLights. Color is scaled by
            // intensity only; the animation times and mode go into dynamicAnimation for the shader
            // to evaluate against animationTime.
            for (int i = 0;
                    i < DYNAMIC_HELD_LIGHTS.size() && dynamicCount < 64;
                    i++, dynamicCount++) {
                ActiveLight light = DYNAMIC_HELD_LIGHTS.get(i);
                int offset = dynamicCount * 4;
                dynamicPosRadius[offset] = (float) (light.x - camera.x);
                dynamicPosRadius[offset + 1] = (float) (light.y - camera.y);
                dynamicPosRadius[offset + 2] = (float) (light.z - camera.z);
                dynamicPosRadius[offset + 3] = light.radius;
                dynamicColor[offset] = light.r * light.intensity;
                dynamicColor[offset + 1] = light.g * light.intensity;
                dynamicColor[offset + 2] = light.b * light.intensity;
                dynamicColor[offset + 3] = light.minBlockLight;
                dynamicAnimation[offset] = light.animationOnSeconds;
                dynamicAnimation[offset + 1] = light.animationOffSeconds;
                dynamicAnimation[offset + 2] = light.animationFadeSeconds;
                dynamicAnimation[offset + 3] = light.animationMode;
                dynamicHasMinBlock |= light.minBlockLight > 0.0F;
            }
        }

        // A region without an atlas entry gets a static count of 0 and a data offset of 0.
        int staticCount = entry == null ? 0 : entry.lightCount;
        boolean hasMinBlock = dynamicHasMinBlock || entry != null && entry.hasMinBlockLight;
        // The region origin is sent camera-relative to match the camera-relative light data.
        float regionOriginX = camera == null ? 0.0F : (float) (minX - camera.x);
        float regionOriginY = camera == null ? 0.0F : (float) (minY - camera.y);
        float regionOriginZ = camera == null ? 0.0F : (float) (minZ - camera.z);
        return new SodiumVulkanUniforms(
                staticCount,
                hasMinBlock,
                entry == null ? 0 : entry.dataOffsetTexels,
                regionOriginX,
                regionOriginY,
                regionOriginZ,
                Math.max(1, widthBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS),
                Math.max(1, heightBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS),
                Math.max(1, lengthBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS),
                (float) animationTimeSeconds(),
                dynamicCount,
                dynamicPosRadius,
                dynamicColor,
                dynamicAnimation
        );
    }

    /**
     * Like the prepare step, this throws instead of allocating during the pass.
     */
    public static GpuBuffer sodiumVulkanLightDataBuffer() {
        if (sodiumLightDataGpuBuffer == null || sodiumLightDataGpuBuffer.isClosed()) {
            throw new IllegalStateException(
                    "Vulkan colored-light texel buffer was not prepared before the terrain render pass");
        }
        return sodiumLightDataGpuBuffer;
    }

    /**
     * Closes every retired atlas buffer collected by uploadSodiumAtlasGpuBuffer, skipping
     * already-closed ones, and empties the list.
     */
    public static void endVulkanFrame() {
        for (GpuBuffer retired : SODIUM_RETIRED_GPU_BUFFERS) {
            if (retired != null && !retired.isClosed()) {
                retired.close();
            }
        }
        SODIUM_RETIRED_GPU_BUFFERS.clear();
    }

    /**
     * Also closes the current atlas buffer. The CPU copy remains, so
     * prepareSodiumVulkanTerrainAtlas can rebuild the GPU buffer later.
     */
    public static void shutdownVulkanResources() {
        endVulkanFrame();
        if (sodiumLightDataGpuBuffer != null && !sodiumLightDataGpuBuffer.isClosed()) {
            sodiumLightDataGpuBuffer.close();
        }
        sodiumLightDataGpuBuffer = null;
    }

    /**
     * Writes UPLOAD_LIGHTS into a vanilla terrain program's per-light uniform arrays. Positions
     * are camera-relative floats, color is premultiplied by intensity and the current animation
     * scale, and color w holds 1/radius. A signature over everything written lets an identical
     * upload for the same program and camera be skipped.
     */
    public static void uploadVanillaTerrainUniforms(int programId) {
        if (programId == 0) {
            return;
        }

        UniformLocations uniforms = uniformLocations(programId);
        // A program without the count uniform has no colored-light support; nothing is written to
        // it.
        if (uniforms.count < 0) {
            return;
        }
        // Animation time is sent on every call, outside the signature cache, because it changes
        // every frame.
        uploadAnimationTime(uniforms);

        // Writes a zero count once and skips repeats through the cached empty signature.
        if (UPLOAD_LIGHTS.isEmpty()) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        Vec3 camera = uploadCamera != null ? uploadCamera : currentCameraPosition();
        if (camera == null) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        POS_RADIUS_BUFFER.clear();
        COLOR_BUFFER.clear();
        MIN_BLOCK_BUFFER.clear();
        int count = 0;
        // The signature starts from the hash seed and is mixed with every value that reaches the
        // uniforms.
        long signature = UPLOAD_SIGNATURE_OFFSET;
        boolean hasMinBlockLight = false;
        double timeSeconds = animationTimeSeconds();
        for (int i = 0; i < UPLOAD_LIGHTS.size() && count < MAX_SHADER_LIGHTS; i++, count++) {
            ActiveLight light = UPLOAD_LIGHTS.get(i);
            signature = mixLightSignature(signature, light);
            // The animation scale changes over time, so it is part of the signature; a blinking
            // light forces a re-upload whenever its scale changes.
            float animationScale = (float) animationScale(light, timeSeconds);
            signature = mixSignature(signature, animationScale);
            hasMinBlockLight |= light.minBlockLight > 0.0F;
            // Subtracting in double before the float cast keeps precision for worlds far from the
            // origin.
            POS_RADIUS_BUFFER.put((float) (light.x - camera.x))
                    .put((float) (light.y - camera.y))
                    .put((float) (light.z - camera.z))
                    .put(light.radius);
            COLOR_BUFFER.put(light.r * light.intensity * animationScale)
                    .put(light.g * light.intensity * animationScale)
                    .put(light.b * light.intensity * animationScale)
                    .put(1.0F / light.radius);
            MIN_BLOCK_BUFFER.put(light.minBlockLight);
        }
        // flip makes the written range readable by glUniform*fv, so the uniform count matches the
        // number of lights written.
        POS_RADIUS_BUFFER.flip();
        COLOR_BUFFER.flip();
        MIN_BLOCK_BUFFER.flip();

        // Identical program, count, signature and camera mean the uniforms already hold these
        // values.
        if (sameUniformUpload(programId, count, signature, camera)) {
            return;
        }

        GL20.glUniform1i(uniforms.count, count);
        if (uniforms.hasMinBlock >= 0) {
            GL20.glUniform1i(uniforms.hasMinBlock, hasMinBlockLight ? 1 : 0);
        }
        // With no lights only the count and flag are written; the arrays keep stale data the
        // shader does not read.
        if (count <= 0) {
            cacheUniformUpload(programId, count, signature, camera);
            return;
        }

        if (uniforms.posRadius >= 0) {
            GL20.glUniform4fv(uniforms.posRadius, POS_RADIUS_BUFFER);
        }
        if (uniforms.color >= 0) {
            GL20.glUniform4fv(uniforms.color, COLOR_BUFFER);
        }
        if (uniforms.minBlock >= 0) {
            GL20.glUniform1fv(uniforms.minBlock, MIN_BLOCK_BUFFER);
        }
        cacheUniformUpload(programId, count, signature, camera);
        if (!loggedVanillaUpload) {
            BloomMod.LOGGER.debug("Shine colored lighting uploaded {} active light(s) to vanilla terrain shader.", count);
            loggedVanillaUpload = true;
        }
    }

    /**
     * Three paths. A program with the light-data sampler uses the atlas, either per region or as
     * pass setup, and returns. Otherwise lights go into the per-light arrays, taken from
     * UPLOAD_LIGHTS, or with bounds from the lights touching that region.
     */
    private static void uploadSodiumUniforms(
            int programId,
            boolean hasBounds,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (programId == 0) {
            return;
        }

        UniformLocations uniforms = uniformLocations(programId);
        if (uniforms.count < 0) {
            return;
        }
        uploadAnimationTime(uniforms);
        // The atlas path ignores UPLOAD_LIGHTS and the signature cache entirely.
        if (uniforms.lightData >= 0) {
            if (hasBounds) {
                uploadSodiumAtlasRegion(programId, uniforms, minX, minY, minZ, maxX, maxY, maxZ);
            } else {
                beginSodiumAtlasPass(programId, uniforms);
            }
            return;
        }

        // With bounds, a region can have lights even when UPLOAD_LIGHTS is empty, for example when
        // every static light lies outside the frustum. So this only returns early when no active
        // or dynamic light exists at all.
        if (UPLOAD_LIGHTS.isEmpty() && (!hasBounds || (ACTIVE_LIGHTS.isEmpty() && DYNAMIC_HELD_LIGHTS.isEmpty()))) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        Vec3 camera = uploadCamera != null ? uploadCamera : currentCameraPosition();
        if (camera == null) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        // With bounds, the region's lights replace the frustum selection. Dynamic lights come
        // first, and the loop below still stops at 64.
        List<ActiveLight> sourceLights = UPLOAD_LIGHTS;
        if (hasBounds) {
            collectSodiumRegionLights(minX, minY, minZ, maxX, maxY, maxZ);
            sourceLights = SODIUM_REGION_LIGHTS;
        }

        POS_RADIUS_BUFFER.clear();
        COLOR_BUFFER.clear();
        MIN_BLOCK_BUFFER.clear();
        int count = 0;
        long signature = UPLOAD_SIGNATURE_OFFSET;
        boolean hasMinBlockLight = false;
        double timeSeconds = animationTimeSeconds();
        // Same packing and signature as the vanilla path.
        for (int i = 0; i < sourceLights.size() && count < MAX_SHADER_LIGHTS; i++, count++) {
            ActiveLight light = sourceLights.get(i);
            signature = mixLightSignature(signature, light);
            float animationScale = (float) animationScale(light, timeSeconds);
            signature = mixSignature(signature, animationScale);
            hasMinBlockLight |= light.minBlockLight > 0.0F;
            POS_RADIUS_BUFFER.put((float) (light.x - camera.x))
                    .put((float) (light.y - camera.y))
                    .put((float) (light.z - camera.z))
                    .put(light.radius);
            COLOR_BUFFER.put(light.r * light.intensity * animationScale)
                    .put(light.g * light.intensity * animationScale)
                    .put(light.b * light.intensity * animationScale)
                    .put(1.0F / light.radius);
            MIN_BLOCK_BUFFER.put(light.minBlockLight);
        }
        POS_RADIUS_BUFFER.flip();
        COLOR_BUFFER.flip();
        MIN_BLOCK_BUFFER.flip();

        // The cache holds one entry shared by all programs and regions. Consecutive regions with
        // different light sets differ in signature and are therefore re-uploaded.
        if (sameUniformUpload(programId, count, signature, camera)) {
            return;
        }

        GL20.glUniform1i(uniforms.count, count);
        if (uniforms.hasMinBlock >= 0) {
            GL20.glUniform1i(uniforms.hasMinBlock, hasMinBlockLight ? 1 : 0);
        }
        if (count <= 0) {
            cacheUniformUpload(programId, count, signature, camera);
            return;
        }

        if (uniforms.posRadius >= 0) {
            GL20.glUniform4fv(uniforms.posRadius, POS_RADIUS_BUFFER);
        }
        if (uniforms.color >= 0) {
            GL20.glUniform4fv(uniforms.color, COLOR_BUFFER);
        }
        if (uniforms.minBlock >= 0) {
            GL20.glUniform1fv(uniforms.minBlock, MIN_BLOCK_BUFFER);
        }
        cacheUniformUpload(programId, count, signature, camera);
        if (!loggedSodiumUpload) {
            BloomMod.LOGGER.debug("Shine colored lighting uploaded {} active light(s) to Sodium terrain shader.", count);
            loggedSodiumUpload = true;
        }
    }

    /**
     * Selects up to 64 lights for the per-light path: dynamic lights first, then ACTIVE_LIGHTS in
     * ranked order, skipping those whose influence box is outside the frustum. It also pins the
     * upload camera for this frame.
     */
    private static void refreshUploadLights(LevelTerrainRenderContext context, Vec3 camera) {
        uploadCamera = camera;
        UPLOAD_LIGHTS.clear();
        appendDynamicHeldLightsForUpload();
        // With the slots already full of dynamic lights, or no static lights, no frustum work is
        // needed.
        if (ACTIVE_LIGHTS.isEmpty() || UPLOAD_LIGHTS.size() >= MAX_SHADER_LIGHTS) {
            return;
        }

        Frustum frustum = currentFrustum(context);
        // Without any frustum the nearest-ranked lights are taken unculled.
        if (frustum == null) {
            copyActiveLightsForUpload();
            return;
        }

        for (ActiveLight light : ACTIVE_LIGHTS) {
            if (!frustum.isVisible(light.influenceAabb())) {
                continue;
            }
            UPLOAD_LIGHTS.add(light);
            if (UPLOAD_LIGHTS.size() >= MAX_SHADER_LIGHTS) {
                break;
            }
        }
    }

    /**
     * Pass-level setup for atlas programs. It uploads the dynamic lights, brings the atlas up to
     * date for the last known region size, binds it, and zeroes the static count until a region
     * upload sets it.
     */
    private static void beginSodiumAtlasPass(int programId, UniformLocations uniforms) {
        Vec3 camera = uploadCamera != null ? uploadCamera : currentCameraPosition();
        uploadSodiumDynamicLights(uniforms, camera);
        // The region size stays unknown until a bounded upload or the Vulkan prepare step records
        // it. Until then the atlas is not built here.
        if (sodiumRegionWidthBlocks > 0 && sodiumRegionHeightBlocks > 0 && sodiumRegionLengthBlocks > 0) {
            ensureSodiumAtlas(sodiumRegionWidthBlocks, sodiumRegionHeightBlocks, sodiumRegionLengthBlocks);
        }
        bindSodiumAtlasTexture(programId, uniforms);
        GL20.glUniform1i(uniforms.count, 0);
        if (uniforms.hasMinBlock >= 0) {
            GL20.glUniform1i(uniforms.hasMinBlock, sodiumDynamicHasMinBlockLight ? 1 : 0);
        }
    }

    /**
     * Per-region atlas upload: static count, min-block flag, data offset, camera-relative origin
     * and cell-grid size. The shader looks up the region's cell headers from these.
     */
    private static void uploadSodiumAtlasRegion(
            int programId,
            UniformLocations uniforms,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        int widthBlocks = Math.max(1, (int) Math.round(maxX - minX));
        int heightBlocks = Math.max(1, (int) Math.round(maxY - minY));
        int lengthBlocks = Math.max(1, (int) Math.round(maxZ - minZ));
        ensureSodiumAtlas(widthBlocks, heightBlocks, lengthBlocks);
        long key = sodiumRegionKey(
                regionIndex(minX, widthBlocks),
                regionIndex(minY, heightBlocks),
                regionIndex(minZ, lengthBlocks));
        SodiumRegionAtlasEntry entry = SODIUM_REGION_ATLAS.get(key);
        int staticCount = entry == null ? 0 : entry.lightCount;
        // The count is written before the entry check, so regions without lights draw with zero
        // static lights.
        GL20.glUniform1i(uniforms.count, staticCount);
        if (uniforms.hasMinBlock >= 0) {
            // The flag also includes the dynamic lights uploaded at pass start.
            GL20.glUniform1i(uniforms.hasMinBlock, sodiumDynamicHasMinBlockLight || entry != null && entry.hasMinBlockLight ? 1 : 0);
        }
        if (entry == null) {
            return;
        }

        Vec3 camera = uploadCamera != null ? uploadCamera : currentCameraPosition();
        // Without a camera no origin can be computed, so the static count is zeroed again.
        if (camera == null) {
            GL20.glUniform1i(uniforms.count, 0);
            return;
        }

        bindSodiumAtlasTexture(programId, uniforms);
        if (uniforms.regionDataOffset >= 0) {
            GL20.glUniform1i(uniforms.regionDataOffset, entry.dataOffsetTexels);
        }
        if (uniforms.regionOrigin >= 0) {
            GL20.glUniform3f(uniforms.regionOrigin,
                    (float) (minX - camera.x),
                    (float) (minY - camera.y),
                    (float) (minZ - camera.z));
        }
        if (uniforms.cellDimensions >= 0) {
            // Cell grid size, for example a 128×64×128 region gives 16×8×16 cells.
            GL20.glUniform3i(uniforms.cellDimensions,
                    Math.max(1, widthBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS),
                    Math.max(1, heightBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS),
                    Math.max(1, lengthBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS));
        }
    }

    /**
     * Atlas programs receive dynamic lights through their own uniforms. Unlike the per-light path,
     * the color is not premultiplied by the animation scale; the raw animation parameters go to
     * the shader, and color w holds minBlockLight.
     */
    private static void uploadSodiumDynamicLights(UniformLocations uniforms, Vec3 camera) {
        SODIUM_DYNAMIC_POS_RADIUS_BUFFER.clear();
        SODIUM_DYNAMIC_COLOR_BUFFER.clear();
        SODIUM_DYNAMIC_ANIMATION_BUFFER.clear();
        sodiumDynamicLightCount = 0;
        sodiumDynamicHasMinBlockLight = false;
        if (camera != null) {
            for (int i = 0; i < DYNAMIC_HELD_LIGHTS.size() && sodiumDynamicLightCount < 64; i++) {
                ActiveLight light = DYNAMIC_HELD_LIGHTS.get(i);
                SODIUM_DYNAMIC_POS_RADIUS_BUFFER.put((float) (light.x - camera.x))
                        .put((float) (light.y - camera.y))
                        .put((float) (light.z - camera.z))
                        .put(light.radius);
                SODIUM_DYNAMIC_COLOR_BUFFER.put(light.r * light.intensity)
                        .put(light.g * light.intensity)
                        .put(light.b * light.intensity)
                        .put(light.minBlockLight);
                putAnimation(SODIUM_DYNAMIC_ANIMATION_BUFFER, light);
                sodiumDynamicHasMinBlockLight |= light.minBlockLight > 0.0F;
                sodiumDynamicLightCount++;
            }
        }
        SODIUM_DYNAMIC_POS_RADIUS_BUFFER.flip();
        SODIUM_DYNAMIC_COLOR_BUFFER.flip();
        SODIUM_DYNAMIC_ANIMATION_BUFFER.flip();

        // Count is written even when zero, so lights from the previous pass are not drawn.
        if (uniforms.dynamicCount >= 0) {
            GL20.glUniform1i(uniforms.dynamicCount, sodiumDynamicLightCount);
        }
        if (sodiumDynamicLightCount > 0) {
            if (uniforms.dynamicPosRadius >= 0) {
                GL20.glUniform4fv(uniforms.dynamicPosRadius, SODIUM_DYNAMIC_POS_RADIUS_BUFFER);
            }
            if (uniforms.dynamicColor >= 0) {
                GL20.glUniform4fv(uniforms.dynamicColor, SODIUM_DYNAMIC_COLOR_BUFFER);
            }
            if (uniforms.dynamicAnimation >= 0) {
                GL20.glUniform4fv(uniforms.dynamicAnimation, SODIUM_DYNAMIC_ANIMATION_BUFFER);
            }
        }
    }

    /**
     * Rebuilds the atlas when the region index was rebuilt or lights changed. Regions are sorted
     * by Y, then Z, then X so the layout is deterministic for the same lights. Each region's block
     * is appended and its texel offset recorded, then the result goes to a GL texture buffer or to
     * a Vulkan GpuBuffer.
     */
    private static void ensureSodiumAtlas(int widthBlocks, int heightBlocks, int lengthBlocks) {
        // The index must match the requested size first. A size change clears it and marks the
        // atlas dirty.
        rebuildSodiumLitRegionCacheIfNeeded(widthBlocks, heightBlocks, lengthBlocks);
        if (!sodiumAtlasDirty) {
            return;
        }

        List<SodiumRegionLightSet> regionSets = new ArrayList<>(SODIUM_REGION_LIGHT_INDEX.values());
        regionSets.sort(
                Comparator.comparingInt((SodiumRegionLightSet region) -> region.regionY)
                        .thenComparingInt(region -> region.regionZ)
                        .thenComparingInt(region -> region.regionX));
        List<PreparedSodiumRegionData> preparedRegions = new ArrayList<>(regionSets.size());
        int requiredFloats = 0;
        for (SodiumRegionLightSet region : regionSets) {
            PreparedSodiumRegionData prepared = prepareSodiumRegionLightData(
                    region, widthBlocks, heightBlocks, lengthBlocks);
            preparedRegions.add(prepared);
            // addExact throws on overflow instead of wrapping to a too-small size.
            requiredFloats = Math.addExact(requiredFloats, prepared.data.length);
        }

        ensureSodiumLightDataBufferCapacity(requiredFloats);
        sodiumLightDataBuffer.clear();
        // Entries are recreated together with the data, so offsets always describe the buffer
        // being uploaded.
        SODIUM_REGION_ATLAS.clear();
        for (PreparedSodiumRegionData prepared : preparedRegions) {
            // Offsets are in texels of four floats. After a first region of 40 floats, the second
            // starts at texel 10.
            int dataOffsetTexels = sodiumLightDataBuffer.position() / 4;
            sodiumLightDataBuffer.put(prepared.data);
            SODIUM_REGION_ATLAS.put(
                    prepared.regionKey,
                    new SodiumRegionAtlasEntry(
                            dataOffsetTexels,
                            prepared.lightCount,
                            prepared.hasMinBlockLight
                    )
            );
        }
        sodiumLightDataBuffer.flip();

        // On GL an empty atlas is not uploaded. On Vulkan a buffer is always created, padded to at
        // least one texel.
        if (ShineRenderBackend.canUseRawOpenGl()) {
            if (sodiumLightDataBuffer.hasRemaining()) {
                uploadSodiumAtlasBuffer();
            }
        } else if (ShineRenderBackend.isVulkan()) {
            uploadSodiumAtlasGpuBuffer();
        }
        sodiumAtlasDirty = false;
        if (!loggedSodiumUpload && !SODIUM_REGION_ATLAS.isEmpty()) {
            BloomMod.LOGGER.debug("Shine colored lighting built one persistent Sodium atlas for {} lit region(s) and {} texel(s).",
                    SODIUM_REGION_ATLAS.size(), sodiumLightDataBuffer.remaining() / 4);
            loggedSodiumUpload = true;
        }
    }

    /**
     * Packs one region. A header of one texel per cell holds the first record texel and the
     * reference count. Each cell reference follows as a 3-texel record: region-relative position
     * and radius; intensity-scaled RGB and min block light; on, off and fade times and mode. A
     * light that touches several cells is written once per cell.
     */
    private static PreparedSodiumRegionData prepareSodiumRegionLightData(
            SodiumRegionLightSet region,
            int widthBlocks,
            int heightBlocks,
            int lengthBlocks
    ) {
        // Region minimum corner in world blocks, derived from the region indices and size.
        double minX = (double) region.regionX * widthBlocks;
        double minY = (double) region.regionY * heightBlocks;
        double minZ = (double) region.regionZ * lengthBlocks;
        int cellsX = Math.max(1, widthBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS);
        int cellsY = Math.max(1, heightBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS);
        int cellsZ = Math.max(1, lengthBlocks / SODIUM_LIGHT_CELL_SIZE_BLOCKS);
        // At most MAX_SCAN_FOUND_LIGHTS lights per region are packed; extra lights in the set are
        // ignored.
        int count = Math.min(region.lights.size(), MAX_SCAN_FOUND_LIGHTS);
        int cellCount = Math.multiplyExact(Math.multiplyExact(cellsX, cellsY), cellsZ);

        // Count first, then write fixed-size per-cell slices.
        ensureSodiumCellCapacity(cellCount);
        // Counting pass: references is null, so appendSodiumLightCells only increments per-cell
        // counts.
        Arrays.fill(sodiumCellCounts, 0, cellCount, 0);
        boolean hasMinBlockLight = false;
        for (int lightIndex = 0; lightIndex < count; lightIndex++) {
            ActiveLight light = region.lights.get(lightIndex);
            hasMinBlockLight |= light.minBlockLight > 0.0F;
            appendSodiumLightCells(light, lightIndex, minX, minY, minZ, cellsX, cellsY, cellsZ, null);
        }

        // Exclusive prefix sum. Counts [1,2,0,0] give offsets [0,1,3,3] and a total of 3.
        int totalReferences = 0;
        for (int cell = 0; cell < cellCount; cell++) {
            sodiumCellOffsets[cell] = totalReferences;
            totalReferences = Math.addExact(totalReferences, sodiumCellCounts[cell]);
        }
        ensureSodiumCellReferenceCapacity(totalReferences);
        // Write offsets start as copies because the fill pass advances them per reference.
        System.arraycopy(sodiumCellOffsets, 0, sodiumCellWriteOffsets, 0, cellCount);
        for (int lightIndex = 0; lightIndex < count; lightIndex++) {
            appendSodiumLightCells(
                    region.lights.get(lightIndex),
                    lightIndex,
                    minX,
                    minY,
                    minZ,
                    cellsX,
                    cellsY,
                    cellsZ,
                    sodiumCellLightIndices
            );
        }

        // Records follow the headers. With 4 cells and 3 references, cell 1's first record texel
        // is 4 + 1×3 = 7, and the block is (4 + 9) × 4 = 52 floats.
        int recordTexelBase = cellCount;
        int requiredTexels = Math.addExact(recordTexelBase, Math.multiplyExact(totalReferences, 3));
        float[] data = new float[Math.multiplyExact(requiredTexels, 4)];
        int write = 0;
        for (int cell = 0; cell < cellCount; cell++) {
            // Stored as a float relative to the region's own data start; the shader adds the
            // region data offset.
            data[write++] = recordTexelBase + sodiumCellOffsets[cell] * 3;
            data[write++] = sodiumCellCounts[cell];
            data[write++] = 0.0F;
            data[write++] = 0.0F;
        }
        for (int reference = 0; reference < totalReferences; reference++) {
            ActiveLight light = region.lights.get(sodiumCellLightIndices[reference]);
            data[write++] = (float) (light.x - minX);
            data[write++] = (float) (light.y - minY);
            data[write++] = (float) (light.z - minZ);
            data[write++] = light.radius;
            data[write++] = light.r * light.intensity;
            data[write++] = light.g * light.intensity;
            data[write++] = light.b * light.intensity;
            data[write++] = light.minBlockLight;
            data[write++] = light.animationOnSeconds;
            data[write++] = light.animationOffSeconds;
            data[write++] = light.animationFadeSeconds;
            data[write++] = light.animationMode;
        }
        return new PreparedSodiumRegionData(region.key, data, count, hasMinBlockLight);
    }

    /**
     * Visits the cells within reach (radius + 1) of the light: first the clamped cell range of the
     * reach box, then an exact sphere-to-box test per cell. With references null it counts;
     * otherwise it writes lightIndex at each cell's running write offset. Both passes use
     * identical inputs, so the writes fill exactly the counted slots.
     */
    private static void appendSodiumLightCells(
            ActiveLight light,
            int lightIndex,
            double regionMinX,
            double regionMinY,
            double regionMinZ,
            int cellsX,
            int cellsY,
            int cellsZ,
            int[] references
    ) {
        double reach = light.radius + 1.0D;
        double reachSqr = reach * reach;
        // Example: a light at region-local x = 3 with radius 7 has reach 8, so the cells run from
        // floor(-5/8) = -1, clamped to 0, up to floor(11/8) = 1.
        int minCellX = clampCell((int) Math.floor((light.x - reach - regionMinX) / SODIUM_LIGHT_CELL_SIZE_BLOCKS), cellsX);
        int maxCellX = clampCell((int) Math.floor((light.x + reach - regionMinX) / SODIUM_LIGHT_CELL_SIZE_BLOCKS), cellsX);
        int minCellY = clampCell((int) Math.floor((light.y - reach - regionMinY) / SODIUM_LIGHT_CELL_SIZE_BLOCKS), cellsY);
        int maxCellY = clampCell((int) Math.floor((light.y + reach - regionMinY) / SODIUM_LIGHT_CELL_SIZE_BLOCKS), cellsY);
        int minCellZ = clampCell((int) Math.floor((light.z - reach - regionMinZ) / SODIUM_LIGHT_CELL_SIZE_BLOCKS), cellsZ);
        int maxCellZ = clampCell((int) Math.floor((light.z + reach - regionMinZ) / SODIUM_LIGHT_CELL_SIZE_BLOCKS), cellsZ);
        for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
            double cellMinY = regionMinY + (double) cellY * SODIUM_LIGHT_CELL_SIZE_BLOCKS;
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                double cellMinZ = regionMinZ + (double) cellZ * SODIUM_LIGHT_CELL_SIZE_BLOCKS;
                for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                    double cellMinX = regionMinX + (double) cellX * SODIUM_LIGHT_CELL_SIZE_BLOCKS;
                    // The corner test drops cells inside the reach box but outside the reach
                    // sphere.
                    if (minDistanceToAabbSqr(light.x, light.y, light.z,
                            cellMinX, cellMinY, cellMinZ,
                            cellMinX + SODIUM_LIGHT_CELL_SIZE_BLOCKS,
                            cellMinY + SODIUM_LIGHT_CELL_SIZE_BLOCKS,
                            cellMinZ + SODIUM_LIGHT_CELL_SIZE_BLOCKS) > reachSqr) {
                        continue;
                    }
                    // X varies fastest, then Z, then Y. In a 16×8×16 grid, cell (2,1,3) has index
                    // 2 + 3×16 + 1×256 = 306.
                    int cellIndex = cellX + cellZ * cellsX + cellY * cellsX * cellsZ;
                    if (references == null) {
                        sodiumCellCounts[cellIndex]++;
                    } else {
                        references[sodiumCellWriteOffsets[cellIndex]++] = lightIndex;
                    }
                }
            }
        }
    }

    /**
     * Clamps lights reaching past the region to its edge cells. The distance test then rejects
     * edge cells that are out of reach.
     */
    private static int clampCell(int value, int cellCount) {
        return Math.max(0, Math.min(cellCount - 1, value));
    }

    /**
     * The three per-cell arrays always share one length, because prefix offsets are copied between
     * them.
     */
    private static void ensureSodiumCellCapacity(int required) {
        if (sodiumCellCounts.length >= required) {
            return;
        }
        int capacity = growCapacity(sodiumCellCounts.length, required);
        sodiumCellCounts = new int[capacity];
        sodiumCellOffsets = new int[capacity];
        sodiumCellWriteOffsets = new int[capacity];
    }

    private static void ensureSodiumCellReferenceCapacity(int required) {
        if (sodiumCellLightIndices.length >= required) {
            return;
        }
        sodiumCellLightIndices = new int[growCapacity(sodiumCellLightIndices.length, required)];
    }

    private static void ensureSodiumLightDataBufferCapacity(int requiredFloats) {
        if (sodiumLightDataBuffer.capacity() >= requiredFloats) {
            return;
        }
        sodiumLightDataBuffer = BufferUtils.createFloatBuffer(growCapacity(sodiumLightDataBuffer.capacity(), requiredFloats));
    }

    /**
     * Grows by half, at least 16 at a time, until the requirement is met. If the next step
     * overflows, it returns exactly the requirement. For example, 256 with 300 required gives 384.
     */
    private static int growCapacity(int current, int required) {
        int capacity = Math.max(16, current);
        while (capacity < required) {
            int grown = capacity + Math.max(16, capacity >>> 1);
            if (grown <= capacity || grown < 0) {
                return required;
            }
            capacity = grown;
        }
        return capacity;
    }

    /**
     * Lazy creation. A newly created object must be attached again, so the attached flag resets.
     */
    private static void ensureSodiumLightDataTexture() {
        if (sodiumLightDataBufferId == 0) {
            sodiumLightDataBufferId = GL15.glGenBuffers();
            sodiumLightDataTextureAttached = false;
        }
        if (sodiumLightDataTextureId == 0) {
            sodiumLightDataTextureId = GL11.glGenTextures();
            sodiumLightDataTextureAttached = false;
        }
    }

    /**
     * Re-specifies the buffer's data store with the whole atlas. It attaches the texture to the
     * buffer once as RGBA32F on the atlas unit, then restores the previously active unit, leaving
     * the atlas texture bound on its own unit.
     */
    private static void uploadSodiumAtlasBuffer() {
        ensureSodiumLightDataTexture();
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, sodiumLightDataBufferId);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, sodiumLightDataBuffer, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
        if (sodiumLightDataTextureAttached) {
            return;
        }

        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(SODIUM_LIGHT_DATA_TEXTURE_UNIT);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, sodiumLightDataTextureId);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, sodiumLightDataBufferId);
        GL13.glActiveTexture(previousActiveTexture);
        sodiumLightDataTextureAttached = true;
    }

    /**
     * Copies the atlas into a direct native-order byte buffer, padded to at least one texel, and
     * creates a new GpuBuffer from it. The previous buffer is retired rather than closed.
     */
    private static void uploadSodiumAtlasGpuBuffer() {
        if (!ShineRenderBackend.isVulkan() || RenderSystem.tryGetDevice() == null) {
            return;
        }
        // duplicate shares the data but has its own position, so reading here leaves the shared
        // buffer's position and limit untouched.
        FloatBuffer source = sodiumLightDataBuffer.duplicate();
        int floatCount = Math.max(4, source.remaining());
        ByteBuffer bytes = ByteBuffer.allocateDirect(floatCount * Float.BYTES).order(ByteOrder.nativeOrder());
        while (source.hasRemaining()) {
            bytes.putFloat(source.get());
        }
        while (bytes.position() < floatCount * Float.BYTES) {
            bytes.putFloat(0.0F);
        }
        bytes.flip();
        GpuBuffer replacement = RenderSystem.getDevice().createBuffer(
                () -> "Shine Sodium colored-light atlas",
                264,
                bytes);
        GpuBuffer old = sodiumLightDataGpuBuffer;
        sodiumLightDataGpuBuffer = replacement;
        if (old != null && !old.isClosed()) {
            // Closed in endVulkanFrame rather than immediately.
            SODIUM_RETIRED_GPU_BUFFERS.add(old);
        }
    }

    /**
     * Binds the atlas on its unit and points the sampler uniform at it, once per program per pass.
     * It does nothing until uploadSodiumAtlasBuffer has attached the texture.
     */
    private static void bindSodiumAtlasTexture(int programId, UniformLocations uniforms) {
        if (!sodiumLightDataTextureAttached || sodiumLightDataTextureId == 0 || uniforms.lightData < 0) {
            return;
        }
        if (sodiumAtlasBoundForCurrentPass && sodiumAtlasBoundProgramId == programId) {
            return;
        }
        // The active unit is saved and restored so binding does not disturb texture state set up
        // by the caller.
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(SODIUM_LIGHT_DATA_TEXTURE_UNIT);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, sodiumLightDataTextureId);
        GL20.glUniform1i(uniforms.lightData, SODIUM_LIGHT_DATA_TEXTURE_UNIT_INDEX);
        GL13.glActiveTexture(previousActiveTexture);
        sodiumAtlasBoundForCurrentPass = true;
        sodiumAtlasBoundProgramId = programId;
    }

    /**
     * Dynamic lights come first, tested against the region box with the same radius + 1 margin.
     * Then all static lights of the indexed region follow, capped at MAX_TRACKED_LIGHTS. The index
     * is whatever ensureSodiumAtlas last built; this method does not rebuild it.
     */
    private static void collectSodiumRegionLights(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        SODIUM_REGION_LIGHTS.clear();
        for (ActiveLight light : DYNAMIC_HELD_LIGHTS) {
            if (light.intersectsBounds(minX, minY, minZ, maxX, maxY, maxZ)) {
                SODIUM_REGION_LIGHTS.add(light);
            }
        }
        int widthBlocks = Math.max(1, (int) Math.round(maxX - minX));
        int heightBlocks = Math.max(1, (int) Math.round(maxY - minY));
        int lengthBlocks = Math.max(1, (int) Math.round(maxZ - minZ));
        long key = sodiumRegionKey(
                regionIndex(minX, widthBlocks),
                regionIndex(minY, heightBlocks),
                regionIndex(minZ, lengthBlocks));
        SodiumRegionLightSet indexedRegion = SODIUM_REGION_LIGHT_INDEX.get(key);
        if (indexedRegion == null) {
            return;
        }
        for (ActiveLight light : indexedRegion.lights) {
            SODIUM_REGION_LIGHTS.add(light);
            if (SODIUM_REGION_LIGHTS.size() >= MAX_TRACKED_LIGHTS) {
                return;
            }
        }
    }

    /**
     * Takes the nearest-ranked active lights while slots remain after the dynamic ones.
     */
    private static void copyActiveLightsForUpload() {
        for (int i = 0; i < ACTIVE_LIGHTS.size() && UPLOAD_LIGHTS.size() < MAX_SHADER_LIGHTS; i++) {
            UPLOAD_LIGHTS.add(ACTIVE_LIGHTS.get(i));
        }
    }

    private static void appendDynamicHeldLightsForUpload() {
        for (int i = 0; i < DYNAMIC_HELD_LIGHTS.size() && UPLOAD_LIGHTS.size() < MAX_SHADER_LIGHTS; i++) {
            UPLOAD_LIGHTS.add(DYNAMIC_HELD_LIGHTS.get(i));
        }
    }

    /**
     * Priority: the frustum set for the terrain pass, then the render context's cull frustum, then
     * the camera's captured frustum. Returns null when none is available.
     */
    private static Frustum currentFrustum(LevelTerrainRenderContext context) {
        if (currentTerrainFrustum != null) {
            return currentTerrainFrustum;
        }
        if (context != null && context.levelState().cameraRenderState != null) {
            return context.levelState().cameraRenderState.cullFrustum;
        }
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null
                ? null
                : minecraft.gameRenderer.mainCamera().getCapturedFrustum();
    }

    /**
     * Snapshots the camera, radius, config and block map into a new ScanJob with candidate
     * sections sorted near to far, replacing any running job. It resets all scan triggers and
     * throttles the next chunk-load rescan to 20 ticks later.
     */
    private static void startScan(
            Minecraft minecraft,
            ClientLevel level,
            Vec3 camera,
            BlockPos cameraBlock,
            ColoredLightConfig config,
            long gameTime
    ) {
        int renderDistanceBlocks = effectiveRenderDistanceBlocks(minecraft);
        int radius = config.effectiveScanRadius(renderDistanceBlocks);
        // Built once per scan, so config edits during a scan do not reach it; onConfigChanged
        // drops the job instead.
        Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock = buildActiveBlockLightMap(config);
        scanJob = new ScanJob(
                level,
                camera,
                cameraBlock.immutable(),
                config,
                radius,
                gameTime,
                collectCandidateSections(level, camera, cameraBlock, radius, blockLightsByBlock),
                blockLightsByBlock
        );
        lastScanGameTime = gameTime;
        lastScanCameraBlock = cameraBlock.immutable();
        dirty = false;
        chunkLoadDirty = false;
        nextChunkLoadRescanGameTime = gameTime + CHUNK_LOAD_RESCAN_INTERVAL_TICKS;
        rescanQueued = false;
    }

    /**
     * Advances the job within one frame's budget. Returns true when every candidate section is
     * done, or when the found cap makes later sections unable to contribute. Returns false when
     * the budget runs out, leaving the section index and in-section cursor for the next frame.
     */
    private static boolean processScanBudget(ClientLevel level, ScanJob job) {
        long deadline = System.nanoTime() + MAX_SCAN_NANOS_PER_FRAME;
        int visited = 0;
        ClientChunkCache chunkSource = level.getChunkSource();
        while (job.sectionIndex < job.sections.size()) {
            SectionCandidate candidate = job.sections.get(job.sectionIndex);
            // Sections are sorted by nearest-point distance. Once the cap is full and this section
            // is farther than the farthest kept light, no block here or later can displace a kept
            // one.
            if (job.found.size() >= MAX_SCAN_FOUND_LIGHTS && candidate.distanceSqr > job.farthestFoundDistanceSqr) {
                return true;
            }
            // Chunks unloaded since collection are skipped without loading.
            LevelChunk chunk = chunkSource.getChunk(candidate.chunkX, candidate.chunkZ, ChunkStatus.FULL, false);
            if (chunk == null) {
                job.sectionScanActive = false;
                job.sectionIndex++;
                continue;
            }

            LevelChunkSection[] sections = chunk.getSections();
            if (candidate.sectionIndex < 0 || candidate.sectionIndex >= sections.length) {
                job.sectionScanActive = false;
                job.sectionIndex++;
                continue;
            }
            // Runs only when entering a section, not when resuming one mid-way.
            if (!job.sectionScanActive) {
                beginSectionScan(job, chunk, candidate.sectionIndex);
            }
            LevelChunkSection section = sections[candidate.sectionIndex];
            // A null section ends its scan state before moving on.
            if (section == null) {
                job.sectionScanActive = false;
                job.sectionIndex++;
                continue;
            }

            // Positions already spent this frame reduce the section's share of the budget.
            visited += scanSectionBudget(job, section, MAX_SCAN_POSITIONS_PER_FRAME - visited, deadline);
            // The section is still open only when the budget or deadline stopped it mid-way.
            if (job.sectionScanActive) {
                return false;
            }
            job.sectionIndex++;

            if (visited >= MAX_SCAN_POSITIONS_PER_FRAME || System.nanoTime() >= deadline) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists sections within the scan radius, skipping empty sections and sections whose palette
     * cannot hold a mapped block. They are sorted by nearest-point distance so near lights are
     * found first.
     */
    private static List<SectionCandidate> collectCandidateSections(
            ClientLevel level,
            Vec3 camera,
            BlockPos cameraBlock,
            int radius,
            Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock
    ) {
        ClientChunkCache chunkSource = level.getChunkSource();
        int cameraChunkX = cameraBlock.getX() >> 4;
        int cameraChunkZ = cameraBlock.getZ() >> 4;
        // Square chunk window around the camera. A radius of 40 gives ceil(2.5) = 3, so a 7×7
        // window.
        int chunkRadius = Math.max(1, (int) Math.ceil(radius / 16.0D));
        int radiusSqr = radius * radius;
        List<SectionCandidate> sections = new ArrayList<>();

        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                int chunkX = cameraChunkX + dx;
                int chunkZ = cameraChunkZ + dz;
                LevelChunk chunk = chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }

                // The whole column is tested first, so distant chunks skip the per-section work.
                double chunkDistanceSqr = minDistanceToAabbSqr(
                        camera.x,
                        camera.y,
                        camera.z,
                        chunkX << 4,
                        level.getMinY(),
                        chunkZ << 4,
                        (chunkX << 4) + 16,
                        level.getMinY() + level.getHeight(),
                        (chunkZ << 4) + 16
                );
                if (chunkDistanceSqr > radiusSqr) {
                    continue;
                }

                LevelChunkSection[] chunkSections = chunk.getSections();
                for (int sectionIndex = 0; sectionIndex < chunkSections.length; sectionIndex++) {
                    LevelChunkSection section = chunkSections[sectionIndex];
                    // maybeHas is a cheap palette check, so sections without any mapped block are
                    // never scanned block by block.
                    if (section == null
                            || section.hasOnlyAir()
                            || !section.maybeHas(state -> blockLightsByBlock.containsKey(state.getBlock()))) {
                        continue;
                    }

                    double distanceSqr = sectionDistanceToCameraSqr(camera, chunk, sectionIndex);
                    if (distanceSqr <= radiusSqr) {
                        sections.add(new SectionCandidate(chunkX, chunkZ, sectionIndex, distanceSqr));
                    }
                }
            }
        }

        sections.sort(Comparator.comparingDouble(SectionCandidate::distanceSqr));
        return sections;
    }

    /**
     * Distance from the camera to the 16-block section cube; 0 when the camera is inside it.
     */
    private static double sectionDistanceToCameraSqr(Vec3 camera, LevelChunk chunk, int sectionIndex) {
        ChunkPos chunkPos = chunk.getPos();
        int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
        return minDistanceToAabbSqr(
                camera.x,
                camera.y,
                camera.z,
                chunkPos.getMinBlockX(),
                sectionY << 4,
                chunkPos.getMinBlockZ(),
                chunkPos.getMinBlockX() + 16,
                (sectionY << 4) + 16,
                chunkPos.getMinBlockZ() + 16
        );
    }

    /**
     * Limits the scan to the part of the section overlapping the radius box, in local 0..15
     * coordinates. For camera x = 100.3, radius 40 and section base 128, X runs from floor(60.3) -
     * 128, clamped to 0, up to floor(140.3) - 128 = 12.
     */
    private static void beginSectionScan(ScanJob job, LevelChunk chunk, int sectionIndex) {
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
        int baseZ = chunkPos.getMinBlockZ();
        int minX = clampLocal((int) Math.floor(job.camera.x - job.radius) - baseX);
        int maxX = clampLocal((int) Math.floor(job.camera.x + job.radius) - baseX);
        int minY = clampLocal((int) Math.floor(job.camera.y - job.radius) - baseY);
        int maxY = clampLocal((int) Math.floor(job.camera.y + job.radius) - baseY);
        int minZ = clampLocal((int) Math.floor(job.camera.z - job.radius) - baseZ);
        int maxZ = clampLocal((int) Math.floor(job.camera.z + job.radius) - baseZ);
        job.sectionScanActive = true;
        job.activeSectionIndex = sectionIndex;
        job.activeBaseX = baseX;
        job.activeBaseY = baseY;
        job.activeBaseZ = baseZ;
        job.activeMinX = minX;
        job.activeMaxX = maxX;
        job.activeMinY = minY;
        job.activeMaxY = maxY;
        job.activeMinZ = minZ;
        job.activeMaxZ = maxZ;
        job.activeX = minX;
        job.activeY = minY;
        job.activeZ = minZ;
    }

    /**
     * Resumable Y, Z, X loop driven by the job's cursor fields. The deadline is checked only every
     * 64 positions to limit nanoTime calls. Every visited position counts against the budget, even
     * one outside the sphere.
     */
    private static int scanSectionBudget(ScanJob job, LevelChunkSection section, int remainingBudget, long deadline) {
        int checked = 0;
        for (; job.activeY <= job.activeMaxY; job.activeY++) {
            for (; job.activeZ <= job.activeMaxZ; job.activeZ++) {
                while (job.activeX <= job.activeMaxX) {
                    // At checked = 0 the deadline is tested at once, so a frame already past its
                    // deadline scans nothing more.
                    if (checked >= remainingBudget || ((checked & 63) == 0 && System.nanoTime() >= deadline)) {
                        return checked;
                    }
                    int x = job.activeX;
                    int y = job.activeY;
                    int z = job.activeZ;
                    // The cursor advances before any early continue, so a resumed scan never
                    // revisits a position.
                    job.activeX++;
                    checked++;

                    int worldX = job.activeBaseX + x;
                    int worldY = job.activeBaseY + y;
                    int worldZ = job.activeBaseZ + z;
                    // Positions in the box corners outside the sphere are skipped.
                    if (distanceToBlockCenterSqr(job.camera, worldX, worldY, worldZ) > job.radiusSqr) {
                        continue;
                    }

                    BlockState state = section.getBlockState(x, y, z);
                    ColoredLightConfig.BlockLight blockLight = job.blockLightsByBlock.get(state.getBlock());
                    if (blockLight == null) {
                        continue;
                    }
                    job.cursor.set(worldX, worldY, worldZ);
                    // With interop active, each hit is re-resolved through the dimension and biome
                    // rules, and the placeholder map entry is replaced by the configured light for
                    // the exact state.
                    if (job.hasInterop) {
                        blockLight = resolveBlockLight(job.level, job.cursor, state, job.config.lightForState(state));
                    }
                    if (blockLight == null) {
                        continue;
                    }
                    addScanLight(job, createActiveLight(job.cursor, blockLight, state.getBlock()));
                }
                // X resets at the end of each row and Z at the end of each layer, so a resumed
                // scan continues in the right row.
                job.activeX = job.activeMinX;
            }
            job.activeZ = job.activeMinZ;
        }
        // Reached only after the last row, which marks the section finished.
        job.sectionScanActive = false;
        return checked;
    }

    private static int clampLocal(int value) {
        return Math.max(0, Math.min(15, value));
    }

    /**
     * Falls back to 512 blocks without options and never returns less than 8.
     */
    private static int effectiveRenderDistanceBlocks(Minecraft minecraft) {
        if (minecraft == null || minecraft.options == null) {
            return 512;
        }
        return Math.max(8, minecraft.options.getEffectiveRenderDistance() * 16);
    }

    /**
     * Maps blocks to lights that are enabled, with intensity above 0 and radius at least 1;
     * unknown ids are skipped. Wall torches inherit their standing torch's light unless configured
     * themselves. Interop candidate blocks get a placeholder white light so the scan visits them.
     */
    private static Map<Block, ColoredLightConfig.BlockLight> buildActiveBlockLightMap(ColoredLightConfig config) {
        Map<Block, ColoredLightConfig.BlockLight> out = new HashMap<>();
        for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : config.blockLights.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            ColoredLightConfig.BlockLight blockLight = entry.getValue();
            if (!(blockLight.enabled && blockLight.intensity > 0.0D && blockLight.radius >= 1.0D)) {
                continue;
            }
            Block block = blockById(entry.getKey());
            if (block != null) {
                out.put(block, blockLight);
            }
        }
        // Fallbacks run after the configured entries, so an explicit wall-torch entry wins.
        addFallbackBlockLight(out, "minecraft:wall_torch", "minecraft:torch");
        addFallbackBlockLight(out, "minecraft:soul_wall_torch", "minecraft:soul_torch");
        addFallbackBlockLight(out, "minecraft:redstone_wall_torch", "minecraft:redstone_torch");
        if (ShineInteropManager.hasColoredLightContributions()) {
            for (Block block : ShineInteropManager.coloredLightCandidateBlocks()) {
                // putIfAbsent keeps configured lights for blocks that are also interop candidates.
                out.putIfAbsent(block, interopBlockLight(new ShineColoredLight(0xFFFFFF, 1.0F, 0.001F)));
            }
        }
        return out;
    }

    /**
     * Applies interop rules to a configured light. Returns null when colored lighting is
     * disallowed or the content is excluded or claimed; otherwise merges in any external colored
     * light. With a level, the checks include dimension and biome; without one, the context-only
     * variants are used.
     */
    private static ColoredLightConfig.BlockLight resolveBlockLight(
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            ColoredLightConfig.BlockLight configured
    ) {
        if (state == null) {
            return null;
        }
        ShineContext context = ShineContentContexts.blockAndFluid(state);
        String dimension = level == null ? "" : level.dimension().identifier().toString();
        String biome = level == null || pos == null
                ? ""
                : level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
        // Any non-empty dimension or biome selects the world-aware overloads.
        boolean worldContext = !dimension.isEmpty() || !biome.isEmpty();
        if (worldContext
                ? !ShineInteropManager.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING, dimension, biome, context)
                : !ShineInteropManager.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING, context)) {
            return null;
        }
        ShineContentDecision decision = worldContext
                ? ShineInteropManager.contentDecision(ShineFeatures.COLORED_LIGHTING, dimension, biome, context)
                : ShineInteropManager.contentDecision(ShineFeatures.COLORED_LIGHTING, context);
        if (decision == ShineContentDecision.EXCLUDE || decision == ShineContentDecision.CLAIMED) {
            return null;
        }
        ShineColoredLight external = worldContext
                ? ShineInteropManager.combinedColoredLight(dimension, biome, context)
                : ShineInteropManager.combinedColoredLight(context);
        return mergeColoredLight(configured, external);
    }

    /**
     * Intensity-weighted color blend. Red 0xFF0000 at intensity 1 merged with blue 0x0000FF at
     * intensity 3 gives 0x4000BF (255/4 rounds to 64, 765/4 rounds to 191); the radius takes the
     * larger value and the intensity 1 + 3 = 4, capped at 4.
     */
    private static ColoredLightConfig.BlockLight mergeColoredLight(
            ColoredLightConfig.BlockLight configured,
            ShineColoredLight external
    ) {
        if (configured == null) {
            return external == null ? null : interopBlockLight(external);
        }
        if (external == null) {
            return configured;
        }
        ColoredLightConfig.BlockLight merged = configured.copy();
        // Weights have a small floor so two zero intensities cannot divide by zero.
        double configuredWeight = Math.max(0.0001D, configured.intensity);
        double externalWeight = Math.max(0.0001D, external.intensity());
        double totalWeight = configuredWeight + externalWeight;
        int cr = (configured.color >>> 16) & 0xFF;
        int cg = (configured.color >>> 8) & 0xFF;
        int cb = configured.color & 0xFF;
        int er = (external.color() >>> 16) & 0xFF;
        int eg = (external.color() >>> 8) & 0xFF;
        int eb = external.color() & 0xFF;
        merged.color = ((int) Math.round((cr * configuredWeight + er * externalWeight) / totalWeight) << 16)
                | ((int) Math.round((cg * configuredWeight + eg * externalWeight) / totalWeight) << 8)
                | (int) Math.round((cb * configuredWeight + eb * externalWeight) / totalWeight);
        merged.radius = Math.max(configured.radius, external.radius());
        merged.intensity = Math.min(4.0D, configured.intensity + external.intensity());
        return merged.sanitized();
    }

    /**
     * Interop lights never flash; only color, radius and intensity carry over.
     */
    private static ColoredLightConfig.BlockLight interopBlockLight(ShineColoredLight light) {
        ColoredLightConfig.BlockLight converted = new ColoredLightConfig.BlockLight();
        converted.enabled = true;
        converted.color = light.color();
        converted.radius = light.radius();
        converted.intensity = light.intensity();
        converted.flashingEnabled = false;
        return converted.sanitized();
    }

    /**
     * Copies the standing variant's light to the wall variant when the wall variant has none and
     * both ids are registered.
     */
    private static void addFallbackBlockLight(
            Map<Block, ColoredLightConfig.BlockLight> out,
            String targetId,
            String fallbackId
    ) {
        Block target = blockById(targetId);
        Block fallback = blockById(fallbackId);
        if (target == null || fallback == null || out.containsKey(target)) {
            return;
        }
        ColoredLightConfig.BlockLight fallbackLight = out.get(fallback);
        if (fallbackLight != null) {
            out.put(target, fallbackLight);
        }
    }

    /**
     * Returns null for malformed or unregistered ids; parse failures are swallowed.
     */
    private static Block blockById(String id) {
        try {
            Identifier identifier = Identifier.parse(id);
            return BuiltInRegistries.BLOCK.containsKey(identifier) ? BuiltInRegistries.BLOCK.getValue(identifier) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Distance to the block center, so a block counts as inside the radius when its center does.
     */
    private static double distanceToBlockCenterSqr(Vec3 camera, int x, int y, int z) {
        double dx = x + 0.5D - camera.x;
        double dy = y + 0.5D - camera.y;
        double dz = z + 0.5D - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Squared distance from a point to a box, 0 inside. The point (0,0,0) and the box 3..5 × 0..1
     * × 4..6 give 9 + 0 + 16 = 25.
     */
    private static double minDistanceToAabbSqr(
            double x,
            double y,
            double z,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        double dx = axisDistanceToRange(x, minX, maxX);
        double dy = axisDistanceToRange(y, minY, maxY);
        double dz = axisDistanceToRange(z, minZ, maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double axisDistanceToRange(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }

    /**
     * Merges a completed scan with the previous list. Found lights win. Previous lights that are
     * in range but not found survive up to MISSING_SCAN_RETENTION scans, and out-of-range ones are
     * dropped. For example, a light missed in scans 1 and 2 stays, and a third miss removes it.
     */
    private static void publishStableLights(ScanJob job, Vec3 camera) {
        Set<String> foundKeys = new HashSet<>();
        Map<String, ActiveLight> combined = new LinkedHashMap<>();
        for (ActiveLight light : job.found) {
            foundKeys.add(light.blockKey());
            combined.put(light.blockKey(), light);
        }
        for (ActiveLight light : job.found) {
            MISSING_SCAN_COUNTS.remove(light.blockKey());
        }
        double radiusSqr = job.radiusSqr;
        for (ActiveLight light : ACTIVE_LIGHTS) {
            String key = light.blockKey();
            // The range test uses the current camera with the job's radius, so lights the camera
            // has left behind are dropped without waiting.
            if (foundKeys.contains(key) || camera.distanceToSqr(light.x, light.y, light.z) > radiusSqr) {
                MISSING_SCAN_COUNTS.remove(key);
                continue;
            }
            int missed = MISSING_SCAN_COUNTS.getOrDefault(key, 0) + 1;
            if (missed <= MISSING_SCAN_RETENTION) {
                MISSING_SCAN_COUNTS.put(key, missed);
                combined.put(key, light);
            } else {
                MISSING_SCAN_COUNTS.remove(key);
            }
        }
        // A new list is passed, so publishLights sorts it in place and then copies it into
        // ACTIVE_LIGHTS.
        publishLights(new ArrayList<>(combined.values()), camera);
        syncStaticBlockEmissions(lastLevel);
    }

    /**
     * Partial results come first in the merged map; previous lights fill in for ones not yet
     * re-found. Miss counts are not touched until the scan completes.
     */
    private static void publishPartialLights(ScanJob job, Vec3 camera) {
        Map<String, ActiveLight> combined = new LinkedHashMap<>();
        for (ActiveLight light : job.found) {
            combined.put(light.blockKey(), light);
        }
        for (ActiveLight light : ACTIVE_LIGHTS) {
            combined.putIfAbsent(light.blockKey(), light);
        }
        publishLights(new ArrayList<>(combined.values()), camera);
        job.foundChangedSincePublish = false;
        job.lastPublishedFoundSize = job.found.size();
    }

    /**
     * Ranks lights by squared camera distance, with the bias for lights already active, keeps the
     * nearest MAX_TRACKED_LIGHTS, and marks the Sodium index and atlas dirty.
     */
    private static void publishLights(List<ActiveLight> lights, Vec3 camera) {
        // ACTIVE_LIGHTS is cleared below, so it has to be sorted as a copy to keep its contents.
        List<ActiveLight> sortedLights = lights == ACTIVE_LIGHTS ? new ArrayList<>(lights) : lights;
        Set<String> previousActive = new HashSet<>();
        for (ActiveLight light : ACTIVE_LIGHTS) {
            previousActive.add(light.blockKey());
        }
        sortedLights.sort(Comparator.comparingDouble(light -> {
            double distanceSqr = camera.distanceToSqr(light.x, light.y, light.z);
            return previousActive.contains(light.blockKey())
                    ? distanceSqr * ACTIVE_LIGHT_DISTANCE_BIAS
                    : distanceSqr;
        }));
        ACTIVE_LIGHTS.clear();
        for (int i = 0; i < Math.min(sortedLights.size(), MAX_TRACKED_LIGHTS); i++) {
            ACTIVE_LIGHTS.add(sortedLights.get(i));
        }
        // Recomputed on each publish, so the animated-emission resync stops once no animated
        // emitter remains.
        hasAnimatedStaticClientEmission = ACTIVE_LIGHTS.stream()
                .anyMatch(light -> light.clientEmission > 0 && light.animationMode > 0);
        sodiumLitRegionCacheDirty = true;
        sodiumAtlasDirty = true;
    }

    /**
     * Replaces by block position, keeping the list free of duplicates for one block.
     */
    private static void addOrReplaceLight(List<ActiveLight> lights, ActiveLight replacement) {
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).sameBlock(replacement)) {
                lights.set(i, replacement);
                return;
            }
        }
        lights.add(replacement);
    }

    /**
     * Bounded nearest-N collection. Below the cap every light is added; at the cap a light is
     * accepted only when strictly closer than the farthest kept one, which it replaces, and the
     * farthest is then recomputed.
     */
    private static void addScanLight(ScanJob job, ActiveLight replacement) {
        double replacementDistanceSqr = scanLightDistanceSqr(job, replacement);
        if (job.found.size() < MAX_SCAN_FOUND_LIGHTS) {
            job.found.add(replacement);
            if (job.farthestFoundIndex < 0 || replacementDistanceSqr > job.farthestFoundDistanceSqr) {
                job.farthestFoundIndex = job.found.size() - 1;
                job.farthestFoundDistanceSqr = replacementDistanceSqr;
            }
            job.foundChangedSincePublish = true;
            return;
        }
        if (!(job.farthestFoundIndex >= 0 && replacementDistanceSqr < job.farthestFoundDistanceSqr)) {
            return;
        }
        job.found.set(job.farthestFoundIndex, replacement);
        recomputeFarthestScanLight(job);
        job.foundChangedSincePublish = true;
    }

    /**
     * Linear rescan over up to MAX_SCAN_FOUND_LIGHTS entries, done once per replacement.
     */
    private static void recomputeFarthestScanLight(ScanJob job) {
        int farthestIndex = -1;
        double farthestDistanceSqr = 0.0D;
        for (int i = 0; i < job.found.size(); i++) {
            double distanceSqr = scanLightDistanceSqr(job, job.found.get(i));
            if (farthestIndex < 0 || distanceSqr > farthestDistanceSqr) {
                farthestIndex = i;
                farthestDistanceSqr = distanceSqr;
            }
        }
        job.farthestFoundIndex = farthestIndex;
        job.farthestFoundDistanceSqr = farthestDistanceSqr;
    }

    private static double scanLightDistanceSqr(ScanJob job, ActiveLight light) {
        return job.camera.distanceToSqr(light.x, light.y, light.z);
    }

    /**
     * Builds a block light centered at the block's middle. An animated light on a block that
     * already emits vanilla light gets that vanilla maximum as its client emission, flagged to
     * override vanilla emission. Other blocks get an automatic emission from the radius, which is
     * 0 for blocks that emit on their own.
     */
    private static ActiveLight createActiveLight(BlockPos pos, ColoredLightConfig.BlockLight blockLight, Block block) {
        float[] rgb = unpackRgb(blockLight.color);
        float radius = (float) blockLight.radius;
        int animationMode = blockLight.animationMode();
        int vanillaEmission = block == null ? 0 : maxVanillaEmission(block);
        boolean overrideVanillaEmission = animationMode > 0 && vanillaEmission > 0;
        int clientEmission = overrideVanillaEmission ? vanillaEmission : automaticClientEmission(block, blockLight.radius);
        return new ActiveLight(
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D,
                radius,
                rgb[0],
                rgb[1],
                rgb[2],
                (float) blockLight.intensity,
                0.0F,
                animationMode,
                (float) blockLight.onDurationSeconds,
                (float) blockLight.offDurationSeconds,
                (float) blockLight.fadeDurationSeconds,
                overrideVanillaEmission,
                clientEmission,
                ActiveLight.createInfluenceAabb(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, radius),
                pos.getX() + "," + pos.getY() + "," + pos.getZ()
        );
    }

    /**
     * Radius rounded up and clamped to 1..15: a radius of 6.2 gives 7. Returns 0 for blocks that
     * already emit vanilla light.
     */
    private static int automaticClientEmission(Block block, double radius) {
        if (block == null || maxVanillaEmission(block) > 0) {
            return 0;
        }
        return Math.max(1, Math.min(15, (int) Math.ceil(radius)));
    }

    /**
     * Rebuilds the full static emission list from ACTIVE_LIGHTS, scaled by each light's current
     * animation. Zero emissions are dropped unless they override vanilla emission, so an
     * overriding light in its off phase still reports 0.
     */
    private static void syncStaticBlockEmissions(ClientLevel level) {
        if (level == null) {
            return;
        }

        STATIC_BLOCK_EMISSIONS.clear();
        double timeSeconds = animationTimeSeconds();
        for (ActiveLight light : ACTIVE_LIGHTS) {
            if (light.clientEmission <= 0) {
                continue;
            }
            // Example: a client emission of 12 halfway through a fade (scale 0.5) becomes 6.
            int emission = (int) Math.round(light.clientEmission * animationScale(light, timeSeconds));
            if (emission <= 0 && !light.overrideVanillaEmission) {
                continue;
            }
            STATIC_BLOCK_EMISSIONS.add(new DynamicHeldLightManager.Source(
                    BlockPos.asLong(light.blockX, light.blockY, light.blockZ),
                    emission,
                    light.overrideVanillaEmission
            ));
        }
        DynamicHeldLightManager.updateStatic(level, STATIC_BLOCK_EMISSIONS);
    }

    /**
     * Resyncs at most once per 50 ms step, and only while some active light animates its emission.
     */
    private static void updateAnimatedStaticBlockEmissions(ClientLevel level) {
        if (!hasAnimatedStaticClientEmission || level == null) {
            return;
        }
        long step = (System.nanoTime() - ANIMATION_TIME_ORIGIN_NANOS) / ANIMATED_EMISSION_STEP_NANOS;
        if (step == lastAnimatedEmissionStep) {
            return;
        }
        lastAnimatedEmissionStep = step;
        syncStaticBlockEmissions(level);
    }

    /**
     * Rebuilds the dynamic lights in order: interop samples, the local player's hands, then nearby
     * players. DynamicHeldLightManager is updated on every path, so disabling the feature also
     * clears its emissions.
     */
    private static void updateDynamicHeldLights(Minecraft minecraft, ClientLevel level, ColoredLightConfig config, Vec3 camera) {
        DYNAMIC_HELD_LIGHTS.clear();
        DYNAMIC_HELD_EMISSIONS.clear();
        if (!config.enabled) {
            DynamicHeldLightManager.update(level, DYNAMIC_HELD_EMISSIONS, false);
            return;
        }

        addExternalDynamicLights(level, config);

        if (!config.dynamicHeldLightsEnabled || (!config.dynamicHeldLightsMainHand && !config.dynamicHeldLightsOffhand)) {
            DynamicHeldLightManager.update(level, DYNAMIC_HELD_EMISSIONS, false);
            return;
        }

        if (minecraft.player != null) {
            // The local light sits 0.2 blocks below the camera; other players use their eye
            // position with the same offset.
            Vec3 source = camera.add(0.0D, -0.20D, 0.0D);
            if (config.dynamicHeldLightsMainHand) {
                addHeldStackLight("held:local:main", minecraft.player.getMainHandItem(), source, config, minecraft.player, level);
            }
            if (config.dynamicHeldLightsOffhand) {
                addHeldStackLight("held:local:offhand", minecraft.player.getOffhandItem(), source, config, minecraft.player, level);
            }
        }

        if (config.dynamicHeldLightsOtherPlayers) {
            DYNAMIC_OTHER_PLAYERS.clear();
            // Range clamped to 16..128 blocks.
            double range = ColoredLightConfig.clampDouble(config.dynamicHeldLightsOtherPlayersRange, 16.0D, 128.0D);
            double rangeSqr = range * range;
            for (AbstractClientPlayer player : level.players()) {
                if (player == minecraft.player) {
                    continue;
                }
                if (player.getEyePosition().distanceToSqr(camera) <= rangeSqr) {
                    DYNAMIC_OTHER_PLAYERS.add(player);
                }
            }
            // Sorted nearest first, so the cap keeps the closest players' lights.
            DYNAMIC_OTHER_PLAYERS.sort(Comparator.comparingDouble(player -> player.getEyePosition().distanceToSqr(camera)));

            int addedLights = 0;
            for (AbstractClientPlayer player : DYNAMIC_OTHER_PLAYERS) {
                // The cap counts added lights, not players.
                if (addedLights >= MAX_OTHER_PLAYER_DYNAMIC_LIGHTS) {
                    break;
                }
                Vec3 source = player.getEyePosition().add(0.0D, -0.20D, 0.0D);
                String playerKey = "held:player:" + player.getId();
                if (config.dynamicHeldLightsMainHand) {
                    boolean added = addHeldStackLight(playerKey + ":main", player.getMainHandItem(), source, config, player, level);
                    if (added) {
                        addedLights++;
                    }
                }
                if (addedLights < MAX_OTHER_PLAYER_DYNAMIC_LIGHTS && config.dynamicHeldLightsOffhand) {
                    boolean added = addHeldStackLight(playerKey + ":offhand", player.getOffhandItem(), source, config, player, level);
                    if (added) {
                        addedLights++;
                    }
                }
            }
        }

        DynamicHeldLightManager.update(level, DYNAMIC_HELD_EMISSIONS, config.dynamicHeldLightsClientBlockLight);
    }

    /**
     * Converts interop dynamic samples into lights after the same feature and content checks,
     * using the light's own position for the biome. The index grows only on accepted samples, so
     * the cap counts accepted lights and the key suffix gives the accepted order.
     */
    private static void addExternalDynamicLights(ClientLevel level, ColoredLightConfig config) {
        if (level == null || config == null || !config.enabled) {
            return;
        }

        int index = 0;
        for (ShineDynamicLightSample sample : ShineInteropManager.dynamicLights()) {
            if (index >= MAX_EXTERNAL_DYNAMIC_LIGHTS) {
                break;
            }
            if (sample == null || sample.light() == null) {
                continue;
            }

            ShineDynamicLight external = sample.light();
            ShineColoredLight light = external.light();
            if (light.radius() < 1.0D || light.intensity() <= 0.0D) {
                continue;
            }

            BlockPos blockPos = BlockPos.containing(external.x(), external.y(), external.z());
            String dimension = level.dimension().identifier().toString();
            String biome = level.getBiome(blockPos)
                    .unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("");
            if (!ShineInteropManager.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING, dimension, biome, ShineContext.EMPTY)) {
                continue;
            }
            ShineContentDecision decision = ShineInteropManager.contentDecision(
                    ShineFeatures.COLORED_LIGHTING, dimension, biome, ShineContext.EMPTY);
            if (decision == ShineContentDecision.EXCLUDE || decision == ShineContentDecision.CLAIMED) {
                continue;
            }

            float[] rgb = unpackRgb(light.color());
            // Radius is capped at 64 and intensity at 4; animation is off.
            float radius = (float) Math.min(64.0D, light.radius());
            float intensity = (float) Math.min(4.0D, light.intensity());
            DYNAMIC_HELD_LIGHTS.add(new ActiveLight(
                    blockPos.getX(),
                    blockPos.getY(),
                    blockPos.getZ(),
                    external.x(),
                    external.y(),
                    external.z(),
                    radius,
                    rgb[0],
                    rgb[1],
                    rgb[2],
                    intensity,
                    0.0F,
                    0,
                    1.0F,
                    1.0F,
                    0.5F,
                    false,
                    0,
                    ActiveLight.createInfluenceAabb(external.x(), external.y(), external.z(), radius),
                    "interop:" + sample.ownerId() + ":" + sample.providerId() + ":" + index
            ));
            index++;
        }
    }

    /**
     * Decides whether a held stack produces a shader light, a client emission, or both. Returns
     * false when the item is empty, disallowed, disabled by its override, or yields no usable
     * light; otherwise returns true.
     */
    private static boolean addHeldStackLight(
            String key,
            ItemStack stack,
            Vec3 source,
            ColoredLightConfig config,
            Entity holder,
            ClientLevel level
    ) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        ShineContext content = ShineContentContexts.itemAndEntity(stack, holder);
        BlockPos contextPos = holder == null ? BlockPos.containing(source) : holder.blockPosition();
        String dimension = level == null ? "" : level.dimension().identifier().toString();
        String biome = level == null
                ? ""
                : level.getBiome(contextPos)
                .unwrapKey()
                .map(value -> value.identifier().toString())
                .orElse("");
        if (!ShineInteropManager.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING, dimension, biome, content)) {
            return false;
        }
        ShineContentDecision contentDecision = ShineInteropManager.contentDecision(
                ShineFeatures.COLORED_LIGHTING, dimension, biome, content);
        if (contentDecision == ShineContentDecision.EXCLUDE || contentDecision == ShineContentDecision.CLAIMED) {
            return false;
        }

        ColoredLightConfig.DynamicItemLight itemOverride = config.dynamicLightForItem(stack.getItem());
        // Item override mode from the config; 0 when no override is set.
        int overrideMode = itemOverride == null ? 0 : itemOverride.mode;
        // -1 disables the item's light, 1 forces it on.
        if (overrideMode == -1) {
            return false;
        }

        Block block = stack.getItem() instanceof BlockItem blockItem ? blockItem.getBlock() : null;
        ColoredLightConfig.BlockLight configuredBlockLight =
                block != null && config.dynamicColoredLightsEnabled ? config.lightForBlock(block) : null;
        ColoredLightConfig.BlockLight coloredBlockLight = mergeColoredLight(
                configuredBlockLight,
                ShineInteropManager.combinedColoredLight(dimension, biome, content)
        );
        int naturalEmission = block == null ? 0 : maxVanillaEmission(block);
        boolean forcedEnabled = overrideMode == 1;
        // A forced item emits its configured level clamped to 1..15; otherwise it emits the
        // block's natural vanilla maximum.
        int emission = forcedEnabled
                ? Math.max(1, Math.min(15, itemOverride.lightLevel))
                : naturalEmission;
        boolean coloredSource = coloredBlockLight != null;
        // Natural light counts only when natural held lights are enabled or the item is forced.
        boolean naturalSource = emission > 0
                && (config.dynamicNaturalLightsEnabled || forcedEnabled);
        if (!coloredSource && !naturalSource) {
            return false;
        }
        // A colored item with no emission gets the automatic emission from its radius, if it is a
        // non-emitting block.
        if (coloredSource && emission <= 0) {
            emission = automaticClientEmission(block, coloredBlockLight.radius);
        }

        // Uncolored lights take their radius from the emission and an intensity of emission/15:
        // emission 14 gives radius 14 and intensity about 0.93 before the multipliers.
        double baseRadius = coloredSource ? coloredBlockLight.radius : emission;
        double baseIntensity = coloredSource ? coloredBlockLight.intensity : Math.max(0.1D, emission / 15.0D);
        double radius = ColoredLightConfig.clampDouble(baseRadius * config.dynamicHeldLightsRadiusMultiplier, 1.0D, 128.0D);
        double intensity = ColoredLightConfig.clampDouble(baseIntensity * config.dynamicHeldLightsIntensityMultiplier, 0.0D, 16.0D);
        if (intensity <= 0.0D || radius < 1.0D) {
            return false;
        }

        float[] rgb = coloredSource ? unpackRgb(coloredBlockLight.color) : new float[]{1.0F, 1.0F, 1.0F};
        int animationMode = coloredSource ? coloredBlockLight.animationMode() : 0;
        float animationOnSeconds = coloredSource ? (float) coloredBlockLight.onDurationSeconds : 1.0F;
        float animationOffSeconds = coloredSource ? (float) coloredBlockLight.offDurationSeconds : 1.0F;
        float animationFadeSeconds = coloredSource ? (float) coloredBlockLight.fadeDurationSeconds : 0.5F;
        BlockPos blockPos = BlockPos.containing(source);
        float minBlockLight = (float) ColoredLightConfig.clampDouble(config.dynamicHeldLightsDarknessBoost, 0.0D, 1.0D);
        // An uncolored light is not added as a shader light while client block light is on; the
        // emission below stands for it.
        if (coloredSource || !config.dynamicHeldLightsClientBlockLight) {
            DYNAMIC_HELD_LIGHTS.add(new ActiveLight(
                    blockPos.getX(),
                    blockPos.getY(),
                    blockPos.getZ(),
                    source.x,
                    source.y,
                    source.z,
                    (float) radius,
                    rgb[0],
                    rgb[1],
                    rgb[2],
                    (float) intensity,
                    minBlockLight,
                    animationMode,
                    animationOnSeconds,
                    animationOffSeconds,
                    animationFadeSeconds,
                    false,
                    0,
                    ActiveLight.createInfluenceAabb(source.x, source.y, source.z, (float) radius),
                    key
            ));
        }
        // The emission follows the colored light's animation, so a blinking held block also blinks
        // its client light.
        if (emission > 0) {
            double animationScale = coloredSource
                    ? coloredBlockLight.animationScale(animationTimeSeconds())
                    : 1.0D;
            int animatedEmission = (int) Math.round(emission * animationScale);
            if (animatedEmission > 0) {
                DYNAMIC_HELD_EMISSIONS.add(new DynamicHeldLightManager.Source(blockPos.asLong(), animatedEmission));
            }
        }
        return true;
    }

    /**
     * Cached because iterating every state of a block is repeated for each light built from that
     * block.
     */
    private static int maxVanillaEmission(Block block) {
        Integer cached = MAX_VANILLA_EMISSION_BY_BLOCK.get(block);
        if (cached != null) {
            return cached;
        }

        int maxEmission = block.defaultBlockState().getLightEmission();
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            maxEmission = Math.max(maxEmission, state.getLightEmission());
        }
        int clamped = Math.max(0, Math.min(15, maxEmission));
        MAX_VANILLA_EMISSION_BY_BLOCK.put(block, clamped);
        return clamped;
    }

    private static Vec3 currentCameraPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null
                ? null
                : minecraft.gameRenderer.mainCamera().position();
    }

    /**
     * 0xFF8000 gives (1.0, about 0.502, 0.0).
     */
    private static float[] unpackRgb(int rgb) {
        return new float[]{
                ((rgb >> 16) & 0xFF) / 255.0F,
                ((rgb >> 8) & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F
        };
    }

    /**
     * Full reset when there is no level or camera. DynamicHeldLightManager.clear receives the old
     * level before lastLevel is nulled.
     */
    private static void clear() {
        ACTIVE_LIGHTS.clear();
        DYNAMIC_HELD_LIGHTS.clear();
        DYNAMIC_OTHER_PLAYERS.clear();
        STATIC_BLOCK_EMISSIONS.clear();
        DYNAMIC_HELD_EMISSIONS.clear();
        UPLOAD_LIGHTS.clear();
        SODIUM_REGION_LIGHTS.clear();
        DynamicHeldLightManager.clear(lastLevel);
        MISSING_SCAN_COUNTS.clear();
        scanJob = null;
        lastScanGameTime = Long.MIN_VALUE;
        lastScanCameraBlock = BlockPos.ZERO;
        lastLevel = null;
        // dirty is false here; resetForLevel sets it again when a new level appears.
        dirty = false;
        chunkLoadDirty = false;
        rescanQueued = false;
        nextChunkLoadRescanGameTime = Long.MIN_VALUE;
        levelLoadRetryUntilGameTime = Long.MIN_VALUE;
        SODIUM_LIT_REGION_KEYS.clear();
        SODIUM_REGION_LIGHT_INDEX.clear();
        SODIUM_REGION_ATLAS.clear();
        sodiumLitRegionCacheDirty = true;
        sodiumAtlasDirty = true;
        sodiumDynamicLightCount = 0;
        sodiumDynamicHasMinBlockLight = false;
        hasAnimatedStaticClientEmission = false;
        lastAnimatedEmissionStep = Long.MIN_VALUE;
        uploadCamera = null;
        currentSodiumProgramId = 0;
        invalidateUniformUploadCache();
    }

    /**
     * Called every frame while static lights are off. The manager receives an empty list each
     * time, but the Sodium caches are reset only on the first call after lights existed.
     */
    private static void clearStaticLights(ClientLevel level) {
        boolean hadStaticLights = !ACTIVE_LIGHTS.isEmpty() || scanJob != null || !STATIC_BLOCK_EMISSIONS.isEmpty();
        ACTIVE_LIGHTS.clear();
        STATIC_BLOCK_EMISSIONS.clear();
        hasAnimatedStaticClientEmission = false;
        lastAnimatedEmissionStep = Long.MIN_VALUE;
        MISSING_SCAN_COUNTS.clear();
        scanJob = null;
        dirty = false;
        chunkLoadDirty = false;
        rescanQueued = false;
        DynamicHeldLightManager.updateStatic(level, STATIC_BLOCK_EMISSIONS);
        if (!hadStaticLights) {
            return;
        }

        SODIUM_LIT_REGION_KEYS.clear();
        SODIUM_REGION_LIGHT_INDEX.clear();
        SODIUM_REGION_ATLAS.clear();
        sodiumLitRegionCacheDirty = true;
        sodiumAtlasDirty = true;
        invalidateUniformUploadCache();
    }

    /**
     * Opens the load window: dirty forces a scan now, and empty results are retried until the
     * window closes.
     */
    private static void resetForLevel(ClientLevel level, long gameTime) {
        clear();
        lastLevel = level;
        dirty = true;
        chunkLoadDirty = true;
        nextChunkLoadRescanGameTime = gameTime;
        levelLoadRetryUntilGameTime = gameTime + LEVEL_LOAD_RETRY_WINDOW_TICKS;
    }

    /**
     * The empty upload is cached with signature 0 and no camera. sameUniformUpload ignores the
     * camera when the count is 0.
     */
    private static void uploadEmptyUniformsIfNeeded(int programId, UniformLocations uniforms) {
        long signature = 0L;
        if (sameUniformUpload(programId, 0, signature, null)) {
            return;
        }

        GL20.glUniform1i(uniforms.count, 0);
        cacheUniformUpload(programId, 0, signature, null);
    }

    /**
     * The camera is compared only when lights were uploaded, because only then are positions
     * camera-relative.
     */
    private static boolean sameUniformUpload(int programId, int count, long signature, Vec3 camera) {
        if (!cachedUniformUploadValid
                || cachedUniformProgramId != programId
                || cachedUniformCount != count
                || cachedUniformSignature != signature) {
            return false;
        }
        if (count <= 0) {
            return true;
        }
        return cachedUniformCameraX == camera.x
                && cachedUniformCameraY == camera.y
                && cachedUniformCameraZ == camera.z;
    }

    private static void cacheUniformUpload(int programId, int count, long signature, Vec3 camera) {
        cachedUniformProgramId = programId;
        cachedUniformCount = count;
        cachedUniformSignature = signature;
        cachedUniformCameraX = camera == null ? 0.0D : camera.x;
        cachedUniformCameraY = camera == null ? 0.0D : camera.y;
        cachedUniformCameraZ = camera == null ? 0.0D : camera.z;
        cachedUniformUploadValid = true;
    }

    private static void invalidateUniformUploadCache() {
        cachedUniformUploadValid = false;
        cachedUniformProgramId = 0;
        cachedUniformCount = 0;
        cachedUniformSignature = 0L;
        cachedUniformCameraX = 0.0D;
        cachedUniformCameraY = 0.0D;
        cachedUniformCameraZ = 0.0D;
    }

    /**
     * Locations are queried lazily, and only the first time a program id is seen.
     */
    private static UniformLocations uniformLocations(int programId) {
        if (cachedUniformLocationsProgramId == programId && cachedUniformLocations != null) {
            return cachedUniformLocations;
        }
        UniformLocations locations = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        cachedUniformLocationsProgramId = programId;
        cachedUniformLocations = locations;
        return locations;
    }

    /**
     * Rebuilds the region-to-lights index from ACTIVE_LIGHTS when lights changed or the region
     * size differs. It clears the atlas entries and marks the atlas dirty.
     */
    private static void rebuildSodiumLitRegionCacheIfNeeded(int widthBlocks, int heightBlocks, int lengthBlocks) {
        if (widthBlocks <= 0 || heightBlocks <= 0 || lengthBlocks <= 0) {
            return;
        }
        if (!sodiumLitRegionCacheDirty
                && sodiumRegionWidthBlocks == widthBlocks
                && sodiumRegionHeightBlocks == heightBlocks
                && sodiumRegionLengthBlocks == lengthBlocks) {
            return;
        }

        sodiumRegionWidthBlocks = widthBlocks;
        sodiumRegionHeightBlocks = heightBlocks;
        sodiumRegionLengthBlocks = lengthBlocks;
        SODIUM_LIT_REGION_KEYS.clear();
        SODIUM_REGION_LIGHT_INDEX.clear();
        SODIUM_REGION_ATLAS.clear();
        for (ActiveLight light : ACTIVE_LIGHTS) {
            addSodiumLitRegions(light, widthBlocks, heightBlocks, lengthBlocks);
        }
        sodiumLitRegionCacheDirty = false;
        sodiumAtlasDirty = true;
    }

    /**
     * Adds the light to every region its influence box overlaps. A radius-8 light centered at x =
     * 15.5 spans 6.5..24.5, which with width 16 covers regions 0 and 1.
     */
    private static void addSodiumLitRegions(ActiveLight light, int widthBlocks, int heightBlocks, int lengthBlocks) {
        AABB aabb = light.influenceAabb();
        int minRegionX = regionIndex(aabb.minX, widthBlocks);
        int maxRegionX = regionIndex(aabb.maxX, widthBlocks);
        int minRegionY = regionIndex(aabb.minY, heightBlocks);
        int maxRegionY = regionIndex(aabb.maxY, heightBlocks);
        int minRegionZ = regionIndex(aabb.minZ, lengthBlocks);
        int maxRegionZ = regionIndex(aabb.maxZ, lengthBlocks);
        for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
            for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                    long key = sodiumRegionKey(regionX, regionY, regionZ);
                    SODIUM_LIT_REGION_KEYS.add(key);
                    SodiumRegionLightSet region = SODIUM_REGION_LIGHT_INDEX.get(key);
                    if (region == null) {
                        region = new SodiumRegionLightSet(key, regionX, regionY, regionZ);
                        SODIUM_REGION_LIGHT_INDEX.put(key, region);
                    }
                    region.lights.add(light);
                }
            }
        }
    }

    /**
     * Floor division keeps negative coordinates in the right region: -1 with size 16 gives region
     * -1, not 0.
     */
    private static int regionIndex(double coordinate, int size) {
        return Math.floorDiv((int) Math.floor(coordinate), size);
    }

    /**
     * Hashes the three indices into a single map key with the same xor-then-multiply steps as the
     * signatures.
     */
    private static long sodiumRegionKey(int regionX, int regionY, int regionZ) {
        long key = UPLOAD_SIGNATURE_OFFSET;
        key = (key ^ regionX) * UPLOAD_SIGNATURE_PRIME;
        key = (key ^ regionY) * UPLOAD_SIGNATURE_PRIME;
        key = (key ^ regionZ) * UPLOAD_SIGNATURE_PRIME;
        return key;
    }

    /**
     * Covers every field that affects the uploaded values, including the key, so swapping two
     * lights with equal data still changes the signature.
     */
    private static long mixLightSignature(long signature, ActiveLight light) {
        signature = mixSignature(signature, light.key.hashCode());
        signature = mixSignature(signature, light.blockX);
        signature = mixSignature(signature, light.blockY);
        signature = mixSignature(signature, light.blockZ);
        signature = mixSignature(signature, (float) light.x);
        signature = mixSignature(signature, (float) light.y);
        signature = mixSignature(signature, (float) light.z);
        signature = mixSignature(signature, light.radius);
        signature = mixSignature(signature, light.r);
        signature = mixSignature(signature, light.g);
        signature = mixSignature(signature, light.b);
        signature = mixSignature(signature, light.intensity);
        signature = mixSignature(signature, light.minBlockLight);
        signature = mixSignature(signature, light.animationMode);
        signature = mixSignature(signature, light.animationOnSeconds);
        signature = mixSignature(signature, light.animationOffSeconds);
        signature = mixSignature(signature, light.animationFadeSeconds);
        signature = mixSignature(signature, light.overrideVanillaEmission ? 1 : 0);
        return signature;
    }

    private static void putAnimation(FloatBuffer buffer, ActiveLight light) {
        buffer.put(light.animationOnSeconds)
                .put(light.animationOffSeconds)
                .put(light.animationFadeSeconds)
                .put((float) light.animationMode);
    }

    /**
     * Skipped when the program lacks the uniform.
     */
    private static void uploadAnimationTime(UniformLocations uniforms) {
        if (uniforms.animationTime < 0) {
            return;
        }
        GL20.glUniform1f(uniforms.animationTime, (float) animationTimeSeconds());
    }

    private static double animationTimeSeconds() {
        return (System.nanoTime() - ANIMATION_TIME_ORIGIN_NANOS) / 1_000_000_000.0D;
    }

    /**
     * One cycle is on, fade out, off, fade in; mode 1 has no fade and mode 0 is always 1.
     * Durations have a 0.05 s floor. With on 1, off 1 and fade 0.5, the cycle is 3 s: t = 1.25
     * gives 0.5, t = 2.0 gives 0, and t = 2.75 gives 0.5.
     */
    private static double animationScale(ActiveLight light, double timeSeconds) {
        if (light.animationMode <= 0) {
            return 1.0D;
        }
        double onSeconds = Math.max(0.05D, light.animationOnSeconds);
        double offSeconds = Math.max(0.05D, light.animationOffSeconds);
        double fadeSeconds = light.animationMode >= 2 ? Math.max(0.05D, light.animationFadeSeconds) : 0.0D;
        double cycleSeconds = onSeconds + offSeconds + fadeSeconds * 2.0D;
        double phase = timeSeconds % cycleSeconds;
        if (phase < onSeconds) {
            return 1.0D;
        }
        phase -= onSeconds;
        if (fadeSeconds > 0.0D && phase < fadeSeconds) {
            return 1.0D - phase / fadeSeconds;
        }
        phase -= fadeSeconds;
        if (phase < offSeconds) {
            return 0.0D;
        }
        phase -= offSeconds;
        return fadeSeconds > 0.0D ? Math.min(1.0D, phase / fadeSeconds) : 1.0D;
    }

    /**
     * Masking to unsigned keeps a negative int from flipping the upper 32 bits through sign
     * extension.
     */
    private static long mixSignature(long signature, int value) {
        signature ^= value & 0xFFFFFFFFL;
        return signature * UPLOAD_SIGNATURE_PRIME;
    }

    /**
     * Mixes the raw bits, so values such as 0.0 and -0.0 give different signatures.
     */
    private static long mixSignature(long signature, float value) {
        return mixSignature(signature, Float.floatToIntBits(value));
    }

    /**
     * State of one resumable scan: a snapshot of camera, radius, config and block map, the sorted
     * candidate sections, the bounded found list, and the cursor inside the current section.
     */
    private static final class ScanJob {
        private final ClientLevel level;
        private final Vec3 camera;
        private final BlockPos cameraBlock;
        private final ColoredLightConfig config;
        private final int radius;
        private final int radiusSqr;
        private final long startGameTime;
        private final List<SectionCandidate> sections;
        private final Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock;
        /**
         * True when interop sources or contextual rules exist, so each hit must be re-resolved per
         * position.
         */
        private final boolean hasInterop;
        /**
         * Reused for each hit. createActiveLight copies the coordinates out, so later moves do not
         * alter stored lights.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private final List<ActiveLight> found = new ArrayList<>(1024);
        /**
         * Index of the next candidate section to process.
         */
        private int sectionIndex;
        /**
         * Index and distance of the farthest kept light, maintained by addScanLight; -1 while
         * nothing has been found.
         */
        private int farthestFoundIndex = -1;
        private double farthestFoundDistanceSqr;
        /**
         * Track new finds since the last partial publish, for the 256-light threshold.
         */
        private boolean foundChangedSincePublish;
        private int lastPublishedFoundSize;
        /**
         * True while a section is part-way through. The fields below then hold its bounds, base
         * and cursor.
         */
        private boolean sectionScanActive;
        private int activeSectionIndex;
        private int activeBaseX;
        private int activeBaseY;
        private int activeBaseZ;
        private int activeMinX;
        private int activeMaxX;
        private int activeMinY;
        private int activeMaxY;
        private int activeMinZ;
        private int activeMaxZ;
        private int activeX;
        private int activeY;
        private int activeZ;

        private ScanJob(
                ClientLevel level,
                Vec3 camera,
                BlockPos cameraBlock,
                ColoredLightConfig config,
                int radius,
                long startGameTime,
                List<SectionCandidate> sections,
                Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock
        ) {
            this.level = level;
            this.camera = camera;
            this.cameraBlock = cameraBlock;
            this.config = config;
            this.radius = radius;
            this.radiusSqr = radius * radius;
            this.startGameTime = startGameTime;
            this.sections = sections;
            this.blockLightsByBlock = blockLightsByBlock;
            this.hasInterop = ShineInteropManager.hasColoredLightContributions()
                    || ShineInteropManager.hasContextualRules(ShineFeatures.COLORED_LIGHTING);
        }
    }

    /**
     * One chunk section to scan, with its nearest-point squared distance to the camera used for
     * sorting and the early stop.
     */
    private record SectionCandidate(int chunkX, int chunkZ, int sectionIndex, double distanceSqr) {
    }

    /**
     * Uniform locations for one program. A location of -1, as returned for unknown names, marks an
     * absent uniform that is then skipped.
     */
    private record UniformLocations(
            int count,
            int posRadius,
            int color,
            int minBlock,
            int animationTime,
            int hasMinBlock,
            int lightData,
            int regionDataOffset,
            int regionOrigin,
            int cellDimensions,
            int dynamicCount,
            int dynamicPosRadius,
            int dynamicColor,
            int dynamicAnimation
    ) {
        private UniformLocations(int programId) {
            this(
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightCount"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightPosRadius"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightColor"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightMinBlock"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightAnimationTime"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightHasMinBlock"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightData"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightRegionDataOffset"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightRegionOrigin"),
                    GL20.glGetUniformLocation(programId, "u_ShineColoredLightCellDimensions"),
                    GL20.glGetUniformLocation(programId, "u_ShineDynamicColoredLightCount"),
                    GL20.glGetUniformLocation(programId, "u_ShineDynamicColoredLightPosRadius"),
                    GL20.glGetUniformLocation(programId, "u_ShineDynamicColoredLightColor"),
                    GL20.glGetUniformLocation(programId, "u_ShineDynamicColoredLightAnimation"));
        }
    }

    /**
     * Static lights touching one region, with the region's indices kept for sorting and for
     * computing its minimum corner.
     */
    private static final class SodiumRegionLightSet {
        private final long key;
        private final int regionX;
        private final int regionY;
        private final int regionZ;
        private final List<ActiveLight> lights = new ArrayList<>();

        private SodiumRegionLightSet(long key, int regionX, int regionY, int regionZ) {
            this.key = key;
            this.regionX = regionX;
            this.regionY = regionY;
            this.regionZ = regionZ;
        }
    }

    /**
     * One packed region block before it is placed in the atlas.
     */
    private record PreparedSodiumRegionData(
            long regionKey,
            float[] data,
            int lightCount,
            boolean hasMinBlockLight
    ) {
    }

    /**
     * Texel offset of a region's block in the atlas, with its light count and min-block flag.
     */
    private record SodiumRegionAtlasEntry(
            int dataOffsetTexels,
            int lightCount,
            boolean hasMinBlockLight
    ) {
    }

    /**
     * Colored-light uniform values for one Sodium region on the Vulkan path.
     */
    public record SodiumVulkanUniforms(
            int staticCount,
            boolean hasMinBlockLight,
            int regionDataOffset,
            float regionOriginX,
            float regionOriginY,
            float regionOriginZ,
            int cellsX,
            int cellsY,
            int cellsZ,
            float animationTime,
            int dynamicCount,
            float[] dynamicPosRadius,
            float[] dynamicColor,
            float[] dynamicAnimation
    ) {
    }

    /**
     * One colored point light. The block coordinates identify its source block; x, y, z give the
     * light center. The key is "x,y,z" for block lights and a prefixed id for dynamic ones.
     * clientEmission and overrideVanillaEmission are used only by the emission sync.
     */
    private record ActiveLight(
            int blockX,
            int blockY,
            int blockZ,
            double x,
            double y,
            double z,
            float radius,
            float r,
            float g,
            float b,
            float intensity,
            float minBlockLight,
            int animationMode,
            float animationOnSeconds,
            float animationOffSeconds,
            float animationFadeSeconds,
            boolean overrideVanillaEmission,
            int clientEmission,
            AABB aabb,
            String key
    ) {
        /**
         * Matches on block coordinates only, which is how onBlockChanged removes a block's light.
         */
        private boolean matchesBlock(BlockPos pos) {
            return this.blockX == pos.getX() && this.blockY == pos.getY() && this.blockZ == pos.getZ();
        }

        private boolean sameBlock(ActiveLight other) {
            return this.blockX == other.blockX && this.blockY == other.blockY && this.blockZ == other.blockZ;
        }

        /**
         * Identity used for merging and miss counting; for block lights it encodes the position.
         */
        private String blockKey() {
            return this.key;
        }

        private AABB influenceAabb() {
            return this.aabb;
        }

        /**
         * Same radius + 1 margin as the influence box, but as an exact sphere-to-box test.
         */
        private boolean intersectsBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            double margin = this.radius + 1.0D;
            return minDistanceToAabbSqr(this.x, this.y, this.z, minX, minY, minZ, maxX, maxY, maxZ) <= margin * margin;
        }

        /**
         * Cube of half-size radius + 1 around the center. Radius 8 at x = 10.5 spans 1.5..19.5.
         */
        private static AABB createInfluenceAabb(double x, double y, double z, float radius) {
            double margin = radius + 1.0D;
            return new AABB(
                    x - margin,
                    y - margin,
                    z - margin,
                    x + margin,
                    y + margin,
                    z + margin
            );
        }
    }
}
