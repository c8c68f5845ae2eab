// Stand-in for Cobblemon's client-side ServerSettings: the intrinsic Pokémon size range the server allows.
package com.cobblemon.mod.common.client.settings;

public class ServerSettings {
    public static final ServerSettings INSTANCE = new ServerSettings();
    public float pokemonIntrinsicSizeMin = 0.5F;
    public float pokemonIntrinsicSizeMax = 1.5F;

    public float getPokemonIntrinsicSizeMin() { return pokemonIntrinsicSizeMin; }
    public float getPokemonIntrinsicSizeMax() { return pokemonIntrinsicSizeMax; }
}
