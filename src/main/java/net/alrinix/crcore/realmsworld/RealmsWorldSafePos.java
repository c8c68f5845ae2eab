/*
 * Turns an x/z coordinate into a standing position on the overworld surface. It loads the chunk if
 * needed, takes the WORLD_SURFACE heightmap top at the floored column, clamps it into the build
 * range and centres the result on the block.
 */
package net.alrinix.crcore.realmsworld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class RealmsWorldSafePos {
    private RealmsWorldSafePos() {
    }

    public static Vec3 findSafeOverworldPos(ServerLevel overworld, double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        BlockPos chunkProbe = new BlockPos(bx, overworld.getMinBuildHeight() + 1, bz);
        if (!overworld.isLoaded(chunkProbe)) {
            overworld.getChunk(bx >> 4, bz >> 4);
        }

        BlockPos probe = new BlockPos(bx, overworld.getMinBuildHeight() + 1, bz);
        // WORLD_SURFACE counts every non-air block, leaves and fluids included, so the result can
        // be on a tree or on water.
        BlockPos top = overworld.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, probe);
        int topY = Mth.clamp(top.getY(), overworld.getMinBuildHeight() + 1, overworld.getMaxBuildHeight() - 1);
        return center(new BlockPos(bx, topY, bz));
    }

    private static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }
}
