// Stand-in for Cobblemon's SpawningZoneInput: the corner and size of a spawning zone.
package com.cobblemon.mod.common.api.spawning.spawner;

import com.cobblemon.mod.common.api.spawning.SpawnCause;
import net.minecraft.server.level.ServerLevel;

public record SpawningZoneInput(SpawnCause cause, ServerLevel level, int baseX, int baseY, int baseZ, int length, int height, int width) {}
