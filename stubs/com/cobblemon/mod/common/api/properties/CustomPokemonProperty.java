// Stand-in for Cobblemon's CustomPokemonProperty: a property a PokemonProperties string can carry.
package com.cobblemon.mod.common.api.properties;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

public interface CustomPokemonProperty {
    String asString();

    void apply(Pokemon pokemon);

    void apply(PokemonEntity entity);
}
