/*
 * Cancels all incoming damage to server players that RealmsWorldAccess marks as restricted, unless
 * they can bypass restrictions. Other entities and bypassing players take damage as usual.
 */
package net.alrinix.crcore.neoforge.event;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class RealmsWorldSafeZoneNeoForge {
    private RealmsWorldSafeZoneNeoForge() {
    }

    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && RealmsWorldAccess.isRestricted(player)
                && !RealmsWorldAccess.canBypassRestrictions(player)) {
            event.setCanceled(true);
        }
    }
}
