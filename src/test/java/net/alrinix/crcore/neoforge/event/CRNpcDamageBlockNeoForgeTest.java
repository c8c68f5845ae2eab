/*
 * Tests that incoming damage events aimed at NPCs spawned by the mod's spawn command are
 * cancelled, while the same damage to a player goes through.
 */
package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;

class CRNpcDamageBlockNeoForgeTest {
    @Test
    void damageToCrcoreNpcsIsCancelled() throws Exception {
        Launcher host = TestServer.start();
        host.run("/crnpcspawn spawn delia_mom 3.5 64 0.5");
        // The NPC just spawned is taken as the first NPC entity in the overworld.
        NPCEntity npc = host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).getFirst();
        DamageSource hit = new DamageSource("player", host.player("Alice"), host.player("Alice"));
        // The same player damage source is used for both events, so only the target differs.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(npc, hit, 5F)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(host.player("Bob"), hit, 5F)).isCanceled());
    }
}
