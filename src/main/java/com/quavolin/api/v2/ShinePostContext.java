/*
 * Frame width, height and partial tick, stored as given without validation.
 */
package com.quavolin.api.v2;

public record ShinePostContext(int width, int height, float partialTick) {
}
