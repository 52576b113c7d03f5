package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Bridge for {@link GameRenderer}'s frame resource pool field
 * {@code resourcePool}.
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Getter only; there is no setter, so the renderer keeps its cross-frame pool.
     */
    @Accessor(value = "resourcePool")
    CrossFrameResourcePool bloom$getResourcePool();
}
