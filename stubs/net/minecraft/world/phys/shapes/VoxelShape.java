// Stand-in for Minecraft 1.21.1's VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB bounds;

    VoxelShape(AABB bounds) { this.bounds = bounds; }

    public boolean isEmpty() { return bounds == null; }
}
