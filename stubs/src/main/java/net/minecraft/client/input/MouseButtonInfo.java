// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo (not served): only the members this mod uses.
package net.minecraft.client.input;

/** Which mouse button (0 left, 1 right, 2 middle) and the modifier bits held (1 shift, 2 control, 4 alt). */
public record MouseButtonInfo(int button, int modifiers) {
}
