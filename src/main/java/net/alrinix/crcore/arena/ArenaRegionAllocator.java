/*
 * Maps a sequential arena index to a grid cell on a square spiral of 256-block cells, starting
 * from the base origin.
 */
package net.alrinix.crcore.arena;

import net.minecraft.core.BlockPos;

public final class ArenaRegionAllocator {
    private static final int REGION_SPACING = 256;
    private static final int REGION_RADIUS = 96;
    private static final BlockPos BASE_ORIGIN = new BlockPos(0, 100, 0);

    private ArenaRegionAllocator() {
    }

    public static ArenaRegion forIndex(int index) {
        int shell = (int) Math.sqrt(index);
        int offset = index - shell * shell;
        // Shell k covers indexes k² to k²+2k. Its first k+1 go up column x=k and the rest along
        // row z=k. For example, index 5 gives (2,1) and index 7 gives (0,2).
        int xIndex = offset <= shell ? shell : offset - shell - 1;
        int zIndex = offset <= shell ? offset : shell;
        BlockPos origin = BASE_ORIGIN.offset(xIndex * REGION_SPACING, 0, zIndex * REGION_SPACING);
        return new ArenaRegion(index, origin, REGION_SPACING, REGION_RADIUS);
    }
}
