// Stand-in for Minecraft's net.minecraft.client.resources.metadata.animation.FrameSize (not served): only the members this mod uses.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
