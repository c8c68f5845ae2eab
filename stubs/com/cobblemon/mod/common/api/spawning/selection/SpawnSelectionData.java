// Stand-in for Cobblemon's SpawnSelectionData: extra data for choosing a spawn (none here).
package com.cobblemon.mod.common.api.spawning.selection;

public class SpawnSelectionData {
    public static final Companion Companion = new Companion();
    private static final SpawnSelectionData EMPTY = new SpawnSelectionData();

    public static final class Companion {
        public SpawnSelectionData getEMPTY() { return EMPTY; }
    }
}
