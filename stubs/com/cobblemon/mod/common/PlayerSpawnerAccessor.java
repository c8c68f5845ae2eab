// Stand-in for Cobblemon's PlayerSpawnerAccessor: a player that owns a PlayerSpawner.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner;

public interface PlayerSpawnerAccessor {
    PlayerSpawner getPlayerSpawner();
}
