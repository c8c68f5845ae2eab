// Stand-in for Cobblemon's UncatchableProperty: builds the "uncatchable" flag.
package com.cobblemon.mod.common.pokemon.properties;

public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();

    public FlagProperty uncatchable() { return new FlagProperty("uncatchable", false); }
}
