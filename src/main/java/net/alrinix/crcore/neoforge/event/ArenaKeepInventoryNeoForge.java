/*
 * Keeps a player's items and experience when they die in a dimension that
 * ArenaDimensionManager.isArenaDimension accepts for the player's server level. Deaths of entities
 * other than a ServerPlayer, and deaths outside an arena dimension, are left untouched.
 */
package net.alrinix.crcore.neoforge.event;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

public final class ArenaKeepInventoryNeoForge {
    private ArenaKeepInventoryNeoForge() {
    }

    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ArenaDimensionManager.isArenaDimension(player.serverLevel())) {
            // Each dropped stack goes back into the inventory before the event is cancelled, so
            // the cancelled drops are not lost.
            event.getDrops().forEach(drop -> player.getInventory().placeItemBackInInventory(drop.getItem()));
            event.setCanceled(true);
        }
    }

    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ArenaDimensionManager.isArenaDimension(player.serverLevel())) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }
}
