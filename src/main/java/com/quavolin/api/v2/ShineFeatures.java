/*
 * Builds a fixed tree of Shine feature keys and answers lookups against it by key or by raw
 * string. Each public constant is a key made by prefixing its path with "shine:". The static block
 * registers one descriptor per key with a display name, category, parent, group flag and optional
 * alias keys, checks the whole set, and freezes it into a list, a key map and an alias map. Every
 * lookup first passes through canonical, which turns null into ALL and an alias into its target
 * key, and only then consults the key map. All of this state is built once during class
 * initialization and only read afterwards, so a bad registration makes class loading fail instead
 * of a later lookup.
 */
package com.quavolin.api.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Canonical catalog of the Shine feature tree.
 */
public final class ShineFeatures {
    /**
     * Field initializers run in textual order before the static block, so every constant here
     * already exists when the registrations use it. ALL is the root of the tree: it is registered
     * with a null parent and the extra alias key("master"), and canonical substitutes it for a
     * null key.
     */
    public static final ShineFeatureKey ALL = key("all");
    /**
     * Registered under ALL, and the parent of the eight top-level groups LIGHTING, WORLD,
     * PARTICLES, INTERACTION, WEATHER, CAMERA, SOUND and CUSTOM. POST_PROCESSING is not among
     * them, because it hangs directly from ALL.
     */
    public static final ShineFeatureKey SHINE_EFFECTS_MASTER = key("shine_effects_master");

    public static final ShineFeatureKey LIGHTING = key("lighting");
    public static final ShineFeatureKey POST_PROCESSING = key("post_processing");
    /**
     * Declared beside the top-level groups but registered as a leaf under POST_PROCESSING. Its
     * category is CAMERA, and List.of(CAMERA) is passed in the descriptor's extra list.
     */
    public static final ShineFeatureKey EXPERIMENTAL_POST = key("experimental_post");
    public static final ShineFeatureKey WORLD = key("world");
    public static final ShineFeatureKey PARTICLES = key("particles");
    public static final ShineFeatureKey INTERACTION = key("interaction");
    public static final ShineFeatureKey WEATHER = key("weather");
    public static final ShineFeatureKey CAMERA = key("camera");
    public static final ShineFeatureKey SOUND = key("sound");
    public static final ShineFeatureKey CUSTOM = key("custom");

    /**
     * BLOOM is the only group among POST_PROCESSING's children; BLOOM_MASKS is its single leaf.
     */
    public static final ShineFeatureKey BLOOM = key("bloom");
    public static final ShineFeatureKey BLOOM_MASKS = key("bloom_masks");
    /**
     * Registered with the alias key("rimlight"), so a lookup with a key equal to that alias
     * returns this feature's descriptor.
     */
    public static final ShineFeatureKey RIM_LIGHT = key("rim_light");
    public static final ShineFeatureKey SHADING = key("shading");
    /**
     * Registered with parent ALL and the alias key("colored_lights"), so it sits outside the
     * SHINE_EFFECTS_MASTER subtree even though its category is LIGHTING.
     */
    public static final ShineFeatureKey COLORED_LIGHTING = key("colored_lighting");

    public static final ShineFeatureKey WATER_REFLECTIONS = key("water_reflections");
    public static final ShineFeatureKey WORLD_SHADOW = key("world_shadow");
    public static final ShineFeatureKey CANOPY_SHADE = key("canopy_shade");
    public static final ShineFeatureKey PLANT_CONTACT_SHADOWS = key("plant_contact_shadows");
    public static final ShineFeatureKey GOD_RAYS = key("god_rays");
    public static final ShineFeatureKey SKY_VOLUMETRIC_RAYS = key("sky_volumetric_rays");
    public static final ShineFeatureKey CHUNKS_FADE = key("chunks_fade");
    public static final ShineFeatureKey BLOCK_MOTION = key("block_motion");

    public static final ShineFeatureKey BIOME_COLORS = key("biome_colors");
    public static final ShineFeatureKey LEAF_BLOCK_COLORS = key("leaf_block_colors");
    public static final ShineFeatureKey BIOME_NOISE = key("biome_noise");
    public static final ShineFeatureKey BIOME_VISUALS = key("biome_visuals");
    public static final ShineFeatureKey BIOME_FOG = key("biome_fog");
    /**
     * SKY is a group under WORLD holding three leaves, two nested groups (CLOUDS and STARS) and
     * the two noise leaves.
     */
    public static final ShineFeatureKey SKY = key("sky");
    public static final ShineFeatureKey HAZE = key("haze");
    public static final ShineFeatureKey CLOUDS = key("clouds");
    public static final ShineFeatureKey CLOUD_MAIN_LAYER = key("cloud_main_layer");
    public static final ShineFeatureKey CLOUD_SECOND_LAYER = key("cloud_second_layer");
    public static final ShineFeatureKey CLOUD_THIRD_LAYER = key("cloud_third_layer");
    public static final ShineFeatureKey CLOUD_VEIL = key("cloud_veil");
    public static final ShineFeatureKey STARS = key("stars");
    public static final ShineFeatureKey VANILLA_STARS = key("vanilla_stars");
    public static final ShineFeatureKey DAY_STARS = key("day_stars");
    public static final ShineFeatureKey CUSTOM_STARS = key("custom_stars");
    public static final ShineFeatureKey SHOOTING_STARS = key("shooting_stars");
    public static final ShineFeatureKey NIGHT_NOISE = key("night_noise");
    public static final ShineFeatureKey END_SKY_NOISE = key("end_sky_noise");
    public static final ShineFeatureKey FOLIAGE_WIND = key("foliage_wind");
    public static final ShineFeatureKey GRASS_BLADES = key("grass_blades");
    public static final ShineFeatureKey SHORE_FOAM = key("shore_foam");
    public static final ShineFeatureKey WATER_CAUSTICS = key("water_caustics");
    public static final ShineFeatureKey UNDERWATER_POLISH = key("underwater_polish");
    public static final ShineFeatureKey LAVA_NOISE = key("lava_noise");
    public static final ShineFeatureKey HEAT_DISTORTION = key("heat_distortion");
    /**
     * HEAT_HAZE is one of six leaves under the HEAT_DISTORTION group; the group is registered with
     * the display name "Distortion Effects".
     */
    public static final ShineFeatureKey HEAT_HAZE = key("heat_haze");
    public static final ShineFeatureKey LAYERED_ATMOSPHERE = key("layered_atmosphere");
    public static final ShineFeatureKey COLD_REFRACTION = key("cold_refraction");
    public static final ShineFeatureKey CHROMATIC_REFRACTION = key("chromatic_refraction");
    public static final ShineFeatureKey PSYCHEDELIC_REFRACTION = key("psychedelic_refraction");
    public static final ShineFeatureKey PSYCHEDELIC_AFTERIMAGE = key("psychedelic_afterimage");

