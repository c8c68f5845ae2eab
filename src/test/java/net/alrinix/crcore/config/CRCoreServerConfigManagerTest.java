/*
 * Tests that starting the server writes the commented default server config file, and that
 * reloading after an edit picks up the new value.
 */
package net.alrinix.crcore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.alrinix.crcore.TestServer;
import org.junit.jupiter.api.Test;

class CRCoreServerConfigManagerTest {
    @Test
    void writesCommentedDefaultAndReloadsEditedValue() throws Exception {
        TestServer.start();
        Path file = TestServer.ROOT.resolve("config/crcore/crcore-server.jsonc");
        String text = Files.readString(file);
        assertTrue(text.contains("// CRCore server config"));
        // The default value read from the freshly written file is 8.
        assertEquals(8, CRCoreServerConfigManager.server().shop_sell_reset_hours);

        // The replace needs the exact default spacing and text. If the written format differs,
        // nothing is replaced and the check for 3 fails.
        Files.writeString(file, text.replace("\"shop_sell_reset_hours\": 8", "\"shop_sell_reset_hours\": 3"));
        // The edit only takes effect after an explicit reload.
        CRCoreServerConfigManager.reload();
        assertEquals(3, CRCoreServerConfigManager.server().shop_sell_reset_hours);
    }
}
