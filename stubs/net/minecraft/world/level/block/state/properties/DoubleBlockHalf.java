// Stand-in for Minecraft 1.21.1's DoubleBlockHalf: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