    /**
     * FOG_FX is a plain leaf directly under PARTICLES, separate from the MIST group and its
     * GROUND_MIST leaf.
     */
    public static final ShineFeatureKey FOG_FX = key("fog_fx");
    public static final ShineFeatureKey MIST = key("mist");
    public static final ShineFeatureKey GROUND_MIST = key("ground_mist");
    public static final ShineFeatureKey DESERT_DUST = key("desert_dust");
    public static final ShineFeatureKey DESERT_DUST_PARTICLES = key("desert_dust_particles");
    public static final ShineFeatureKey LAVA_PARTICLES = key("lava_particles");
    public static final ShineFeatureKey LAVA_STEAM = key("lava_steam");
    public static final ShineFeatureKey LAVA_EMBERS = key("lava_embers");
    public static final ShineFeatureKey LAVA_POP = key("lava_pop");
    public static final ShineFeatureKey LAVA_BIG_POP = key("lava_big_pop");
    public static final ShineFeatureKey LAVA_SMALL_POP = key("lava_small_pop");
    public static final ShineFeatureKey LAVA_SPRAY = key("lava_spray");
    public static final ShineFeatureKey LAVA_DROPLETS = key("lava_droplets");
    public static final ShineFeatureKey GLOWING_ASH = key("glowing_ash");
    public static final ShineFeatureKey WIND_PARTICLES = key("wind_particles");
    public static final ShineFeatureKey PASSIVE_LEAVES = key("passive_leaves");
    public static final ShineFeatureKey FALLING_LEAVES = key("falling_leaves");
    public static final ShineFeatureKey LEAF_GUSTS = key("leaf_gusts");
    /**
     * Registered with the alias key("nature_ambience") and used as the group for eleven ambience
     * leaves, from light rays to tumbleweeds.
     */
    public static final ShineFeatureKey NATURE_AMBIENCE_CORE = key("nature_ambience_core");
    public static final ShineFeatureKey NATURE_LIGHT_RAYS = key("nature_light_rays");
    public static final ShineFeatureKey DISTANT_LIGHT_RAYS = key("distant_light_rays");
    public static final ShineFeatureKey LENS_FLARE = key("lens_flare");
    public static final ShineFeatureKey WIND_GUSTS = key("wind_gusts");
    public static final ShineFeatureKey POLLEN = key("pollen");
    public static final ShineFeatureKey FIREFLIES = key("fireflies");
    public static final ShineFeatureKey BIRDS = key("birds");
    public static final ShineFeatureKey VULTURES = key("vultures");
    public static final ShineFeatureKey BUTTERFLIES = key("butterflies");
    public static final ShineFeatureKey GEESE = key("geese");
    public static final ShineFeatureKey TUMBLEWEEDS = key("tumbleweeds");
    public static final ShineFeatureKey JELLYFISH = key("jellyfish");
    public static final ShineFeatureKey XP_ORB_TRAILS = key("xp_orb_trails");
    public static final ShineFeatureKey CAVE_DUST = key("cave_dust");
    public static final ShineFeatureKey AMETHYST_SPARKLES = key("amethyst_sparkles");
    public static final ShineFeatureKey LANTERN_TORCH_PARTICLES = key("lantern_torch_particles");
    public static final ShineFeatureKey LANTERN_PARTICLES = key("lantern_particles");
    public static final ShineFeatureKey TORCH_PARTICLES = key("torch_particles");
    public static final ShineFeatureKey WALL_TORCH_PARTICLES = key("wall_torch_particles");
    public static final ShineFeatureKey TORCH_SMOKE = key("torch_smoke");
    public static final ShineFeatureKey END_PORTAL_EFFECTS = key("end_portal_effects");
    public static final ShineFeatureKey END_PORTAL_EYE_PLACEMENT = key("end_portal_eye_placement");
    public static final ShineFeatureKey END_PORTAL_RISING_BURST = key("end_portal_rising_burst");
    public static final ShineFeatureKey END_PORTAL_LIGHT_RAYS = key("end_portal_light_rays");
    public static final ShineFeatureKey END_PORTAL_FIREFLIES = key("end_portal_fireflies");
    public static final ShineFeatureKey END_DUST = key("end_dust");
    public static final ShineFeatureKey NETHER_LAVA_DUST = key("nether_lava_dust");
    public static final ShineFeatureKey NETHER_RAYS = key("nether_rays");
    public static final ShineFeatureKey SCULK_DUST = key("sculk_dust");
    public static final ShineFeatureKey PALE_GARDEN_EFFECTS = key("pale_garden_effects");
    public static final ShineFeatureKey PALE_GARDEN_DUST = key("pale_garden_dust");
    public static final ShineFeatureKey PALE_GARDEN_EYES = key("pale_garden_eyes");
    public static final ShineFeatureKey CUSTOM_PARTICLES = key("custom_particles");

