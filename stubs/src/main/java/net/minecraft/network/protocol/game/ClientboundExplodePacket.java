// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundExplodePacket (not served): only the members this mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

/** An explosion: its centre and radius. */
public record ClientboundExplodePacket(Vec3 center, float radius) {
}
