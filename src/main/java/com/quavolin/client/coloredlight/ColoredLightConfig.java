/*
 * Holds the colored-lighting settings that Gson reads from JSON, along with the bounds used to
 * clamp them. defaults() builds a baseline from the Shine Default baseline section, then from a
 * bundled classpath resource, then from the field initializers, and always returns it sanitized.
 * sanitized() returns a deep copy in which numbers are clamped and map entries are normalized or
 * dropped. The lookup methods key both maps by registry identifier string, so every state of a
 * block shares one entry. Wall torches fall back to their standing torch. BlockLight also turns
 * its flashing settings into a brightness factor over time.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineDefaultBaseline;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 彩色光源配置。
 *
 * <p>注意：blockLights 的 key 是方块 Identifier，而不是 BlockState。
 * 当前实现会让同一方块的所有状态共享一套颜色。</p>
 */
public final class ColoredLightConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Classpath resource used only when the baseline section is absent, fails to parse, or parses
     * to null.
     */
    private static final String DEFAULT_CONFIG_RESOURCE = "/assets/shine/defaults/colored_lighting.json";

    public static final double MIN_RADIUS = 1.0;
    public static final double MAX_RADIUS = 64.0;
    // intensity 允许超过 1.0。
    public static final double MIN_INTENSITY = 0.0;
    public static final double MAX_INTENSITY = 4.0;
    public static final double MIN_ANIMATION_HOLD_SECONDS = 0.05;
    public static final double MAX_ANIMATION_HOLD_SECONDS = 30.0;
    public static final double MIN_ANIMATION_FADE_SECONDS = 0.05;
    public static final double MAX_ANIMATION_FADE_SECONDS = 10.0;
    public static final int MIN_SCAN_RADIUS = 8;
    public static final int MAX_SCAN_RADIUS = 512;
    public static final double MIN_HELD_LIGHT_RADIUS_MULTIPLIER = 0.25;
    public static final double MAX_HELD_LIGHT_RADIUS_MULTIPLIER = 2.0;
    public static final double MIN_HELD_LIGHT_INTENSITY_MULTIPLIER = 0.0;
    public static final double MAX_HELD_LIGHT_INTENSITY_MULTIPLIER = 4.0;
    public static final double MIN_HELD_LIGHT_DARKNESS_BOOST = 0.0;
    public static final double MAX_HELD_LIGHT_DARKNESS_BOOST = 1.0;
    public static final double MIN_OTHER_PLAYER_LIGHT_RANGE = 16.0;
    public static final double MAX_OTHER_PLAYER_LIGHT_RANGE = 128.0;
    /**
     * Values of DynamicItemLight.mode; sanitizing turns any other integer into AUTO.
     */
    public static final int DYNAMIC_ITEM_AUTO = 0;
    public static final int DYNAMIC_ITEM_ENABLED = 1;
    public static final int DYNAMIC_ITEM_DISABLED = -1;
    public static final int MIN_DYNAMIC_ITEM_LIGHT_LEVEL = 1;
    public static final int MAX_DYNAMIC_ITEM_LIGHT_LEVEL = 15;

    public boolean enabled = true;
    // blockLights 的扫描半径会再受客户端 render distance 限制。
    public int scanRadius = 48;
    public boolean dynamicHeldLightsEnabled = true;
    public boolean dynamicNaturalLightsEnabled = true;
    public boolean dynamicColoredLightsEnabled = true;
    public boolean dynamicHeldLightsMainHand = true;
    public boolean dynamicHeldLightsOffhand = true;
    public boolean dynamicHeldLightsOtherPlayers = false;
    public boolean dynamicHeldLightsClientBlockLight = true;
    /**
     * Clamped to 16..128 by sanitized.
     */
    public double dynamicHeldLightsOtherPlayersRange = 64.0;
    public double dynamicHeldLightsRadiusMultiplier = 1.0;
    public double dynamicHeldLightsIntensityMultiplier = 1.0;
    /**
     * Clamped to 0..1 by sanitized.
     */
    public double dynamicHeldLightsDarknessBoost = 0.85;
    /** 物品 Identifier -> 动态物品灯源参数；清洗时会丢弃 AUTO 模式的条目。 */
    public Map<String, DynamicItemLight> dynamicItemLights = new LinkedHashMap<>();
    /**
     * 方块 Identifier -> BlockLight 的映射。
     * 查询时使用方块的注册 Identifier，壁挂火把会回退到对应火把的配置。
     */
    public Map<String, BlockLight> blockLights = new LinkedHashMap<>();

    public static ColoredLightConfig defaults() {
        return loadBundledDefaults().sanitized();
    }

    /**
     * Returns an unsanitized config and never null: each failure falls through to the next source,
     * ending at a plain new instance.
     */
    private static ColoredLightConfig loadBundledDefaults() {
        // Prefer the canonical Shine Default baseline; fall back to the bundled resource.
        JsonObject canonical = ShineDefaultBaseline.section("coloredLight");
        if (canonical != null) {
            try {
                // Fields absent from the JSON keep their initializer values, because Gson starts
                // from the no-arg constructor.
                ColoredLightConfig loaded = GSON.fromJson(canonical, ColoredLightConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception exception) {
                BloomMod.LOGGER.error(
                        "Failed to read colored-lighting defaults from the canonical Shine Default baseline.",
                        exception
                );
            }
        }
        try (InputStream stream = ColoredLightConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            // No bundled resource means the hardcoded field defaults are used with no error
            // logged.
            if (stream == null) {
                return new ColoredLightConfig();
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                ColoredLightConfig loaded = GSON.fromJson(reader, ColoredLightConfig.class);
                return loaded == null ? new ColoredLightConfig() : loaded;
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read bundled colored lighting defaults, using hardcoded defaults.", exception);
            return new ColoredLightConfig();
        }
    }

    /**
     * Deep copy: both maps are rebuilt as new LinkedHashMaps in the same order, a null map becomes
     * empty, and a null value becomes a fresh default entry, so editing the copy never touches
     * this instance.
     */
    public ColoredLightConfig copy() {
        ColoredLightConfig copy = new ColoredLightConfig();
        copy.enabled = enabled;
        copy.scanRadius = scanRadius;
        copy.dynamicHeldLightsEnabled = dynamicHeldLightsEnabled;
        copy.dynamicNaturalLightsEnabled = dynamicNaturalLightsEnabled;
        copy.dynamicColoredLightsEnabled = dynamicColoredLightsEnabled;
        copy.dynamicHeldLightsMainHand = dynamicHeldLightsMainHand;
        copy.dynamicHeldLightsOffhand = dynamicHeldLightsOffhand;
        copy.dynamicHeldLightsOtherPlayers = dynamicHeldLightsOtherPlayers;
        copy.dynamicHeldLightsClientBlockLight = dynamicHeldLightsClientBlockLight;
        copy.dynamicHeldLightsOtherPlayersRange = dynamicHeldLightsOtherPlayersRange;
        copy.dynamicHeldLightsRadiusMultiplier = dynamicHeldLightsRadiusMultiplier;
        copy.dynamicHeldLightsIntensityMultiplier = dynamicHeldLightsIntensityMultiplier;
        copy.dynamicHeldLightsDarknessBoost = dynamicHeldLightsDarknessBoost;
        copy.dynamicItemLights = new LinkedHashMap<>();
        if (dynamicItemLights != null) {
            for (Map.Entry<String, DynamicItemLight> entry : dynamicItemLights.entrySet()) {
                copy.dynamicItemLights.put(
                        entry.getKey(),
                        entry.getValue() == null ? new DynamicItemLight() : entry.getValue().copy()
                );
            }
        }
        copy.blockLights = new LinkedHashMap<>();
        if (blockLights != null) {
            for (Map.Entry<String, BlockLight> entry : blockLights.entrySet()) {
                copy.blockLights.put(
                        entry.getKey(),
                        entry.getValue() == null ? new BlockLight() : entry.getValue().copy()
                );
            }
        }
        return copy;
    }

    /**
     * 将 JSON 配置修正到运行时可安全使用的范围。
     *
     * <p>用户仍然可以保存关闭状态的灯源，例如先暂存一块方块灯。
     * 但开启灯源必须至少满足 radius >= 1 且 intensity > 0；否则在此清洗掉，
     * 避免存在“看起来配置过一个灯源，为什么没显示”的半有效状态。</p>
     */
    public ColoredLightConfig sanitized() {
        // Works on a copy, so the receiver keeps its raw values.
        ColoredLightConfig safe = copy();
        // For example 4 becomes 8 and 1000 becomes 512.
        safe.scanRadius = clampInt(safe.scanRadius, MIN_SCAN_RADIUS, MAX_SCAN_RADIUS);
        safe.dynamicHeldLightsRadiusMultiplier = clampDouble(
                safe.dynamicHeldLightsRadiusMultiplier,
                MIN_HELD_LIGHT_RADIUS_MULTIPLIER,
                MAX_HELD_LIGHT_RADIUS_MULTIPLIER
        );
        safe.dynamicHeldLightsIntensityMultiplier = clampDouble(
                safe.dynamicHeldLightsIntensityMultiplier,
                MIN_HELD_LIGHT_INTENSITY_MULTIPLIER,
                MAX_HELD_LIGHT_INTENSITY_MULTIPLIER
        );
        safe.dynamicHeldLightsDarknessBoost = clampDouble(
                safe.dynamicHeldLightsDarknessBoost,
                MIN_HELD_LIGHT_DARKNESS_BOOST,
                MAX_HELD_LIGHT_DARKNESS_BOOST
        );
        safe.dynamicHeldLightsOtherPlayersRange = clampDouble(
                safe.dynamicHeldLightsOtherPlayersRange,
                MIN_OTHER_PLAYER_LIGHT_RANGE,
                MAX_OTHER_PLAYER_LIGHT_RANGE
        );
        // Item keys must parse and name a registered item; they are stored under the normalized
        // form, so "torch" is stored as "minecraft:torch", and when two keys normalize to the same
        // id the later one wins.
        LinkedHashMap<String, DynamicItemLight> sanitizedItems = new LinkedHashMap<>();
        if (safe.dynamicItemLights != null) {
            for (Map.Entry<String, DynamicItemLight> entry : safe.dynamicItemLights.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                Identifier id;
                try {
                    id = Identifier.parse(entry.getKey());
                } catch (Exception ignored) {
                    continue;
                }
                if (!BuiltInRegistries.ITEM.containsKey(id)) {
                    continue;
                }
                DynamicItemLight light = entry.getValue().sanitized();
                // AUTO carries no override, so only explicit ENABLED or DISABLED entries survive.
                if (light.mode == DYNAMIC_ITEM_AUTO) {
                    continue;
                }
                sanitizedItems.put(id.toString(), light);
            }
        }
        safe.dynamicItemLights = sanitizedItems;
        LinkedHashMap<String, BlockLight> sanitized = new LinkedHashMap<>();
        // A null block map becomes empty, and the method returns before the block loop.
        if (safe.blockLights == null) {
            safe.blockLights = sanitized;
            return safe;
        }
        for (Map.Entry<String, BlockLight> entry : safe.blockLights.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            Identifier id;
            try {
                id = Identifier.parse(entry.getKey());
            } catch (Exception ignored) {
                continue;
            }
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                continue;
            }
            BlockLight light = entry.getValue().sanitized();
            // Written as negated comparisons so that NaN intensity or radius also fails and the
            // entry is dropped; disabled entries are kept whatever their values.
            if (light.enabled && (!(light.intensity > 0.0) || !(light.radius >= MIN_RADIUS))) {
                continue;
            }
            // Stored under the normalized identifier; as with items, a later duplicate key
            // overwrites an earlier one.
            sanitized.put(id.toString(), light);
        }
        safe.blockLights = sanitized;
        return safe;
    }

    /**
     * Both inputs are clamped to 8..512 and the smaller one wins; with scanRadius 48 and a render
     * distance of 192 blocks the result is 48, with 32 blocks it is 32, and with 4 blocks it is 8.
     */
    int effectiveScanRadius(int renderDistanceBlocks) {
        int configured = clampInt(scanRadius, MIN_SCAN_RADIUS, MAX_SCAN_RADIUS);
        int rendered = clampInt(renderDistanceBlocks, MIN_SCAN_RADIUS, MAX_SCAN_RADIUS);
        return Math.min(configured, rendered);
    }

    /**
     * Returns the raw entry, including DISABLED ones, so callers must check mode; null means no
     * override, which is what AUTO amounts to after sanitizing.
     */
    public DynamicItemLight dynamicLightForItem(Item item) {
        if (item == null || dynamicItemLights == null || dynamicItemLights.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : dynamicItemLights.get(id.toString());
    }

    public BlockLight lightForState(BlockState state) {
        if (state == null || blockLights == null || blockLights.isEmpty()) {
            return null;
        }
        return lightForBlock(state.getBlock());
    }

    /**
     * An entry that is missing, disabled or not renderable falls through to the fallback id, so a
     * disabled minecraft:wall_torch entry still yields an active minecraft:torch entry.
     */
    public BlockLight lightForBlock(Block block) {
        if (block == null || blockLights == null || blockLights.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            return null;
        }
        BlockLight direct = activeLight(blockLights.get(id.toString()));
        if (direct != null) {
            return direct;
        }
        String fallbackId = fallbackBlockId(id.toString());
        return fallbackId == null ? null : activeLight(blockLights.get(fallbackId));
    }

    /**
     * Uses the same renderability test that sanitized applies to enabled entries, so stored
     * disabled entries read as null here.
     */
    private static BlockLight activeLight(BlockLight light) {
        return light != null && light.enabled && light.intensity > 0.0 && light.radius >= MIN_RADIUS ? light : null;
    }

    /**
     * Only these three wall torch ids are mapped; every other id has no fallback.
     */
    private static String fallbackBlockId(String id) {
        return switch (id) {
            case "minecraft:wall_torch" -> "minecraft:torch";
            case "minecraft:soul_wall_torch" -> "minecraft:soul_torch";
            case "minecraft:redstone_wall_torch" -> "minecraft:redstone_torch";
            default -> null;
        };
    }

    /**
     * Keeps the low 24 RGB bits and discards alpha or sign bits, so 0xFF112233 becomes 0x112233.
     */
    public static int clampRgb(int rgb) {
        return rgb & 0xFFFFFF;
    }

    public static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final class BlockLight {
        // enabled 表示用户是否配置了这个方块为灯源；intensity <= 0 会由外层逻辑视为关闭。
        public boolean enabled = true;
        /**
         * Packed 0xRRGGBB; sanitized masks off anything above 24 bits.
         */
        public int color = 0xFFAA55;
        public double radius = 12.0;
        public double intensity = 1.0;
        public boolean flashingEnabled = false;
        public boolean fadeEnabled = true;
        public double onDurationSeconds = 1.0;
        public double offDurationSeconds = 1.0;
        public double fadeDurationSeconds = 0.5;

        public BlockLight copy() {
            BlockLight copy = new BlockLight();
            copy.enabled = enabled;
            copy.color = color;
            copy.radius = radius;
            copy.intensity = intensity;
            copy.flashingEnabled = flashingEnabled;
            copy.fadeEnabled = fadeEnabled;
            copy.onDurationSeconds = onDurationSeconds;
            copy.offDurationSeconds = offDurationSeconds;
            copy.fadeDurationSeconds = fadeDurationSeconds;
            return copy;
        }

        /**
         * Non-finite durations are replaced by 1.0, 1.0 and 0.5, the same values as the field
         * defaults, instead of being clamped.
         */
        public BlockLight sanitized() {
            BlockLight safe = copy();
            safe.color = clampRgb(safe.color);
            safe.radius = clampDouble(safe.radius, MIN_RADIUS, MAX_RADIUS);
            safe.intensity = clampDouble(safe.intensity, MIN_INTENSITY, MAX_INTENSITY);
            safe.onDurationSeconds = clampFinite(
                    safe.onDurationSeconds,
                    MIN_ANIMATION_HOLD_SECONDS,
                    MAX_ANIMATION_HOLD_SECONDS,
                    1.0
            );
            safe.offDurationSeconds = clampFinite(
                    safe.offDurationSeconds,
                    MIN_ANIMATION_HOLD_SECONDS,
                    MAX_ANIMATION_HOLD_SECONDS,
                    1.0
            );
            safe.fadeDurationSeconds = clampFinite(
                    safe.fadeDurationSeconds,
                    MIN_ANIMATION_FADE_SECONDS,
                    MAX_ANIMATION_FADE_SECONDS,
                    0.5
            );
            return safe;
        }

        /**
         * 0 means steady, 1 means hard on/off flashing, and 2 means flashing with fades.
         */
        public int animationMode() {
            if (!flashingEnabled) {
                return 0;
            }
            return fadeEnabled ? 2 : 1;
        }

        /**
         * Uses the stored durations without the minimum floors that animationScale applies; with
         * on 1, off 1 and fade 0.5 the cycle is 3.0 seconds, and with fade disabled it is 2.0.
         */
        public double animationCycleSeconds() {
            double fadeSeconds = flashingEnabled && fadeEnabled ? fadeDurationSeconds : 0.0;
            return onDurationSeconds + offDurationSeconds + fadeSeconds * 2.0;
        }

        /**
         * One cycle is on, then fade out, then off, then fade in; with on 1, off 1, fade 0.5,
         * t=1.25 gives 0.5, t=2.0 gives 0.0 and t=2.75 gives 0.5.
         */
        public double animationScale(double timeSeconds) {
            if (!flashingEnabled) {
                return 1.0;
            }
            double onSeconds = Math.max(MIN_ANIMATION_HOLD_SECONDS, onDurationSeconds);
            double offSeconds = Math.max(MIN_ANIMATION_HOLD_SECONDS, offDurationSeconds);
            double fadeSeconds = fadeEnabled ? Math.max(MIN_ANIMATION_FADE_SECONDS, fadeDurationSeconds) : 0.0;
            double cycleSeconds = onSeconds + offSeconds + fadeSeconds * 2.0;
            // Java's % keeps the sign of the dividend, so a negative time gives a negative phase,
            // which the next step shifts into 0..cycle.
            double phase = timeSeconds % cycleSeconds;
            if (phase < 0.0) {
                phase += cycleSeconds;
            }
            if (phase < onSeconds) {
                return 1.0;
            }
            phase -= onSeconds;
            if (fadeSeconds > 0.0 && phase < fadeSeconds) {
                return 1.0 - phase / fadeSeconds;
            }
            phase -= fadeSeconds;
            if (phase < offSeconds) {
                return 0.0;
            }
            phase -= offSeconds;
            // The min caps the ramp at 1.0 when floating-point rounding leaves the phase at or
            // just past the end of the fade.
            return fadeSeconds > 0.0 ? Math.min(1.0, phase / fadeSeconds) : 1.0;
        }

        /**
         * clampDouble alone would pass NaN through, so non-finite input takes the fallback.
         */
        private static double clampFinite(double value, double min, double max, double fallback) {
            return Double.isFinite(value) ? clampDouble(value, min, max) : fallback;
        }
    }

    /** 用户为特定物品指定的 Shine 动态管线灯源参数。 */
    public static final class DynamicItemLight {
        /**
         * AUTO entries are removed when the enclosing config is sanitized.
         */
        public int mode = DYNAMIC_ITEM_AUTO;
        /**
         * Clamped to 1..15 by sanitized.
         */
        public int lightLevel = 12;

        public DynamicItemLight copy() {
            DynamicItemLight copy = new DynamicItemLight();
            copy.mode = mode;
            copy.lightLevel = lightLevel;
            return copy;
        }

        public DynamicItemLight sanitized() {
            DynamicItemLight safe = copy();
            if (safe.mode != DYNAMIC_ITEM_ENABLED && safe.mode != DYNAMIC_ITEM_DISABLED) {
                safe.mode = DYNAMIC_ITEM_AUTO;
            }
            safe.lightLevel = clampInt(safe.lightLevel, MIN_DYNAMIC_ITEM_LIGHT_LEVEL, MAX_DYNAMIC_ITEM_LIGHT_LEVEL);
            return safe;
        }
    }
}
