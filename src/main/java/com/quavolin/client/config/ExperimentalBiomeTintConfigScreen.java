/*
 * Builds the Biome Colors settings page and also provides biome-id lists for other pages. The rows
 * switch custom colors and enhanced blending, then edit the default color profile held in the
 * config's defaultBiomeColors object, with three links to leaf, noise and lava pages. Two static
 * helpers return biome ids: one gives the fixed vanilla list, and the other adds whatever the
 * loaded world's biome registry contains. The rows and helpers share no state beyond the constant
 * list.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;

/**
 * Global biome colors (the default profile used where a biome has no override of its own) and
 * biome blending.
 */
public final class ExperimentalBiomeTintConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * These are namespaced id strings in alphabetical order. List.of makes the list immutable, so
     * every reader shares this one instance.
     */
    private static final List<String> VANILLA_BIOME_IDS = List.of(
            "minecraft:badlands", "minecraft:bamboo_jungle", "minecraft:basalt_deltas", "minecraft:beach",
            "minecraft:birch_forest", "minecraft:cherry_grove", "minecraft:cold_ocean", "minecraft:crimson_forest",
            "minecraft:dark_forest", "minecraft:deep_cold_ocean", "minecraft:deep_dark", "minecraft:deep_frozen_ocean",
            "minecraft:deep_lukewarm_ocean", "minecraft:deep_ocean", "minecraft:desert", "minecraft:dripstone_caves",
            "minecraft:end_barrens", "minecraft:end_highlands", "minecraft:end_midlands", "minecraft:eroded_badlands",
            "minecraft:flower_forest", "minecraft:forest", "minecraft:frozen_ocean", "minecraft:frozen_peaks",
            "minecraft:frozen_river", "minecraft:grove", "minecraft:ice_spikes", "minecraft:jagged_peaks",
            "minecraft:jungle", "minecraft:lukewarm_ocean", "minecraft:lush_caves", "minecraft:mangrove_swamp",
            "minecraft:meadow", "minecraft:mushroom_fields", "minecraft:nether_wastes", "minecraft:ocean",
            "minecraft:old_growth_birch_forest", "minecraft:old_growth_pine_taiga", "minecraft:old_growth_spruce_taiga",
            "minecraft:pale_garden", "minecraft:plains", "minecraft:river", "minecraft:savanna", "minecraft:savanna_plateau",
            "minecraft:small_end_islands", "minecraft:snowy_beach", "minecraft:snowy_plains", "minecraft:snowy_slopes",
            "minecraft:snowy_taiga", "minecraft:soul_sand_valley", "minecraft:sparse_jungle", "minecraft:stony_peaks",
            "minecraft:stony_shore", "minecraft:sunflower_plains", "minecraft:swamp", "minecraft:taiga",
            "minecraft:the_end", "minecraft:the_void", "minecraft:warm_ocean", "minecraft:warped_forest",
            "minecraft:windswept_forest", "minecraft:windswept_gravelly_hills", "minecraft:windswept_hills",
            "minecraft:windswept_savanna", "minecraft:wooded_badlands");

    private ExperimentalBiomeTintConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Biome Colors", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalBiomeTintConfigScreen(parent, editing, defaults);
    }

    /** The vanilla biome ids, sorted. */
    static List<String> vanillaBiomeIds() {
        // The constant itself is returned, not a copy, so a caller that tries to add or remove ids
        // gets an UnsupportedOperationException.
        return VANILLA_BIOME_IDS;
    }

    /** Vanilla ids plus every biome the loaded world's registry knows. */
    static List<String> knownBiomeIds() {
        // The LinkedHashSet puts the vanilla ids first, in their sorted order. Registry ids are
        // then appended in iteration order, and any id already present is skipped. Registry keys
        // print as namespace:path, the same form as the constants, so vanilla biomes are not
        // listed twice.
        Set<String> ids = new LinkedHashSet<>(VANILLA_BIOME_IDS);
        Minecraft minecraft = Minecraft.getInstance();
        // With no world loaded, level is null and the result is just the vanilla ids.
        if (minecraft.level != null) {
            try {
                // lookupOrThrow throws when the registry is absent. The catch keeps any ids
                // already added before the failure and returns the rest of the list as it stands.
                minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(id -> ids.add(id.toString()));
            } catch (RuntimeException ignored) {
                // Without a registry the vanilla ids are enough.
            }
        }
        // A new ArrayList is returned, so callers may change it without touching the set or the
        // constant list.
        return new ArrayList<>(ids);
    }

    @Override
    protected void addRows() {
        toggle("Biome Colors", c -> c.biomeColorsEnabled, (c, v) -> c.biomeColorsEnabled = v,
                "Turns the custom biome colors on or off.");
        toggle("Enhanced Blending", c -> c.enhancedBiomeBlendingEnabled, (c, v) -> c.enhancedBiomeBlendingEnabled = v,
                "Blends biome colors over a wider radius than vanilla.");
        // Blend radius is an int from 0 to 12. A slider value of 7.6 is rounded to 8.
        slider("Blend Radius", 0.0D, 12.0D, 1.0D, c -> c.enhancedBiomeBlendRadius, (c, v) -> c.enhancedBiomeBlendRadius = (int) Math.round(v),
                "Radius in blocks of the enhanced biome color blend.");
        // Transition speed starts at 0.02, so this slider cannot set it to zero.
        slider("Transition Speed", 0.02D, 2.0D, 0.02D, c -> c.biomeTransitionSpeed, (c, v) -> c.biomeTransitionSpeed = v,
                "How quickly colors follow the player into a new biome.");
        // All rows below reach through c.defaultBiomeColors, so that nested object must be
        // non-null for the getters and setters to work.
        section("Default Colors");
        toggle("Grass", c -> c.defaultBiomeColors.grassEnabled, (c, v) -> c.defaultBiomeColors.grassEnabled = v,
                "Recolors grass.");
        // Each color row follows a toggle that switches the same channel on or off. The tooltip
        // gives the expected RRGGBB hex form.
        color("Grass Color", c -> c.defaultBiomeColors.grassColor, (c, v) -> c.defaultBiomeColors.grassColor = v,
                "Grass color, as an RRGGBB hex value.");
        toggle("Foliage", c -> c.defaultBiomeColors.foliageEnabled, (c, v) -> c.defaultBiomeColors.foliageEnabled = v,
                "Recolors leaves and plants.");
        color("Foliage Color", c -> c.defaultBiomeColors.foliageColor, (c, v) -> c.defaultBiomeColors.foliageColor = v,
                "Foliage color, as an RRGGBB hex value.");
        toggle("Dry Foliage", c -> c.defaultBiomeColors.dryFoliageEnabled, (c, v) -> c.defaultBiomeColors.dryFoliageEnabled = v,
                "Recolors dry foliage such as leaf litter.");
        color("Dry Foliage Color", c -> c.defaultBiomeColors.dryFoliageColor, (c, v) -> c.defaultBiomeColors.dryFoliageColor = v,
                "Dry foliage color, as an RRGGBB hex value.");
        toggle("Water", c -> c.defaultBiomeColors.waterEnabled, (c, v) -> c.defaultBiomeColors.waterEnabled = v,
                "Recolors water.");
        color("Water Color", c -> c.defaultBiomeColors.waterColor, (c, v) -> c.defaultBiomeColors.waterColor = v,
                "Water color, as an RRGGBB hex value.");
        // Cloudiness is the only slider in the default profile and writes a fraction from 0 to 1.
        slider("Water Cloudiness", 0.0D, 1.0D, 0.01D, c -> c.defaultBiomeColors.waterCloudiness, (c, v) -> c.defaultBiomeColors.waterCloudiness = v,
                "How cloudy water looks.");
        toggle("Lava", c -> c.defaultBiomeColors.lavaEnabled, (c, v) -> c.defaultBiomeColors.lavaEnabled = v,
                "Recolors lava.");
        color("Lava Color", c -> c.defaultBiomeColors.lavaColor, (c, v) -> c.defaultBiomeColors.lavaColor = v,
                "Lava color, as an RRGGBB hex value.");
        toggle("Underwater", c -> c.defaultBiomeColors.underwaterEnabled, (c, v) -> c.defaultBiomeColors.underwaterEnabled = v,
                "Recolors the underwater fog.");
        color("Underwater Color", c -> c.defaultBiomeColors.underwaterColor, (c, v) -> c.defaultBiomeColors.underwaterColor = v,
                "Underwater fog color, as an RRGGBB hex value.");
        // Each link builds its page only when the supplier runs, with this page as the parent and
        // the same editing and defaults objects.
        link("Leaf Block Colors", () -> ExperimentalLeafBlockColorConfigScreen.create(this, editing, defaults),
                "Open the per-leaf-block recolor editor.");
        link("Biome Noise", () -> ExperimentalBiomeColorNoiseConfigScreen.create(this, editing, defaults),
                "Open the biome color noise editor.");
        link("Lava Noise", () -> ExperimentalLavaNoiseConfigScreen.create(this, editing, defaults),
                "Open the animated lava color noise editor.");
    }
}
