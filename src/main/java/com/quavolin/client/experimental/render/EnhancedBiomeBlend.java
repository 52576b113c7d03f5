/*
 * Adjusts biome tint blending when both the biome colors option and the enhanced blending option
 * are on. effectiveRadius replaces the vanilla blend radius with a configured one limited to 0–12.
 * wrap puts a ColorResolver behind one that passes every color it produces through
 * ExperimentalBiomeColorResolver.resolveSourceColor, sampled at a fixed Y. The config object read
 * at wrap time is kept by the wrapper and used for all of its samples.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

public final class EnhancedBiomeBlend {
    private EnhancedBiomeBlend() {
    }

    /**
     * With either flag off or no config, the vanilla radius is returned as is. Otherwise the
     * configured radius is used, for example a value of 20 becomes 12.
     */
    public static int effectiveRadius(int vanillaRadius) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.biomeColorsEnabled || !config.enhancedBiomeBlendingEnabled) {
            return vanillaRadius;
        }
        return Mth.clamp(config.enhancedBiomeBlendRadius, 0, 12);
    }

    /**
     * The delegate is returned unwrapped when any flag is off or when no target is known for it.
     * It is also returned unwrapped when it is already a SourceColorResolver, so repeated calls
     * never stack wrappers.
     */
    public static ColorResolver wrap(ClientLevel level, int sampleY, ColorResolver delegate) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        ExperimentalBiomeColorResolver.Target target = ExperimentalBiomeColorResolver.targetFor(delegate);
        if (level == null
                || config == null
                || !config.biomeColorsEnabled
                || !config.enhancedBiomeBlendingEnabled
                || target == null
                || delegate instanceof SourceColorResolver) {
            return delegate;
        }
        return new SourceColorResolver(level, sampleY, delegate, target, config);
    }

    private static final class SourceColorResolver implements ColorResolver {
        private final ClientLevel level;
        private final int sampleY;
        private final ColorResolver delegate;
        private final ExperimentalBiomeColorResolver.Target target;
        private final ExperimentalConfig config;
        private final Registry<Biome> biomeRegistry;
        /**
         * Keyed by object identity, so each biome instance is looked up in the registry once. A
         * biome missing from the registry is cached as an empty id.
         */
        private final Map<Biome, String> biomeIds = new IdentityHashMap<>();
        /**
         * Reused for every sample, so one wrapper must not be called from several threads at the
         * same time.
         */
        private final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        private SourceColorResolver(ClientLevel level,
                                    int sampleY,
                                    ColorResolver delegate,
                                    ExperimentalBiomeColorResolver.Target target,
                                    ExperimentalConfig config) {
            this.level = level;
            this.sampleY = sampleY;
            this.delegate = delegate;
            this.target = target;
            this.config = config;
            // Resolved once at construction, and it throws here if the level has no biome
            // registry.
            this.biomeRegistry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        }

        @Override
        public int getColor(Biome biome, double x, double z) {
            // The delegate's color is computed first and then handed on as the base that
            // resolveSourceColor adjusts.
            int baseColor = this.delegate.getColor(biome, x, z);
            String biomeId = this.biomeIds.computeIfAbsent(biome, ignored -> this.resolveBiomeId(biome));
            // Coordinates are floored, not truncated, so x = -0.5 samples block -1. The Y always
            // comes from the wrapper's sampleY.
            this.samplePos.set(Mth.floor(x), this.sampleY, Mth.floor(z));
            return ExperimentalBiomeColorResolver.resolveSourceColor(
                    this.config,
                    this.level,
                    this.samplePos,
                    biomeId,
                    baseColor,
                    this.target
            );
        }

        private String resolveBiomeId(Biome biome) {
            Identifier key = this.biomeRegistry.getKey(biome);
            return key == null ? "" : key.toString();
        }
    }
}
