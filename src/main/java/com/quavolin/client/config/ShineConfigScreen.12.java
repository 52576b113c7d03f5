package com.quavolin.client.config;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ShineConfigScreen extends FixedScaleScreen {
    // Draws a small icon for each feature kind from filled rectangles around a center point.
    private void renderFeatureIcon(GuiGraphicsExtractor guiGraphics, IconKind icon, int centerX, int centerY, int color, float alpha) {
        // accent is the only shade built from the caller's color. white and dark use fixed colors
        // with their alpha scaled to 0.82 and 0.74 of the given alpha, so at alpha 0.5 they get
        // 0.41 and 0.37 and stay fainter than the accent at every fade level.
        int accent = alphaColor(color, alpha);
        int white = alphaColor(0xFFFFFFFF, alpha * 0.82f);
        int dark = alphaColor(0xFF333333, alpha * 0.74f);
        // Each fill takes left, top, right, bottom, with right and bottom exclusive, so centerX -
        // 1 to centerX + 1 is a two-pixel bar. Later fills paint over earlier ones, so the order
        // of the calls in a case is part of the shape. Most icons fit the box from -6 to +6 on
        // both axes, but several reach +7 and SOUNDS spans -7 to +9, so spacing around an icon
        // must allow for that. A null icon makes the switch throw NullPointerException, and any
        // kind not listed here falls to default and draws nothing.
        switch (icon) {
            case BLOOM:
                // The two bars overlap in the 2x2 square at the center, so that square is filled
                // twice and can look denser than the arms when alpha is below 1.
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                // The white squares sit on opposite diagonal corners, (-4,-4) to (-2,-2) and
                // (+2,+2) to (+4,+4), so the two are not mirror images.
                guiGraphics.fill(centerX - 4, centerY - 4, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 4, white);
                break;
            case RIM:
                // Four two-pixel edges make a 12x12 frame. Each corner is covered by two of the
                // edges.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 4, centerY + 6, accent);
                guiGraphics.fill(centerX + 4, centerY - 6, centerX + 6, centerY + 6, accent);
                // The inner 6x6 square uses black at a quarter of alpha, so the area inside the
                // frame is only slightly darkened.
                guiGraphics.fill(centerX - 3, centerY - 3, centerX + 3, centerY + 3, alphaColor(0xFF000000, alpha * 0.25f));
                break;
            case SHADING: {
                // The dark left half and white right half meet at centerX. The accent bands below
                // must come after them, or the halves would cover the top and bottom edges.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX, centerY + 6, dark);
                guiGraphics.fill(centerX, centerY - 6, centerX + 6, centerY + 6, white);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, accent);
                break;
            }
            case COLOR:
                // COLOR ignores the color argument. Its three squares use fixed colors with only
                // alpha applied.
                guiGraphics.fill(centerX - 6, centerY - 4, centerX - 2, centerY, alphaColor(0xFFFF5A5A, alpha));
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 3, centerY - 2, alphaColor(0xFF72F5FF, alpha));
                guiGraphics.fill(centerX + 2, centerY + 1, centerX + 6, centerY + 5, alphaColor(0xFFFFE06B, alpha));
                break;
            case TOGGLES:
                // Each row is a dark track, then a one-pixel accent line inside it, then a white
                // knob drawn last so it sits on top. The knob is on the left in the top row and on
                // the right in the bottom row.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 6, centerY - 2, dark);
                guiGraphics.fill(centerX - 5, centerY - 4, centerX + 5, centerY - 3, accent);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 2, centerY - 1, white);
                guiGraphics.fill(centerX - 6, centerY + 2, centerX + 6, centerY + 5, dark);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX + 5, centerY + 4, accent);
                guiGraphics.fill(centerX + 2, centerY + 1, centerX + 6, centerY + 6, white);
                break;
            case EXPERIMENTAL:
                // EXPERIMENTAL and WEATHER_PARTICLES draw the same cross and corner squares.
                // WEATHER_PARTICLES only adds one extra square, so a change to one of them will
                // not carry over to the other.
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, white);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, white);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 5, centerY + 5, white);
                break;
            case HOME: {
                // The roof steps rise toward the center: the outer steps are 2 rows tall, the next
                // are 4, and the white middle is 6. All of them end at centerY + 1, where the body
                // starts.
                guiGraphics.fill(centerX - 6, centerY - 1, centerX - 4, centerY + 1, accent);
                guiGraphics.fill(centerX - 4, centerY - 3, centerX - 2, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY - 5, centerX + 2, centerY + 1, white);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 4, centerY + 1, accent);
                guiGraphics.fill(centerX + 4, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 4, centerY + 1, centerX + 4, centerY + 6, accent);
                // The dark door covers columns -1 to +1 and is drawn after the body so it cuts
                // into it.
                guiGraphics.fill(centerX - 1, centerY + 3, centerX + 2, centerY + 6, dark);
                break;
            }
            case WORLD:
                // One-pixel edges shortened to -4..+4, plus 2x2 corner squares, round the outline
                // off. The white cross is drawn last so it runs over the ring.
                guiGraphics.fill(centerX - 4, centerY - 6, centerX + 4, centerY - 5, accent);
                guiGraphics.fill(centerX - 4, centerY + 5, centerX + 4, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 4, centerX - 5, centerY + 4, accent);
                guiGraphics.fill(centerX + 5, centerY - 4, centerX + 6, centerY + 4, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, accent);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, accent);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 5, centerY + 5, accent);
                // Both white bars stop at ±5, one pixel inside the outer edges.
                guiGraphics.fill(centerX - 5, centerY - 1, centerX + 5, centerY + 1, white);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY + 5, white);
                break;
            case PARTICLES:
                // The particle squares are scattered on purpose and do not overlap, so draw order
                // does not matter here.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 3, centerY - 2, accent);
                guiGraphics.fill(centerX, centerY - 6, centerX + 2, centerY - 4, white);
                guiGraphics.fill(centerX + 3, centerY - 2, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY, centerX + 1, centerY + 3, white);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX + 3, centerY + 4, centerX + 5, centerY + 6, white);
                break;
            case WEATHER: {
                // The accent body is drawn first and the two overlapping white puffs go on top.
                // The three two-pixel drops below start at centerY + 3 and are spaced 4 pixels
                // apart.
                guiGraphics.fill(centerX - 5, centerY - 2, centerX + 5, centerY + 2, accent);
                guiGraphics.fill(centerX - 3, centerY - 4, centerX + 1, centerY, white);
                guiGraphics.fill(centerX, centerY - 3, centerX + 4, centerY, white);
                guiGraphics.fill(centerX - 4, centerY + 3, centerX - 2, centerY + 6, accent);
                guiGraphics.fill(centerX, centerY + 3, centerX + 2, centerY + 6, accent);
                guiGraphics.fill(centerX + 4, centerY + 3, centerX + 6, centerY + 6, accent);
                break;
            }
            case CUSTOM:
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 1, centerY - 3, white);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY, accent);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 5, centerY + 1, white);
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 6, centerY + 4, accent);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX - 1, centerY + 5, white);
                break;
            case PRESETS:
                // The dark one-pixel strips come after the three bars so they lie along the bars'
                // edges instead of being hidden under them.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX + 2, centerY - 3, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX + 4, centerY + 1, white);
                guiGraphics.fill(centerX - 2, centerY + 2, centerX + 6, centerY + 5, accent);
                guiGraphics.fill(centerX - 5, centerY - 3, centerX + 3, centerY - 2, dark);
                guiGraphics.fill(centerX - 3, centerY + 1, centerX + 5, centerY + 2, dark);
                break;
            case LIGHTING:
                // The bulb narrows from 10 wide in the middle to 4 wide at the base. The white
                // foot at centerY + 6..+7 extends one row past the usual box.
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 2, centerY - 5, white);
                guiGraphics.fill(centerX - 4, centerY - 5, centerX + 4, centerY - 3, accent);
                guiGraphics.fill(centerX - 5, centerY - 3, centerX + 5, centerY + 1, accent);
                guiGraphics.fill(centerX - 3, centerY + 1, centerX + 3, centerY + 3, white);
                guiGraphics.fill(centerX - 2, centerY + 3, centerX + 2, centerY + 5, accent);
                guiGraphics.fill(centerX - 2, centerY + 6, centerX + 2, centerY + 7, white);
                // The side rays are one pixel wide and 3 tall, one on each side at ±5..±6.
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 5, centerY + 1, white);
                guiGraphics.fill(centerX + 5, centerY - 2, centerX + 6, centerY + 1, white);
                break;
            case CAMERA:
                // Layers go body, viewfinder, dark lens, white center, then a small white mark.
                // The lens center has to follow the dark lens or it would be covered.
                guiGraphics.fill(centerX - 6, centerY - 3, centerX + 6, centerY + 5, accent);
                guiGraphics.fill(centerX - 3, centerY - 5, centerX + 2, centerY - 3, white);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX + 4, centerY + 4, dark);
                guiGraphics.fill(centerX - 2, centerY, centerX + 2, centerY + 3, white);
                guiGraphics.fill(centerX + 4, centerY - 2, centerX + 5, centerY - 1, white);
                break;
            case WORLD_SETTINGS:
                guiGraphics.fill(centerX + 2, centerY - 6, centerX + 5, centerY - 3, white);
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 1, centerY - 1, accent);
                guiGraphics.fill(centerX - 6, centerY + 1, centerX + 6, centerY + 2, white);
                guiGraphics.fill(centerX - 5, centerY, centerX - 2, centerY + 4, accent);
                guiGraphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 4, accent);
                guiGraphics.fill(centerX + 1, centerY, centerX + 5, centerY + 4, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, dark);
                break;
            case BIOME_COLORS:
                guiGraphics.fill(centerX, centerY - 6, centerX + 3, centerY - 4, accent);
                guiGraphics.fill(centerX - 2, centerY - 4, centerX + 5, centerY, accent);
                guiGraphics.fill(centerX - 5, centerY - 1, centerX + 3, centerY + 3, accent);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX + 1, centerY + 5, accent);
                guiGraphics.fill(centerX - 4, centerY + 3, centerX - 2, centerY + 6, white);
                guiGraphics.fill(centerX - 2, centerY + 1, centerX, centerY + 3, white);
                guiGraphics.fill(centerX, centerY - 1, centerX + 2, centerY + 1, white);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 4, centerY - 1, white);
                break;
            case INTERACTIVE:
                guiGraphics.fill(centerX - 5, centerY - 6, centerX - 2, centerY - 2, accent);
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 4, centerY - 3, white);
                guiGraphics.fill(centerX - 3, centerY - 1, centerX - 1, centerY + 1, accent);
                guiGraphics.fill(centerX + 1, centerY, centerX + 4, centerY + 4, white);
                guiGraphics.fill(centerX + 3, centerY - 1, centerX + 5, centerY + 1, accent);
                guiGraphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, accent);
                break;
            case HEAT:
                guiGraphics.fill(centerX - 5, centerY - 6, centerX - 3, centerY - 2, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX - 2, centerY + 2, white);
                guiGraphics.fill(centerX - 5, centerY + 2, centerX - 3, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY - 2, white);
                guiGraphics.fill(centerX, centerY - 2, centerX + 2, centerY + 2, accent);
                guiGraphics.fill(centerX - 1, centerY + 2, centerX + 1, centerY + 6, white);
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 5, centerY - 2, accent);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 4, centerY + 2, white);
                guiGraphics.fill(centerX + 3, centerY + 2, centerX + 5, centerY + 6, accent);
                break;
            case FOLIAGE_WIND:
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 1, centerY - 4, white);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX + 4, centerY, accent);
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 1, centerY + 4, white);
                guiGraphics.fill(centerX + 2, centerY - 5, centerX + 5, centerY - 2, accent);
                guiGraphics.fill(centerX + 1, centerY - 3, centerX + 5, centerY + 2, accent);
                guiGraphics.fill(centerX, centerY + 1, centerX + 3, centerY + 4, accent);
                break;
            case GRASS_BLADES:
                guiGraphics.fill(centerX - 6, centerY + 5, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX - 5, centerY, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX - 2, centerY - 5, centerX, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 4, centerY + 5, accent);
                guiGraphics.fill(centerX - 6, centerY - 3, centerX - 4, centerY + 1, white);
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 6, centerY + 2, white);
                break;
            case SHORE_FOAM:
                guiGraphics.fill(centerX - 6, centerY + 2, centerX + 6, centerY + 5, accent);
                guiGraphics.fill(centerX - 5, centerY, centerX - 2, centerY + 2, white);
                guiGraphics.fill(centerX - 2, centerY - 3, centerX + 1, centerY + 2, white);
                guiGraphics.fill(centerX + 1, centerY - 1, centerX + 4, centerY + 2, white);
                guiGraphics.fill(centerX + 4, centerY + 1, centerX + 6, centerY + 2, white);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, accent);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, white);
                break;
            case WATER_CAUSTICS:
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX + 2, centerY - 4, centerX + 5, centerY - 1, white);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX - 1, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY + 3, centerX + 5, centerY + 6, white);
                break;
            case GOD_RAYS:
                // The white square lies inside the accent square and has to come after it. The two
                // diagonal steps go down and to the right, and the last one reaches centerY + 7.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 1, centerY - 1, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX, centerY - 4, centerX + 2, centerY - 2, accent);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 4, centerY, accent);
                guiGraphics.fill(centerX + 4, centerY, centerX + 6, centerY + 2, accent);
                guiGraphics.fill(centerX - 2, centerY + 1, centerX, centerY + 3, white);
                guiGraphics.fill(centerX, centerY + 3, centerX + 2, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY + 5, centerX + 4, centerY + 7, white);
                break;
            case RIM_LIGHT:
                // The dark silhouette is drawn first. The accent and white strips on its left and
                // right sides go over its edges.
                guiGraphics.fill(centerX - 3, centerY - 6, centerX + 3, centerY, dark);
                guiGraphics.fill(centerX - 5, centerY + 1, centerX + 5, centerY + 6, dark);
                guiGraphics.fill(centerX - 4, centerY - 6, centerX - 2, centerY, accent);
                guiGraphics.fill(centerX - 5, centerY, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX + 2, centerY - 5, centerX + 4, centerY, white);
                guiGraphics.fill(centerX + 4, centerY + 1, centerX + 6, centerY + 5, white);
                guiGraphics.fill(centerX - 3, centerY - 6, centerX + 2, centerY - 5, white);
                break;
            case WATER_REFLECTIONS:
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 2, centerY - 2, white);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX + 4, centerY + 3, white);
                guiGraphics.fill(centerX - 3, centerY + 4, centerX + 3, centerY + 5, accent);
                guiGraphics.fill(centerX - 1, centerY + 6, centerX + 1, centerY + 7, white);
                break;
            case ENVIRONMENTAL_SHADOWS:
                guiGraphics.fill(centerX - 5, centerY - 5, centerX + 5, centerY - 1, accent);
                guiGraphics.fill(centerX - 3, centerY - 6, centerX + 2, centerY, accent);
                guiGraphics.fill(centerX - 1, centerY, centerX + 1, centerY + 4, white);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 2, centerY + 6, dark);
                guiGraphics.fill(centerX + 2, centerY + 3, centerX + 6, centerY + 5, dark);
                break;
            case TERRAIN_RENDERING:
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 6, centerY + 6, dark);
                guiGraphics.fill(centerX - 6, centerY, centerX - 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 2, centerY - 3, centerX + 2, centerY + 3, accent);
                guiGraphics.fill(centerX + 2, centerY - 1, centerX + 6, centerY + 3, accent);
                guiGraphics.fill(centerX - 5, centerY - 1, centerX - 2, centerY, white);
                guiGraphics.fill(centerX - 1, centerY - 4, centerX + 2, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 2, centerX + 6, centerY - 1, white);
                break;
            case ATMOSPHERIC_PARTICLES:
                guiGraphics.fill(centerX - 6, centerY - 4, centerX + 1, centerY - 2, accent);
                guiGraphics.fill(centerX - 3, centerY - 1, centerX + 6, centerY + 1, white);
                guiGraphics.fill(centerX - 6, centerY + 2, centerX + 2, centerY + 4, accent);
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 5, centerY - 4, white);
                guiGraphics.fill(centerX - 3, centerY + 5, centerX - 1, centerY + 7, white);
                break;
            case DUST_PARTICLES:
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 3, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX, centerY - 4, white);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 5, centerY, accent);
                guiGraphics.fill(centerX - 2, centerY + 2, centerX + 1, centerY + 5, accent);
                guiGraphics.fill(centerX + 4, centerY + 3, centerX + 6, centerY + 5, white);
                guiGraphics.fill(centerX - 6, centerY + 5, centerX - 4, centerY + 7, white);
                break;
            case LAVA_PARTICLES:
                guiGraphics.fill(centerX - 3, centerY, centerX + 4, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX - 1, centerY + 3, accent);
                guiGraphics.fill(centerX, centerY + 1, centerX + 2, centerY + 5, white);
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 6, centerY - 3, white);
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 4, centerY - 3, accent);
                break;
            case WIND_GUSTS:
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 3, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 4, centerX + 6, centerY - 2, accent);
                guiGraphics.fill(centerX - 3, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 2, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 5, centerY + 4, accent);
                break;
            case AMBIENT_NATURE:
                guiGraphics.fill(centerX - 5, centerY - 4, centerX + 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 4, centerY, accent);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX - 2, centerY + 6, white);
                guiGraphics.fill(centerX - 2, centerY, centerX, centerY + 3, white);
                guiGraphics.fill(centerX + 4, centerY + 2, centerX + 6, centerY + 6, white);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 7, centerY + 5, white);
                break;
            case SOUNDS:
                // This is the widest icon. It spans -7 to +9 horizontally and -6 to +7 vertically,
                // with the arcs on the right going past the usual box.
                guiGraphics.fill(centerX - 7, centerY - 3, centerX - 4, centerY + 4, white);
                guiGraphics.fill(centerX - 4, centerY - 4, centerX - 2, centerY + 5, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 1, centerY + 7, accent);
                guiGraphics.fill(centerX + 3, centerY - 3, centerX + 5, centerY, white);
                guiGraphics.fill(centerX + 3, centerY + 1, centerX + 5, centerY + 4, white);
                guiGraphics.fill(centerX + 6, centerY - 5, centerX + 8, centerY - 2, accent);
                guiGraphics.fill(centerX + 7, centerY - 2, centerX + 9, centerY + 3, accent);
                guiGraphics.fill(centerX + 6, centerY + 3, centerX + 8, centerY + 6, accent);
                break;
            case ATTACHED_EFFECTS:
                // The dark 3x3 square has to come after the accent 5x5 square to leave a ring. The
                // four white arms then start at the ring's outer edge.
                guiGraphics.fill(centerX - 2, centerY - 2, centerX + 3, centerY + 3, accent);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, dark);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX - 2, centerY + 1, white);
                guiGraphics.fill(centerX + 3, centerY - 1, centerX + 7, centerY + 1, white);
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY - 2, white);
                guiGraphics.fill(centerX - 1, centerY + 3, centerX + 1, centerY + 7, white);
                guiGraphics.fill(centerX - 6, centerY - 3, centerX - 4, centerY - 1, accent);
                guiGraphics.fill(centerX + 4, centerY + 3, centerX + 6, centerY + 5, accent);
                break;
            case RAIN:
                // The streaks come in three columns, with the top part of each shifted one pixel
                // right of the lower part. The dark base spans -4..+5 at centerY + 5..+7.
                guiGraphics.fill(centerX - 5, centerY - 6, centerX - 3, centerY - 1, white);
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 4, centerY + 3, accent);
                guiGraphics.fill(centerX, centerY - 6, centerX + 2, centerY - 1, accent);
                guiGraphics.fill(centerX - 1, centerY - 2, centerX + 1, centerY + 3, white);
                guiGraphics.fill(centerX + 5, centerY - 6, centerX + 7, centerY - 1, white);
                guiGraphics.fill(centerX + 4, centerY - 2, centerX + 6, centerY + 3, accent);
                guiGraphics.fill(centerX - 4, centerY + 5, centerX + 5, centerY + 7, dark);
                break;
            case LIGHT_RAIN:
                guiGraphics.fill(centerX - 5, centerY - 3, centerX + 5, centerY + 1, accent);
                guiGraphics.fill(centerX - 3, centerY - 5, centerX + 1, centerY - 2, white);
                guiGraphics.fill(centerX, centerY - 4, centerX + 4, centerY - 1, white);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX - 1, centerY + 6, accent);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 5, white);
                break;
            case BLOCK_SIDE_RAIN:
                // The accent wall strip overlaps the dark one at columns +3, so drawing accent
                // second leaves the dark showing only at +4..+6.
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 6, centerY + 7, dark);
                guiGraphics.fill(centerX + 2, centerY - 6, centerX + 4, centerY + 7, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY, white);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX - 2, centerY + 4, accent);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY, accent);
                guiGraphics.fill(centerX, centerY - 1, centerX + 2, centerY + 4, white);
                break;
            case WEATHER_PARTICLES:
                // Vertical bar first, then horizontal, as in EXPERIMENTAL. The accent square at
                // +5..+7 on the right is the only addition.
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, white);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, white);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 5, centerY + 5, white);
                guiGraphics.fill(centerX + 5, centerY, centerX + 7, centerY + 2, accent);
                break;
            case CLEARING_RAIN:
                guiGraphics.fill(centerX + 1, centerY - 6, centerX + 5, centerY - 2, white);
                // The accent square is partly covered by the white square drawn before it, because
                // it starts one row higher at centerY - 7.
                guiGraphics.fill(centerX + 2, centerY - 7, centerX + 4, centerY - 5, accent);
                guiGraphics.fill(centerX - 6, centerY - 2, centerX + 3, centerY + 2, accent);
                guiGraphics.fill(centerX - 4, centerY - 4, centerX, centerY, white);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX - 1, centerY + 6, accent);
                guiGraphics.fill(centerX + 2, centerY + 3, centerX + 4, centerY + 5, white);
                break;
            case RAIN_PUDDLES:
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY - 1, white);
                // The white drop ends at centerY - 1, and the accent square covers the last row
                // and continues below it. The white ripple is the widest part at ±7.
                guiGraphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 1, accent);
                guiGraphics.fill(centerX - 5, centerY + 2, centerX + 5, centerY + 3, accent);
                guiGraphics.fill(centerX - 7, centerY + 4, centerX + 7, centerY + 5, white);
                guiGraphics.fill(centerX - 4, centerY + 6, centerX + 4, centerY + 7, dark);
                break;
            case RAINBOW_AURORA:
                // The five arc segments use fixed colors and ignore the color argument. The dark
                // stripes come last so they cut the inner legs on top of the arc.
                guiGraphics.fill(centerX - 6, centerY, centerX - 4, centerY + 6, alphaColor(0xFFFF7A8A, alpha));
                guiGraphics.fill(centerX - 5, centerY - 3, centerX - 2, centerY, alphaColor(0xFFFFD66B, alpha));
                guiGraphics.fill(centerX - 2, centerY - 5, centerX + 3, centerY - 3, alphaColor(0xFF9FF2B5, alpha));
                guiGraphics.fill(centerX + 3, centerY - 3, centerX + 6, centerY, alphaColor(0xFF73D7FF, alpha));
                guiGraphics.fill(centerX + 5, centerY, centerX + 7, centerY + 6, alphaColor(0xFFAA8FFF, alpha));
                guiGraphics.fill(centerX - 3, centerY + 1, centerX - 1, centerY + 6, dark);
                guiGraphics.fill(centerX + 2, centerY + 1, centerX + 4, centerY + 6, dark);
                break;
            case COLOR_GRADING:
                // The three sliders use fixed colors. The white knobs are 4 wide, wider than the
                // two-pixel tracks, and sit at a different height on each track, reaching ±7.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 4, centerY + 6, alphaColor(0xFFFF6B7A, alpha));
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY + 6, alphaColor(0xFF73D7FF, alpha));
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 6, centerY + 6, alphaColor(0xFFFFD66B, alpha));
                guiGraphics.fill(centerX - 7, centerY - 2, centerX - 3, centerY, white);
                guiGraphics.fill(centerX - 2, centerY + 2, centerX + 2, centerY + 4, white);
                guiGraphics.fill(centerX + 3, centerY - 4, centerX + 7, centerY - 2, white);
                break;
            case DEPTH_OF_FIELD:
                // Each corner bracket is made of two overlapping fills that share the 2x2 corner
                // square. The center mark covers columns and rows -1 to +1.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 1, centerY - 4, accent);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 4, centerY - 1, accent);
                guiGraphics.fill(centerX + 1, centerY - 6, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX + 4, centerY - 6, centerX + 6, centerY - 1, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX - 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY + 1, centerX - 4, centerY + 6, accent);
                guiGraphics.fill(centerX + 1, centerY + 4, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX + 4, centerY + 1, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, white);
                break;
            case VIGNETTE:
                // The outer frame spans ±7 and its sides fill the rows between the top and bottom
                // bands. The dark 8x8 center comes before the white mark so the mark stays
                // visible.
                guiGraphics.fill(centerX - 7, centerY - 7, centerX + 7, centerY - 5, accent);
                guiGraphics.fill(centerX - 7, centerY + 5, centerX + 7, centerY + 7, accent);
                guiGraphics.fill(centerX - 7, centerY - 5, centerX - 5, centerY + 5, accent);
                guiGraphics.fill(centerX + 5, centerY - 5, centerX + 7, centerY + 5, accent);
                guiGraphics.fill(centerX - 4, centerY - 4, centerX + 4, centerY + 4, dark);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, white);
                break;
            case MOTION_BLUR:
                // Each streak is 8 wide and starts 2 pixels further right than the one above. The
                // arrowhead pieces on the right are drawn after the streaks.
                guiGraphics.fill(centerX - 7, centerY - 5, centerX + 1, centerY - 3, dark);
                guiGraphics.fill(centerX - 5, centerY - 1, centerX + 3, centerY + 1, accent);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX + 5, centerY + 5, white);
                guiGraphics.fill(centerX + 1, centerY - 6, centerX + 4, centerY - 2, accent);
                guiGraphics.fill(centerX + 3, centerY - 3, centerX + 6, centerY + 1, white);
                guiGraphics.fill(centerX + 5, centerY, centerX + 7, centerY + 4, accent);
                break;
            case CAMERA_NOISE:
                // The squares alternate accent, white and dark in a loose grid and never overlap.
                // The last one reaches +7 on both axes.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 3, centerY - 3, accent);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 6, centerY - 3, dark);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX - 1, centerY + 2, white);
                guiGraphics.fill(centerX + 2, centerY, centerX + 5, centerY + 3, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX - 3, centerY + 7, dark);
                guiGraphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, white);
                guiGraphics.fill(centerX + 4, centerY + 5, centerX + 7, centerY + 7, accent);
                break;
            case LOW_LIGHT_DESATURATION:
                // The layers are dark, white, accent, then a fixed gray. The gray goes last over
                // the right part of the white so the right edge shows gray, not accent.
                guiGraphics.fill(centerX - 5, centerY - 6, centerX + 2, centerY + 6, dark);
                guiGraphics.fill(centerX - 2, centerY - 5, centerX + 5, centerY + 5, white);
                guiGraphics.fill(centerX - 3, centerY - 4, centerX + 2, centerY + 4, accent);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 5, centerY + 3, alphaColor(0xFF8C949E, alpha));
                break;
            case ADAPTIVE_PALETTE:
                // The top-row swatches and the first two of the middle row use fixed colors. Only
                // the last middle swatch (white) and the bottom dots follow the shared shades, and
                // only the bottom-right dot uses the accent.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 2, centerY - 2, alphaColor(0xFFFF6B7A, alpha));
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 3, centerY - 2, alphaColor(0xFF73D7FF, alpha));
                guiGraphics.fill(centerX + 4, centerY - 6, centerX + 7, centerY - 2, alphaColor(0xFFFFD66B, alpha));
                guiGraphics.fill(centerX - 6, centerY - 1, centerX - 2, centerY + 3, alphaColor(0xFF9FF2B5, alpha));
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 3, centerY + 3, alphaColor(0xFFAA8FFF, alpha));
                guiGraphics.fill(centerX + 4, centerY - 1, centerX + 7, centerY + 3, white);
                guiGraphics.fill(centerX - 5, centerY + 5, centerX - 3, centerY + 7, white);
                guiGraphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, dark);
                guiGraphics.fill(centerX + 5, centerY + 5, centerX + 7, centerY + 7, accent);
                break;
            case PERFORMANCE_PRESETS:
                // The bars get taller from left to right: 4, 7 and 11 rows. Each bar has a
                // separately drawn cap above it, and the dark baseline at centerY + 6..+7 runs
                // under all three.
                guiGraphics.fill(centerX - 6, centerY + 2, centerX - 3, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 6, white);
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 7, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY + 6, centerX + 7, centerY + 7, dark);
                guiGraphics.fill(centerX - 5, centerY, centerX - 3, centerY + 2, white);
                guiGraphics.fill(centerX, centerY - 3, centerX + 2, centerY - 1, accent);
                guiGraphics.fill(centerX + 5, centerY - 7, centerX + 7, centerY - 5, white);
                break;
            case COMPATIBILITY_DIAGNOSTICS:
                // The order matters: the second dark fill covers the left part of the white
                // rectangle, leaving white only along its right and bottom edges. The small white
                // and accent squares are drawn last so they stay on top.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 1, centerY + 1, accent);
                guiGraphics.fill(centerX - 4, centerY - 3, centerX + 1, centerY + 3, dark);
                guiGraphics.fill(centerX + 1, centerY - 1, centerX + 6, centerY + 5, white);
                guiGraphics.fill(centerX - 1, centerY - 3, centerX + 4, centerY + 3, dark);
                guiGraphics.fill(centerX - 5, centerY - 4, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 5, centerY + 4, accent);
                break;
            case FPS_DIAGNOSTICS:
                // The dark baseline is drawn first. The graph segments alternate accent and white,
                // and the white spike at column 0 rises to centerY - 6.
                guiGraphics.fill(centerX - 7, centerY + 5, centerX + 7, centerY + 7, dark);
                guiGraphics.fill(centerX - 7, centerY + 1, centerX - 4, centerY + 3, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX - 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 2, centerY + 1, centerX, centerY + 3, white);
                guiGraphics.fill(centerX, centerY - 6, centerX + 2, centerY + 3, white);
                guiGraphics.fill(centerX + 2, centerY, centerX + 4, centerY + 3, accent);
                guiGraphics.fill(centerX + 4, centerY - 3, centerX + 7, centerY - 1, accent);
                break;
            default:
                break;
        }
    }

}
