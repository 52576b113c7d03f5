/*
 * Each colour query asks the delegate first, then hands the state and that colour, plus level and
 * position when available, to ExperimentalLeafBlockColorResolver, which decides the returned
 * colour.
 */
package com.quavolin.client.experimental.render;

import java.util.Set;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block tint source that passes the original tint of the delegate (or white
 * without one) through the leaf color resolver.
 */
public final class LeafBlockTintSource implements BlockTintSource {
    /**
     * White RGB with a zero alpha byte, used as the input colour when there is no delegate.
     */
    private static final int WHITE = 0x00FFFFFF;

    private final BlockTintSource delegate;

    public LeafBlockTintSource(final BlockTintSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public int color(final BlockState state) {
        // Without a world context only the state and colour reach the resolver.
        final int originalColor = this.delegate == null ? WHITE : this.delegate.color(state);
        return ExperimentalLeafBlockColorResolver.resolve(state, originalColor);
    }

    @Override
    public int colorInWorld(final BlockState state, final BlockAndTintGetter level, final BlockPos pos) {
        final int originalColor = this.delegate == null ? WHITE : this.delegate.colorInWorld(state, level, pos);
        return ExperimentalLeafBlockColorResolver.resolve(level, pos, state, originalColor);
    }

    @Override
    public int colorAsTerrainParticle(final BlockState state, final BlockAndTintGetter level, final BlockPos pos) {
        // Particle tints start from the delegate's particle colour but go through the same
        // in-world resolver as block faces.
        final int originalColor = this.delegate == null
                ? WHITE
                : this.delegate.colorAsTerrainParticle(state, level, pos);
        return ExperimentalLeafBlockColorResolver.resolve(level, pos, state, originalColor);
    }

    @Override
    public Set<Property<?>> relevantProperties() {
        // Reports the delegate's state properties, or none without a delegate.
        return this.delegate == null ? Set.of() : this.delegate.relevantProperties();
    }
}
