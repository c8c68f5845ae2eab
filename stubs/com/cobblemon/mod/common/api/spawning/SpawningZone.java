// Stand-in for Cobblemon's SpawningZone: the area a spawner looks at.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.spawner.SpawningZoneInput;

public record SpawningZone(SpawningZoneInput input) {}
