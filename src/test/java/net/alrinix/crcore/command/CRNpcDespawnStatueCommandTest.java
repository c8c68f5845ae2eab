/*
 * Checks that /crnpcdespawn removes the CRCore NPC Alice looks at, both the entity and its
 * persisted entry, and that a second run with no NPC in sight says so.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CRNpcDespawnStatueCommandTest {
    @Test
    void despawnsTheNpcLookedAtAndForgetsIt() throws Exception {
        Launcher host = TestServer.start();
        host.run("op Alice");
        ServerPlayer alice = host.player("Alice");
        host.run("/crnpcspawn spawn delia_mom 0.5 64 3.5");
        host.run("Alice> /crnpcdespawn");
        assertEquals("[CRCore] NPC despawned.", alice.received.getLast().getString());
        assertTrue(host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).isEmpty());
        // The entry count drops to zero, so nothing is left of this NPC in CRNpcWorldState.
        assertEquals(0, CRNpcWorldState.entryCount());

        // With the NPC gone, the same command finds nothing in sight.
        host.run("Alice> /crnpcdespawn");
        assertEquals("[CRCore] No CRCore NPC in sight.", alice.received.getLast().getString());
    }
}
