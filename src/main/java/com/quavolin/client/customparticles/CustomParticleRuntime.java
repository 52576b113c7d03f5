/*
 * Runs a client-side particle system built from definitions supplied by CustomParticleManager.
 * Each client tick, tick() ages, moves and culls live instances in one static list, then spawns
 * new ones under per-definition and shared caps. Level rendering calls render(), which sorts
 * instances back to front, groups them by definition and draws one textured, alpha-blended quad
 * batch per definition. Definitions and their textures reload lazily whenever the manager's
 * version number changes, and a texture is reused while its file path and modification time are
 * unchanged. tick and render share this static, unsynchronized state.
 */
package com.quavolin.client.customparticles;

import com.quavolin.BloomMod;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.experimental.render.TransparencySorting;
import com.quavolin.client.render.TransientMeshArena;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class CustomParticleRuntime {
    /**
     * Standard non-premultiplied alpha blending: the source is weighted by its alpha and the
     * destination by one minus that alpha.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
    /**
     * Quads carry position, UV and color. Face culling is off, so ground quads seen from below and
     * rolled billboards still show. The false flag passed to the depth state is its depth-write
     * setting.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
        RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/custom_particles"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build()
    );
    private static final RandomSource RANDOM = RandomSource.create();
    private static final List<Instance> PARTICLES = new ArrayList<>();
    /**
     * Fractional spawn credit per definition id, carried across ticks so low densities still spawn
     * now and then.
     */
    private static final Map<String, Double> SPAWN_ACCUMULATORS = new HashMap<>();
    /**
     * Per definition id, block positions found by scanFallingSources that have air directly below.
     * Each list holds at most 192 entries, and the oldest are dropped first.
     */
    private static final Map<String, List<BlockPos>> FALLING_SOURCE_CACHE = new HashMap<>();
    /**
     * Loaded textures keyed by definition id; rebuilt only by reloadDefinitionsIfNeeded.
     */
    private static final Map<String, TextureHandle> TEXTURES = new HashMap<>();
    /**
     * Identity hash of the last ClientLevel seen. A different value clears particles and caches,
     * and reset sets it back to 0 so the next level counts as new.
     */
    private static int lastLevelIdentity;
    /**
     * Compared with CustomParticleManager.version(); -1 forces the next reload.
     */
    private static long loadedDefinitionVersion = -1L;
    private static List<CustomParticleDefinition> definitions = List.of();
    /**
     * Makes a render failure log only once, so a recurring error cannot flood the log every frame.
     */
    private static boolean loggedRenderFailure;

    private CustomParticleRuntime() {
    }

    /**
     * Call once per client tick, before render draws the results.
     */
    public static void tick(Minecraft minecraft) {
        // With no world or player there is nothing to simulate, so all per-level state is dropped.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }
        // While paused, particles neither age nor move, and nothing spawns.
        if (minecraft.isPaused()) return;

        int levelIdentity = System.identityHashCode(minecraft.level);
        // A new level object, such as a dimension change or rejoin, makes old positions and cached
        // source blocks meaningless.
        if (levelIdentity != lastLevelIdentity) {
            PARTICLES.clear();
            SPAWN_ACCUMULATORS.clear();
            FALLING_SOURCE_CACHE.clear();
            lastLevelIdentity = levelIdentity;
        }
        reloadDefinitionsIfNeeded(minecraft);
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // When the feature is off, live particles and spawn credit are dropped but textures and
        // definitions stay loaded.
        if (config == null || !config.enabled || !config.customParticlesEnabled) {
            PARTICLES.clear();
            SPAWN_ACCUMULATORS.clear();
            return;
        }

        // Lookup by id, so a particle whose definition was removed or disabled is culled below.
        Map<String, CustomParticleDefinition> byId = new HashMap<>();
        for (CustomParticleDefinition definition : definitions) byId.put(definition.id, definition);

        Iterator<Instance> iterator = PARTICLES.iterator();
        while (iterator.hasNext()) {
            Instance particle = iterator.next();
            CustomParticleDefinition definition = byId.get(particle.definitionId);
            // Instance.tick returns true when the particle must be removed.
            if (definition == null || !definition.enabled || particle.tick(minecraft.level, minecraft.player, definition)) {
                iterator.remove();
            }
        }

        int sharedCap = CustomParticleManager.sharedCap();
        // Returning here also skips the falling-source scan while the shared cap is full.
        if (PARTICLES.size() >= sharedCap) return;
        Map<String, Integer> activeCounts = new HashMap<>();
        for (Instance particle : PARTICLES) activeCounts.merge(particle.definitionId, 1, Integer::sum);
        // Scanning before the spawn loop gives falling definitions fresh source blocks this tick.
        scanFallingSources(minecraft.level, minecraft.player);
        for (CustomParticleDefinition definition : definitions) {
            // Skips definitions that could never produce a visible particle.
            if (!definition.enabled || definition.textureFile.isBlank() || definition.opacity <= 0.0 || definition.density <= 0.0) continue;
            // Conditions are checked at the player's block first; each spawn position is checked
            // again later.
            if (!conditionsMatch(minecraft.level, minecraft.player.blockPosition(), definition)) continue;
            int active = activeCounts.getOrDefault(definition.id, 0);
            int allowedByDefinition = definition.particleCap - active;
            int allowedByShared = sharedCap - PARTICLES.size();
            int allowed = Math.min(allowedByDefinition, allowedByShared);
            if (allowed <= 0) continue;
            // Density is per second, so each of the 20 ticks adds density / 20. With density 3,
            // credit grows by 0.15 a tick, reaches 1.05 on the seventh tick, spawns one and keeps
            // 0.05.
            double accumulator = SPAWN_ACCUMULATORS.getOrDefault(definition.id, 0.0) + definition.density / 20.0;
            // At most 12 spawns per definition per tick. Only the spawned count is subtracted, so
            // credit held back by a cap stays and can spawn later.
            int spawnCount = Math.min(Math.min(12, allowed), Mth.floor(accumulator));
            SPAWN_ACCUMULATORS.put(definition.id, accumulator - spawnCount);
            // A null spawn, where no spot was found, still uses up its credit.
            for (int attempt = 0; attempt < spawnCount && PARTICLES.size() < sharedCap; attempt++) {
                Instance spawned = spawn(minecraft.level, minecraft.player, definition);
                if (spawned != null) {
                    PARTICLES.add(spawned);
                    ShineFpsDiagnostics.recordCustomParticleSpawn(definition.name);
                    activeCounts.merge(definition.id, 1, Integer::sum);
                }
            }
        }
    }

    /**
     * Draws the particles simulated by tick, interpolating each one between its previous and
     * current position.
     */
    public static void render(LevelRenderContext context) {
        if (context == null || PARTICLES.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null || minecraft.getTextureManager() == null) return;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.customParticlesEnabled) return;
        // Reloading here too means a definition change is textured before the next tick runs.
        reloadDefinitionsIfNeeded(minecraft);
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) return;

        // The partial tick is clamped so interpolation never goes past either endpoint.
        float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0f, 1f);
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPosition = camera.position();
        // Sorts PARTICLES in place by squared distance from the camera to each particle's
        // interpolated position, farthest first, which suits alpha blending without depth writes.
        TransparencySorting.backToFront(PARTICLES, particle -> TransparencySorting.distanceSquared(
                cameraPosition.x(), cameraPosition.y(), cameraPosition.z(),
                Mth.lerp(partialTick, particle.previousX, particle.x),
                Mth.lerp(partialTick, particle.previousY, particle.y),
                Mth.lerp(partialTick, particle.previousZ, particle.z)
        ));

        Map<String, CustomParticleDefinition> byId = new LinkedHashMap<>();
        for (CustomParticleDefinition definition : definitions) byId.put(definition.id, definition);
        // Insertion order keeps each group in the order it first appears in the sorted list, and
        // each group's members stay back to front.
        Map<String, List<Instance>> grouped = new LinkedHashMap<>();
        for (Instance particle : PARTICLES) grouped.computeIfAbsent(particle.definitionId, ignored -> new ArrayList<>()).add(particle);

        for (Map.Entry<String, List<Instance>> group : grouped.entrySet()) {
            CustomParticleDefinition definition = byId.get(group.getKey());
            TextureHandle texture = TEXTURES.get(group.getKey());
            // A definition whose texture failed to load is not drawn, but its particles keep
            // simulating.
            if (definition == null || texture == null) continue;
            renderBatch(minecraft, target, camera, partialTick, definition, texture.identifier, group.getValue());
        }
    }

    /**
     * Number of live particles across all definitions.
     */
    public static int activeCount() {
        return PARTICLES.size();
    }

    /**
     * Counts are keyed by display name, falling back to the raw id for particles with no current
     * definition. Definitions that share a name add into one count.
     */
    public static Map<String, Integer> activeCountsByName() {
        Map<String, String> names = new HashMap<>();
        for (CustomParticleDefinition definition : definitions) names.put(definition.id, definition.name);
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (Instance particle : PARTICLES) {
            counts.merge(names.getOrDefault(particle.definitionId, particle.definitionId), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Forces a reload on the next tick or render even if the manager's version has not changed.
     */
    public static void onDefinitionsChanged() {
        loadedDefinitionVersion = -1L;
    }

    /**
     * Rebuilds TEXTURES into a replacement map first, so handles still in use can be told apart
     * from ones to close.
     */
    private static void reloadDefinitionsIfNeeded(Minecraft minecraft) {
        long version = CustomParticleManager.version();
        if (loadedDefinitionVersion == version) return;
        definitions = CustomParticleManager.definitions();
        loadedDefinitionVersion = version;
        Map<String, TextureHandle> replacement = new HashMap<>();
        for (CustomParticleDefinition definition : definitions) {
            TextureHandle old = TEXTURES.get(definition.id);
            Path path = CustomParticleManager.texturePath(definition);
            long modified = lastModified(path);
            // Reuses the loaded texture when path and timestamp match. A file that stays
            // unreadable gives -1 on both checks, so it is not retried.
            if (old != null && old.path.equals(path) && old.modified == modified) {
                replacement.put(definition.id, old);
                continue;
            }
            TextureHandle loaded = loadTexture(minecraft, definition, path, modified);
            // A failed load leaves no entry, and render then skips that definition.
            if (loaded != null) replacement.put(definition.id, loaded);
        }
        for (Map.Entry<String, TextureHandle> old : TEXTURES.entrySet()) {
            // Closes every old texture that was not carried over. A reused handle is the same
            // record, so containsValue finds it.
            if (!replacement.containsValue(old.getValue())) old.getValue().texture.close();
        }
        // TEXTURES is final, so it is refilled rather than reassigned.
        TEXTURES.clear();
        TEXTURES.putAll(replacement);
    }

    /**
     * Returns null if the file is missing, the image has no pixels, or reading fails; only the
     * last case is logged.
     */
    private static TextureHandle loadTexture(Minecraft minecraft, CustomParticleDefinition definition, Path path, long modified) {
        if (path == null || !Files.isRegularFile(path)) return null;
        try (InputStream input = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(input);
            // The image is closed here because no DynamicTexture took ownership of it.
            if (image.getWidth() <= 0 || image.getHeight() <= 0) {
                image.close();
                return null;
            }
            DynamicTexture texture = new DynamicTexture(() -> "Shine custom particle " + definition.name, image);
            // The texture is registered under an identifier built from the lowercased definition
            // id, which render then uses to find it.
            Identifier identifier = Identifier.fromNamespaceAndPath("shine", "dynamic/custom_particle_" + definition.id.toLowerCase(Locale.ROOT));
            minecraft.getTextureManager().register(identifier, texture);
            return new TextureHandle(path, modified, identifier, texture);
        } catch (IOException | RuntimeException exception) {
            BloomMod.LOGGER.warn("Could not load custom particle texture {}", path, exception);
            return null;
        }
    }

    /**
     * Falling takes precedence over ground, and anything that is neither spawns in the air.
     */
    private static Instance spawn(ClientLevel level, LocalPlayer player, CustomParticleDefinition definition) {
        return definition.isFalling() ? spawnFromBlock(level, player, definition)
            : definition.isGround() ? spawnOnGround(level, player, definition)
            : spawnInAir(level, player, definition);
    }

    /**
     * Tries up to 10 random spots in a box around the player and takes the first air block that
     * meets the definition's conditions.
     */
    private static Instance spawnInAir(ClientLevel level, LocalPlayer player, CustomParticleDefinition definition) {
        double radius = definition.spawnRange;
        for (int attempt = 0; attempt < 10; attempt++) {
            double x = player.getX() + (RANDOM.nextDouble() * 2.0 - 1.0) * radius;
            // The factor runs from -0.65 to 1.35, so the box leans upward. With spawnRange 20, y
            // runs from 5.85 below the player to 12.15 above.
            double y = player.getY() + (RANDOM.nextDouble() * 2.0 - 0.65) * radius * 0.45;
            double z = player.getZ() + (RANDOM.nextDouble() * 2.0 - 1.0) * radius;
            BlockPos position = BlockPos.containing(x, y, z);
            if (!level.getBlockState(position).isAir() || !conditionsMatch(level, position, definition)) continue;
            return new Instance(definition, x, y, z, false);
        }
        return null;
    }

    /**
     * Spawns just under a cached source block; it needs scanFallingSources to have filled
     * FALLING_SOURCE_CACHE first.
     */
    private static Instance spawnFromBlock(ClientLevel level, LocalPlayer player, CustomParticleDefinition definition) {
        if (definition.blockIds.isEmpty()) return null;

        List<BlockPos> sources = FALLING_SOURCE_CACHE.get(definition.id);
        if (sources == null || sources.isEmpty()) return null;
        // Try at most 8 cached sources. Entries whose block has changed or that are now out of
        // range are pruned as they are hit.
        for (int attempt = 0; attempt < Math.min(8, sources.size()) && !sources.isEmpty(); attempt++) {
            BlockPos source = sources.get(RANDOM.nextInt(sources.size()));
            if (!matchesBlock(level.getBlockState(source), definition.blockIds)
                || player.distanceToSqr(source.getX() + 0.5, source.getY() + 0.5, source.getZ() + 0.5) > definition.spawnRange * definition.spawnRange) {
                // remove(Object) drops the first equal position from the cached list.
                sources.remove(source);
                continue;
            }
            BlockPos spawnPosition = source.below();
            // A source with a blocked space below stays cached, since that may change. Conditions
            // are checked at the source block, not at the spawn point.
            if (!level.getBlockState(spawnPosition).isAir() || !conditionsMatch(level, source, definition)) continue;
            // Placed 0.04 below the block's bottom face, within the middle 80% of the block
            // horizontally.
            return new Instance(definition,
                source.getX() + 0.1 + RANDOM.nextDouble() * 0.8,
                source.getY() - 0.04,
                source.getZ() + 0.1 + RANDOM.nextDouble() * 0.8,
                false
            );
        }
        return null;
    }

    /**
     * Samples 96 random positions per tick around the player and records, for each falling
     * definition, blocks of its listed types that have air below.
     */
    private static void scanFallingSources(ClientLevel level, LocalPlayer player) {
        Map<String, List<CustomParticleDefinition>> active = new HashMap<>();
        double activeRange = 0.0;
        for (CustomParticleDefinition candidate : definitions) {
            // Only enabled falling definitions with a block list take part. The sample box uses
            // the widest spawnRange among them.
            if (!candidate.enabled || !candidate.isFalling() || candidate.blockIds.isEmpty()) continue;
            activeRange = Math.max(activeRange, candidate.spawnRange);
            for (String blockId : candidate.blockIds) active.computeIfAbsent(blockId, ignored -> new ArrayList<>()).add(candidate);
        }
        if (active.isEmpty()) return;

        // Horizontal range is at least 2 and vertical range lies in 6 to 40. spawnRange 3 gives 3
        // and 6; spawnRange 10 gives 10 and 10; spawnRange 64 gives 64 and 40.
        int horizontalRange = Math.max(2, Mth.ceil(activeRange));
        int verticalRange = Math.max(6, Math.min(40, horizontalRange));
        BlockPos center = player.blockPosition();
        for (int index = 0; index < 96; index++) {
            BlockPos candidate = new BlockPos(
                center.getX() + RANDOM.nextInt(horizontalRange * 2 + 1) - horizontalRange,
                center.getY() + RANDOM.nextInt(verticalRange * 2 + 1) - verticalRange,
                center.getZ() + RANDOM.nextInt(horizontalRange * 2 + 1) - horizontalRange
            );
            Identifier blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(candidate).getBlock());
            if (blockId == null) continue;
            // Definitions are indexed by the block's registry key string, the same form used in
            // blockIds.
            List<CustomParticleDefinition> definitions = active.get(blockId.toString());
            if (definitions == null || !level.getBlockState(candidate.below()).isAir()) continue;
            for (CustomParticleDefinition definition : definitions) {
                // Each definition's own range and conditions decide whether it gets this block,
                // even though the box used the widest range.
                if (player.distanceToSqr(candidate.getX() + 0.5, candidate.getY() + 0.5, candidate.getZ() + 0.5) > definition.spawnRange * definition.spawnRange) continue;
                if (!conditionsMatch(level, candidate, definition)) continue;
                List<BlockPos> cache = FALLING_SOURCE_CACHE.computeIfAbsent(definition.id, ignored -> new ArrayList<>());
                // contains stops duplicates, and the while loop evicts the oldest entries beyond
                // 192.
                if (!cache.contains(candidate)) cache.add(candidate.immutable());
                while (cache.size() > 192) cache.remove(0);
            }
        }
    }

    /**
     * Tries up to 16 random columns within spawnRange. Each column is scanned from 8 blocks above
     * the player down to 12 below, clamped inside the world's height limits.
     */
    private static Instance spawnOnGround(ClientLevel level, LocalPlayer player, CustomParticleDefinition definition) {
        int radius = Mth.ceil(definition.spawnRange);
        for (int attempt = 0; attempt < 16; attempt++) {
            int x = player.blockPosition().getX() + RANDOM.nextInt(radius * 2 + 1) - radius;
            int z = player.blockPosition().getZ() + RANDOM.nextInt(radius * 2 + 1) - radius;
            int high = Math.min(level.getMaxY() - 2, player.blockPosition().getY() + 8);
            int low = Math.max(level.getMinY() + 1, player.blockPosition().getY() - 12);
            for (int y = high; y >= low; y--) {
                BlockPos support = new BlockPos(x, y, z);
                BlockState supportState = level.getBlockState(support);
                // An empty blockIds list accepts any supporting block.
                if (!definition.blockIds.isEmpty() && !matchesBlock(supportState, definition.blockIds)) continue;
                VoxelShape shape = supportState.getCollisionShape(level, support);
                // The support needs a collision shape and an air block above, so the particle
                // rests on something solid and open.
                if (shape.isEmpty() || !level.getBlockState(support.above()).isAir()) continue;
                // The top of the collision shape lets the particle sit on partial blocks too; for
                // a bottom slab top is 0.5.
                double top = shape.max(Direction.Axis.Y);
                BlockPos position = support.above();
                if (!conditionsMatch(level, position, definition)) continue;
                // Placed 0.006 above the surface so the flat quad lies just over it, within the
                // middle 84% of the block horizontally.
                return new Instance(definition,
                    x + 0.08 + RANDOM.nextDouble() * 0.84,
                    y + top + 0.006,
                    z + 0.08 + RANDOM.nextDouble() * 0.84,
                    true
                );
            }
        }
        return null;
    }

    /**
     * Returns false at the first failed rule. Values not listed for dimension, weather or time
     * impose no restriction.
     */
    private static boolean conditionsMatch(ClientLevel level, BlockPos position, CustomParticleDefinition definition) {
        // minY and maxY are both inclusive.
        if (position.getY() < definition.minY || position.getY() > definition.maxY) return false;
        String dimension = level.dimension().identifier().toString();
        if (!"any".equals(definition.dimension)) {
            if ("overworld".equals(definition.dimension) && !"minecraft:overworld".equals(dimension)) return false;
            if ("nether".equals(definition.dimension) && !"minecraft:the_nether".equals(dimension)) return false;
            if ("end".equals(definition.dimension) && !"minecraft:the_end".equals(dimension)) return false;
        }
        boolean raining = level.isRaining();
        boolean thunder = level.isThundering();
        if ("clear".equals(definition.weather) && raining) return false;
        // "rain" means raining without thunder; "clear" fails during any rain, thunder included.
        if ("rain".equals(definition.weather) && (!raining || thunder)) return false;
        if ("thunder".equals(definition.weather) && !thunder) return false;
        // The overworld clock is reduced to 0 to 23999. Day covers ticks below 13000 and from
        // 23000 upward, so 12999 is day, 13000 is night and 23000 is day again.
        long time = Math.floorMod(level.getOverworldClockTime(), 24000L);
        boolean day = time < 13000L || time >= 23000L;
        if ("day".equals(definition.time) && !day) return false;
        if ("night".equals(definition.time) && day) return false;
        if (!definition.biomeIds.isEmpty()) {
            // When biomes are listed, the biome's registry key must be one of them.
            String biome = level.getBiome(position).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
            return definition.biomeIds.contains(biome);
        }
        return true;
    }

    /**
     * Compares the block's registry key, as a string, with the definition's block id strings.
     */
    private static boolean matchesBlock(BlockState state, List<String> ids) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && ids.contains(id.toString());
    }

    /**
     * Builds one mesh holding a quad for each visible particle and hands it to drawMesh.
     */
    private static void renderBatch(
        Minecraft minecraft, RenderTarget target, Camera camera, float partialTick,
        CustomParticleDefinition definition, Identifier textureIdentifier, List<Instance> particles) {

        BufferBuilder builder = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Vec3 cameraPosition = camera.position();
        int quadCount = 0;
        for (Instance particle : particles) {
            if (appendParticle(builder, camera, cameraPosition, partialTick, definition, particle)) quadCount++;
        }
        // Even with no quads the builder is built and the result closed, so the builder is always
        // finished.
        if (quadCount <= 0) {
            MeshData empty = builder.build();
            if (empty != null) empty.close();
            return;
        }

        MeshData mesh = null;
        try {
            mesh = builder.build();
            if (mesh != null) drawMesh(minecraft, target, mesh, textureIdentifier, definition.id);
        } catch (RuntimeException exception) {
            // Any runtime failure during build or draw is logged once and then swallowed, so one
            // bad batch does not stop the frame.
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine custom particles", exception);
            }
        } finally {
            // The mesh is closed whether drawing succeeded or not.
            if (mesh != null) mesh.close();
        }
    }

    /**
     * Returns false, adding no vertices, when the particle is fully transparent or squashed to
     * nothing.
     */
    private static boolean appendParticle(
        BufferBuilder builder, Camera camera, Vec3 cameraPosition, float partialTick,
        CustomParticleDefinition definition, Instance particle) {

        float fadeIn = particle.fadeInProgress(partialTick);
        float fadeOut = particle.fadeOutProgress(partialTick);
        float opacityTimeline = animationFactor(definition.fadeInAnimation, "opacity", fadeIn)
            * animationFactor(definition.fadeOutAnimation, "opacity", fadeOut);
        // Alpha comes from the definition's opacity times the fade factors, not from the tint.
        // Opacity 0.8 at half fade-in with an opacity animation gives 0.4 * 255 = 102.
        int alpha = Mth.clamp(Math.round((float)definition.opacity * opacityTimeline * 255f), 0, 255);
        if (alpha <= 0) return false;
        double x = Mth.lerp(partialTick, particle.previousX, particle.x);
        double y = Mth.lerp(partialTick, particle.previousY, particle.y);
        double z = Mth.lerp(partialTick, particle.previousZ, particle.z);
        float squash = animationFactor(definition.fadeInAnimation, "squish", fadeIn)
            * animationFactor(definition.fadeOutAnimation, "squish", fadeOut);
        // A "squish" fade shrinks the quad instead of fading it.
        float halfSize = (float)(particle.size * 0.5) * squash;
        if (halfSize <= 0.00001f) return false;
        // Frames are stacked vertically in the texture and advance every frameTicks ticks of whole
        // age. With 4 frames, frameTicks 5 and age 13, frame is 2 and v spans 0.5 to 0.75.
        int frame = definition.frameCount <= 1 ? 0 : (particle.age / definition.frameTicks) % definition.frameCount;
        float v0 = frame / (float)definition.frameCount;
        float v1 = (frame + 1) / (float)definition.frameCount;
        int red = definition.tint >> 16 & 0xFF;
        int green = definition.tint >> 8 & 0xFF;
        int blue = definition.tint & 0xFF;
        // The 0.05 factor turns age in ticks into seconds. Only billboards use this spin.
        float roll = particle.roll + (float)(definition.rotationSpeed * particle.age * 0.05);

        Vector3f right;
        Vector3f up;
        // Ground particles lie flat in the XZ plane, turned by their own roll, which tick changes
        // as they slide.
        if (particle.ground) {
            float cos = Mth.cos(particle.roll);
            float sin = Mth.sin(particle.roll);
            right = new Vector3f(cos, 0f, sin);
            up = new Vector3f(-sin, 0f, cos);
        } else {
            // Billboards take their right and up axes from the camera, so they always face the
            // viewer.
            Quaternionf rotation = new Quaternionf(camera.rotation());
            right = new Vector3f(1f, 0f, 0f).rotate(rotation);
            up = new Vector3f(0f, 1f, 0f).rotate(rotation);
            if (Math.abs(roll) > 0.0001f) {
                float cos = Mth.cos(roll);
                float sin = Mth.sin(roll);
                Vector3f oldRight = new Vector3f(right);
                // Rotates both axes within the camera plane by roll, saving the old right axis
                // before it is overwritten.
                right.mul(cos).add(new Vector3f(up).mul(sin));
                up.mul(cos).sub(oldRight.mul(sin));
            }
        }
        // Corners go counter-clockwise from bottom-left. v1 is at the bottom, so frame 0 comes
        // from the top of the texture.
        vertex(builder, x, y, z, right, up, -halfSize, -halfSize, cameraPosition, 0f, v1, red, green, blue, alpha);
        vertex(builder, x, y, z, right, up, halfSize, -halfSize, cameraPosition, 1f, v1, red, green, blue, alpha);
        vertex(builder, x, y, z, right, up, halfSize, halfSize, cameraPosition, 1f, v0, red, green, blue, alpha);
        vertex(builder, x, y, z, right, up, -halfSize, halfSize, cameraPosition, 0f, v0, red, green, blue, alpha);
        return true;
    }

    /**
     * Returns 1 unless this property is the chosen animation. Opacity is linear; squish uses
     * smoothstep, so 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float animationFactor(String selected, String target, float progress) {
        if (!target.equals(selected)) return 1f;
        float value = Mth.clamp(progress, 0f, 1f);
        return target.equals("squish") ? value * value * (3f - 2f * value) : value;
    }

    private static void vertex(
        BufferBuilder builder, double x, double y, double z,
        Vector3f right, Vector3f up, float localX, float localY, Vec3 cameraPosition,
        float u, float v, int red, int green, int blue, int alpha) {

        // The camera offset is subtracted in double before casting to float, keeping precision far
        // from the world origin.
        float renderX = (float)(x - cameraPosition.x()) + right.x * localX + up.x * localY;
        float renderY = (float)(y - cameraPosition.y()) + right.y * localX + up.y * localY;
        float renderZ = (float)(z - cameraPosition.z()) + right.z * localX + up.z * localY;
        VertexConsumer vertex = builder.addVertex(renderX, renderY, renderZ);
        vertex.setUv(u, v);
        vertex.setColor(red, green, blue, alpha);
    }

    /**
     * Draws onto the main color and depth targets without clearing them. The empty optionals mean
     * nothing is cleared.
     */
    private static void drawMesh(
        Minecraft minecraft, RenderTarget target, MeshData mesh,
        Identifier textureIdentifier, String definitionId) {

        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) return;
        AbstractTexture texture = minecraft.getTextureManager().getTexture(textureIdentifier);
        if (texture == null || texture.getTextureView() == null) return;

        // Vertices are uploaded under a key per definition, and the quads use the shared
        // sequential quad index buffer.
        GpuBuffer vertexBuffer = TransientMeshArena.upload("custom_particles/" + definitionId, mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = sequential.getBuffer(indexCount);
        // Current model-view matrix, white color modulator, zero offset and identity texture
        // matrix, so vertex colors and UVs pass through unchanged.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(), new Vector4f(1f, 1f, 1f, 1f), new Vector3f(), new Matrix4f()
        );

        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(
            () -> "shine_custom_particles", colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.setUniform("Fog", RenderSystem.getShaderFog());
            // Nearest filtering with clamp-to-edge keeps pixel-art textures sharp and stops
            // neighboring frames bleeding at the strip edges.
            pass.bindTexture("Sampler0", texture.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setVertexBuffer(0, vertexBuffer.slice());
            pass.setIndexBuffer(indexBuffer, sequential.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * -1 for a null path or an unreadable timestamp.
     */
    private static long lastModified(Path path) {
        try { return path == null ? -1L : Files.getLastModifiedTime(path).toMillis(); }
        catch (IOException exception) { return -1L; }
    }

    /**
     * Textures and loaded definitions are kept; only per-level simulation state is cleared.
     */
    private static void reset() {
        PARTICLES.clear();
        SPAWN_ACCUMULATORS.clear();
        FALLING_SOURCE_CACHE.clear();
        lastLevelIdentity = 0;
    }

    /**
     * One live particle. Its previous position is the location from the last tick, used for render
     * interpolation.
     */
    private static final class Instance {
        private final String definitionId;
        private final boolean ground;
        private final int lifetime;
        private final float size;
        private final float phase;
        private double x;
        private double y;
        private double z;
        private double previousX;
        private double previousY;
        private double previousZ;
        private double velocityX;
        private double velocityY;
        private double velocityZ;
        private float roll;
        private int age;

        private Instance(CustomParticleDefinition definition, double x, double y, double z, boolean ground) {
            this.definitionId = definition.id;
            this.ground = ground;
            this.lifetime = definition.lifetimeTicks;
            this.previousX = x;
            this.x = x;
            this.previousY = y;
            this.y = y;
            this.previousZ = z;
            this.z = z;
            // Heading is directionDegrees plus a random spread of up to drift * 18 degrees either
            // way, so drift 1 gives ±18°. Speeds are per second, divided by 20 for each tick.
            double angle = Math.toRadians(definition.directionDegrees + (RANDOM.nextDouble() * 2.0 - 1.0) * definition.drift * 18.0);
            double speed = definition.horizontalSpeed / 20.0;
            this.velocityX = Math.cos(angle) * speed;
            this.velocityZ = Math.sin(angle) * speed;
            this.velocityY = definition.verticalSpeed / 20.0;
            this.phase = RANDOM.nextFloat() * (float)(Math.PI * 2.0);
            this.roll = RANDOM.nextFloat() * (float)(Math.PI * 2.0);
            // Size is uniform in size * (1 - sizeVariation) to size * (1 + sizeVariation).
            this.size = (float)(definition.size * (1.0 - definition.sizeVariation + RANDOM.nextDouble() * definition.sizeVariation * 2.0));
        }

        /**
         * Returns true when the particle should be removed; the previous position is stored first
         * so interpolation starts from the last location.
         */
        private boolean tick(ClientLevel level, LocalPlayer player, CustomParticleDefinition definition) {
            previousX = x;
            previousY = y;
            previousZ = z;
            age++;
            if (age >= lifetime) return true;

            if (ground) {
                double dx = x - player.getX();
                double dz = z - player.getZ();
                double horizontalDistance = dx * dx + dz * dz;
                // horizontalDistance is squared, so 1.45 means about 1.2 blocks. Nearby players
                // push ground particles away and drag them along with part of their own motion.
                if (horizontalDistance < 1.45 && definition.interactionStrength > 0.0) {
                    // The 0.12 floor keeps the push finite when the player stands right on the
                    // particle.
                    double distance = Math.max(0.12, Math.sqrt(horizontalDistance));
                    double strength = definition.interactionStrength * 0.012;
                    velocityX += dx / distance * strength + player.getDeltaMovement().x * 0.08;
                    velocityZ += dz / distance * strength + player.getDeltaMovement().z * 0.08;
                }
                x += velocityX;
                z += velocityZ;
                // Friction of 0.90 per tick makes pushed particles settle quickly.
                velocityX *= 0.90;
                velocityZ *= 0.90;
                roll += (float)((velocityX + velocityZ) * 0.9);
                BlockPos ground = BlockPos.containing(x, y - 0.04, z);
                // A ground particle dies once the block just under it is air or holds fluid.
                if (level.getBlockState(ground).isAir() || !level.getFluidState(ground).isEmpty()) return true;
            } else {
                // A sine wobble along a fixed random heading, scaled by drift. Gravity takes
                // gravity / 400 off the vertical speed each tick.
                double wave = Math.sin(age * 0.09 + phase) * definition.drift * 0.0035;
                velocityX += Math.cos(phase) * wave;
                velocityZ += Math.sin(phase) * wave;
                velocityY -= definition.gravity / 400.0;
                double nextX = x + velocityX;
                double nextY = y + velocityY;
                double nextZ = z + velocityZ;
                BlockPos next = BlockPos.containing(nextX, nextY, nextZ);
                BlockState state = level.getBlockState(next);
                // Moving into any non-air block kills the particle, unless that block holds water.
                if (!state.isAir() && !state.getFluidState().is(FluidTags.WATER)) return true;
                x = nextX;
                y = nextY;
                z = nextZ;
                velocityX *= 0.995;
                velocityZ *= 0.995;
            }

            // Particles also die when conditions stop matching where they are, or when they move
            // more than spawnRange + 12 blocks from the player.
            if (!conditionsMatch(level, BlockPos.containing(x, y, z), definition)) return true;
            double maxDistance = definition.spawnRange + 12.0;
            return player.distanceToSqr(x, y, z) > maxDistance * maxDistance;
        }

        /**
         * Rises from 0 to 1 over the first 8 ticks.
         */
        private float fadeInProgress(float partialTick) {
            float effectiveAge = age + partialTick;
            return Mth.clamp(effectiveAge / 8f, 0f, 1f);
        }

        /**
         * Falls to 0 over the last 20 ticks: with lifetime 100, age 90 and partial 0.5 it gives
         * 0.475.
         */
        private float fadeOutProgress(float partialTick) {
            float effectiveAge = age + partialTick;
            return Mth.clamp((lifetime - effectiveAge) / 20f, 0f, 1f);
        }
    }

    /**
     * A loaded texture together with the path and timestamp it came from, compared on reload to
     * decide whether to reuse it.
     */
    private record TextureHandle(Path path, long modified, Identifier identifier, DynamicTexture texture) {}
}
