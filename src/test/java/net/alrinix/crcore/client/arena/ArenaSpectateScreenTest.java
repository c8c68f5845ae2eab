/*
 * Checks that picking a listed battle on the spectate screen makes the player a spectator. Bob
 * walks from the overworld onto the entry block and starts a trainer battle in his arena. Alice,
 * opped and on the client dist, then opens the spectate screen and clicks Bob's row.
 */
package net.alrinix.crcore.client.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.arena.ArenaManager;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ArenaSpectateScreenTest {
    @Test
    void pickingABattleOnTheScreenStartsWatchingIt() throws Exception {
        // The toggle file is written before start() because start boots only once per JVM, so a
        // later write would not be seen at boot.
        Files.createDirectories(TestServer.ROOT.resolve("config"));
        Files.writeString(TestServer.ROOT.resolve("config/Cobblemon Realms Modpack.txt"), "");
        TestServer.client = true;
        Launcher host = TestServer.start();
        host.run("op Alice");
        ServerPlayer alice = host.player("Alice");
        host.run("Alice> /arena locate");
        String[] w = alice.received.getLast().getString().split(" "); // "... entry: x y z"
        int x = Integer.parseInt(w[w.length - 3]), y = Integer.parseInt(w[w.length - 2]), z = Integer.parseInt(w[w.length - 1]);
        host.run("Bob> @dim minecraft:overworld 0 70 0");
        host.run("/rctmod player set series Bob cobblemonrealms_gym_world_tour");
        host.run("Bob> @move " + (x + 0.5) + " " + (y + 1) + " " + (z + 0.5)); // onto the entry block
        // Five ticks let Bob's arena be placed and twenty let the battle register before the
        // spectate list is opened.
        host.tick(5);
        host.run("/rctmod battle Bob crgwt_kanto_brock start");
        host.tick(20);

        host.run("Alice> /arena spectate");
        host.run("click Bob vs Brock - League Battle");
        assertTrue(ArenaManager.isSpectating(alice));
    }
}
