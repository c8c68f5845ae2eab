// Stand-in for Minecraft 1.21.1's PackResources: only the members this mod calls.
package net.minecraft.server.packs;

public interface PackResources {}
