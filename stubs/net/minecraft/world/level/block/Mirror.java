// Stand-in for Minecraft 1.21.1's Mirror: only the members this mod calls.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
