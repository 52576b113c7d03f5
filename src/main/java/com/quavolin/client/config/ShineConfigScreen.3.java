package com.quavolin.client.config;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

/**
 * Settings screen on a FixedScaleScreen base. It keeps a searchable index of its studio pages and
 * of the settings screens reachable from them.
 */
public final class ShineConfigScreen extends FixedScaleScreen {

	private final Screen parent;
	/**
	 * The list is final and only ever refilled in place, so anything holding a reference to it
	 * sees each rebuild without needing the field reassigned.
	 */
	private final List<StudioSearchEntry> studioSearchEntries = new ArrayList<>();

	/**
	 * Rebuilds the whole search index. Each entry has a display label, a description, extra search
	 * words, the studio page it belongs to, and the action run when it is picked. Entries are
	 * appended in call order, so the automatic top-level page entries always come before the
	 * hand-written ones.
	 */
	private void rebuildStudioSearchEntries() {
		// Clearing first makes the rebuild repeatable: calling it twice leaves one copy of each
		// entry, not two.
		studioSearchEntries.clear();

		// Every StudioPage constant is visited in declaration order, so a newly added constant
		// gets an entry here unless the filter below drops it.
		for (StudioPage page : StudioPage.values()) {
			// TOGGLES is skipped so the only Toggles result is the hand-written one below, which
			// carries its own wording and keywords. Nested pages get no automatic entry. Any that
			// should be searchable need a hand-written entry that calls selectStudioPage, like the
			// ones below for ENVIRONMENTAL_SHADOWS and TERRAIN_RENDERING.
			if (page == StudioPage.TOGGLES || page.isNested()) {
				continue;
			}
			// For top-level pages the title doubles as the search words, so only words in the
			// title or description can find them. The enhanced-for variable is a fresh
			// effectively-final binding on each pass, so each lambda selects its own page and not
			// the last one visited.
			addStudioSearchEntry(page.title(), page.description(), page.title(), page, () -> selectStudioPage(page));
		}

		// This entry belongs to HOME, not TOGGLES, and opens the feature toggles page directly
		// instead of selecting a studio page.
		addStudioSearchEntry("Toggles", "Enable or disable Shine features from one dedicated page.", "toggle toggles switch switches enable disable on off features", StudioPage.HOME, this::openFeatureTogglesPage);
		// From here on the labels use " > " to spell out the path the user would click through.
		// The fourth argument is the deepest studio page that holds the entry, which need not
		// match the first label segment. For example, the Water Reflections label starts with
		// "Lighting & Rendering" but its page is TERRAIN_RENDERING.
		addStudioSearchEntry("World > World Settings", "Biome fog, sky, haze, clouds, stars, veil, twilight, and colors.", "fog sky haze clouds stars veil colors atmosphere world", StudioPage.WORLD, this::openExperimentalSkySettings);
		// Each entry passes a factory method reference, not a built screen. The target screen is
		// therefore created only when the entry is picked, and rebuilding the index constructs no
		// sub-screens.
		addStudioSearchEntry("World > Biome Colors", "Grass, plants, foliage, water, lava, underwater, and per-biome color overrides.", "biome tint grass foliage plants water lava underwater colors", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalBiomeTintConfigScreen::create));
		addStudioSearchEntry("World > Biome Colors > Leaf Block Colors", "Per-leaf-block recolors that also tint Shine falling leaves from that block.", "leaf block colors leaves birch orange foliage falling leaves recolor color wheel", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLeafBlockColorConfigScreen::create));
		addStudioSearchEntry("World > Biome Colors > Biome Noise", "Subtle per-biome color noise controls.", "biome color noise variation", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalBiomeColorNoiseConfigScreen::create));
		addStudioSearchEntry("World > Biome Colors > Lava Noise", "Animated lava color-noise controls.", "lava noise animated color", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLavaNoiseConfigScreen::create));
		addStudioSearchEntry("World > Distortion Effects", "Biome-selectable shimmer, atmosphere, and refraction controls.", "distortion effects heat shimmer refraction chromatic psychedelic atmosphere nether biome desert", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalHeatDistortionConfigScreen::create));
		addStudioSearchEntry("World > Foliage Wind", "Shader-side motion for leaves, grass, plants, and vines.", "foliage wind pixel leaves grass texture wave slice", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalFoliagePixelWindConfigScreen::create));
		addStudioSearchEntry("World > Grass Blades", "Generated grass blades with biome tint, wind, layout controls, entity bending, and optimized distance LOD.", "grass blades carpet geometry style tapered segmented tip sharpness gradient brightness rim light outline random placement regional coverage patches clearings edge hills slope wind bend spring entity ferns density lod performance resource pack", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGrassBladesConfigScreen::create));
		addStudioSearchEntry("World > Shore Foam", "Per-biome animated shoreline foam color and motion controls.", "water shore foam shoreline biome color", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalShoreFoamConfigScreen::create));
		addStudioSearchEntry("World > Water Caustics", "Animated water caustics controls.", "water caustics underwater light surface", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalWaterCausticsConfigScreen::create));
		// The this::open... references are bound to this screen instance, so these entries run
		// against the screen that built them.
		addStudioSearchEntry("Lighting & Rendering > Bloom", "Glow masks, blur shape, block bloom, entity bloom, lava bloom, and emissive selection.", "bloom glow mask emissive blocks lava entities", StudioPage.LIGHTING_RENDERING, this::openBloomSettings);
		addStudioSearchEntry("Lighting & Rendering > Colored Lighting", "Block light colors, radius, and palette tuning.", "colored lighting color light blocks radius", StudioPage.LIGHTING_RENDERING, this::openColoredLightingSettings);
		addStudioSearchEntry("Lighting & Rendering > Dynamic Lights", "Client-side light from held luminous items with per-item controls.", "dynamic lights held item torch lantern luminous main hand offhand players", StudioPage.LIGHTING_RENDERING, this::openDynamicLightsSettings);
		addStudioSearchEntry("Lighting & Rendering > Rim Light", "Entity, hand, and cloud edge lighting controls.", "rim light clouds edge outline entity hand", StudioPage.LIGHTING_RENDERING, this::openRimLightSettings);
		addStudioSearchEntry("Lighting & Rendering > Vanilla Shading Removal", "Remove Minecraft's built-in directional shading from blocks, clouds, and entities.", "vanilla shading removal flat lighting blocks clouds entities not shader pack", StudioPage.LIGHTING_RENDERING, this::openShadingSettings);
		addStudioSearchEntry("Lighting & Rendering > God Rays", "Screen-space sun and moon shafts with biome color controls.", "god rays godrays sun moon screen space shafts biome color colors", StudioPage.LIGHTING_RENDERING, () -> openExperimentalPage(ExperimentalGodRaysConfigScreen::create));
		// This child entry is added before its parent "Terrain Rendering" entry, so list order
		// does not follow the label hierarchy.
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering > Water Reflections", "Muted specular or color-mirror pixel reflections with depth, sun glitter, and wakes.", "water reflections rasterized pixel terrain sky clouds wakes sodium muted specular color mirror saturation contrast roughness ripple stretch depth absorption shallow clarity body darkness sun glitter glint sharpness", StudioPage.TERRAIN_RENDERING, () -> openExperimentalPage(ExperimentalWaterReflectionConfigScreen::create));
		// This entry and the one for Terrain Rendering below switch the studio page instead of
		// opening a separate screen. They are the hand-written way into nested pages that the loop
		// above leaves out.
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting", "World-anchored volumetric light, canopy shade, and environmental shadows.", "environment environmental lighting shadows shade canopy world volumetric", StudioPage.LIGHTING_RENDERING, () -> selectStudioPage(StudioPage.ENVIRONMENTAL_SHADOWS));
		// Children of Environmental Lighting name ENVIRONMENTAL_SHADOWS as their page, while their
		// parent entry sits under LIGHTING_RENDERING. Each level records the page that actually
		// contains it.
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > Sky Volumetric Lighting", "World-anchored atmospheric shafts with surface illumination, occlusion, and receiver shadows.", "sky volumetric lighting rays shafts surface light occlusion shadows depth", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalSkyVolumetricRaysConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > Canopy Shade", "Skylight-responsive shade beneath foliage and overhead cover.", "canopy shade skylight foliage cover trees lighting", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalCanopyShadeConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > World Shadow", "Layered world-space light and shadow variation across selected natural blocks.", "world shadow cloud shade noise dirt stone grass", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalWorldShadowConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > Plant Contact Shadows", "Soft contact shadows beneath selected grass, ferns, flowers, and custom blocks.", "plant contact shadows grass fern flower lighting shade", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalPlantContactShadowsConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering", "Water reflections, chunk appearance transitions, and per-block vertex motion.", "terrain rendering water reflections chunks fade block motion", StudioPage.LIGHTING_RENDERING, () -> selectStudioPage(StudioPage.TERRAIN_RENDERING));
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering > Chunks Fade", "Fade newly visible terrain chunks in from fog color to reduce pop-in.", "chunks fade chunk fade opacity terrain pop in pop-in sodium", StudioPage.TERRAIN_RENDERING, () -> openExperimentalPage(ExperimentalChunksFadeConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering > Block Motion", "Per-block breathing and psychedelic vertex motion profiles.", "block motion breathing psychedelic wave selected blocks vertex shader amplitude speed", StudioPage.TERRAIN_RENDERING, () -> openExperimentalPage(ExperimentalBlockMotionConfigScreen::create));
		addStudioSearchEntry("Particles > Atmospheric Particles", "Combined Fog FX, Mist, Ground Mist, Desert Dust, and Nether Rays controls with per-biome overrides.", "atmospheric particles fog fx mist ground mist low fog swamp wet biome night weather rain thunder water sky desert dust sand dry biome badlands savanna nether rays light streaks", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAtmosphericParticlesConfigScreen::create));
		addStudioSearchEntry("Particles > Dust Particles", "Open Cave Dust, Desert Dust Particles, Nether Lava Dust, End Dust, Sculk Dust, and Pale Garden Dust editors.", "dust particles cave dust desert dust desert dust particles nether lava dust end dust sculk dust pale garden dust motes pollen beige tan orange eye blossom sand dry biome badlands underground nether end dimension sculk emissive", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalDustParticlesConfigScreen::create));
		addStudioSearchEntry("Particles > Lava Particles", "Steam, embers, pops, spray, water splashes, and glowing ash.", "lava steam embers pop pops bubbling ash particles spray splash", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLavaSteamConfigScreen::create));
		addStudioSearchEntry("Particles > Wind Gusts", "Animated ambient wind strips with density, size, and opacity controls.", "wind gusts strips ambient", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalWindConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects", "Focused editors for shared ambience, light and optics, foliage and motes, and ambient wildlife.", "ambient nature effects light optics foliage motes wildlife", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalWorldAmbienceConfigScreen::create));
		// ExperimentalAmbientNatureSectionScreen serves several sections through separate
		// factories. Each entry must name the factory for its own section, because the shared
		// class name alone does not pick the section.
		addStudioSearchEntry("Particles > Ambient Nature Effects > General Ambience", "Shared ambient intensity and spawn range, plus the general-particle budget.", "ambient general master intensity particle cap spawn range wind fireflies pollen", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createGeneral));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics", "Choose nearby light rays, distant light rays, or sun lens flare.", "ambient light optics rays lens flare underwater distant", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createLightAndOptics));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics > Light Rays", "Nearby leaf-side rays, independent cap, shape, lifetime, placement, and underwater controls.", "nearby light rays leaf rays underwater cap limit density size length lifetime duration stretch offset", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createLightRays));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics > Distant Light Rays", "Large world-anchored ray fields rendered across the landscape.", "distant light rays world anchored density distance field layers spread", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalDistantLightRaysConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics > Sun Lens Flare", "Optical sun-flare color, spacing, and independent size and position for every halo, ghost, and streak.", "sun lens flare optical ghost halo brightness saturation hue color independent size position offset x y streak edge fade spread", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLensFlareConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes", "Passive leaves, falling leaves, leaf gusts, pollen, and firefly controls.", "foliage motes leaves pollen fireflies gusts", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createFoliageAndMotes));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Passive Leaves", "Continuously windblown leaves released from exposed foliage.", "passive leaves wind trees foliage", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalPassiveLeavesConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Falling Leaves", "Custom falling leaves that settle on ground or float on water.", "falling leaves cherry pale oak tinted water ground landing", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalFallingLeavesConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Leaf Gust Bursts", "Random grouped high-speed leaf and wind bursts.", "leaf gust burst leaves wind line", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLeafGustBurstConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Pollen", "Daytime one-pixel pollen motes with wind, density, bursts, opacity, and biome controls.", "pollen particles white pixel wind daytime biome", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalPollenConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Fireflies", "Ambient night firefly glow controls.", "fireflies night emissive glow ambient nature", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createFoliageAndMotes));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife", "Birds, butterflies, vultures, geese, jellyfish, and tumbleweeds.", "ambient wildlife birds butterflies vultures geese jellyfish tumbleweeds", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createWildlife));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Jellyfish", "Animated emissive jellyfish billboards for deep ocean water.", "jellyfish ocean underwater deep water emissive animated billboard blue purple orange", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalJellyfishConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Butterflies", "Butterfly movement plus original 2D or hinged 3D wing animation controls.", "butterfly butterflies color flying animation 3d hinged wings flap spring", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalButterflyConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Birds", "Small client-side biome birds with flocking, landing, positional calls, and optional hinged 3D flight.", "birds flock flying landing biome call sound audio 3d hinged wings", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalBirdConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Vultures", "Circling desert vultures with biome frequency, orbit, hinged-wing flap, glide, and disappearance controls.", "vulture vultures desert badlands circling orbit wings flap glide bird sky biome", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalVultureConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Geese", "Sky goose flock timing, V formation, calls, fade, and lifetime controls.", "geese goose flock sky formation birds call sound audio", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalGooseFlockConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Tumbleweeds", "Desert tumbleweed spawn, rain, thunder, wind, speed, bounce, rotation, and fade controls.", "tumbleweed tumbleweeds desert wind bounce rain thunder storm density speed", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalTumbleweedConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects", "Block-, entity-, and event-attached particle effects.", "special attached effects portal eyes amethyst xp boat trails", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalSpecialAttachedEffectsConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > End Portal Effects", "End portal frame boxes, rays, bursts, and glow dust.", "end portal effects eye of ender placement frame boxes cage rays burst glow dust", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalEndPortalEffectsConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Pale Garden Eyes", "Short-lived emissive eye billboards that spawn on the side of the screen in Pale Garden.", "pale garden eyes eye eerie horror side screen billboard emissive particles", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalPaleGardenEyesConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Amethyst Sparkles", "Fixed animated sparkle billboards on amethyst buds and clusters.", "amethyst sparkles buds clusters attached block", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmethystSparkleConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Lantern & Torch Particles", "Configurable lantern motes, torch sparks, smoke, bloom, motion, and light palettes.", "lantern torch sparks smoke soul copper motes attached block", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLanternTorchParticlesConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > XP Orb Trails", "3D glowing color-gradient trails attached to visible experience orbs.", "xp experience orb orbs trails 3d ribbon glow gradient", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalXpGroundTrailsConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Boat Trails & Splashes", "Animated hull foam, two-sided wake puffs, and reactive white wave ribbons.", "boat trail splash splashes foam wake water hull round animation white line ribbon wave amplitude frequency", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalBoatTrailSplashesConfigScreen::create));
		// The two Custom entries open their screens through methods on this class rather than
		// screen factories.
		addStudioSearchEntry("Custom > Custom Particles", "Create ambient, block-emitted, and interactive ground particles from imported PNG textures.", "custom particles creator png animated modded biomes blocks litter falling ambient beta", StudioPage.CUSTOM, this::openCustomParticles);
		addStudioSearchEntry("Custom > Shine Packs", "Use resource packs to add or filter Shine birds and interactive flowers.", "shine packs resource pack birds flowers species textures biome tags addon", StudioPage.CUSTOM, this::openShinePacks);
		// These World entries come after the Custom ones, so the list is not grouped by the first
		// label segment either. Code that needs grouping has to build it from the labels or the
		// page argument.
		addStudioSearchEntry("World > Interactive Hub", "Ground cover, water, imprints, foliage movement, and world response.", "interactive hub litter leaves flowers branch pebble shell petal water", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalInteractiveConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > General Interaction", "Shared push, landing, weather, boat, mob, and wind-wave behavior.", "general interaction push landing mobs boats weather wind waves", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalInteractiveGeneralConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Leaf Litter", "Interactive leaves with sounds, piles, water floating, rain friction, and biome colors.", "interactive leaves leaf litter piles sounds water rain friction colors", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLeafLitterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Leaf Litter Appearance", "Per-leaf interactive litter color, source-color matching, texture, and preview controls.", "leaf litter colors hue saturation brightness leaf block texture source color preview", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLeafLitterLeafColorConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Flowers", "Interactive tiny stemmed flowers that stay rooted and wobble.", "interactive flowers flower stem wobble grass", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalFlowerLitterConfigScreen::create));
		// One screen class covers petal, branch, pebble and shell litter. The factory chosen on
		// each of these four lines decides which litter type opens.
		addStudioSearchEntry("World > Interactive Hub > Petal Litter", "Interactive cherry petal litter that scatters easily and floats on water.", "petal petals cherry litter water float", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createPetal));
		addStudioSearchEntry("World > Interactive Hub > Branches", "Interactive branch and stick litter physics and sounds.", "branch branches stick sticks litter sounds water", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createBranch));
		addStudioSearchEntry("World > Interactive Hub > Pebbles", "Interactive tiny 3D pebbles, beach pebbles, desert pebbles, and sounds.", "pebble pebbles rock rocks stones beach desert sounds", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createPebble));
		addStudioSearchEntry("World > Interactive Hub > Shells", "Interactive tiny colored beach shells.", "shell shells beach interactive", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createShell));
		addStudioSearchEntry("World > Interactive Hub > Lily Pads", "Interactive small lily pads with water collision and biome controls.", "lily pads lilypad water floating collision", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLilyPadLitterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Lava Plates", "Heavy floating lava plates with slow sway, biome controls, and player push response.", "lava plate plates floating molten interactive", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLavaPlateConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Duckweed", "One-pixel duckweed water debris with biome tint.", "duckweed water pixel floating biome", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalDuckweedLitterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Algae Flecks", "Procedural algae residue patches for swamp and mangrove water.", "algae flecks scum residue swamp mangrove water", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalAlgaeFlecksConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Reactive Water", "Boat and swimmer wakes, foam, pixel bands, and splash rings.", "reactive water wakes wake foam boat swimmer splash", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalReactiveWaterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Water Splash", "Low- and high-impact animated water-entry splash controls.", "water splash impact landing entry fall ring band", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalTrailerSplashConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Chest Bubbles", "Vanilla bubbles from underwater chests with lid-driven forward motion.", "underwater chest bubbles lid open close ender", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalUnderwaterChestBubblesConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Water Cascades", "Animated edge spray where falling water enters a water column.", "water cascade waterfall flowing source bounce gravity animation", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalWaterCascadeConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Surface Imprints", "Painted block-surface trails, footprints, brush preview, noise, and depth.", "surface imprints footprints sand snow mud brush trail", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalSurfaceImprintsConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Foliage Sway", "Grass, flowers, vines, crops, and saplings bend around players, mobs, and boats.", "foliage sway grass flowers vines crops saplings bend", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalFoliageSwayConfigScreen::create));
		// All Weather entries name WEATHER as their page and open a dedicated screen. No entry
		// here switches to a nested weather page.
		addStudioSearchEntry("Weather > Rain", "Texture, density, angle, speed, size, splash, and rain fog controls.", "rain weather density speed angle splash fog opacity", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherRainConfigScreen::create));
		addStudioSearchEntry("Weather > Light Rain", "Autonomous client-side gentle rain with independent timing, visuals, particles, and sound.", "light rain drizzle client weather gentle biome", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherLightRainConfigScreen::create));
		addStudioSearchEntry("Weather > Block-Side Rain", "Sliding inherited rain streaks on exposed selected block faces.", "block side rain glass window streak slide surface weather", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalBlockSideRainConfigScreen::create));
		addStudioSearchEntry("Weather > Clearing Rain", "Post-rain drizzle tail controls for density, speed, sound, and splashes.", "clearing rain drizzle after rain sound density speed", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherClearingRainConfigScreen::create));
		addStudioSearchEntry("Weather > Rain Puddles", "Client-side rain puddles with lifetime, fade, size, saturation, and textures.", "rain puddles puddle ground wet fade", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalRainPuddlesConfigScreen::create));
		addStudioSearchEntry("Weather > Weather Particles", "Weather snow, passive biome snow, desert dust motes, and particle weather controls.", "weather particles passive snow biome dust desert sandstorm rain thunder", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherParticlesConfigScreen::create));
		addStudioSearchEntry("Weather > Nether Storm", "Client-side Nether storm timing, particles, ambience, and fog blend.", "nether storm netherstorm fire rain smoke ash fog ambience", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalNetherStormConfigScreen::create));
		addStudioSearchEntry("Weather > Rainbows / Aurora", "Client-only generated rainbow and aurora controls.", "rainbow rainbows aurora sky weather", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalRainbowConfigScreen::create));
		addStudioSearchEntry("Weather > Lightning Flash", "Whole-sky single or double flash triggered by nearby lightning strikes.", "lightning thunder sky flash double pulse weather color", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalLightningFlashConfigScreen::create));
		addStudioSearchEntry("Camera > Color Grading", "Per-biome tonal grading, color wheels, exposure, and palette controls.", "camera effects color grading biome shadows midtones highlights exposure temperature tint vibrance saturation", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalSaturationConfigScreen::create));
		addStudioSearchEntry("Camera > Depth of Field", "Autofocus, blur range, samples, and max blur.", "depth of field dof autofocus blur", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalDepthOfFieldConfigScreen::create));
		addStudioSearchEntry("Camera > Vignette", "Replace and customize Minecraft's edge vignette.", "vignette camera edge darken color roundness", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalVignetteConfigScreen::create));
		addStudioSearchEntry("Camera > Camera Noise", "Independent animated screen grain with size, speed, and color controls.", "camera noise grain film sensor static animated colored monochrome", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalCameraNoiseConfigScreen::create));
		addStudioSearchEntry("Camera > Low-Light Desaturation", "Darkness-responsive color loss with local-light recovery.", "low light darkness desaturation grayscale night cave torch saturation", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalLowLightDesaturationConfigScreen::create));
		addStudioSearchEntry("Camera > Adaptive Palette", "Scene-adaptive indexed colors with stable dithering.", "adaptive palette color limiter indexed posterize quantize dither retro", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalAdaptivePaletteConfigScreen::create));
		addStudioSearchEntry("Camera > Motion Blur", "Temporal frame blending with directional camera trails, samples, and radius controls.", "motion blur temporal frame history camera samples radius", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalMotionBlurConfigScreen::create));
		addStudioSearchEntry("Camera > Camera Shake", "Event-driven X, Y, and tilt movement for lightning, explosions, desert storms, and End Portal openings.", "camera shake s shake vibration thunder lightning explosion desert storm end portal x y tilt amplitude frequency", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalCameraShakeConfigScreen::create));
		// This entry switches straight to the PRESETS studio page instead of opening a screen.
		addStudioSearchEntry("Presets > Preset Library", "Apply, import, export, drag, and stack Shine presets.", "presets import export stack apply library resource pack creator pack preset pack", StudioPage.PRESETS, () -> selectStudioPage(StudioPage.PRESETS));
		// The three Performance entries open their screens through methods on this class, as the
		// Custom ones do.
		addStudioSearchEntry("Performance > Performance Presets", "Apply and tune whitelisted FPS-focused quality presets.", "performance fps quality preset ultra high medium low max particles caps samples", StudioPage.PERFORMANCE, this::openPerformanceSettings);
		addStudioSearchEntry("Performance > Compatibility Diagnostics", "See active blockers, edit config rules, and copy a report.", "performance compatibility diagnostics rules editor blockers blocked systems copy report api config iris renderer", StudioPage.PERFORMANCE, this::openCompatibilityDiagnostics);
		addStudioSearchEntry("Performance > Shine FPS Diagnostics", "Record a scene, inspect frame spikes, and isolate expensive Shine systems.", "performance fps diagnostics profiler lag stutter frame time gpu cpu particles isolation report", StudioPage.PERFORMANCE, this::openFpsDiagnostics);
		addStudioSearchEntry("Sounds > Sound Effects", "Grass wind, Deep Dark, firefly, and cicada ambience controls.", "sounds audio grass wind deep dark biome firefly cicada ambient ambience", StudioPage.SOUNDS, () -> openExperimentalPage(ExperimentalSoundsConfigScreen::create));
	}

}
