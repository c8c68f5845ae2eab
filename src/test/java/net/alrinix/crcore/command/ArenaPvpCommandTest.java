/*
 * Drives the arena PvP flow on the shared arena test world. A player opens the PvP screen by
 * command, then refreshes and joins over client-to-server payloads, and the tests check the
 * payloads, chat, dimension and position that result. ArenaTestWorld is set up once before both
 * tests and keeps its players and rooms between them, so every player that joins is sent /leave
 * before its test ends.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.arena.ArenaTestWorld.arena;
import static net.alrinix.crcore.arena.ArenaTestWorld.challenger;
import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.instance;
import static net.alrinix.crcore.arena.ArenaTestWorld.joinPvp;
import static net.alrinix.crcore.arena.ArenaTestWorld.last;
import static net.alrinix.crcore.arena.ArenaTestWorld.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.alrinix.crcore.arena.ArenaTestWorld;
import net.alrinix.crcore.arena.ArenaType;
import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.network.CRCorePayloads.ArenaPvpAction;
import net.alrinix.crcore.network.CRCorePayloads.ArenaPvpActionC2S;
import net.alrinix.crcore.network.CRCorePayloads.ArenaPvpStateS2C;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArenaPvpCommandTest {
    @BeforeAll
    static void ready() throws Exception {
        ArenaTestWorld.ready();
    }

    @Test
    void pvpScreenOpensRefreshesAndJoinsTheArena() {
        ServerPlayer eve = challenger("Eve");
        host.run("Eve> /arena pvp");
        // The open payload is second to last, so the command sends one more payload after it.
        assertInstanceOf(CRCorePayloads.ArenaPvpOpenS2C.class, eve.receivedPayloads.get(eve.receivedPayloads.size() - 2));
        send(eve, new ArenaPvpActionC2S(ArenaPvpAction.REFRESH, ""));
        var entry = ((ArenaPvpStateS2C) eve.receivedPayloads.getLast()).entries().getFirst();
        assertEquals("ROCK", entry.arenaTypeId());
        assertEquals("New Room", entry.roomLabel());

        // JOIN takes the arena type id as its argument, not a room id.
        send(eve, new ArenaPvpActionC2S(ArenaPvpAction.JOIN, "ROCK"));
        assertEquals("You joined the PvP arena.", last("Eve"));
        assertEquals(arena(ArenaType.ROCK), eve.serverLevel());
        // The first player in a room lands at x -14.5 and the second at 15.5 (see the other test),
        // each 15 blocks from x 0.5.
        assertEquals(new Vec3(-14.5, 100, 0.5), eve.position());
        host.run("Eve> /leave");

        // Run as Admin for Eve, the command pushes a state payload to Eve without her typing
        // anything.
        host.run("Admin> /arena_pvp Eve");
        assertInstanceOf(ArenaPvpStateS2C.class, eve.receivedPayloads.getLast());
        int payloads = eve.receivedPayloads.size();
        // The same command run as Fay adds nothing to Eve's payloads, so the count taken just
        // before stays equal.
        host.run("Fay> /arena_pvp Eve");
        assertEquals(payloads, eve.receivedPayloads.size());
    }

    @Test
    void playersShareTheOpenRoomAndAnEmptiedRoomIsReused() {
        ServerPlayer gus = challenger("Gus");
        ServerPlayer hal = challenger("Hal");
        joinPvp("Gus");
        joinPvp("Hal");
        String room = instance(gus).instanceId();
        assertEquals(room, instance(hal).instanceId());
        assertEquals(new Vec3(15.5, 100, 0.5), hal.position());
        host.run("Gus> /leave");
        host.run("Hal> /leave");
        // Both players have left, so the room is empty, and a new join gets the same instance id
        // back instead of a new room.
        joinPvp("Hal");
        assertEquals(room, instance(hal).instanceId());
        host.run("Hal> /leave");
    }
}
