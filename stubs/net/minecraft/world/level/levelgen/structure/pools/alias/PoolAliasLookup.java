// Stand-in for Minecraft 1.21.1's PoolAliasLookup: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools.alias;

public interface PoolAliasLookup {
    PoolAliasLookup EMPTY = new PoolAliasLookup() {};
}
