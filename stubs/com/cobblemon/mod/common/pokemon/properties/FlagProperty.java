// Stand-in for Cobblemon's FlagProperty: a key that is on or off (uncatchable, unbattleable).
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

public record FlagProperty(String key, boolean isNegated) implements CustomPokemonProperty {
    @Override
    public String asString() { return isNegated ? key + "=false" : key; }

    @Override
    public void apply(Pokemon pokemon) {
        pokemon.getCustomProperties().removeIf(p -> p instanceof FlagProperty f && f.key.equals(key));
        if (!isNegated) pokemon.getCustomProperties().add(this);
    }

    @Override
    public void apply(PokemonEntity entity) {
        apply(entity.getPokemon());
        if (key.equals("unbattleable")) entity.getEntityData().set(PokemonEntity.UNBATTLEABLE, !isNegated);
    }
}
