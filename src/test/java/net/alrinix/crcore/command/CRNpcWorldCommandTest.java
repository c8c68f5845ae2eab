/*
 * Checks that /crnpcworld refresh kills the stored NPC and spawns a fresh one in its place: the
 * reply counts one killed and one respawned, the overworld again holds a single NPC, it has a new
 * UUID and it carries the crcore.pid tag of the stored entry.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CRNpcWorldCommandTest {
    @Test
    void refreshReplacesEveryStoredNpc() throws Exception {
        Launcher host = TestServer.start();
        host.run("op Alice");
        ServerPlayer alice = host.player("Alice");
        host.run("/crnpcspawn spawn professor_oak 0.5 64 3.5");
        NPCEntity before = host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).getFirst();

        host.run("Alice> /crnpcworld refresh");
        assertEquals("[CRCore] NPC refresh done. killed=1 respawned=1 deferred=0", alice.received.getLast().getString());
        List<NPCEntity> after = host.server.overworld().getEntitiesOfClass(NPCEntity.class, null);
        assertEquals(1, after.size());
        // A different UUID shows that a new entity replaced the old one.
        assertNotEquals(before.getUUID(), after.getFirst().getUUID());
        assertTrue(after.getFirst().getTags().contains("crcore.pid." + CRNpcWorldState.snapshotEntries().getFirst().pid));
    }
}
