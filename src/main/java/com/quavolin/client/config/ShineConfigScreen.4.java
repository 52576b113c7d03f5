package com.quavolin.client.config;
import com.quavolin.client.experimental.render.SkyLightOcclusionRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.Mth;

/**
 * Settings screen organised as studio pages of cards, with a search over entries registered
 * through addStudioSearchEntry.
 */
public final class ShineConfigScreen extends FixedScaleScreen {
    private final List<StudioSearchEntry> studioSearchEntries = new ArrayList<>();
    /**
     * Results are a subset of studioSearchEntries in registration order, rebuilt from scratch on
     * every call to rebuildStudioSearchResults.
     */
    private final List<StudioSearchEntry> studioSearchResults = new ArrayList<>();
    private String studioSearchQuery = "";
    private int studioSearchScroll;
    /**
     * True only when the exact pass found nothing and the typo-tolerant pass found at least one
     * entry.
     */
    private boolean studioSearchFuzzyFallback;
    private StudioPage selectedStudioPage = StudioPage.HOME;
    private int studioContentX;
    private int studioContentY;
    private int studioContentWidth;

    /**
     * Entries added through addStudioSearchEntry never carry a null keywords string.
     */
    private record StudioSearchEntry(
            String path,
            String title,
            String description,
            String keywords,
            StudioPage page,
            Runnable action
    ) {
    }

    private void addStudioSearchEntry(String title, String description, String keywords, StudioPage page, Runnable action) {
        String path = page.title().equals(title) ? title : title;
        studioSearchEntries.add(new StudioSearchEntry(path, title, description, keywords == null ? "" : keywords, page, action));
    }

    private void rebuildStudioSearchResults() {
        studioSearchResults.clear();
        // Clearing first means an inactive search never leaves stale results or a stale fallback
        // flag behind.
        studioSearchFuzzyFallback = false;
        if (!isStudioSearchActive()) {
            studioSearchScroll = 0;
            return;
        }

        // Trimming before the split keeps leading whitespace from producing an empty first term.
        // Terms are lowercased with the root locale to match the lowercased haystack.
        String[] terms = studioSearchQuery.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (StudioSearchEntry entry : studioSearchEntries) {
            if (matchesStudioSearchTerms(entry, terms, false)) {
                studioSearchResults.add(entry);
            }
        }

        // Fall back to typo-tolerant matching only when nothing matched exactly
        if (studioSearchResults.isEmpty()) {
            // The fuzzy pass rescans every entry. Terms that match exactly still count in fuzzy
            // mode, so an entry only needs its remaining terms to be near misses.
            for (StudioSearchEntry entry : studioSearchEntries) {
                if (matchesStudioSearchTerms(entry, terms, true)) {
                    studioSearchResults.add(entry);
                }
            }
            studioSearchFuzzyFallback = !studioSearchResults.isEmpty();
        }

        // Keeps scroll between 0 and the offset that shows the last row at the bottom. For
        // example, 12 results with 8 visible rows allow scroll 0 to 4, and 5 results force 0.
        studioSearchScroll = Mth.clamp(studioSearchScroll, 0, Math.max(0, studioSearchResults.size() - studioSearchVisibleRows()));
    }

