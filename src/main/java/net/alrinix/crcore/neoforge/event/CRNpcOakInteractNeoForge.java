package net.alrinix.crcore.neoforge.event;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.alrinix.crcore.starter.CRStarterFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class CRNpcOakInteractNeoForge {
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        if (!(event.getTarget() instanceof NPCEntity npc)) {
            return;
        }
        if (!npc.getTags().contains("crcore_oak")) {
            return;
        }
        CRStarterFlow.onInteractOak(sp);
        event.setCanceled(true);
    }
}
