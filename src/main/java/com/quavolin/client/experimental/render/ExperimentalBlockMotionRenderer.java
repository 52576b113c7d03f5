/*
 * Maps configured block ids to motion-profile slots and packs those profiles into the uniform data
 * that terrain shaders read. profileIndexForBlock numbers enabled profiles in the config map's
 * iteration order, and activeProfiles walks the same map the same way. A block's index therefore
 * matches the slot its scalars are written to, as long as the map is unchanged between meshing and
 * upload. The GL path caches uniform locations per program id, while sodiumVulkanUniforms returns
 * the same packed arrays instead. bottomSkirtDepth decides how far a moving block's sides reach
 * down over the block beneath it.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

/**
 * Shared active-profile uniform upload used by Shine's vanilla and Sodium terrain shaders.
 *
 * <p>Per-profile scalars are packed into two vec4 arrays. At most fifteen enabled profiles are
 * uploaded; profile index zero is the no-motion path.</p>
 */
public final class ExperimentalBlockMotionRenderer {
    public static final int MAX_ACTIVE_PROFILES = 15;
    /**
     * Fixes each array at 16 vec4s (64 floats) however many profiles are active, so unused slots
     * upload as zeros.
     */
    private static final int SHADER_PROFILE_CAPACITY = 16;

    /**
     * Filled lazily on the first upload for each program id; nothing in this class removes
     * entries.
     */
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Captured when the class loads; shader time counts seconds from this point.
     */
    private static final long TIME_ORIGIN_NANOS = System.nanoTime();

    private ExperimentalBlockMotionRenderer() {
    }

    public static int profileIndexForBlock(BlockState blockState) {
        if (blockState == null) {
            return 0;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.blockMotionEnabled
                || config.blockMotionBlocks == null
                || config.blockMotionBlocks.isEmpty()) {
            return 0;
        }

        // Compared as namespace:path strings, the same form as the config map keys.
        String blockId = BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString();
        // Counts only non-null, enabled profiles, which is the same numbering activeProfiles uses.
        // With entries a (disabled), b and c, block c gets 2 and block a gets 0.
        int index = 1;
        for (Map.Entry<String, ExperimentalConfig.BlockMotionProfile> entry : config.blockMotionBlocks.entrySet()) {
            ExperimentalConfig.BlockMotionProfile profile = entry.getValue();
            if (profile == null || !profile.enabled) {
                continue;
            }
            if (entry.getKey().equals(blockId)) {
                return index;
            }
            index++;
            // After the fifteenth enabled non-match the index would be 16, past the last shader
            // slot, so later blocks get no motion.
            if (index > MAX_ACTIVE_PROFILES) {
                break;
            }
        }
        return 0;
    }

    /**
     * Depth by which a moving block's side faces extend downward over the block below. Zero when the
     * profile only moves top faces, the block below has no sturdy top face, or the block below moves too.
     */
    public static float bottomSkirtDepth(BlockState blockState, BlockAndTintGetter level, BlockPos blockPos) {
        if (blockState == null || level == null || blockPos == null) {
            return 0.0F;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        int profileIndex = profileIndexForBlock(blockState);
        if (config == null || profileIndex <= 0 || config.blockMotionBlocks == null) {
            return 0.0F;
        }
        String blockId = BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString();
        // Looked up directly by id; the index check above already ensures the profile is enabled
        // and among the first fifteen.
        ExperimentalConfig.BlockMotionProfile profile = config.blockMotionBlocks.get(blockId);
        // Zero speed or zero amplitude produces no displacement, so there is no gap to cover.
        if (profile == null || !profile.enabled || profile.topFacesOnly || profile.speed <= 0.0 || profile.amplitude <= 0.0) {
            return 0.0F;
        }
        BlockPos belowPos = blockPos.below();
        BlockState belowState = level.getBlockState(belowPos);
        // A skirt is only drawn over a sturdy top face; air or a partial top below gets none.
        if (belowState == null || belowState.isAir() || !belowState.isFaceSturdy(level, belowPos, Direction.UP)) {
            return 0.0F;
        }
        // A moving block below has its own displacement, so a skirt would overlap it.
        if (profileIndexForBlock(belowState) > 0) {
            return 0.0F;
        }
        // Depth is the clamped amplitude plus a small margin: amplitude 0.05 gives 0.052, and any
        // amplitude of 0.16 or more gives 0.162.
        double amplitude = clamp(profile.amplitude, 0.0, 0.16);
        return (float) Math.min(0.162, amplitude + 0.002);
    }

    public static void uploadVanillaTerrainUniforms(int programId) {
        uploadUniforms(programId);
    }

    public static void uploadSodiumTerrainUniforms(int programId) {
        uploadUniforms(programId);
    }

    private static void uploadUniforms(int programId) {
        // Program 0 means no program in GL, so nothing is queried or uploaded.
        if (programId == 0) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            // Falls back to defaults so the uniforms still get values before any config exists.
            config = ExperimentalConfig.defaults();
        }
        List<ProfileSlot> profiles = activeProfiles(config);
        // The shader flag also needs at least one enabled profile, so an empty list turns motion
        // off.
        boolean enabled = config.enabled
                && config.blockMotionEnabled
                && !profiles.isEmpty();
        // glUniform calls write to the program currently in use, so callers must bind programId
        // before this upload.
        UniformLocations uniforms = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        // A location of -1 means the program lacks that uniform or has optimized it out; each
        // uniform is skipped on its own.
        if (uniforms.enabled >= 0) {
            GL20.glUniform1i(uniforms.enabled, enabled ? 1 : 0);
        }
        if (uniforms.time >= 0) {
            GL20.glUniform1f(uniforms.time, blockMotionTimeSeconds());
        }
        if (uniforms.profileCount >= 0) {
            GL20.glUniform1i(uniforms.profileCount, profiles.size());
        }
        if (uniforms.profileA >= 0 || uniforms.profileB >= 0) {
            // New zero-filled arrays on each upload, so slot 0 and any slot without an active
            // profile read as all zeros.
            float[] profileA = new float[SHADER_PROFILE_CAPACITY * 4];
            float[] profileB = new float[SHADER_PROFILE_CAPACITY * 4];
            for (ProfileSlot slot : profiles) {
                // Slot index times four gives the start of its vec4: slot 3 fills floats 12 to 15.
                int offset = slot.index() * 4;
                ExperimentalConfig.BlockMotionProfile profile = slot.profile();
                // Values are clamped into the shader's ranges before upload, so an amplitude of
                // 0.3 is sent as 0.16.
                profileA[offset] = (float) clamp(profile.amplitude, 0.0, 0.16);
                profileA[offset + 1] = (float) clamp(profile.speed, 0.0, 4.0);
                profileA[offset + 2] = (float) clamp(profile.scale, 0.0, 4.0);
                profileA[offset + 3] = (float) clamp(profile.randomness, 0.0, 1.0);
                // The second vec4 holds the top-faces flag as 1 or 0, the texture distortion and
                // the effect, and its fourth component stays 0.
                profileB[offset] = profile.topFacesOnly ? 1.0F : 0.0F;
                profileB[offset + 1] = (float) clamp(profile.textureDistortion, 0.0, 4.0);
                profileB[offset + 2] = profile.effect;
            }
            if (uniforms.profileA >= 0) {
                // LWJGL takes the count from the buffer's remaining floats, 64 here, so all
                // sixteen vec4 slots are written starting at element 0.
                GL20.glUniform4fv(uniforms.profileA, toFloatBuffer(profileA));
            }
            if (uniforms.profileB >= 0) {
                GL20.glUniform4fv(uniforms.profileB, toFloatBuffer(profileB));
            }
        }
    }