    public static final ShineFeatureKey GENERAL_INTERACTION = key("general_interaction");
    public static final ShineFeatureKey FOLIAGE_SWAY = key("foliage_sway");
    public static final ShineFeatureKey SURFACE_IMPRINTS = key("surface_imprints");
    public static final ShineFeatureKey LEAF_LITTER = key("leaf_litter");
    public static final ShineFeatureKey FLOWER_LITTER = key("flower_litter");
    public static final ShineFeatureKey PETAL_LITTER = key("petal_litter");
    public static final ShineFeatureKey BRANCH_LITTER = key("branch_litter");
    public static final ShineFeatureKey PEBBLES = key("pebbles");
    public static final ShineFeatureKey SHELLS = key("shells");
    public static final ShineFeatureKey WATER_SURFACE_LIFE = key("water_surface_life");
    public static final ShineFeatureKey LILY_PADS = key("lily_pads");
    public static final ShineFeatureKey DUCKWEED = key("duckweed");
    public static final ShineFeatureKey ALGAE_FLECKS = key("algae_flecks");
    public static final ShineFeatureKey LAVA_PLATES = key("lava_plates");
    public static final ShineFeatureKey REACTIVE_WATER = key("reactive_water");
    public static final ShineFeatureKey WATER_SPLASH = key("water_splash");
    public static final ShineFeatureKey WATER_SPLASH_IMPACT = key("water_splash_impact");
    public static final ShineFeatureKey WATER_TRAILER_SPLASH = key("water_trailer_splash");
    public static final ShineFeatureKey BOAT_TRAILS = key("boat_trails");
    public static final ShineFeatureKey BOAT_TRAIL_SPLASHES = key("boat_trail_splashes");
    public static final ShineFeatureKey BOAT_SIDE_WAVES = key("boat_side_waves");
    public static final ShineFeatureKey WATER_CASCADES = key("water_cascades");
    public static final ShineFeatureKey CHEST_BUBBLES = key("chest_bubbles");

    public static final ShineFeatureKey RAIN_VISUALS = key("rain_visuals");
    public static final ShineFeatureKey RAIN_BIOME_VISUALS = key("rain_biome_visuals");
    public static final ShineFeatureKey THUNDER_BIOME_VISUALS = key("thunder_biome_visuals");
    public static final ShineFeatureKey NETHER_STORM_BIOME_VISUALS = key("nether_storm_biome_visuals");
    public static final ShineFeatureKey BLOCK_SIDE_RAIN = key("block_side_rain");
    public static final ShineFeatureKey CUSTOM_RAIN = key("custom_rain");
    public static final ShineFeatureKey LIGHT_RAIN = key("light_rain");
    public static final ShineFeatureKey LIGHT_RAIN_BIOME_VISUALS = key("light_rain_biome_visuals");
    public static final ShineFeatureKey CLEARING_RAIN = key("clearing_rain");
    public static final ShineFeatureKey RAIN_PUDDLES = key("rain_puddles");
    public static final ShineFeatureKey WEATHER_PARTICLES = key("weather_particles");
    public static final ShineFeatureKey WEATHER_SNOW_PARTICLES = key("weather_snow_particles");
    public static final ShineFeatureKey WEATHER_DUST_PARTICLES = key("weather_dust_particles");
    public static final ShineFeatureKey WEATHER_PASSIVE_SNOW = key("weather_passive_snow");
    public static final ShineFeatureKey NETHER_STORM = key("nether_storm");
    public static final ShineFeatureKey LIGHTNING_FLASH = key("lightning_flash");
    public static final ShineFeatureKey RAINBOW_AURORA = key("rainbow_aurora");
    public static final ShineFeatureKey RAINBOW = key("rainbow");
    public static final ShineFeatureKey AURORA = key("aurora");
    public static final ShineFeatureKey WET_WEATHER = key("wet_weather");

    public static final ShineFeatureKey DEPTH_OF_FIELD = key("depth_of_field");
    public static final ShineFeatureKey VIGNETTE = key("vignette");
    public static final ShineFeatureKey CAMERA_NOISE = key("camera_noise");
    public static final ShineFeatureKey CAMERA_SHAKE = key("camera_shake");
    public static final ShineFeatureKey LOW_LIGHT_DESATURATION = key("low_light_desaturation");
    public static final ShineFeatureKey ADAPTIVE_PALETTE = key("adaptive_palette");
    public static final ShineFeatureKey MOTION_BLUR = key("motion_blur");
    public static final ShineFeatureKey COLOR_GRADING = key("color_grading");

