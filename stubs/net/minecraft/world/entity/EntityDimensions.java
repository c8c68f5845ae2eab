// Stand-in for Minecraft 1.21.1's EntityDimensions: only the members this mod calls.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, false); }
}
