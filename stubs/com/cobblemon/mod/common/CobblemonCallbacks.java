// Stand-in for Cobblemon's CobblemonCallbacks: only the class, which a mixin of this mod targets.
package com.cobblemon.mod.common;

public final class CobblemonCallbacks {
    private CobblemonCallbacks() {}
}
