// Stand-in for Cobblemon's FormData: only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.world.entity.EntityDimensions;

public record FormData(String name, float baseScale, EntityDimensions hitbox) {
    public float getBaseScale() { return baseScale; }
    public EntityDimensions getHitbox() { return hitbox; }
}
