// Stand-in for Minecraft 1.21.1's BlockEntityType: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
