/*
 * On each server-side interaction with a Cobblemon NPC, applies CRNpcFix with the player's
 * language state. If the NPC also carries the crcore_oak tag, it starts CRStarterFlow for that
 * player and cancels the event so the NPC's own interaction does not run.
 */
package net.alrinix.crcore.neoforge.event;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.alrinix.crcore.lang.PlayerLangState;
import net.alrinix.crcore.npc.CRNpcFix;
import net.alrinix.crcore.starter.CRStarterFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class CRNpcInteractFixNeoForge {
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        if (!(event.getTarget() instanceof NPCEntity npc)) {
            return;
        }
        // The fix runs for every NPC before the tag check, not only for tagged ones.
        CRNpcFix.applyForPlayer(npc, PlayerLangState.get(sp));
        if (!npc.getTags().contains("crcore_oak")) {
            return;
        }
        CRStarterFlow.onInteractOak(sp);
        event.setCanceled(true);
    }
}
