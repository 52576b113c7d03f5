/*
 * Declares the mod's particle types and sound events as static constants and adds them to the
 * game's built-in registries when Fabric runs the main entrypoint. Each effect is a pair of
 * fields: an Identifier built from MOD_ID and a path, followed by the object registered under that
 * Identifier. onInitialize registers every pair in the order it is declared, all 85 particle types
 * first and then all 43 sound events. All the static fields are built when the class loads, before
 * onInitialize runs, so the objects exist early but only become game content once they are
 * registered. The constants are public, so other classes can spawn or play them by field reference
 * instead of looking them up by id.
 */
package com.quavolin;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric creates an instance of this class through the ModInitializer contract and calls
 * onInitialize on it. Every member is static, so the instance holds no state of its own and every
 * caller in the process shares the fields. Static initializers run top to bottom when the class
 * loads. A field may therefore only read fields declared above it, as each sound event does with
 * its id field and with the range constants.
 */
public class BloomMod implements ModInitializer {

	/**
	 * MOD_ID is the namespace of every Identifier in the class and the name of the logger.
	 * Changing it changes every registry key, so shine:fog_fx would become newname:fog_fx. It also
	 * changes the namespace folder where the game looks for the matching particle definitions and
	 * sound entries. The value must use only the characters Identifier allows in a namespace,
	 * which are lowercase letters, digits, underscore, dot and hyphen. Otherwise every id below
	 * throws when the class loads.
	 */
	public static final String MOD_ID = "shine";
	/**
	 * SLF4J logger named after MOD_ID, so its output carries the same tag as the mod's ids. It is
	 * created at class load together with the other constants and needs no setup.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Audible range in blocks, passed to the fixed-range bird sound events further down. A fixed
	 * range does not scale with playback volume, so a bird call played at volume 0.5 or at 3.0
	 * still reaches 128 blocks. A variable-range event at volume 3.0 would reach 3 × 16 = 48
	 * blocks, and at volume 1.0 or less only 16.
	 */
	private static final float BIRD_CALL_RANGE = 128.0F;
	/**
	 * Range for the geese events, twice the bird range. With both values fixed, a goose sound 200
	 * blocks away is still in range while a bird call at the same distance is not, because 200 is
	 * more than 128 but less than 256.
	 */
	private static final float GEESE_FLOCK_CALL_RANGE = 256.0F;

