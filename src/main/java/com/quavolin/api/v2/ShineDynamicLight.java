/*
 * Light placed at a world position; a null light becomes white with zero radius and intensity.
 */
package com.quavolin.api.v2;

public record ShineDynamicLight(double x, double y, double z, ShineColoredLight light) {
    public ShineDynamicLight {
        light = light == null ? new ShineColoredLight(0xFF_FF_FF, 0.0f, 0.0f) : light;
    }
}
