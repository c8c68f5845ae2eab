// Stand-in for Minecraft 1.21.1's RandomState (world generation noise; world generation is not rebuilt).
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
