// Stand-in for Cobblemon's ShowdownMoveset: only its Gimmick enum, which this mod reads.
package com.cobblemon.mod.common.battles;

public final class ShowdownMoveset {
    public enum Gimmick { MEGA_EVOLUTION }
}
