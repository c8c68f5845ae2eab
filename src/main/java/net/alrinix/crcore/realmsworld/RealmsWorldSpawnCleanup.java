/*
 * Removes the block directly under the realms default spawn, but only when it is a grass block;
 * any other block there is left untouched.
 */
package net.alrinix.crcore.realmsworld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class RealmsWorldSpawnCleanup {
    private RealmsWorldSpawnCleanup() {
    }

    public static void removeLegacySpawnPlatform(ServerLevel realms) {
        BlockPos belowSpawn = RealmsWorldManager.DEFAULT_SPAWN.below();
        if (realms.getBlockState(belowSpawn).is(Blocks.GRASS_BLOCK)) {
            realms.removeBlock(belowSpawn, false);
        }
    }
}
