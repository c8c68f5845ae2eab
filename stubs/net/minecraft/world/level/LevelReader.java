// Stand-in for Minecraft 1.21.1's LevelReader: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();
    boolean hasChunkAt(BlockPos pos);

    /**
     * The heightmap type is ignored; any non-air block counts.
     */
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        int y = getMaxBuildHeight() - 1;
        while (y >= getMinBuildHeight() && getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) y--;
        return new BlockPos(pos.getX(), y + 1, pos.getZ());
    }
}
