// Stand-in for Cobblemon's CobblemonConfig: only the spawning zone size this mod reads.
package com.cobblemon.mod.common.config;

public class CobblemonConfig {
    public int spawningZoneDiameter = 8;
    public int spawningZoneHeight = 8;

    public int getSpawningZoneDiameter() { return spawningZoneDiameter; }
    public int getSpawningZoneHeight() { return spawningZoneHeight; }
}
