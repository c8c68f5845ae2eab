// Stand-in for Minecraft 1.21.1's FluidState: no fluid blocks exist here, so every block carries the empty fluid.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
