// Stand-in for Cobblemon's SpawnablePositionCalculator: decides whether a block is a spawnable position.
package com.cobblemon.mod.common.api.spawning.position.calculators;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface SpawnablePositionCalculator {
    Companion Companion = new Companion();

    boolean fits(ServerLevel level, BlockPos pos);

    final class Companion {
        // Grounded: air at the position and above it, something solid below.
        public List<SpawnablePositionCalculator> getPrioritizedAreaCalculators() {
            return List.of((level, pos) -> level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir() && !level.getBlockState(pos.below()).isAir());
        }
    }
}
