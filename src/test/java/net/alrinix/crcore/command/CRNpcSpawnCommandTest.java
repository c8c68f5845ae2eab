/*
 * Checks that /crnpcspawn list names the known definitions, that spawning one creates a named,
 * tagged NPC and records it by definition id in CRNpcWorldState, and that an unknown id is refused
 * without adding a record.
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

class CRNpcSpawnCommandTest {
    @Test
    void listsTheDefinitionsAndSpawnsARecordedNpc() throws Exception {
        Launcher host = TestServer.start();
        host.run("op Alice");
        ServerPlayer alice = host.player("Alice");
        host.run("Alice> /crnpcspawn list");
        String list = alice.received.getLast().getString();
        // The full list text is passed as the failure message, so a missing id shows what was
        // listed instead.
        assertTrue(list.contains("delia_mom") && list.contains("professor_oak") && list.contains("team_rocket_meowth"), list);

        host.run("Alice> /crnpcspawn spawn professor_oak 0.5 64 3.5");
        NPCEntity oak = host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).getFirst();
        assertEquals("Professor Oak", oak.getName().getString());
        assertTrue(oak.getTags().contains("crcore_oak"));
        // The entity uses the NPC class cobblemonrealms:professor_oak_en, while the record keeps
        // the short definition id.
        assertEquals("cobblemonrealms:professor_oak_en", oak.getNpc().id().toString());
        assertEquals("professor_oak", CRNpcWorldState.snapshotEntries().getFirst().definitionId);

        host.run("Alice> /crnpcspawn spawn nobody");
        assertEquals("[CRCore] Unknown NPC id: nobody", alice.received.getLast().getString());
        // The count stays at the one Oak record.
        assertEquals(1, CRNpcWorldState.entryCount());
    }
}
