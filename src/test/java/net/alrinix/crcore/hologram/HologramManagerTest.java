/*
 * Tests the hologram manager in two ways. The first test checks that the bundled hologram files
 * are written to config, and that each one is kept as a text display entity in the realms world,
 * which is restored after removal. It also checks that each player gets the display text in their
 * own language. The second test checks that the markup parser turns tags into one styled sibling
 * per run of text.
 */
package net.alrinix.crcore.hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import org.junit.jupiter.api.Test;

class HologramManagerTest {
    @Test
    void bundledHologramsAreKeptInTheWorldAndShownInEachPlayersLanguage() throws Exception {
        Launcher host = TestServer.start();
        try (Stream<?> files = Files.list(TestServer.ROOT.resolve("config/crcore/holograms")).filter(f -> f.toString().endsWith(".json"))) {
            // 13 bundled JSON hologram files are written to config.
            assertEquals(13, files.count());
        }
        ServerLevel realms = host.server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        // Each file gives one text display in the realms world.
        assertEquals(13, displays(realms).size());
        // The welcome display is removed, and within 100 ticks the count is back to 13.
        welcome(realms).discard();
        host.tick(100);
        assertEquals(13, displays(realms).size());

        ServerPlayer alice = host.player("Alice");
        ServerPlayer bob = host.player("Bob");
        // Both players are moved near the welcome hologram so they are sent its entity data.
        host.run("Alice> @dim cobblemonrealms:realms_world 67.5 170 -20");
        host.run("Bob> @dim cobblemonrealms:realms_world 67.5 170 -20");
        host.run("Alice> @lang fr_fr");
        // Two ticks give the manager time to send each player their own text.
        host.tick(2);
        // Alice's language is French and Bob's is the default, so each gets different text for the
        // same entity.
        assertEquals("Bienvenue sur Cobblemon Realms !", lastText(alice, welcome(realms)));
        assertEquals("Welcome to Cobblemon Realms!", lastText(bob, welcome(realms)));
    }

    @Test
    void markupSetsColoursAndStyles() {
        Component c = HologramManager.parseMarkup("<#FF0000>Red <bold>B</bold></#FF0000><italic><gold>i</gold></italic> "
                + "<underlined>u</underlined><gradient:#000000:#0000FF>ab</gradient><rainbow>xy</rainbow>");
        // Text with no tag is white (ffffff). The gradient's two letters take the two end colours.
        // The rainbow's two letters take ff5555 and ff55ff. Styles nest: B keeps the red and adds
        // bold, and i keeps italic with gold.
        assertEquals(List.of("Red /ff0000", "B/ff0000b", "i/ffaa00i", " /ffffff", "u/ffffffu", "a/000000", "b/0000ff",
                "x/ff5555", "y/ff55ff"), c.getSiblings().stream().map(HologramManagerTest::describe).toList());
    }

    /**
     * Describes a part as its text, a slash, its colour as six hex digits, then b, i or u for
     * bold, italic or underlined. Every part must carry a colour.
     */
    private static String describe(Component part) {
        Style s = part.getStyle();
        return String.format("%s/%06x%s%s%s", part.getString(), s.color().getValue(), s.bold() ? "b" : "", s.italic() ? "i" : "",
                s.underlined() ? "u" : "");
    }

    private static List<Display.TextDisplay> displays(ServerLevel level) {
        return level.getEntitiesOfClass(Display.TextDisplay.class, null);
    }

    private static Display.TextDisplay welcome(ServerLevel level) {
        // Finds the welcome display by its tag, and fails if there is none.
        return displays(level).stream().filter(d -> d.getTags().contains("crcore_hologram:welcome")).findFirst().orElseThrow();
    }

    /**
     * Scans every packet sent to the player and keeps the entity-data packets for this display's
     * id. It reads the first packed value as a component, and `reduce` keeps the last one, which
     * is the text the player saw most recently.
     */
    private static String lastText(ServerPlayer player, Display.TextDisplay display) {
        return player.connection.sentPackets.stream()
                .filter(p -> p instanceof ClientboundSetEntityDataPacket d && d.id() == display.getId())
                .map(p -> ((Component) ((ClientboundSetEntityDataPacket) p).packedItems().getFirst().value()).getString())
                .reduce((a, b) -> b).orElseThrow();
    }
}
