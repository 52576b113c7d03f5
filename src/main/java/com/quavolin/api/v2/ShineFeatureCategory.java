/*
 * Categories for grouping features; CUSTOM is the fallback when a descriptor is given null.
 */
package com.quavolin.api.v2;

public enum ShineFeatureCategory {
    CORE,
    LIGHTING,
    WORLD,
    PARTICLES,
    INTERACTION,
    WEATHER,
    CAMERA,
    SOUND,
    CUSTOM
}
