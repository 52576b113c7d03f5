/*
 * Builds an environment attribute system for the current client level whose positional layers pass
 * fog, underwater fog, sky and sunrise colors through ShineEnvironmentVisualModel, then installs
 * it on that level through a mixin accessor. update can be called repeatedly. One shared
 * InstalledState remembers the last level and the system built for it. A new system is built only
 * when the level changes or the level no longer holds that system.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.mixin.client.accessor.ClientLevelEnvironmentAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

/** Applies Shine environment perception as vanilla Environment Attribute layers. */
public final class ShineEnvironmentPipeline {
    /**
     * values() returns a new array on every call, so the constants are copied once here and reused
     * for every build.
     */
    private static final Channel[] CHANNELS = Channel.values();
    private static final InstalledState INSTALLED = new InstalledState();

    private ShineEnvironmentPipeline() {}

    public static void update(Minecraft minecraft) {
        // A null client is treated the same as having no level, which clears the tracked state.
        INSTALLED.update(minecraft == null ? null : minecraft.level);
    }

    private static EnvironmentAttributeSystem createSystem(ClientLevel level) {
        ClientLevelEnvironmentAccessor accessor = (ClientLevelEnvironmentAccessor) level;
        // The level's own layers are added to the builder first, and the Shine channels are added
        // after them in declaration order.
        EnvironmentAttributeSystem.Builder builder = accessor.shine$addEnvironmentAttributeLayers(EnvironmentAttributeSystem.builder());
        for (Channel channel : CHANNELS) channel.install(builder, level);
        return builder.build();
    }

    private enum Channel {
        FOG_COLOR {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                // Each layer captures the level it was built for and hands the incoming value to
                // the model as original to adjust.
                builder.addPositionalLayer(EnvironmentAttributes.FOG_COLOR, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.fogColor(level, pos, original));
            }
        },
        FOG_START {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                builder.addPositionalLayer(EnvironmentAttributes.FOG_START_DISTANCE, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.fogStart(level, pos, original));
            }
        },
        FOG_END {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                builder.addPositionalLayer(EnvironmentAttributes.FOG_END_DISTANCE, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.fogEnd(level, pos, original));
            }
        },
        UNDERWATER_FOG_START {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                builder.addPositionalLayer(EnvironmentAttributes.WATER_FOG_START_DISTANCE, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.underwaterFogStart(level, pos, original));
            }
        },
        UNDERWATER_FOG_END {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                builder.addPositionalLayer(EnvironmentAttributes.WATER_FOG_END_DISTANCE, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.underwaterFogEnd(level, pos, original));
            }
        },
        SKY_COLOR {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                builder.addPositionalLayer(EnvironmentAttributes.SKY_COLOR, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.skyColor(level, pos, original));
            }
        },
        SUNRISE_COLOR {
            @Override void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
                builder.addPositionalLayer(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, (original, pos, weights) ->
                        ShineEnvironmentVisualModel.sunriseSunsetColor(level, pos, original));
            }
        };

        /**
         * Each constant registers exactly one positional layer for its own attribute.
         */
        abstract void install(EnvironmentAttributeSystem.Builder builder, ClientLevel level);
    }

    private static final class InstalledState {
        private ClientLevel level;
        private EnvironmentAttributeSystem system;

        private void update(ClientLevel nextLevel) {
            if (nextLevel == null) { clear(); return; }
            ClientLevelEnvironmentAccessor accessor = (ClientLevelEnvironmentAccessor) nextLevel;
            // Switching levels drops the cached system so the new level always gets a freshly
            // built one.
            if (nextLevel != level) { level = nextLevel; system = null; }
            // For example, if other code replaced the level's system after ours was installed,
            // this check fails and a new system is built and installed again.
            if (system != null && accessor.shine$getEnvironmentAttributes() == system) return;
            system = createSystem(nextLevel);
            accessor.shine$setEnvironmentAttributes(system);
        }

        /**
         * Dropping both references makes the next non-null level go through a full rebuild.
         */
        private void clear() { level = null; system = null; }
    }
}
