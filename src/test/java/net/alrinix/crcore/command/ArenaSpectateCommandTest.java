/*
 * Tests the spectate screen and commands against a trainer battle in Alice's ROCK arena. The
 * @BeforeAll setup puts Alice in her arena and starts the battle once, and both tests share that
 * state through the static field. A second player opens the screen, refreshes, joins and leaves
 * through both the command and the payload paths, while Alice, who is inside an arena, is refused.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.arena.ArenaTestWorld.arena;
import static net.alrinix.crcore.arena.ArenaTestWorld.challenger;
import static net.alrinix.crcore.arena.ArenaTestWorld.enter;
import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.instance;
import static net.alrinix.crcore.arena.ArenaTestWorld.last;
import static net.alrinix.crcore.arena.ArenaTestWorld.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.alrinix.crcore.arena.ArenaTestWorld;
import net.alrinix.crcore.arena.ArenaType;
import net.alrinix.crcore.network.CRCorePayloads.ArenaSpectateAction;
import net.alrinix.crcore.network.CRCorePayloads.ArenaSpectateActionC2S;
import net.alrinix.crcore.network.CRCorePayloads.ArenaSpectateOpenS2C;
import net.alrinix.crcore.network.CRCorePayloads.ArenaSpectateStateS2C;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArenaSpectateCommandTest {
    static ServerPlayer alice;

    @BeforeAll
    static void battle() throws Exception {
        ArenaTestWorld.ready();
        alice = enter("Alice");
        host.run("/rctmod battle Alice crgwt_kanto_brock start");
        // Twenty ticks pass so that the battle is running before any test lists it.
        host.tick(20);
    }

    @Test
    void spectateScreenListsTheBattleJoinsAndLeaves() {
        ServerPlayer bob = challenger("Bob");
        String room = instance(alice).instanceId();
        // The spectator spot is the slot anchor shifted by 0.5, 5 and 28.5, so an anchor at 0 100
        // 0 gives 0.5 105 28.5.
        Vec3 stand = Vec3.atLowerCornerOf(ArenaDimensionManager.anchorForSlot(instance(alice).regionIndex())).add(0.5, 5, 28.5);
        host.run("Bob> /arena spectate");
        // As with the PvP screen, the open payload is second to last, with one more payload sent
        // after it.
        assertInstanceOf(ArenaSpectateOpenS2C.class, bob.receivedPayloads.get(bob.receivedPayloads.size() - 2));
        send(bob, new ArenaSpectateActionC2S(ArenaSpectateAction.REFRESH, ""));
        var entry = ((ArenaSpectateStateS2C) bob.receivedPayloads.getLast()).entries().getFirst();
        assertEquals(room, entry.instanceId());
        assertEquals("Alice", entry.challengerName());

        // Here JOIN takes the room's instance id, not an arena type.
        send(bob, new ArenaSpectateActionC2S(ArenaSpectateAction.JOIN, room));
        assertEquals(arena(ArenaType.ROCK), bob.serverLevel());
        assertEquals(stand, bob.position());
        // Joining as a spectator switches Bob to adventure mode.
        assertEquals(GameType.ADVENTURE, bob.gameMode.getGameModeForPlayer());
        host.run("Bob> /arena spectate leave");
        assertEquals("You stopped watching the battle.", last("Bob"));
        // Leaving puts Bob at 0.5 70 0.5 in the overworld.
        assertEquals(new Vec3(0.5, 70, 0.5), bob.position());

        // The underscore alias opens the same screen, and a second join lands on the same spot.
        host.run("Bob> /arena_spectate");
        send(bob, new ArenaSpectateActionC2S(ArenaSpectateAction.JOIN, room));
        assertEquals(stand, bob.position());
        // The LEAVE payload ends spectating just as the leave subcommand does.
        send(bob, new ArenaSpectateActionC2S(ArenaSpectateAction.LEAVE, ""));
        assertEquals(Level.OVERWORLD, bob.level().dimension());
        // Leaving again while not watching only gets a refusal.
        host.run("Bob> /arena_spectate leave");
        assertEquals("You are not watching a battle.", last("Bob"));

        int payloads = bob.receivedPayloads.size();
        host.run("Admin> /arena spectate Bob");
        host.run("Admin> /arena_spectate Bob");
        // Each admin run for Bob sends him two payloads, so the two commands add four.
        assertEquals(payloads + 4, bob.receivedPayloads.size());
    }

    @Test
    void spectatingIsRefusedFromInsideAnArena() {
        host.run("Alice> /arena spectate");
        send(alice, new ArenaSpectateActionC2S(ArenaSpectateAction.JOIN, instance(alice).instanceId()));
        assertEquals("You can't watch a battle while you are in an arena.", last("Alice"));
        // The refused join leaves Alice where she stood in her arena.
        assertEquals(new Vec3(-14.5, 100, 0.5), alice.position());
    }
}