    /**
     * Packs the same data as the GL upload without any GL calls; the caller passes the result on
     * itself.
     */
    public static VulkanUniforms sodiumVulkanUniforms() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            config = ExperimentalConfig.defaults();
        }
        List<ProfileSlot> profiles = activeProfiles(config);
        float[] profileA = new float[SHADER_PROFILE_CAPACITY * 4];
        float[] profileB = new float[SHADER_PROFILE_CAPACITY * 4];
        for (ProfileSlot slot : profiles) {
            int offset = slot.index() * 4;
            ExperimentalConfig.BlockMotionProfile profile = slot.profile();
            profileA[offset] = (float) clamp(profile.amplitude, 0.0, 0.16);
            profileA[offset + 1] = (float) clamp(profile.speed, 0.0, 4.0);
            profileA[offset + 2] = (float) clamp(profile.scale, 0.0, 4.0);
            profileA[offset + 3] = (float) clamp(profile.randomness, 0.0, 1.0);
            profileB[offset] = profile.topFacesOnly ? 1.0F : 0.0F;
            profileB[offset + 1] = (float) clamp(profile.textureDistortion, 0.0, 4.0);
            profileB[offset + 2] = profile.effect;
        }
        return new VulkanUniforms(
                config.enabled && config.blockMotionEnabled && !profiles.isEmpty(),
                blockMotionTimeSeconds(),
                profiles.size(),
                profileA,
                profileB);
    }

    /**
     * Walks the values in the same order that profileIndexForBlock walks the entries and skips the
     * same null or disabled profiles, so slot numbers agree. It stops after fifteen slots.
     */
    private static List<ProfileSlot> activeProfiles(ExperimentalConfig config) {
        List<ProfileSlot> profiles = new ArrayList<>();
        if (config.blockMotionBlocks == null) {
            return profiles;
        }
        int index = 1;
        for (ExperimentalConfig.BlockMotionProfile profile : config.blockMotionBlocks.values()) {
            if (profile == null || !profile.enabled) {
                continue;
            }
            profiles.add(new ProfileSlot(index, profile));
            index++;
            if (index > MAX_ACTIVE_PROFILES) {
                break;
            }
        }
        return profiles;
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // flip sets the limit to the written length and moves the position back to zero. Without
        // it the buffer would report no remaining floats and the upload would send nothing.
        FloatBuffer buffer = BufferUtils.createFloatBuffer(values.length);
        buffer.put(values);
        buffer.flip();
        return buffer;
    }

    private static float blockMotionTimeSeconds() {
        // nanoTime is monotonic, so shader time never jumps backward when the wall clock changes.
        return (float) ((System.nanoTime() - TIME_ORIGIN_NANOS) * 1.0e-9);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record ProfileSlot(int index, ExperimentalConfig.BlockMotionProfile profile) {
    }

    public record VulkanUniforms(
            boolean enabled,
            float time,
            int profileCount,
            float[] profileA,
            float[] profileB) {
    }

    private record UniformLocations(int enabled, int time, int profileCount, int profileA, int profileB) {
        /**
         * Locations are looked up for element [0] of each array uniform; an upload starting there
         * fills the following elements in order.
         */
        private UniformLocations(int programId) {
            this(
                    GL20.glGetUniformLocation(programId, "u_ShineBlockMotionEnabled"),
                    GL20.glGetUniformLocation(programId, "u_ShineBlockMotionTime"),
                    GL20.glGetUniformLocation(programId, "u_ShineBlockMotionProfileCount"),
                    GL20.glGetUniformLocation(programId, "u_ShineBlockMotionProfileA[0]"),
                    GL20.glGetUniformLocation(programId, "u_ShineBlockMotionProfileB[0]"));
        }
    }
}
