// Stand-in for Minecraft 1.21.1's WorldData: only the members this mod calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
