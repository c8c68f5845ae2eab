// Stand-in for Minecraft 1.21.1's Packet: a vanilla packet sent over a connection (kept in memory here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
