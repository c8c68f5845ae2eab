/*
 * Ties a spectating player to an arena instance id, with the dimension and position stored as
 * their origin.
 */
package net.alrinix.crcore.arena;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ArenaSpectatorBinding(
        UUID playerId,
        String instanceId,
        ResourceKey<Level> originDimension,
        BlockPos originPos
) {
}
