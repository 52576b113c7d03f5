/*
 * Draws a temporary double rainbow in the sky, driven by the client's weather. tick runs on each
 * unpaused client tick and keeps a small state machine in static fields. It watches for rain
 * falling through the configured threshold, pins the arc's placement and counts its lifetime and
 * fade age. It also caches the rain and lighting factors for that tick. render runs each frame,
 * reads that shared state and combines fade, rain, lighting and camera-proximity factors into one
 * alpha. It then submits quad geometry for a primary arc and an optional secondary arc.
 * spawnForced and despawnForced bypass the natural trigger, and because all state is static only
 * one rainbow exists at a time.
 */
package com.quavolin.client.experimental.rainbow;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/** Sky-dome double-arc renderer. */
public final class RainbowRenderer {
    /**
     * Colors are 0xRRGGBB with no alpha byte. Index 0 becomes the outermost band of the primary
     * arc, and the array length sets how many bands a thickness is split into.
     */
    private static final int[] COLORS = {
            0xFF4545, 0xFF9B35, 0xFFE95B,
            0x82F069, 0x45D8FF, 0x5F78FF, 0xA85CFF
    };
    /**
     * A combined alpha at or below this is treated as invisible, so render submits no geometry.
     */
    private static final float MIN_RENDER_ALPHA = 0.003F;

    /**
     * Identity hash of the last ClientLevel seen. When it changes, tick treats the world as new
     * and clears the lifetime; reset sets it to 0.
     */
    private static int lastLevelIdentity;
    /**
     * Starts at -1, which is never above a threshold clamped to 0..1, so no rain crossing can fire
     * before a real reading is stored.
     */
    private static float previousRain = -1.0F;
    /**
     * Remaining lifetime in ticks. render draws nothing while this is 0 or less, and the fade-out
     * alpha is activeTicks divided by the fade ticks.
     */
    private static int activeTicks;
    /**
     * Ticks since the rainbow appeared; activeAlpha divides this by the fade ticks to fade in.
     */
    private static int ageTicks;
    /**
     * Horizontal direction from the spawn origin to the arc centre. render normalises it and falls
     * back to +Z if it is near zero length.
     */
    private static double directionX;
    private static double directionZ = 1.0D;
    /**
     * Player position at capture time, so the arc stays fixed in the world instead of following
     * the player.
     */
    private static double spawnOriginX;
    private static double spawnOriginY;
    private static double spawnOriginZ;
    private static float lastRain;
    private static float lastLightingFactor;
    /**
     * While true, tick keeps the lifetime topped up and render ignores the enabled switches.
     */
    private static boolean forcedActive;

    private RainbowRenderer() {
    }

    public static boolean spawnForced(Minecraft client) {
        // Forced rainbows reuse the natural placement and lifetime state but stay at full lighting.
        if (client == null || client.level == null || client.player == null) {
            return false;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null) {
            return false;
        }
        ClientLevel level = client.level;
        // Storing the current level identity stops the next tick from seeing a new level and
        // wiping activeTicks.
        lastLevelIdentity = System.identityHashCode(level);
        // Recording the current rain level means a stale previousRain cannot also trigger a
        // natural crossing.
        previousRain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        forcedActive = true;
        activeTicks = Math.max(1, config.rainbowDurationTicks);
        ageTicks = 0;
        // Setting lastRain to 0 gives activeAlpha a rain factor of 1, so the forced arc is not
        // dimmed by weather.
        lastRain = 0.0F;
        lastLightingFactor = 1.0F;
        capturePlacement(client);
        return true;
    }

    /**
     * Clears forced state. previousRain and lastRain are set to the current rain level so the next
     * tick compares against the present weather rather than a stale value.
     */
    public static void despawnForced(Minecraft client) {
        forcedActive = false;
        activeTicks = 0;
        ageTicks = 0;
        lastLightingFactor = 0.0F;
        if (client != null && client.level != null) {
            previousRain = Mth.clamp(client.level.getRainLevel(1.0F), 0.0F, 1.0F);
            lastRain = previousRain;
        }
    }