    public static final ShineFeatureKey AMBIENT_SOUNDS = key("ambient_sounds");
    /**
     * No descriptor is ever registered for this key. descriptor therefore returns an empty
     * Optional for it, resolve filters it out, and naming it as a parent would fail the parent
     * check in the static block.
     */
    @Deprecated(forRemoval = false)
    public static final ShineFeatureKey BEDROCK_JUMP_SOUNDS = key("bedrock_jump_sounds");
    public static final ShineFeatureKey GRASS_WIND_SOUNDS = key("grass_wind_sounds");
    public static final ShineFeatureKey DEEP_DARK_SOUNDS = key("deep_dark_sounds");
    public static final ShineFeatureKey FIREFLY_SOUNDS = key("firefly_sounds");
    public static final ShineFeatureKey CICADA_SOUNDS = key("cicada_sounds");
    /**
     * A single leaf under CUSTOM, and the only feature registered in that branch.
     */
    public static final ShineFeatureKey SHINE_EFFECTS_OTHER = key("shine_effects_other");

    /**
     * Every descriptor in registration order. It is an immutable copy, so the list that
     * descriptors() returns cannot be changed by callers.
     */
    private static final List<ShineFeatureDescriptor> DESCRIPTORS;
    /**
     * Maps each canonical key to its descriptor. It holds no alias keys, so lookups must go
     * through canonical first.
     */
    private static final Map<ShineFeatureKey, ShineFeatureDescriptor> BY_KEY;
    /**
     * Maps each alias key to the key of the descriptor that declared it. Each alias points
     * straight at a registered key, so canonical needs only one lookup and never a chain.
     */
    private static final Map<ShineFeatureKey, ShineFeatureKey> ALIASES;

