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
import org.junit.jupiter.api.Test;

class WalletClientStateTest {
    @Test
    void aSavedHistoryLongerThanTheLimitKeepsItsNewestLines() throws Exception {
        List<String> newestFirst = new ArrayList<>();
        for (int i = 25; i >= 1; i--) newestFirst.add("tx " + i);
        Path file = TestServer.ROOT.resolve("config/crcore/wallet_history_by_world.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Gson().toJson(Map.of("currentKey", "menu",
                "histories", Map.of("menu", Map.of("payments", List.of(), "transfers", newestFirst)))));
        Minecraft.getInstance().gameDirectory = TestServer.ROOT.toFile();

        List<String> kept = WalletClientState.getRecentTransfers();
        assertEquals(20, kept.size());
        assertEquals("tx 25", kept.getFirst());
    }
}
