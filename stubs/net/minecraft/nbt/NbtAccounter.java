// Stand-in for Minecraft 1.21.1's NbtAccounter: the size quota for reading NBT (only the unlimited one is used).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    /**
     * Counts nothing; Minecraft's unlimited quota still limits nesting depth.
     */
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
