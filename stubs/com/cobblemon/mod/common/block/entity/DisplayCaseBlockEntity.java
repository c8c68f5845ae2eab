// Stand-in for Cobblemon's DisplayCaseBlockEntity: only the class, which a mixin of this mod targets.
package com.cobblemon.mod.common.block.entity;

public class DisplayCaseBlockEntity {
}
