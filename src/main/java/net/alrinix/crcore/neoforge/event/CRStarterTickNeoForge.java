/*
 * After each server tick (Post phase), runs CRStarterFlow.tick for every player online at that
 * moment. The handler is an instance method, so an instance must be registered.
 */
package net.alrinix.crcore.neoforge.event;

import net.alrinix.crcore.starter.CRStarterFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CRStarterTickNeoForge {
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            CRStarterFlow.tick(player);
        }
    }
}