    public static void tick(Minecraft client) {
        // 自然天气/生命周期状态更新随客户端 tick 推进；paused 不累计生命周期。
        if (client == null || client.level == null || client.player == null) {
            reset();
            return;
        }
        if (client.isPaused()) {
            return;
        }
        ClientLevel level = client.level;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        lastRain = rain;
        int identity = System.identityHashCode(level);
        // A new level means the old placement and lifetime no longer apply. Setting previousRain
        // to the current rain keeps this same tick from seeing a crossing.
        if (identity != lastLevelIdentity) {
            lastLevelIdentity = identity;
            previousRain = rain;
            activeTicks = 0;
            ageTicks = 0;
            capturePlacement(client);
        }

        // This branch runs before the enabled and dimension checks, so a forced rainbow survives
        // those switches. ageTicks stops at ceil(fadeTicks), where fade-in is already complete.
        if (forcedActive && config != null) {
            activeTicks = Math.max(1, config.rainbowDurationTicks);
            ageTicks = Math.min(ageTicks + 1, Math.max(1, (int) Math.ceil(config.rainbowFadeTicks)));
            previousRain = rain;
            lastRain = 0.0F;
            lastLightingFactor = 1.0F;
            return;
        }
        // With the feature off or outside the overworld, the rainbow ends at once with no
        // fade-out.
        if (config == null || !config.enabled || !config.rainbowEnabled || !level.dimension().equals(Level.OVERWORLD)) {
            activeTicks = 0;
            ageTicks = 0;
            previousRain = rain;
            lastLightingFactor = 0.0F;
            return;
        }
        lastLightingFactor = lightingFactor(level, client, config);
        float threshold = Mth.clamp((float) config.rainbowRainThreshold, 0.0F, 1.0F);
        // Fires only on the tick the rain level moves from above the threshold to at or below it.
        // For example, with a threshold of 0.2, going from 0.25 to 0.18 triggers, but staying at
        // 0.18 does not.
        boolean rainJustClearedBelowThreshold = previousRain > threshold && rain <= threshold;
        // Check the cheap threshold and lighting state before the biome lookup.
        if (rainJustClearedBelowThreshold
                && lastLightingFactor > 0.20F
                && biomeAllowsRainbow(level, client.player.blockPosition(), config)) {
            capturePlacement(client);
            activeTicks = Math.max(1, config.rainbowDurationTicks);
            ageTicks = 0;
        } else if (activeTicks > 0) {
            // The 0.05 margin keeps small rain flickers from cutting the arc short. If rain rises
            // past it, the lifetime shrinks to the fade length; with a duration of 600 and fade of
            // 40, activeTicks drops to 40 and fades out from there.
            if (rain > threshold + 0.05F) {
                activeTicks = Math.min(activeTicks, Math.max(1, (int) Math.round(config.rainbowFadeTicks)));
            }
            activeTicks--;
            ageTicks++;
        } else {
            // Idle state; resetting ageTicks makes the next spawn fade in from zero.
            ageTicks = 0;
        }
        previousRain = rain;
    }

    /**
     * An empty or null list allows every biome in denylist mode and none in allowlist mode.
     * Otherwise the player's biome id string is looked up in the list, and an unkeyed biome uses
     * the empty string.
     */
    private static boolean biomeAllowsRainbow(
            ClientLevel level,
            net.minecraft.core.BlockPos pos,
            ExperimentalConfig config
    ) {
        if (config.rainbowBiomes == null || config.rainbowBiomes.isEmpty()) {
            return !config.rainbowBiomeAllowlist;
        }
        String biomeId = level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
        boolean listed = config.rainbowBiomes.contains(biomeId);
        return config.rainbowBiomeAllowlist ? listed : !listed;
    }

