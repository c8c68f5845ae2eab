// Stand-in for Cobblemon's SpawnDetail: a Pokémon that can spawn from a bucket.
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import com.cobblemon.mod.common.api.spawning.selection.SpawnSelectionData;
import net.minecraft.network.chat.Component;

public record SpawnDetail(Component name, String bucket, PokemonProperties pokemon) {
    public Component getName() { return name; }
    public String getBucket() { return bucket; }

    public SpawnAction<?> choose(AreaSpawnablePosition position, String bucket, SpawnSelectionData selection) {
        return new SpawnAction<>(position, this);
    }
}
