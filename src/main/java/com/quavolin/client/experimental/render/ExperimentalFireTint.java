/*
 * Derives the lava-based colour used to tint fire, the player's fire overlay and burning entities,
 * all through ExperimentalLavaNoiseTint, with -1 meaning "keep the caller's colour". colorAt is
 * the shared lookup for all of them. The entity path stores its result in a per-thread slot
 * through pushEntityFlameColor. currentEntityFlameArgb reads that slot while the entity draws, and
 * popEntityFlameColor restores the earlier value afterwards. Push and pop calls must be paired in
 * nesting order, and the remaining helpers convert between packed colours and float channels.
 */
package com.quavolin.client.experimental.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ExperimentalFireTint {
    /**
     * Holds -1 on each thread until something is pushed; a negative value can mark "no tint"
     * because the colours stored here are masked to 24 bits and so are never negative.
     */
    private static final ThreadLocal<Integer> ENTITY_FLAME_COLOR = ThreadLocal.withInitial(() -> -1);

    private ExperimentalFireTint() {
    }

    public static boolean isTintableFire(BlockState state) {
        return state != null && (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE));
    }

    /**
     * Samples the column centre, which floors back to this block, and returns -1 when no biome
     * lava colour applies at pos or at its +x, +z or diagonal neighbours.
     */
    public static int colorAt(BlockAndTintGetter level, BlockPos pos) {
        if (level == null || pos == null
                || !ExperimentalLavaNoiseTint.hasBiomeLavaColorAt(level, pos)) {
            return -1;
        }
        return ExperimentalLavaNoiseTint.biomeLavaColorAt(level, pos, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public static int playerOverlayColor(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return -1;
        }
        // Uses the eye position, so the overlay follows the block the camera is in rather than the
        // one at the feet.
        BlockPos pos = BlockPos.containing(
                minecraft.player.getX(),
                minecraft.player.getEyeY(),
                minecraft.player.getZ()
        );
        return colorAt(minecraft.level, pos);
    }

    /**
     * Sets the flame tint for the entity currently being rendered on this thread
     * and returns the previous value so it can be restored.
     */
    public static int pushEntityFlameColor(EntityRenderState state) {
        int previous = ENTITY_FLAME_COLOR.get();
        ENTITY_FLAME_COLOR.set(entityFlameColor(state));
        return previous;
    }

    /**
     * Pass the value the matching push returned, so a nested entity render hands the outer
     * entity's tint back.
     */
    public static void popEntityFlameColor(int previous) {
        ENTITY_FLAME_COLOR.set(previous);
    }

    public static int currentEntityFlameArgb(int fallbackColor) {
        int color = ENTITY_FLAME_COLOR.get();
        if (color < 0) {
            return fallbackColor;
        }
        // Alpha comes from the fallback, and 0 is raised to fully opaque; a fallback of 0x80FFFFFF
        // with tint 0x3366CC gives 0x803366CC.
        int alpha = (fallbackColor >>> 24) & 0xFF;
        if (alpha == 0) {
            alpha = 255;
        }
        return argb(color, alpha);
    }

    public static int argb(int color) {
        return argb(color, 255);
    }

    public static int argb(int color, int alpha) {
        // Alpha is clamped to 0–255 and the high byte of color is dropped, so an alpha of 300
        // becomes 0xFF.
        return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    public static float red(int color) {
        return channel(color, 16);
    }

    public static float green(int color) {
        return channel(color, 8);
    }

    public static float blue(int color) {
        return channel(color, 0);
    }

    private static int entityFlameColor(EntityRenderState state) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || state == null) {
            return -1;
        }
        // Samples at half the eye height above the entity's y, never below it; y 64.0 with eye
        // height 1.62 gives 64.81, which is block y 64.
        BlockPos pos = BlockPos.containing(
                state.x,
                state.y + Math.max(0.0F, state.eyeHeight * 0.5F),
                state.z
        );
        return colorAt(minecraft.level, pos);
    }

    private static float channel(int color, int shift) {
        // Returns the channel as 0.0–1.0, so 0xFF gives 1.0 and 0x66 gives 0.4.
        return ((color >> shift) & 0xFF) / 255.0F;
    }
}
