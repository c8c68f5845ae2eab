package net.alrinix.crcore.arena;

import net.minecraft.core.BlockPos;

public final class ArenaRegionAllocator {
    private static final int REGION_SPACING = 256;
    private static final int REGION_RADIUS = 96;
    private static final BlockPos BASE_ORIGIN = new BlockPos(0, 100, 0);

    private ArenaRegionAllocator() {
    }

    public static ArenaRegion forIndex(int index) {
        int gridSize = Math.max(1, (int) Math.ceil(Math.sqrt(index + 1.0D)));
        int xIndex = index % gridSize;
        int zIndex = index / gridSize;
        BlockPos origin = BASE_ORIGIN.offset(xIndex * REGION_SPACING, 0, zIndex * REGION_SPACING);
        return new ArenaRegion(index, origin, REGION_SPACING, REGION_RADIUS);
    }
}
