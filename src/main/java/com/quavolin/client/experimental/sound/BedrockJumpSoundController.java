/*
 * Plays a jump or landing sound for the client player, picked by the block underfoot. tick runs
 * once per client tick and compares the current ground flag and vertical velocity with the
 * previous tick's values, which are kept in static fields between calls. When the player leaves
 * the ground moving upward or lands after falling fast enough, play is called. play checks the
 * cooldown and the ShineSoundInterop playback hook, then applies volume and a randomized pitch.
 * resolveGroundState finds the block underfoot, materialFor maps its registry id to a Material,
 * and soundFor turns that Material into a sound.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;

public final class BedrockJumpSoundController {
    /**
     * Shared random source, used only for pitch jitter in play.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();

    /**
     * Identity hashes of the last level and player seen; reset sets them to zero, so the next tick
     * with a world present takes the re-baseline branch.
     */
    private static int lastLevelIdentity;
    private static int lastPlayerIdentity;
    private static boolean lastOnGround;
    private static double lastYVelocity;
    /**
     * Set by play after each sound and lowered by one per tick in tick; while it is positive, play
     * returns without sound.
     */
    private static int cooldownTicks;
    /**
     * Block under the player as last seen while grounded; a jump is only detected once the player
     * is already airborne, so the sound uses this block instead.
     */
    private static class_2680 lastGroundState;

    private BedrockJumpSoundController() {
    }

    public static void tick(class_310 minecraft) {
        if (minecraft == null || minecraft.field_1687 == null || minecraft.field_1724 == null) {
            reset();
            return;
        }

        class_638 level = minecraft.field_1687;
        class_746 player = minecraft.field_1724;
        int levelIdentity = System.identityHashCode(level);
        int playerIdentity = System.identityHashCode(player);
        // A new level or player instance only re-establishes the baseline; no sound is played this tick.
        if (levelIdentity != lastLevelIdentity || playerIdentity != lastPlayerIdentity) {
            lastLevelIdentity = levelIdentity;
            lastPlayerIdentity = playerIdentity;
            lastOnGround = player.method_24828();
            lastYVelocity = player.method_18798().field_1351;
            lastGroundState = resolveGroundState(level, player);
            cooldownTicks = 0;
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean enabled = config != null
                && config.enabled
                && config.bedrockJumpSoundsEnabled
                && (config.bedrockJumpSoundsJumpEnabled || config.bedrockJumpSoundsLandEnabled);
        boolean onGround = player.method_24828();
        class_243 delta = player.method_18798();
        // The cooldown counts down even while the feature is disabled, so it expires in real
        // ticks.
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }

        // When disabled, state is still tracked, so turning the feature back on cannot see a stale
        // ground-to-air or air-to-ground change.
        if (!enabled || player.method_7325()) {
            if (onGround) {
                lastGroundState = resolveGroundState(level, player);
            }
            lastOnGround = onGround;
            lastYVelocity = delta.field_1351;
            return;
        }

        // A jump needs grounded-last-tick, airborne-now and upward speed above 0.03; walking off
        // an edge with zero or falling velocity plays nothing.
        if (lastOnGround && !onGround && delta.field_1351 > 0.03D && config.bedrockJumpSoundsJumpEnabled) {
            play(level, player, lastGroundState == null ? resolveGroundState(level, player) : lastGroundState, config, true);
        } else if (!lastOnGround && onGround && -lastYVelocity >= config.bedrockJumpSoundsLandMinVelocity && config.bedrockJumpSoundsLandEnabled) {
            class_2680 groundState = resolveGroundState(level, player);
            play(level, player, groundState, config, false);
            lastGroundState = groundState;
        } else if (onGround) {
            lastGroundState = resolveGroundState(level, player);
        }

        lastOnGround = onGround;
        lastYVelocity = delta.field_1351;
    }

    private static void reset() {
        lastLevelIdentity = 0;
        lastPlayerIdentity = 0;
        lastOnGround = false;
        lastYVelocity = 0.0D;
        cooldownTicks = 0;
        lastGroundState = null;
    }

    private static void play(class_638 level, class_746 player, class_2680 state, ExperimentalConfig config, boolean jump) {
        // A null state means both blocks checked below the feet were air.
        if (state == null || cooldownTicks > 0) {
            return;
        }
        Material material = materialFor(state);
        class_3414 sound = soundFor(material);
        class_2338 sourcePos = class_2338.method_49637(player.method_23317(), player.method_23318() - 0.2D, player.method_23321());
        if (!ShineSoundInterop.allowsPlayback(ShineFeatures.BEDROCK_JUMP_SOUNDS, level, sourcePos, state, sound)) {
            return;
        }
        // Example: master 0.8 times land 0.5 gives 0.4. A zero result returns before the cooldown
        // is set.
        float typeVolume = (float)(config.bedrockJumpSoundsMasterVolume * (jump ? config.bedrockJumpSoundsJumpVolume : config.bedrockJumpSoundsLandVolume));
        if (typeVolume <= 0.0F) {
            return;
        }
        // The random float in [0,1) is rescaled to [-1,1) and then times the spread; pitch 1.0
        // with spread 0.1 gives 0.9 to 1.1 before clamping to 0.05..4.
        float random = (RANDOM.method_43057() * 2.0F - 1.0F) * (float)config.bedrockJumpSoundsPitchRandom;
        float pitch = class_3532.method_15363((float)config.bedrockJumpSoundsPitch + random, 0.05F, 4.0F);
        level.method_8486(
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                sound,
                class_3419.field_15248,
                typeVolume,
                pitch,
                false
        );
        // A negative configured cooldown is treated as zero.
        cooldownTicks = Math.max(0, config.bedrockJumpSoundsCooldownTicks);
    }

    /**
     * Looks 0.2 below the feet and then one block lower if that is air; returns null when both are
     * air.
     */
    private static class_2680 resolveGroundState(class_638 level, class_746 player) {
        class_2338 base = class_2338.method_49637(player.method_23317(), player.method_23318() - 0.2D, player.method_23321());
        class_2680 state = level.method_8320(base);
        if (!state.method_26215()) {
            return state;
        }
        state = level.method_8320(base.method_10074());
        return state.method_26215() ? null : state;
    }

    private static Material materialFor(class_2680 state) {
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
        // The first match wins, so order matters: "bedrock" contains "bed" and is excluded here,
        // and "sandstone" matches "sand" before the STONE fallback.
        if (containsAny(id, "wool", "carpet", "banner") || (containsAny(id, "bed") && !containsAny(id, "bedrock"))) {
            return Material.CLOTH;
        }
        if (containsAny(id, "snow", "powder_snow")) {
            return Material.SNOW;
        }
        if (state.method_26164(class_3481.field_15466) || containsAny(id, "sand")) {
            return Material.SAND;
        }
        if (containsAny(id, "gravel")) {
            return Material.GRAVEL;
        }
        if (containsAny(id, "planks", "_log", "_wood", "_stem", "_hyphae", "bamboo", "fence", "door", "trapdoor", "sign", "chest", "barrel", "bookshelf", "ladder")) {
            return Material.WOOD;
        }
        if (state.method_26164(class_3481.field_29822) || containsAny(id, "grass", "moss", "mud", "farmland", "podzol", "mycelium", "nylium", "leaves", "vine")) {
            return Material.GRASS;
        }
        return Material.STONE;
    }

    /**
     * This is plain substring matching: "mud" also matches "mud_bricks", which then counts as
     * GRASS.
     */
    private static boolean containsAny(String id, String... tokens) {
        for (String token : tokens) {
            if (id.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static class_3414 soundFor(Material material) {
        // The switch covers every Material constant, so each one maps to exactly one sound.
        return switch (material) {
            case CLOTH -> BloomMod.BEDROCK_JUMP_CLOTH_SOUND;
            case WOOD -> BloomMod.BEDROCK_JUMP_WOOD_SOUND;
            case STONE -> BloomMod.BEDROCK_JUMP_STONE_SOUND;
            case GRASS -> BloomMod.BEDROCK_JUMP_GRASS_SOUND;
            case SAND -> BloomMod.BEDROCK_JUMP_SAND_SOUND;
            case GRAVEL -> BloomMod.BEDROCK_JUMP_GRAVEL_SOUND;
            case SNOW -> BloomMod.BEDROCK_JUMP_SNOW_SOUND;
        };
    }

    private enum Material {
        CLOTH,
        GRASS,
        GRAVEL,
        SAND,
        SNOW,
        STONE,
        WOOD
    }
}
