// Stand-in for Cobblemon's AreaSpawnablePosition: a block a Pokémon could spawn at, with its influences.
package com.cobblemon.mod.common.api.spawning.position;

import com.cobblemon.mod.common.api.spawning.SpawnCause;
import com.cobblemon.mod.common.api.spawning.influence.SpawningInfluence;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record AreaSpawnablePosition(SpawnCause cause, ServerLevel level, BlockPos position, List<SpawningInfluence> influences) {
    public List<SpawningInfluence> getInfluences() { return influences; }
}
