// Stand-in for the RCT API's BattleState: a running battle and the trainers on each side.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import java.util.List;

public record BattleState(PokemonBattle battle, List<Trainer> participants1, List<Trainer> participants2) {
    public PokemonBattle getBattle() { return battle; }
    public List<Trainer> getParticipants1() { return participants1; }
    public List<Trainer> getParticipants2() { return participants2; }
}