    static {
        // Registrations run top-down, but a child may be added before or after its parent. Parents
        // are checked only after the whole list is built.
        List<ShineFeatureDescriptor> descriptors = new ArrayList<>();
        // The single descriptor with a null parent, which makes it the root of the tree.
        add(descriptors, ALL, "All Shine Features", ShineFeatureCategory.CORE, null, true, key("master"));
        add(descriptors, SHINE_EFFECTS_MASTER, "Shine Effects Master", ShineFeatureCategory.CORE, ALL, true);

        add(descriptors, LIGHTING, "Lighting", ShineFeatureCategory.LIGHTING, SHINE_EFFECTS_MASTER, true);
        // POST_PROCESSING hangs from ALL rather than from SHINE_EFFECTS_MASTER, so switching off
        // the master group does not cover it in the tree.
        add(descriptors, POST_PROCESSING, "Post Processing", ShineFeatureCategory.LIGHTING, ALL, true);
        add(descriptors, WORLD, "World", ShineFeatureCategory.WORLD, SHINE_EFFECTS_MASTER, true);
        add(descriptors, PARTICLES, "Particles", ShineFeatureCategory.PARTICLES, SHINE_EFFECTS_MASTER, true);
        add(descriptors, INTERACTION, "Interaction", ShineFeatureCategory.INTERACTION, SHINE_EFFECTS_MASTER, true);
        add(descriptors, WEATHER, "Weather", ShineFeatureCategory.WEATHER, SHINE_EFFECTS_MASTER, true);
        add(descriptors, CAMERA, "Camera", ShineFeatureCategory.CAMERA, SHINE_EFFECTS_MASTER, true);
        add(descriptors, SOUND, "Sound", ShineFeatureCategory.SOUND, SHINE_EFFECTS_MASTER, true);
        add(descriptors, CUSTOM, "Custom", ShineFeatureCategory.CUSTOM, SHINE_EFFECTS_MASTER, true);

        // Category and parent are set independently. A descriptor's category need not match its
        // parent's, as EXPERIMENTAL_POST (CAMERA under a LIGHTING parent) shows.
        add(descriptors, BLOOM, "Bloom", ShineFeatureCategory.LIGHTING, POST_PROCESSING, true);
        add(descriptors, BLOOM_MASKS, "Bloom Masks", ShineFeatureCategory.LIGHTING, BLOOM, false);
        add(descriptors, RIM_LIGHT, "Rim Light", ShineFeatureCategory.LIGHTING, POST_PROCESSING, false, key("rimlight"));
        // Built directly rather than through add, because add offers no way to pass the extra
        // List.of(CAMERA) argument. The aliases are an empty list here. Both POST_PROCESSING and
        // CAMERA are groups, so the parent check in the static block accepts them.
        descriptors.add(new ShineFeatureDescriptor(EXPERIMENTAL_POST, "Experimental Full-Screen Post Processing",
            ShineFeatureCategory.CAMERA, POST_PROCESSING, List.of(CAMERA), false, List.of()));
        // SHADING also hangs straight from ALL with category LIGHTING. With COLORED_LIGHTING and
        // POST_PROCESSING, it is one of the three descriptors attached to ALL besides
        // SHINE_EFFECTS_MASTER.
        add(descriptors, SHADING, "Vanilla Shading Removal", ShineFeatureCategory.LIGHTING, ALL, false);
        add(descriptors, COLORED_LIGHTING, "Colored Lighting", ShineFeatureCategory.LIGHTING, ALL, false,
            key("colored_lights"));

        // Each entry becomes a non-group descriptor with the given category and parent and no
        // aliases. None of these eight lighting features can ever serve as a parent.
        addLeaves(descriptors, ShineFeatureCategory.LIGHTING, LIGHTING,
            entry(WATER_REFLECTIONS, "Water Reflections"), entry(WORLD_SHADOW, "World Shadow"),
            entry(CANOPY_SHADE, "Canopy Shade"), entry(PLANT_CONTACT_SHADOWS, "Plant Contact Shadows"),
            entry(GOD_RAYS, "God Rays"), entry(SKY_VOLUMETRIC_RAYS, "Sky Volumetric Lighting"),
            entry(CHUNKS_FADE, "Chunks Fade"), entry(BLOCK_MOTION, "Block Motion"));

        addLeaves(descriptors, ShineFeatureCategory.WORLD, WORLD,
            entry(BIOME_COLORS, "Biome Colors"), entry(LEAF_BLOCK_COLORS, "Leaf Block Colors"),
            entry(BIOME_NOISE, "Biome Noise"), entry(BIOME_VISUALS, "Biome Visuals"),
            entry(BIOME_FOG, "Biome Fog"), entry(FOLIAGE_WIND, "Foliage Wind"),
            entry(GRASS_BLADES, "Grass Blades"), entry(SHORE_FOAM, "Shore Foam"),
            entry(WATER_CAUSTICS, "Water Caustics"), entry(UNDERWATER_POLISH, "Underwater Polish"),
            entry(LAVA_NOISE, "Lava Noise"));
        // The group is registered before its leaves here, but the order does not matter: the
        // parent check runs only after every add.
        add(descriptors, HEAT_DISTORTION, "Distortion Effects", ShineFeatureCategory.WORLD, WORLD, true);
        addLeaves(descriptors, ShineFeatureCategory.WORLD, HEAT_DISTORTION,
            entry(HEAT_HAZE, "Heat Haze"), entry(LAYERED_ATMOSPHERE, "Layered Atmosphere"),
            entry(COLD_REFRACTION, "Cold Refraction"), entry(CHROMATIC_REFRACTION, "Chromatic Refraction"),
            entry(PSYCHEDELIC_REFRACTION, "Psychedelic Refraction"),
            entry(PSYCHEDELIC_AFTERIMAGE, "Psychedelic Afterimage"));

        // SKY takes its leaves, then the two groups CLOUDS and STARS with three leaves each, then
        // two more leaves. It is the deepest branch under WORLD: ALL, master, WORLD, SKY, CLOUDS,
        // then a cloud layer.
        add(descriptors, SKY, "Sky & Atmosphere", ShineFeatureCategory.WORLD, WORLD, true);
        addLeaves(descriptors, ShineFeatureCategory.WORLD, SKY,
            entry(HAZE, "Haze"), entry(CLOUD_VEIL, "Cloud Veil"), entry(SHOOTING_STARS, "Shooting Stars"));
        add(descriptors, CLOUDS, "Clouds", ShineFeatureCategory.WORLD, SKY, true);
        addLeaves(descriptors, ShineFeatureCategory.WORLD, CLOUDS,
            entry(CLOUD_MAIN_LAYER, "Main Cloud Layer"), entry(CLOUD_SECOND_LAYER, "Second Cloud Layer"),
            entry(CLOUD_THIRD_LAYER, "Third Cloud Layer"));
        add(descriptors, STARS, "Stars", ShineFeatureCategory.WORLD, SKY, true);
        addLeaves(descriptors, ShineFeatureCategory.WORLD, STARS,
            entry(VANILLA_STARS, "Vanilla Stars"), entry(DAY_STARS, "Day Stars"), entry(CUSTOM_STARS, "Custom Stars"));
        // Added with add instead of addLeaves, but the result is the same non-group leaf with no
        // aliases.
        add(descriptors, NIGHT_NOISE, "Night Noise", ShineFeatureCategory.WORLD, SKY, false);
        add(descriptors, END_SKY_NOISE, "End Sky Noise", ShineFeatureCategory.WORLD, SKY, false);

        // Fourteen leaves sit directly under PARTICLES; the nested groups below add further
        // particle branches.
        addLeaves(descriptors, ShineFeatureCategory.PARTICLES, PARTICLES,
            entry(FOG_FX, "Fog FX"), entry(WIND_PARTICLES, "Wind Particles"),
            entry(PASSIVE_LEAVES, "Passive Leaves"), entry(FALLING_LEAVES, "Falling Leaves"),
            entry(LEAF_GUSTS, "Leaf Gusts"), entry(JELLYFISH, "Jellyfish"),
            entry(XP_ORB_TRAILS, "XP Orb Trails"), entry(CAVE_DUST, "Cave Dust"),
            entry(AMETHYST_SPARKLES, "Amethyst Sparkles"), entry(END_DUST, "End Dust"),
            entry(NETHER_LAVA_DUST, "Nether Lava Dust"), entry(NETHER_RAYS, "Nether Rays"),
            entry(SCULK_DUST, "Sculk Dust"), entry(CUSTOM_PARTICLES, "Custom Particles"));
        // Lantern and torch particles form their own group, so all four leaves share one parent
        // that a single setting can cover.
        add(descriptors, LANTERN_TORCH_PARTICLES, "Lantern & Torch Particles", ShineFeatureCategory.PARTICLES, PARTICLES, true);
        addLeaves(descriptors, ShineFeatureCategory.PARTICLES, LANTERN_TORCH_PARTICLES,
            entry(LANTERN_PARTICLES, "Lantern Particles"), entry(TORCH_PARTICLES, "Torch Particles"),
            entry(WALL_TORCH_PARTICLES, "Wall-Torch Particles"), entry(TORCH_SMOKE, "Modern Torch Smoke"));
        add(descriptors, END_PORTAL_EFFECTS, "End Portal Effects", ShineFeatureCategory.PARTICLES, PARTICLES, true);
        addLeaves(descriptors, ShineFeatureCategory.PARTICLES, END_PORTAL_EFFECTS,
            entry(END_PORTAL_EYE_PLACEMENT, "End Portal Eye Placement"),
            entry(END_PORTAL_RISING_BURST, "End Portal Rising Burst"),
            entry(END_PORTAL_LIGHT_RAYS, "End Portal Light Rays"),
            entry(END_PORTAL_FIREFLIES, "End Portal Fireflies"));
        // The three groups MIST, DESERT_DUST and LAVA_PARTICLES are registered before their
        // children on the following lines. A child whose parent were registered with group false
        // would make class loading fail.
        add(descriptors, MIST, "Mist", ShineFeatureCategory.PARTICLES, PARTICLES, true);
        add(descriptors, DESERT_DUST, "Desert Dust", ShineFeatureCategory.PARTICLES, PARTICLES, true);
        add(descriptors, LAVA_PARTICLES, "Lava Particles", ShineFeatureCategory.PARTICLES, PARTICLES, true);
        add(descriptors, GROUND_MIST, "Ground Mist", ShineFeatureCategory.PARTICLES, MIST, false);
        add(descriptors, DESERT_DUST_PARTICLES, "Desert Dust Particles", ShineFeatureCategory.PARTICLES, DESERT_DUST, false);
        add(descriptors, LAVA_STEAM, "Lava Steam", ShineFeatureCategory.PARTICLES, LAVA_PARTICLES, false);
        add(descriptors, LAVA_EMBERS, "Lava Embers", ShineFeatureCategory.PARTICLES, LAVA_PARTICLES, false);
        // LAVA_POP is a group nested inside the LAVA_PARTICLES group, giving three levels below
        // PARTICLES: PARTICLES, LAVA_PARTICLES, LAVA_POP, then the big or small pop leaf.
        add(descriptors, LAVA_POP, "Lava Pops", ShineFeatureCategory.PARTICLES, LAVA_PARTICLES, true);
        addLeaves(descriptors, ShineFeatureCategory.PARTICLES, LAVA_POP,
            entry(LAVA_BIG_POP, "Big Lava Pops"), entry(LAVA_SMALL_POP, "Small Lava Pops"));
        add(descriptors, LAVA_SPRAY, "Lava Spray", ShineFeatureCategory.PARTICLES, LAVA_PARTICLES, false);
        add(descriptors, LAVA_DROPLETS, "Lava Droplets", ShineFeatureCategory.PARTICLES, LAVA_PARTICLES, false);
        add(descriptors, GLOWING_ASH, "Glowing Ash", ShineFeatureCategory.PARTICLES, LAVA_PARTICLES, false);
        add(descriptors, PALE_GARDEN_EFFECTS, "Pale Garden Effects", ShineFeatureCategory.PARTICLES, PARTICLES, true);
        add(descriptors, PALE_GARDEN_DUST, "Pale Garden Dust", ShineFeatureCategory.PARTICLES, PALE_GARDEN_EFFECTS, false);
        add(descriptors, PALE_GARDEN_EYES, "Pale Garden Eyes", ShineFeatureCategory.PARTICLES, PALE_GARDEN_EFFECTS, false);
        // This is one of the descriptors that takes an alias. The alias must not equal any key
        // already registered, or the static block throws.
        add(descriptors, NATURE_AMBIENCE_CORE, "Nature Ambience", ShineFeatureCategory.PARTICLES, PARTICLES, true, key("nature_ambience"));
        addLeaves(descriptors, ShineFeatureCategory.PARTICLES, NATURE_AMBIENCE_CORE,
            entry(NATURE_LIGHT_RAYS, "Ambient Light Rays"), entry(DISTANT_LIGHT_RAYS, "Distant Light Rays"),
            entry(LENS_FLARE, "Lens Flare"), entry(WIND_GUSTS, "Wind Gusts"),
            entry(POLLEN, "Pollen"), entry(FIREFLIES, "Fireflies"), entry(BIRDS, "Birds"),
            entry(VULTURES, "Vultures"), entry(BUTTERFLIES, "Butterflies"),
            entry(GEESE, "Geese"), entry(TUMBLEWEEDS, "Tumbleweeds"));

        // Twelve plain leaves under INTERACTION; the water and boat features are grouped
        // separately below.
        addLeaves(descriptors, ShineFeatureCategory.INTERACTION, INTERACTION,
            entry(GENERAL_INTERACTION, "General Interaction"), entry(FOLIAGE_SWAY, "Foliage Sway"),
            entry(SURFACE_IMPRINTS, "Surface Imprints"), entry(LEAF_LITTER, "Leaf Litter"),
            entry(FLOWER_LITTER, "Flower Litter"), entry(PETAL_LITTER, "Petal Litter"),
            entry(BRANCH_LITTER, "Branch Litter"), entry(PEBBLES, "Pebbles"),
            entry(SHELLS, "Beach Shells"), entry(LAVA_PLATES, "Lava Plates"),
            entry(WATER_CASCADES, "Water Cascades"), entry(CHEST_BUBBLES, "Chest Bubbles"));
        // The group's display name covers both trails and splashes, while its two leaves split
        // them into splashes and side waves.
        add(descriptors, BOAT_TRAILS, "Boat Trails & Splashes", ShineFeatureCategory.INTERACTION, INTERACTION, true);
        addLeaves(descriptors, ShineFeatureCategory.INTERACTION, BOAT_TRAILS,
            entry(BOAT_TRAIL_SPLASHES, "Boat Trail Splashes"), entry(BOAT_SIDE_WAVES, "Boat Side Waves"));

        // WATER_SURFACE_LIFE's three leaves are registered further down, after the REACTIVE_WATER
        // branch. This is allowed because parents are checked only after all registrations.
        add(descriptors, WATER_SURFACE_LIFE, "Water Surface Life", ShineFeatureCategory.INTERACTION, INTERACTION, true);
        add(descriptors, REACTIVE_WATER, "Reactive Water", ShineFeatureCategory.INTERACTION, INTERACTION, true);
        // WATER_SPLASH is a group nested inside REACTIVE_WATER, and it holds the impact and
        // trailer splash leaves.
        add(descriptors, WATER_SPLASH, "Water Splash", ShineFeatureCategory.INTERACTION, REACTIVE_WATER, true);
        addLeaves(descriptors, ShineFeatureCategory.INTERACTION, WATER_SPLASH,
            entry(WATER_SPLASH_IMPACT, "Water Splash Impact"), entry(WATER_TRAILER_SPLASH, "Water Trailer Splash"));
        add(descriptors, LILY_PADS, "Lily Pads", ShineFeatureCategory.INTERACTION, WATER_SURFACE_LIFE, false);
        add(descriptors, DUCKWEED, "Duckweed", ShineFeatureCategory.INTERACTION, WATER_SURFACE_LIFE, false);
        add(descriptors, ALGAE_FLECKS, "Algae Flecks", ShineFeatureCategory.INTERACTION, WATER_SURFACE_LIFE, false);

        // Five plain leaves directly under WEATHER; the remaining weather features sit in the
        // groups that follow.
        addLeaves(descriptors, ShineFeatureCategory.WEATHER, WEATHER,
            entry(BLOCK_SIDE_RAIN, "Block-Side Rain"), entry(RAIN_PUDDLES, "Rain Puddles"),
            entry(NETHER_STORM, "Nether Storm"), entry(LIGHTNING_FLASH, "Lightning Flash"),
            entry(WET_WEATHER, "Wet Weather"));
        add(descriptors, RAIN_VISUALS, "Rain Visuals", ShineFeatureCategory.WEATHER, WEATHER, true);
        addLeaves(descriptors, ShineFeatureCategory.WEATHER, RAIN_VISUALS,
            entry(RAIN_BIOME_VISUALS, "Rain Biome Visuals"), entry(THUNDER_BIOME_VISUALS, "Thunder Biome Visuals"),
            entry(NETHER_STORM_BIOME_VISUALS, "Nether-Storm Biome Visuals"));
        // LIGHT_RAIN is a group with a single leaf, its biome visuals.
        add(descriptors, LIGHT_RAIN, "Light Rain", ShineFeatureCategory.WEATHER, WEATHER, true);
        add(descriptors, LIGHT_RAIN_BIOME_VISUALS, "Light-Rain Biome Visuals", ShineFeatureCategory.WEATHER, LIGHT_RAIN, false);
        add(descriptors, WEATHER_PARTICLES, "Weather Particles", ShineFeatureCategory.WEATHER, WEATHER, true);
        addLeaves(descriptors, ShineFeatureCategory.WEATHER, WEATHER_PARTICLES,
            entry(WEATHER_SNOW_PARTICLES, "Weather Snow Particles"),
            entry(WEATHER_DUST_PARTICLES, "Weather Dust Particles"),
            entry(WEATHER_PASSIVE_SNOW, "Passive Snow"));
        // CUSTOM_RAIN and RAINBOW_AURORA are groups whose children are registered just after them:
        // CLEARING_RAIN under CUSTOM_RAIN, and RAINBOW and AURORA under RAINBOW_AURORA.
        add(descriptors, CUSTOM_RAIN, "Custom Rain", ShineFeatureCategory.WEATHER, WEATHER, true);
        add(descriptors, RAINBOW_AURORA, "Rainbow & Aurora", ShineFeatureCategory.WEATHER, WEATHER, true);
        add(descriptors, CLEARING_RAIN, "Clearing Rain", ShineFeatureCategory.WEATHER, CUSTOM_RAIN, false);
        add(descriptors, RAINBOW, "Rainbow", ShineFeatureCategory.WEATHER, RAINBOW_AURORA, false);
        add(descriptors, AURORA, "Aurora", ShineFeatureCategory.WEATHER, RAINBOW_AURORA, false);

        // Every camera feature is a direct leaf of CAMERA; EXPERIMENTAL_POST, though its category
        // is CAMERA, hangs from POST_PROCESSING.
        addLeaves(descriptors, ShineFeatureCategory.CAMERA, CAMERA,
            entry(DEPTH_OF_FIELD, "Depth of Field"), entry(VIGNETTE, "Vignette"),
            entry(CAMERA_NOISE, "Camera Noise"), entry(CAMERA_SHAKE, "Camera Shake"),
            entry(LOW_LIGHT_DESATURATION, "Low-Light Desaturation"),
            entry(ADAPTIVE_PALETTE, "Adaptive Palette"), entry(MOTION_BLUR, "Motion Blur"),
            entry(COLOR_GRADING, "Color Grading"));

        // SOUND holds only the AMBIENT_SOUNDS group, whose four leaves are registered next.
        add(descriptors, AMBIENT_SOUNDS, "Ambient Sounds", ShineFeatureCategory.SOUND, SOUND, true);
        addLeaves(descriptors, ShineFeatureCategory.SOUND, AMBIENT_SOUNDS,
            entry(GRASS_WIND_SOUNDS, "Grass Wind Sounds"), entry(DEEP_DARK_SOUNDS, "Deep Dark Sounds"),
            entry(FIREFLY_SOUNDS, "Firefly Sounds"), entry(CICADA_SOUNDS, "Cicada Sounds"));
        // The last registration; CUSTOM holds only this leaf.
        add(descriptors, SHINE_EFFECTS_OTHER, "Other Shine Effects", ShineFeatureCategory.CUSTOM, CUSTOM, false);

        // LinkedHashMap keeps registration order, so iteration over BY_KEY and ALIASES follows the
        // same order as DESCRIPTORS.
        LinkedHashMap<ShineFeatureKey, ShineFeatureDescriptor> byKey = new LinkedHashMap<>();
        LinkedHashMap<ShineFeatureKey, ShineFeatureKey> aliases = new LinkedHashMap<>();
        // First pass: index every key and alias, and reject collisions before any parent is
        // checked.
        for (ShineFeatureDescriptor descriptor : descriptors) {
            // put returns the earlier mapping when the key is already present. Registering the
            // same key twice therefore throws and stops class initialization.
            if (byKey.put(descriptor.key(), descriptor) != null) {
                throw new IllegalStateException("Duplicate Shine feature: " + descriptor.key());
            }
            // An alias is rejected when another descriptor already claimed it, or when it equals a
            // key registered up to this point. For example, giving a descriptor the alias
            // key("bloom") after BLOOM was added would throw.
            for (ShineFeatureKey alias : descriptor.aliases()) {
                if (aliases.put(alias, descriptor.key()) != null || byKey.containsKey(alias)) {
                    throw new IllegalStateException("Duplicate Shine feature alias: " + alias);
                }
            }
        }
        // Second pass, run once every key is indexed, so a parent registered after its child still
        // counts as present.
        for (ShineFeatureDescriptor descriptor : descriptors) {
            for (ShineFeatureKey parent : descriptor.parents()) {
                // Every listed parent must be a registered key. An alias does not count, because
                // only byKey is consulted here.
                if (!byKey.containsKey(parent)) {
                    throw new IllegalStateException("Missing parent for Shine feature " + descriptor.key());
                }
                // Only descriptors registered with group true may be parents. For example, adding
                // a child under GROUND_MIST would throw here.
                if (!byKey.get(parent).group()) {
                    throw new IllegalStateException("Non-group Shine feature used as parent: " + parent);
                }
            }
        }
        // List.copyOf yields an unmodifiable list that rejects null elements. The two maps are
        // wrapped as read-only views of local maps that nothing else holds.
        DESCRIPTORS = List.copyOf(descriptors);
        BY_KEY = Collections.unmodifiableMap(byKey);
        ALIASES = Collections.unmodifiableMap(aliases);
    }

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ShineFeatures() {
    }

