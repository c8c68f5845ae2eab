/*
 * Arena region data: bounds() is the origin block grown by radius on every side.
 */
package net.alrinix.crcore.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public record ArenaRegion(int index, BlockPos origin, int spacing, int radius) {
    public AABB bounds() {
        return new AABB(origin).inflate(radius);
    }
}
