// Stand-in for Cobblemon's SpawnAction: spawning a chosen detail at a position.
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.core.BlockPos;

public record SpawnAction<T>(AreaSpawnablePosition position, SpawnDetail detail) {
    public PokemonEntity complete() {
        PokemonEntity entity = detail.pokemon().createEntity(position.level());
        BlockPos p = position.position();
        entity.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0.0F, 0.0F);
        position.level().addFreshEntity(entity);
        return entity;
    }
}