    public static void render(LevelRenderContext context) {
        // activeTicks is written by tick and spawnForced. Per-frame rendering never changes it, so
        // frames between ticks show the same lifetime state.
        if (activeTicks <= 0 || context == null || context.poseStack() == null || context.submitNodeCollector() == null) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || (!forcedActive && (!config.enabled || !config.rainbowEnabled))) {
            return;
        }
        double dx = directionX;
        double dz = directionZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001D) {
            dx = 0.0D;
            dz = 1.0D;
        } else {
            dx /= length;
            dz /= length;
        }
        // Right axis is perpendicular to the sun->front direction, so the arc height follows Y.
        double rx = -dz;
        // For a direction of (1, 0), the right axis is (0, 1), so the arc spans along Z and faces
        // along X.
        double rz = dx;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer == null || client.gameRenderer.mainCamera() == null) {
            return;
        }
        Vec3 cam = client.gameRenderer.mainCamera().position();
        float distance = (float) config.rainbowDistance;
        // The arc centre sits rainbowDistance blocks from the spawn origin along the direction.
        // proximityFade measures the camera against this point.
        double centerWorldX = spawnOriginX + dx * distance;
        double centerWorldZ = spawnOriginZ + dz * distance;
        // 接近彩虹拱门或从拱门下穿过时按照相机到拱门平面的位移渐隐。
        float alpha = activeAlpha(config) * proximityFade(config, cam, centerWorldX, centerWorldZ, dx, dz);
        if (alpha <= MIN_RENDER_ALPHA) {
            // alpha 低于最小阈值时跳过几何提交。
            return;
        }
        int segments = Mth.clamp(config.rainbowSegments, 16, 128);
        float baseHeight = (float) config.rainbowHeight;
        float radius = (float) config.rainbowRadius;
        float thickness = (float) config.rainbowThickness;
        // Positions are made relative to the camera, so vertices are built in camera space for the
        // level's pose stack.
        float centerX = (float) (centerWorldX - cam.x());
        float centerY = (float) (spawnOriginY + baseHeight - cam.y());
        float centerZ = (float) (centerWorldZ - cam.z());
        double fx = dx;
        double fz = dz;

        // Each call to appendArc emits four vertices per band per segment, matching the quad
        // layout of debugQuads.
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(), (pose, buffer) -> {
            appendArc(buffer, pose, centerX, centerY, centerZ, rx, rz, radius, thickness, segments, alpha, false);
            if (config.rainbowDoubleEnabled && config.rainbowDoubleAlpha > 0.0D) {
                float secondaryAlpha = alpha * (float) config.rainbowDoubleAlpha;
                // With radius 60 and thickness 6, the secondary arc has radius 72.6 and bands 5.1
                // thick. It sits 4.8 higher and 6 blocks farther along the direction, and its
                // palette is reversed.
                float secondaryRadius = radius + thickness * 2.1F;
                float secondaryCenterX = (float) (spawnOriginX + fx * (distance + thickness) - cam.x());
                float secondaryCenterY = centerY + thickness * 0.8F;
                float secondaryCenterZ = (float) (spawnOriginZ + fz * (distance + thickness) - cam.z());
                appendArc(buffer, pose, secondaryCenterX, secondaryCenterY, secondaryCenterZ,
                        rx, rz, secondaryRadius, thickness * 0.85F, segments, secondaryAlpha, true);
            }
        });
    }

    private static void capturePlacement(Minecraft client) {
        // 只在生成/重新捕获时固定玩家位置和反日方向，后续 alpha 每帧更新但朝向不跟视角滑动。
        if (client == null || client.level == null || client.player == null) {
            return;
        }
        captureAntiSolarDirection(client.level);
        spawnOriginX = client.player.getX();
        spawnOriginY = client.player.getEyeY();
        spawnOriginZ = client.player.getZ();
    }

    /**
     * Sets an X-only direction from the sign of sin(dayTime/24000·2π − π/2). Time 3000 gives a
     * negative sine (−X), and 12000 gives +1 (+X). Near 6000 and 18000 the sine is about 0, so the
     * tie-break picks −X up to 6000 and +X after it.
     */
    private static void captureAntiSolarDirection(ClientLevel level) {
        if (level == null) {
            return;
        }
        long dayTime = Math.floorMod(level.getOverworldClockTime(), 24000L);
        double sunAngle = dayTime / 24000.0D * Math.PI * 2.0D - Math.PI * 0.5D;
        double anti = Math.sin(sunAngle);
        if (Math.abs(anti) < 0.0001D) {
            anti = dayTime <= 6000L ? -1.0D : 1.0D;
        }
        directionX = Math.copySign(1.0D, anti);
        directionZ = 0.0D;
    }

    /**
     * Example with 40 fade ticks, ageTicks 10, threshold 0.2 and lastRain 0.1. Fade-in is 0.25 and
     * the rain factor is 0.5. The light factor is 0.5 + 0.45·0.5 = 0.725, and all of these
     * multiply rainbowAlpha and the lighting factor.
     */
    private static float activeAlpha(ExperimentalConfig config) {
        float fadeTicks = Math.max(1.0F, (float) config.rainbowFadeTicks);
        float fadeIn = Mth.clamp(ageTicks / fadeTicks, 0.0F, 1.0F);
        float fadeOut = forcedActive ? 1.0F : Mth.clamp(activeTicks / fadeTicks, 0.0F, 1.0F);
        float threshold = Mth.clamp((float) config.rainbowRainThreshold, 0.0F, 1.0F);
        float rainFactor = threshold <= 0.0F ? 1.0F : 1.0F - Mth.clamp(lastRain / threshold, 0.0F, 1.0F);
        // Rain only partly suppresses the arc; at least 45% of the alpha remains.
        float lightFactor = Mth.lerp(0.45F, rainFactor, 1.0F);
        return Mth.clamp((float) config.rainbowAlpha * fadeIn * fadeOut * lastLightingFactor * lightFactor, 0.0F, 1.0F);
    }

    /**
     * ahead is the camera-to-centre offset projected on the facing direction. With a fade distance
     * of 32, a centre 64 ahead gives 1, 16 ahead gives smooth(0.5) = 0.5, and any point behind the
     * camera gives 0.
     */
    private static float proximityFade(
            ExperimentalConfig config,
            Vec3 cam,
            double centerWorldX,
            double centerWorldZ,
            double anchorX,
            double anchorZ
    ) {
        double fadeDistance = Mth.clamp(config.rainbowNearFadeDistance, 0.0D, 256.0D);
        if (fadeDistance <= 0.0001D) {
            return 1.0F;
        }
        double ahead = (centerWorldX - cam.x()) * anchorX + (centerWorldZ - cam.z()) * anchorZ;
        return smooth((float) (ahead / fadeDistance));
    }

    /**
     * Sky light is sampled two blocks above the player's block position. With a minimum of 9 (0.6)
     * and sky light 12 (0.8), the sky factor is 0.5. Full thunder cuts the result by 75%.
     */
    private static float lightingFactor(ClientLevel level, Minecraft client, ExperimentalConfig config) {
        net.minecraft.core.BlockPos eye = client.player.blockPosition().above(2);
        float skyLight = Mth.clamp(level.getBrightness(LightLayer.SKY, eye) / 15.0F, 0.0F, 1.0F);
        float minSkyLight = Mth.clamp((float) config.rainbowMinSkyLight / 15.0F, 0.0F, 1.0F);
        if (skyLight < minSkyLight) {
            return 0.0F;
        }
        // A minimum of 15 would make the divisor 0. In that case only full sky light gets past the
        // earlier check, so the raw value, 1, is used.
        float skyFactor = minSkyLight >= 1.0F
                ? skyLight
                : Mth.clamp((skyLight - minSkyLight) / (1.0F - minSkyLight), 0.0F, 1.0F);
        float dayFactor = daylightFactor(level.getOverworldClockTime());
        float thunderPenalty = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        return Mth.clamp(skyFactor * dayFactor * (1.0F - thunderPenalty * 0.75F), 0.0F, 1.0F);
    }

    /**
     * Maps time of day to 0..1. It ramps up over 0–1000 and holds 1 until 11000. It ramps down by
     * 13000, stays 0 until 23000, then ramps up again.
     */
    private static float daylightFactor(long worldTime) {
        long dayTime = Math.floorMod(worldTime, 24000L);
        if (dayTime < 1000L) {
            return smooth(dayTime / 1000.0F);
        }
        if (dayTime <= 11000L) {
            return 1.0F;
        }
        if (dayTime <= 13000L) {
            return 1.0F - smooth((dayTime - 11000L) / 2000.0F);
        }
        if (dayTime < 23000L) {
            return 0.0F;
        }
        return smooth((dayTime - 23000L) / 1000.0F);
    }

    /**
     * Smoothstep on the value clamped to 0..1. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Sweeps angles 0..π from the +right end over the top to the −right end. Bands go inward from
     * the outer radius, each at least 0.1 thick; a thickness of 7 gives bands 1 block thick.
     */
    private static void appendArc(VertexConsumer buffer, PoseStack.Pose pose, float centerX, float centerY, float centerZ,
                                  double rx, double rz, float radius, float thickness, int segments, float alpha,
                                  boolean mirrorPalette) {
        // 把彩虹表现为一段从左到右的上弧带，端点 alpha 淡出。
        float bandThickness = Math.max(0.1F, thickness / COLORS.length);
        for (int s = 0; s < segments; s++) {
            float a0 = (float) Math.PI * s / segments;
            float a1 = (float) Math.PI * (s + 1) / segments;
            float e0 = endpointFade(a0);
            float e1 = endpointFade(a1);
            for (int band = 0; band < COLORS.length; band++) {
                int color = COLORS[mirrorPalette ? COLORS.length - 1 - band : band];
                float outer = radius - band * bandThickness;
                float inner = radius - (band + 1) * bandThickness;
                addVertex(buffer, pose, centerX, centerY, centerZ, rx, rz, a0, outer, color, alpha * e0);
                addVertex(buffer, pose, centerX, centerY, centerZ, rx, rz, a1, outer, color, alpha * e1);
                addVertex(buffer, pose, centerX, centerY, centerZ, rx, rz, a1, inner, color, alpha * e1);
                addVertex(buffer, pose, centerX, centerY, centerZ, rx, rz, a0, inner, color, alpha * e0);
            }
        }
    }

    /**
     * Alpha ramps over the first and last tenth of the half-circle (18°). With 16 segments, the
     * angle π/16 gives an edge of 0.625, which smooths to about 0.68.
     */
    private static float endpointFade(float angle) {
        float edge = Math.min(angle, (float) Math.PI - angle) / ((float) Math.PI * 0.10F);
        return smooth(edge);
    }

    /**
     * The cosine term moves the vertex along the right axis, and the sine term raises it. Alpha
     * 0.5 becomes a byte of 128.
     */
    private static void addVertex(VertexConsumer buffer, PoseStack.Pose pose, float centerX, float centerY, float centerZ,
                                  double rx, double rz, float angle, float radius, int color, float alpha) {
        float offsetAlongRight = Mth.cos(angle) * radius;
        float y = Mth.sin(angle) * radius;
        float x = (float) (centerX + rx * offsetAlongRight);
        float finalY = centerY + y;
        float z = (float) (centerZ + rz * offsetAlongRight);
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        buffer.addVertex(pose, x, finalY, z).setColor(r, g, b, a);
    }

    /**
     * Unlike despawnForced, this also clears the level identity and spawn origin. The next tick
     * then takes the new-level path and captures a fresh placement.
     */
    private static void reset() {
        lastLevelIdentity = 0;
        previousRain = -1.0F;
        activeTicks = 0;
        ageTicks = 0;
        lastRain = 0.0F;
        lastLightingFactor = 0.0F;
        forcedActive = false;
        spawnOriginX = 0.0D;
        spawnOriginY = 0.0D;
        spawnOriginZ = 0.0D;
    }
}
