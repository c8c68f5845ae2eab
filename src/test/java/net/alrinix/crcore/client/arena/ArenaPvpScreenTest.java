/*
 * Boots the client dist so /arena_pvp opens the real PvP screen. Clicking the rock row, matched by
 * its text with a trailing wildcard, must move Alice into the rock arena dimension.
 * TestServer.client has to be set before the first start in the JVM.
 */
package net.alrinix.crcore.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.alrinix.crcore.arena.ArenaType;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ArenaPvpScreenTest {
    @Test
    void pickingAnUnlockedArenaOnTheScreenJoinsIt() throws Exception {
        TestServer.client = true;
        Launcher host = TestServer.start();
        ServerPlayer alice = host.player("Alice");
        host.run("/rctmod player set series Alice cobblemonrealms_gym_world_tour"); // Rock, the first gym, is unlocked
        host.run("Alice> /arena_pvp");
        host.run("click Rock - Open *");
        assertEquals(ArenaDimensionManager.dimensionKey(ArenaType.ROCK), alice.level().dimension());
    }
}