    /**
     * Every non-blank term must be found, so the terms act as an AND. A term first tries a plain
     * substring match against the whole haystack and only falls back to the fuzzy check when fuzzy
     * is set.
     */
    private boolean matchesStudioSearchTerms(StudioSearchEntry entry, String[] terms, boolean fuzzy) {
        String haystack = studioSearchHaystack(entry);
        for (String term : terms) {
            if (term.isBlank() || haystack.contains(term)) {
                continue;
            }

            if (!fuzzy || !fuzzyStudioSearchTermMatches(term, haystack)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Title, description and keywords are joined with spaces so a term cannot match across the
     * boundary of two fields.
     */
    private String studioSearchHaystack(StudioSearchEntry entry) {
        return (entry.title() + " " + entry.description() + " " + entry.keywords()).toLowerCase(Locale.ROOT);
    }

    private boolean fuzzyStudioSearchTermMatches(String term, String haystack) {
        // Terms under 3 characters never match fuzzily, because one edit on such short words would
        // match almost anything.
        if (term.length() < 3) {
            return false;
        }

        // Splitting on anything outside a-z and 0-9 can yield an empty leading token, and any
        // letter outside that range also splits a word. The length check below drops those
        // fragments.
        String[] tokens = haystack.split("[^a-z0-9]+");
        for (String token : tokens) {
            if (token.length() < 3) {
                continue;
            }

            // A token inside the term also counts. For example, "biomes" matches the token
            // "biome". A term inside a token would already have matched exactly.
            if (token.contains(term) || term.contains(token)) {
                return true;
            }

            // Allows 1 edit for terms under 7 characters and 2 for longer ones. "blom" reaches
            // "bloom" with 1 edit. "lightnig" reaches "lighting" with 2 substitutions, since a
            // swap costs two edits here.
            int threshold = term.length() >= 7 ? 2 : 1;
            // A length difference above the threshold already needs more edits than allowed, so
            // the distance computation is skipped.
            int lengthDelta = Math.abs(token.length() - term.length());
            if (lengthDelta > threshold) {
                continue;
            }

            if (boundedEditDistance(term, token, threshold) <= threshold) {
                return true;
            }
        }

        return false;
    }

    // Edit distance limited to a band around the diagonal; returns maxDistance + 1 once the limit is exceeded.
    private static int boundedEditDistance(String left, String right, int maxDistance) {
        int leftLength = left.length();
        int rightLength = right.length();
        // The length difference is a lower bound on the distance.
        if (Math.abs(leftLength - rightLength) > maxDistance) {
            return maxDistance + 1;
        }

        // Only two rows of the table are kept. After each row the arrays are swapped, so the
        // finished row is always in previous.
        int[] previous = new int[rightLength + 1];
        int[] current = new int[rightLength + 1];

        // The first row is the cost of building each prefix of right from an empty left, which is
        // j insertions.
        for (int j = 0; j <= rightLength; j++) {
            previous[j] = j;
        }

        for (int i = 1; i <= leftLength; i++) {
            // Column 0 costs i deletions. It seeds rowBest so that a row with no in-band cells
            // still reports its real minimum.
            current[0] = i;
            int rowBest = current[0];
            char leftChar = left.charAt(i - 1);

            // Cells with |i - j| above maxDistance need at least that many edits, so only the
            // diagonal band is computed.
            int from = Math.max(1, i - maxDistance);
            int to = Math.min(rightLength, i + maxDistance);
            for (int j = 1; j <= rightLength; j++) {
                if (j < from || j > to) {
                    // maxDistance + 1 stands for "too far". It is large enough that no path
                    // through it can come back under the limit.
                    current[j] = maxDistance + 1;
                    continue;
                }

                int substitutionCost = leftChar == right.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(
                        Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + substitutionCost
                );
                rowBest = Math.min(rowBest, current[j]);
            }

            // Row minimums never decrease from one row to the next, so once a whole row is over
            // the limit the final cell will be too.
            if (rowBest > maxDistance) {
                return maxDistance + 1;
            }

            int[] swap = previous;
            previous = current;
            current = swap;
        }

        // Exact when it is at most maxDistance. Above that, only the comparison with maxDistance
        // is meaningful, because the value can exceed maxDistance + 1.
        return previous[rightLength];
    }

    private void addStudioPageWidgets() {
        // Cards sit in a two-column grid 16 px in from the content's left edge and 94 px below its
        // top.
        int x = studioContentX + 16;
        int y = studioContentY + 94;
        int gap = 10;
        // 42 is the 16 px margin on each side plus the 10 px gap. With a content width of 400 each
        // card is 179 wide: 16 + 179 + 10 + 179 + 16 = 400. Below a width of 262 the 110 floor
        // takes over.
        int cardWidth = Math.max(110, (studioContentWidth - 42) / 2);
        int cardHeight = 54;

        // Each row places a left card at x and a right card one card width plus one gap further
        // across. y then advances by cardHeight + gap, which is 64.
        switch (selectedStudioPage) {
            case HOME -> {
                addStudioCard("World", "Atmosphere, biome colors, interaction, water, vegetation, and sky.", x, y, cardWidth, cardHeight, -6294859, () -> selectStudioPage(StudioPage.WORLD));
                addStudioCard("Lighting & Rendering", "Bloom, colored lighting, rim light, and shading.", x + cardWidth + gap, y, cardWidth, cardHeight, -10645, () -> selectStudioPage(StudioPage.LIGHTING_RENDERING));
                y += cardHeight + gap;
                addStudioCard("Particles", "Fog FX, mist, ground mist, wind, lava, leaves, pollen, and dust.", x, y, cardWidth, cardHeight, -4655105, () -> selectStudioPage(StudioPage.PARTICLES));
                addStudioCard("Weather", "Rain, clearing drizzle, puddles, aurora, and storms.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> selectStudioPage(StudioPage.WEATHER));
                y += cardHeight + gap;
                addStudioCard("Camera", "Depth of field, vignette, color grading, and blur.", x, y, cardWidth, cardHeight, -5599233, () -> selectStudioPage(StudioPage.CAMERA));
                addStudioCard("Custom", "Create and share custom ambient, block, and ground particles.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> selectStudioPage(StudioPage.CUSTOM));
                y += cardHeight + gap;
                addStudioCard("Presets", "Apply, import, and export complete Shine presets.", x, y, cardWidth, cardHeight, -19605, () -> selectStudioPage(StudioPage.PRESETS));
                addStudioCard("Performance", "Quality caps and compatibility diagnostics.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> selectStudioPage(StudioPage.PERFORMANCE));
            }
            case WORLD -> {
                addStudioCard("World Settings", "Biome fog, sky, haze, clouds, stars, and colors.", x, y, cardWidth, cardHeight, -6294859, () -> openExperimentalSkySettings());
                addStudioCard("Biome Colors", "Grass, plants, foliage, water, lava, and underwater colors.", x + cardWidth + gap, y, cardWidth, cardHeight, -4655105, () -> openExperimentalPage(ExperimentalBiomeTintConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Interactive Hub", "Ground cover, water, imprints, foliage movement, and world response.", x, y, cardWidth, cardHeight, -5207486, () -> openExperimentalPage(ExperimentalInteractiveConfigScreen::create));
                addStudioCard("Distortion Effects", "Biome-selectable shimmer, atmosphere, and refraction controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -19605, () -> openExperimentalPage(ExperimentalHeatDistortionConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Foliage Wind", "Motion for leaves, grass, plants, and vines.", x, y, cardWidth, cardHeight, -6294859, () -> openExperimentalPage(ExperimentalFoliagePixelWindConfigScreen::create));
                addStudioCard("Grass Blades", "Generated grass carpet with wind, LOD, and entity bending.", x + cardWidth + gap, y, cardWidth, cardHeight, -8988267, () -> openExperimentalPage(ExperimentalGrassBladesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Shore Foam", "Per-biome shoreline color, opacity, and motion.", x, y, cardWidth, cardHeight, -2298113, () -> openExperimentalPage(ExperimentalShoreFoamConfigScreen::create));
                addStudioCard("Water Caustics", "Animated underwater light controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> openExperimentalPage(ExperimentalWaterCausticsConfigScreen::create));
            }
            case LIGHTING_RENDERING -> {
                addStudioFeatureCard("Bloom", "Glow masks, blur shape, block and entity bloom.", x, y, cardWidth, cardHeight, -10645, ToggleKind.BLOOM, () -> openBloomSettings());
                addStudioFeatureCard("Colored Lighting", "Block light colors, radius, and palette tuning.", x + cardWidth + gap, y, cardWidth, cardHeight, -28713, ToggleKind.COLOR, () -> openColoredLightingSettings());
                y += cardHeight + gap;
                addStudioFeatureCard("Vanilla Shading Removal", "Remove Minecraft's built-in block, cloud, and entity shading.", x, y, cardWidth, cardHeight, -3158065, ToggleKind.SHADING, () -> openShadingSettings());
                addStudioCard("God Rays", "Screen-space sun and moon shafts with biome color controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -10645, () -> openExperimentalPage(ExperimentalGodRaysConfigScreen::create));
                y += cardHeight + gap;
                addStudioFeatureCard("Rim Light", "Entity, hand, and cloud edge lighting controls.", x, y, cardWidth, cardHeight, -6493185, ToggleKind.RIM, () -> openRimLightSettings());
                // A method reference is used here, like the CUSTOM cards. The other cards wrap
                // their calls in lambdas.
                addStudioCard("Dynamic Lights", "Client-side light from held luminous items with per-item controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -13973, this::openDynamicLightsSettings);
                y += cardHeight + gap;
                addStudioCard("Environmental Lighting", "Volumetric sky light, canopy shade, and world-space shadows.", x, y, cardWidth, cardHeight, -8412310, () -> selectStudioPage(StudioPage.ENVIRONMENTAL_SHADOWS));
                addStudioCard("Terrain Rendering", "Water reflections, chunk transitions, and per-block motion.", x + cardWidth + gap, y, cardWidth, cardHeight, -2298113, () -> selectStudioPage(StudioPage.TERRAIN_RENDERING));
            }
            case ENVIRONMENTAL_SHADOWS -> {
                // When the renderer is unsupported, a placeholder card takes the same slot. This
                // keeps Canopy Shade in the right-hand column of the first row.
                if (SkyLightOcclusionRenderer.isSupported()) {
                    addStudioCard("Sky Volumetric Lighting", "World-anchored shafts, surface illumination, occlusion, and receiver shadows.", x, y, cardWidth, cardHeight, -7013, () -> openExperimentalPage(ExperimentalSkyVolumetricRaysConfigScreen::create));
                } else {
                    addUnavailableStudioCard("Sky Volumetric Lighting", "Unavailable while the Vulkan renderer is active.", x, y, cardWidth, cardHeight);
                }
                addStudioCard("Canopy Shade", "Skylight-responsive shade beneath foliage and overhead cover.", x + cardWidth + gap, y, cardWidth, cardHeight, -8412310, () -> openExperimentalPage(ExperimentalCanopyShadeConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("World Shadow", "Broad layered light and shadow patches across natural terrain.", x, y, cardWidth, cardHeight, -7427896, () -> openExperimentalPage(ExperimentalWorldShadowConfigScreen::create));
                addStudioCard("Plant Contact Shadows", "Soft contact shadows beneath selected plants and custom blocks.", x + cardWidth + gap, y, cardWidth, cardHeight, -6294859, () -> openExperimentalPage(ExperimentalPlantContactShadowsConfigScreen::create));
                y += cardHeight + gap;
                // A width of cardWidth * 2 + gap spans both columns exactly.
                addStudioCard("Back to Lighting & Rendering", "Return to the main lighting and rendering page.", x, y, cardWidth * 2 + gap, cardHeight, -10645, () -> selectStudioPage(StudioPage.LIGHTING_RENDERING));
            }
            case TERRAIN_RENDERING -> {
                // This card spans both columns, so the next pair starts one row lower.
                addStudioFeatureCard("Water Reflections", "Rasterized pixel reflections with sky, clouds, and wakes.", x, y, cardWidth * 2 + gap, cardHeight, -9840400, ToggleKind.WATER_REFLECTIONS, () -> openExperimentalPage(ExperimentalWaterReflectionConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Chunks Fade", "Fade newly visible terrain chunks in smoothly.", x, y, cardWidth, cardHeight, -2298113, () -> openExperimentalPage(ExperimentalChunksFadeConfigScreen::create));
                addStudioCard("Block Motion", "Per-block breathing and psychedelic motion profiles.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalBlockMotionConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Back to Lighting & Rendering", "Return to the main lighting and rendering page.", x, y, cardWidth * 2 + gap, cardHeight, -10645, () -> selectStudioPage(StudioPage.LIGHTING_RENDERING));
            }
            case PARTICLES -> {
                addStudioCard("Atmospheric Particles", "Fog FX, Mist, Ground Mist, Desert Dust, and Nether Rays in one editor.", x, y, cardWidth, cardHeight, -4655105, () -> openExperimentalPage(ExperimentalAtmosphericParticlesConfigScreen::create));
                addStudioCard("Dust Particles", "Cave, desert, Nether, End, sculk, and Pale Garden dust editors.", x + cardWidth + gap, y, cardWidth, cardHeight, -1912150, () -> openExperimentalPage(ExperimentalDustParticlesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Lava Particles", "Steam, embers, pops, spray, water splashes, and ash.", x, y, cardWidth, cardHeight, -19605, () -> openExperimentalPage(ExperimentalLavaSteamConfigScreen::create));
                addStudioCard("Wind Gusts", "Animated ambient wind strips with density, size, and opacity controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -6294859, () -> openExperimentalPage(ExperimentalWindConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Ambient Nature Effects", "Shared ambience, light and optics, foliage and motes, and wildlife.", x, y, cardWidth, cardHeight, -28713, () -> openExperimentalPage(ExperimentalWorldAmbienceConfigScreen::create));
                addStudioCard("Special & Attached Effects", "Portal, biome, block, entity, XP, and boat-attached effects.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalSpecialAttachedEffectsConfigScreen::create));
            }
            case WEATHER -> {
                addStudioCard("Rain", "Texture, density, angle, and speed controls for custom rain.", x, y, cardWidth, cardHeight, -9185281, () -> openExperimentalPage(ExperimentalWeatherRainConfigScreen::create));
                addStudioCard("Light Rain", "Autonomous client-side gentle rain with its own timing, ambience, and biome visuals.", x + cardWidth + gap, y, cardWidth, cardHeight, -5707777, () -> openExperimentalPage(ExperimentalWeatherLightRainConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Block-Side Rain", "Rain streaks that slide down exposed glass and any selected block faces.", x, y, cardWidth, cardHeight, -7414529, () -> openExperimentalPage(ExperimentalBlockSideRainConfigScreen::create));
                addStudioCard("Weather Particles", "Weather snow, passive biome snow, dust motes, and Nether storm controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -1912150, () -> openExperimentalPage(ExperimentalWeatherParticlesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Clearing Rain", "Post-rain drizzle tail controls for density, speed, wind, and splashes.", x, y, cardWidth, cardHeight, -6366209, () -> openExperimentalPage(ExperimentalWeatherClearingRainConfigScreen::create));
                addStudioCard("Rain Puddles", "Client-side rain puddles with lifetime, fade, size, and saturation controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -7358465, () -> openExperimentalPage(ExperimentalRainPuddlesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Rainbows / Aurora", "Client-only generated rainbow and aurora controls.", x, y, cardWidth, cardHeight, -28713, () -> openExperimentalPage(ExperimentalRainbowConfigScreen::create));
                addStudioCard("Lightning Flash", "Whole-sky single or double pulse when nearby lightning strikes.", x + cardWidth + gap, y, cardWidth, cardHeight, -1, () -> openExperimentalPage(ExperimentalLightningFlashConfigScreen::create));
            }
            case CAMERA -> {
                addStudioCard("Color Grading", "Per-biome exposure, tone, color wheels, and palette controls.", x, y, cardWidth, cardHeight, -9185281, () -> openExperimentalPage(ExperimentalSaturationConfigScreen::create));
                addStudioCard("Depth of Field", "Autofocus, blur range, samples, and max blur.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalDepthOfFieldConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Vignette", "Replace and customize Minecraft's edge vignette.", x, y, cardWidth, cardHeight, -19605, () -> openExperimentalPage(ExperimentalVignetteConfigScreen::create));
                addStudioCard("Motion Blur", "Temporal frame blending with directional camera trails.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalMotionBlurConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Camera Noise", "Independent animated monochrome or colored screen grain.", x, y, cardWidth, cardHeight, -15509, () -> openExperimentalPage(ExperimentalCameraNoiseConfigScreen::create));
                addStudioCard("Low-Light Desaturation", "Dark areas lose color while nearby light restores it.", x + cardWidth + gap, y, cardWidth, cardHeight, -6375212, () -> openExperimentalPage(ExperimentalLowLightDesaturationConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Adaptive Palette", "Reduce the current scene to a smoothly adapting dithered palette.", x, y, cardWidth, cardHeight, -28713, () -> openExperimentalPage(ExperimentalAdaptivePaletteConfigScreen::create));
                addStudioCard("Camera Shake", "Event-driven X, Y, and tilt movement with per-event profiles.", x + cardWidth + gap, y, cardWidth, cardHeight, -10645, () -> openExperimentalPage(ExperimentalCameraShakeConfigScreen::create));
            }
            case CUSTOM -> {
                addStudioCard("Custom Particles", "Build ambient, block-emitted, and interactive ground particles with imported PNG textures.", x, y, cardWidth, cardHeight, -9185281, this::openCustomParticles);
                addStudioCard("Shine Packs", "Detected resource packs that add or filter Shine birds and interactive flower variants.", x + cardWidth + gap, y, cardWidth, cardHeight, -6294859, this::openShinePacks);
            }
            // Presets and Toggles lay out their own widgets but receive the same grid origin and
            // card size.
            case PRESETS -> addPresetWidgets(x, y, cardWidth, cardHeight, gap);
            case TOGGLES -> addTogglePageWidgets(x, y, cardWidth, cardHeight, gap);
            case PERFORMANCE -> {
                addStudioCard("Performance Presets", "Apply Ultra, High, Medium, Low, or Max Performance and tune key FPS controls.", x, y, cardWidth, cardHeight, -5599233, () -> openPerformanceSettings());
                addStudioCard("Compatibility Diagnostics", "See active blockers, edit rules, and copy a report.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> openCompatibilityDiagnostics());
                y += cardHeight + gap;
                addStudioCard("Shine FPS Diagnostics", "Record frame pacing, profile Shine systems, and isolate likely FPS costs.", x, y, cardWidth, cardHeight, -10561114, () -> openFpsDiagnostics());
            }
            // Pages without a case add no widgets.
            default -> {
            }
        }
    }

}
