// Stand-in for Cobblemon's PokemonBattle: a battle's id and whether players fight each other.
package com.cobblemon.mod.common.api.battles.model;

import java.util.UUID;

public record PokemonBattle(UUID battleId, boolean isPvP) {
    public UUID getBattleId() { return battleId; }
}
