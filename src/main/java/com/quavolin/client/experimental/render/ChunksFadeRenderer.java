/*
 * Supplies the values a Sodium chunk fade-in path reads: an elapsed time per region, a fade period
 * reciprocal, and a set of terrain fade uniforms that are either written to a GL program or
 * returned as a record for a Vulkan path. Every value depends on controlsSodiumFade, which is true
 * only when the chunksfadein mod is absent and both the master and chunk-fade config flags are on.
 * When it is false, uniforms carry zeros and the period is passed through unchanged. Uniform
 * locations are looked up once per program id and kept in a static map.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL20;

public final class ChunksFadeRenderer {
    /**
     * Checked once at class load, so the mod check does not change for the rest of the session.
     */
    private static final boolean CHUNKS_FADE_IN_LOADED = FabricLoader.getInstance().isModLoaded("chunksfadein");
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Ceiling for the elapsed time that is returned, and the fixed value returned when no fade is
     * applied at all.
     */
    private static final int DISABLED_CURRENT_TIME = Integer.MAX_VALUE / 2;
    private static final float EDGE_FADE_BLOCKS = 12.0f;

    private ChunksFadeRenderer() {
    }

    /**
     * When chunksfadein is loaded, the real elapsed time is still returned even though this class
     * does not control the fade. The time is clamped to 0..DISABLED_CURRENT_TIME, so a creation
     * time in the future gives 0, and a region created 250 ms ago gives 250.
     */
    public static int sodiumCurrentTimeMillis(long regionCreationTimeMillis) {
        long elapsedMillis = System.currentTimeMillis() - regionCreationTimeMillis;
        if (!controlsSodiumFade() && !CHUNKS_FADE_IN_LOADED) {
            return DISABLED_CURRENT_TIME;
        }
        return (int) Math.max(0L, Math.min(DISABLED_CURRENT_TIME, elapsedMillis));
    }

    /**
     * Returns the reciprocal of the fade length in milliseconds, for example 0.5 s gives 1/500 =
     * 0.002, and the 8 s maximum gives 0.000125. The seconds are clamped to 0.05–8.
     */
    public static float sodiumFadePeriodInv(float originalPeriodInv) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!controlsSodiumFade(config)) {
            return originalPeriodInv;
        }

        double fadeSeconds = clamp(config.chunksFadeSeconds, 0.05D, 8.0D);
        return (float) (1.0D / Math.max(1.0D, fadeSeconds * 1000.0D));
    }

    public static void uploadSodiumTerrainUniforms(int programId) {
        // Id 0 is the GL "no program" value, so there is nothing to look up or write.
        if (programId == 0) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean enabled = controlsSodiumFade(config);
        // The curve index is limited to 0–2. The render distance is converted from chunks to
        // blocks, for example 12 chunks gives 192, and it is never below 16.
        int curve = enabled ? clampInt(config.chunksFadeCurve, 0, 2) : 0;
        float startVisibility = enabled ? (float) clamp(config.chunksFadeStartVisibility, 0.0D, 0.80D) : 0.0f;
        float edgeDistance = enabled ? EDGE_FADE_BLOCKS : 0.0f;
        float renderDistance = enabled
                ? Math.max(16.0f, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0f)
                : 0.0f;

        // The five glGetUniformLocation queries run only the first time a program id is seen.
        // Later uploads reuse the cached record.
        UniformLocations uniforms = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        // GL reports -1 for a uniform the program does not declare or that was optimized away.
        // Each write is skipped in that case. glUniform targets the currently bound program, so
        // programId must be the one in use.
        if (uniforms.enabled >= 0) {
            GL20.glUniform1i(uniforms.enabled, enabled ? 1 : 0);
        }
        if (uniforms.curve >= 0) {
            GL20.glUniform1i(uniforms.curve, curve);
        }
        if (uniforms.startVisibility >= 0) {
            GL20.glUniform1f(uniforms.startVisibility, startVisibility);
        }
        if (uniforms.edgeDistance >= 0) {
            GL20.glUniform1f(uniforms.edgeDistance, edgeDistance);
        }
        if (uniforms.renderDistance >= 0) {
            GL20.glUniform1f(uniforms.renderDistance, renderDistance);
        }
    }

    /**
     * Computes the same values as the GL upload, with the same clamps and the same zeros when
     * disabled, but returns them instead of writing them.
     */
    public static VulkanUniforms sodiumVulkanUniforms() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean enabled = controlsSodiumFade(config);
        int curve = enabled ? clampInt(config.chunksFadeCurve, 0, 2) : 0;
        float startVisibility = enabled ? (float) clamp(config.chunksFadeStartVisibility, 0.0D, 0.80D) : 0.0f;
        float edgeDistance = enabled ? EDGE_FADE_BLOCKS : 0.0f;
        float renderDistance = enabled
                ? Math.max(16.0f, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0f)
                : 0.0f;
        return new VulkanUniforms(enabled, curve, startVisibility, edgeDistance, renderDistance);
    }

    private static boolean controlsSodiumFade() {
        return controlsSodiumFade(ExperimentalConfigManager.fastConfig());
    }

    public static boolean shouldManageSodiumFadeEligibility() {
        return controlsSodiumFade();
    }

    public static boolean shouldUseSodiumSmoothAlpha() {
        return controlsSodiumFade();
    }

    /**
     * A null config counts as disabled, as does a loaded chunksfadein mod.
     */
    private static boolean controlsSodiumFade(ExperimentalConfig config) {
        return !CHUNKS_FADE_IN_LOADED && config != null && config.enabled && config.chunksFadeEnabled;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record VulkanUniforms(boolean enabled,
                                 int curve,
                                 float startVisibility,
                                 float edgeDistance,
                                 float renderDistance) {
    }

    /**
     * Cached uniform locations for one program, each -1 if the shader lacks that uniform.
     */
    private record UniformLocations(int enabled,
                                    int curve,
                                    int startVisibility,
                                    int edgeDistance,
                                    int renderDistance) {
        private UniformLocations(int programId) {
            this(
                    GL20.glGetUniformLocation(programId, "u_ShineChunksFadeEnabled"),
                    GL20.glGetUniformLocation(programId, "u_ShineChunksFadeCurve"),
                    GL20.glGetUniformLocation(programId, "u_ShineChunksFadeStartVisibility"),
                    GL20.glGetUniformLocation(programId, "u_ShineChunksFadeEdgeDistance"),
                    GL20.glGetUniformLocation(programId, "u_ShineChunksFadeRenderDistance")
            );
        }
    }
}
