package com.quavolin.client.selection;

import com.quavolin.api.v2.ShineRenderChannel;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.resource.ShineResourceDefaults;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Looks up the bloom source strength (configuration scale 0..500) of blocks, entity textures and
 * particles, and the bloom radius profile of blocks.
 *
 * <p>The configured strength comes from the user's override for the id, else the strength a
 * resource pack gives for it, else the matching default (light-emitting blocks, other blocks,
 * entity textures, particles). Interop rules then decide the effective strength, which is 0 while
 * bloom, the master toggle or the content is off. Results are cached and dropped whenever the bloom
 * settings, the resource defaults, the interop rules, the master toggle or the level change; while a
 * render scope holds BLOOM_SOURCE, strengths read 0 and nothing is cached.
 */
public final class BloomSelection {
    private static final double OFF_THRESHOLD = 1.0E-5D;

    private static final ConcurrentMap<BlockState, Double> BLOCK_STRENGTHS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Block, Integer> BLOCK_RADIUS_PROFILES = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Double> ENTITY_TEXTURE_STRENGTHS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Double> PARTICLE_STRENGTHS = new ConcurrentHashMap<>();
    private static volatile CacheKey cacheKey;

    private BloomSelection() {
    }

    public static double getBlockSourceStrength(BlockState state) {
        if (state == null) {
            return 0.0D;
        }
        refreshCachesIfNeeded();
        return ShineInteropManager.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE) ? BLOCK_STRENGTHS.computeIfAbsent(state, BloomSelection::computeBlockStrength) : 0.0D;
    }

    /**
     * 0 (the default radius) for blocks that are no bloom source; otherwise the configured
     * profile, clamped to 0..2.
     */
    public static int getBlockRadiusProfile(BlockState state) {
        if (state == null || getBlockSourceStrength(state) <= OFF_THRESHOLD) {
            return 0;
        }
        return BLOCK_RADIUS_PROFILES.computeIfAbsent(state.getBlock(), BloomSelection::computeRadiusProfile);
    }

    /**
     * Keyed by the full texture id, e.g. "minecraft:textures/entity/creeper/creeper.png".
     */
    public static double getEntityTextureSourceStrength(String textureId) {
        if (textureId == null || textureId.isBlank()) {
            return 0.0D;
        }
        refreshCachesIfNeeded();
        return ShineInteropManager.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE) ? ENTITY_TEXTURE_STRENGTHS.computeIfAbsent(textureId, BloomSelection::computeEntityTextureStrength) : 0.0D;
    }

    /**
     * Keyed by the particle type id; particles without a registered type ("") get no bloom.
     */
    public static double getParticleSourceStrength(String particleId) {
        if (particleId == null || particleId.isBlank()) {
            return 0.0D;
        }
        refreshCachesIfNeeded();
        return ShineInteropManager.isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE) ? PARTICLE_STRENGTHS.computeIfAbsent(particleId, BloomSelection::computeParticleStrength) : 0.0D;
    }

    private static double computeBlockStrength(BlockState state) {
        BloomConfig.Data config = BloomConfig.get();
        if (config == null) {
            return 0.0D;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String blockId = id == null ? "" : id.toString();
        double fallback = state.getLightEmission() > 0 ? config.defaultLightSourceStrength : config.defaultNonLightStrength;
        Map<String, ? extends Number> overrides = config.sourceStrengthOverrides;
        double configured = configuredStrength(blockId, overrides, fallback);
        return ShineInteropManager.bloomSourceStrength(configured, ShineContentContexts.block(state));
    }

    private static int computeRadiusProfile(Block block) {
        BloomConfig.Data config = BloomConfig.get();
        Map<String, ? extends Number> profiles = config == null ? null : config.sourceRadiusProfiles;
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (profiles == null || id == null) {
            return 0;
        }
        Number profile = profiles.get(id.toString());
        return profile == null ? 0 : Math.max(0, Math.min(2, profile.intValue()));
    }

    private static double computeEntityTextureStrength(String textureId) {
        BloomConfig.Data config = BloomConfig.get();
        if (config == null) {
            return 0.0D;
        }
        Map<String, ? extends Number> overrides = config.entityTextureStrengthOverrides;
        double configured = configuredStrength(textureId, overrides, config.defaultEntityTextureStrength);
        return ShineInteropManager.bloomSourceStrength(configured, ShineContentContexts.texture(textureId));
    }

    private static double computeParticleStrength(String particleId) {
        BloomConfig.Data config = BloomConfig.get();
        if (config == null) {
            return 0.0D;
        }
        Map<String, ? extends Number> overrides = config.particleStrengthOverrides;
        double configured = configuredStrength(particleId, overrides, config.defaultParticleStrength);
        return ShineInteropManager.bloomSourceStrength(configured, ShineContentContexts.particle(particleId));
    }

    /**
     * User override first, then a resource pack's strength, then the fallback. A non-finite value
     * counts as absent.
     */
    private static double configuredStrength(String id, Map<String, ? extends Number> overrides, double fallback) {
        if (overrides != null) {
            Number override = overrides.get(id);
            if (override != null && Double.isFinite(override.doubleValue())) {
                return override.doubleValue();
            }
        }
        Double resourceDefault = ShineResourceDefaults.bloomSourceStrength(id);
        if (resourceDefault != null && Double.isFinite(resourceDefault)) {
            return resourceDefault;
        }
        return fallback;
    }

    private static void refreshCachesIfNeeded() {
        Minecraft minecraft = Minecraft.getInstance();
        CacheKey key = new CacheKey(
                BloomConfig.get(),
                BloomPostProcessor.configGeneration(),
                ShineResourceDefaults.version(),
                ShineInteropManager.ruleVersion(),
                ShineMasterToggle.version(),
                minecraft == null ? null : minecraft.level
        );
        // Fast path without locking; the volatile read shows a key published by another thread.
        if (key.equals(cacheKey)) {
            return;
        }
        synchronized (BloomSelection.class) {
            if (key.equals(cacheKey)) {
                return;
            }
            // Cleared before the new key is published, so values computed under the old settings
            // are not kept under the new key.
            BLOCK_STRENGTHS.clear();
            BLOCK_RADIUS_PROFILES.clear();
            ENTITY_TEXTURE_STRENGTHS.clear();
            PARTICLE_STRENGTHS.clear();
            cacheKey = key;
        }
    }

    /**
     * The settings object and the level are compared by identity: saving the bloom settings
     * installs a new settings object, and a new level is a new object.
     */
    private record CacheKey(Object config, long configGeneration, long resourceVersion, long ruleVersion,
            long masterVersion, Object level) {
        @Override
        public boolean equals(Object other) {
            return other instanceof CacheKey key
                    && this.config == key.config
                    && this.configGeneration == key.configGeneration
                    && this.resourceVersion == key.resourceVersion
                    && this.ruleVersion == key.ruleVersion
                    && this.masterVersion == key.masterVersion
                    && this.level == key.level;
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(this.config), this.configGeneration, this.resourceVersion,
                    this.ruleVersion, this.masterVersion, System.identityHashCode(this.level));
        }
    }
}