    /**
     * Returns the shared immutable list in registration order, with ALL first and
     * SHINE_EFFECTS_OTHER last.
     */
    public static List<ShineFeatureDescriptor> descriptors() {
        return DESCRIPTORS;
    }

    /**
     * Resolves aliases and null through canonical before the map lookup. So descriptor(null)
     * yields ALL's descriptor, a key equal to key("rimlight") yields RIM_LIGHT's, and an
     * unregistered key such as BEDROCK_JUMP_SOUNDS yields an empty Optional.
     */
    public static Optional<ShineFeatureDescriptor> descriptor(ShineFeatureKey key) {
        ShineFeatureKey canonical = canonical(key);
        return Optional.ofNullable(BY_KEY.get(canonical));
    }

    /**
     * Parses the string, maps an alias to its target, then keeps the result only if it is a
     * registered key. A string that fails to parse or names an unknown feature gives an empty
     * Optional. A parsed alias such as key("master") comes back as ALL.
     */
    public static Optional<ShineFeatureKey> resolve(String raw) {
        return ShineFeatureKey.parse(raw).map(ShineFeatures::canonical).filter(BY_KEY::containsKey);
    }

    /**
     * Null maps to ALL, a known alias maps to its target, and any other key comes back unchanged,
     * even if it is not registered. Callers that need a registered key must check it against the
     * descriptors, as descriptor and resolve do.
     */
    public static ShineFeatureKey canonical(ShineFeatureKey key) {
        return key == null ? ALL : ALIASES.getOrDefault(key, key);
    }

