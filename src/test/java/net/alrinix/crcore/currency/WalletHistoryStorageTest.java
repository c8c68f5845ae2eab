/*
 * Tests the per-player wallet history store. New entries are kept in memory first, newest first,
 * capped at twenty, and written to a per-UUID JSON file under the world folder. The file is
 * written by a tick-driven flush and again when the server stops, and it is read back after a
 * restart.
 */
package net.alrinix.crcore.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WalletHistoryStorageTest {
    @Test
    void historyKeepsTheNewestTwentyAndIsFlushedByTheTickAndAtStop() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Ivy");
        Path file = TestServer.ROOT.resolve("world/CRCOREWALLET/" + p.getUUID() + ".json");
        // 25 transfers are added, five more than the cap, each stored as title and value joined by
        // a newline.
        for (int i = 1; i <= 25; i++) WalletHistoryStorage.addTransfer(p, "T" + i, "v");
        // Adding entries alone does not write the file.
        assertFalse(Files.exists(file));

        // 600 ticks are enough for the periodic flush to write the file.
        host.tick(600);
        var data = new Gson().fromJson(Files.readString(file), WalletHistoryStorage.Data.class);
        assertEquals(20, data.transfers.size());
        assertEquals("T25\nv", data.transfers.getFirst());
        // The newest is T25 and the oldest kept is T6, so T1 to T5 were dropped to hold twenty.
        assertEquals("T6\nv", data.transfers.getLast());

        // This payment is added after the last flush, so only the stop during restart can write
        // it.
        WalletHistoryStorage.addPayment(p, "P1", "a", null);
        host = TestServer.restart();
        // In the JSON text the newline is escaped, so the raw file contains a backslash and an n.
        assertTrue(Files.readString(file).contains("P1\\na"));
        assertEquals("T25\nv", WalletHistoryStorage.read(host.player("Ivy")).transfers.getFirst());
    }
}
