/*
 * Checks the Realms World setup over four ordered tests that share one server root. The first
 * start installs the island region file and its version marker, seeds the NPC store and marks
 * spawn and arenas ready. Later tests cover a player's first join, the hub command, falling out of
 * the world, and, last, that with island replacement off an existing island is kept when the
 * marker is missing.
 */
package net.alrinix.crcore.realmsworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Order matters: test 1 checks a fresh install, and test 4 edits the config and island files, so
 * it must run last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RealmsWorldManagerTest {
    /**
     * All paths point into the world folder under the test server root, so they follow whatever
     * that root holds across restarts.
     */
    static final Path WORLD = TestServer.ROOT.resolve("world");
    /**
     * The island is stored as the single region file r.0.0.mca of the realms_world dimension.
     */
    static final Path ISLAND = WORLD.resolve("dimensions/cobblemonrealms/realms_world/region/r.0.0.mca");
    /**
     * The marker records which island version was installed.
     */
    static final Path MARKER = WORLD.resolve("crcore/realms_world_island_version.txt");

    @BeforeAll
    static void toggleOn() throws Exception {
        Files.createDirectories(TestServer.ROOT.resolve("config"));
        Files.writeString(TestServer.ROOT.resolve("config/Cobblemon Realms Modpack.txt"), "");
    }

    @Test
    @Order(1)
    void startInstallsIslandSeedsSpawnAndUnlocksArenasOnceTheSpawnIsReady() throws Exception {
        Launcher host = TestServer.start();
        assertTrue(Files.exists(ISLAND));
        // The marker holds the exact text "9" after the install.
        assertEquals("9", Files.readString(MARKER));
        assertTrue(Files.exists(TestServer.ROOT.resolve("config/crcore/base_npcs.json")));
        assertTrue(RealmsWorldManager.isSpawnReady(host.server));
        assertTrue(RealmsWorldManager.isArenaSystemReady(host.server));
        var realms = host.server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        // Exactly one Oak stands in the Realms World after the first start.
        assertEquals(1, realms.getEntitiesOfClass(Entity.class, null, e -> e.getTags().contains("crcore_oak")).size());
    }

    @Test
    @Order(2)
    void firstJoinLandsOnTheHubInAdventureAndHubBringsBack() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer bob = host.player("Bob");
        assertEquals(RealmsWorldManager.REALMS_WORLD_KEY, bob.level().dimension());
        // A first join lands on DEFAULT_SPAWN and in adventure mode.
        assertEquals(RealmsWorldManager.DEFAULT_SPAWN, bob.blockPosition());
        assertEquals(GameType.ADVENTURE, bob.gameMode.getGameModeForPlayer());

        // Moving to the overworld switches Bob to survival, and /hub puts him back in the Realms
        // World in adventure.
        host.run("Bob> @dim minecraft:overworld 0 70 0");
        assertEquals(GameType.SURVIVAL, bob.gameMode.getGameModeForPlayer());
        host.run("Bob> /hub");
        assertEquals(RealmsWorldManager.REALMS_WORLD_KEY, bob.level().dimension());
        assertEquals(GameType.ADVENTURE, bob.gameMode.getGameModeForPlayer());
    }

    @Test
    @Order(3)
    void fallingOutOfTheRealmsWorldLandsInTheOverworldWithSlowFalling() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer carol = host.player("Carol");
        // Carol is moved to height 100 above the island area, and one tick later she is in the
        // overworld with slow falling.
        host.run("Carol> @move 67 100 -19");
        host.tick(1);
        assertEquals(Level.OVERWORLD, carol.level().dimension());
        assertTrue(carol.hasEffect(MobEffects.SLOW_FALLING));
    }

    @Test
    @Order(4)
    void existingIslandIsKeptWithoutMarkerWhenReplaceIsOff() throws Exception {
        TestServer.start();
        Path config = TestServer.ROOT.resolve("config/crcore/crcore-server.jsonc");
        // Flips the replace option from true to false in the config text, then reloads so the
        // manager sees it before the restart.
        Files.writeString(config, Files.readString(config).replace("\"realms_world_replace_existing_island\": true", "\"realms_world_replace_existing_island\": false"));
        CRCoreServerConfigManager.reload();
        Files.delete(MARKER);
        // The island is overwritten with placeholder text and the marker deleted, so any
        // replacement on restart would show.
        Files.writeString(ISLAND, "kept");
        TestServer.restart();
        assertEquals("kept", Files.readString(ISLAND));
        // With replacement off, the restart leaves the island text as it was and writes no new
        // marker.
        assertFalse(Files.exists(MARKER));
    }
}
