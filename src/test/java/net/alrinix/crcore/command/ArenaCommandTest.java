/*
 * Checks the /arena admin output against the shared arena test world. locate must print the
 * overworld entry and have entry blocks there. debug must list the one occupied instance. admin
 * regenerate must refuse a known type and reject an unknown one.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.arena.ArenaTestWorld.challenger;
import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.joinPvp;
import static net.alrinix.crcore.arena.ArenaTestWorld.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.alrinix.crcore.arena.ArenaTestWorld;
import net.alrinix.crcore.arena.block.ArenaEntryBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArenaCommandTest {
    @BeforeAll
    static void ready() throws Exception {
        ArenaTestWorld.ready();
    }

    @Test
    void locatePlacesTheOverworldArenaAndPrintsItsEntry() {
        host.run("Admin> /arena locate");
        // The message splits into five leading words ending with the X of 67, then Y at index 5
        // and Z at index 6.
        String[] printed = last("Admin").split(" ");
        assertEquals("[CRCore] Overworld arena entry: 67", String.join(" ", List.of(printed).subList(0, 5)));
        assertEquals("-19", printed[6]);
        // With X 67 and Z -19, the entry is a row of five entry blocks from X 65 to 69.
        for (int x = 65; x <= 69; x++) {
            BlockPos pos = new BlockPos(x, Integer.parseInt(printed[5]), -19);
            assertTrue(host.server.overworld().getBlockState(pos).getBlock() instanceof ArenaEntryBlock);
        }
    }

    @Test
    void debugListsTheOccupiedArenas() {
        // Eve joins the rock arena through the PvP payload, giving one instance, waiting for
        // players, for debug to report.
        challenger("Eve");
        joinPvp("Eve");
        var admin = host.player("Admin");
        // Only messages after this count are compared, since Admin has output from earlier tests.
        int before = admin.received.size();
        host.run("Admin> /arena debug");
        assertEquals(List.of("[CRCore][Arena] Debug report", "Active instances: 1",
                        "#0 | type=Rock | mode=PVP | room=1 | state=Waiting for players | players=[Eve] | spectators=[-]"),
                admin.received.subList(before, admin.received.size()).stream().map(Component::getString).toList());
    }

    @Test
    void adminRegenerateAnswersThatItIsDisabled() {
        // Regenerating a whole type is refused even for a known type, while "lava" fails the type
        // lookup instead.
        host.run("Admin> /arena admin regenerate rock");
        assertEquals("Regenerating every ROCK arena at once is disabled. Use /crcore arena rebuild <player> instead.", last("Admin"));
        host.run("Admin> /arena admin regenerate lava");
        assertEquals("[CRCore] Unknown arena type: lava", last("Admin"));
    }
}
