// Stand-in for Cobblemon's SpawningInfluence: something that changes spawn odds at a position.
package com.cobblemon.mod.common.api.spawning.influence;

public interface SpawningInfluence {}
