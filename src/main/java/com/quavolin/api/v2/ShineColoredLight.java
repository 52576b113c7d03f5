/*
 * Light color, radius and intensity, clamped on construction to usable values.
 */
package com.quavolin.api.v2;

public record ShineColoredLight(int color, float radius, float intensity) {
    public ShineColoredLight {
        // Keeps only the low 24 bits; for example 0x80FF0000 becomes 0xFF0000.
        color &= 0xFF_FF_FF;
        radius = Float.isFinite(radius) ? Math.max(0.0f, radius) : 0.0f;
        intensity = Float.isFinite(intensity) ? Math.max(0.0f, intensity) : 0.0f;
    }
}
