/*
 * Tests the client-side wallet history, a JSON file under the game directory keyed by world. The
 * file holds a currentKey and, per key, payment and transfer lists stored newest first. One case
 * loads 25 saved transfers and expects only the newest 20. The other case pushes a transfer in one
 * singleplayer world and checks it is absent from a second.
 */
package net.alrinix.crcore.client.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import net.alrinix.crcore.TestServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class) // the history file is read once per JVM: the saved-file case goes first
class WalletClientStateTest {
    @Test
    void aSavedHistoryLongerThanTheLimitKeepsItsNewestLines() throws Exception {
        List<String> newestFirst = new ArrayList<>();
        // The list runs from "tx 25" down to "tx 1", so trimming to 20 keeps tx 25 through tx 6
        // and drops the five oldest.
        for (int i = 25; i >= 1; i--) newestFirst.add("tx " + i);
        Path file = TestServer.ROOT.resolve("config/crcore/wallet_history_by_world.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Gson().toJson(Map.of("currentKey", "menu",
                "histories", Map.of("menu", Map.of("payments", List.of(), "transfers", newestFirst)))));
        // gameDirectory must point at the temp root before the first read, as the history file is
        // found under it.
        Minecraft.getInstance().gameDirectory = TestServer.ROOT.toFile();

        List<String> kept = WalletClientState.getRecentTransfers();
        assertEquals(20, kept.size());
        assertEquals("tx 25", kept.getFirst());
    }

    @Test
    void twoSingleplayerWorldsKeepTheirOwnHistory() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        mc.gameDirectory = TestServer.ROOT.toFile();
        Path saves = TestServer.ROOT.resolve("saves");
        // The two folder names differ only in case and in a space against an underscore, so the
        // test shows they get separate histories.
        IntegratedServer first = new IntegratedServer(saves.resolve("My World"));
        IntegratedServer second = new IntegratedServer(saves.resolve("my_world"));
        Files.writeString(saves.resolve("My World/level.dat"), "");
        Files.writeString(saves.resolve("my_world/level.dat"), "");

        mc.singleplayerServer = first;
        WalletClientState.pushTransferTx("Withdraw - in My World");
        // Swapping singleplayerServer alone changes which history is read; the transfer pushed in
        // the first world must not show in the second.
        mc.singleplayerServer = second;
        assertEquals(List.of(), WalletClientState.getRecentTransfers());
        mc.singleplayerServer = first;
        assertEquals(List.of("Withdraw - in My World"), WalletClientState.getRecentTransfers());
    }
}
