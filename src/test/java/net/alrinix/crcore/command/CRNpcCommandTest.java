/*
 * Tests the /crnpc settings commands on an NPC spawned in front of Alice: roam with a radius above
 * the server maximum, and hiding the name tag. Each test checks both the entity, through its tags
 * or name tag flag, and the persisted CRNpcWorldState entry, which is found through the entity's
 * crcore.pid tag.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

// Alice stands at 0.5 64 0.5 looking south, at the NPC the commands act on.
class CRNpcCommandTest {
    @Test
    void roamRadiusIsCappedByTheServerMaximum() throws Exception {
        NPCEntity npc = lookedAtNpc();
        ServerPlayer alice = TestServer.host.player("Alice");
        // A radius of 50 is asked for, and the reply shows it capped to 10.
        TestServer.host.run("Alice> /crnpc roam true 50");
        assertEquals("[CRCore] NPC roam set to true (radius=10)", alice.received.getLast().getString());
        // Roam state is stored on the entity as two tags, one for the flag and one holding the
        // radius.
        assertTrue(npc.getTags().contains("crcore_roam") && npc.getTags().contains("crcore_roam_r=10"));
        CRNpcWorldState.Entry entry = entry(npc);
        assertTrue(entry.roamEnabled);
        assertEquals(10, entry.roamRadius);
    }

    @Test
    void nametagHidesTheNameOfTheNpcLookedAt() throws Exception {
        NPCEntity npc = lookedAtNpc();
        TestServer.host.run("Alice> /crnpc nametag false");
        assertTrue(npc.getHideNameTag());
        assertFalse(entry(npc).nametagVisible);
    }

    private static CRNpcWorldState.Entry entry(NPCEntity npc) {
        // Picks the entry whose pid matches the entity's crcore.pid.<pid> tag, and orElseThrow
        // fails the test if none does.
        return CRNpcWorldState.snapshotEntries().stream().filter(e -> npc.getTags().contains("crcore.pid." + e.pid)).findFirst().orElseThrow();
    }

    private static NPCEntity lookedAtNpc() throws Exception {
        Launcher host = TestServer.start();
        host.run("op Alice");
        host.run("Alice> @move 0.5 64 0.5");
        // Every NPC already in the overworld is discarded first, so getFirst below returns the one
        // just spawned.
        host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).forEach(NPCEntity::discard);
        // A z of 3.5 is three blocks south of Alice at 0.5.
        host.run("/crnpcspawn spawn delia_mom 0.5 64 3.5");
        return host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).getFirst();
    }
}
