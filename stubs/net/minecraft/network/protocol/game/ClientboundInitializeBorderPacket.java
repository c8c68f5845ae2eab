// Stand-in for Minecraft 1.21.1's ClientboundInitializeBorderPacket: sends a level's world border to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

public record ClientboundInitializeBorderPacket(WorldBorder border) implements Packet<Object> {
}