    /**
     * Every constant and alias in this class is made here, so all of them share the "shine:"
     * prefix before their path.
     */
    private static ShineFeatureKey key(String path) {
        return ShineFeatureKey.of("shine:" + path);
    }

    /**
     * A convenience for the common case of one parent. The varargs aliases become an immutable
     * list, empty when none are given, and the descriptor is appended to target in call order.
     */
    private static void add(List<ShineFeatureDescriptor> target, ShineFeatureKey key, String name,
            ShineFeatureCategory category, ShineFeatureKey parent, boolean group, ShineFeatureKey... aliases) {
        target.add(new ShineFeatureDescriptor(key, name, category, parent, group, List.of(aliases)));
    }

    /**
     * Registers each entry, in the order given, as a non-group descriptor with the shared category
     * and parent and no aliases. Features added this way can never be used as parents.
     */
    private static void addLeaves(List<ShineFeatureDescriptor> target, ShineFeatureCategory category,
            ShineFeatureKey parent, Entry... entries) {
        for (Entry entry : entries) {
            add(target, entry.key, entry.name, category, parent, false);
        }
    }

    /**
     * Shortens the many entry(...) arguments passed to addLeaves.
     */
    private static Entry entry(ShineFeatureKey key, String name) {
        return new Entry(key, name);
    }

    /**
     * Holds only a key and a display name for addLeaves. It is private and never escapes this
     * class.
     */
    private record Entry(ShineFeatureKey key, String name) {
    }
}
