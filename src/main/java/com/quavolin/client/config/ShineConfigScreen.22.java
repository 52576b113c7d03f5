package com.quavolin.client.config;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    /**
     * 16x16 icon texture drawn over the settings button.
     */
    private static final Identifier SETTINGS_WIDGET_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/settings_widget.png");

    private static final class FeatureTogglesScreen extends FixedScaleScreen {
        private String hoveredToggleDescriptionKey = "";
        private float hoveredToggleDescriptionTicks;

        /**
         * Draws one toggle's description inside a column of the given width. Text that fits is
         * drawn as is. Overflowing text is trimmed, or marquee-scrolled while hovered long enough.
         */
        private void renderToggleDescription(GuiGraphicsExtractor guiGraphics, ToggleKind kind, int x, int y, int width, int color) {
            String description = featureToggleDescription(kind);
            int fullWidth = this.font.width(description);
            if (fullWidth <= width) {
                guiGraphics.text(this.font, description, x, y, color, false);
                return;
            }
            // The key includes the description text as well as the kind. If the text changes, it
            // no longer matches the stored hover key, and scrolling stops.
            String key = toggleDescriptionKey(kind, description);
            // Only the hovered entry scrolls, and only after 11 ticks of hover. Until then, and
            // for every other entry, the text is cut short with an ellipsis.
            if (!key.equals(this.hoveredToggleDescriptionKey) || this.hoveredToggleDescriptionTicks < 11.0F) {
                guiGraphics.text(this.font, trimToWidth(this.font, description, width), x, y, color, false);
                return;
            }
            // Scroll far enough to bring the text's end in view plus 14 px of trailing space. For
            // example, a 200 px description in a 150 px column scrolls 64 px.
            int scrollDistance = Math.max(0, fullWidth - width + 14);
            // Scrolling advances 0.52 px per tick, so 64 px takes about 123 ticks. The max only
            // guards the divisor.
            float scrollTicks = (float)scrollDistance / Math.max(0.01F, 0.52F);
            float fadeTicks = Math.max(1.0F, 8.0F);
            float pauseTicks = 26.0F;
            // One loop is: scroll to the end, hold for 26 ticks, fade out, then fade back in at
            // the start. With 64 px that is about 123 + 26 + 8 + 8 = 165 ticks.
            float cycleTicks = scrollTicks + pauseTicks + fadeTicks * 2.0F;
            // Ticks are at least 11 here, so the remainder is never negative. The 1-tick floor
            // keeps the modulo away from a zero cycle.
            float localTicks = (this.hoveredToggleDescriptionTicks - 11.0F) % Math.max(1.0F, cycleTicks);
            int offset;
            float textAlpha = 1.0F;
            if (localTicks < scrollTicks) {
                offset = Math.round(localTicks * 0.52F);
            } else if (localTicks < scrollTicks + pauseTicks) {
                offset = scrollDistance;
            } else if (localTicks < scrollTicks + pauseTicks + fadeTicks) {
                float fadeProgress = (localTicks - scrollTicks - pauseTicks) / fadeTicks;
                offset = scrollDistance;
                // Fade out while still showing the scrolled-to-end position, so the jump back to
                // offset 0 happens while the text is hidden.
                textAlpha *= 1.0F - easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
            } else {
                // Last phase: the text is back at offset 0 and fades in before the next scroll
                // begins.
                float fadeProgress = (localTicks - scrollTicks - pauseTicks - fadeTicks) / fadeTicks;
                offset = 0;
                textAlpha *= easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
            }
            // A near-invisible frame is skipped entirely rather than drawn.
            if (textAlpha <= 0.01F) {
                return;
            }
            // Clip to the column so the shifted text can't spill sideways. One pixel above and
            // below the line height keeps glyph edges visible.
            guiGraphics.enableScissor(x, y - 1, x + width, y + this.font.lineHeight + 1);
            // The alpha byte is forced to full before textAlpha is applied, so a caller color with
            // low alpha can't dim the text further.
            guiGraphics.text(this.font, description, x - offset, y, alphaColor(color | 0xFF000000, textAlpha), false);
            guiGraphics.disableScissor();
        }

        private static String toggleDescriptionKey(ToggleKind kind, String description) {
            return kind.name() + "|" + description;
        }

        /**
         * Every whitespace-separated term must match (AND). An empty or all-blank query matches
         * every kind. The haystack is lowercased but the query is not, so callers should pass it
         * already normalized.
         */
        private static boolean matchesToggleSearch(ToggleKind kind, String query, boolean fuzzy) {
            String haystack = normalizedSearch(
                kind.title + " " + kind.description + " " + kind.category + " " + kind.name().replace('_', ' ')
            );
            for (String term : query.split("\\s+")) {
                // Splitting a query with leading whitespace gives an empty first element, which
                // would otherwise count as a term.
                if (term.isBlank()) {
                    continue;
                }
                if (haystack.contains(term)) {
                    continue;
                }
                // Without fuzzy mode, a term that isn't a plain substring rejects the kind.
                if (!fuzzy || !fuzzyToggleSearchTermMatches(term, haystack)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Typo-tolerant match of one term against the words of the haystack. Terms under 3
         * characters never match fuzzily, to avoid matching nearly everything.
         */
        private static boolean fuzzyToggleSearchTermMatches(String term, String haystack) {
            if (term.length() < 3) {
                return false;
            }
            // Words are runs of lowercase letters and digits. Words shorter than 3 are ignored for
            // the same reason as short terms.
            for (String word : haystack.split("[^a-z0-9]+")) {
                if (word.length() < 3) {
                    continue;
                }
                // Containment is checked both ways, so "foliag" matches "foliage" and "fireflies"
                // matches "fire".
                if (word.contains(term) || term.contains(word)) {
                    return true;
                }
                // Longer terms tolerate more typos: 7 or more characters allow 2 edits, shorter
                // ones allow 1.
                int maxDistance = term.length() >= 7 ? 2 : 1;
                // Edit distance is at least the length difference, so this cheaply skips words
                // that cannot be within the limit.
                if (Math.abs(word.length() - term.length()) > maxDistance) {
                    continue;
                }
                if (boundedEditDistance(term, word, maxDistance) <= maxDistance) {
                    return true;
                }
            }
            return false;
        }

        private static String normalizedSearch(String text) {
            // Null becomes the empty string. Locale.ROOT keeps lowercasing the same under every
            // default locale; for example, Turkish would turn "I" into a dotless i.
            return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        }

        /**
         * Button that draws nothing. It keeps clicks, focus and default narration over an area the
         * screen paints itself.
         */
        private static final class TransparentButton extends Button {
            private TransparentButton(int x, int y, int width, int height, OnPress onPress) {
                super(x, y, width, height, Component.empty(), onPress, DEFAULT_NARRATION);
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            }
        }
    }

    private static final class StudioInterfaceSettingsButton extends Button {
        private StudioInterfaceSettingsButton(int x, int y, OnPress onPress) {
            // Same key for the label and the tooltip. The label is not drawn as text, so the
            // tooltip is what names the button.
            super(x, y, 20, 20, Component.translatable("shine.interface_button.settings"), onPress, DEFAULT_NARRATION);
            this.setTooltip(Tooltip.create(Component.translatable("shine.interface_button.settings")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(guiGraphics);
            // 16x16 icon inset 2 px, centered on the 20x20 button over the default sprite.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, SETTINGS_WIDGET_TEXTURE, this.getX() + 2, this.getY() + 2, 0.0F, 0.0F, 16, 16, 16, 16, 16, 16);
        }
    }


    /**
     * Text that fits is returned unchanged. Otherwise it is cut to leave room for "..." and the
     * suffix is appended.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        // When maxWidth is narrower than the suffix, the kept part is empty and the result is just
        // "...", which may itself exceed maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(suffix))) + suffix;
    }

    private enum PresetDragOrigin {
        AVAILABLE,
        APPLIED
    }

    private record PresetFile(Path path, String name, String description) {
    }

    /**
     * Feature toggles listed in the settings screen. Title, description, category and constant
     * name are all searchable. Accent colors are ARGB with full alpha.
     */
    private enum ToggleKind {
        BLOOM("Bloom", "Glow masks and bloom core.", "Lighting", 0xFFFFD66B, IconKind.BLOOM),
        RIM("Rim Light", "Entity, hand, and cloud edge light.", "Lighting", 0xFF9CEBFF, IconKind.RIM),
        SHADING("Vanilla Shading Removal", "Remove Minecraft's built-in directional shade.", "Lighting", 0xFFCFCFCF, IconKind.SHADING),
        COLOR("Colored Lighting", "Tinted block light colors.", "Lighting", 0xFFFF8FD7, IconKind.COLOR),
        WATER_REFLECTIONS("Water Reflections", "Rasterized terrain, sky, cloud, and wake reflections.", "Lighting", 0xFF69D8F0, IconKind.EXPERIMENTAL),
        EXPERIMENTAL("Shine Effects", "Master switch for Shine effects.", "Master", 0xFFA8FF9B, IconKind.EXPERIMENTAL),
        BIOME_COLORS("Biome Colors", "Grass, foliage, water, lava, and plant tint.", "World", 0xFF9FF2B5, IconKind.COLOR),
        LEAF_BLOCK_COLORS("Leaf Block Colors", "Per-leaf-block foliage recoloring.", "World", 0xFF7FA36A, IconKind.COLOR),
        BIOME_NOISE("Biome Noise", "Per-biome color variation.", "World", 0xFF73D7FF, IconKind.COLOR),
        BIOME_FOG("Biome Fog", "Fog color and density overrides.", "World", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        SKY("Sky", "Custom sky and horizon controls.", "World", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        HAZE("Haze", "Day, night, rain, and Nether haze.", "World", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        CLOUDS("Clouds", "Custom cloud layers.", "World", 0xFFCFCFCF, IconKind.EXPERIMENTAL),
        CLOUD_VEIL("Cloud Veil", "Soft sky veil layer.", "World", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        STARS("Stars", "Custom night star layer.", "World", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        SHOOTING_STARS("Shooting Stars", "Comets and sky streaks.", "World", 0xFFFFD66B, IconKind.EXPERIMENTAL),
        NIGHT_NOISE("Night Noise", "Static Perlin night sky tint.", "World", 0xFF7FA9FF, IconKind.EXPERIMENTAL),
        END_SKY_NOISE("End Sky Noise", "Static Perlin sky tint in the End.", "World", 0xFFAA8FFF, IconKind.EXPERIMENTAL),
        WORLD_SHADOW("World Shadow", "Moving world-space terrain shadows.", "Lighting", 0xFF8EA8C8, IconKind.SHADING),
        CANOPY_SHADE("Canopy Shade", "Skylight-responsive shade beneath cover.", "Lighting", 0xFF7FA36A, IconKind.SHADING),
        PLANT_CONTACT_SHADOWS("Plant Contact Shadows", "Soft contact shadows beneath plants.", "Lighting", 0xFF6F8C62, IconKind.SHADING),
        FOLIAGE_PIXEL_WIND("Foliage Wind", "Animated grass and leaf texture motion.", "World", 0xFF9FF2B5, IconKind.EXPERIMENTAL),
        GRASS_BLADES("Grass Blades", "Generated grass carpet with entity bending.", "World", 0xFF76D995, IconKind.EXPERIMENTAL),
        BLOCK_MOTION("Block Motion", "Per-block breathing and texture motion.", "Lighting", 0xFF9BE8D8, IconKind.EXPERIMENTAL),
        CHUNKS_FADE("Chunks Fade", "Smooth terrain chunk fade-in.", "Lighting", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        SHORE_FOAM("Shore Foam", "Animated shoreline foam.", "World", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        WATER_CAUSTICS("Water Caustics", "Animated underwater light.", "World", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        FOG_FX("Fog FX", "VFX-style world fog particles.", "Particles", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        MIST("Mist", "Weather, water, and cave mist.", "Particles", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        GROUND_MIST("Ground Mist", "Low drifting Overworld ground mist.", "Particles", 0xFFA7D8C0, IconKind.EXPERIMENTAL),
        DESERT_DUST("Desert Dust", "Dry-biome animated dust fog.", "Particles", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        DESERT_DUST_PARTICLES("Desert Dust Particles", "Tan pollen-style desert dust motes.", "Particles", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        LAVA_PARTICLES("Lava Particles", "Steam, embers, pops, spray, splash, and ash.", "Particles", 0xFFFF8F73, IconKind.EXPERIMENTAL),
        WIND_GUSTS("Wind Gusts", "Animated ambient wind strips.", "Particles", 0xFF9FF2B5, IconKind.EXPERIMENTAL),
        PASSIVE_LEAVES("Passive Leaves", "Ambient loose leaf particles.", "Particles", 0xFFFFD66B, IconKind.EXPERIMENTAL),
        FALLING_LEAVES("Falling Leaves", "Tree leaves that fall and settle.", "Particles", 0xFFB08A42, IconKind.EXPERIMENTAL),
        LEAF_GUSTS("Leaf Gusts", "Short leaf burst events.", "Particles", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        NATURE_AMBIENCE("Nature Ambience", "Rays, lens flare, and ambient life.", "Particles", 0xFFFF8FD7, IconKind.COLOR),
        POLLEN("Pollen", "Biome pollen motes.", "Particles", 0xFFFFD66B, IconKind.EXPERIMENTAL),
        FIREFLIES("Fireflies", "Night firefly particles.", "Particles", 0xFFA8FF9B, IconKind.EXPERIMENTAL),
        JELLYFISH("Jellyfish", "Deep-ocean animated jellyfish.", "Particles", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        XP_GROUND_TRAILS("XP Orb Trails", "3D trails attached to XP orbs.", "Particles", 0xFF66FF00, IconKind.EXPERIMENTAL),
        CAVE_DUST("Cave Dust", "Underground dust motes.", "Particles", 0xFFCFCFCF, IconKind.EXPERIMENTAL),
        AMETHYST_SPARKLES("Amethyst Sparkles", "Animated sparkles on amethyst blocks.", "Particles", 0xFFB27CFF, IconKind.EXPERIMENTAL),
        LANTERN_TORCH_PARTICLES("Lantern & Torch Particles", "Lantern and torch flame and smoke particles.", "Particles", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        END_PORTAL_EFFECTS("End Portal Effects", "Eye-placement boxes, rays, bursts, and glow dust.", "Particles", 0xFFAA8FFF, IconKind.EXPERIMENTAL),
        END_DUST("End Dust", "Rising purple motes in the End dimension.", "Particles", 0xFF9B6AD6, IconKind.EXPERIMENTAL),
        NETHER_LAVA_DUST("Nether Lava Dust", "Slow floating motes in the Nether.", "Particles", 0xFFFF8A1A, IconKind.EXPERIMENTAL),
        NETHER_RAYS("Nether Rays", "Large drifting rays in the Nether.", "Particles", 0xFFFF6F4D, IconKind.EXPERIMENTAL),
        SCULK_DUST("Sculk Dust", "Emissive motes from sculk blocks.", "Particles", 0xFF20D6D2, IconKind.EXPERIMENTAL),
        PALE_GARDEN_DUST("Pale Garden Dust", "Orange dust motes in Pale Garden biomes.", "Particles", 0xFFE2A66F, IconKind.EXPERIMENTAL),
        PALE_GARDEN_EYES("Pale Garden Eyes", "Side-screen eye billboards.", "Particles", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        CUSTOM_PARTICLES("Custom Particles", "User-created particle definitions.", "Custom", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        BIRDS("Birds", "Ambient bird sprites.", "Particles", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        VULTURES("Vultures", "Circling desert vultures.", "Particles", 0xFFB08A42, IconKind.EXPERIMENTAL),
        BUTTERFLIES("Butterflies", "Ambient butterfly sprites.", "Particles", 0xFFFF8FD7, IconKind.EXPERIMENTAL),
        GEESE("Geese", "Flying goose flocks.", "Particles", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        TUMBLEWEEDS("Tumbleweeds", "Rolling dry biome tumbleweeds.", "Particles", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        INTERACTIVE_GENERAL("General Interaction", "Shared pushes, puffs, and wind waves.", "Interactive", 0xFFA8FF9B, IconKind.RIM),
        FOLIAGE_SWAY("Foliage Sway", "Grass and foliage react to movement.", "Interactive", 0xFF9FF2B5, IconKind.RIM),
        SURFACE_IMPRINTS("Surface Imprints", "Footprints and surface trails.", "Interactive", 0xFFE2D2AA, IconKind.RIM),
        LEAF_LITTER("Leaf Litter", "Ground leaves and kickup.", "Interactive", 0xFFB08A42, IconKind.RIM),
        FLOWERS("Flowers", "Small flower litter.", "Interactive", 0xFFFF8FD7, IconKind.RIM),
        PETALS("Petals", "Loose petal litter.", "Interactive", 0xFFFF8FD7, IconKind.RIM),
        BRANCHES("Branches", "Branch litter.", "Interactive", 0xFFB08A42, IconKind.RIM),
        PEBBLES("Pebbles", "Stone and beach pebble litter.", "Interactive", 0xFFCFCFCF, IconKind.RIM),
        SHELLS("Shells", "Beach shell litter.", "Interactive", 0xFFDCEEFF, IconKind.RIM),
        WATER_LIFE("Water Surface Life", "Lily pads, duckweed, and algae.", "Interactive", 0xFF73D7FF, IconKind.RIM),
        LAVA_PLATES("Lava Plates", "Procedural cooled plates on exposed lava.", "Interactive", 0xFFFF8F73, IconKind.RIM),
        REACTIVE_WATER("Reactive Water", "Wakes, foam, and splash rings.", "Interactive", 0xFF73D7FF, IconKind.RIM),
        WATER_SPLASH("Water Splash", "Low- and high-impact water-entry splash.", "Interactive", 0xFF9BE8D8, IconKind.RIM),
        BOAT_TRAILS("Boat Trails & Splashes", "Boat wake foam, splashes, and side ribbons.", "Interactive", 0xFF73D7FF, IconKind.RIM),
        WATER_CASCADES("Water Cascades", "Animated cascades from flowing water edges.", "Interactive", 0xFF69D8F0, IconKind.RIM),
        CHEST_BUBBLES("Chest Bubbles", "Directional bubbles from submerged chests.", "Interactive", 0xFF9BE8D8, IconKind.RIM),
        RAIN_VISUALS("Rain Visuals", "Weather profile tinting.", "Weather", 0xFF9EDBFF, IconKind.EXPERIMENTAL),
        BLOCK_SIDE_RAIN("Block-Side Rain", "Rain streaks sliding down block faces.", "Weather", 0xFF9EDBFF, IconKind.EXPERIMENTAL),
        CUSTOM_RAIN("Custom Rain", "Bloom rain streak renderer.", "Weather", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        LIGHT_RAIN("Light Rain", "Autonomous gentle client weather.", "Weather", 0xFFA8E7FF, IconKind.EXPERIMENTAL),
        CLEARING_RAIN("Clearing Rain", "Post-rain drizzle tail.", "Weather", 0xFF9EDBFF, IconKind.EXPERIMENTAL),
        RAIN_PUDDLES("Rain Puddles", "Client-side puddle patches.", "Weather", 0xFF8FB7FF, IconKind.EXPERIMENTAL),
        WEATHER_PARTICLES("Weather Particles", "Snow, dust, and storm ambience.", "Weather", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        NETHER_STORM("Nether Storm", "Nether storm particles and sky mood.", "Weather", 0xFFFF8F73, IconKind.EXPERIMENTAL),
        GOD_RAYS("God Rays", "Screen-space sun and moon shafts.", "Lighting", 0xFFFFD66B, IconKind.BLOOM),
        SKY_VOLUMETRIC_RAYS("Sky Volumetric Lighting", "World-space shafts, surface light, and receiver shadows.", "Lighting", 0xFFFFE49B, IconKind.BLOOM),
        RAINBOW_AURORA("Rainbow / Aurora", "Generated rainbow and aurora.", "Weather", 0xFFFF8FD7, IconKind.COLOR),
        HEAT_DISTORTION("Distortion Effects", "Heat, atmosphere, chromatic, and psychedelic refraction.", "World", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        LAVA_NOISE("Lava Noise", "Animated lava color noise.", "World", 0xFFFF8F73, IconKind.EXPERIMENTAL),
        WET_WEATHER("Wet Weather", "Extra wet-weather polish.", "Weather", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        UNDERWATER_POLISH("Underwater Polish", "Underwater visual layer.", "World", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        DEPTH_OF_FIELD("Depth of Field", "Autofocus blur effect.", "Camera", 0xFFAA8FFF, IconKind.SHADING),
        VIGNETTE("Vignette", "Configurable camera-edge shading.", "Camera", 0xFFFFB36B, IconKind.SHADING),
        CAMERA_NOISE("Camera Noise", "Animated camera grain.", "Camera", 0xFFFFC36B, IconKind.SHADING),
        LOW_LIGHT_DESATURATION("Low-Light Desaturation", "Darkness-responsive color loss.", "Camera", 0xFF9EB8D4, IconKind.SHADING),
        ADAPTIVE_PALETTE("Adaptive Palette", "Scene-adaptive color limiting and dithering.", "Camera", 0xFFFF8FD7, IconKind.COLOR),
        MOTION_BLUR("Motion Blur", "Camera and motion blur pass.", "Camera", 0xFFAA8FFF, IconKind.SHADING),
        COLOR_GRADING("Color Grading", "Per-biome tonal and color tuning.", "Camera", 0xFF73D7FF, IconKind.COLOR),
        AMBIENT_SOUNDS("Ambient Sounds", "Grass, biome, firefly, and cicada sounds.", "Audio", 0xFF9FF2B5, IconKind.SOUNDS);

        private final String title;
        private final String description;
        private final String category;
        private final int accentColor;
        private final IconKind icon;

        ToggleKind(String title, String description, String category, int accentColor, IconKind icon) {
            this.title = title;
            this.description = description;
            this.category = category;
            this.accentColor = accentColor;
            this.icon = icon;
        }
    }

    private enum IconKind {
        BLOOM,
        RIM,
        SHADING,
        COLOR,
        TOGGLES,
        EXPERIMENTAL,
        HOME,
        WORLD,
        PARTICLES,
        WEATHER,
        CUSTOM,
        PRESETS,
        LIGHTING,
        CAMERA,
        WORLD_SETTINGS,
        BIOME_COLORS,
        INTERACTIVE,
        HEAT,
        FOLIAGE_WIND,
        GRASS_BLADES,
        SHORE_FOAM,
        WATER_CAUSTICS,
        GOD_RAYS,
        RIM_LIGHT,
        WATER_REFLECTIONS,
        ENVIRONMENTAL_SHADOWS,
        TERRAIN_RENDERING,
        ATMOSPHERIC_PARTICLES,
        DUST_PARTICLES,
        LAVA_PARTICLES,
        WIND_GUSTS,
        AMBIENT_NATURE,
        SOUNDS,
        ATTACHED_EFFECTS,
        RAIN,
        LIGHT_RAIN,
        BLOCK_SIDE_RAIN,
        WEATHER_PARTICLES,
        CLEARING_RAIN,
        RAIN_PUDDLES,
        RAINBOW_AURORA,
        COLOR_GRADING,
        DEPTH_OF_FIELD,
        VIGNETTE,
        MOTION_BLUR,
        CAMERA_NOISE,
        LOW_LIGHT_DESATURATION,
        ADAPTIVE_PALETTE,
        PERFORMANCE_PRESETS,
        COMPATIBILITY_DIAGNOSTICS,
        FPS_DIAGNOSTICS,
    }
}
