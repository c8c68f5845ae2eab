/*
 * Exercises the /crcore admin commands with Alice as operator: hologram create, list, select,
 * delete and refresh, a config reload that turns holograms off and back on, and the doctor and
 * profile reports. The helpers start the server and op Alice, read her last chat line, and collect
 * text displays from every level. The reload test edits crcore-server.jsonc on disk and writes the
 * original text back before it ends, so the file is unchanged for the other tests.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.hologram.HologramManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import org.junit.jupiter.api.Test;

class CRCoreCommandTest {
    @Test
    void hologramCommandsCreateSelectDeleteAndRefresh() throws Exception {
        ServerPlayer alice = op();
        Launcher host = TestServer.host;
        // The hologram is created where Alice stands, and the list below reports it at 11 64 11.
        host.run("Alice> @move 10.5 64 10.5");
        host.run("Alice> /crcore hologram create sign");
        assertEquals("[CRCore] Hologram 'sign' created and selected.", said(alice));
        Display.TextDisplay sign = host.server.overworld().getEntitiesOfClass(Display.TextDisplay.class, null).getFirst();
        assertEquals("NEW HOLOGRAM", sign.getText().getString());
        host.run("Alice> /crcore hologram list");
        assertTrue(alice.received.stream().anyMatch(m -> m.getString().equals(" - sign @ minecraft:overworld 11 64 11")));
        host.run("Alice> /crcore hologram select welcome");
        // Selection is kept per player and read back through HologramManager.selected.
        assertEquals("welcome", HologramManager.selected(alice));

        host.run("Alice> /crcore hologram delete sign");
        assertEquals("[CRCore] Hologram 'sign' deleted.", said(alice));
        assertTrue(sign.isRemoved());
        // Deleting a hologram also removes its JSON file under config/crcore/holograms.
        assertFalse(Files.exists(TestServer.ROOT.resolve("config/crcore/holograms/sign.json")));
        host.run("Alice> /crcore hologram refresh");
        assertEquals("[CRCore] Holograms refreshed. tracked=13", said(alice));
    }

    @Test
    void reloadWithHologramsDisabledRemovesTheirEntities() throws Exception {
        ServerPlayer alice = op();
        Path config = TestServer.ROOT.resolve("config/crcore/crcore-server.jsonc");
        String text = Files.readString(config);
        // Only the holograms_enabled value is flipped, and the rest of the file stays as read.
        Files.writeString(config, text.replace("\"holograms_enabled\": true", "\"holograms_enabled\": false"));
        TestServer.host.run("Alice> /crcore reload");
        assertEquals("[CRCore] Configuration reloaded.", said(alice));
        // With holograms off, reload removes every text display in every level.
        assertEquals(List.of(), displays());

        Files.writeString(config, text);
        TestServer.host.run("Alice> /crcore reload");
        // Writing back the original text and reloading brings all 13 displays back.
        assertEquals(13, displays().size());
    }

    @Test
    void doctorAndProfileReportOnAPlayer() throws Exception {
        ServerPlayer alice = op();
        TestServer.host.run("Alice> /crcore doctor Alice");
        assertTrue(alice.received.stream().anyMatch(m -> m.getString().equals("[CRCore Doctor] Player diagnostic: Alice")));
        TestServer.host.run("Alice> /crcore profile");
        assertEquals("Wallet: 0 RC | 0 Corrupted RC", said(alice));
    }

    private static ServerPlayer op() throws Exception {
        TestServer.start().run("op Alice");
        return TestServer.host.player("Alice");
    }

    private static String said(ServerPlayer player) {
        return player.received.getLast().getString();
    }

    private static List<Display.TextDisplay> displays() {
        List<Display.TextDisplay> all = new java.util.ArrayList<>();
        for (ServerLevel level : TestServer.host.server.getAllLevels()) all.addAll(level.getEntitiesOfClass(Display.TextDisplay.class, null));
        return all;
    }
}
