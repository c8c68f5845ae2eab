// Stand-in for Minecraft 1.21.1's LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    MinecraftServer getServer();
    RandomSource getRandom();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
