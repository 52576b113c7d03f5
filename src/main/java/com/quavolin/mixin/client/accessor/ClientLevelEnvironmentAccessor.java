package com.quavolin.mixin.client.accessor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Bridge for {@link net.minecraft.client.multiplayer.ClientLevel}'s
 * environment attribute hooks: a read/write accessor for the
 * {@code environmentAttributes} field and an invoker for
 * {@code addEnvironmentAttributeLayers}.
 */
@Mixin(ClientLevel.class)
public interface ClientLevelEnvironmentAccessor {
    /**
     * Getter for the level's current environment attribute system.
     */
    @Accessor("environmentAttributes")
    EnvironmentAttributeSystem shine$getEnvironmentAttributes();

    @Mutable
    @Accessor("environmentAttributes")
    void shine$setEnvironmentAttributes(EnvironmentAttributeSystem value);

    /**
     * Pass the builder being assembled and keep the one returned.
     */
    @Invoker("addEnvironmentAttributeLayers")
    EnvironmentAttributeSystem.Builder shine$addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder);
}