	/**
	 * Every effect follows this pattern: an Identifier made of MOD_ID and a lowercase path, then
	 * the object registered under it. fromNamespaceAndPath checks the path characters and throws
	 * on anything outside the allowed set. Because this runs in a static initializer, such a
	 * failure appears as an error the first time the class loads, before onInitialize is reached.
	 * The client also uses the path to find the particle's definition file, so the path must match
	 * the asset name exactly.
	 */
	public static final Identifier FOG_FX_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "fog_fx");
	/**
	 * simple(false) creates a SimpleParticleType, which carries no extra parameters and also
	 * serves as its own ParticleOptions. The same constant is therefore both the registry entry
	 * and the value passed when spawning. The false flag keeps the game's normal spawn limiter, so
	 * the client may skip this particle when it is far from the camera or when the player has
	 * reduced the particle setting.
	 */
	public static final net.minecraft.core.particles.SimpleParticleType FOG_FX_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * mist and ground_mist are built the same way but are two separate types with separate keys.
	 * Anything that sets them apart, such as appearance or motion, comes from what is bound to
	 * each id elsewhere, not from these declarations.
	 */
	public static final Identifier MIST_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "mist");
	public static final net.minecraft.core.particles.SimpleParticleType MIST_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier GROUND_MIST_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "ground_mist");
	public static final net.minecraft.core.particles.SimpleParticleType GROUND_MIST_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier DESERT_DUST_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "desert_dust");
	public static final net.minecraft.core.particles.SimpleParticleType DESERT_DUST_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier NETHER_RAYS_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "nether_rays");
	/**
	 * One of only two types in this class built with true; the other is the distant light ray
	 * further down. True sets the override flag, so spawns of this type skip the limiter that
	 * drops far-away particles and thins them out under reduced particle settings. Setting it back
	 * to false would let the client cull this type like all the others.
	 */
	public static final net.minecraft.core.particles.SimpleParticleType NETHER_RAYS_PARTICLE =
		FabricParticleTypes.simple(true);
	/**
	 * The lava types from here through lava_droplet_splash are separate registry entries that
	 * share a name prefix. Spawning one of them never brings the others along. Each needs its own
	 * register call in onInitialize, and because declarations and registrations follow the same
	 * order, a pair without a matching call is easy to spot.
	 */
	public static final Identifier LAVA_STEAM_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_steam");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_STEAM_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_EMBER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_ember");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_EMBER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_POP_BIG_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_pop_big");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_POP_BIG_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_POP_SMALL_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_pop_small");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_POP_SMALL_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_POP_SNAPPY_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_pop_snappy");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_POP_SNAPPY_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_SPRAY_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_spray");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_SPRAY_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_SPRAY_FLASH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_spray_flash");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_SPRAY_FLASH_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LAVA_DROPLET_SPLASH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_droplet_splash");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_DROPLET_SPLASH_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * glowing_ash is declared next to the lava group, but nothing in this class links it to those
	 * types. It is an independent key, shine:glowing_ash, with the normal limiter.
	 */
	public static final Identifier GLOWING_ASH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "glowing_ash");
	public static final net.minecraft.core.particles.SimpleParticleType GLOWING_ASH_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * custom_rain, block_side_rain, custom_rain_splash and rain_puddle are adjacent but share
	 * nothing in code except MOD_ID. Renaming one path requires the same change in its asset file
	 * and in any lookup by string. Callers that use the field constant keep working, because the
	 * field name stays the same.
	 */
	public static final Identifier CUSTOM_RAIN_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "custom_rain");
	public static final net.minecraft.core.particles.SimpleParticleType CUSTOM_RAIN_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier BLOCK_SIDE_RAIN_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "block_side_rain");
	public static final net.minecraft.core.particles.SimpleParticleType BLOCK_SIDE_RAIN_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier CUSTOM_RAIN_SPLASH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "custom_rain_splash");
	public static final net.minecraft.core.particles.SimpleParticleType CUSTOM_RAIN_SPLASH_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier RAIN_PUDDLE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "rain_puddle");
	public static final net.minecraft.core.particles.SimpleParticleType RAIN_PUDDLE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The three boat types are separate keys. The splash and the two trail types are not grouped
	 * or ordered by anything beyond their place in this list and in onInitialize.
	 */
	public static final Identifier BOAT_SPLASH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "boat_splash");
	public static final net.minecraft.core.particles.SimpleParticleType BOAT_SPLASH_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier BOAT_TRAIL_FOAM_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "boat_trail_foam");
	public static final net.minecraft.core.particles.SimpleParticleType BOAT_TRAIL_FOAM_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier BOAT_TRAIL_WAKE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "boat_trail_wake");
	public static final net.minecraft.core.particles.SimpleParticleType BOAT_TRAIL_WAKE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The chest and ender chest bubble types differ only in their paths. The registry keeps them
	 * apart, so each can have its own definition file even though both are built with the same
	 * flag.
	 */
	public static final Identifier UNDERWATER_CHEST_BUBBLE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "underwater_chest_bubble");
	public static final net.minecraft.core.particles.SimpleParticleType UNDERWATER_CHEST_BUBBLE_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier UNDERWATER_ENDER_CHEST_BUBBLE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "underwater_ender_chest_bubble");
	public static final net.minecraft.core.particles.SimpleParticleType UNDERWATER_ENDER_CHEST_BUBBLE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The four trailer_splash types share a prefix and differ only in the suffix of their paths.
	 * The registry treats them as unrelated entries, so nothing here ties their lifetimes or spawn
	 * counts together.
	 */
	public static final Identifier TRAILER_SPLASH_OUTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "trailer_splash_outer");
	public static final net.minecraft.core.particles.SimpleParticleType TRAILER_SPLASH_OUTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier TRAILER_SPLASH_MIDDLE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "trailer_splash_middle");
	public static final net.minecraft.core.particles.SimpleParticleType TRAILER_SPLASH_MIDDLE_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier TRAILER_SPLASH_LOW_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "trailer_splash_low");
	public static final net.minecraft.core.particles.SimpleParticleType TRAILER_SPLASH_LOW_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier TRAILER_SPLASH_BAND_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "trailer_splash_band");
	public static final net.minecraft.core.particles.SimpleParticleType TRAILER_SPLASH_BAND_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * water_splash_droplet and water_cascade are particle types only. The cascade loop sound
	 * declared further down is a separate sound event, and this class does not pair the two.
	 */
	public static final Identifier WATER_SPLASH_DROPLET_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "water_splash_droplet");
	public static final net.minecraft.core.particles.SimpleParticleType WATER_SPLASH_DROPLET_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WATER_CASCADE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "water_cascade");
	public static final net.minecraft.core.particles.SimpleParticleType WATER_CASCADE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * Unlike the ids around it, this path keeps the word particle, so its key is
	 * shine:weather_particle rather than shine:weather. Asset files and any lookup by string must
	 * use the full path.
	 */
	public static final Identifier WEATHER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "weather_particle");
	public static final net.minecraft.core.particles.SimpleParticleType WEATHER_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * cave_dust and amethyst_sparkle use the default limiter like most types here. If they are
	 * spawned far from the camera, the client may drop them, unlike the two override-flag types.
	 */
	public static final Identifier CAVE_DUST_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "cave_dust");
	public static final net.minecraft.core.particles.SimpleParticleType CAVE_DUST_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier AMETHYST_SPARKLE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "amethyst_sparkle");
	public static final net.minecraft.core.particles.SimpleParticleType AMETHYST_SPARKLE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The three lantern mote types (plain, soul and copper) are separate keys rather than one type
	 * with a colour parameter. A SimpleParticleType carries no options, so each variant needs its
	 * own type and its own registration.
	 */
	public static final Identifier LANTERN_MOTE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lantern_mote");
	public static final net.minecraft.core.particles.SimpleParticleType LANTERN_MOTE_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier SOUL_LANTERN_MOTE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "soul_lantern_mote");
	public static final net.minecraft.core.particles.SimpleParticleType SOUL_LANTERN_MOTE_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier COPPER_LANTERN_MOTE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "copper_lantern_mote");
	public static final net.minecraft.core.particles.SimpleParticleType COPPER_LANTERN_MOTE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The torch sparks follow the same three-way split as the lantern motes, while torch_smoke has
	 * a single type. Adding another torch variant means adding a new id field, a new type field
	 * and a new register call.
	 */
	public static final Identifier TORCH_SPARK_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "torch_spark");
	public static final net.minecraft.core.particles.SimpleParticleType TORCH_SPARK_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier SOUL_TORCH_SPARK_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "soul_torch_spark");
	public static final net.minecraft.core.particles.SimpleParticleType SOUL_TORCH_SPARK_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier COPPER_TORCH_SPARK_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "copper_torch_spark");
	public static final net.minecraft.core.particles.SimpleParticleType COPPER_TORCH_SPARK_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier TORCH_SMOKE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "torch_smoke");
	public static final net.minecraft.core.particles.SimpleParticleType TORCH_SMOKE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * jellyfish and end_portal_eye_placement are ordinary simple types with the normal limiter.
	 * Despite their names they are particle types, not entities or block events.
	 */
	public static final Identifier JELLYFISH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "jellyfish");
	public static final net.minecraft.core.particles.SimpleParticleType JELLYFISH_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier END_PORTAL_EYE_PLACEMENT_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "end_portal_eye_placement");
	public static final net.minecraft.core.particles.SimpleParticleType END_PORTAL_EYE_PLACEMENT_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The world_ambience_ prefix is part of each path, not a separate namespace. The light ray,
	 * for example, is stored as shine:world_ambience_light_ray, and its definition file must use
	 * that whole name.
	 */
	public static final Identifier WORLD_AMBIENCE_LIGHT_RAY_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_light_ray");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_LIGHT_RAY_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_DISTANT_LIGHT_RAY_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_distant_light_ray");
	/**
	 * Built the same way as the light ray above, but with the flag set to true, so the two differ
	 * in culling. The near ray is subject to the limiter, while this one keeps spawning when the
	 * camera is far away or particle settings are reduced. Lifting the limit on one variant does
	 * not lift it on the other.
	 */
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_DISTANT_LIGHT_RAY_PARTICLE =
		FabricParticleTypes.simple(true);
	public static final Identifier WORLD_AMBIENCE_LENS_FLARE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_lens_flare");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_LENS_FLARE_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_WIND_GUST_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_wind_gust");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_WIND_GUST_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FIREFLY_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_firefly");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FIREFLY_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_POLLEN_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_pollen");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_POLLEN_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_WATER_POLLEN_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_water_pollen");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_WATER_POLLEN_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The bird and goose particle types are independent of the bird and geese sound events
	 * declared later. Nothing in this class plays a sound when one of these particles is spawned.
	 */
	public static final Identifier WORLD_AMBIENCE_BIRD_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_bird");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_BIRD_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_BUTTERFLY_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_butterfly");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_BUTTERFLY_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_GOOSE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_goose");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_GOOSE_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The tumbleweed particle and the numbered tumbleweed sounds further down share a name only.
	 * The registry holds them in different registries with different keys.
	 */
	public static final Identifier WORLD_AMBIENCE_TUMBLEWEED_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_tumbleweed");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_TUMBLEWEED_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * world_ambience_leaf is the generic leaf entry. The eight passive types after it each have
	 * their own key per leaf kind, so the generic type is not a fallback for them.
	 */
	public static final Identifier WORLD_AMBIENCE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_CHERRY_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_cherry_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_CHERRY_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_PALE_OAK_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_pale_oak_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_PALE_OAK_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_SPRUCE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_spruce_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_SPRUCE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_BIRCH_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_birch_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_BIRCH_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_JUNGLE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_jungle_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_JUNGLE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_ACACIA_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_acacia_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_ACACIA_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_MANGROVE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_mangrove_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_MANGROVE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_PASSIVE_AZALEA_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_passive_azalea_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_PASSIVE_AZALEA_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_LEAF_GUST_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_leaf_gust");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_LEAF_GUST_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The passive and falling families use a separate key for each tree. For example,
	 * shine:world_ambience_passive_birch_leaf and shine:world_ambience_falling_birch_leaf are
	 * distinct entries. Adding a tree means adding it to each family where it should appear, with
	 * one register call for each.
	 */
	public static final Identifier WORLD_AMBIENCE_FALLING_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_cherry_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The chorus petal and tinted types appear only in the falling family and have no passive
	 * counterpart in this class.
	 */
	public static final Identifier WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_chorus_petal");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_pale_oak_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_TINTED_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_tinted_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_TINTED_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_spruce_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_birch_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_jungle_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_acacia_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_mangrove_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_falling_azalea_leaf");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * world_ambience_leaf_water_splash is a particle type and has no link here to the
	 * falling_leaf_water sound event; the two are registered in different registries.
	 */
	public static final Identifier WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "world_ambience_leaf_water_splash");
	public static final net.minecraft.core.particles.SimpleParticleType WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * The litter types are declared together. leaf_litter_kickup is a separate key from
	 * leaf_litter, so the resting and kicked-up forms can have different definitions.
	 */
	public static final Identifier LEAF_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter");
	public static final net.minecraft.core.particles.SimpleParticleType LEAF_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LEAF_LITTER_KICKUP_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter_kickup");
	public static final net.minecraft.core.particles.SimpleParticleType LEAF_LITTER_KICKUP_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier FLOWER_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "flower_litter");
	public static final net.minecraft.core.particles.SimpleParticleType FLOWER_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier PETAL_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "petal_litter");
	public static final net.minecraft.core.particles.SimpleParticleType PETAL_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier BRANCH_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "branch_litter");
	public static final net.minecraft.core.particles.SimpleParticleType BRANCH_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier PEBBLE_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "pebble_litter");
	public static final net.minecraft.core.particles.SimpleParticleType PEBBLE_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier BEACH_PEBBLE_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "beach_pebble_litter");
	public static final net.minecraft.core.particles.SimpleParticleType BEACH_PEBBLE_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * shell_litter and beach_pebble_litter are separate from pebble_litter and are registered
	 * under their own paths.
	 */
	public static final Identifier SHELL_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "shell_litter");
	public static final net.minecraft.core.particles.SimpleParticleType SHELL_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier LILY_PAD_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lily_pad_litter");
	public static final net.minecraft.core.particles.SimpleParticleType LILY_PAD_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * lava_plate sits among the litter types, but its path has no litter suffix. Its position here
	 * only decides when it is registered relative to its neighbours; the registry resolves it by
	 * id.
	 */
	public static final Identifier LAVA_PLATE_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_plate");
	public static final net.minecraft.core.particles.SimpleParticleType LAVA_PLATE_PARTICLE =
		FabricParticleTypes.simple(false);
	public static final Identifier DUCKWEED_LITTER_PARTICLE_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "duckweed_litter");
	public static final net.minecraft.core.particles.SimpleParticleType DUCKWEED_LITTER_PARTICLE =
		FabricParticleTypes.simple(false);
	/**
	 * Sound events start here. createVariableRangeEvent builds an event with no fixed range, so
	 * its reach follows the volume it is played at: 16 blocks at volume 1.0 or less, and 16 times
	 * the volume above that, for example 32 blocks at 2.0. The id is also the key the client
	 * matches against the sound definitions in the MOD_ID namespace to find the audio.
	 */
	public static final Identifier LEAF_LITTER_CONTACT_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter_contact");
	public static final net.minecraft.sounds.SoundEvent LEAF_LITTER_CONTACT_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LEAF_LITTER_CONTACT_SOUND_ID);
	public static final Identifier LEAF_LITTER_WALK_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter_walk");
	public static final net.minecraft.sounds.SoundEvent LEAF_LITTER_WALK_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LEAF_LITTER_WALK_SOUND_ID);
	public static final Identifier LEAF_LITTER_RUSTLE_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter_rustle");
	public static final net.minecraft.sounds.SoundEvent LEAF_LITTER_RUSTLE_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LEAF_LITTER_RUSTLE_SOUND_ID);
	public static final Identifier LEAF_LITTER_SLIDE_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter_slide");
	public static final net.minecraft.sounds.SoundEvent LEAF_LITTER_SLIDE_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LEAF_LITTER_SLIDE_SOUND_ID);
	public static final Identifier LEAF_LITTER_LAND_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "leaf_litter_land");
	public static final net.minecraft.sounds.SoundEvent LEAF_LITTER_LAND_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LEAF_LITTER_LAND_SOUND_ID);
	/**
	 * The numbered tumbleweed ids are separate registry entries, not variants inside one event,
	 * and this class makes no choice among them. Adding a fifth hit sound means a new id field, a
	 * new event field and a new register call, all with the same number.
	 */
	public static final Identifier TUMBLEWEED_HIT_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "tumbleweed_hit_01");
	public static final net.minecraft.sounds.SoundEvent TUMBLEWEED_HIT_01_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(TUMBLEWEED_HIT_01_SOUND_ID);
	public static final Identifier TUMBLEWEED_HIT_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "tumbleweed_hit_02");
	public static final net.minecraft.sounds.SoundEvent TUMBLEWEED_HIT_02_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(TUMBLEWEED_HIT_02_SOUND_ID);
	public static final Identifier TUMBLEWEED_HIT_03_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "tumbleweed_hit_03");
	public static final net.minecraft.sounds.SoundEvent TUMBLEWEED_HIT_03_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(TUMBLEWEED_HIT_03_SOUND_ID);
	public static final Identifier TUMBLEWEED_HIT_04_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "tumbleweed_hit_04");
	public static final net.minecraft.sounds.SoundEvent TUMBLEWEED_HIT_04_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(TUMBLEWEED_HIT_04_SOUND_ID);
	public static final Identifier TUMBLEWEED_PUNCH_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "tumbleweed_punch_01");
	public static final net.minecraft.sounds.SoundEvent TUMBLEWEED_PUNCH_01_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(TUMBLEWEED_PUNCH_01_SOUND_ID);
	public static final Identifier TUMBLEWEED_PUNCH_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "tumbleweed_punch_02");
	public static final net.minecraft.sounds.SoundEvent TUMBLEWEED_PUNCH_02_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(TUMBLEWEED_PUNCH_02_SOUND_ID);
	/**
	 * The lava sounds come in numbered sets: three pops, two sprays and two droplets. Nothing in
	 * this class links them to the lava particle types above; the similar names are the only
	 * connection.
	 */
	public static final Identifier LAVA_POP_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_pop_01");
	public static final net.minecraft.sounds.SoundEvent LAVA_POP_01_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_POP_01_SOUND_ID);
	public static final Identifier LAVA_POP_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_pop_02");
	public static final net.minecraft.sounds.SoundEvent LAVA_POP_02_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_POP_02_SOUND_ID);
	public static final Identifier LAVA_POP_03_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_pop_03");
	public static final net.minecraft.sounds.SoundEvent LAVA_POP_03_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_POP_03_SOUND_ID);
	public static final Identifier LAVA_SPRAY_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_spray_01");
	public static final net.minecraft.sounds.SoundEvent LAVA_SPRAY_01_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_SPRAY_01_SOUND_ID);
	public static final Identifier LAVA_SPRAY_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_spray_02");
	public static final net.minecraft.sounds.SoundEvent LAVA_SPRAY_02_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_SPRAY_02_SOUND_ID);
	public static final Identifier LAVA_DROPLET_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_droplet_01");
	public static final net.minecraft.sounds.SoundEvent LAVA_DROPLET_01_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_DROPLET_01_SOUND_ID);
	public static final Identifier LAVA_DROPLET_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "lava_droplet_02");
	public static final net.minecraft.sounds.SoundEvent LAVA_DROPLET_02_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(LAVA_DROPLET_02_SOUND_ID);
	public static final Identifier FALLING_LEAF_WATER_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "falling_leaf_water");
	public static final net.minecraft.sounds.SoundEvent FALLING_LEAF_WATER_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(FALLING_LEAF_WATER_SOUND_ID);
	/**
	 * The name marks this event as a loop, but whether it repeats depends on how it is played and
	 * on its sound definition, not on this object. It is built exactly like the one-shot events
	 * around it.
	 */
	public static final Identifier WATER_CASCADE_LOOP_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "water_cascade_loop");
	public static final net.minecraft.sounds.SoundEvent WATER_CASCADE_LOOP_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(WATER_CASCADE_LOOP_SOUND_ID);
	public static final Identifier BRANCH_LITTER_CONTACT_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "branch_litter_contact");
	public static final net.minecraft.sounds.SoundEvent BRANCH_LITTER_CONTACT_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(BRANCH_LITTER_CONTACT_SOUND_ID);
	public static final Identifier PEBBLE_LITTER_CONTACT_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "pebble_litter_contact");
	public static final net.minecraft.sounds.SoundEvent PEBBLE_LITTER_CONTACT_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(PEBBLE_LITTER_CONTACT_SOUND_ID);
	/**
	 * The four weather sounds are variable range like the events above them. A weather sound
	 * played at volume 4.0 therefore carries 64 blocks, and one at volume 0.8 carries 16.
	 */
	public static final Identifier WEATHER_DRIZZLE_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "weather_drizzle");
	public static final net.minecraft.sounds.SoundEvent WEATHER_DRIZZLE_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(WEATHER_DRIZZLE_SOUND_ID);
	public static final Identifier WEATHER_LIGHT_RAIN_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "weather_light_rain");
	public static final net.minecraft.sounds.SoundEvent WEATHER_LIGHT_RAIN_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(WEATHER_LIGHT_RAIN_SOUND_ID);
	public static final Identifier WEATHER_DESERT_WIND_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "weather_desert_wind");
	public static final net.minecraft.sounds.SoundEvent WEATHER_DESERT_WIND_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(WEATHER_DESERT_WIND_SOUND_ID);
	public static final Identifier WEATHER_NETHER_STORM_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "weather_nether_storm");
	public static final net.minecraft.sounds.SoundEvent WEATHER_NETHER_STORM_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(WEATHER_NETHER_STORM_SOUND_ID);
	public static final Identifier PSYCHEDELIC_HALLUCINATION_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "psychedelic_hallucination");
	public static final net.minecraft.sounds.SoundEvent PSYCHEDELIC_HALLUCINATION_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(PSYCHEDELIC_HALLUCINATION_SOUND_ID);
	/**
	 * The ambient events for the firefly bush, cicadas and the deep dark are also variable range.
	 * How far each one carries is set only by the volume its caller uses.
	 */
	public static final Identifier FIREFLY_BUSH_AMBIENT_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "firefly_bush_ambient");
	public static final net.minecraft.sounds.SoundEvent FIREFLY_BUSH_AMBIENT_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(FIREFLY_BUSH_AMBIENT_SOUND_ID);
	public static final Identifier CICADA_AMBIENT_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "cicada_ambient");
	public static final net.minecraft.sounds.SoundEvent CICADA_AMBIENT_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(CICADA_AMBIENT_SOUND_ID);
	public static final Identifier DEEP_DARK_AMBIENT_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "deep_dark_ambient");
	public static final net.minecraft.sounds.SoundEvent DEEP_DARK_AMBIENT_SOUND =
		net.minecraft.sounds.SoundEvent.createVariableRangeEvent(DEEP_DARK_AMBIENT_SOUND_ID);
	/**
	 * From here to the end of the declarations, every event uses createFixedRangeEvent and takes
	 * its range from the constants at the top. Raising BIRD_CALL_RANGE changes all nine bird
	 * events at once, and the four geese events follow GEESE_FLOCK_CALL_RANGE.
	 */
	public static final Identifier BIRD_CONTINUOUS_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_continuous");
	public static final net.minecraft.sounds.SoundEvent BIRD_CONTINUOUS_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CONTINUOUS_SOUND_ID, BIRD_CALL_RANGE);
	/**
	 * bird_call_01 through bird_call_07 are seven separate fixed-range events, each with its own
	 * key. A new call needs its own pair of fields and its own line in onInitialize.
	 */
	public static final Identifier BIRD_CALL_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_01");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_01_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_01_SOUND_ID, BIRD_CALL_RANGE);
	public static final Identifier BIRD_CALL_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_02");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_02_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_02_SOUND_ID, BIRD_CALL_RANGE);
	public static final Identifier BIRD_CALL_03_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_03");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_03_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_03_SOUND_ID, BIRD_CALL_RANGE);
	public static final Identifier BIRD_CALL_04_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_04");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_04_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_04_SOUND_ID, BIRD_CALL_RANGE);
	public static final Identifier BIRD_CALL_05_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_05");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_05_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_05_SOUND_ID, BIRD_CALL_RANGE);
	public static final Identifier BIRD_CALL_06_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_06");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_06_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_06_SOUND_ID, BIRD_CALL_RANGE);
	public static final Identifier BIRD_CALL_07_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_call_07");
	public static final net.minecraft.sounds.SoundEvent BIRD_CALL_07_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_CALL_07_SOUND_ID, BIRD_CALL_RANGE);
	/**
	 * bird_flyaway uses the bird range rather than the geese range. At 128 blocks it cuts off at
	 * the same distance as the calls.
	 */
	public static final Identifier BIRD_FLYAWAY_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "bird_flyaway");
	public static final net.minecraft.sounds.SoundEvent BIRD_FLYAWAY_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(BIRD_FLYAWAY_SOUND_ID, BIRD_CALL_RANGE);
	/**
	 * The geese events carry the larger 256-block range, so a flock call stays audible at
	 * distances where every bird event is already out of range.
	 */
	public static final Identifier GEESE_CONTINUOUS_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "geese_continuous");
	public static final net.minecraft.sounds.SoundEvent GEESE_CONTINUOUS_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(GEESE_CONTINUOUS_SOUND_ID, GEESE_FLOCK_CALL_RANGE);
	public static final Identifier GEESE_FLOCK_CALL_01_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "geese_flock_call_01");
	public static final net.minecraft.sounds.SoundEvent GEESE_FLOCK_CALL_01_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(GEESE_FLOCK_CALL_01_SOUND_ID, GEESE_FLOCK_CALL_RANGE);
	public static final Identifier GEESE_FLOCK_CALL_02_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "geese_flock_call_02");
	public static final net.minecraft.sounds.SoundEvent GEESE_FLOCK_CALL_02_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(GEESE_FLOCK_CALL_02_SOUND_ID, GEESE_FLOCK_CALL_RANGE);
	public static final Identifier GEESE_FLOCK_CALL_03_SOUND_ID =
		Identifier.fromNamespaceAndPath(MOD_ID, "geese_flock_call_03");
	public static final net.minecraft.sounds.SoundEvent GEESE_FLOCK_CALL_03_SOUND =
		net.minecraft.sounds.SoundEvent.createFixedRangeEvent(GEESE_FLOCK_CALL_03_SOUND_ID, GEESE_FLOCK_CALL_RANGE);

	/**
	 * Fabric calls this once during startup as the main entrypoint, on both client and dedicated
	 * server, while the built-in registries still accept new entries. The registries are frozen
	 * afterwards, so these calls cannot move to a later point such as world load. Registering a
	 * second object under an id that is already present makes the registry throw, which stops
	 * startup.
	 */
	@Override
	public void onInitialize() {
		// Particle types are registered first, in declaration order. Order only decides when each
		// entry is added, and each object keeps the key passed with it wherever the line sits. A
		// field declared above but left out of this list exists as an object without a registry
		// key, so the game cannot resolve it by id.
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, FOG_FX_PARTICLE_ID, FOG_FX_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, MIST_PARTICLE_ID, MIST_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, GROUND_MIST_PARTICLE_ID, GROUND_MIST_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, DESERT_DUST_PARTICLE_ID, DESERT_DUST_PARTICLE);
		// This call registers one of the two override-flag types. It looks the same as every other
		// call, because the flag is stored in the object created at declaration.
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, NETHER_RAYS_PARTICLE_ID, NETHER_RAYS_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_STEAM_PARTICLE_ID, LAVA_STEAM_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_EMBER_PARTICLE_ID, LAVA_EMBER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_POP_BIG_PARTICLE_ID, LAVA_POP_BIG_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_POP_SMALL_PARTICLE_ID, LAVA_POP_SMALL_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_POP_SNAPPY_PARTICLE_ID, LAVA_POP_SNAPPY_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_SPRAY_PARTICLE_ID, LAVA_SPRAY_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_SPRAY_FLASH_PARTICLE_ID, LAVA_SPRAY_FLASH_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_DROPLET_SPLASH_PARTICLE_ID, LAVA_DROPLET_SPLASH_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, GLOWING_ASH_PARTICLE_ID, GLOWING_ASH_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, CUSTOM_RAIN_PARTICLE_ID, CUSTOM_RAIN_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, BLOCK_SIDE_RAIN_PARTICLE_ID, BLOCK_SIDE_RAIN_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, CUSTOM_RAIN_SPLASH_PARTICLE_ID, CUSTOM_RAIN_SPLASH_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, RAIN_PUDDLE_PARTICLE_ID, RAIN_PUDDLE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, BOAT_SPLASH_PARTICLE_ID, BOAT_SPLASH_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, BOAT_TRAIL_FOAM_PARTICLE_ID, BOAT_TRAIL_FOAM_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, BOAT_TRAIL_WAKE_PARTICLE_ID, BOAT_TRAIL_WAKE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, UNDERWATER_CHEST_BUBBLE_PARTICLE_ID, UNDERWATER_CHEST_BUBBLE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, UNDERWATER_ENDER_CHEST_BUBBLE_PARTICLE_ID, UNDERWATER_ENDER_CHEST_BUBBLE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, TRAILER_SPLASH_OUTER_PARTICLE_ID, TRAILER_SPLASH_OUTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, TRAILER_SPLASH_MIDDLE_PARTICLE_ID, TRAILER_SPLASH_MIDDLE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, TRAILER_SPLASH_LOW_PARTICLE_ID, TRAILER_SPLASH_LOW_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, TRAILER_SPLASH_BAND_PARTICLE_ID, TRAILER_SPLASH_BAND_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WATER_SPLASH_DROPLET_PARTICLE_ID, WATER_SPLASH_DROPLET_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WATER_CASCADE_PARTICLE_ID, WATER_CASCADE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WEATHER_PARTICLE_ID, WEATHER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, CAVE_DUST_PARTICLE_ID, CAVE_DUST_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, AMETHYST_SPARKLE_PARTICLE_ID, AMETHYST_SPARKLE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LANTERN_MOTE_PARTICLE_ID, LANTERN_MOTE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, SOUL_LANTERN_MOTE_PARTICLE_ID, SOUL_LANTERN_MOTE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, COPPER_LANTERN_MOTE_PARTICLE_ID, COPPER_LANTERN_MOTE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, TORCH_SPARK_PARTICLE_ID, TORCH_SPARK_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, SOUL_TORCH_SPARK_PARTICLE_ID, SOUL_TORCH_SPARK_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, COPPER_TORCH_SPARK_PARTICLE_ID, COPPER_TORCH_SPARK_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, TORCH_SMOKE_PARTICLE_ID, TORCH_SMOKE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, JELLYFISH_PARTICLE_ID, JELLYFISH_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, END_PORTAL_EYE_PLACEMENT_PARTICLE_ID, END_PORTAL_EYE_PLACEMENT_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_LIGHT_RAY_PARTICLE_ID, WORLD_AMBIENCE_LIGHT_RAY_PARTICLE);
		// Registration does not change the override flag of the distant light ray; the true passed
		// at its declaration stays with it.
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_DISTANT_LIGHT_RAY_PARTICLE_ID, WORLD_AMBIENCE_DISTANT_LIGHT_RAY_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_LENS_FLARE_PARTICLE_ID, WORLD_AMBIENCE_LENS_FLARE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_WIND_GUST_PARTICLE_ID, WORLD_AMBIENCE_WIND_GUST_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FIREFLY_PARTICLE_ID, WORLD_AMBIENCE_FIREFLY_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_POLLEN_PARTICLE_ID, WORLD_AMBIENCE_POLLEN_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_WATER_POLLEN_PARTICLE_ID, WORLD_AMBIENCE_WATER_POLLEN_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_BIRD_PARTICLE_ID, WORLD_AMBIENCE_BIRD_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_BUTTERFLY_PARTICLE_ID, WORLD_AMBIENCE_BUTTERFLY_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_GOOSE_PARTICLE_ID, WORLD_AMBIENCE_GOOSE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_TUMBLEWEED_PARTICLE_ID, WORLD_AMBIENCE_TUMBLEWEED_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_CHERRY_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_CHERRY_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_PALE_OAK_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_PALE_OAK_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_SPRUCE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_SPRUCE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_BIRCH_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_BIRCH_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_JUNGLE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_JUNGLE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_ACACIA_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_ACACIA_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_MANGROVE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_MANGROVE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_PASSIVE_AZALEA_LEAF_PARTICLE_ID, WORLD_AMBIENCE_PASSIVE_AZALEA_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_LEAF_GUST_PARTICLE_ID, WORLD_AMBIENCE_LEAF_GUST_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_CHERRY_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE_ID, WORLD_AMBIENCE_FALLING_CHORUS_PETAL_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_PALE_OAK_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_TINTED_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_TINTED_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_SPRUCE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_BIRCH_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_JUNGLE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_ACACIA_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_MANGROVE_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE_ID, WORLD_AMBIENCE_FALLING_AZALEA_LEAF_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE_ID, WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE);
		// The litter types, including lava_plate and duckweed_litter, end the particle block.
		// After the last of them, the same pattern switches to the sound event registry.
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LEAF_LITTER_PARTICLE_ID, LEAF_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LEAF_LITTER_KICKUP_PARTICLE_ID, LEAF_LITTER_KICKUP_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, FLOWER_LITTER_PARTICLE_ID, FLOWER_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, PETAL_LITTER_PARTICLE_ID, PETAL_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, BRANCH_LITTER_PARTICLE_ID, BRANCH_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, PEBBLE_LITTER_PARTICLE_ID, PEBBLE_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, BEACH_PEBBLE_LITTER_PARTICLE_ID, BEACH_PEBBLE_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, SHELL_LITTER_PARTICLE_ID, SHELL_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LILY_PAD_LITTER_PARTICLE_ID, LILY_PAD_LITTER_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, LAVA_PLATE_PARTICLE_ID, LAVA_PLATE_PARTICLE);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, DUCKWEED_LITTER_PARTICLE_ID, DUCKWEED_LITTER_PARTICLE);
		// Sound events go into the SOUND_EVENT registry under the ids they were created with. The
		// id appears twice, once inside the SoundEvent and once as the registry key, and here both
		// come from the same field. Passing a different id as the key would put the event's own
		// location and its registry key out of step.
		Registry.register(BuiltInRegistries.SOUND_EVENT, LEAF_LITTER_CONTACT_SOUND_ID, LEAF_LITTER_CONTACT_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LEAF_LITTER_WALK_SOUND_ID, LEAF_LITTER_WALK_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LEAF_LITTER_RUSTLE_SOUND_ID, LEAF_LITTER_RUSTLE_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LEAF_LITTER_SLIDE_SOUND_ID, LEAF_LITTER_SLIDE_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LEAF_LITTER_LAND_SOUND_ID, LEAF_LITTER_LAND_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, TUMBLEWEED_HIT_01_SOUND_ID, TUMBLEWEED_HIT_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, TUMBLEWEED_HIT_02_SOUND_ID, TUMBLEWEED_HIT_02_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, TUMBLEWEED_HIT_03_SOUND_ID, TUMBLEWEED_HIT_03_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, TUMBLEWEED_HIT_04_SOUND_ID, TUMBLEWEED_HIT_04_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, TUMBLEWEED_PUNCH_01_SOUND_ID, TUMBLEWEED_PUNCH_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, TUMBLEWEED_PUNCH_02_SOUND_ID, TUMBLEWEED_PUNCH_02_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_POP_01_SOUND_ID, LAVA_POP_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_POP_02_SOUND_ID, LAVA_POP_02_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_POP_03_SOUND_ID, LAVA_POP_03_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_SPRAY_01_SOUND_ID, LAVA_SPRAY_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_SPRAY_02_SOUND_ID, LAVA_SPRAY_02_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_DROPLET_01_SOUND_ID, LAVA_DROPLET_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, LAVA_DROPLET_02_SOUND_ID, LAVA_DROPLET_02_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, FALLING_LEAF_WATER_SOUND_ID, FALLING_LEAF_WATER_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, WATER_CASCADE_LOOP_SOUND_ID, WATER_CASCADE_LOOP_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BRANCH_LITTER_CONTACT_SOUND_ID, BRANCH_LITTER_CONTACT_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, PEBBLE_LITTER_CONTACT_SOUND_ID, PEBBLE_LITTER_CONTACT_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, WEATHER_DRIZZLE_SOUND_ID, WEATHER_DRIZZLE_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, WEATHER_LIGHT_RAIN_SOUND_ID, WEATHER_LIGHT_RAIN_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, WEATHER_DESERT_WIND_SOUND_ID, WEATHER_DESERT_WIND_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, WEATHER_NETHER_STORM_SOUND_ID, WEATHER_NETHER_STORM_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, PSYCHEDELIC_HALLUCINATION_SOUND_ID, PSYCHEDELIC_HALLUCINATION_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, FIREFLY_BUSH_AMBIENT_SOUND_ID, FIREFLY_BUSH_AMBIENT_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, CICADA_AMBIENT_SOUND_ID, CICADA_AMBIENT_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, DEEP_DARK_AMBIENT_SOUND_ID, DEEP_DARK_AMBIENT_SOUND);
		// The fixed-range events are registered the same way as the others. Their range is already
		// stored in the event object, so registration does not set or change it.
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CONTINUOUS_SOUND_ID, BIRD_CONTINUOUS_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_01_SOUND_ID, BIRD_CALL_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_02_SOUND_ID, BIRD_CALL_02_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_03_SOUND_ID, BIRD_CALL_03_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_04_SOUND_ID, BIRD_CALL_04_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_05_SOUND_ID, BIRD_CALL_05_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_06_SOUND_ID, BIRD_CALL_06_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_CALL_07_SOUND_ID, BIRD_CALL_07_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, BIRD_FLYAWAY_SOUND_ID, BIRD_FLYAWAY_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, GEESE_CONTINUOUS_SOUND_ID, GEESE_CONTINUOUS_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, GEESE_FLOCK_CALL_01_SOUND_ID, GEESE_FLOCK_CALL_01_SOUND);
		Registry.register(BuiltInRegistries.SOUND_EVENT, GEESE_FLOCK_CALL_02_SOUND_ID, GEESE_FLOCK_CALL_02_SOUND);
		// This is the last registration. Any new particle type or sound event declared above needs
		// its own line in the matching block, particle types before SOUND_EVENT entries, and this
		// method is the only place in the class where it gets registered.
		Registry.register(BuiltInRegistries.SOUND_EVENT, GEESE_FLOCK_CALL_03_SOUND_ID, GEESE_FLOCK_CALL_03_SOUND);
	}
}
